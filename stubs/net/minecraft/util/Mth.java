// Stand-in for the host: net.minecraft.util.Mth, math helpers.
package net.minecraft.util;

public final class Mth {
    public static final float f_14137_ = (float) Math.PI;

    /**
     * Exact Math.sin here and Math.cos below; vanilla reads a precomputed lookup table, so results
     * can differ slightly.
     */
    public static float m_14031_(float a) { return (float) Math.sin(a); }

    public static float m_14089_(float a) { return (float) Math.cos(a); }

    public static float m_14116_(float v) { return (float) Math.sqrt(v); }

    public static int m_14107_(double v) { return (int) Math.floor(v); }

    public static int m_14143_(float v) { return (int) Math.floor(v); }

    public static int m_14165_(double v) { return (int) Math.ceil(v); }

    public static int m_14167_(float v) { return (int) Math.ceil(v); }

    public static float m_14154_(float v) { return Math.abs(v); }

    public static int m_14045_(int v, int min, int max) { return v < min ? min : Math.min(v, max); }

    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }

    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }

    public static float m_14177_(float deg) {
        float d = deg % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }

    public static double m_14175_(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    /** Interpolates between two angles the short way round. */
    public static float m_14189_(float t, float a, float b) { return a + t * m_14177_(b - a); }

    /** Moves angle a toward b by at most step degrees. */
    public static float m_14148_(float a, float b, float step) {
        float diff = m_14177_(b - a);
        return a + m_14036_(diff, -step, step);
    }

    public static float m_14091_(float v, float m) { return (v % m + m) % m; }

    public static float m_14187_(float v) { return v - (float) Math.floor(v); }

    /**
     * Exact Math.atan2; vanilla computes its own approximation, so tiny differences are possible.
     */
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }

    /** Hue, saturation and value in 0..1 to a 0xRRGGBB colour. */
    public static int m_14169_(float hue, float saturation, float value) {
        int sector = (int) (hue * 6f) % 6;
        float f = hue * 6f - (float) Math.floor(hue * 6f);
        float p = value * (1f - saturation), q = value * (1f - f * saturation), t = value * (1f - (1f - f) * saturation);
        float r, g, b;
        // A negative sector is wrapped into range here; vanilla throws for a sector outside 0..5
        // instead.
        switch (sector < 0 ? sector + 6 : sector) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            default -> { r = value; g = p; b = q; }
        }
        return m_14045_((int) (r * 255f), 0, 255) << 16 | m_14045_((int) (g * 255f), 0, 255) << 8 | m_14045_((int) (b * 255f), 0, 255);
    }
}
