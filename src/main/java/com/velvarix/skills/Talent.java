package com.velvarix.skills;

import com.velvarix.fish.Rarity;

import java.util.Locale;

/**
 * A perk a player can hold at one of 1–5 stars. Each talent boosts one
 * {@link SkillStat} by a base amount plus a fixed step per star above the first.
 */
public enum Talent {
    /**
     * Arguments are rarity, boosted stat, bonus at one star, and the step added for each star
     * above the first.
     */
    PATIENT(Rarity.COMMON,    SkillStat.BITE, 0.02F, 0.01F),
    THRIFTY(Rarity.COMMON,    SkillStat.VALUE, 0.02F, 0.01F),
    STURDY(Rarity.COMMON,     SkillStat.HEALTH, 2F,  1F),
    KEEN(Rarity.UNCOMMON,     SkillStat.LUCK, 0.02F, 0.01F),
    DIGGER(Rarity.UNCOMMON,   SkillStat.TREASURE, 0.02F, 0.005F),
    NETTER(Rarity.UNCOMMON,   SkillStat.TRAP, 0.05F, 0.01F),
    SEA_WOLF(Rarity.RARE,     SkillStat.SPEED, 0.04F, 0.01F),
    HAWK_EYE(Rarity.RARE,     SkillStat.CRIT, 0.04F, 0.01F),
    SHIELD_BEARER(Rarity.RARE,SkillStat.ARMOR, 2F,  0.5F),   // reuses Armor stat
    GOLDEN_HANDS(Rarity.EPIC,  SkillStat.VALUE, 0.08F, 0.02F),
    LUCKY_LURE(Rarity.EPIC,    SkillStat.LUCK, 0.06F, 0.01F),
    BRUISER(Rarity.LEGENDARY,  SkillStat.DAMAGE, 2F,  0.5F),
    UNDYING(Rarity.LEGENDARY,  SkillStat.REGEN, 1F,  0.5F),
    DEEP_LORD(Rarity.MYTHIC,   SkillStat.LUCK, 0.10F, 0.02F);

    public static final int MAX_STARS = 5;

    private final Rarity rarity;
    private final SkillStat stat;
    private final float base;
    private final float perStar;

    Talent(Rarity rarity, SkillStat stat, float base, float perStar) {
        this.rarity = rarity; this.stat = stat; this.base = base; this.perStar = perStar;
    }

    public Rarity rarity() { return rarity; }
    public SkillStat stat() { return stat; }

    /** The bonus this talent grants at the given star level (clamped to 1–5). */
    public float amount(int stars) {
        // Stars outside 1–5 are clamped rather than rejected, so 0 or negative gives the 1-star
        // value and 9 gives the 5-star value. Example for DIGGER at 3 stars: 0.02 + 0.005 × 2 =
        // 0.03.
        int s = Math.max(1, Math.min(MAX_STARS, stars));
        return base + perStar * (s - 1);
    }

    /**
     * Locale.ROOT keeps the id stable on every system locale, since it feeds translation keys and
     * lookups by id.
     */
    public String id() { return name().toLowerCase(Locale.ROOT); }
    public String translationKey() { return "skill.velvarix.talent." + id(); }

    /**
     * Matches the lower-case id exactly, with no case folding of the input; returns null for an
     * unknown or null id.
     */
    public static Talent byId(String id) {
        for (Talent t : values()) if (t.id().equals(id)) return t;
        return null;
    }
}
