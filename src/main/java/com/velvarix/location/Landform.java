package com.velvarix.location;

import net.minecraft.util.Mth;

/**
 * Island shapes. Pure math: how high land rises above its anchor at a given
 * relative distance, and how far out land may be painted.
 */
public enum Landform {

    SHOAL(30, 9f, 0.9f) {
        @Override public float height(float frac) {
            return peak() * (float) Math.pow(frac, 0.7);
        }
    },
    REEF(32, 5f, 1.2f) {
        @Override public float height(float frac) {
            return peak() * (float) Math.pow(frac, 0.45);
        }
    },
    /** A sine ramp with a dip cut into the outer part. */
    ATOLL(34, 10f, 1.0f) {
        @Override public float height(float frac) {
            float ramp = peak() * Mth.m_14031_(frac * (float) Math.PI);
            // The cut grows from 0 at frac 0.55 to a full 3 blocks at frac 1; with the sine ramp
            // already back at 0 by then, the outer edge ends 3 below the anchor.
            float cut = 3f * Mth.m_14036_((frac - 0.55f) / 0.45f, 0f, 1f);
            return ramp - cut;
        }
    },
    TERRACE(28, 9f, 0.5f) {
        @Override public float height(float frac) {
            // 3 crisp terraces, no dome curve
            return peak() * ((float) Mth.m_14143_(frac * 3f) + 0.5f) / 3f;
        }
    },
    STACK(22, 18f, 0.8f) {
        @Override public float height(float frac) {
            return peak() * frac * frac;
        }
    },
    CONE(30, 18f, 0.7f) {
        @Override public float height(float frac) {
            // rising cone with a depression cut into the outer part
            return peak() * (float) Math.pow(frac, 1.3)
                    - peak() * 0.55f
                    * Mth.m_14036_((frac - 0.76f) / 0.24f, 0f, 1f);
        }
    },
    BERG(24, 16f, 1.6f) {
        @Override public float height(float frac) {
            return peak() * (float) Math.pow(frac, 1.45);
        }
    };

    private final int radius;
    private final float peak;
    private final float roughness;

    Landform(int radius, float peak, float roughness) {
        this.radius = radius;
        this.peak = peak;
        this.roughness = roughness;
    }

    public int radius() { return radius; }
    public float peak() { return peak; }
    public float roughness() { return roughness; }

    /** Rise above the anchor at relative radius frac = d / radius. */
    public abstract float height(float frac);

    /** The radius plus a fixed margin of 12 blocks. */
    public int standOff() { return radius + 12; }

    /** Sum-of-sines coast wobble in blocks; |result| <= 2.04. */
    public static float wobble(int x, int z) {
        return Mth.m_14031_(x * 0.031f - z * 0.041f) * 1.05f
                + Mth.m_14031_((x + z * 0.6f) * 0.052f) * 0.75f
                + Mth.m_14031_((x + z) * 0.07f) * 0.24f;
    }
}
