package com.velvarix.weather;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * The water a species likes: some rise in calm weather, some in a rough sea, some only in a
 * storm. {@link #weight} scales the species' draw weight under a given {@link WeatherType}.
 */
public enum WeatherAffinity implements StringRepresentable {
    CALM("calm"),
    ROUGH("rough"),
    STORM("storm"),
    ANY("any");

    /** Read and written by the lowercase names above, as in the species data. */
    public static final Codec<WeatherAffinity> CODEC = StringRepresentable.m_216439_(WeatherAffinity::values);

    private final String name;

    WeatherAffinity(String name) {
        this.name = name;
    }

    @Override
    public String m_7912_() {
        return name;
    }

    /** Draw weight multiplier under this weather; {@link #ANY} never changes the odds. */
    public float weight(WeatherType weather) {
        if (weather == null) {
            return 1.0f;
        }
        return switch (this) {
            case ANY -> 1.0f;
            case CALM -> switch (weather) {
                case CLEAR -> 1.4f;
                case CLOUDY -> 1.2f;
                case FOG -> 1.1f;
                case RAIN -> 0.8f;
                case STORM -> 0.5f;
                case THUNDERSTORM -> 0.35f;
                case HURRICANE -> 0.25f;
            };
            case ROUGH -> switch (weather) {
                case CLEAR -> 0.6f;
                case CLOUDY -> 0.9f;
                case FOG -> 1.0f;
                case RAIN -> 1.5f;
                case STORM -> 1.6f;
                case THUNDERSTORM -> 1.2f;
                case HURRICANE -> 1.0f;
            };
            case STORM -> switch (weather) {
                case CLEAR -> 0.3f;
                case CLOUDY -> 0.5f;
                case FOG -> 0.6f;
                case RAIN -> 0.9f;
                case STORM -> 1.6f;
                case THUNDERSTORM -> 2.4f;
                case HURRICANE -> 3.0f;
            };
        };
    }

    /**
     * The affinity of a species whose data names none, by its size, difficulty and rarity.
     *
     * @param maxWeight     the species' maximum weight
     * @param difficulty    0..1
     * @param rarityOrdinal the species' rarity ordinal
     */
    public static WeatherAffinity defaultFor(float maxWeight, float difficulty, int rarityOrdinal) {
        // Checks run from the biggest and rarest down; the first match wins.
        if (rarityOrdinal >= 5 || maxWeight >= 40f) return STORM;
        if (rarityOrdinal >= 3 || maxWeight >= 14f) return ROUGH;
        if (rarityOrdinal <= 1 && difficulty < 0.3f) return CALM;
        return ANY;
    }

    /** Lang key for the line shown on the fish and in the journal. */
    public String translationKey() {
        return "weather.velvarix.affinity." + name;
    }
}
