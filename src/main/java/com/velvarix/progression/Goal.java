package com.velvarix.progression;

import com.velvarix.FCConfig;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.data.VelvaRixData;
import com.velvarix.island.IslandUpgrade;
import com.velvarix.ship.ShipUpgrade;

import java.util.Optional;

/**
 * Milestone goals pinned to the player's board.
 *
 * Each goal belongs to a themed {@link Line} and names the goal before it as its
 * prerequisite, so every line forms a chain.
 *
 * {@link #target()} and {@link #reward()} are where a goal's size is expressed.
 */
public enum Goal {

    // ------------------------------------------------------------------ Fishing
    FIRST_CATCH("first_catch", Line.FISHING, Type.CATCHES, 1, 60, null),
    TEN_CATCHES("ten_catches", Line.FISHING, Type.CATCHES, 10, 150, FIRST_CATCH),
    FIFTY_CATCHES("fifty_catches", Line.FISHING, Type.CATCHES, 50, 600, TEN_CATCHES),
    TWO_HUNDRED_CATCHES("two_hundred_catches", Line.FISHING, Type.CATCHES, 200, 2600, FIFTY_CATCHES),
    THOUSAND_CATCHES("thousand_catches", Line.FISHING, Type.CATCHES, 1000, 14000, TWO_HUNDRED_CATCHES),
    FIVE_THOUSAND_CATCHES("five_thousand_catches", Line.FISHING, Type.CATCHES, 5000, 70000, THOUSAND_CATCHES),

    // --------------------------------------------------------------- Collection
    FIVE_SPECIES("five_species", Line.COLLECTION, Type.SPECIES, 5, 350, null),
    FIFTEEN_SPECIES("fifteen_species", Line.COLLECTION, Type.SPECIES, 15, 1200, FIVE_SPECIES),
    THIRTY_SPECIES("thirty_species", Line.COLLECTION, Type.SPECIES, 30, 4000, FIFTEEN_SPECIES),
    FIFTY_SPECIES("fifty_species", Line.COLLECTION, Type.SPECIES, 50, 9000, THIRTY_SPECIES),
    SEVENTY_FIVE_SPECIES("seventy_five_species", Line.COLLECTION, Type.SPECIES, 75, 18000, FIFTY_SPECIES),
    HUNDRED_SPECIES("hundred_species", Line.COLLECTION, Type.SPECIES, 100, 42000, SEVENTY_FIVE_SPECIES),
    ALL_SPECIES("all_species", Line.COLLECTION, Type.SPECIES, 0, 150000, HUNDRED_SPECIES), // 0 = every species

    // ------------------------------------------------------------------ Rarity
    //
    // The targets are rarity ordinals.
    UNCOMMON_CATCH("uncommon_catch", Line.RARITY, Type.RARITY, 1, 400, null),
    RARE_CATCH("rare_catch", Line.RARITY, Type.RARITY, 2, 1800, UNCOMMON_CATCH),
    EPIC_CATCH("epic_catch", Line.RARITY, Type.RARITY, 3, 5000, RARE_CATCH),
    LEGENDARY_CATCH("legendary_catch", Line.RARITY, Type.RARITY, 4, 11000, EPIC_CATCH),
    MYTHIC_CATCH("mythic_catch", Line.RARITY, Type.RARITY, 5, 80000, LEGENDARY_CATCH),

    // --------------------------------------------------------------------- Ship
    HULL_2("hull_2", Line.SHIP, Type.HULL, 2, 300, null),
    HULL_3("hull_3", Line.SHIP, Type.HULL, 3, 900, HULL_2),
    HULL_4("hull_4", Line.SHIP, Type.HULL, 4, 2400, HULL_3),
    HULL_5("hull_5", Line.SHIP, Type.HULL, 5, 6500, HULL_4),
    HULL_6("hull_6", Line.SHIP, Type.HULL, 6, 15000, HULL_5),
    HULL_7("hull_7", Line.SHIP, Type.HULL, 7, 28000, HULL_6),
    HULL_8("hull_8", Line.SHIP, Type.HULL, 8, 50000, HULL_7),
    HULL_9("hull_9", Line.SHIP, Type.HULL, 9, 90000, HULL_8),
    HULL_10("hull_10", Line.SHIP, Type.HULL, 10, 160000, HULL_9),

