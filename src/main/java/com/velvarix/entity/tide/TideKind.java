package com.velvarix.entity.tide;

/**
 * A tidespawn kind and its base stats.
 */
public enum TideKind
{
    CRAWLER ("crawler", 10.0F, 3.0F, 0.34D, 28.0D, 0.00F),
    LURKER  ("lurker",  14.0F, 2.0F, 0.26D, 32.0D, 0.00F),
    BRUTE   ("brute",   32.0F, 4.5F, 0.23D, 30.0D, 0.55F),
    HOWLER  ("howler",  22.0F, 2.0F, 0.30D, 40.0D, 0.00F);

    private final String id;

    /** Base health. */
    private final float health;

    /** Base attack damage. */
    private final float damage;

    /** Base movement speed. */
    private final double speed;

    private final double follow;
    private final float knockbackResistance;

    TideKind(String id, float health, float damage, double speed, double follow, float knockbackResistance)
    {
        this.id = id;
        this.health = health;
        this.damage = damage;
        this.speed = speed;
        this.follow = follow;
        this.knockbackResistance = knockbackResistance;
    }

    public String id() { return id; }

    public float health() { return health; }

    public float damage() { return damage; }

    public double speed() { return speed; }

    public double follow() { return follow; }

    public float knockbackResistance() { return knockbackResistance; }

    /** Translation key of the player-facing name. */
    public String translationKey() { return "entity.velvarix.tidespawn." + id; }

    /** Translation key of the one-line lore text. */
    public String loreKey() { return "entity.velvarix.tidespawn." + id + ".lore"; }

    /**
     * The kinds eligible at a given tier; a kind listed more than once is drawn more often.
     *
     * @param tier clamped to 0..3.
     */
    public static TideKind[] poolFor(int tier)
    {
        // Tiers below 0 act as 0, and tiers above 3 act as 3.
        return switch (Math.max(0, Math.min(3, tier)))
        {
            case 0 -> new TideKind[]{ CRAWLER, CRAWLER, CRAWLER, LURKER };
            case 1 -> new TideKind[]{ CRAWLER, CRAWLER, LURKER, BRUTE };
            case 2 -> new TideKind[]{ CRAWLER, LURKER, LURKER, BRUTE, BRUTE, HOWLER };
            default -> new TideKind[]{ CRAWLER, LURKER, BRUTE, BRUTE, HOWLER, HOWLER };
        };
    }

    public static TideKind byId(String id)
    {
        for (TideKind kind : values()) if (kind.id.equals(id)) return kind;
        // Unknown or null-free unmatched ids fall back to CRAWLER instead of failing.
        return CRAWLER;
    }

    public static TideKind byOrdinal(int ordinal)
    {
        TideKind[] all = values();
        // Out-of-range ordinals are clamped to the first or last kind, so saved data never throws.
        return all[Math.max(0, Math.min(ordinal, all.length - 1))];
    }
}
