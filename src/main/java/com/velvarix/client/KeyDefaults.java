package com.velvarix.client;

import com.velvarix.VelvaRix;
import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.loading.FMLPaths;
import org.lwjgl.glfw.GLFW;

/**
 * Gives unbound keys VelvaRix's defaults once, on first load, and unbinds the keys VelvaRix hides.
 */
@OnlyIn(Dist.CLIENT)
public final class KeyDefaults {
    private static final String MARKER = "velvarix-keys-v1.txt";

    private KeyDefaults() {}

    /** VelvaRix's defaults, by key name, given to keys that are unbound. */
    private static final Map<String, Integer> OURS = Map.ofEntries(
            Map.entry("key.whisper", GLFW.GLFW_KEY_GRAVE_ACCENT),        // backtick speaks whispers
            Map.entry("key.smoothCamera", GLFW.GLFW_KEY_F8),
            Map.entry("key.mute_microphone", GLFW.GLFW_KEY_F6),
            Map.entry("key.disable_voice_chat", GLFW.GLFW_KEY_F7),
            Map.entry("key.hide_icons", GLFW.GLFW_KEY_F9),
            Map.entry("key.voice_chat_group", GLFW.GLFW_KEY_Y),
            Map.entry("key.voice_chat_settings", GLFW.GLFW_KEY_O),
            Map.entry("key.voice_chat_toggle_recording", GLFW.GLFW_KEY_F12),
            Map.entry("key.voice_chat_adjust_volumes", GLFW.GLFW_KEY_L));

    /** Defaults reported for these keys, though apply() does not bind them. */
    private static final Map<String, Integer> MOVED = Map.of(
            "key.push_to_talk", GLFW.GLFW_KEY_C,
            "key.voice_chat", GLFW.GLFW_KEY_B);

    /** Keys VelvaRix hides; their default is reported as unbound. */
    private static final Set<String> HIDDEN = Set.of(
            "key.advancements", "key.socialInteractions",
            "key.spectatorOutlines", "key.saveToolbarActivator",
            "key.loadToolbarActivator", "key.pickup.item");

    public static boolean hidden(KeyMapping mapping) {
        return HIDDEN.contains(mapping.m_90860_());
    }

    /** The default key as VelvaRix sees it: its own defaults, none for hidden keys, otherwise the mapping's own. */
    public static InputConstants.Key defaultKey(KeyMapping mapping) {
        // OURS wins over MOVED; MOVED only reports defaults and is never bound by apply.
        Integer own = OURS.getOrDefault(mapping.m_90860_(), MOVED.get(mapping.m_90860_()));
        // Hidden keys with no own default report unknown, which reads as unbound.
        if (own != null) return InputConstants.Type.KEYSYM.m_84895_(own);
        if (HIDDEN.contains(mapping.m_90860_())) return InputConstants.f_84822_;
        return mapping.m_90861_();
    }

    /**
     * Applies the defaults once and reports whether it changed any binding.
     */
    public static boolean apply(Minecraft mc) {
        // The whisper move runs before the first-launch check, so existing installs get it even
        // after the first marker is written.
        boolean wrote = moveWhisper(mc); // migration always runs; its own marker makes it once
        Path marker = FMLPaths.CONFIGDIR.get().resolve(MARKER);
        if (Files.exists(marker)) return wrote; // first-launch defaults: once, until the marker is deleted
        boolean changed = false;
        for (KeyMapping km : mc.f_91066_.f_92059_) {
            Integer fallback = null;
            Integer own = OURS.get(km.m_90860_());
            // Only keys that are still unbound get a default; a key the player set is never
            // overwritten.
            if (own != null && km.m_90862_()) {
                InputConstants.Key key = InputConstants.Type.KEYSYM.m_84895_(own);
                // only take the key if no other mapping uses it
                if (!taken(mc, key, km)) fallback = own;
            } else if (HIDDEN.contains(km.m_90860_()) && !km.m_90862_()
                    && !km.m_90860_().equals("key.pickup.item")) {
                km.m_90848_(InputConstants.f_84822_);
                changed = true;
            }
            if (fallback != null) {
                km.m_90848_(InputConstants.Type.KEYSYM.m_84895_(fallback));
                changed = true;
            }
        }
        try {
            // The marker is written even when nothing changed; if writing fails, the defaults are
            // applied again next launch.
            Files.writeString(marker,
                    "VelvaRix gave the unbound keys their defaults once.\nDelete this file to have that happen again.\n");
        } catch (Exception e) {
            VelvaRix.LOGGER.debug("[VelvaRix] could not write {}", MARKER, e); // retry next launch
        }
        if (changed) VelvaRix.LOGGER.info("[VelvaRix] unbound keys got VelvaRix defaults");
        return changed;
    }

    /**
     * Second migration, same once-ever marker shape: whisper sat on Z, and Z became the fisher's menu
     * key.
     */
    private static boolean moveWhisper(Minecraft mc) {
        Path marker = FMLPaths.CONFIGDIR.get().resolve("velvarix-keys-v2.txt");
        if (Files.exists(marker)) return false;
        boolean changed = false;
        InputConstants.Key z = InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_Z);
        // The whisper key is moved only while the menu key is still on Z; otherwise whisper keeps
        // Z.
        boolean zIsOurs = FCKeys.OPEN_MENU.getKey().equals(z);
        if (zIsOurs)
            for (KeyMapping km : mc.f_91066_.f_92059_) {
                if (km.m_90860_().equals("key.whisper") && km.getKey().equals(z)) {
                    InputConstants.Key grave = InputConstants.Type.KEYSYM.m_84895_(GLFW.GLFW_KEY_GRAVE_ACCENT);
                    // If the backtick is already used, whisper ends up unbound rather than sharing
                    // a key.
                    km.m_90848_(taken(mc, grave, km)
                            ? InputConstants.f_84822_ : grave); // unbind rather than share a key
                    changed = true;
                    VelvaRix.LOGGER.info("[VelvaRix] whisper moved off Z (the fisher's menu key)");
                }
            }
        try {
            Files.writeString(marker,
                    "VelvaRix moved whispering off Z once (Z opens the fisher's menu).\n");
        } catch (Exception e) {
            VelvaRix.LOGGER.debug("[VelvaRix] could not write the key marker", e); // retry next launch
        }
        return changed;
    }

    private static boolean taken(Minecraft mc, InputConstants.Key key, KeyMapping self) {
        for (KeyMapping km : mc.f_91066_.f_92059_)
            if (km != self && km.getKey().equals(key)) return true;
        return false;
    }
}
