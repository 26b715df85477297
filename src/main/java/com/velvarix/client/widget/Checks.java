package com.velvarix.client.widget;

import net.minecraft.client.gui.GuiGraphics;

/**
 * A check box drawn from filled rectangles: an empty rounded square, or a
 * tinted one with a white tick. Also a "pending" variant with a pulsing dot.
 */
public final class Checks
{
    public static final int SIZE = 11;

    private Checks()
    {
    }

    /** Draw a box {@link #SIZE} square. */
    public static void box(GuiGraphics g, int x, int y, boolean checked, int tint, boolean hover)
    {
        box(g, x, y, SIZE, checked, tint, hover);
    }

    public static void box(GuiGraphics g, int x, int y, int size, boolean checked, int tint, boolean hover)
    {
        Batch.draw(g, () ->
        {
            int edge = checked ? Ink.darken(tint, 0.25f)
                                 : hover ? Ink.alpha(tint, 0.9f) : 0xFF4C6076;
            int fill = checked ? Ink.mix(0xFF0E141D, tint, 0.78f)
                                 : hover ? 0xFF1A2431 : 0xFF0A1017;
            rounded(g, x, y, size, size, edge);
            rounded(g, x + 1, y + 1, size - 2, size - 2, fill);
            /* A single catch-light along the top of a checked box. */
            if (checked)
            {
                g.m_280509_(x + 2, y + 1, x + size - 2, y + 2,
                        Ink.alpha(0xFFFFFFFF, 0.22f));
            }
            // An unchecked box stops after the frame and fill; only a checked one gets the
            // catch-light and tick.
            if (!checked)
            {
                return;
            }

            /* The tick: two segments drawn as stepped dots, authored at the
             * default 11px frame and scaled to the requested box size. */
            float s = size / (float) SIZE;
            int mark = 0xFFFFFFFF;
            // Tick coordinates are in the 11px design frame and scaled by s, e.g. size 22 doubles
            // every offset.
            stroke(g, x + 2.6f * s, y + 5.4f * s, x + 4.6f * s, y + 7.4f * s, mark);
            stroke(g, x + 4.6f * s, y + 7.4f * s, x + 8.4f * s, y + 3.2f * s, mark);
        });
    }

    private static void rounded(GuiGraphics g, int x, int y, int w, int h, int colour)
    {
        // Boxes 2px or smaller are too small to cut corners from, so they are filled square.
        if (w <= 2 || h <= 2)
        {
            g.m_280509_(x, y, x + w, y + h, colour);
            return;
        }
        // Three rectangles leave the four single corner pixels empty, which is what makes the
        // square read as rounded.
        g.m_280509_(x + 1, y, x + w - 1, y + h, colour);
        g.m_280509_(x, y + 1, x + 1, y + h - 1, colour);
        g.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, colour);
    }

    /** A two-pixel line from (x0,y0) to (x1,y1), by stepping the longer axis. */
    private static void stroke(GuiGraphics g, float x0, float y0, float x1, float y1, int colour)
    {
        // Two samples per pixel of the longer axis, so the 2px dots overlap with no gaps; at least
        // one step so a zero-length stroke still draws.
        int steps = Math.max(1, Math.round(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) * 2));
        int lastX = Integer.MIN_VALUE;
        int lastY = Integer.MIN_VALUE;
        for (int i = 0; i <= steps; i++)
        {
            float t = i / (float) steps;
            // The -0.5 centres each 2px dot on the sampled point instead of hanging it down and
            // right of it.
            int px = Math.round(x0 + (x1 - x0) * t - 0.5f);
            int py = Math.round(y0 + (y1 - y0) * t - 0.5f);
            // Consecutive samples that round to the same pixel are skipped so translucent colours
            // are not painted twice there.
            if (px == lastX && py == lastY)
            {
                continue;
            }
            lastX = px;
            lastY = py;
            g.m_280509_(px, py, px + 2, py + 2, colour);
        }
    }

    /** The pending mark: the box with a pulsing inner dot. */
    public static void pending(GuiGraphics g, int x, int y, int tint, float pulse)
    {
        int size = SIZE;
        rounded(g, x, y, size, size, Ink.alpha(tint, 0.55f + 0.45f * pulse));
        rounded(g, x + 1, y + 1, size - 2, size - 2, 0xFF0A1017);
        // With SIZE 11 the inner dot is 3px square; it goes through rounded, which fills it square
        // because 3 > 2 still cuts its corners.
        rounded(g, x + 4, y + 4, size - 8, size - 8, Ink.alpha(tint, 0.5f + 0.5f * pulse));
    }
}
