package com.velvarix.client.cinema;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Camera script interpolation. Each Key channel follows a Hermite spline
 * through the keys around the current time, with tangents taken from the
 * neighbouring keys (or the chord at the ends). Time is first warped by the
 * shot's easing; stages, followed and tracked actors and handheld shake are
 * applied on top of the splined keys.
 */
@OnlyIn(Dist.CLIENT)
final class CinemaCamera {
    private CinemaCamera() {}

    /** Time easing for a shot: {@code lin}, {@code i} (ease in),
     *  {@code o} (ease out), {@code io2} (smootherstep); anything else,
     *  including null, is {@code io}, a blend toward smoothstep. */
    static float ease(float u, String mode) {
        // u is clamped first, so times before or after the shot hold the first or last eased value
        // instead of overshooting the curves.
        u = Mth.m_14036_(u, 0f, 1f);
        float smooth = u * u * (3f - 2f * u);
        return switch (mode == null ? "io" : mode) {
            case "lin" -> u;
            // Blends 65% of the way from linear toward u squared; at u = 0.5 that gives 0.5 + 0.65
            // * (0.25 - 0.5) = 0.3375.
            case "i" -> Mth.m_14179_(0.65f, u, u * u);
            case "o" -> Mth.m_14179_(0.65f, u, 1f - (1f - u) * (1f - u));
            // Smootherstep, 6u^5 - 15u^4 + 10u^3: it has zero first and second derivatives at both
            // ends, and 0.5 maps to 0.5.
            case "io2" -> u * u * u * (u * (u * 6f - 15f) + 10f);
            // Only 75% toward smoothstep, so the shot never fully stops at its ends; at u = 0.25,
            // 0.25 + 0.75 * (0.15625 - 0.25) = 0.1797.
            default -> Mth.m_14179_(0.75f, u, smooth);
        };
    }

    /** Per-channel value from a Key: x, y, z, tx, ty, tz, fov, roll, focus. */
    private static double channel(CinemaScript.Key k, int ch) {
        return switch (ch) {
            case 0 -> k.x();
            case 1 -> k.y();
            case 2 -> k.z();
            case 3 -> k.tx();
            case 4 -> k.ty();
            case 5 -> k.tz();
            case 6 -> k.fov();
            case 7 -> k.roll();
            // Any channel index of 8 or above reads focus.
            default -> k.focus();
        };
    }

    /**
     * Hermite interpolation between {@code k1} and {@code k2}. The tangent
     * at each end is the slope across the neighbouring keys, scaled to this
     * span; without a neighbour the chord is used. A single key returns
     * its own value.
     */
    private static double herm(CinemaScript.Key k0, CinemaScript.Key k1, CinemaScript.Key k2,
                       CinemaScript.Key k3, float w, int ch) {
        double p1 = channel(k1, ch), p2 = channel(k2, ch);
        // k2 equals k1 only at the last key or with a single key, and then the value is held with
        // no tangent maths.
        if (k1 == k2) return p1;
        // The 1e-4 floor keeps keys sharing a time from dividing by zero.
        double dt = Math.max(1.0E-4, k2.t() - k1.t());
        double m1 = k0 == null ? (p2 - p1)
                : (p2 - channel(k0, ch)) / Math.max(1.0E-4, k2.t() - k0.t()) * dt;
        double m2 = k3 == null ? (p2 - p1)
                : (channel(k3, ch) - p1) / Math.max(1.0E-4, k3.t() - k1.t()) * dt;
        double w2 = w * w, w3 = w2 * w;
        // Standard cubic Hermite basis: at w = 0 only p1 remains, and at w = 1 only p2 remains.
        return (2 * w3 - 3 * w2 + 1) * p1 + (w3 - 2 * w2 + w) * m1
                + (-2 * w3 + 3 * w2) * p2 + (w3 - w2) * m2;
    }

    /** Camera state at a time: eye, look target, FOV, yaw/pitch/roll, and
     *  the focus distance in blocks (the Focus channel, or measured to the
     *  look target). */
    static final class View {
        double x, y, z, tx, ty, tz;
        float yaw, pitch, roll;
        float fov = 70f;
        float focus = 8f;
        /** The shot in play and the time since it began. */
        CinemaScript.Shot shot;
        float local;
    }

    /**
     * Shared scratch for actor lookups; eval is not re-entrant and is meant for the single client
     * thread.
     */
    private static final double[] POS = new double[3];
    private static final float[] YAW = new float[1];

