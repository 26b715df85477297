package com.velvarix.progression;

import com.velvarix.fish.Rarity;
import com.velvarix.weather.WeatherAffinity;

/**
 * The names the seasons carry.
 *
 * <p>Each season takes a theme from a fixed cycle: the handle its translation keys are
 * built from, the featured rarity, and the water it favours.
 *
 * <p>Display text lives in {@code lang/}; this class only holds the handles.
 */
public final class SeasonNames {

    /**
     * One season's theme.
     */
    private record Theme(String id, Rarity featured, WeatherAffinity water) {
    }

    /** Season N uses entry {@code (N - 1) mod 8}. */
    private static final Theme[] CYCLE = {
            new Theme("first_tide", Rarity.UNCOMMON, WeatherAffinity.CALM),
            new Theme("storm_shore", Rarity.RARE, WeatherAffinity.STORM),
            new Theme("deep_lanterns", Rarity.EPIC, WeatherAffinity.ANY),
            new Theme("quiet_bay", Rarity.COMMON, WeatherAffinity.CALM),
            new Theme("kings_water", Rarity.LEGENDARY, WeatherAffinity.ROUGH),
            new Theme("long_night", Rarity.RARE, WeatherAffinity.ANY),
            new Theme("silver_run", Rarity.UNCOMMON, WeatherAffinity.ROUGH),
            new Theme("black_trench", Rarity.MYTHIC, WeatherAffinity.STORM),
    };

    public static final float FEATURED_BONUS = 1.5f;

    private SeasonNames() {
    }

    private static Theme theme(int season) {
        // floorMod keeps the index in range for season 0 or below, which maps to the last theme.
        return CYCLE[Math.floorMod(season - 1, CYCLE.length)];
    }

    /** Translation key for a season's name. Never empty: the cycle wraps. */
    public static String nameKey(int season) {
        return "season.velvarix.name." + theme(season).id;
    }

    /** Translation key for the season's one-line story. */
    public static String storyKey(int season) {
        // Stories sit under the name key with a ".story" suffix, so both keys change if a theme id
        // is renamed.
        return "season.velvarix.name." + theme(season).id + ".story";
    }

    /** The rarity whose fish are worth ×1.5 this season. */
    public static Rarity featured(int season) {
        return theme(season).featured;
    }

    /** The water this season favours. */
    public static WeatherAffinity water(int season) {
        return theme(season).water;
    }

    /**
     * Multiplier applied to a landed fish's points: ×1.5 for the featured rarity,
     * ×1 otherwise.
     */
    public static float bonus(int season, Rarity rarity) {
        // Uses the literal 1.5 rather than FEATURED_BONUS, so the two must be kept in step by
        // hand.
        return rarity == featured(season) ? 1.5f : 1.0f;
    }

    /**
     * Prize for a place. 3000 / 2000 / 1400 / 600 across ranks 1,2,3,4–10, nothing below.
     */
    public static long prize(int rank) {
        // Ranks 0 and below also fall into the default branch and get 600.
        return switch (rank) {
            case 1 -> 3000L;
            case 2 -> 2000L;
            case 3 -> 1400L;
            default -> rank <= 10 ? 600L : 0L;
        };
    }
}
