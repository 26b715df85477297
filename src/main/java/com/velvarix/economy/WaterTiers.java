package com.velvarix.economy;

import com.velvarix.FCConfig;
import com.velvarix.data.VelvaRixData;
import com.velvarix.fish.FishGrade;
import com.velvarix.fish.FishRoller;
import com.velvarix.fish.FishSpecies;
import com.velvarix.fish.Rarity;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.Shards;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

/**
 * Sale prices for every fish on every water, derived from a per-hull target sale.
 *
 * <p>Each water gets a per-unit coin value chosen so the weighted mean sale of its fish lands on
 * {@link #targetSale} for its required hull (times {@link #PREMIUM} for premium waters). A single
 * fish is then priced as {@code unit · rarity · kg^0.35 · grade}.
 */
public final class WaterTiers {

    private WaterTiers() {}

    /** Target average sale on a water, by required hull. */
    private static final double[] TARGET_SALE = {
        20, 20, 45, 100, 190, 380, 730, 1450, 2700, 5000, 8500
    };

    /** Multiplier on the target sale for premium waters. */
    public static final double PREMIUM = 1.3;

    /** Value multiplier per rarity, by ordinal. */
    private static final double[] RARITY = {1.0, 1.5, 2.2, 3.4, 5.5, 8.5};

    /** Size worth as a power of weight, not linear. */
    private static final double KG_POW = 0.35;
    private static final double KG_MIN = 0.05;

    /** Mean quality multiplier assumed when solving a water's unit. */
    private static final double QUALITY_MEAN = 1.05;

    /** The most a single fish can ever be worth. */
    public static final long VALUE_CAP = 100_000L;

    /** The knee of the value curve: below it a fish pays in full, above it only half as much. */
    private static final double SOFT = 50_000.0;

    /** Coins per unit of {@link #shape}, per location (lazy). */
    private static final Map<ResourceLocation, Double> UNITS = new ConcurrentHashMap<>();

    /** The home water of each species. Forgotten on reload. */
    private static final Map<ResourceLocation, FishingLocation> HOME = new ConcurrentHashMap<>();

    /** Mean {@code kg^0.35 · grade} for a species. Forgotten on reload. */
    private static final Map<ResourceLocation, Double> SHAPE = new ConcurrentHashMap<>();

    public static void forget() { UNITS.clear(); HOME.clear(); SHAPE.clear(); }

    public static double targetSale(int hull) {
        // Hull is clamped to 1..10, so hull 0 and below share hull 1's target of 20.
        return TARGET_SALE[Math.max(1, Math.min(TARGET_SALE.length - 1, hull))];
    }

    /** The base water of a location: shards roll the base's fish, so price them like it. */
    private static FishingLocation base(FishingLocation water) {
        if (water == null) return null;

        ResourceLocation id = Shards.base(water.id());
        // Falls back to the given water when the base id has no location.
        return VelvaRixData.location(id).orElse(water);
    }

    /**
     * The shallowest water {@code species} swims in, preferring non-premium waters on a tie.
     * Cached until {@link #forget}.
     */
    private static FishingLocation home(FishSpecies species) {
        if (species == null) return null;

        FishingLocation known = HOME.get(species.id());
        if (known != null) return known;

        FishingLocation best = null;
        for (FishingLocation water : VelvaRixData.allLocations()) {
            // Shard copies are never a home.
            if (Shards.isCopy(water.id())) continue;

            for (FishingLocation.Entry entry : water.fish()) {
                if (!entry.species().equals(species.id())) continue;

                // A strictly shallower water wins; at equal hull a non-premium water replaces a
                // premium one.
                if (best == null || water.requiredHull() < best.requiredHull()
                    || (water.requiredHull() == best.requiredHull() && best.premium() && !water.premium())) {
                    best = water;
                }
            }
        }

        // Only a found home is cached, so a species with no water is searched again on each call.
        if (best != null) HOME.put(species.id(), best);
        return best;
    }

    /**
     * Price on the given water's base, or on the species' home water when there is none.
     */
    private static FishingLocation waterOf(FishingLocation water, FishSpecies species) {
        return water != null ? base(water) : home(species);
    }

    private static double rarity(Rarity r) {
        // Ordinals past the table use the highest multiplier.
        return RARITY[Math.max(0, Math.min(RARITY.length - 1, r.ordinal()))];
    }