    /**
     * Evaluates the camera at time {@code t}: find the live shot, warp time
     * through its easing, pick the keys around the eased time, and spline
     * every channel. A stage maps eye and look through its transform,
     * followed and tracked actors offset them, and a stage may roll the lens.
     */
    static View eval(CinemaScript s, float t, View out) {
        CinemaScript.Shot shot = s.shotAt(t);
        out.shot = shot;
        if (shot == null) {
            // Without a live shot, every field except shot keeps its value from the previous call.
            return out;
        }
        // The 0.001 floor keeps a zero-length shot from dividing by zero.
        float span = Math.max(0.001f, shot.t1 - shot.t0);
        float u = (t - shot.t0) / span;
        out.local = t - shot.t0;
        // The eased fraction is mapped back into shot time, so the keys are picked by warped time,
        // not by real time.
        float tt = shot.t0 + ease(u, shot.ease) * span;
        List<CinemaScript.Key> keys = shot.keys;
        int n = keys.size();
        int i = 0;
        while (i + 1 < n && keys.get(i + 1).t() <= tt) i++;
        CinemaScript.Key k1 = keys.get(i);
        CinemaScript.Key k2 = i + 1 < n ? keys.get(i + 1) : k1;
        CinemaScript.Key k0 = i > 0 ? keys.get(i - 1) : null;
        CinemaScript.Key k3 = i + 2 < n ? keys.get(i + 2) : null;
        // Clamped because tt can lie before the first key; w then stays 0 and the value holds at
        // the first key.
        float w = k2 == k1 ? 0f : Mth.m_14036_(
                (tt - k1.t()) / Math.max(1.0E-4f, k2.t() - k1.t()), 0f, 1f);
        out.x = herm(k0, k1, k2, k3, w, 0);
        out.y = herm(k0, k1, k2, k3, w, 1);
        out.z = herm(k0, k1, k2, k3, w, 2);
        out.tx = herm(k0, k1, k2, k3, w, 3);
        out.ty = herm(k0, k1, k2, k3, w, 4);
        out.tz = herm(k0, k1, k2, k3, w, 5);
        out.fov = (float) herm(k0, k1, k2, k3, w, 6);
        out.roll = (float) herm(k0, k1, k2, k3, w, 7);
        float focus = (float) herm(k0, k1, k2, k3, w, 8);
        // On a stage, eye and look are stage points mapped through the
        // stage's transform at t.
        if (shot.on != null) {
            // Allocated per call, so the eye result is not overwritten by the look mapping before
            // it is copied.
            double[] p = new double[3];
            // When the stage mapping fails, the unmapped spline values are kept.
            if (CinemaRigs.toStage(s, shot.on, t, out.x, out.y, out.z, p)) {
                out.x = p[0]; out.y = p[1]; out.z = p[2];
            }
            if (CinemaRigs.toStage(s, shot.on, t, out.tx, out.ty, out.tz, p)) {
                out.tx = p[0]; out.ty = p[1]; out.tz = p[2];
            }
        }
        // A followed actor offsets the eye by its position at t, a tracked
        // actor offsets the look target.
        if (shot.follow != null && Cinema.actorAt(shot.follow, t, POS, YAW) != null) {
            // The offset is added after the stage mapping, so it is in world space.
            out.x += POS[0]; out.y += POS[1]; out.z += POS[2];
        }
        if (shot.track != null && Cinema.actorAt(shot.track, t, POS, YAW) != null) {
            out.tx += POS[0]; out.ty += POS[1]; out.tz += POS[2];
        }
        double dx = out.tx - out.x, dy = out.ty - out.y, dz = out.tz - out.z;
        double flat = Math.sqrt(dx * dx + dz * dz);
        // Minecraft yaw: 0 looks toward +z and 90 toward -x, hence atan2(-dx, dz). Pitch is
        // positive when looking down.
        out.yaw = (float) (Math.atan2(-dx, dz) * 180.0 / Math.PI);
        out.pitch = (float) (-Math.atan2(dy, flat) * 180.0 / Math.PI);
        // A keyed focus wins over the measured distance to the look target.
        out.focus = focus > 0.05f ? focus : (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The stage rolls the lens; {@code steady} scales that roll down.
        if (shot.on != null) {
            // steady = 1 cancels the stage roll, and 0.5 halves it.
            out.roll += CinemaRigs.lensRoll(s, shot.on, t, out.yaw) * (1f - shot.steady);
        }
        // Handheld shake: layered noise with its own speed and seed per axis,
        // scaled by {@code hand}.
        if (shot.hand > 0f) {
            float h = shot.hand;
            // Yaw gets full strength, and the other axes get smaller shares. Position shake is in
            // blocks, so hand = 1 moves x by at most 0.025.
            out.yaw += h * noise(t, 0.37f, 1.3f);
            out.pitch += h * 0.75f * noise(t, 0.29f, 4.1f);
            out.roll += h * 0.45f * noise(t, 0.21f, 7.7f);
            out.x += h * 0.025f * noise(t, 0.23f, 2.9f);
            out.y += h * 0.020f * noise(t, 0.31f, 5.3f);
        }
        return out;
    }

    /** Smooth pseudo-noise: three sines at different frequencies and
     *  phases, {@code speed} cycles per second for the base one. */
    static float noise(float t, float speed, float seed) {
        // 6.2832 is 2π, so speed is cycles per second. The weights sum to 1, so the output stays
        // within -1..1.
        float a = t * speed * 6.2832f;
        return 0.55f * Mth.m_14031_(a + seed)
                + 0.30f * Mth.m_14031_(a * 2.31f + seed * 1.7f)
                + 0.15f * Mth.m_14031_(a * 4.73f + seed * 0.4f);
    }
}
