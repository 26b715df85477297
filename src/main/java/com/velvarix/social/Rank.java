/*
 * Lists the ranks a player can hold, each with a lower-case id, a chat colour and a bold setting.
 * Each rank builds translatable badges from its id for chat. byId maps stored ids back to ranks,
 * with PLAYER as the fallback. The short badge uses the small font shared with Prefixes, a
 * lightened colour and a hover that shows the full rank name.
 */
package com.velvarix.social;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

public enum Rank {
    PLAYER("player", ChatFormatting.GRAY, false),
    FISHPASS("fishpass", ChatFormatting.AQUA, false),
    BETA("beta", ChatFormatting.BLUE, true),
    MEDIA("media", ChatFormatting.LIGHT_PURPLE, true),
    BUILDER("builder", ChatFormatting.YELLOW, true),
    TESTER("tester", ChatFormatting.GOLD, true),
    HELPER("helper", ChatFormatting.GREEN, true),
    MODERATOR("moderator", ChatFormatting.DARK_AQUA, true),
    ADMIN("admin", ChatFormatting.RED, true),
    OWNER("owner", ChatFormatting.DARK_RED, true);

    private final String id;
    private final ChatFormatting colour;
    private final boolean bold;

    Rank(String id, ChatFormatting colour, boolean bold) {
        this.id = id;
        this.colour = colour;
        this.bold = bold;
    }

    public String id() {
        return id;
    }

    public ChatFormatting colour() {
        return colour;
    }

    /**
     * The comparison ignores case because the input is lower-cased with the root locale. A null or
     * unknown id gives PLAYER rather than an exception.
     */
    public static Rank byId(String id) {
        if (id == null) {
            return PLAYER;
        }
        for (Rank rank : values()) {
            if (rank.id.equals(id.toLowerCase(Locale.ROOT))) {
                return rank;
            }
        }
        return PLAYER;
    }

    public String translationKey() {
        // Full-name key; shortBadge adds ".short" to it for the abbreviated form.
        return "rank.velvarix." + id;
    }

    /**
     * PLAYER has no badge. Other ranks give the short name and a trailing space in the small font,
     * and hovering over them shows the full translated name.
     */
    public Component shortBadge() {
        if (this == PLAYER) {
            return Component.m_237119_();
        }
        return Component.m_237119_().m_7220_(Component.m_237115_(translationKey() + ".short")).m_7220_(Component.m_237113_(" "))
            .m_130938_(style -> style.m_178520_(chatColour()).m_131150_(Prefixes.FONT_SMALL)
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237115_(translationKey()))));
    }

    // Rank colour blended 45% towards white.
    private int chatColour() {
        Integer rgb = colour.m_126665_();
        // A formatting code without an RGB value starts from 0xAAAAAA. Each channel then becomes
        // 170 + 85 * 45 / 100 = 208, which is 0xD0D0D0.
        int c = rgb == null ? 0xAAAAAA : rgb;
        int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
        r += (255 - r) * 45 / 100;
        g += (255 - g) * 45 / 100;
        b += (255 - b) * 45 / 100;
        return (r << 16) | (g << 8) | b;
    }

    /**
     * The brackets, the translated name and the trailing space all share the rank's colour and
     * bold setting; PLAYER gets an empty component.
     */
    public Component badge() {
        if (this == PLAYER) {
            return Component.m_237119_();
        }
        return Component.m_237119_().m_7220_(Component.m_237113_("[")).m_7220_(Component.m_237115_(translationKey()))
            .m_7220_(Component.m_237113_("] ")).m_130938_(style -> style.m_131140_(colour).m_131136_(bold));
    }
}
