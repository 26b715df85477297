package com.velvarix.client.render;

import com.velvarix.item.FishingRodItem;
import com.velvarix.item.RodTier;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Shared fishing-rod motion: cast, strike and landing.
 *
 * Each is a short time-based envelope; spin rods use their own cast curve
 * with a wind-up and settling wave, standard rods dip and flick.
 */
@OnlyIn(Dist.CLIENT)
public final class RodAnimation {

    public static final float CAST_SECONDS = 0.7f;
    public static final float SPIN_CAST_SECONDS = 0.95f;
    public static final float STRIKE_SECONDS = 0.55f;
    public static final float LAND_SECONDS = 0.85f;

    private static final Map<UUID, Long> CASTS = new HashMap<>();
    private static final Map<UUID, Integer> DRAWING = new HashMap<>();
    private static long strikeNanos;
    private static long landNanos;

    private static final int MINIMUM_DRAW_TICKS = 3;

    private RodAnimation() {}

    /** Tracks the held rod's use state; a release after a long enough draw starts a cast. */
    public static void observe(LivingEntity entity) {
        UUID id = entity.m_20148_();
        boolean rod = entity.m_21205_().m_41720_() instanceof FishingRodItem;
        if (!rod) {
            // -1 marks "not drawing", so switching away from the rod cannot count as a release.
            DRAWING.put(id, -1);
            CASTS.remove(id);
            return;
        }
        // Use ticks remaining are stored while using; -1 when not using.
        int remaining = entity.m_6117_() ? entity.m_21252_() : -1;
        Integer before = DRAWING.put(id, remaining);
        // Only a release after at least MINIMUM_DRAW_TICKS starts a cast; a tap does not.
        if (before != null && before >= MINIMUM_DRAW_TICKS && remaining < 0) {
            CASTS.put(id, System.nanoTime());
        }
    }

    public static void strike() { strikeNanos = System.nanoTime(); }
    public static void land() { landNanos = System.nanoTime(); }

    public static void clear() {
        CASTS.clear();
        DRAWING.clear();
        strikeNanos = 0;
        landNanos = 0;
    }

    public static boolean spinning(LivingEntity entity) {
        return entity.m_21205_().m_41720_() instanceof FishingRodItem rod
                && rod.tier().style() == RodTier.Style.SPINNING;
    }

    /**
     * 0..1 progress; 0 once finished or absent. Spin rods take a touch
     * longer than standard rods.
     */
    public static float castProgress(LivingEntity entity) {
        Long start = CASTS.get(entity.m_20148_());
        if (start == null) return 0f;
        // Uses the wall clock, so casts run in real time independent of the tick rate.
        float elapsed = (System.nanoTime() - start) / 1.0e9f;
        float length = spinning(entity) ? SPIN_CAST_SECONDS : CAST_SECONDS;
        if (elapsed >= length) {
            // A finished cast is removed on read, so the map does not keep stale entries.
            CASTS.remove(entity.m_20148_());
            return 0f;
        }
        return Mth.m_14036_(elapsed / length, 0f, 1f);
    }

    /** Cast swing of the main hand for the current cast, 0 when none plays. */
    public static float castSwing(LivingEntity entity) {
        float t = castProgress(entity);
        if (t <= 0f) return 0f;
        return spinning(entity) ? spinCurve(t) : castCurve(t);
    }

    /**
     * The spin-rod cast: a smooth wind-back, then the release settling back
     * to rest with a small decaying wave.
     */
    public static float spinCurve(float t) {
        if (t < 0.3f) {
            // One smooth wind-back.
            float w = t / 0.3f;
            // Smoothstep, 3w² − 2w³, eases in and out between 0 and 1.
            w = w * w * (3f - 2f * w);
            return Mth.m_14179_(w, 0f, 1.35f);
        }

        // The release: ease back to rest with a small decaying wave on top.
        float r = (t - 0.3f) / 0.7f;
        float ease = r * r * (3f - 2f * r);
        // At r = 0 this gives 1.35, matching the end of the wind-back; at r = 1 both terms are 0.
        return 1.35f * (1f - ease) + Mth.m_14031_(r * 3.1415927f * 3f) * (1f - r) * 0.12f;
    }

    /**
     * Shaping function of the standard cast swing: a short pull-back, then
     * a decaying forward flick.
     */
    public static float castCurve(float t) {
        if (t < 0.18f) {
            // One smooth pull-back.
            float w = t / 0.18f;
            // Ends at -0.45 when t = 0.18; the forward phase then starts at 0, so there is a jump
            // at that point.
            return -Mth.m_14031_(w * 1.5707964f) * 0.45f;
        }
        // Overshoot forward, then settle.
        float f = (t - 0.18f) / 0.82f;
        float settle = (1f - f) * (1f - f);
        // 2.6 half waves under a quadratic decay; the result reaches 0 at t = 1.
        return Mth.m_14031_(f * 3.1415927f * 2.6f) * settle * 1.25f;
    }

    /** 0..1 progress; 0 once finished or absent. */
    public static float strikeProgress() {
        // Zero means no strike; a nanoTime value of exactly 0 would also read as none.
        if (strikeNanos == 0) return 0f;
        float elapsed = (System.nanoTime() - strikeNanos) / 1.0e9f;
        if (elapsed >= STRIKE_SECONDS) {
            strikeNanos = 0;
            return 0f;
        }
        return Mth.m_14036_(elapsed / STRIKE_SECONDS, 0f, 1f);
    }

    /** Strike tug: one decisive snap, quick release and a tiny overshoot. */
    public static float strikeSwing() {
        float t = strikeProgress();
        if (t <= 0f) return 0f;
        float settle = (1f - t) * (1f - t);
        // At t near 0 the linear term gives about 0.35; both terms fall to 0 at t = 1.
        return Mth.m_14031_(t * 3.1415927f * 2.2f) * settle * 1.4f + (1f - t) * 0.35f;
    }

    /** 0..1 progress of the landing (0 once finished or absent). */
    public static float landProgress() {
        if (landNanos == 0) return 0f;
        float elapsed = (System.nanoTime() - landNanos) / 1.0e9f;
        if (elapsed >= LAND_SECONDS) {
            landNanos = 0;
            return 0f;
        }
        return Mth.m_14036_(elapsed / LAND_SECONDS, 0f, 1f);
    }

    /**
     * The landing overlay: a quick clean sink, a hold, then an ease back out.
     */
    public static float landSwing() {
        float t = landProgress();
        if (t <= 0f) return 0f;
        if (t < 0.32f) {
            float w = t / 0.32f;
            return Mth.m_14031_(w * 1.5707964f);   // the single downward throb
        }
        if (t < 0.72f) return 1f;                    // hold
        // Ease back out to rest.
        return Mth.m_14089_((t - 0.72f) / 0.28f * 1.5707964f);
    }

    /** True while any of cast, strike or landing plays. */
    public static boolean busy(LivingEntity entity) {
        // Strike and landing are global, not per entity, so they make every entity read as busy.
        return castProgress(entity) > 0f || strikeProgress() > 0f || landProgress() > 0f;
    }
}