    // --------------------------------------------------------------------- Hold
    HOLD_2("hold_2", Line.HOLD, Type.HOLD, 2, 500, null),
    HOLD_3("hold_3", Line.HOLD, Type.HOLD, 3, 1500, HOLD_2),
    HOLD_4("hold_4", Line.HOLD, Type.HOLD, 4, 4500, HOLD_3),
    HOLD_5("hold_5", Line.HOLD, Type.HOLD, 5, 13000, HOLD_4),

    // Rigging shares the hold line.
    RIGGING_3("rigging_3", Line.HOLD, Type.RIGGING, 3, 3000, HOLD_3),
    RIGGING_6("rigging_6", Line.HOLD, Type.RIGGING, 6, 26000, RIGGING_3),

    // ------------------------------------------------------------------- Island
    ISLAND_2("island_2", Line.ISLAND, Type.ISLAND_RANK, 2, 700, null),
    /**
     * The target is an island rank value, not the number in the name, so ISLAND_4 needs rank 8.
     */
    ISLAND_4("island_4", Line.ISLAND, Type.ISLAND_RANK, 8, 8000, ISLAND_2),
    ISLAND_6("island_6", Line.ISLAND, Type.ISLAND_RANK, 14, 30000, ISLAND_4),
    /**
     * Both ISLAND_4 and this goal need ISLAND_2. Both become active together, and ISLAND_4 is
     * shown first because it comes first in declaration order.
     */
    SMOKEHOUSE_2("smokehouse_2", Line.ISLAND, Type.SMOKEHOUSE, 2, 3000, ISLAND_2),
    SMOKEHOUSE_4("smokehouse_4", Line.ISLAND, Type.SMOKEHOUSE, 4, 16000, SMOKEHOUSE_2),

    // -------------------------------------------------------------------- Altar
    FIRST_BLESSING("first_blessing", Line.ALTAR, Type.BLESSINGS, 1, 500, null),
    FIVE_BLESSINGS("five_blessings", Line.ALTAR, Type.BLESSINGS, 5, 3400, FIRST_BLESSING),
    FIFTEEN_BLESSINGS("fifteen_blessings", Line.ALTAR, Type.BLESSINGS, 15, 22000, FIVE_BLESSINGS),

    // -------------------------------------------------------------------- Trade
    FIRST_COINS("first_coins", Line.TRADE, Type.COINS_EARNED, 300, 200, null),
    TEN_THOUSAND_COINS("ten_thousand_coins", Line.TRADE, Type.COINS_EARNED, 10000, 2000, FIRST_COINS),
    HUNDRED_THOUSAND_COINS("hundred_thousand_coins", Line.TRADE, Type.COINS_EARNED, 100000, 12000, TEN_THOUSAND_COINS),
    MILLION_COINS("million_coins", Line.TRADE, Type.COINS_EARNED, 1000000, 90000, HUNDRED_THOUSAND_COINS),

    // ------------------------------------------------------------------ Explore
    THREE_ZONES("three_zones", Line.EXPLORE, Type.ZONES, 3, 900, null),
    SIX_ZONES("six_zones", Line.EXPLORE, Type.ZONES, 6, 6000, THREE_ZONES),
    TEN_ZONES("ten_zones", Line.EXPLORE, Type.ZONES, 10, 36000, SIX_ZONES),
    ALL_ZONES("all_zones", Line.EXPLORE, Type.ZONES, 12, 65000, TEN_ZONES),
    ;

    /**
     * The themed ladders a goal belongs to. The board shows one goal per line.
     */
    public enum Line {
        FISHING("fishing"),
        COLLECTION("collection"),
        RARITY("rarity"),
        SHIP("ship"),
        HOLD("hold"),
        ISLAND("island"),
        ALTAR("altar"),
        TRADE("trade"),
        EXPLORE("explore"),
        ;

        private final String name;

        Line(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /** Shown over the line's column. */
        public String translationKey() {
            return "questline.velvarix." + name;
        }
    }

    /** What a goal measures. */
    public enum Type {
        CATCHES,
        COINS_EARNED,
        SPECIES,
        HULL,
        HOLD,
        RIGGING,
        ISLAND_RANK,
        SMOKEHOUSE,
        BLESSINGS,
        RARITY,
        ZONES
    }

    private final String name;
    private final Line line;
    private final Type type;
    private final int target;
    private final int reward;
    private final Goal prerequisite;

