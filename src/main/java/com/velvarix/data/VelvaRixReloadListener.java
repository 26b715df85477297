/*
 * Loads one datapack JSON folder through a codec and hands the results to a store as one map. Each
 * file is parsed, stamped with its resource id and collected. After all files are read, the sink
 * receives the whole map, and for both factories that replaces the previous contents.
 */
package com.velvarix.data;

import com.velvarix.VelvaRix;
import com.velvarix.fish.FishSpecies;
import com.velvarix.location.FishingLocation;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public class VelvaRixReloadListener<T> extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new Gson();

    private final Codec<T> codec;
    private final BiFunction<T, ResourceLocation, T> stamp;
    private final Consumer<Map<ResourceLocation, T>> sink;
    private final String label;

    public VelvaRixReloadListener(String folder, Codec<T> codec,
                                   BiFunction<T, ResourceLocation, T> stamp,
                                   Consumer<Map<ResourceLocation, T>> sink) {
        super(GSON, folder);
        this.codec = codec;
        this.stamp = stamp;
        this.sink = sink;
        // The folder name doubles as the log label.
        this.label = folder;
    }

    public static VelvaRixReloadListener<FishSpecies> species() {
        return new VelvaRixReloadListener<>("velvarix_fish",
                FishSpecies.CODEC, FishSpecies::withId, VelvaRixData::replaceSpecies);
    }

    public static VelvaRixReloadListener<FishingLocation> locations() {
        return new VelvaRixReloadListener<>("velvarix_locations",
                FishingLocation.CODEC, FishingLocation::withId, VelvaRixData::replaceLocations);
    }

    protected void apply(Map<ResourceLocation, JsonElement> jsons, ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, T> parsed = new HashMap<>();
        // A failed parse is logged and left out, but resultOrPartial still yields any partially
        // decoded value, which is kept.
        jsons.forEach((id, json) ->
                codec.parse(JsonOps.INSTANCE, json)
                        .resultOrPartial(err -> VelvaRix.LOGGER.error("[{}] failed to parse {}: {}", label, id, err))
                        .ifPresent(value -> parsed.put(id, stamp.apply(value, id))));

        // The sink runs even when nothing parsed, so an empty folder empties the store.
        sink.accept(parsed);
        VelvaRix.LOGGER.info("[VelvaRix] loaded {} entries from {}", parsed.size(), label);
    }

    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> jsons, ResourceManager manager, ProfilerFiller profiler) {
        apply(jsons, manager, profiler);
    }
}
