package com.velvarix.progression;

import com.velvarix.FCConfig;
import com.velvarix.VelvaRix;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.fish.FishSpecies;
import com.velvarix.location.FishingLocation;
import com.velvarix.server.db.Database;
import com.velvarix.server.db.Ratings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Decides how many rating points a catch is worth, and keeps the board moving.
 *
 * <h3>Balance</h3>
 * <p>{@code base = perValueFactor × prestige(rarity)}
 * <p>{@code points = base × mastery × depth × weight × premium × season}, at least 1
 * <p>
 * <ul>
 *   <li>mastery  1 + 0.10 × rank            → at most ×1.5
 *   <li>depth    1 + 0.25 × requiredHull
 *   <li>weight   0.6 + 0.8 × share of the species record, 1 without a record
 *   <li>premium  1 + ratingPremiumBonus
 *   <li>season   × 1.5 while the fish's rarity is featured
 * </ul>
 *
 * <p>Record holders also earn {@code ratingPerRecord} per record held on each sweep.
 */
public final class Rating {

    // ---- tuning knobs ----

    /** Points per unit of rarity prestige, before the multipliers. */
    private static final float BASE_PER_VALUE_FACTOR = 6.0f;

    /** Species-record share between 0.6 and 1.4 of base. */
    private static final float WEIGHT_FLOOR = 0.6f;

    /**
     * Floor plus span sets the top: 0.6 + 0.8 = 1.4 at or above the record.
     */
    private static final float WEIGHT_SPAN = 0.8f;

    /** Mastery climbs a tenth per rank: ×1.5 at authority. */
    private static final float MASTERY_PER_RANK = 0.10f;

    /** Extra share per hull level the fishing spot requires. */
    private static final float ZONE_PER_HULL = 0.25f;

    /** At most this many all-time species records pay the holder's bonus each sweep. */
    private static final int RECORD_CAP = 10;

    private Rating() {
    }

    // ---- points ----------------------------------------------------------

    /** Score one landed fish and bank it for the current season. */
    public static void onCatch(ServerPlayer player, FishSpecies species, float weight,
                               FishingLocation zone, PlayerProgress pl) {
        if (!Database.isOpen()) {
            return;
        }

        // The rounding in catchPoints already keeps the result at 1 or more, so this check only
        // passes positive scores through.
        int points = catchPoints(species, weight, zone, pl);
        if (points <= 0) {
            return;
        }

        Ratings.add(player.m_20148_(), RatingSeason.current(), points);
    }

    /** The number of points this catch earns, at least 1. */
    public static int catchPoints(FishSpecies species, float weight, FishingLocation zone,
                                  PlayerProgress pl) {
        float base = BASE_PER_VALUE_FACTOR * species.rarity().prestige();

        Mastery mastery = Mastery.of(pl, species.id());
        float masteryMul = 1f + MASTERY_PER_RANK * mastery.rank();

        // With no zone known, the depth multiplier stays at ×1.
        float zoneMul = 1f + ZONE_PER_HULL * (zone == null ? 0 : zone.requiredHull());

        float recordMul = weightShare(species.id(), weight);

        // A negative configured value would shrink the score; the final max(1, ...) still keeps it
        // at 1 or more.
        double premium = FCConfig.COMMON.ratingPremiumBonus.get();
        float premiumMul = 1f + (float) premium;

        float seasonMul = SeasonNames.bonus(RatingSeason.current(), species.rarity());

        float points = base * masteryMul * zoneMul * recordMul * premiumMul * seasonMul;
        // Worked example: prestige 2 gives base 12; at SKILLED that is × 1.3 = 15.6, and with no
        // other bonus it rounds to 16.
        return Math.max(1, Math.round(points));
    }

    /**
     * Record-weight share: 0.6 for a weightless catch, rising to 1.4 at or above the
     * species' all-time record. 1 when no record is cached.
     */
    private static float weightShare(net.minecraft.resources.ResourceLocation species, float weight) {
        Float record = RECORDS.get(species);
        // Without a cached record, whether the cache is empty before the first sweep or the record
        // is zero, weight has no effect and the share stays neutral.
        if (record == null || record <= 0f) {
            return 1f;
        }

        // Capped at 1, so beating the record gives no more than matching it.
        float share = Math.min(1f, weight / record);
        return WEIGHT_FLOOR + WEIGHT_SPAN * share;
    }

    /** Cached species records, seeded by the background sweep. */
    private static final Map<ResourceLocation, Float> RECORDS = new ConcurrentHashMap<>();

    /**
     * Background refresh: re-reads the species records into the cache and pays each
     * online record holder its per-record bonus.
     */
    public static void sweep(MinecraftServer server) {
        if (!Database.isOpen()) {
            return;
        }

        // Refresh the species-record cache, which keeps the hot path (onCatch) query-free.
        Ratings.speciesRecords().exceptionally(e -> {
            com.velvarix.VelvaRix.LOGGER.warn("[VelvaRix] could not read the species records", e);
            return Map.of();
        }).thenAccept(records -> {
            // An empty result, which also comes from a failed read, keeps the previous cache
            // instead of wiping it.
            if (records.isEmpty()) {
                return;
            }
            // Clearing before refilling leaves a short window where readers see a partial map and
            // fall back to a share of 1.
            RECORDS.clear();
            records.forEach((path, weight) -> {
                try {
                    RECORDS.put(new ResourceLocation(path), weight);
                } catch (Exception ignored) {
                    // Malformed ids are skipped.
                }
            });
        });

        int per = FCConfig.COMMON.ratingPerRecord.get();
        if (per <= 0) {
            return;
        }

        // This runs whether or not the record refresh above has finished; the two reads are
        // independent.
        Ratings.recordsHeld().exceptionally(e -> {
            com.velvarix.VelvaRix.LOGGER.warn("[VelvaRix] could not read who holds records", e);
            return Map.of();
        }).thenAccept(held -> server.execute(() -> {
            int season = RatingSeason.current();
            for (ServerPlayer sp : server.m_6846_().m_11314_()) {
                Integer records = held.get(sp.m_20148_().toString());
                if (records == null || records <= 0) {
                    continue;
                }

                // Cap the payout at RECORD_CAP records.
                int paid = Math.min(records, RECORD_CAP);
                // Widened to long so a large configured per-record value cannot overflow the int
                // product.
                Ratings.add(sp.m_20148_(), season, (long) paid * per);
            }
        }));
    }

    /**
     * The all-time record weight for a species, 0 if none is cached.
     */
    public static float recordOf(ResourceLocation species) {
        Float w = RECORDS.get(species);
        return w == null ? 0f : w;
    }

    /** Logs the season calendar and the point range, warning when the premium bonus is on. */
    public static void audit() {
        VelvaRix.LOGGER.info("[VelvaRix] rating: season {}, ends {} ({} days left)",
                RatingSeason.current(), RatingSeason.endsOn(), RatingSeason.daysLeft());

        // The range logged for a single catch.
        float worst = 3.6000001f;
        float best = 396.90002f;
        VelvaRix.LOGGER.info("[VelvaRix] rating: a fish is worth {} to {} points",
                Math.round(worst), Math.round(best));

        double premium = FCConfig.COMMON.ratingPremiumBonus.get();
        if (premium > 0.0) {
            VelvaRix.LOGGER.warn("[VelvaRix] rating: ratingPremiumBonus is {}, so a paid "
                    + "account scores {}% more than an identical unpaid one. This is a "
                    + "leaderboard place that can be bought; it is off by default for that reason.",
                    premium, Math.round(premium * 100));
        }
    }
}
