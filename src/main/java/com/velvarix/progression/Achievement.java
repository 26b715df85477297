package com.velvarix.progression;

import com.velvarix.economy.Prices;
import com.velvarix.fish.Rarity;
import com.velvarix.server.db.Stats;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A persistent goal. Most are graded progress: the same idea at several scales, each harder and
 * rarer than the last.
 *
 * <p>An achievement is a {@link Stats} key crossing a target.
 */
public record Achievement(
        String id,
        Stats.Key key,
        long target,
        Rarity rarity,
        long coinReward,
        /** Cosmetic unlocked on completion, or {@code null}. */
        String cosmeticReward) {

    /** @return the coin payment, run through {@link Prices#reward}. */
    public long coinReward() {
        // The stored base amount is scaled by Prices.reward on every read, so hasReward tests the
        // raw field while callers that pay use the scaled value.
        return Prices.reward(coinReward);
    }

    /**
     * Premium-currency bonus, paid on top of coins. Higher rarities pay more.
     *
     * @return the pearl grant
     */
    public long pearlReward() {
        // The switch lists every Rarity, so adding a constant to that enum fails to compile here
        // until it gets a pearl amount.
        return switch (rarity) {
            case COMMON -> 2;
            case UNCOMMON -> 5;
            case RARE -> 10;
            case EPIC -> 20;
            case LEGENDARY -> 40;
            case MYTHIC -> 60;
        };
    }

    /** Achievements in registration order. */
    private static final Map<String, Achievement> BY_ID = new LinkedHashMap<>();

    static {
        // Tiered families: each target gets the next rarity rung, from Common to Legendary.
        family("casts", Stats.Key.CASTS, 50, 500, 2_500, 10_000, 50_000);
        // Each family takes at most five targets, one per rung in family(); a sixth target would
        // index past the rung array.
        family("catches", Stats.Key.CATCHES, 25, 250, 1_500, 7_500, 30_000);
        // Ids come out as "earned_1" to "earned_5"; the lang keys and the rows stored for earned
        // achievements depend on these exact strings.
        family("earned", Stats.Key.COINS_EARNED, 5_000, 50_000, 500_000, 5_000_000, 50_000_000);
        family("nets", Stats.Key.NETS_HAULED, 20, 200, 1_000, 5_000, 20_000);
        family("treasures", Stats.Key.TREASURES, 5, 50, 250, 1_000, 5_000);
        family("voyages", Stats.Key.VOYAGES, 10, 100, 500, 2_000, 10_000);

        // One-off milestones that do not belong to a ladder.
        one("first_trophy", Stats.Key.TROPHIES, 1, Rarity.UNCOMMON, 2_500, null);
        // Two achievements may share a Stats key at different targets; both trophy entries are
        // checked on their own.
        one("sharpener", Stats.Key.RODS_UPGRADED, 25, Rarity.RARE, 25_000, null);
        one("host", Stats.Key.GUESTS_HOSTED, 10, Rarity.RARE, 15_000, null);
        one("record_breaker", Stats.Key.TROPHIES, 50, Rarity.LEGENDARY, 250_000, null);
    }

    /**
     * Rung i gets rungs[i] and 400 * 4^i coins: 400, 1600, 6400, 25600, 102400 for i = 0 to 4.
     * Targets past five throw ArrayIndexOutOfBoundsException during class initialisation.
     */
    private static void family(String family, Stats.Key key, long... targets) {
        Rarity[] rungs = {
            Rarity.COMMON, Rarity.UNCOMMON, Rarity.RARE, Rarity.EPIC, Rarity.LEGENDARY
        };
        for (int i = 0; i < targets.length; i++) {
            String id = family + "_" + (i + 1);
            // Coins grow fourfold per rung.
            long coins = Math.round(400 * Math.pow(4, i));
            BY_ID.put(id, new Achievement(id, key, targets[i], rungs[i], coins, null));
        }
    }

    private static void one(String id, Stats.Key key, long target, Rarity rarity, long coins, String cosmetic) {
        // A repeated id replaces the earlier entry's value but keeps its first position in the
        // LinkedHashMap.
        BY_ID.put(id, new Achievement(id, key, target, rarity, coins, cosmetic));
    }

    /** Resolve an achievement by id, or {@code null}. */
    public static Achievement get(String id) {
        return BY_ID.get(id);
    }

    /** @return all achievements, sorted by rarity with the rarest last */
    public static List<Achievement> byTier() {
        List<Achievement> all = new ArrayList<>(BY_ID.values());
        // The sort is stable, so entries of the same rarity keep their registration order.
        all.sort(Comparator.comparingInt(a -> a.rarity().ordinal()));
        return all;
    }

    /** @return every achievement, in registration order */
    public static List<Achievement> all() {
        // This returns a fresh copy each call, so callers can change the list without touching the
        // registry.
        return new ArrayList<>(BY_ID.values());
    }

    /** Lang key for the title. */
    public String translationKey() {
        return "achievement.velvarix." + id;
    }

    /** Lang key for the one-line description. */
    public String descriptionKey() {
        return "achievement.velvarix." + id + ".desc";
    }

    /** @return whether completing this grants anything at all */
    public boolean hasReward() {
        return coinReward > 0 || cosmeticReward != null;
    }
}
