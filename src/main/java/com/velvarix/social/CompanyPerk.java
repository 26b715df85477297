/*
 * Lists clan perks in rising level order, each with value, bite and luck bonus fractions and extra
 * crew slots; at and next scan that order to find the highest perk reached and the next one ahead.
 */
package com.velvarix.social;

import java.util.Locale;

/**
 * Clan perks — milestones unlocked by company level.
 */
public enum CompanyPerk {
    SIGNALS(1, 0.0F, 0.0F, 0.0F, 0),
    SHARED_NETS(2, 0.06F, 0.0F, 0.0F, 0),
    WIDE_BERTH(3, 0.06F, 0.04F, 0.0F, 1),
    CHARTED_LANES(5, 0.10F, 0.06F, 0.02F, 1),
    DEEP_HOLDS(7, 0.14F, 0.10F, 0.04F, 2),
    ADMIRALTY(10, 0.20F, 0.16F, 0.07F, 3),
    STORM_BANNER(12, 0.23F, 0.18F, 0.08F, 3),
    IRON_KEEL(14, 0.26F, 0.20F, 0.09F, 4),
    SEA_LORDS(16, 0.29F, 0.22F, 0.10F, 4),
    TIDE_CROWN(18, 0.32F, 0.24F, 0.11F, 5),
    LEVIATHAN_PACT(20, 0.36F, 0.26F, 0.12F, 6);

    private final int level;
    private final float value;
    private final float bite;
    private final float luck;
    private final int extraCrew;

    CompanyPerk(int level, float value, float bite, float luck, int extraCrew) {
        this.level = level;
        this.value = value;
        this.bite = bite;
        this.luck = luck;
        this.extraCrew = extraCrew;
    }

    public int level() { return level; }
    public float valueBonus() { return value; }
    public float biteBonus() { return bite; }
    public float luckBonus() { return luck; }
    public int extraCrew() { return extraCrew; }
    public String translationKey() { return "company.velvarix.perk." + name().toLowerCase(Locale.ROOT); }
    public String descriptionKey() { return translationKey() + ".desc"; }

    /** The strongest unlocked perk, or null below level 1. */
    public static CompanyPerk at(int clanLevel) {
        // Relies on constants being declared in rising level order: level 9 ends on DEEP_HOLDS
        // (7), and any level below 1 returns null.
        CompanyPerk best = null;
        for (CompanyPerk perk : values())
            if (perk.level <= clanLevel) best = perk;
        return best;
    }

    public static CompanyPerk next(int clanLevel) {
        // Returns the first perk above the level: 9 gives ADMIRALTY, 20 or higher gives null.
        for (CompanyPerk perk : values())
            if (perk.level > clanLevel) return perk;
        return null;
    }
}
