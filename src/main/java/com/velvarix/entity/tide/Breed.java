package com.velvarix.entity.tide;

import com.velvarix.location.Shards;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * The eight tidespawn breeds. Each carries a stable id, a render tint, stat
 * multipliers and kind weights. The species name is read from
 * {@code entity.velvarix.tidespawn.<kind>.<id>} and the lore from
 * {@code breed.velvarix.<id>.lore}.
 */
public enum Breed {

    /**
     * Columns: id, tint, stamina, speed and strength multipliers, then kind weights in TideKind
     * order.
     */
    SHOAL ("shoal",  0x9FD08A, 1.00F, 1.00F, 1.00F, new int[]{6, 3, 1, 1}),
    REEF  ("reef",   0x3FC7A8, 0.85F, 1.18F, 0.95F, new int[]{7, 4, 1, 1}),
    RUIN  ("ruin",   0x5FA8C6, 1.10F, 0.92F, 1.00F, new int[]{3, 7, 2, 2}),
    BONE  ("bone",   0xD9CFA8, 0.80F, 1.05F, 0.95F, new int[]{5, 3, 1, 5}),
    STORM ("storm",  0x8E7FE8, 1.20F, 1.02F, 1.15F, new int[]{2, 2, 6, 3}),
    FROST ("frost",  0xA8DEF5, 1.35F, 0.80F, 1.00F, new int[]{4, 2, 5, 1}),
    EMBER ("ember",  0xE87F3C, 0.78F, 1.25F, 1.30F, new int[]{5, 2, 3, 2}),
    ABYSS ("abyss",  0x9A63D6, 1.30F, 1.05F, 1.25F, new int[]{2, 4, 4, 4});

    private final String id;
    private final int tint;
    private final float health;   // stamina multiplier
    private final float speed;    // speed multiplier
    private final float damage;   // strength multiplier
    /** Kind weights (CRAWLER, LURKER, BRUTE, HOWLER) before the tier skew. */
    private final int[] weights;

    Breed(String id, int tint, float health, float speed, float damage, int[] weights) {
        this.id = id;
        this.tint = tint;
        this.health = health;
        this.speed = speed;
        this.damage = damage;
        this.weights = weights;
    }

    /** Stable id, used in the translation keys and for lookup by {@link #byId}. */
    public String id() { return id; }

    /** Render tint of the breed. */
    public int tint() { return tint; }

    public float health() { return health; }

    public float speed() { return speed; }

    public float damage() { return damage; }

    /** Lang key for this breed + kind species name. */
    public String translationKey(TideKind kind) {
        return "entity.velvarix.tidespawn." + kind.id() + "." + id;
    }

    /** Lang key for the breed's one-line lore. */
    public String loreKey() {
        return "breed.velvarix." + id + ".lore";
    }

    /** Weighted pick of this breed's kind; higher tiers lean toward brutes and howlers. */
    public TideKind roll(RandomSource rng, int tier) {
        TideKind[] kinds = TideKind.values();
        int[] w = new int[kinds.length];
        int sum = 0;
        for (int i = 0; i < kinds.length; i++) {
            // Switch covers every kind, so each kind's boost is always defined; higher tier grows
            // BRUTE and HOWLER fastest and shrinks CRAWLER to a floor of 1.
            int boost = switch (kinds[i]) {
                case BRUTE, HOWLER -> 1 + tier;
                case LURKER -> 2 + tier / 2;
                case CRAWLER -> Math.max(1, 4 - tier);
            };
            // Weights are floored at 1, so every kind stays possible and sum is never zero. For
            // SHOAL at tier 2: 6*2, 3*3, 1*3, 1*3 gives 12, 9, 3, 3 out of 27.
            w[i] = Math.max(1, weights[i] * boost);
            sum += w[i];
        }
        int pick = rng.m_188503_(sum);
        for (int i = 0; i < kinds.length; i++) {
            pick -= w[i];
            if (pick < 0) return kinds[i];
        }
        // Reached only if the walk ends without a pick, which the total sum makes impossible.
        return TideKind.CRAWLER;
    }

    /** Resolves a breed from its ordinal, clamped into range. */
    public static Breed byOrdinal(int o) {
        Breed[] all = values();
        // Out-of-range ordinals, such as from bad saved data, clamp to the first or last breed
        // rather than throwing.
        return all[Math.max(0, Math.min(o, all.length - 1))];
    }

    public static Breed byId(String id) {
        for (Breed b : values()) if (b.id.equals(id)) return b;
        // Unknown ids fall back to SHOAL.
        return SHOAL;
    }

    /** The breed a world zone maps to, keyed by the zone's base path. */
    public static Breed of(ResourceLocation zone) {
        if (zone == null) return SHOAL;
        // Matching on the zone's base path lets variants of one zone share its breed.
        return switch (Shards.base(zone).m_135815_()) {
            case "kelp_reef", "coral_shelf", "pearl_lagoon" -> REEF;
            case "sunken_pier", "drowned_ruins", "moonlit_banks" -> RUIN;
            case "bone_atoll" -> BONE;
            case "storm_banks", "thunder_shallows" -> STORM;
            case "frozen_straits", "winter_hollow" -> FROST;
            case "emberflow_vents" -> EMBER;
            case "the_first_deep", "void_trench", "abyssal_harbour" -> ABYSS;
            default -> SHOAL;
        };
    }
}
