package com.velvarix.client.ocean;

import net.minecraft.util.RandomSource;

/**
 * Procedural creature catalogue. {@link #size} is a draw-scale multiplier,
 * {@link #speed} a swim-speed multiplier, and {@link #height} the body's
 * vertical-to-horizontal ratio. Rolls lean on the common reef fish so larger
 * creatures ({@link #SHARK}, {@link #SEA_TURTLE}) stay rare.
 */
public enum FishSpecies {
    /**
     * Colours are ARGB for body, fin and accent, followed by size, speed, height and stripes.
     */
    CLOWNFISH(Shape.FISH, 0xFFFF7A21, 0xFFFF9F52, 0xFFFFF3E0, 1.00f, 1.00f, 0.30f, 3),
    BLUE_TANG(Shape.FISH, 0xFF2C6BE6, 0xFFFFD65C, 0xFF12306E, 1.05f, 0.95f, 0.36f, 1),
    ANGELFISH(Shape.FISH, 0xFFF7CE46, 0xFFFFC46B, 0xFF4B3B12, 0.95f, 0.80f, 0.46f, 2),
    NEON_TETRA(Shape.FISH, 0xFF37D6E0, 0xFFB6F4FA, 0xFFE7453C, 0.55f, 1.35f, 0.28f, 1),
    COD(Shape.FISH, 0xFFB59A67, 0xFF8B7443, 0xFF6E5A34, 1.00f, 0.90f, 0.30f, 0),
    SALMON(Shape.FISH, 0xFFE3654F, 0xFFB84A38, 0xFFF6A98F, 1.15f, 1.05f, 0.28f, 0),
    PARROTFISH(Shape.FISH, 0xFF35C08A, 0xFF9BE8C6, 0xFFEC5FA8, 1.10f, 0.85f, 0.38f, 2),
    PUFFERFISH(Shape.PUFFER, 0xFFF2C24B, 0xFFD79A2C, 0xFF7A5410, 0.90f, 0.45f, 0.50f, 0),
    /**
     * The body and fin alphas are below FF, so the jellyfish is drawn see-through even before any
     * fade.
     */
    JELLYFISH(Shape.JELLY, 0xB0E07BD8, 0x80F7C4F0, 0xFFFFFFFF, 0.85f, 0.30f, 0.55f, 0),
    SQUID(Shape.SQUID, 0xFF4B3C6E, 0xFF6E5A96, 0xFFD6C7F0, 0.90f, 0.55f, 0.40f, 0),
    SEA_TURTLE(Shape.TURTLE, 0xFF4E9E5A, 0xFF75C083, 0xFF2E5E36, 1.30f, 0.45f, 0.45f, 0),
    SHARK(Shape.SHARK, 0xFF7C8794, 0xFF5D6874, 0xFFE7EDF2, 2.60f, 0.70f, 0.22f, 0);

    /** The drawing family each species uses in {@link FishRenderer}. */
    public enum Shape { FISH, PUFFER, JELLY, SQUID, TURTLE, SHARK }

    public final Shape shape;
    public final int body;
    public final int fin;
    public final int accent;
    public final float size;
    public final float speed;
    public final float height;
    public final int stripes;

    FishSpecies(Shape shape, int body, int fin, int accent, float size, float speed, float height, int stripes) {
        this.shape = shape;
        this.body = body;
        this.fin = fin;
        this.accent = accent;
        this.size = size;
        this.speed = speed;
        this.height = height;
        this.stripes = stripes;
    }

    /**
     * Cached because values() returns a new array on each call.
     */
    private static final FishSpecies[] VALUES = values();

    /** Common reef fish dominate the rolls; sharks and turtles stay rare. */
    public static FishSpecies random(RandomSource random) {
        // Each of the 12 species starts at 1/12. A shark or turtle survives with chance 1/4,
        // leaving it at 1/48. The other 3/4 of those picks are spread over the ten remaining
        // species, giving each 1/12 + 1/80 = 23/240.
        FishSpecies s = VALUES[random.m_188503_(VALUES.length)];
        if ((s == SHARK || s == SEA_TURTLE) && random.m_188503_(4) != 0) {
            // reroll among all species except the last two (sea turtle and shark)
            return VALUES[random.m_188503_(VALUES.length - 2)];
        }
        return s;
    }
}
