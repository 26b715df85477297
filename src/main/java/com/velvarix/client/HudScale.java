package com.velvarix.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Keeps the HUD from growing past a target GUI scale on large windows: above the target, the HUD is drawn scaled down
 *  so that it stays the size it would have at the target scale. */
@OnlyIn(Dist.CLIENT)
public final class HudScale {
    private HudScale() {}

    /** The GUI scale the HUD is drawn at: one step per 540 window pixels of height, at least 2. */
    private static int target(Minecraft mc) {
        // Worked value: a 1080-pixel-high window gives round(2.0) = 2; 1620 gives 3; anything
        // under 1350 stays at the minimum of 2.
        return Math.max(2, (int) Math.round(mc.m_91268_().m_85442_() / 540.0));
    }

    /** The ratio the HUD is drawn at ({@link #draw}): 1 when the GUI scale is at or below the target. */
    public static float factor() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91268_() == null) return 1f;
        double gui = mc.m_91268_().m_85449_();
        int target = target(mc);
        // Worked value: GUI scale 4 with target 2 gives 0.5, halving the HUD back to its
        // target-scale size.
        return gui <= target ? 1f : (float) (target / gui);
    }

    /** This factor combined with {@link HudStack}'s fit-to-space scale, so the two are applied as one transform. */
    public static float total(int width, int height) {
        float f = factor();
        // The fit-to-space scale is worked out from the screen size already divided by this
        // factor, so it sees the space the HUD really has.
        return f * HudStack.scale(Math.round(width / f), Math.round(height / f));
    }

    /** Draw a body at the scaled size; passed straight through when no scaling is needed. */
    public static void draw(GuiGraphics g, int width, int height, Body body) {
        float s = factor();
        if (s >= 1f) { body.draw(width, height); return; } // no scaling: no extra transform
        // Pushed pose must always be popped; the finally keeps the stack balanced even if the body
        // throws.
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(s, s, 1f);
        try {
            body.draw(Math.round(width / s), Math.round(height / s));
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    /** Draws into a screen of the given size, in scaled pixels. */
    @FunctionalInterface
    public interface Body { void draw(int width, int height); }
}
