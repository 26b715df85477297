package com.velvarix.fish;

import com.velvarix.altar.AltarUpgrade;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.cosmetic.PetType;
import com.velvarix.data.VelvaRixData;
import com.velvarix.economy.WaterTiers;
import com.velvarix.island.IslandUpgrade;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.Shards;
import com.velvarix.progression.Mastery;
import com.velvarix.tackle.BaitType;
import com.velvarix.tackle.RodStats;
import com.velvarix.weather.Season;
import com.velvarix.weather.WeatherType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Picks a species for a location and a weight for that roll. Location weight,
 * bait, weather, season and the player's progress all shape the odds.
 */
public final class FishRoller {

    private FishRoller() {}

    /** How hard a bait leans the draw toward its own tier, for tiers below EPIC. */
    public static final float BAIT_TIER_PULL = 1.6f;

    /**
     * Rarer bait tiers get a weaker pull, so EPIC and above cannot be stacked as hard as common
     * bait.
     */
    public static float tierPull(Rarity tier) {
        return switch (tier) {
            case EPIC -> 1.3f;
            case LEGENDARY -> 1.1f;
            case MYTHIC -> 1.1f;
            default ->  BAIT_TIER_PULL;
        };
    }

    /**
     * Chance that a promotion into this tier actually sticks; a failed check ends promotion for
     * the cast.
     */
    private static float climb(Rarity into) {
        return switch (into) {
            case EPIC -> 0.70f;
            case LEGENDARY -> 0.32f;
            case MYTHIC -> 0.16f;
            default ->  1f;
        };
    }

    private static final Rarity[] LIFTED = { Rarity.EPIC,    Rarity.LEGENDARY, Rarity.MYTHIC };
    /**
     * FLOOR lines up index by index with LIFTED: EPIC gets at least 4%, LEGENDARY 2.5% and MYTHIC
     * 1%.
     */
    private static final double[] FLOOR  = { 0.040,          0.025,            0.010 };

    /**
     * Scales up the top tiers so each one holds at least its floor share of the
     * total weight. Tiers that are absent, fill the whole pool, or already reach
     * their floor stay as they are.
     */
    public static void lift(List<FishSpecies> pool, double[] weights) {
        for (int k = 0; k < LIFTED.length; k++) {
            double total = 0, mine = 0;
            for (int i = 0; i < pool.size(); i++) {
                total += weights[i];
                if (pool.get(i).rarity() == LIFTED[k]) mine += weights[i];
            }
            if (mine <= 0 || mine >= total) continue;               // all of it OR nothing
            if (mine / total >= FLOOR[k]) continue;                 // already at the floor
            // Solving mine*s / (total - mine + mine*s) = FLOOR gives this scale. For example, mine
            // 1 in total 100 with floor 0.04 gives a scale of about 4.125, which brings the share
            // to 4%.
            double scale = FLOOR[k] * (total - mine) / ((1 - FLOOR[k]) * mine);
            for (int i = 0; i < pool.size(); i++) {
                if (pool.get(i).rarity() == LIFTED[k]) weights[i] *= scale;
            }
        }
    }

    /**
     * Diminishing returns: each extra point of luck helps less, and the chance stays below 0.8.
     */
    public static float promoteChance(float luck) {
        float l = Math.max(0f, luck);
        // Luck 1 gives 0.4 and luck 3 gives 0.6; negative luck counts as zero.
        return (l / (1f + l)) * 0.80f;
    }

    /** How much the rod, the bait and the gear on your back push a cast. */
    public record Modifiers(float luck, float sizeBias, int qualityBonus, BaitType bait,
                              float valueBonus) {
        public Modifiers(float luck, float sizeBias, int qualityBonus, BaitType bait) {
            this(luck, sizeBias, qualityBonus, bait, 0f);
        }
        public static Modifiers ofRod(RodStats rod, float groundbaitLuck, float groundbaitSize, float harness) {
            return new Modifiers(rod.luck() + groundbaitLuck, rod.weightBias() + groundbaitSize,
                    rod.qualityBonus(), rod.bait(), harness);
        }
        // A net uses no bait and gets no value bonus.
        public static Modifiers ofNet(float luck, float sizeBias, int qualityBonus) {
            return new Modifiers(luck, sizeBias, qualityBonus, BaitType.NONE, 0f);
        }
    }

    public record Roll(FishSpecies species, float weight, int quality, int value) {

        /** The same catch at a new quality (clamped to 1-100), with its value rescaled to match. */
        public Roll withQuality(int newQuality) {
            int q = Mth.m_14045_(newQuality, 1, 100);
            if (q == quality) return this;
            // This is the same quality curve computeValue uses, so rescaling by now/old keeps the
            // price consistent. Quality 50 to 100 multiplies the value by 1.5/1.05.
            float old = 0.6F + quality / 100F * 0.9F;
            float now = 0.6f + q / 100f * 0.9f;
            return new Roll(species, weight, q, Math.max(1, Math.round(value * now / old)));
        }
    }

