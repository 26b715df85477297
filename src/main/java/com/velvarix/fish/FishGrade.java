package com.velvarix.fish;

import net.minecraft.network.chat.Component;

/**
 * How good YOUR fish is. Rarity tells you how often something shows up;
 * the grade is about the specific animal at the end of your line.
 * It depends on the species' weight range, and it multiplies the price.
 */
public enum FishGrade {

    /**
     * Declaration order runs from worst to best grade; the price factor goes from 0.5x for
     * uncounted fish up to 5x for rare trophies.
     */
    UNCOUNTED ("uncounted", 0.5f,  -7362884),
    COUNTED   ("counted",   1.15f, -9451126),
    TROPHY    ("trophy",    2.0f,  -866468),
    RARE_TROPHY("rare_trophy", 5.0f,  -1733377),
    ;

    /** Weight (as a share of the species' min-to-max range) where a fish starts being counted. */
    public static final float COUNT_AT = 0.4f;
    /** Weight (as a share of the species' min-to-max range) where a fish becomes a trophy. */
    public static final float TROPHY_AT = 0.92f;
    /** Chance of a fish rolling above its species' max weight. */
    public static final float RARE_CHANCE = 0.000125f;

    private final String id;
    private final float price; // price multiplier for this grade
    private final int colour;

    FishGrade(String id, float price, int colour) {
        this.id = id;
        this.price = price;
        this.colour = colour;
    }

    public String id() {
        return id;
    }

    public float priceFactor() {
        return price;
    }

    public int colour() {
        return colour;
    }

    public String translationKey() {
        return "grade.velvarix." + id;
    }

    public Component label() {
        // colour the grades to see how good your catch is just by glancing at them
        return Component.m_237115_(translationKey()).m_130938_(s -> s.m_178520_(colour & 0x00FFFFFF));
    }

    /** Is this fish above the uncounted grade? */
    public boolean counted() {
        return this != UNCOUNTED;
    }

    /** Is this fish a trophy of either kind? */
    public boolean trophy() {
        return this == TROPHY || this == RARE_TROPHY;
    }

    /**
     * Rounds to two decimals, matching the weights FishRoller produces, so threshold comparisons
     * line up. For example, min 1 and max 3 give a count weight of 1.8 and a trophy weight of
     * 2.84.
     */
    private static float round(float kg) {
        return Math.round(kg * 100f) / 100f;
    }

    /** The weight at which a fish starts being counted. */
    public static float countWeight(FishSpecies species) {
        return round(species.minWeight() + (species.maxWeight() - species.minWeight()) * COUNT_AT);
    }

    /** The weight at which a fish becomes a trophy. */
    public static float trophyWeight(FishSpecies species) {
        return round(species.minWeight() + (species.maxWeight() - species.minWeight()) * TROPHY_AT);
    }

    /** A fish heavier than this is a rare trophy. */
    public static float rareWeight(FishSpecies species) {
        return round(species.maxWeight());
    }

    /**
     * Find the grade for a species at a weight; without a species it counts as COUNTED.
     */
    public static FishGrade of(FishSpecies species, float weightKg) {
        // The checks run from the best grade down and the first match wins; rare trophies need a
        // weight strictly above max, while the other grades include their threshold.
        if (species == null) return COUNTED;
        if (weightKg > rareWeight(species)) return RARE_TROPHY;
        if (weightKg >= trophyWeight(species)) return TROPHY;
        if (weightKg >= countWeight(species)) return COUNTED;
        return UNCOUNTED;
    }
}
