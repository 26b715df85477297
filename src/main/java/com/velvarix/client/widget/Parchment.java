package com.velvarix.client.widget;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Parchment paper: a tiled texture of tan mottling and fibres with a faint
 * stain, edges darkened toward the rims, and a ruled border in deep ink.
 *
 * Split into z-planes: {@code sheet} before much else, {@code frame} late,
 * on top of the sheet's contents.
 */
@OnlyIn(Dist.CLIENT)
public final class Parchment {

    /**
     * Opaque ARGB colours for content drawn on the sheet; none of them are used by the texture
     * generator below.
     */
    public static final int PAPER      = 0xFFF1E2BE;
    public static final int PAPER_DARK = 0xFFE2CC9C;
    public static final int INK        = 0xFF5B3B1E;
    public static final int INK_SOFT   = 0xFF8A6238;
    public static final int INK_FAINT  = 0xFFB89468;

    /** Red ink, used for the north letter of the compass. */
    public static final int RED_INK    = 0xFF8E2A1F;

    /**
     * Texture edge in pixels. Every noise cell size must divide it evenly, or the texture stops
     * tiling seamlessly.
     */
    private static final int SIZE = 256;

    /**
     * Built lazily on first use and then reused for the life of the class; it is never rebuilt or
     * released.
     */
    private static ResourceLocation texture;

    /** Ink of the border rules and dashes. */
    private static final int FRAME_INK = 0xFF8A5A2E;
    /** Ink of the hollow link marks along the border. */
    private static final int LINK      = 0xFFB0804E;

    private Parchment() {}

