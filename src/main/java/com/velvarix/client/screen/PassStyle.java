package com.velvarix.client.screen;

import com.velvarix.client.widget.Batch;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.social.PassMark;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Shared drawing helpers for the FishPass look: the wordmark, badges, panels, row
 * highlights with their flowing aura, and the {@code [FP]} mark. The mark's colours
 * come from {@link PassMark#colour(int)}.
 */
@OnlyIn(Dist.CLIENT)
public final class PassStyle {

    private PassStyle() {}

    /** Card accents. */
    public static final int ACCENT = 0x9C7BEE;
    public static final int BRIGHT = 0xCFBBFF;
    public static final int DEEP = 0x6A4AB8;
    public static final int WASH = Ink.alpha(0xFF2C1C5E, 0.2F);
    public static final int EDGE = 0xFF6A4AB8;
    public static final int EDGE_DIM = Ink.alpha(0xFF6A4AB8, 0.5F);

    /**
     * The wordmark: "FISH" followed by "PASS" in the brighter accent.
     *
     * @return the width drawn
     */
    public static int wordmark(GuiGraphics g, Font font, int x, int y, boolean shadow) {
        int advance = font.m_92895_("FISH");
        g.m_280056_(font, "FISH", x, y, 0xE9F1F6, shadow);
        g.m_280056_(font, "PASS", x + advance, y, BRIGHT, shadow);
        return advance + font.m_92895_("PASS");
    }

    /**
     * A tinted badge behind a short line of accent text, clipped to {@code maxWidth}.
     * Returns the width written.
     */
    public static int badge(GuiGraphics g, Font font, Component text, int left, int y, int maxWidth) {
        // The text gets four pixels of padding on each side; the whole badge, padding included,
        // stays within maxWidth.
        int width = Layout.widthOf(font, text, maxWidth - 8) + 8;
        g.m_280509_(left, y - 2, left + width, y + 11, WASH);
        g.m_280509_(left, y - 2, left + width, y - 1, EDGE_DIM);
        g.m_280509_(left, y + 10, left + width, y + 11, EDGE_DIM);
        Layout.drawLeft(g, font, text, left + 4, y + 1, width - 8, ACCENT);
        return width;
    }

    /** {@link #badge} flush right against {@code right}. */
    public static int badgeRight(GuiGraphics g, Font font, Component text, int right, int y, int maxWidth) {
        int width = Layout.widthOf(font, text, maxWidth - 8) + 8;
        // The width is measured the same way as in badge, so the right edge lands exactly on
        // right.
        badge(g, font, text, right - width, y, maxWidth);
        return width;
    }

    /** A dark panel with a dim top and left edge and a faint bottom and right edge. */
    public static void inset(GuiGraphics g, int x, int y, int w, int h) {
        Batch.draw(g, () -> {
            g.m_280509_(x, y, x + w, y + h, 0xFF0A1017);
            g.m_280509_(x, y, x + w, y + h, WASH);
            g.m_280509_(x, y, x + w, y + 1, EDGE_DIM);
            g.m_280509_(x, y, x + 1, y + h, EDGE_DIM);
            g.m_280509_(x, y + h - 1, x + w, y + h, 0x22FFFFFF);
            g.m_280509_(x + w - 1, y, x + w, y + h, 0x22FFFFFF);
        });
    }

    /** Just the frame of an {@link #inset}, for panels whose content paints its own fill. */
    public static void frame(GuiGraphics g, int x, int y, int w, int h) {
        Batch.draw(g, () -> {
            g.m_280509_(x, y, x + w, y + 1, EDGE_DIM);
            g.m_280509_(x, y, x + 1, y + h, EDGE_DIM);
            g.m_280509_(x, y + h - 1, x + w, y + h, 0x22FFFFFF);
            g.m_280509_(x + w - 1, y, x + w, y + h, 0x22FFFFFF);
        });
    }

    /** The row highlight: a gradient fill with a flowing aura. {@code strong} gives the
     *  brighter tint and aura; otherwise a quieter one is used. */
    public static void highlight(GuiGraphics g, int x, int y, int w, int h, boolean strong) {
        Batch.draw(g, () -> {
            g.m_280024_(x + 1, y + 1, x + w - 1, y + h - 1,
                strong ? 0x402C1C5E : 0x2A2C1C5E, 0x0E241650);
            aura(g, x, y, w, h, strong ? 1f : 0.6f);
        });
    }

    /** A violet, pink and cyan colour flow running around the border of the given box
     *  in whole pixel segments. */
    public static void aura(GuiGraphics g, int x, int y, int w, int h, float strength) {
        // The clock is wrapped every 100 seconds so the float stays precise; a stronger aura also
        // flows faster.
        float t = (Util.m_137550_() % 100_000L) / 1000f * (0.18f + 0.12f * strength);
        // Each border pixel is mapped to its distance along the perimeter, measured clockwise from
        // the top-left, so the colours run continuously around the corners.
        float perimeter = 2f * (w + h);
        int seg = 3;
        for (int i = 0; i < w; i += seg) {
            int xEnd = Math.min(w, i + seg);
            int top = flow(i / perimeter - t);
            // The bottom runs right to left, so its distance is 2w+h minus i.
            int bottom = flow((2f * w + h - i) / perimeter - t);
            edge(g, x + i, y - 1, x + xEnd, y + 1, top, strength);
            edge(g, x + i, y + h - 1, x + xEnd, y + h + 1, bottom, strength);
            glow(g, x + i, y - 3, x + xEnd, y - 1, top, strength);
            glow(g, x + i, y + h + 1, x + xEnd, y + h + 3, bottom, strength);
        }
        for (int j = 0; j < h; j += seg) {
            int yEnd = Math.min(h, j + seg);
            int right = flow((w + j) / perimeter - t);
            // The left side runs upward, so its distance counts down from the full perimeter.
            int left = flow((2f * w + 2f * h - j) / perimeter - t);
            edge(g, x + w - 1, y + j, x + w + 1, y + yEnd, right, strength);
            edge(g, x - 1, y + j, x + 1, y + yEnd, left, strength);
            glow(g, x + w + 1, y + j, x + w + 3, y + yEnd, right, strength);
            glow(g, x - 3, y + j, x - 1, y + yEnd, left, strength);
        }
    }

    /** One two pixel border band at the flow colour. */
    private static void edge(GuiGraphics g, int x0, int y0, int x1, int y1, int colour, float strength) {
        g.m_280509_(x0, y0, x1, y1, Ink.alpha(colour, 0.55f + 0.45f * strength));
    }

    /** The faint colour cast just outside the border band. */
    private static void glow(GuiGraphics g, int x0, int y0, int x1, int y1, int colour, float strength) {
        g.m_280509_(x0, y0, x1, y1, Ink.alpha(colour, 0.10f + 0.14f * strength));
    }

    /** The flow colour at position {@code p} along the border: a looping gradient
     *  through violet, pink and cyan. */
    private static int flow(float p) {
        // Only the fractional part is used, so negative or over-one positions still wrap into 0 to
        // 1.
        float k = p - (float) Math.floor(p);
        float wave = 0.5f + 0.5f * Mth.m_14031_(k * 6.2831855F);
        int violet = 0xFFC97DFF, cyan = 0xFF5FE0FF, pink = 0xFFFF8AD8;
        // The wave's lower half blends violet into pink and its upper half pink into cyan, so the
        // loop returns to violet with no jump.
        return wave < 0.5f
            ? Ink.mix(violet, pink, wave * 2)
            : Ink.mix(pink, cyan, (wave - 0.5f) * 2);
    }

    /**
     * The {@code [FP]} mark, each character in its own colour from {@link PassMark#colour}.
     *
     * @return the width drawn
     */
    public static int mark(GuiGraphics g, Font font, int x, int y, boolean shadow) {
        String sigil = "[FP]";
        int penX = x;
        for (int i = 0; i < sigil.length(); i++) {
            String glyph = String.valueOf(sigil.charAt(i));
            // The palette colours carry no alpha, so full opacity is ORed in, because drawString
            // would treat zero alpha as transparent.
            g.m_280056_(font, glyph, penX, y, 0xFF000000 | PassMark.colour(i), shadow);
            penX += font.m_92895_(glyph);
        }
        return penX - x;
    }

    /** The sigil's width, for callers laying out around it. */
    public static int markWidth(Font font) {
        return font.m_92895_("[FP]");
    }

    /** A dark chip holding the mark, with an aura at its edges. Returns the width
     *  written; height is always 12. */
    public static int chip(GuiGraphics g, Font font, int x, int y) {
        // The mark gets four pixels of padding on each side; this must match the width computed in
        // chipRight.
        int w = markWidth(font) + 8;
        g.m_280509_(x, y, x + w, y + 12, 0xE0140B24);
        aura(g, x, y, w, 12, 0.8f);
        mark(g, font, x + 4, y + 2, false);
        return w;
    }

    /** {@link #chip} flush right against {@code right}. */
    public static int chipRight(GuiGraphics g, Font font, int right, int y) {
        int w = markWidth(font) + 8;
        return chip(g, font, right - w, y);
    }
}