    /**
     * A prerequisite must be declared above its dependant, because an enum constant cannot refer
     * to a later one in its own initializer.
     */
    Goal(String name, Line line, Type type, int target, int reward, Goal prerequisite) {
        this.name = name;
        this.line = line;
        this.type = type;
        this.target = target;
        this.reward = reward;
        this.prerequisite = prerequisite;
    }

    public String getName() {
        return name;
    }

    public static Optional<Goal> byName(String name) {
        // This is a linear scan over every constant. An unknown or null name yields an empty
        // Optional, and an exact-case match is required.
        for (Goal goal : values()) {
            if (goal.name.equals(name)) return Optional.of(goal);
        }
        return Optional.empty();
    }

    public Line line() {
        return line;
    }

    public Type type() {
        return type;
    }

    // Coin reward: half the raw value, scaled by the goal coin config knob.
    public int reward() {
        // Worked example: a raw reward of 600 at a scale of 1.0 pays 300 coins. The result is
        // never below 1, even when the scale is zero or negative.
        return Math.max(1, Math.round(reward * 0.5F * FCConfig.COMMON.goalCoinScale.get().floatValue()));
    }

    /** Unscaled reward. */
    public int rawReward() {
        return reward;
    }

    public Goal prerequisite() {
        return prerequisite;
    }

    public String translationKey() {
        return "goal.velvarix." + name;
    }

    /** {@code 0} on a SPECIES goal means "one of every species in the pack". */
    public int target() {
        if (type == Type.SPECIES && target == 0) {
            // This is re-read on every call, so the target follows the species in the loaded data.
            // An empty species set still gives a target of 1, never 0, so the goal cannot count as
            // met with nothing caught.
            return Math.max(1, VelvaRixData.allSpecies().size());
        }
        return target;
    }

    /** Live progress, whatever the measurement. */
    public int progress(PlayerProgress progress) {
        return switch (type) {
            case CATCHES -> progress.totalCatches();
            // coinsEarned is clamped rather than cast, so totals beyond int range read as
            // Integer.MAX_VALUE instead of wrapping negative. MILLION_COINS still compares
            // correctly.
            case COINS_EARNED -> (int) Math.min(Integer.MAX_VALUE, progress.coinsEarned());
            case SPECIES -> progress.uniqueSpecies();
            case HULL -> progress.ship().tier(ShipUpgrade.HULL);
            case HOLD -> progress.ship().tier(ShipUpgrade.HOLD);
            case RIGGING -> progress.ship().tier(ShipUpgrade.SPEED);
            case ISLAND_RANK -> progress.islandRank();
            case SMOKEHOUSE -> progress.islandLevel(IslandUpgrade.SMOKEHOUSE);
            case BLESSINGS -> progress.totalBlessings();
            // This is one above what isMet() compares against, so for a RARITY goal the raw value
            // exceeds target() before the goal is met. showsBar() keeps that number off a bar.
            case RARITY -> progress.bestRarity() + 1; // best rarity ordinal, counted from one
            case ZONES -> progress.unlocked().size();
        };
    }

    public boolean isMet(PlayerProgress progress) {
        // Rarity is a ladder, not a count: a better catch satisfies every rung below it.
        if (type == Type.RARITY) return progress.bestRarity() >= target;
        // A RARITY goal compares the best rarity ordinal against target directly, so a target of 2
        // is met once bestRarity() reaches 2. progress() would give 3 for the same player.
        return progress(progress) >= target();
    }

    /**
     * Whether the board draws a progress bar for this goal. Rarity is either
     * satisfied or not, so it gets no bar.
     */
    public boolean showsBar() {
        return type != Type.RARITY;
    }

    /** Progress clamped to [0, 1], for a bar. */
    public float fraction(PlayerProgress progress) {
        // This check runs first, so a met RARITY goal reads as full even though its progress
        // number is offset by one.
        if (isMet(progress)) return 1.0F;
        int target = target();
        // This guards the division. target() only returns 0 for a literal zero target on a
        // non-SPECIES goal.
        if (target <= 0) return 0.0F;
        // Example: 30 catches toward a target of 50 gives 0.6.
        return Math.max(0.0F, Math.min(1.0F, (float) progress(progress) / target));
    }

    /** Translation key for the text on how to reach this goal. */
    public String howKey() {
        return translationKey() + ".how";
    }
}
