package com.velvarix.client.widget;

import com.velvarix.client.ocean.OceanScene;
import com.velvarix.client.ocean.RenderUtil;
import com.velvarix.client.screen.Logo;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * The VelvaRix ocean palette, layout geometry and small pixel-art painters. The
 * widget geometry is vanilla's (20px height, 176px two-button rows); the ocean look
 * lives in the surfaces and the widget internals.
 */
public final class OceanTheme {
    private OceanTheme() {
    }

    public static Font font() {
        return Minecraft.m_91087_().f_91062_;
    }

    // vanilla widget geometry — every screen built from these helpers lines up
    public static final int WIDGET_HEIGHT = 20;
    public static final int ROW = 24;        // 20px widget + 4px breathing room
    public static final int COLUMN = 176;    // two-button / two-column width
    public static final int GAP = 8;

    // Base grid unit for panel widths, paddings and row heights.
    public static final int UNIT = 8;
    // DERIVED UNITS
    public static final int PADDING = UNIT;      // 8
    public static final int MARGIN = UNIT * 2;   // 16 — margin around the panel
    public static final int ROW_COMPACT = UNIT * 2; // 16 — compact row
    public static final int ROW_TALL = UNIT * 4;    // 32 — tall row
    // The smallest panel width; the floor the panel may degrade to.
    public static final int PANEL_W_MIN = COLUMN;          // 176
    public static final int PANEL_W_NARROW = UNIT * 30;    // 240
    // The design width: what the panel is on an ideal screen.
    public static final int PANEL_W = UNIT * 46 + UNIT / 2; // 372
    public static final int PANEL_W_WIDE = UNIT * 48 + UNIT / 2; // 388

    /** Clamp a preferred panel width to the screen, never below the two-button floor. */
    public static int panelWidth(int screenWidth, int preferred) {
        // Preferred width capped to the screen less the margin, but never below 176; on screens
        // narrower than 192 the panel is wider than the space left.
        return Math.max(PANEL_W_MIN, Math.min(preferred, screenWidth - MARGIN));
    }

    /** Width of one of two columns inside the default panel, between 96 and COLUMN. */
    public static int columnFor(int screenWidth) {
        // Inner width of the default panel less the gap and 12px of side padding; a wide screen
        // gives 372 - 8 - 12 = 352, so each column is 176.
        int inner = panelWidth(screenWidth, PANEL_W) - GAP - 12;
        int half = inner / 2;                 // one screen/two columns
        // Column is held between 96 and COLUMN even when half the inner width is smaller.
        return Math.max(96, Math.min(COLUMN, half));
    }

    // ink palette
    public static final int OUTLINE = 0xFF04070A;
    public static final int SURFACE = 0xFF1A2431;
    public static final int SURFACE_LIGHT = 0xFF24303F;
    public static final int SURFACE_DARK = 0xFF0A1017;
    public static final int ACCENT = 0xFF6FD0DD;
    public static final int ACCENT_DIM = 0xFF2E93AC;
    public static final int WATER = 0xFF2E93AC;
    public static final int WATER_LIGHT = 0xFF6FD0DD;
    public static final int WATER_DARK = 0xFF12485C;

    public static final int PANEL = Ink.alpha(0xFF0E141D, 0.94F);
    public static final int TEXT = 0xFFE9F1F6;
    public static final int TEXT_DIM = 0xFF9DB0C0;
    public static final int TEXT_HOVER = 0xFFFFFFFF;

    public static int leftColumn(int screenWidth) {
        // The left column ends GAP/2 left of centre and the right begins GAP/2 right of it,
        // keeping an 8px gap between two COLUMN-wide buttons.
        return screenWidth / 2 - COLUMN - GAP / 2;
    }

    public static int rightColumn(int screenWidth) {
        return screenWidth / 2 + GAP / 2;
    }

    /**
     * A plank with 2px chamfered corners, a 1px rim and an inner light top row and dark
     * bottom row; {@code tone} from 0 to 1 blends towards the lighter colours.
     */
    public static void plank(Matrix4f m, float x, float y, float w, float h, float tone, float alpha) {
        // Tone is clamped to 0..1 before mixing; the edge blends only 70% of the way to the accent
        // at full tone.
        int body = RenderUtil.withAlpha(Ink.mix(0xFF131C26, SURFACE, Mth.m_14036_(tone, 0F, 1F)), alpha);
        int edge = RenderUtil.withAlpha(Ink.mix(SURFACE_LIGHT, ACCENT, Mth.m_14036_(tone, 0F, 1F) * 0.7F), alpha);
        float k = 2;
        // Body is a full-height centre strip plus two inset side strips, leaving the 2px corners
        // empty for the chamfer.
        RenderUtil.rect(m, x + k, y, w - k * 2, h, body);
        RenderUtil.rect(m, x, y + k, k, h - k * 2, body);
        RenderUtil.rect(m, x + w - k, y + k, k, h - k * 2, body);
        RenderUtil.rect(m, x + k, y, w - k * 2, 1, edge);
        RenderUtil.rect(m, x + k, y + h - 1, w - k * 2, 1, edge);
        RenderUtil.rect(m, x, y + k, 1, h - k * 2, edge);
        RenderUtil.rect(m, x + w - 1, y + k, 1, h - k * 2, edge);
        // inner bevel: top row light, bottom row dark
        RenderUtil.rect(m, x + k, y + 1, w - k * 2, 1, RenderUtil.withAlpha(0x1FFFFFFF, alpha));
        RenderUtil.rect(m, x + k, y + h - 2, w - k * 2, 1, RenderUtil.withAlpha(0x5C000000, alpha));
    }

