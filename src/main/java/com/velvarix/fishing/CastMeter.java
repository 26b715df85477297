package com.velvarix.fishing;

import net.minecraft.util.Mth;

/**
 * The cast meter. A bar fills and empties continuously while charging; the
 * player commits near the top. Where along the sweep they stop decides both
 * range and a <em>quality</em> value.
 *
 * <p>One sweep is {@link #PERIOD} ticks. This class is pure math on the
 * charge tick count.
 */
public final class CastMeter {

    /** Full up-and-down sweep in ticks. */
    public static final int PERIOD = 36;

    /** Where the perfect window sits on the normalized power scale, near the
     *  top of the bar. */
    public static final float SWEET_SPOT = 0.90f;

    /** Half-width of the window around {@link #SWEET_SPOT}. */
    public static final float SWEET_HALF = 0.1f;

    /** Largest aim offset, on the -1..1 aim scale, that still counts as on
     *  target. */
    public static final float AIM_HALF = 0.25f;

    /** Spread of the aim cursor. */
    public static final float AIM_SPREAD = 16f;

    /** Charge ticks below this give zero power. */
    public static final int MIN_CHARGE = 3;

    private CastMeter() {}

    /** Normalized power 0..1 for a raw charge tick count, bouncing up and down. */
    public static float power(int charge) {
        // Below MIN_CHARGE the power is zero. From there the sweep carries on from charge %
        // PERIOD, so charge 3 already gives 3/18 = 0.17.
        if (charge < MIN_CHARGE) return 0f;
        int phase = charge % PERIOD;
        float half = PERIOD / 2f;
        // This is a triangle wave. Phase 9 gives 0.5, phase 18 gives 1.0 and phase 27 gives 0.5
        // again.
        return phase < half ? phase / half : 2f - phase / half;
    }

    /** 1 at the sweet spot, falling to 0 at the window's edge. */
    public static float quality(int charge) {
        float power = power(charge);
        float distance = Math.abs(power - SWEET_SPOT);
        // The window spans 0.8..1.0. Power 0.95 gives 0.5, and power 1.0 sits on the edge and
        // gives 0.
        return Mth.m_14036_(1f - distance / SWEET_HALF, 0f, 1f);
    }

    /** Whether the release landed in the perfect window at all. */
    public static boolean perfect(int charge) {
        // The edges score 0, so only power strictly between 0.8 and 1.0 counts.
        return quality(charge) > 0f;
    }

    /** Cast distance as a fraction of the rod's full reach, linear in power
     *  and never below 0.34. */
    public static float distance(int charge) {
        // Power 0.5 gives 0.34 + 0.33 = 0.67 of full reach.
        return Mth.m_14036_(0.34f + power(charge) * 0.66f, 0.34f, 1f);
    }

    /**
     * Cursor aim at the moment the bar is struck, -1..1. Zero is dead centre;
     * the sign is which way the bobber drifts. Derived from total charge ticks,
     * with a quadratic term so the cursor accelerates.
     */
    public static float aim(float ticks) {
        float t = Math.max(0f, ticks);
        // The quadratic term makes the phase speed up. At 20 ticks it is 1.7 + 0.2 = 1.9.
        float phase = t * 0.085f + t * t * 0.0005f;
        return -Mth.m_14089_(phase);
    }

    /** How close the cast is to aimed, 1 on target, 0 past {@link #AIM_HALF}. */
    public static float aimQuality(float ticks) {
        return Mth.m_14036_(1f - Math.abs(aim(ticks)) / AIM_HALF, 0f, 1f);
    }

    /** Whether the strike landed close enough to centre to count as on target. */
    public static boolean onTarget(float ticks) {
        // This uses <=, so an aim of exactly AIM_HALF is on target while aimQuality gives 0.
        return Math.abs(aim(ticks)) <= AIM_HALF;
    }
}