    public static Roll roll(FishingLocation location, PlayerProgress progress, Modifiers mods,
                             Predicate<Category> allow, RandomSource random) {
        return roll(location, progress, mods, allow, random, WeatherType.CLEAR);
    }

    public static Roll roll(FishingLocation location, PlayerProgress progress, Modifiers mods,
                             Predicate<Category> allow, RandomSource random, WeatherType weather) {
        return roll(location, progress, mods, allow, random, weather, Season.SUMMER);
    }

    /** Rolls a catch; returns null when no species in the location is allowed. */
    public static Roll roll(FishingLocation location, PlayerProgress progress, Modifiers mods,
                             Predicate<Category> allow, RandomSource random, WeatherType weather,
                             Season season) {
        List<FishSpecies> pool = new ArrayList<>();
        List<Double> raw = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        int total = 0;

        for (FishingLocation.Entry entry : location.fish()) {
            FishSpecies species = VelvaRixData.species(entry.species()).orElse(null);
            if (species == null || !allow.test(species.category())) continue;
            // exclusive species only show up in their own location
            if (species.isExclusive() && !species.exclusiveTo().get().equals(Shards.base(location.id()))) continue;
            // The 0.01 floor keeps every allowed species drawable even when the factors multiply
            // close to zero.
            float w = Math.max(0.01f, entry.weight()
                    * species.rarity().weightFactor()
                    * species.weatherAffinity().weight(weather)
                    * seasonWeight(season, species));
            if (mods.bait().favours() != null && mods.bait().favours() == species.category()) {
                w *= 2f; // Specialist lures double their favoured category.
            }
            if (mods.bait() != BaitType.NONE && species.rarity() == mods.bait().tier()) {
                w *= tierPull(mods.bait().tier());
            }
            pool.add(species);
            raw.add((double) w);
        }
        // Null means nothing in the location passed the category filter, so callers must handle
        // it.
        if (pool.isEmpty()) return null;
        double[] lifted = new double[raw.size()];
        for (int i = 0; i < lifted.length; i++) lifted[i] = raw.get(i);
        lift(pool, lifted);
        for (double w : lifted) {
            // Weights become integers in hundredths for the integer draw, and each is at least 1,
            // so no entry drops out.
            int rounded = Math.max(1, (int) Math.round(w * 100.0));
            weights.add(rounded);
            total += rounded;
        }

        int pick = random.m_188503_(total);
        // The last entry is the default in case the subtraction loop never goes below zero.
        FishSpecies chosen = pool.get(pool.size() - 1);
        for (int i = 0; i < pool.size(); i++) {
            pick -= weights.get(i);
            if (pick < 0) {
                chosen = pool.get(i);
                break;
            }
        }

        float promoteChance = promoteChance(mods.luck()
                + progress.altarBonus(location.id(), AltarUpgrade.DEEP_CALL)
                + IslandUpgrade.aquariumLuckBonus(progress.islandLevel(IslandUpgrade.AQUARIUM), progress.uniqueSpecies())
                + progress.petBonus(PetType.Bonus.LUCK)
                + season.luckBonus());
        while (random.m_188501_() < promoteChance) {
            FishSpecies better = promote(pool, weights, chosen, random);
            if (better == chosen) break;
            if (random.m_188501_() < climb(better.rarity())) chosen = better;
            else break;
            // Each successful promotion cuts the chance of another one to 40%, so long chains stay
            // rare.
            promoteChance *= 0.40f;
        }
        float weight = rollWeight(chosen, mods.sizeBias() + season.sizeBias()
                + Mastery.sizeBonus(progress, chosen.id()), random);
        int quality = rollQuality(mods.qualityBonus() + Math.round(progress.petBonus(PetType.Bonus.QUALITY)) 
                + Mastery.qualityBonus(progress, chosen.id()), random);
        int value = computeValue(chosen, weight, quality, progress, location, mods.valueBonus(), season);
        return new Roll(chosen, weight, quality, value);
    }

    /** A species from the next rarer tier in the pool, or the current one if there is none. */
    private static FishSpecies promote(List<FishSpecies> pool, List<Integer> weights, FishSpecies current, RandomSource random) {
        int next = Integer.MAX_VALUE;
        for (FishSpecies species : pool) {
            int r = species.rarity().ordinal();
            if (r > current.rarity().ordinal() && r < next) next = r;
        }
        if (next == Integer.MAX_VALUE) return current;

        // The next tier is drawn by the same integer weights as the main pick, lift included.
        int total = 0;
        for (int i = 0; i < pool.size(); i++) {
            if (pool.get(i).rarity().ordinal() == next) total += weights.get(i);
        }
        if (total <= 0) return current;

        int pick = random.m_188503_(total);
        for (int i = 0; i < pool.size(); i++) {
            if (pool.get(i).rarity().ordinal() != next) continue;
            pick -= weights.get(i);
            if (pick < 0) return pool.get(i);
        }
        return current;
    }

