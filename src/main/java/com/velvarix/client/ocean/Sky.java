package com.velvarix.client.ocean;

import com.velvarix.VelvaRixConfig;

import net.minecraft.util.Mth;

/**
 * The time-of-day sky.
 *
 * <p>{@link #phase} maps the play clock onto a repeating dawn&rarr;day&rarr;dusk&rarr;night
 * cycle (period from config). {@link #palette} turns that phase into a {@link Palette} of
 * sky gradient, sun, clouds and water tints.
 */
public final class Sky {

    private Sky() {}

    /** ARGB sky / water colours for one moment in the day cycle. */
    public static final class Palette {

        /** sky gradient, top */
        public final int skyTop;
        /** sky gradient, horizon */
        public final int skyBottom;
        public final int sun;
        public final int cloud;
        public final int waterSurface;
        public final int waterDeep;
        public final int foam;
        /** 0..1 &mdash; how bright the scene should read. */
        public final float light;
        /** 0..1 &mdash; how dark the sky is. */
        public final float night;

        public Palette(int skyTop, int skyBottom, int sun, int cloud, int waterSurface, int waterDeep, int foam,
                float light, float night) {
            this.skyTop = skyTop;
            this.skyBottom = skyBottom;
            this.sun = sun;
            this.cloud = cloud;
            this.waterSurface = waterSurface;
            this.waterDeep = waterDeep;
            this.foam = foam;
            this.light = light;
            this.night = night;
        }

        /**
         * This palette with a biome's water colour folded into the surface and depth tints.
         */
        public Palette withBiome(OceanBiome biome) {
            // No biome leaves the palette unchanged.
            if (biome == null) return this;
            // Biome water is pulled toward the horizon colour as the light drops, by up to 0.55 at
            // zero light, so biome tints darken with the sky.
            int biomeWater = RenderUtil.tint(biome.waterColor, this.skyBottom, (1.0F - this.light) * 0.55F);
            return new Palette(
                    this.skyTop,
                    this.skyBottom,
                    this.sun,
                    this.cloud,
                    RenderUtil.tint(this.waterSurface, biomeWater, biome.waterStrength),
                    RenderUtil.tint(this.waterDeep, RenderUtil.darker(biomeWater, 0.55F), biome.waterStrength),
                    this.foam,
                    this.light,
                    this.night);
        }

        /** Component-wise blend, {@code t} in {@code [0, 1]}. */
        public static Palette lerp(Palette a, Palette b, float t) {
            return new Palette(
                    RenderUtil.lerpColor(a.skyTop, b.skyTop, t),
                    RenderUtil.lerpColor(a.skyBottom, b.skyBottom, t),
                    RenderUtil.lerpColor(a.sun, b.sun, t),
                    RenderUtil.lerpColor(a.cloud, b.cloud, t),
                    RenderUtil.lerpColor(a.waterSurface, b.waterSurface, t),
                    RenderUtil.lerpColor(a.waterDeep, b.waterDeep, t),
                    RenderUtil.lerpColor(a.foam, b.foam, t),
                    Mth.m_14179_(t, a.light, b.light),
                    Mth.m_14179_(t, a.night, b.night));
        }

    }

    // Anchor palettes of the day cycle.
    private static final Palette DAWN = new Palette(-13874042, -613269, -9824, -800332, -13735277, -16308161, -6450, 0.55F, 0.25F);
    private static final Palette DAY = new Palette(-13726760, -5642497, -2366, -1, -14442286, -16369828, -1, 1.0F, 0.0F);
    private static final Palette DUSK = new Palette(-12507285, -29865, -34235, -1463921, -12956548, -15721932, -9794, 0.5F, 0.35F);
    private static final Palette NIGHT = new Palette(-16513001, -15588276, -1445377, -10589040, -15716004, -16644592, -4204289, 0.18F, 1.0F);

    /** cycle order, each anchor taking an equal share of the cycle */
    private static final Palette[] CYCLE = {DAWN, DAY, DUSK, NIGHT};

    /** Pinned phase (0..1). {@code null} means follow the clock. */
    private static Float forcedPhase;

    /**
     * Pass null to return to the clock.
     */
    public static void forcePhase(Float phase) { forcedPhase = phase; }

    /**
     * Where we are in the day cycle, {@code [0, 1)}.
     */
    public static float phase(float time) {
        // A pinned phase is returned unclamped, so the caller must keep it in [0, 1); a value of 1
        // or more can push index past 3 in palette, and a negative one can make the array index
        // negative.
        if (forcedPhase != null) return forcedPhase;
        // A phase of 0.25 is the start of the DAY quarter, so t = 0 and the palette is DAY
        // exactly.
        if (!VelvaRixConfig.dayNight()) return 0.25F;   // full day, parked
        // Wraps elapsed seconds into [0, 1): with a 600 second period, time 900 gives 0.5.
        return Mth.m_14091_(time / VelvaRixConfig.dayNightSeconds(), 1.0F);
    }

    /** The sky/water palette at {@code time}, crossfaded between the four anchors. */
    public static Palette palette(float time) {
        // Each anchor owns a quarter of the cycle: phase 0.6 gives p = 2.4, so index 2 (DUSK) and
        // t = 0.4 toward NIGHT.
        float p = phase(time) * CYCLE.length;
        int index = (int) p;
        float t = p - index;
        // smoothstep the blend so transitions ease rather than slide at a constant rate.
        float eased = t * t * (3.0F - 2.0F * t);
        // Index wraps with the modulo so the last quarter (NIGHT) blends back into DAWN; with
        // phase below 1, index runs 0..3 and index + 1 reaches 4, which wraps to 0.
        return Palette.lerp(CYCLE[index % CYCLE.length], CYCLE[(index + 1) % CYCLE.length], eased);
    }

}
