package com.velvarix.fish;

import com.velvarix.location.ZoneStyle;

import net.minecraft.util.RandomSource;

/**
 * A colour mutation a catch can come up with. Zone mutations belong to one zone style; the
 * wild ones (golden, shiny, albino, abyssal) can appear anywhere. Each multiplies the catch's
 * own value by a fixed factor.
 */
public enum Mutation {
    MOSS("moss", ZoneStyle.SUNKEN_PIER, 0x7FB35A, 1.75f, 0f),
    KELP("kelp", ZoneStyle.KELP_REEF, 0x3F8F5E, 1.75f, 0f),
    CORAL("coral", ZoneStyle.CORAL_SHELF, 0xFF7E9A, 1.75f, 0f),
    GHOST("ghost", ZoneStyle.DROWNED_RUINS, 0xB8E6FF, 1.75f, 0f),
    BONE("bone", ZoneStyle.BONE_ATOLL, 0xEFE7C8, 1.75f, 0f),
    STORM("storm", ZoneStyle.STORM_BANKS, 0x8C9FE8, 1.75f, 0f),
    COPPER("copper", ZoneStyle.THUNDER_SHALLOWS, 0xE0925A, 1.75f, 0f),
    ICE("ice", ZoneStyle.FROZEN_STRAITS, 0xA5D8FF, 1.75f, 0f),
    RIME("rime", ZoneStyle.WINTER_HOLLOW, 0xDDF3FF, 1.75f, 0f),
    EMBER("ember", ZoneStyle.EMBERFLOW_VENTS, 0xFF7A3D, 1.75f, 0f),
    SCULK("sculk", ZoneStyle.THE_FIRST_DEEP, 0x2FB8B0, 1.75f, 0f),
    VOID("void", ZoneStyle.VOID_TRENCH, 0x9A5CFF, 1.75f, 0f),
    /**
     * Wild mutations have no home zone, so of() never returns them; their last argument is a
     * per-roll chance.
     */
    GOLDEN("golden", null, 0xFFD54A, 3.5f, 0.003f),
    SHINY("shiny", null, 0xE8F6FF, 2.3f, 0.008f),
    ALBINO("albino", null, 0xF7F3EA, 1.8f, 0.012f),
    ABYSSAL("abyssal", null, 0x3E5BFF, 2.0f, 0.03f);

    /** Baseline chance of the zone mutation per roll. */
    public static final float CHANCE = 0.07f;
    /** The value multiplier of the zone mutations. */
    public static final float VALUE_FACTOR = 1.75f;

    private final String id;
    private final ZoneStyle home;
    private final int tint;
    private final float value;
    private final float chance;

    Mutation(String id, ZoneStyle home, int tint, float value, float chance) {
        this.id = id;
        this.home = home;
        this.tint = tint;
        this.value = value;
        this.chance = chance;
    }

    public String id() { return id; }
    public int tint() { return tint; }
    public float value() { return value; }

    /** Golden and shiny count as rare mutations. */
    public boolean rare() { return this == GOLDEN || this == SHINY; }

    public String translationKey() { return "mutation.velvarix." + id; }

    /** The zone mutation for a zone style, or null. */
    public static Mutation of(ZoneStyle style) {
        // Zone mutations carry a chance of 0 and are rolled with the shared CHANCE instead.
        for (Mutation m : values())
            if (m.home != null && m.home == style) return m;
        return null;
    }

    public static Mutation byId(String id) {
        // Returns null for an unknown id, which mutation() passes on as no mutation.
        for (Mutation m : values()) if (m.id.equals(id)) return m;
        return null;
    }

    /** Rolls a mutation for one catch; usually null. */
    public static Mutation roll(ZoneStyle style, RandomSource random) {
        return roll(style, random, 0, false);
    }

    /**
     * Rolls a mutation with modifiers: mutagen raises every chance, and open sea allows
     * the abyssal mutation.
     */
    public static Mutation roll(ZoneStyle style, RandomSource random, int mutagen, boolean openSea) {
        // The wild mutations are rolled first.
        final float boost = 1f + 0.6f * Math.max(0, mutagen);
        // Each wild mutation uses its own random draw, so earlier ones take precedence; only one
        // mutation is ever returned.
        for (Mutation m : new Mutation[] { GOLDEN, SHINY, ALBINO })
            if (random.m_188501_() < m.chance * boost) return m;
        // Abyssal is drawn only in open sea, after the other wild mutations have all missed.
        if (openSea && random.m_188501_() < ABYSSAL.chance * boost) return ABYSSAL;
        final Mutation m = of(style);
        if (m == null) return null;
        // The zone chance grows linearly rather than by factor: mutagen 2 gives 0.07 + 0.05 =
        // 0.12.
        return random.m_188501_() < CHANCE + 0.025f * Math.max(0, mutagen) ? m : null;
    }
}
