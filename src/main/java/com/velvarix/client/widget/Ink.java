package com.velvarix.client.widget;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The Ink palette — a ramp of blue-blacks, accent colours and text colours — plus spacing
 * constants and the colour, easing and timing helpers the painters share.
 *
 * Colours are {@code 0xAARRGGBB}.
 */
@OnlyIn(Dist.CLIENT)
public final class Ink {
    private Ink() {}

    // --- the blue-black ramp — darkest to lightest ---
    public static final int INK_950 = 0xFF04070A;
    public static final int INK_900 = 0xFF070B10;
    public static final int INK_850 = 0xFF0A1017;
    public static final int INK_800 = 0xFF0E141D;
    public static final int INK_700 = 0xFF131C26;
    public static final int INK_600 = 0xFF1A2431;
    public static final int INK_500 = 0xFF24303F;
    public static final int INK_400 = 0xFF34455A;
    public static final int INK_300 = 0xFF4C6076;
    public static final int INK_200 = 0xFF7B8FA2;
    public static final int INK_100 = 0xFFB4C3CF;
    public static final int INK_050 = 0xFFE7EFF5;

    // --- roles ---
    public static final int GROUND = INK_900;       // widget body
    public static final int PANEL = INK_800;
    public static final int RAISED = INK_700;       // buttons, dropdowns
    public static final int RAISED_HOVER = INK_600;
    public static final int SUNKEN = INK_850;       // inputs, wells
    public static final int LINE = INK_500;
    public static final int LINE_SOFT = 0x33243040; // a faint rule
    public static final int BEVEL = 0x1FFFFFFF;     // light edge
    public static final int SHADE = 0x5C000000;     // dark edge
    public static final int SCRIM = 0xF2050810;     // dims what lies behind a modal panel
    public static final int TEXT = 0xFFE9F1F6;
    public static final int TEXT_SOFT = 0xFF9DB0C0;
    public static final int TEXT_FAINT = 0xFF6C7F91;
    public static final int TEXT_OFF = 0xFF46586A;  // disabled text
    public static final int SEA_BRIGHT = 0xFFA8ECF3;
    public static final int SEA = 0xFF6FD0DD;
    public static final int SEA_DEEP = 0xFF2E93AC;
    public static final int SEA_SHADE = 0xFF12485C;
    public static final int COIN = 0xFFF5C542;
    public static final int COIN_DIM = 0xFF7A6634;
    public static final int FISHER = 0xFFE58CFF;
    public static final int FISHER_DIM = 0xFF6E5A80;
    public static final int GOLD_BRIGHT = 0xFFFFE39B;
    public static final int GOLD = 0xFFF2C75C;
    public static final int GOLD_DEEP = 0xFFA87A22;
    public static final int ROYAL_BRIGHT = 0xFFCFBBFF;
    public static final int ROYAL = 0xFF9C7BEE;
    public static final int ROYAL_DEEP = 0xFF6A4AB8;
    public static final int ROYAL_SHADE = 0xFF2C1C5E;
    public static final int GOOD = 0xFF74D69A;
    public static final int BAD = 0xFFF0737F;
    public static final int WARN = 0xFFF2B457;

    // --- spacing scale and standard sizes, in pixels ---
    public static final int S1 = 4;
    public static final int S2 = 8;
    public static final int S3 = 12;
    public static final int S4 = 16;
    public static final int S5 = 24;
    public static final int S6 = 32;
    public static final int CONTROL = 20;
    public static final int ROW = 22;
    public static final int CARD = 44;
    public static final int CHAMFER = 2;

    // --- colour helpers ---

    /** {@code colour} with its alpha set to {@code amount} (0..1). */
    public static int alpha(int colour, float amount) {
        // Unlike fade, this replaces the alpha outright; 0.5 gives 128 (0x80).
        int a = Math.round(Mth.m_14036_(amount, 0f, 1f) * 255f);
        return (a << 24) | (colour & 0x00FFFFFF);
    }

    /** Scales an existing alpha by {@code amount}, leaving the hue alone. */
    public static int fade(int colour, float amount) {
        // fade multiplies the existing alpha: 0x5C (92) at 0.5 becomes 46.
        int a = Math.round((colour >>> 24) * Mth.m_14036_(amount, 0f, 1f));
        return (a << 24) | (colour & 0x00FFFFFF);
    }

