package com.velvarix.progression;

import com.velvarix.Units;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.data.VelvaRixData;
import com.velvarix.economy.Prices;
import com.velvarix.economy.WaterTiers;
import com.velvarix.fish.Category;
import com.velvarix.fish.FishSpecies;
import com.velvarix.fish.Rarity;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.Shards;
import com.velvarix.ship.ShipUpgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

/**
 * One contract: a goal drawn from whatever the player has actually unlocked, paying from the purse
 * it was priced against.
 *
 * @param kind   what counts
 * @param target the species, or, for {@link Kind#ZONE}, a waters <em>base</em> id (see {@link Shards})
 */
public record Contract(Kind kind, ResourceLocation target, int goal, long reward) {
    /** Contracts on the board at once. */
    public static final int COUNT = 3;

    /** What a contract asks for, each tallied from a different signal. */
    public enum Kind {
        SPECIES("species"),
        /** Take this many fish from a zone. */
        ZONE("zone"),
        /** Best weight of a species, rather than a count. */
        HEAVY("heavy"),
        /** Fish of at least Rare taken at all, wherever. */
        RARE("rare"),
        TREASURE("treasure");

        private final String id;

        Kind(String id) {
            this.id = id;
        }

        public String translationKey() {
            return "contract.velvarix." + id;
        }
    }

    /**
     * The current day number, counted in whole UTC days since the epoch. The board turns at
     * midnight UTC.
     */
    public static long today() {
        // 86,400,000 ms is one day; integer division floors, so the value changes exactly at 00:00
        // UTC.
        return System.currentTimeMillis() / 86_400_000L;
    }

    /**
     * Offers priced against what the player can now reach. Deterministic from its seeds.
     *
     * @param day    the board to roll, {@link #today} or whatever the client was last told
     * @param pool   the per-player redraw count, which reshuffles the board without touching the day
     */
    public static List<Contract> forDay(long day, int pool, UUID player, PlayerProgress progress) {
        // Multiplication binds before ^, so this is (day*1000003 + pool*7919) XOR the UUID halves.
        // The same day, pool and player always give the same board, and the draws below must keep
        // their order for that to hold.
        Random random = new Random(day * 1_000_003L + pool * 7919L ^ player.getMostSignificantBits()
                ^ Long.rotateLeft(player.getLeastSignificantBits(), 21));

        // Offer only from waters the player has already unlocked.
        List<FishingLocation> charted = new ArrayList<>();
        for (FishingLocation where : VelvaRixData.sortedLocations()) {
            if (progress.hasUnlocked(where.id())) {
                charted.add(where);
            }
        }
        // Nothing charted at all: fall back to the first location.
        if (charted.isEmpty()) {
            // With nothing unlocked the board still has goals; an empty board is returned only
            // when no location exists at all.
            VelvaRixData.sortedLocations().stream().findFirst().ifPresent(charted::add);
        }
        if (charted.isEmpty()) {
            return List.of();
        }

        // The purse scales with the ship's hull tier.
        int tier = Math.max(1, progress.ship().tier(ShipUpgrade.HULL));
        // For example, tier 1 gives max(520, targetSale(1)*20) and tier 2 gives max(842.4,
        // targetSale(2)*20), before Prices.reward is applied. A hull tier below 1 is treated as 1.
        long purse = Prices.reward(Math.round(
                Math.max(520.0 * Math.pow(1.62, tier - 1), WaterTiers.targetSale(tier) * 20.0)));

        List<Contract> out = new ArrayList<>(COUNT);

        // Two slots are always a species to catch and a place to fish.
        out.add(species(random, charted, purse));
        out.add(zone(random, charted, purse));

        // The third slot is drawn from treasure, rare or heavy goals.
        out.add(switch (random.nextInt(4)) {
            case 0 -> treasure(random, purse);
            // Asks for 3 to 6 fish of Rare or above, paying 1.45 times the purse.
            case 1 -> new Contract(Kind.RARE, null, 3 + random.nextInt(4), Math.round(purse * 1.45));
            default -> heavy(random, charted, purse);
        });

        return List.copyOf(out);
    }

    private static Contract species(Random random, List<FishingLocation> charted, long purse) {
        FishingLocation where = charted.get(random.nextInt(charted.size()));
        FishSpecies fish = pickSpecies(random, where, f -> f.category() == Category.FISH);
        if (fish == null) {
            // If the chosen water has no fish of category FISH, this falls back to a zone goal, so
            // the slot is never empty.
            return zone(random, charted, purse);
        }

        // Rarer species ask for fewer and pay more.
        int goal = Math.max(2, 21 - fish.rarity().ordinal() * 4);
        long pay = Math.round(purse * (0.9 + fish.rarity().ordinal() * 0.28));
        return new Contract(Kind.SPECIES, fish.id(), goal, pay);
    }

