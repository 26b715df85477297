package com.velvarix.client.widget;

import com.mojang.math.Axis;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Hairline primitives: solid and dashed rules, dashed circles and arcs.
 *
 * <p>Two regimes. Vector lines are drawn in a rotated, half-scaled pose and
 * may fall between pixels. Pixel lines are integer Bresenham with a dash
 * phase that carries on from one segment to the next.
 */
@OnlyIn(Dist.CLIENT)
public final class Lines {

    private Lines() {}

    // ---- vector regime --------------------------------------------------

    /** Solid 1px rule from {@code (ax, ay)} to {@code (bx, by)}. */
    public static void solid(GuiGraphics g, float ax, float ay, float bx, float by, int colour) {
        // Float.MAX_VALUE as the dash is the marker for solid; the gap and phase are then unused.
        dashed(g, ax, ay, bx, by, colour, Float.MAX_VALUE, 0f, 0f);
    }

    /**
     * Dashed hairline of 1px stroke: {@code dash} units on, {@code gap} off,
     * shifted by {@code phase}. Drawn in a pose translated to the start point,
     * rotated onto the line and scaled by {@code 0.5}.
     * {@code dash == Float.MAX_VALUE} draws solid.
     */
    public static void dashed(GuiGraphics g, float ax, float ay, float bx, float by,
                              int colour, float dash, float gap, float phase) {
        float dx = bx - ax;
        float dy = by - ay;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // Lines shorter than half a unit are not drawn, which also avoids an undefined rotation.
        if (len < 0.5f) return;
        g.m_280168_().m_85836_();
        // The half-pixel offset puts the pose on pixel centres, so a 1px stroke straddles the line
        // evenly.
        g.m_280168_().m_252880_(ax + 0.5f, ay + 0.5f, 0f);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252961_((float) Math.atan2(dy, dx)));
        g.m_280168_().m_85841_(0.5f, 0.5f, 1f);
        float step = dash + gap;
        // A negative start makes the pattern begin part way through a period; the first dash is
        // clipped at 0 below.
        float t = (dash == Float.MAX_VALUE || step <= 0f) ? 0f : -(phase % step);
        while (t < len) {
            float t0 = Math.max(0f, t);
            float t1 = (dash == Float.MAX_VALUE) ? len : Math.min(len, t + dash);
            // Written as a negated test so a NaN span is also skipped.
            if (!(t1 <= t0)) {
                // Coordinates are doubled because the pose is half-scaled: y from -1 to 1 there is
                // one pixel thick, centred on the line.
                g.m_280509_(Math.round(t0 * 2), -1, Math.round(t1 * 2), 1, colour);
            }
            t += (dash == Float.MAX_VALUE) ? len : step;
        }
        g.m_280168_().m_85849_();
    }

    /**
     * A circle of dashes, with the dash phase continuous around it.
     */
    public static void circle(GuiGraphics g, float cx, float cy, float r,
                              int colour, float dash, float gap) {
        if (r < 1f) return;
        // Facet count grows with radius, held between 24 and 720, so small circles stay round and
        // large ones stay bounded.
        int segments = Math.min(720, Math.max(24, Math.round(r * 1.2f)));
        float step = (float) (Math.PI * 2.0 / segments);
        float stepLen = r * step;                  // arc length per facet
        float travelled = 0f;
        for (int i = 0; i < segments; i++) {
            float a0 = i * step;
            float a1 = a0 + step;
            // The phase is taken at the start of each facet; a facet is kept or dropped whole, so
            // dash edges fall on facet boundaries.
            float phase = travelled % (dash + gap);
            travelled += stepLen;
            // keep a facet unless it starts inside a gap
            if (gap <= 0f || !(phase > dash)) {
                dashed(g, cx + (float) Math.cos(a0) * r, cy + (float) Math.sin(a0) * r,
                        cx + (float) Math.cos(a1) * r, cy + (float) Math.sin(a1) * r,
                        colour, Float.MAX_VALUE, 0f, 0f);
            }
        }
    }

    // ---- pixel regime ---------------------------------------------------

    /** Pixel line, dashed from the start of the pattern; {@code dash <= 0}
     *  draws solid. */
    public static void pixelLine(GuiGraphics g, float ax, float ay, float bx, float by,
                                 int colour, int dash, int gap, int thickness) {
        rasterise(g, Math.round(ax), Math.round(ay), Math.round(bx), Math.round(by),
                colour, dash, gap, thickness, new int[]{0}, false);
    }

    /**
     * Bresenham with a dash phase held in {@code phase[0]}, so several
     * segments drawn with the same array continue one pattern.
     *
     * <p>A line wholly off screen only advances the phase by its Chebyshev
     * length. {@code skipFirst} leaves out the start pixel, which the previous
     * segment already drew.
     */
    private static void rasterise(GuiGraphics g, int x0, int y0, int x1, int y1,
                                  int colour, int dash, int gap, int thickness,
                                  int[] phase, boolean skipFirst) {
        int w = g.m_280182_();
        int h = g.m_280206_();
        if (Math.max(x0, x1) < -thickness || Math.min(x0, x1) > w
                || Math.max(y0, y1) < -thickness || Math.min(y0, y1) > h) {
            // Off-screen lines still advance the phase, so the dash pattern stays aligned on the
            // next visible segment.
            phase[0] += Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
            return;
        }
        int dx = Math.abs(x1 - x0), sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0), sy = y0 < y1 ? 1 : -1;
        int err = dx + dy, e2;
        int x = x0, y = y0;
        // With dash above 0, dash + gap must be above 0, or floorMod below divides by zero.
        int period = dash + gap;
        while (true) {
            // on while the phase is inside a dash
            boolean drawn = dash <= 0 || Math.floorMod(phase[0], period) < dash;
            boolean isStart = (x == x0 && y == y0);
            if (drawn && !(skipFirst && isStart)
                    && x >= -thickness && x <= w && y >= -thickness && y <= h) {
                // The square is centred on the pixel; even thicknesses lean up and left by one.
                int o = thickness / 2;
                g.m_280509_(x - o, y - o, x - o + thickness, y - o + thickness, colour);
            }
            if (x == x1 && y == y1) break;
            // The phase advances once per step, including skipped and clipped pixels.
            phase[0]++;
            e2 = 2 * err;
            if (e2 >= dy) { err += dy; x += sx; }
            if (e2 <= dx) { err += dx; y += sy; }
        }
    }

    /** Pixel line, dashed, {@code phase} pixels into the pattern. */
    public static void pixelLine(GuiGraphics g, float ax, float ay, float bx, float by,
                                 int colour, int dash, int gap, int thickness, int phase) {
        rasterise(g, Math.round(ax), Math.round(ay), Math.round(bx), Math.round(by),
                colour, dash, gap, thickness, new int[]{-phase}, false);
    }

    /**
     * A full circle in pixel steps, dashed {@code dash} on and {@code gap}
     * off with one continuous phase.
     */
    public static void pixelCircle(GuiGraphics g, float cx, float cy, float r,
                                   int colour, int dash, int gap, int thickness) {
        pixelArc(g, cx, cy, r, 0.0, Math.PI * 2.0, colour, dash, gap, thickness);
    }

    /**
     * An arc in pixel steps from {@code a0} to {@code a1}, in radians,
     * clockwise on screen.
     *
     * <p>The sweep is split into chords about three pixels long, each
     * rasterised by {@link #rasterise} with one phase carried across them.
     *
     * <p>A full turn skips the start pixel of every chord, since the last
     * chord ends where the first began.
     */
    public static void pixelArc(GuiGraphics g, float cx, float cy, float r, double a0, double a1,
                                int colour, int dash, int gap, int thickness) {
        if (r < 0.5f) return;
        // About one chord per three pixels of arc, never fewer than eight.
        int steps = Math.max(8, (int) Math.ceil(Math.abs(a1 - a0) * r / 3.0));
        int[] phase = {0};                // continuous around the whole arc
        // The small tolerance lets a sweep of 2π that picked up float error still count as closed.
        boolean closed = Math.abs(a1 - a0) >= Math.PI * 2.0 - 1e-6;
        int px = Math.round(cx + (float) Math.cos(a0) * r);
        int py = Math.round(cy + (float) Math.sin(a0) * r);
        for (int i = 1; i <= steps; i++) {
            double t = a0 + (a1 - a0) * i / steps;
            int nx = Math.round(cx + (float) Math.cos(t) * r);
            int ny = Math.round(cy + (float) Math.sin(t) * r);
            // Chords that round to the same pixel are skipped without moving the phase.
            if (nx != px || ny != py) {
                rasterise(g, px, py, nx, ny, colour, dash, gap, thickness,
                        phase, closed || i > 1);
            }
            px = nx;
            py = ny;
        }
    }
}