    /** Linear blend between two colours, per channel, at {@code t} (0..1). */
    public static int mix(int from, int to, float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        // Alpha uses >>> so a full 0xFF alpha reads as 255, not a negative value.
        int a = Math.round(Mth.m_14179_(t, from >>> 24, to >>> 24));
        int r = Math.round(Mth.m_14179_(t, (from >> 16) & 0xFF, (to >> 16) & 0xFF));
        int g = Math.round(Mth.m_14179_(t, (from >> 8) & 0xFF, (to >> 8) & 0xFF));
        int b = Math.round(Mth.m_14179_(t, from & 0xFF, to & 0xFF));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /** Mixes toward white. */
    public static int lighten(int colour, float t) {
        // OR-ing in all ones already yields opaque white, so the alpha term changes nothing and
        // the target alpha is always 255.
        return mix(colour, 0xFFFFFFFF | (colour & 0xFF000000), t);
    }

    /** Mixes toward black, keeping the alpha. */
    public static int darken(int colour, float t) {
        // The target is black with the source alpha, so only RGB darken; darken(x, 0.55) keeps 45%
        // of each channel.
        return mix(colour, colour & 0xFF000000, t);
    }

    /** A colour pushed opaque. */
    public static int solid(int tint) {
        return 0xFF000000 | (tint & 0x00FFFFFF);
    }

    /** The same theme set back toward the ground colour. */
    public static int deep(int theme) {
        // The theme is made opaque first, so a translucent theme still gives a solid result; 0.78
        // puts it 78% of the way to INK_900.
        return mix(solid(theme), INK_900, 0.78f);
    }

    /** The same theme pushed toward white. */
    public static int glow(int theme) {
        return mix(solid(theme), 0xFFFFFFFF, 0.35f);
    }

    /** Cubic ease-out. */
    public static float easeOut(float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        float i = 1f - t;
        return 1f - i * i * i;
    }

    /** Cubic ease-in-out for things that start and end at rest. */
    public static float easeInOut(float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        // Both halves meet at 0.5 at t = 0.5, and the ends are 0 and 1 with zero slope.
        return t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3f) / 2f;
    }

    /** 0..1 sine oscillation over {@code seconds}. */
    public static float breathe(float seconds) {
        // The argument is used as radians, so one full cycle takes 2π seconds, not one.
        return 0.5f * (Mth.m_14031_(seconds) + 1f);
    }

    /** True while the screen is driven by the keyboard rather than the mouse. */
    public static boolean keyboardFocus() {
        return Minecraft.m_91087_().m_264529_().m_264505_();
    }

    // --- shared clock: frame-rate-independent interpolation ---
    //
    // The step is the wall time between observations, capped at 0.1s so a stall reads as one
    // held frame instead of a jump.

    private static long lastStep = Util.m_137550_();
    /**
     * Before any elapsed time is seen, the step defaults to one 60 fps frame.
     */
    private static float frameStep = 1f / 60f;

    /** Seconds since the previous observation, clamped so a stall reads as one held frame. */
    public static float frameSeconds() {
        long now = Util.m_137550_();
        // Several calls within one millisecond share one step, so painters asking in the same
        // frame agree instead of seeing zero.
        if (now != lastStep) {
            frameStep = Mth.m_14036_((now - lastStep) / 1000f, 0f, 0.1f);
            lastStep = now;
        }
        return frameStep;
    }

    /** Advances a 0..1 fade toward 1 (or 0 when {@code on} is false) over {@code seconds}. */
    public static float approach(float current, boolean on, float seconds) {
        // The 0.01s floor keeps a zero or negative duration from dividing by zero; such fades
        // finish within about a frame.
        float step = frameSeconds() / Math.max(0.01f, seconds);
        return Mth.m_14036_(current + (on ? step : -step), 0f, 1f);
    }

    /** A running time in seconds, wrapping every 1000 seconds, for continuous motion. */
    public static float time() {
        // Taking the modulo before the float division keeps the value small enough for float
        // precision; the jump back to 0 every 1000s shows as a discontinuity.
        return (Util.m_137550_() % 1_000_000L) / 1000f;
    }
}
