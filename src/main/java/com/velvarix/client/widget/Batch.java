package com.velvarix.client.widget;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Runs a contiguous block of draw calls inside one {@link GuiGraphics#m_286007_}
 * bundle instead of submitting each box, slot or glyph on its own.
 *
 * <p>Re-entrant calls pass straight through to the running bundle.
 */
@OnlyIn(Dist.CLIENT)
public final class Batch
{
    /**
     * Static and unsynchronised, so it assumes all drawing happens on one render thread.
     */
    private static int depth;

    private Batch()
    {
    }

    /**
     * Run {@code body} under one GuiGraphics bundle, or directly if a bundle is
     * already open.
     */
    public static void draw(GuiGraphics g, Runnable body)
    {
        // Nested calls run directly, because opening a second bundle inside a running one is what
        // this guard exists to avoid.
        if (depth > 0)
        {
            /* Already inside a bundle: just draw. */
            body.run();
            return;
        }
        // The counter is raised before the bundle opens and lowered in finally, so a body that
        // throws still leaves depth at zero for the next caller.
        depth++;
        try
        {
            g.m_286007_(body);
        }
        finally
        {
            depth--;
        }
    }
}
