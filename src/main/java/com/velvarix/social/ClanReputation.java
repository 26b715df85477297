package com.velvarix.social;

import com.velvarix.fish.Rarity;

/**
 * How well a clan is known. Each tier raises the member cap, the stipend and
 * the sale bonus. Tiers reuse {@link Rarity} tints so reputation shares one
 * colour ladder with the rest of the mod.
 */
public enum ClanReputation {
    /**
     * Arguments are id, points needed, member cap, stipend, and sale bonus. Thresholds must rise
     * in declaration order for "of" to work.
     */
    UNKNOWN("unknown", 0, 8, 0, 0.00F),
    KNOWN("known", 2_500, 9, 1_500, 0.01F),
    RESPECTED("respected", 10_000, 10, 4_000, 0.02F),
    HONOURED("honoured", 30_000, 12, 9_000, 0.03F),
    FAMED("famed", 80_000, 14, 18_000, 0.04F),
    LEGENDARY("legendary", 200_000, 16, 35_000, 0.05F);

    private final String id;
    private final long needed;
    private final int memberCap;
    private final long stipend;
    private final float saleBonus;

    ClanReputation(String id, long needed, int memberCap, long stipend, float saleBonus) {
        this.id = id;
        this.needed = needed;
        this.memberCap = memberCap;
        this.stipend = stipend;
        this.saleBonus = saleBonus;
    }

    public String id() {
        return id;
    }

    public long needed() {
        return needed;
    }

    /** Member cap at this tier. */
    public int memberCap() {
        return memberCap;
    }

    /** Stipend at this tier. */
    public long stipend() {
        return stipend;
    }

    /** Sale bonus at this tier. */
    public float saleBonus() {
        return saleBonus;
    }

    public Rarity tier() {
        // Maps tier by position, so Rarity needs at least as many constants as there are tiers.
        // Adding a tier without a matching Rarity throws here.
        return Rarity.values()[ordinal()];
    }

    public int tint() {
        return tier().tint();
    }

    public String translationKey() {
        return "company.velvarix.rep." + id;
    }

    public ClanReputation next() {
        // Returns null at the top tier.
        return ordinal() + 1 < values().length ? values()[ordinal() + 1] : null;
    }

    /** Reputation points for an order. */
    public static final long FOR_ORDER = 120;
    /** Extra points per order level. */
    public static final long FOR_ORDER_PER_LEVEL = 10;
    /** Reputation points for a camp. */
    public static final long FOR_CAMP = 15;
    /** Reputation points for a warden. */
    public static final long FOR_WARDEN = 250;
    /** Reputation points for a catch of the given rarity. */
    public static final long FOR_EPIC = 2, FOR_LEGENDARY = 6, FOR_MYTHIC = 15;
    /** Coins per reputation point. */
    public static final long COINS_PER_POINT = 2_500;

    /** The tier a clan with this many points has earned. */
    public static ClanReputation of(long points) {
        ClanReputation best = UNKNOWN;
        // Keeps the last tier whose threshold is met. Example: 12 000 points gives RESPECTED.
        // Negative points stay UNKNOWN.
        for (ClanReputation r : values()) if (points >= r.needed) best = r;
        return best;
    }

    public static ClanReputation byOrdinal(int ordinal) {
        ClanReputation[] all = values();
        // Out-of-range ordinals clamp to the nearest end instead of throwing.
        return all[Math.max(0, Math.min(all.length - 1, ordinal))];
    }
}
