package com.velvarix.ship;

import com.velvarix.economy.Prices;

import net.minecraft.util.Mth;

/** The three shipyard upgrades, priced in coins. */
public enum ShipUpgrade {
    HULL("hull", 10, 1400, 2.5D),
    SPEED("speed", 6, 1800, 2.45D),
    HOLD("hold", 5, 1600, 2.5D);

    /** Lowest tier of the speed and hold upgrades. */
    public static final int MIN_TIER = 1;

    /** The lowest tier of this upgrade; zero only for the hull. */
    public int minTier() {
        // The hull starts at zero, so its first purchase reaches tier 1. Speed and hold start at
        // tier 1.
        return this == HULL ? 0 : MIN_TIER;
    }

    private final String name;
    private final int maxTier;
    /** The cost of the tier above {@link #MIN_TIER}, before growth. */
    private final int baseCost;
    private final double growth;

    ShipUpgrade(String name, int maxTier, int baseCost, double growth) {
        this.name = name;
        this.maxTier = maxTier;
        this.baseCost = baseCost;
        this.growth = growth;
    }

    public String getName() { return name; }

    public int maxTier() { return maxTier; }

    public String translationKey() {
        return "ship.velvarix." + name;
    }

    public String descriptionKey() {
        return "ship.velvarix." + name + ".desc";
    }

    /** The name a hull of this tier is sailed under. */
    public static String hullClassKey(int tier) {
        // The tier is clamped to 0 through 10, so a key is always built even for a tier out of
        // range.
        return "ship.velvarix.class." + Mth.m_14045_(tier, 0, 10);
    }

    /**
     * Coins to move from {@code currentTier} to the next. Each step costs
     * {@code growth} times the last, converted by {@link Prices#coins}.
     */
    public int costTo(int currentTier) {
        // The target is clamped to the range from MIN_TIER to maxTier, so calling this at or past
        // the top still prices the last step.
        int target = Mth.m_14045_(currentTier + 1, MIN_TIER, maxTier);
        // The exponent is target minus 2, so reaching tier 2 costs baseCost. Example for the hull:
        // tier 3 costs 1400 × 2.5 = 3500 before conversion. Reaching tier 1 gives exponent -1,
        // which is baseCost divided by growth, or 560 for the hull.
        double raw = baseCost * Math.pow(growth, target - MIN_TIER - 1);
        return Prices.coins((int) Math.round(raw));
    }
}
