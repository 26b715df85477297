/*
 * Holds the loaded fish species and fishing locations in static concurrent maps. Locations come
 * from three layers: datapack entries, overrides that win over them, and a removed set that hides
 * datapack entries. Every replace call clears its maps and then invalidates derived caches, here
 * and in other classes, so sorted and per-location lists are rebuilt on the next read.
 */
package com.velvarix.data;

import com.velvarix.economy.WaterTiers;
import com.velvarix.fish.FishSpecies;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.Shards;
import com.velvarix.server.Boundary;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public final class VelvaRixData {
    private static final Map<ResourceLocation, FishSpecies> SPECIES = new ConcurrentHashMap<>();

    private static final Map<ResourceLocation, FishingLocation> DATAPACK = new ConcurrentHashMap<>();

    private static final Map<ResourceLocation, FishingLocation> OVERRIDES = new ConcurrentHashMap<>();

    private static final Set<ResourceLocation> REMOVED = ConcurrentHashMap.newKeySet();

    private static volatile List<FishingLocation> sortedCache;

    private VelvaRixData() {}

    public static void replaceSpecies(Map<ResourceLocation, FishSpecies> map) {
        SPECIES.clear();
        SPECIES.putAll(map);
        invalidate();
    }

    public static void replaceLocations(Map<ResourceLocation, FishingLocation> map) {
        DATAPACK.clear();
        DATAPACK.putAll(map);
        invalidate();
    }

    /**
     * Both collections are replaced wholesale, so an override or removal missing from the
     * arguments is dropped.
     */
    public static void applyOverrides(Map<ResourceLocation, FishingLocation> overrides, Set<ResourceLocation> removed) {
        OVERRIDES.clear();
        OVERRIDES.putAll(overrides);
        REMOVED.clear();
        REMOVED.addAll(removed);
        invalidate();
    }

    public static Optional<FishSpecies> species(ResourceLocation id) {
        if (id == null) return Optional.empty();
        return Optional.ofNullable(SPECIES.get(id));
    }

    public static Optional<FishingLocation> location(ResourceLocation id) {
        if (id == null) return Optional.empty();
        // A shard copy id resolves through its base id, so the copy follows the base's override or
        // removal and is built from the base and the copy's shard.
        if (Shards.isCopy(id)) return location(Shards.base(id)).map(base -> Shards.instance(base, Shards.shardOf(id)));

        // Overrides are checked before removals, so an id that is both overridden and removed
        // still resolves to the override.
        FishingLocation override = OVERRIDES.get(id);
        if (override != null) return Optional.of(override);

        if (REMOVED.contains(id)) return Optional.empty();
        return Optional.ofNullable(DATAPACK.get(id));
    }

    public static Collection<FishSpecies> allSpecies() {
        return SPECIES.values();
    }

    /**
     * Builds a fresh merge on each call in datapack order, and overrides replace same-id entries
     * in place or append new ones. For example, datapack a,b,c with b removed and overrides {c',
     * d} gives a, c', d.
     */
    public static Collection<FishingLocation> allLocations() {
        Map<ResourceLocation, FishingLocation> merged = new LinkedHashMap<>();
        DATAPACK.forEach((id, loc) -> { if (!REMOVED.contains(id)) merged.put(id, loc); });
        merged.putAll(OVERRIDES);
        return merged.values();
    }

    public static boolean isEdited(ResourceLocation id) {
        return OVERRIDES.containsKey(id);
    }

    public static boolean existsInDatapack(ResourceLocation id) {
        return DATAPACK.containsKey(id);
    }

    private static final Map<ResourceLocation, List<FishSpecies>> SPECIES_OF = new ConcurrentHashMap<>();

    /**
     * Each data change calls this, so no cached view outlives the maps it was built from.
     */
    private static void invalidate() {
        sortedCache = null;
        WaterTiers.forget();
        Shards.forgetInstances();
        SPECIES_OF.clear();
        Boundary.forgetLane();
    }

    public static List<FishingLocation> sortedLocations() {
        List<FishingLocation> cached = sortedCache;
        if (cached != null) return cached;
        // Sorts by ascending order with ties broken by the id's string form, so equal orders still
        // sort the same way every time.
        List<FishingLocation> built = allLocations().stream()
                .sorted(Comparator.comparingInt(FishingLocation::order).thenComparing(l -> l.id().toString()))
                .toList();
        sortedCache = built;
        return built;
    }

    public static Optional<FishingLocation> starterLocation() {
        return sortedLocations().stream().findFirst();
    }

    /**
     * Species ids with no loaded species are skipped, and the rest are ordered by rarity enum
     * position. The result is cached per location id until the next invalidate.
     */
    public static List<FishSpecies> speciesOf(FishingLocation location) {
        return SPECIES_OF.computeIfAbsent(location.id(), id -> location.fish().stream()
                .map(e -> species(e.species()).orElse(null))
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingInt(s -> s.rarity().ordinal()))
                .toList());
    }
}
