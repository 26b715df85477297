package com.velvarix.client.widget;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A paper-unroll that opens over a map: two rollers part from the middle
 * and reveal the area between them.
 */
@OnlyIn(Dist.CLIENT)
public final class MapUnroll {

    /**
     * Roll length in milliseconds, measured against Util's millisecond clock.
     */
    private static final long DURATION = 520;
    private static final int ROLL = 11;

    private static final int PAPER_LIGHT = 0xFFE8D7AE;
    private static final int PAPER_DARK  = 0xFF8A7148;
    private static final int WOOD        = 0xFF5A3B22;
    private static final int WOOD_LIGHT  = 0xFF8A5E36;
    /**
     * -1 means not started; start() records the time once and later calls do nothing.
     */
    private long start = -1L;

    /** Begins the roll and plays its sounds; does nothing once started. */
    public void start() {
        if (start >= 0L) return;
        start = Util.m_137550_();

        Minecraft mc = Minecraft.m_91087_();
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11713_, 0.8f, 0.9f));
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12493_, 1.1f, 0.5f));
    }

    public boolean running() {
        return start >= 0L && Util.m_137550_() - start < DURATION;
    }

    /** Covers the map texture at {@code x,y,w,h}, or nothing once it is done. */
    public void draw(GuiGraphics g, int x, int y, int w, int h) {
        if (!running()) return;
        float t = (Util.m_137550_() - start) / (float) DURATION;
        float p = Ink.easeInOut(t);

        // The opening widens from the centre outward, never narrower than two rolls.
        int reveal = Math.max(ROLL * 2, Math.round(p * (w + ROLL * 2)));
        int left = x + (w - reveal) / 2;
        int right = left + reveal;

        g.m_280168_().m_85836_();
        // Raised well forward in depth so the cover draws over the map and anything near it.
        g.m_280168_().m_252880_(0.0f, 0.0f, 600f);

        // Cover the parts of the map still rolled up on either side.
        if (left > x) {
            g.m_280024_(x, y, left, y + h, 0xFA0A0F16, 0xFA05080C);
        }
        if (right < x + w) {
            g.m_280024_(right, y, x + w, y + h, 0xFA0A0F16, 0xFA05080C);
        }

        // A pale wash over the opening that fades out early in the roll.
        int wash = Math.round(Mth.m_14036_(1.0f - t * 1.4f, 0.0f, 1.0f) * 170.0f);
        if (wash > 0) {
            g.m_280509_(Math.max(x, left), y, Math.min(x + w, right), y + h, wash << 24 | 0xE8D7AE);
        }

        g.m_280024_(left, y, left + 1, y + h, 0x66000000, 0x66000000);
        g.m_280024_(right - 1, y, right, y + h, 0x66000000, 0x66000000);

        // Each roll overlaps the opening by 2px, hiding its hard edge.
        roll(g, left - ROLL + 2, y, h);
        roll(g, right - 2, y, h);
        g.m_280168_().m_85849_();
    }

    private static void roll(GuiGraphics g, int x, int y, int h) {
        for (int i = 0; i < ROLL; i++) {
            // Sine across the roll's width is lightest in the middle and darkest at both edges,
            // which makes it look round.
            float shade = Mth.m_14031_((float) Math.PI * (i + 0.5f) / ROLL);
            int colour = Ink.mix(PAPER_DARK, PAPER_LIGHT, shade);
            g.m_280509_(x + i, y, x + i + 1, y + h, colour);
            if (i == 3 || i == 7) {
                g.m_280509_(x + i, y, x + i + 1, y + h, Ink.alpha(PAPER_DARK, 0.5f));
            }
        }
        g.m_280509_(x + ROLL / 2, y, x + ROLL / 2 + 1, y + h, Ink.alpha(0xFFFFFFFF, 0.35f));
        // The knobs sit one pixel wider than the roll on each side, with one above the roll and
        // one below it.
        knob(g, x - 1, y - 5);
        knob(g, x - 1, y + h);
    }

    private static void knob(GuiGraphics g, int x, int y) {
        g.m_280509_(x, y, x + ROLL + 2, y + 5, WOOD);
        g.m_280509_(x + 1, y + 1, x + ROLL + 1, y + 2, WOOD_LIGHT);
    }
}
