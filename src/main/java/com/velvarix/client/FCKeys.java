package com.velvarix.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

/** All client-side key mappings (pure client state). */
@OnlyIn(Dist.CLIENT)
public final class FCKeys {
    // One category for every binding the mod owns.
    public static final String CATEGORY = "key.categories.velvarix";

    /**
     * TRADE and OPEN_MENU are limited to in-game use; the other bindings use the default conflict
     * context.
     */
    public static final KeyMapping TRADE = new KeyMapping(
            "key.velvarix.trade", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F, CATEGORY); // default F: trade
    public static final KeyMapping OPEN_JOURNAL = new KeyMapping(
            "key.velvarix.journal", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_J, CATEGORY); // open the Journal
    public static final KeyMapping OPEN_CHARACTER = new KeyMapping(
            "key.velvarix.character", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_K, CATEGORY); // open Character
    public static final KeyMapping OPEN_RIG = new KeyMapping(
            "key.velvarix.rig", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_R, CATEGORY); // open the Rig
    public static final KeyMapping OPEN_HANDBOOK = new KeyMapping(
            "key.velvarix.handbook", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_H, CATEGORY); // open the Handbook
    public static final KeyMapping OPEN_FISHPASS = new KeyMapping(
            "key.velvarix.fishpass", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_P, CATEGORY); // open the FishPass
    public static final KeyMapping OPEN_HARBOUR = new KeyMapping(
            "key.velvarix.harbour", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_V, CATEGORY); // open the Harbour
    public static final KeyMapping OPEN_TABLET = new KeyMapping(
            "key.velvarix.tablet", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_N, CATEGORY); // open the captain's tablet
    public static final KeyMapping OPEN_MAP = new KeyMapping(
            "key.velvarix.map", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_M, CATEGORY); // open the ocean map
    public static final KeyMapping OPEN_SKILLS = new KeyMapping(
            "key.velvarix.skills", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_U, CATEGORY); // open the skills
    public static final KeyMapping OPEN_PASS = new KeyMapping(
            "key.velvarix.pass", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_I, CATEGORY); // open the pass
    public static final KeyMapping TOGGLE_GUIDE = new KeyMapping(
            "key.velvarix.guide", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_G, CATEGORY); // toggle the guide
    public static final KeyMapping OPEN_MENU = new KeyMapping(
            "key.velvarix.menu", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_Z, CATEGORY); // open the menu

    private FCKeys() {}

    /**
     * The friendly name for a binding's CURRENT key — {@code label(key)} with
     * the lookup done for you, so a remapped key is announced as the new key.
     */
    public static Component label(KeyMapping key) {
        // Resolves the binding's current key at call time, so a rebind shows up in labels at once.
        return label(key.getKey());
    }

    /**
     * The friendly key name for nudges: letters, digits and a few common
     * punctuation keysyms are shown as their glyph; every other key uses the
     * game's own display name.
     */
    public static Component label(InputConstants.Key key) {
        if (key.m_84868_() == InputConstants.Type.KEYSYM) {
            // For KEYSYM keys the value is the GLFW key code.
            int code = key.m_84873_();
            // Letters and digits: the keysym IS the uppercase ASCII codepoint;
            // the listed symbols are the ASCII glyphs ('KEY_PERIOD' == 46 == '.').
            if ((code >= GLFW.GLFW_KEY_A && code <= GLFW.GLFW_KEY_Z)
                    || (code >= GLFW.GLFW_KEY_0 && code <= GLFW.GLFW_KEY_9)) {
                return Component.m_237113_(String.valueOf((char) code));
            }
            String punct = switch (code) {
                case GLFW.GLFW_KEY_APOSTROPHE -> "'"; // ' + "
                case GLFW.GLFW_KEY_COMMA -> ",";      // , + <
                case GLFW.GLFW_KEY_MINUS -> "-";      // - + _
                case GLFW.GLFW_KEY_PERIOD -> ".";     // . + >
                case GLFW.GLFW_KEY_SLASH -> "/";      // / + ?
                case GLFW.GLFW_KEY_SEMICOLON -> ";";  // ; + :
                case GLFW.GLFW_KEY_EQUAL -> "=";      // = + +
                case GLFW.GLFW_KEY_LEFT_BRACKET -> "["; // [ + {
                case GLFW.GLFW_KEY_BACKSLASH -> "\\"; // \ + |
                case GLFW.GLFW_KEY_RIGHT_BRACKET -> "]"; // ] + }
                case GLFW.GLFW_KEY_GRAVE_ACCENT -> "`";  // ` + ~
                default -> null;
            };
            // Any other keysym falls through to the game's display name.
            if (punct != null) return Component.m_237113_(punct);
        }
        // Mouse buttons, scancodes and unlisted keysyms use the game's display name.
        return key.m_84875_();
    }

    /** The friendly key name for the binding named {@code keyName} ("key.velvarix.handbook"). */
    public static Component label(String keyName) {
        Minecraft mc = Minecraft.m_91087_();
        // Options may still be null early in startup; then the lookup falls back to the static
        // registry.
        if (mc.f_91066_ != null) {
            for (KeyMapping km : mc.f_91066_.f_92059_) {
                if (km.m_90860_().equals(keyName)) return label(km);
            }
        }
        // Name-based fallback when no live mapping matches keyName.
        return KeyMapping.m_90842_(keyName).get();
    }
}
