package com.velvarix.saga;

import com.velvarix.combat.Toughness;
import com.velvarix.economy.Prices;
import com.velvarix.location.FishingLocation;

import net.minecraft.server.level.ServerLevel;

/**
 * How hard a harbour's siege is: it grows with the depth of the water and, server-wide, with the
 * number of harbours already freed.
 */
public final class Threat {

    /** Anger added per freed harbour. */
    public static final float PER_FREED = 0.04f;

    /** Ceiling on anger. */
    public static final float MAX_ANGER = 0.25f;

    private Threat() {}

    /** Hull depth as a 1-based scale. */
    private static int depth(FishingLocation loc) {
        // A hull requirement of zero or less counts as depth 1.
        return Math.max(1, loc.requiredHull());
    }

    /** Camps a harbour's siege has, scaled with depth. */
    public static int camps(FishingLocation loc) {
        // One camp per two depth levels, clamped to 2..6. Depth 5 gives 1 + 5/2 = 3 camps.
        return Math.max(2, Math.min(6, 1 + depth(loc) / 2));
    }

    /** Tidespawns guarding a camp at a given depth. */
    public static int garrison(FishingLocation loc) {
        // Clamped to 2..4. Depth 6 gives 1 + 6/3 = 3 tidespawns.
        return Math.max(2, Math.min(4, 1 + depth(loc) / 3));
    }

    /** Tier of the tide at a given depth. */
    public static int tier(FishingLocation loc) {
        // Clamped to 0..3. Depth 7 gives (7 - 1)/3 = tier 2.
        return Math.max(0, Math.min(3, (depth(loc) - 1) / 3));
    }

    /** Strength multiplier from depth alone. */
    public static float scale(FishingLocation loc) {
        // Adds 6% per depth above 1, with no cap. Depth 6 gives 1.30.
        return 1f + (depth(loc) - 1) * 0.06f;
    }

    /** Toughness tier for the depth. */
    public static int gear(FishingLocation loc) {
        return Toughness.forHull(depth(loc));
    }

    /** Anger from harbours already freed, capped at {@link #MAX_ANGER}. */
    public static float anger(ServerLevel level) {
        int freed = Archipelago.get(level).freed().size();
        // Seven freed harbours would give 0.28, which is capped to 0.25.
        return Math.min(MAX_ANGER, freed * PER_FREED);
    }

    /** The full multiplier the tide applies to a camp sitting in this harbour. */
    public static float scale(ServerLevel level, FishingLocation loc) {
        // Depth 6 at full anger gives 1.30 * 1.25 = 1.625.
        return scale(loc) * (1f + anger(level));
    }

    /**
     * The coin bounty for taking this harbour back, growing with the square of the depth.
     */
    public static long bounty(FishingLocation loc) {
        int d = depth(loc);
        // The long cast keeps d*d*900 from overflowing int. Depth 3 gives 1200 + 8100 = 9300
        // before Prices.reward.
        return Prices.reward(1_200 + (long) d * d * 900);
    }
}
