package com.velvarix.client.widget;

import com.velvarix.client.ClientSkins;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws a player's face from their skin texture (and its hat overlay) inside a small frame.
 * Without a player or a loaded skin only the framed placeholder is drawn.
 */
public final class Heads {
    private Heads() {}

    /** Draws a framed player head, or the empty placeholder frame. */
    public static void draw(GuiGraphics g, UUID player, int x, int y, int size) {
        // The outer rectangle is one pixel larger on every side, leaving a one-pixel frame around
        // the fill.
        g.m_280509_(x - 1, y - 1, x + size + 1, y + size + 1, Ink.INK_950);
        g.m_280509_(x, y, x + size, y + size, 0xFF16344C);
        if (player == null) return;
        ResourceLocation texture = ClientSkins.texture(player);
        // With no skin texture yet, only the frame and fill stay drawn.
        if (texture == null) return;
        // Face is 8x8 at (8,8), hat 8x8 at (40,8) — both 64px skin sheets.
        g.m_280411_(texture, x, y, size, size, 8, 8, 8, 8, 64, 64);
        // The hat layer is blended so its transparent pixels leave the face visible.
        RenderSystem.enableBlend();
        // Both layers map the same 8x8 source region onto the full size square, so the hat lines
        // up pixel for pixel with the face.
        g.m_280411_(texture, x, y, size, size, 40, 8, 8, 8, 64, 64);
        RenderSystem.disableBlend();
    }

    /** Parses a wire UUID string, null-safe. */
    public static UUID parse(String uuid) {
        // Null, empty and malformed strings all give null, so callers test one value and pass it
        // straight to draw.
        if (uuid == null || uuid.isEmpty()) return null;
        try {
            return UUID.fromString(uuid);
        } catch (IllegalArgumentException notAUuid) {
            return null;
        }
    }
}
