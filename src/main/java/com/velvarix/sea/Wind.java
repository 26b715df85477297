package com.velvarix.sea;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * The wind.
 *
 * <p>There is one wind for the whole world. Its direction steps round by a fixed angle each
 * day and swings a little within the day. It blows harder in rain and hardest in thunder, with
 * small gusts on top.
 *
 * <p>How much it helps a ship depends on the ship's heading against it: a beam reach is the
 * fastest point of sail, running dead downwind a little slower, and heading into the wind the
 * slowest.
 */
public final class Wind {

    private Wind() {}

    /** The compass heading the wind moves toward, slow and never quite still. */
    public static float towards(Level level) {
        // Derived values below count in ticks of this value; one day is taken as 24,000 of them.
        long t = level.m_46467_();
        double epoch = t / 24_000.0;
        // The heading steps 137.5 degrees per whole day, so day 3 gives 412.5 before wrapping.
        // Within a day only the two sine terms move it.
        double drift = Math.floor(epoch) * 137.5;
        // A slow swing over a few minutes and a smaller, quicker one on top, so it turns
        // rather than jumping.
        double swell = Math.sin(t / 5_200.0) * 40.0;
        double sway = Math.sin(t / 1_900.0) * 12.0;
        // The sum can leave the compass range, so it is wrapped before returning. Together the
        // sines add at most ±52 degrees.
        return (float) Mth.m_14175_(drift + swell + sway);
    }

    /** A multiplier: strongest in thunder, then rain, weakest in clear weather. */
    public static float strength(Level level) {
        // The earlier check wins, so thunder yields 1.25 even though it may also count as rain.
        float s = level.m_46470_() ? 1.25f : level.m_46471_() ? 1.0f : 0.72f;
        // A few small gusts, so the strength never holds perfectly still.
        s += (float) (Math.sin(level.m_46467_() / 90.0) * 0.08
                + Math.sin(level.m_46467_() / 23.0) * 0.05);
        // The gusts add at most ±0.13, and the clamp holds the result within 0.35 to 1.4.
        return Mth.m_14036_(s, 0.35f, 1.4f);
    }

    /** How well a heading sails with the wind, as a usable fraction. */
    public static float pointOfSail(float shipHeading, float windTowards) {
        // 0 when the wind is dead astern, 180 when the bow points into it.
        float offWind = Math.abs(Mth.m_14177_(shipHeading - windTowards));
        // The curve is piecewise linear: 0° gives 0.9, 90° gives 1.0, 135° gives 0.75 and 180°
        // gives 0.6. It is continuous at every joint.
        if (offWind <= 90f) {
            float f = offWind / 90f;
            return Mth.m_14179_(f, 0.9f, 1.0f);
        }
        if (offWind <= 135f) {
            float f = (offWind - 90f) / 45f;
            return Mth.m_14179_(f, 1.0f, 0.75f);
        }
        float f = (offWind - 135f) / 45f;
        return Mth.m_14179_(f, 0.75f, 0.6f);
    }

    /** The whole wind curve for one ship. */
    public static float sailFactor(Level level, float shipHeading) {
        // The floor of 0.8 means calm air never slows a ship below the pure point-of-sail value by
        // more than a fifth.
        return pointOfSail(shipHeading, towards(level)) * Math.max(0.8f, strength(level));
    }

    /** A word for the strength, for chat. */
    public static String strengthKey(float strength) {
        // Thresholds are checked in ascending order, so each band is half-open, for example 0.9 is
        // "fresh".
        if (strength < 0.6f) return "calm";
        if (strength < 0.9f) return "light";
        if (strength < 1.15f) return "fresh";
        return "gale";
    }
}
