package com.velvarix.client.ocean;

import com.velvarix.VelvaRixConfig;
import com.velvarix.weather.WeatherType;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The main menu's own weather. Each weather type is held for a spell and blends into
 * the next over the spell's last seconds; while the current type has lightning,
 * strikes fire at random intervals. Rain, darkness, fog and flashes are scaled by the
 * configured weather intensity.
 */
@OnlyIn(Dist.CLIENT)
public final class MenuWeather {

    private MenuWeather() {
    }

    /** When set, the weather strength is zero. */
    private static boolean calm;

    /** Turns the weather strength off or back on. */
    public static void calm(boolean on) {
        calm = on;
    }

    /** How long each weather type is held, and how long the blend into the next lasts. */
    private static final float SPELL_SECONDS = 42.0F;
    private static final float BLEND_SECONDS = 6.0F;

    /** The weather types to draw from, weighted toward clear skies. */
    private static final WeatherType[] TABLE = {
            WeatherType.CLEAR, WeatherType.CLEAR, WeatherType.CLEAR, WeatherType.CLEAR, WeatherType.CLEAR,
            WeatherType.CLEAR, WeatherType.CLOUDY, WeatherType.CLOUDY, WeatherType.CLOUDY,
            WeatherType.CLEAR, WeatherType.CLEAR, WeatherType.CLEAR, WeatherType.FOG, WeatherType.FOG,
            WeatherType.RAIN
    };

    private static final RandomSource RANDOM = RandomSource.m_216327_();
    private static WeatherType current = WeatherType.CLEAR;
    private static WeatherType next = WeatherType.CLOUDY;
    /** When the current spell began; NaN until the first call picks the opener. */
    private static float spellStart = Float.NaN;
    /** The time of the last lightning strike. */
    private static float flash;
    private static float nextStrike;

    private static void advance(float time) {
        // The first call starts the first spell at the caller's time, whatever clock it runs on.
        if (Float.isNaN(spellStart)) {
            spellStart = time;
            current = TABLE[RANDOM.m_188503_(TABLE.length)];
            next = pickNext();
        }
        // A loop, not an if, so a long gap between calls catches up through every spell that
        // ended.
        while (time - spellStart > SPELL_SECONDS) {
            spellStart += SPELL_SECONDS;
            current = next;
            next = pickNext();
        }
        // nextStrike starts at 0, so the first stormy call strikes at once; later strikes come 2
        // to 11 seconds apart.
        if (current.lightning() && time > nextStrike) {
            flash = time;
            nextStrike = time + 2.0F + RANDOM.m_188501_() * 9.0F;
        }
    }

    /** The next weather: any type but the current one. */
    private static WeatherType pickNext() {
        WeatherType picked;
        // Retries until the pick differs; TABLE holds more than one type, so this ends.
        do {
            picked = TABLE[RANDOM.m_188503_(TABLE.length)];
        } while (picked == current);
        return picked;
    }

    /** How far we are into the blend toward the next spell, 0..1. */
    private static float blend(float time) {
        float elapsed = time - spellStart;
        float into = elapsed - (SPELL_SECONDS - BLEND_SECONDS);
        // Zero for the first 36 seconds of a 42-second spell, then ramps to 1 over the last 6; for
        // example 39 seconds in gives 0.5.
        return into <= 0.0F ? 0.0F : Mth.m_14036_(into / BLEND_SECONDS, 0.0F, 1.0F);
    }

    /** The weather type currently held. */
    public static WeatherType currentType() {
        return current;
    }

    /** How hard it is raining, scaled by the weather strength. */
    public static float rain(float time) {
        advance(time);
        // Blending to the next type completes exactly as advance() swaps current for next, so the
        // values do not jump.
        return Mth.m_14179_(blend(time), current.rain(), next.rain()) * strength();
    }

    /** The wind, blended between the current and next weather. */
    public static float wind(float time) {
        advance(time);
        return Mth.m_14179_(blend(time), current.wind(), next.wind());
    }

    /** The sky darkness, scaled by the weather strength. */
    public static float darkness(float time) {
        advance(time);
        return Mth.m_14179_(blend(time), current.darkness(), next.darkness()) * strength();
    }

    /** The fog density, scaled by the weather strength. */
    public static float fog(float time) {
        advance(time);
        return Mth.m_14179_(blend(time), current.fog(), next.fog()) * strength();
    }

    /** The sea swell, blended between the current and next weather. */
    public static float swell(float time) {
        advance(time);
        return Mth.m_14179_(blend(time), current.swell(), next.swell());
    }

    /**
     * The lightning flash, up to 1 at the moment of a strike and decaying to 0, with a
     * second, weaker stroke shortly after the first. Zero whenever the current weather
     * has no lightning.
     */
    public static float flash(float time) {
        advance(time);
        if (!current.lightning()) {
            return 0.0F;
        }
        float since = time - flash;
        // Only a strike within the last 0.55 seconds produces a flash.
        if (since < 0.0F || since > 0.55F) {
            return 0.0F;
        }
        float first = Math.max(0.0F, 1.0F - since * 9.0F);
        // The first stroke fades out by 0.11 seconds; a second at up to 0.55 starts at 0.16 and
        // fades out by 0.2975.
        float second = since > 0.16F ? Math.max(0.0F, 0.55F - (since - 0.16F) * 4.0F) : 0.0F;
        return Math.min(1.0F, first + second) * strength();
    }

    /** The configured weather intensity clamped to 0..1.5, or 0 when calm. */
    private static float strength() {
        if (calm) {
            return 0.0F;
        }
        // Intensity may exceed 1 up to 1.5, boosting rain, darkness, fog and flashes; negative
        // settings give none.
        return Mth.m_14036_(VelvaRixConfig.weatherIntensity(), 0.0F, 1.5F);
    }
}
