package com.velvarix.sea;

import com.velvarix.capability.PlayerProgress;
import com.velvarix.data.VelvaRixData;
import com.velvarix.location.FishingLocation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Fishing waters for the open-sea spots, built from the data of the location
 * each spot's style refers to, and fitted to a player's progress.
 */
public final class SeaWaters {

    /** How many of the commonest fish a spot's pool starts with. */
    private static final int COMMON = 3;

    /**
     * Built waters per spot. This is valid only while the number of loaded locations stays the
     * same.
     */
    private static final Map<SeaSpot, FishingLocation> CACHE = new EnumMap<>(SeaSpot.class);
    private static int cachedFrom = -1;

    private SeaWaters() {}

    /**
     * Nearest spot by squared distance in the horizontal plane; null only if there are no spots.
     */
    public static SeaSpot nearest(double x, double z) {
        SeaSpot best = null;
        double bestD = Double.MAX_VALUE;
        for (SeaSpot spot : SeaSpot.values()) {
            double dx = spot.centre().m_123341_() - x;
            double dz = spot.centre().m_123343_() - z;
            double d = dx * dx + dz * dz;
            if (d < bestD) {
                bestD = d;
                best = spot;
            }
        }
        return best;
    }

    public static FishingLocation at(double x, double z) {
        SeaSpot spot = nearest(x, z);
        return spot == null ? null : of(spot);
    }

    /** The spot's water, rebuilt whenever the number of loaded locations changes. */
    public static FishingLocation of(SeaSpot spot) {
        int loaded = VelvaRixData.allLocations().size();
        // A change in that number drops all cached waters. A reload that keeps the same count
        // keeps the old ones.
        if (loaded != cachedFrom) {
            CACHE.clear();
            cachedFrom = loaded;
        }
        // A null build result is not cached, so it is tried again on the next call.
        return CACHE.computeIfAbsent(spot, SeaWaters::build);
    }

    private static FishingLocation build(SeaSpot spot) {
        ResourceLocation home = new ResourceLocation("velvarix", spot.style().id());
        FishingLocation source = VelvaRixData.location(home).orElse(null);
        // No data for the spot's style gives no water.
        if (source == null) {
            return null;
        }
        // The commonest few by weight, then the rarest that are not in yet.
        List<FishingLocation.Entry> byWeight = new ArrayList<>(source.fish());
        byWeight.sort(Comparator.comparingInt(FishingLocation.Entry::weight).reversed());
        List<FishingLocation.Entry> byRarity = new ArrayList<>(source.fish());
        byRarity.sort(Comparator.comparingInt((FishingLocation.Entry e) -> rarity(e.species()))
                .reversed().thenComparing(Comparator.comparingInt(FishingLocation.Entry::weight).reversed()));

        List<FishingLocation.Entry> pool = new ArrayList<>();
        for (FishingLocation.Entry entry : byWeight) {
            if (pool.size() >= COMMON) {
                break;
            }
            pool.add(entry);
        }
        // Spots of tier 3 and up add two rare species, the rest one.
        int rare = spot.tier() >= 3 ? 2 : 1;
        for (FishingLocation.Entry entry : byRarity) {
            if (rare <= 0) {
                break;
            }
            // Matched by species, so a rare fish already in the common few is not added twice.
            if (pool.stream().anyMatch(e -> e.species().equals(entry.species()))) {
                continue;
            }
            pool.add(entry);
            rare--;
        }
        return new FishingLocation(source.id(), spot.nameKey(), source.descKey(), 1,
                source.order(), spot.centre(), spot.tint(),
                source.treasureChance() * 1.5f, source.baseDifficulty() + 0.05f, List.copyOf(pool), false);
    }

    /**
     * The water as this player fishes it.
     *
     * <p>If the player has unlocked a non-premium location with fish, the
     * furthest one by order supplies the fish, keeping the water's name and
     * place and the higher of the two difficulties. Otherwise the water's own
     * fish are capped at the rarest fish of the player's unlocked locations.
     */
    public static FishingLocation forPlayer(FishingLocation water, PlayerProgress progress) {
        if (water == null) {
            return null;
        }
        FishingLocation home = null;
        for (FishingLocation story : VelvaRixData.allLocations()) {
            if (story.premium() || story.fish().isEmpty() || !progress.hasUnlocked(story.id())) {
                continue;
            }
            // On equal order, the location that comes first keeps its place.
            if (home == null || story.order() > home.order()) {
                home = story;
            }
        }
        if (home != null) {
            return new FishingLocation(home.id(), water.nameKey(), water.descKey(),
                    water.requiredHull(), home.order(), water.anchor(), water.tint(),
                    water.treasureChance(), Math.max(water.baseDifficulty(), home.baseDifficulty()),
                    home.fish(), false);
        }
        return capped(water, progress);
    }

    private static FishingLocation capped(FishingLocation water, PlayerProgress progress) {
        // The rarest fish in any unlocked location sets the cap.
        int cap = 0;
        for (FishingLocation story : VelvaRixData.allLocations()) {
            if (!progress.hasUnlocked(story.id())) {
                continue;
            }
            for (FishingLocation.Entry entry : story.fish()) {
                cap = Math.max(cap, rarity(entry.species()));
            }
        }
        List<FishingLocation.Entry> allowed = new ArrayList<>();
        for (FishingLocation.Entry entry : water.fish()) {
            if (rarity(entry.species()) <= cap) {
                allowed.add(entry);
            }
        }
        if (allowed.size() == water.fish().size()) {
            // When nothing is filtered out, the same instance is returned.
            return water;
        }
        if (allowed.isEmpty()) {
            // The commonest fish here is always catchable.
            water.fish().stream().min(Comparator.comparingInt(e -> rarity(e.species())))
                    .ifPresent(allowed::add);
        }
        return new FishingLocation(water.id(), water.nameKey(), water.descKey(),
                water.requiredHull(), water.order(), water.anchor(), water.tint(),
                water.treasureChance(), water.baseDifficulty(), List.copyOf(allowed), water.premium());
    }

    private static int rarity(ResourceLocation species) {
        // An unknown species counts as the lowest rarity.
        return VelvaRixData.species(species).map(s -> s.rarity().ordinal()).orElse(0);
    }
}