    /** Mean size and grade factor of a species over its weight range. */
    private static double shape(FishSpecies species) {
        Double known = SHAPE.get(species.id());
        if (known != null) return known;

        // A 24² midpoint grid; each weight is the mean of two grid points.
        int n = 24;
        double sum = 0;

        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                // t averages two midpoints, so it runs from 1/48 to 47/48 and clusters toward the
                // middle of the weight range.
                float t = 0.5F * ((i + 0.5F) / n + (j + 0.5F) / n);
                float w = species.minWeight() + (species.maxWeight() - species.minWeight()) * t;
                sum += kilos(w) * grade(FishGrade.of(species, w));
            }
        }

        double shape = sum / (n * n);
        SHAPE.put(species.id(), shape);
        return shape;
    }

    /**
     * Weights below 0.05 kg are priced as 0.05; for example, 8 kg gives 8^0.35 ≈ 2.07.
     */
    private static double kilos(float weight) { return Math.pow(Math.max(KG_MIN, weight), KG_POW); }

    /** Value multiplier by size grade. */
    private static double grade(FishGrade grade) {
        return switch (grade) {
            case TROPHY -> 1.2;
            case RARE_TROPHY -> 1.5;
            default -> 1.0;
        };
    }

    /**
     * Coins per unit of {@link #shape}, for the fish that roll on {@code water}.
     */
    private static double unit(FishingLocation water) {
        // With no water to price on, the unit falls back to 10 coins.
        if (water == null) return 10.0;

        Double known = UNITS.get(water.id());
        if (known != null) return known;

        // The pool is the table's entries whose species resolve.
        List<FishSpecies> pool = new ArrayList<>();
        List<Double> raw = new ArrayList<>();
        for (FishingLocation.Entry entry : water.fish()) {
            FishSpecies species = VelvaRixData.species(entry.species()).orElse(null);
            if (species == null) continue;

            pool.add(species);
            // Each raw weight is floored at 0.01, so no resolved species drops out with zero
            // share.
            raw.add(Math.max(0.01, entry.weight() * species.rarity().weightFactor()));
        }

        double[] props = new double[raw.size()];
        for (int i = 0; i < props.length; i++) props[i] = raw.get(i);
        // The roller adjusts the proportions in place before they are summed below.
        FishRoller.lift(pool, props); // use the same weights the roller uses

        double mass = 0, weighted = 0;
        for (int i = 0; i < props.length; i++) {
            mass += props[i];
            weighted += props[i] * rarity(pool.get(i).rarity()) * shape(pool.get(i));
        }

        // An empty pool gives a mean of 1.
        double mean = mass <= 0 ? 1.0 : weighted / mass;

        double target = targetSale(water.requiredHull()) * (water.premium() ? PREMIUM : 1.0);

        // The 0.5 doubles the unit: a target of 100 with a mean of 2 gives 100 / (2 · 1.05 · 0.5)
        // ≈ 95.2.
        double unit = target / (mean * QUALITY_MEAN * 0.5);
        UNITS.put(water.id(), unit);

        return unit;
    }

    /**
     * Rounds a value to coins: at least 1, halved above {@link #SOFT}, never above {@link #VALUE_CAP}.
     */
    public static long cap(double base) {
        // Values at or below the knee round normally, with a floor of 1 coin.
        if (base <= SOFT) return Math.max(1L, Math.round(base));
        // Above the knee only half counts: 80,000 becomes 65,000; anything from 150,000 upward
        // hits the 100,000 cap.
        return Math.min(VALUE_CAP, Math.round(SOFT + (base - SOFT) * 0.5));
    }

    /**
     * The configured value scale, or 1.0 while the config is not loaded.
     */
    private static double valueScale() {
        try {
            return FCConfig.COMMON.valueScale.get();
        } catch (RuntimeException notLoaded) {
            // Any runtime failure reading the config falls back to a scale of 1.
            return 1.0;
        }
    }

    /**
     * What an average-weight catch of {@code species} would sell for, priced on its home water.
     */
    public static long typicalSale(FishSpecies species) {
        if (species == null) return 0;

        // A null water makes baseValue price on the species' home water.
        return Prices.sale(cap(baseValue(null, species, species.averageWeight()) * QUALITY_MEAN));
    }

    /**
     * What the same fish would be worth if caught on {@code water}.
     *
     * <p>Quality maps to a multiplier of 0.6..1.5.
     */
    public static long reprice(FishSpecies species, float weight, int quality, ResourceLocation water, float mutation) {
        // Tries the exact id first, then its base; an unknown water prices on the species' home.
        FishingLocation currentWater = water == null ? null
            : VelvaRixData.location(water)
                .or(() -> VelvaRixData.location(Shards.base(water)))
                .orElse(null);
        // Quality 0 gives 0.6, 100 gives 1.5 and 50 gives 1.05; quality outside 0..100 is not
        // clamped.
        double pristine = 0.6 + quality / 100.0 * (1.5 - 0.6);

        // Mutations below 1 never lower the value.
        return cap(baseValue(currentWater, species, weight) * pristine * Math.max(1F, mutation));
    }

    /**
     * What {@code weight} of {@code species} is worth on {@code water}, before quality and capping.
     */
    public static double baseValue(FishingLocation water, FishSpecies species, float weight) {
        // Without a species the value is 1.
        if (species == null) return 1.0D;

        FishingLocation priced = waterOf(water, species);

        return unit(priced) * rarity(species.rarity()) * kilos(weight) * grade(FishGrade.of(species, weight)) * valueScale();
    }
}