    /** Center skewed: most are average, giants are rare, oversized fish are very rare. */
    private static float rollWeight(FishSpecies species, float sizeBias, RandomSource random) {
        // Averaging two uniform rolls gives a triangular spread that peaks at the middle of the
        // weight range.
        float skew = (random.m_188501_() + random.m_188501_()) * 0.5f;
        skew = Mth.m_14036_(skew + sizeBias, 0f, 1f);
        float weight = Mth.m_14179_(skew, species.minWeight(), species.maxWeight());

        // With a chance of 1 in 8000, the weight is replaced by 1.03x to 1.25x the max, which
        // lands above rareWeight and so grades as a rare trophy.
        if (random.m_188501_() < FishGrade.RARE_CHANCE) weight = species.maxWeight() * (1.03f + random.m_188501_() * 0.22f);
        return Math.round(weight * 100f) / 100f;
    }

    private static int rollQuality(int bonus, RandomSource random) {
        // Gives 61 values, 20 through 80; the bonus is added before clamping to 1-100.
        int base = 20 + random.m_188503_(61); // 20-80 flat
        return Mth.m_14045_(base + bonus, 1, 100);
    }

    /** Species + weight + quality → coins. Quality scales the price from 0.6x to 1.5x. */
    public static int computeValue(FishSpecies species, float weightKg, int quality, PlayerProgress progress, FishingLocation location) {
        return computeValue(species, weightKg, quality, progress, location, 0f);
    }

    /**
     * The seasons shift the draw: spring favours small common fish, summer the
     * shellfish, autumn the big ones, winter the rare and difficult ones.
     * A soft bias on the draw; prices are handled separately.
     */
    public static float seasonWeight(Season season, FishSpecies species) {
        // A null season leaves the draw weight unchanged.
        if (season == null)return 1f;

        boolean shell = species.category() == Category.CRUSTACEAN || species.category() == Category.SHRIMP
                || species.category() == Category.MOLLUSC;
        int rank = species.rarity().ordinal();
        return switch (season) {
            // The rank checks use Rarity ordinals, so reordering Rarity would change these season
            // rules.
            case SPRING -> rank <= 1 && species.maxWeight() <= 3f ? 1.45f : rank >= 3 ? 0.80f : 1f;
            case SUMMER -> shell ? 1.60f : 0.90f;
            case AUTUMN -> species.maxWeight() >= 8f ? 1.40f : species.maxWeight() < 2f ? 0.85f : 1f;
            case WINTER -> rank >= 3 || species.difficulty() >= 0.55f ? 1.50f : rank <= 1 ? 0.70f : 1f;
        };
    }

    public static int computeValue(FishSpecies species, float weightKg, int quality, PlayerProgress progress, FishingLocation location, float bonus) {
        return computeValue(species, weightKg, quality, progress, location, bonus, null);
    }

    /** The full price, season included — everything that decides what a catch is worth. */
    public static int computeValue(FishSpecies species, float weightKg, int quality, PlayerProgress progress, FishingLocation location, float bonus, Season season) {
        float qualityMul = 0.6f + quality / 100f * 0.9f;
        // The altar bonus is only added when there is a location; the other bonuses always apply.
        float fortune = 1f + (location == null ? 0f : progress.altarBonus(location.id(), AltarUpgrade.FORTUNE))
                + IslandUpgrade.aquariumValueBonus(progress.islandLevel(IslandUpgrade.AQUARIUM), progress.uniqueSpecies())
                + bonus
                + progress.petBonus(PetType.Bonus.VALUE)
                + Mastery.valueBonus(progress, species.id());
        double value = WaterTiers.baseValue(location, species, weightKg)
                * qualityMul * fortune
                * (season == null ? 1f : season.valueFactor());
        // The final value goes through WaterTiers.cap before being truncated to an int.
        return (int) WaterTiers.cap(value);
    }

    /**
     * Essence from a catch.
     * <br>
     * Rarity counts squared, weight is judged against the species' own average,
     * and quality bends it a little.
     */
    public static int essenceValue(FishSpecies species, float weightKg, int quality) {
        // A zero or negative average counts as an average-sized fish, which avoids dividing by
        // zero.
        float giant = species.averageWeight() <= 0 ? 1f : weightKg / species.averageWeight();
        double value = (1 + species.rarity().ordinal() * species.rarity().ordinal() * 3.0)
                * (0.5 + giant * 0.8)
                * (0.6 + quality / 100.0);
        // Never returns less than 1 essence.
        return Math.max(1, (int) Math.round(value * 4));
    }
}
