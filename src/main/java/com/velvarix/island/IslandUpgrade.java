package com.velvarix.island;

import com.velvarix.economy.Prices;

import net.minecraft.util.Mth;

/** The three upgrades an island can carry; levels persist in {@code PlayerProgress.islandLevel}. */
public enum IslandUpgrade {

    /** Sells cargo fish on a timer at a premium, sometimes keeping a smoked fish. */
    SMOKEHOUSE("smokehouse", 5, 1_800, 2.9),

    /** Each level raises how many unique species add their value and luck bonus. */
    AQUARIUM("aquarium", 5, 3_500, 2.9),

    /** Each level raises the harbor discount. */
    HARBOR("harbor", 5, 2_000, 2.9);

    private final String name;
    private final int maxLevel;
    private final int baseCost;
    private final double growth;

    IslandUpgrade(String name, int maxLevel, int baseCost, double growth) {
        this.name = name;
        this.maxLevel = maxLevel;
        this.baseCost = baseCost;
        this.growth = growth;
    }

    public String getName() { return name; }

    public int maxLevel() { return maxLevel; }

    public String translationKey() { return "island.velvarix." + name; }

    public String descriptionKey() { return "island.velvarix." + name + ".desc"; }

    /** Cost of taking the upgrade FROM {@code currentLevel} to the next level (1-based). */
    public int costTo(int currentLevel) {
        // The level being bought is clamped to 1..maxLevel, so asking past the cap reprices the
        // top level instead of growing further.
        int next = Mth.m_14045_(currentLevel + 1, 1, maxLevel);
        // Cost is baseCost times growth to the (next-1): for the smokehouse, level 2 is 1800 × 2.9
        // = 5220 before Prices.cost adjusts it.
        return Prices.cost((int) Math.round(baseCost * Math.pow(growth, next - 1)));
    }

    // ---------- level effects ----------

    /** Smokehouse cycle length in ticks, or -1 while it's not built. */
    public static int smokehouseInterval(int level) {
        // Each level shortens the cycle by 110 ticks: 600, 490, 380, 270, 160 across levels 1 to
        // 5; the floor of 80 only bites past level 5.
        return level <= 0 ? -1 : Math.max(80, 600 - (level - 1) * 110);
    }

    /** Sell multiplier for fish the smokehouse sells. */
    public static float smokehousePremium(int level) {
        // Level 1 pays 1.1× market, rising 0.06 per level to 1.34× at level 5.
        return level <= 0 ? 0f : 1.1f + (level - 1) * 0.06f;
    }

    /** Percent chance a smoked fish is kept in the hold. */
    public static int smokehouseKeepChance(int level) {
        return level <= 0 ? 0 : 15 + (level - 1) * 5;
    }

    /** Aquarium capacity — the number of unique species that add their bonus. */
    public static int aquariumCapacity(int level) {
        // No lower clamp: level 0 gives capacity 0, so both aquarium bonuses come out zero.
        return level * 12;
    }

    /** Extra sell-value multiplier from the capped unique species at this level. */
    public static float aquariumValueBonus(int level, int uniqueSpecies) {
        // At level 1 with 20 species only 12 count: 12 × 0.004 = 0.048 extra.
        return Math.min(uniqueSpecies, aquariumCapacity(level)) * 0.004f;
    }

    /** Extra luck from the capped unique species at this level. */
    public static float aquariumLuckBonus(int level, int uniqueSpecies) {
        return Math.min(uniqueSpecies, aquariumCapacity(level)) * 0.0015f;
    }

    /** Harbor discount fraction, capped at one half. */
    public static float harborDiscount(int level) {
        // The cap is reached only past level 5, which gives 0.45.
        return Math.min(0.5f, level * 0.09f);
    }
}