    /**
     * Generates the whole paper texture once, then returns the cached location on every later
     * call.
     */
    private static ResourceLocation texture() {
        if (texture != null) return texture;
        NativeImage img = new NativeImage(SIZE, SIZE, false);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Layered value noise at three frequencies: broad mottling,
                // mid drift and fine grain, all within a shade or two.
                float broad = noise(x, y, 64, 11) * 0.55f
                            + noise(x, y, 32, 23) * 0.30f
                            + noise(x, y,  8, 41) * 0.15f;
                // Scaling y by 8 squeezes the noise vertically, so cells become long horizontal
                // streaks; noise wraps y, so the scaled value can't leave the tile.
                float fibre = noise(x, y * 8, 16, 57); // fibre streaks
                // Brightness factor: broad noise gives 0.955 to 1.005, and fibre peaks take off
                // 0.012 more.
                float k = 0.955f + broad * 0.05f + (fibre > 0.78f ? -0.012f : 0f);
                // A faint stain where the broadest noise peaks.
                float stain = noise(x, y, 128, 71);
                // Only the top 14% of stain noise darkens; at its peak of 1.0 that takes 0.035 off
                // k.
                if (stain > 0.86f) k -= (stain - 0.86f) * 0.25f;
                // k can just exceed 1 (0xF1 * 1.005 rounds to 242), so each channel is clamped to
                // a byte.
                int r = clampByte(Math.round(0xF1 * k));
                int g = clampByte(Math.round(0xE2 * k));
                // Blue is scaled by a slightly lower factor to warm the tone.
                int b = clampByte(Math.round(0xBE * (k - 0.02f)));
                // Packed with red in the low byte and blue at bit 16, the ABGR order NativeImage
                // stores.
                img.m_84988_(x, y, 0xFF000000 | (b << 16) | (g << 8) | r);
            }
        }
        // The registered name is fixed, so only this one texture is ever registered.
        texture = Minecraft.m_91087_().m_91097_()
                .m_118490_("velvarix_parchment", new DynamicTexture(img));
        return texture;
    }

    private static int clampByte(int v) { return Math.max(0, Math.min(255, v)); }

    /** Smoothly interpolated value noise in [0,1], tileable at 256px. */
    private static float noise(int x, int y, int cell, int seed) {
        int cells = SIZE / cell;
        // x and y are wrapped first, which lets callers pass coordinates past the tile, as the
        // fibre call does.
        float fx = (x % SIZE) / (float) cell, fy = (y % SIZE) / (float) cell;
        int x0 = (int) Math.floor(fx), y0 = (int) Math.floor(fy);
        float tx = fx - x0, ty = fy - y0;
        // Smoothstep, so cells never show as a grid of hard edges.
        tx = tx * tx * (3 - 2 * tx);
        ty = ty * ty * (3 - 2 * ty);
        // Corner indices wrap modulo the cell count so the last cell blends into the first.
        // Example: cell 64 gives 4 cells; x = 200 gives fx 3.125, so x0 = 3 and its neighbour
        // wraps to 0.
        float a = hash(x0 % cells,       y0 % cells,       seed);
        float b = hash((x0 + 1) % cells, y0 % cells,       seed);
        float c = hash(x0 % cells,       (y0 + 1) % cells, seed);
        float d = hash((x0 + 1) % cells, (y0 + 1) % cells, seed);
        float top = a + (b - a) * tx, bot = c + (d - c) * tx;
        return top + (bot - top) * ty;
    }

    /**
     * Integer hash of a lattice point and seed to [0,1]. Multiplication overflow is intended, and
     * >>> keeps the shifts unsigned.
     */
    private static float hash(int x, int y, int seed) {
        int h = x * 374761393 + y * 668265263 + seed * 97531;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        return (h & 0xFFFF) / 65535f;
    }

    /**
     * The sheet itself: the texture tiled from the origin, then a faint
     * darkening inward from the edges, then nothing else until {@link #frame}.
     */
    public static void sheet(GuiGraphics g, int x, int y, int w, int h) {
        ResourceLocation tex = texture();
        // Tile at native resolution so the grain is identical everywhere.
        for (int ty = 0; ty < h; ty += SIZE)
            for (int tx = 0; tx < w; tx += SIZE) {
                // The last tile in each row or column is cropped to what is left, so the sheet
                // never overflows w by h.
                int bw = Math.min(SIZE, w - tx), bh = Math.min(SIZE, h - ty);
                g.m_280163_(tex, x + tx, y + ty, 0, 0, bw, bh, SIZE, SIZE);
            }
        // Edge darkening: stepped shades with a warm tint whose alpha falls
        // off steeply inward, like paper handled at its rims.
        int band = Math.max(12, Math.min(w, h) / 10);
        for (int i = 0; i < band; i += 2) {
            float fall = 1f - i / (float) band;
            // Quadratic falloff. i = 0 gives alpha 58; at half the band, fall is 0.5 and alpha is
            // 15.
            int a = Math.round(58 * fall * fall);
            int c = (a << 24) | 0x6B4A22;
            // Top and bottom strips run the full width. The side strips start and stop 2px inside
            // them, so corners are not tinted twice.
            g.m_280509_(x + i,         y + i,         x + w - i, y + i + 2,     c);
            g.m_280509_(x + i,         y + h - i - 2, x + w - i, y + h - i,     c);
            g.m_280509_(x + i,         y + i + 2,     x + i + 2, y + h - i - 2, c);
            g.m_280509_(x + w - i - 2, y + i + 2,     x + w - i, y + h - i - 2, c);
        }
    }

    /**
     * The ruled border: an outer line, a shaded band carrying a chain of link
     * marks, and a double inner rule. Meant to be drawn late, over the sheet's
     * contents.
     */
    public static void frame(GuiGraphics g, int x, int y, int w, int h) {
        // Order matters: the outer line first, the translucent band next, then the rules and links
        // over the band.
        rect(g, x, y, w, h, 2, FRAME_INK);
        // A soft shaded band just inside the outer line.
        int d = 12;
        // Alpha 0x1A is very faint; the band covers from 2px inside the edge to d = 12.
        g.m_280509_(x + 2,     y + 2,     x + w - 2, y + d,       0x1A704A22);
        g.m_280509_(x + 2,     y + h - d, x + w - 2, y + h - 2,   0x1A704A22);
        g.m_280509_(x + 2,     y + d,     x + d,     y + h - d,   0x1A704A22);
        g.m_280509_(x + w - d, y + d,     x + w - 2, y + h - d,   0x1A704A22);
        // The inner ruling, and the links.
        rect(g, x + d, y + d, w - 2 * d, h - 2 * d, 1, FRAME_INK);
        // The second inner rule sits 4px inside the first and is 2px thick, giving the double
        // rule.
        rect(g, x + d + 4, y + d + 4, w - 2 * (d + 4), h - 2 * (d + 4), 2, FRAME_INK);
        // Link marks along the band, alternating hollow boxes and dashes.
        int link = 7, gap = 7;
        // The mark centres sit 7px in from the edge, inside the 2 to 12 band. Parity of the step
        // index alternates box and dash, measured from the frame origin so opposite sides match.
        for (int cx = x + 6; cx < x + w - 6; cx += gap) {
            link(g, cx, y + link, true, ((cx - x) / gap) % 2 == 0);
            link(g, cx, y + h - link - 1, true, ((cx - x) / gap) % 2 == 0);
        }
        for (int cy = y + 6; cy < y + h - 6; cy += gap) {
            link(g, x + link, cy, false, ((cy - y) / gap) % 2 == 0);
            link(g, x + w - link - 1, cy, false, ((cy - y) / gap) % 2 == 0);
        }
    }

    /**
     * Draws a hollow rectangle of thickness t. The side pieces skip the top and bottom strips so
     * no pixel is covered twice, which matters for translucent colours.
     */
    private static void rect(GuiGraphics g, int x, int y, int w, int h, int t, int color) {
        g.m_280509_(x, y, x + w, y + t, color);
        g.m_280509_(x, y + h - t, x + w, y + h, color);
        g.m_280509_(x, y + t, x + t, y + h - t, color);
        g.m_280509_(x + w - t, y + t, x + w, y + h - t, color);
    }

    /** A single link mark: a small hollow box, or a short dash. */
    private static void link(GuiGraphics g, int cx, int cy, boolean horizontal, boolean solid) {
        // A dash is 4px long and 1px thick, along the border's direction.
        if (!solid) {
            if (horizontal) g.m_280509_(cx - 2, cy, cx + 2, cy + 1, FRAME_INK);
            else g.m_280509_(cx, cy - 2, cx + 1, cy + 2, FRAME_INK);
            return;
        }
        // A small hollow box.
        if (horizontal) {
            // The box outline is 5 by 5 with its corners left open.
            g.m_280509_(cx - 2, cy - 2, cx + 2, cy - 1, LINK);
            g.m_280509_(cx - 2, cy + 2, cx + 2, cy + 3, LINK);
            g.m_280509_(cx - 3, cy - 1, cx - 2, cy + 2, LINK);
            g.m_280509_(cx + 2, cy - 1, cx + 3, cy + 2, LINK);
        } else {
            g.m_280509_(cx - 2, cy - 2, cx - 1, cy + 2, LINK);
            g.m_280509_(cx + 2, cy - 2, cx + 3, cy + 2, LINK);
            g.m_280509_(cx - 1, cy - 3, cx + 2, cy - 2, LINK);
            g.m_280509_(cx - 1, cy + 2, cx + 2, cy + 3, LINK);
        }
    }

    /** A compass rose with north straight up. */
    public static void compass(GuiGraphics g, Font font, int cx, int cy, int r) {
        compass(g, font, cx, cy, r, 0.0f);
    }

    /** A compass rose with every bearing turned by {@code rotation} degrees
     *  clockwise. */
    public static void compass(GuiGraphics g, Font font, int cx, int cy, int r, float rotation) {
        // Two concentric guide circles just under half the radius, drawn before the rays so the
        // rays lie over them.
        Lines.pixelCircle(g, cx, cy, r * 0.42f, INK_SOFT, 0, 0, 1);
        Lines.pixelCircle(g, cx, cy, r * 0.46f + 1f, INK_FAINT, 0, 0, 1);
        // Eight points: the cardinals long and wide, the intercardinals shorter.
        for (int i = 0; i < 8; i++) {
            boolean main = i % 2 == 0;
            // Even indices fall on multiples of 90 degrees, so they are the cardinals: full length
            // and widest base.
            ray(g, cx, cy, rotation + i * 45.0, main ? r : r * 0.55f, main ? r * 0.16f : r * 0.12f);
        }
        // A 3 by 3 hub covers where the ray spines meet.
        g.m_280509_(cx - 1, cy - 1, cx + 2, cy + 2, INK);
        String[] letters = {"n", "e", "s", "w"};
        for (int i = 0; i < 4; i++) {
            double a = Math.toRadians(rotation + i * 90.0);
            Component text = CompassRose.letter(letters[i]);
            // Letters sit 7px beyond the ray tips. Screen y grows downward, so bearing 0 maps to
            // sin for x and -cos for y, turning clockwise.
            int lx = cx + (int) Math.round(Math.sin(a) * (r + 7));
            int ly = cy - (int) Math.round(Math.cos(a) * (r + 7));
            // The text is centred on its own width, and ly - 4 roughly centres it vertically.
            // Index 0 is north, drawn in red ink.
            g.m_280614_(font, text, lx - font.m_92852_(text) / 2, ly - 4, i == 0 ? RED_INK : INK, false);
        }
    }

    /** One point of the rose: a tapering wedge, dark on one side and faint on
     *  the other, with an inked spine. */
    private static void ray(GuiGraphics g, int cx, int cy, double bearingDeg, float len, float width) {
        double b = Math.toRadians(bearingDeg);
        double dx = Math.sin(b), dy = -Math.cos(b);
        // At least 4 steps, so very short rays still form a wedge.
        int steps = Math.max(4, Math.round(len));
        for (int i = 0; i <= steps; i++) {
            float t = i / (float) steps;            // 0 near centre, 1 at the tip
            float d = t * len;
            float w = width * (1f - t);             // taper to a point
            // Half-pixel steps across the width leave no holes when the ray runs diagonally.
            // Negative s is one side in dark ink, positive s the other in faint ink.
            for (float s = -w; s <= w; s += 0.5f) {
                int x = cx + (int) Math.round(dx * d - dy * s);
                int y = cy + (int) Math.round(dy * d + dx * s);
                g.m_280509_(x, y, x + 1, y + 1, s < 0 ? INK : INK_FAINT);
            }
        }
        // The spine is drawn last so it stays crisp over both halves of the wedge.
        Lines.pixelLine(g, cx, cy, cx + (float) (dx * len), cy + (float) (dy * len), INK, 0, 0, 1);
    }
}