    private static Contract zone(Random random, List<FishingLocation> charted, long purse) {
        FishingLocation where = charted.get(random.nextInt(charted.size()));
        // Asks for 20 to 32 fish; the target is the location id, matched against Shards.base of
        // the catch location.
        return new Contract(Kind.ZONE, where.id(), 20 + random.nextInt(13), purse);
    }

    private static Contract heavy(Random random, List<FishingLocation> charted, long purse) {
        FishingLocation where = charted.get(random.nextInt(charted.size()));
        // Only Common or Uncommon fish with max weight above 2.2 times the min qualify, so the 65%
        // mark sits well above the light end of the range.
        FishSpecies fish = pickSpecies(random, where, f -> f.maxWeight() > f.minWeight() * 2.2f
                && f.category() == Category.FISH && f.rarity().ordinal() <= Rarity.UNCOMMON.ordinal());
        if (fish == null) {
            return zone(random, charted, purse);
        }

        // 65% of the way up the species' weight range, stored in hundredths of a kilogram.
        float goal = fish.minWeight() + (fish.maxWeight() - fish.minWeight()) * 0.65f;
        // For a fish weighing 1 to 5 kg: 1 + 4*0.65 = 3.6 kg, stored as 360. The minimum of 1
        // keeps the goal above zero.
        return new Contract(Kind.HEAVY, fish.id(), Math.max(1, Math.round(goal * 100f)), Math.round(purse * 1.35));
    }

    private static Contract treasure(Random random, long purse) {
        return new Contract(Kind.TREASURE, null, 2 + random.nextInt(2), Math.round(purse * 1.5));
    }

    private static FishSpecies pickSpecies(Random random, FishingLocation where, Predicate<FishSpecies> filter) {
        List<FishSpecies> eligible = new ArrayList<>();
        for (FishingLocation.Entry entry : where.fish()) {
            VelvaRixData.species(entry.species()).ifPresent(fish -> {
                if (filter == null || filter.test(fish)) {
                    eligible.add(fish);
                }
            });
        }
        return eligible.isEmpty() ? null : eligible.get(random.nextInt(eligible.size()));
    }

    /**
     * Fold one catch into this contract.
     *
     * @return the amount to add to the stored progress, or 0 if the catch did not count toward it
     */
    public int credit(ResourceLocation species, float weight, Rarity rarity, ResourceLocation location) {
        return switch (kind) {
            case SPECIES -> target.equals(species) ? 1 : 0;
            // Credits the catch's weight in hundredths; keepsBest makes the tracker keep the
            // maximum rather than add these up.
            case HEAVY -> target.equals(species) ? Math.round(weight * 100f) : 0;
            case RARE -> rarity.ordinal() >= Rarity.RARE.ordinal() ? 1 : 0;
            // A null location never counts toward a zone goal.
            case ZONE -> location != null && target.equals(Shards.base(location)) ? 1 : 0;
            // Treasure is credited separately, not from catches.
            case TREASURE -> 0;
        };
    }

    /** @return whether this contract keeps the best single value rather than a running sum */
    public boolean keepsBest() {
        return kind == Kind.HEAVY;
    }

    /** @return whether the given progress meets the goal */
    public boolean done(int progress) {
        return progress >= goal;
    }

    /** What the card asks, without the progress. */
    public Component describe() {
        return switch (kind) {
            case SPECIES -> Component.m_237110_(kind.translationKey(), goal, name(target));
            case HEAVY -> Component.m_237110_(kind.translationKey(), String.format(Locale.ROOT, "%.2f", goal / 100f), name(target));
            case RARE -> Component.m_237110_(kind.translationKey(), Units.count(goal, "fish_acc"));
            case ZONE -> Component.m_237110_(kind.translationKey(), Units.count(goal, "fish_acc"), name(target));
            case TREASURE -> Component.m_237110_(kind.translationKey(), Units.count(goal, "treasure_acc"));
        };
    }

    /** The tally, in the same units as the goal so "so far" and "of" agree. */
    public Component tally(int progress) {
        return kind == Kind.HEAVY
                ? Units.kgOf(progress / 100f, goal / 100f)
                : Component.m_237113_(Math.min(progress, goal) + " / " + goal);
    }

    private static Component name(ResourceLocation id) {
        // RARE and TREASURE have no target; they get an empty name.
        if (id == null) {
            return Component.m_237119_();
        }
        return VelvaRixData.species(id)
                .<Component>map(fish -> Component.m_237115_(fish.nameKey()))
                .orElseGet(() -> VelvaRixData.location(id)
                        .<Component>map(loc -> Component.m_237115_(loc.nameKey()))
                        .orElseGet(() -> Component.m_237113_(id.m_135815_())));
    }
}
