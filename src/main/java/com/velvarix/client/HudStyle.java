package com.velvarix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Shared primitives for the HUD overlays, so they all wear the same HUD: colours, pills and thin gauges. */
@OnlyIn(Dist.CLIENT)
public final class HudStyle {
    private HudStyle() {}

    /** Room around a pill's text, horizontally. */
    private static final int PAD_X = 5,
    /** Room around a pill's text, vertically. */
            PAD_Y = 3;

    /** Pixel width for a pill of this text. */
    public static int chipWidth(Component text) {
        return Minecraft.m_91087_().f_91062_.m_92852_(text) + PAD_X * 2;
    }

    /** Shared HUD colours, so a state reads the same no matter where it is drawn. */
    public static final int
            PLATE     = 0xC005080B,     // pill plate
            EDGE      = 0xFF6FD0DD,     // edge line
            EDGE_DIM  = 0xFF2A3B47,     // dimmer edge line
            TEXT      = 0xFFE9EEF1,     // primary label
            TEXT_DIM  = 0xFF8E9BA4,     // secondary / counts

            GOOD      = 0xFF6FC98A,
            WARN      = 0xFF79B4D8,
            BAD       = 0xFFE2727C;

    /** Pixel height for a pill: one font line plus the vertical padding. */
    public static int chipHeight() {
        return Minecraft.m_91087_().f_91062_.f_92710_ + PAD_Y * 2;
    }

    /** A small pill: dark base, 1px accent underline, and the text. Returns its width. */
    public static int chip(GuiGraphics g, int x, int y, Component text, int accent, int textColor) {
        Minecraft mc = Minecraft.m_91087_();
        int w = chipWidth(text), h = chipHeight();
        g.m_280509_(x, y, x + w, y + h, PLATE);
        g.m_280509_(x, y + h - 1, x + w, y + h, accent);                  // accent underline
        // Text is drawn without a shadow, inset by the pill padding.
        g.m_280614_(mc.f_91062_, text, x + PAD_X, y + PAD_Y, textColor, false);
        return w;
    }

    /** A pill horizontally centered on cx. */
    public static void chipCentered(GuiGraphics g, int cx, int y, Component text, int accent, int textColor) {
        chip(g, cx - chipWidth(text) / 2, y, text, accent, textColor);
    }

    /** A thin progress bar in the HUD style: dim track, accent fill by 0..1. */
    public static void gauge(GuiGraphics g, int x, int y, int w, float value, int fill) {
        gauge(g, x, y, w, 3, value, fill);
    }

    public static void gauge(GuiGraphics g, int x, int y, int w, int h, float value, int fill) {
        // Worked value: w 40 at value 0.5 fills 20 pixels; values outside 0..1 are clamped, and a
        // zero-width fill is skipped.
        g.m_280509_(x, y, x + w, y + h, 0x99000000);
        int end = x + Math.round(w * Mth.m_14036_(value, 0f, 1f));
        if (end > x) g.m_280509_(x, y, end, y + h, fill);
    }

    /** Scale the alpha of an ARGB colour. */
    public static int fade(int argb, float alpha) {
        // Only the alpha byte changes: 0xC0 at alpha 0.5 becomes 0x60, while the RGB bits pass
        // unchanged.
        int a = Math.round(((argb >>> 24) & 0xff) * Mth.m_14036_(alpha, 0f, 1f));
        return (a << 24) | (argb & 0xffffff);
    }
}