    /** Faint rope lines along a panel's left and right sides. */
    public static void ropeEnds(Matrix4f m, float x, float y, float w, float h, float alpha) {
        int line = RenderUtil.withAlpha(WATER, alpha * 0.66F);
        RenderUtil.rect(m, x + 3, y + 2, 1, h - 4, line);
        RenderUtil.rect(m, x + w - 4, y + 2, 1, h - 4, line);
    }

    /**
     * Water filling a plank from the bottom to {@code fillHeight}, with animated
     * top edge.
     */
    public static void water(Matrix4f m, float x, float y, float w, float h,
                             float fillHeight, float time, float alpha) {
        // Fills of half a pixel or less draw nothing.
        if (fillHeight <= 0.5F) return;
        int body = RenderUtil.withAlpha(WATER, alpha);
        int deep = RenderUtil.withAlpha(WATER_DARK, alpha);
        int crest = RenderUtil.withAlpha(WATER_LIGHT, alpha);
        float base = y + h - fillHeight;
        for (float px = x; px < x + w; px += 1) {
            // Two sines of different frequency and opposite drift sum to a crest that wanders up
            // to about 2.6px around the base line.
            float wave = Mth.m_14031_(px * 0.45F + time * 3.4F) * 1.6F
                    + Mth.m_14031_(px * 0.17F - time * 2.1F);
            float top = RenderUtil.snap(base + wave);
            // Each 1px column runs from its wave top down to the plank bottom, so the fill is
            // always anchored at the bottom.
            RenderUtil.rect(m, px, top, 1, y + h - top, body);
            RenderUtil.rect(m, px, top, 1, 1, crest);    // bright surface line
            RenderUtil.rect(m, px, y + h - 2, 1, 2, deep);
        }
    }

    /** Draws the shared panel surface at rounded coordinates. */
    public static void panel(GuiGraphics graphics, float x, float y, float w, float h) {
        Surface.panel(graphics, Math.round(x), Math.round(y), Math.round(w), Math.round(h));
    }

    /** A faint net of diagonal dots, laid from both sides of the rect. */
    public static void net(Matrix4f m, float x, float y, float w, float h) {
        int line = RenderUtil.setAlpha(ACCENT, 20);
        final int cell = UNIT;
        // Diagonal i walks past w + h so the diagonals reach every corner; each dot is also
        // mirrored from the right edge, and dots outside the rect are skipped.
        for (float i = 0; i < w + h; i += cell) {
            for (float k = 0; k < Math.min(i, h); k += cell / 2F) {
                float px = x + i - k;
                float py = y + k;
                if (px >= x && px < x + w) RenderUtil.pixel(m, px, py, line);
                float mx = x + w - (i - k);
                if (mx >= x && mx < x + w) RenderUtil.pixel(m, mx, py, line);
            }
        }
    }

    public static float time() {
        return OceanScene.time();
    }

    /** The logo with a centred title below it. */
    public static void sign(GuiGraphics graphics, int centerX, int y, Component title) {
        int logoH = 22;
        // Logo width follows from its 22px height divided by the aspect ratio.
        int logoW = Math.round(logoH / Logo.aspect());
        Logo.draw(graphics, centerX, y - UNIT, logoW, 1F);
        graphics.m_280653_(font(), title, centerX, y + logoH - 5, ACCENT);
    }

    /** A tiny fishing hook. */
    public static void hook(Matrix4f m, float x, float y, float alpha) {
        int metal = RenderUtil.withAlpha(0xFFC9CFD6, alpha);
        int shade = RenderUtil.withAlpha(0xFF7C848C, alpha);
        RenderUtil.rect(m, x, y, 1, 4, metal);           // shaft
        RenderUtil.rect(m, x, y + 4, 3, 1, metal);       // barb
        RenderUtil.rect(m, x + 2, y + 2, 1, 2, shade);
    }

    /** The red-and-white bobber that marks a cast on the water. */
    public static void bobber(Matrix4f m, float x, float y, float size, float alpha) {
        int red = RenderUtil.withAlpha(0xFFD8452F, alpha);
        int white = RenderUtil.withAlpha(0xFFF2F2F1, alpha);
        int dark = RenderUtil.withAlpha(0xFF7A2418, alpha);
        RenderUtil.rect(m, x - size, y - size, size * 2, size, red);   // top half
        RenderUtil.rect(m, x - size, y, size * 2, size, white);        // bottom half
        RenderUtil.rect(m, x - size, y + size - 1, size * 2, 1, dark);
        RenderUtil.rect(m, x - 1, y - size - 2, 1, 2, dark);           // antenna tip
    }

    /** A tiny fish icon in the given body and fin colours. */
    public static void fishIcon(Matrix4f m, float x, float y, int body, int fin, float alpha) {
        int b = RenderUtil.withAlpha(body, alpha);
        int f = RenderUtil.withAlpha(fin, alpha);
        RenderUtil.rect(m, x + 2, y + 1, 5, 4, b);
        RenderUtil.rect(m, x + 1, y + 2, 1, 2, b);
        RenderUtil.rect(m, x + 7, y + 2, 1, 2, b);
        RenderUtil.rect(m, x, y, 2, 1, f);
        RenderUtil.rect(m, x, y + 5, 2, 1, f);
        RenderUtil.rect(m, x, y + 1, 1, 4, f);
        RenderUtil.rect(m, x + 6, y + 2, 1, 1, 0xFF101418);          // eye
    }
}
