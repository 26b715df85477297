package com.velvarix.location;

import com.velvarix.VelvaRix;
import com.velvarix.data.FCDataListeners;
import com.velvarix.data.VelvaRixData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Persists location edits in the overworld's SavedData: edited or created
 * locations, and ids of datapack locations that were deleted. They are
 * applied as overrides over the datapack data.
 */
public class LocationEditor extends SavedData {

    private static final String NAME = "velvarix_location_edits";

    /** id -> edited (or created) location. */
    private final Map<ResourceLocation, FishingLocation> edits = new HashMap<>();
    /** ids of datapack locations that were deleted. */
    private final Set<ResourceLocation> removed = new HashSet<>();

    public static LocationEditor get(MinecraftServer server) {
        // The data lives on the overworld only, so every dimension shares one set of edits.
        return server.m_129783_().m_8895_()
                .m_164861_(LocationEditor::load, LocationEditor::new, NAME);
    }

    // --- queries -----------------------------------------------------------

    public boolean has(ResourceLocation id) { return edits.containsKey(id); }

    public FishingLocation edited(ResourceLocation id) { return edits.get(id); }

    /** Current value of a location: override if present, else datapack. */
    public FishingLocation snapshot(ResourceLocation id) {
        FishingLocation edited = edits.get(id);
        if (edited != null) return edited;
        return VelvaRixData.location(id).orElse(null);
    }

    // --- mutations ---------------------------------------------------------

    public void put(FishingLocation location) {
        edits.put(location.id(), location);
        // Putting a location cancels any earlier delete of the same id, so a recreated location is
        // not hidden again.
        removed.remove(location.id());
        m_77762_();
    }

    /** @return true if something was actually deleted. */
    public boolean delete(ResourceLocation id) {
        boolean hadEdit = edits.remove(id) != null;
        // A removal mark is added only for datapack locations; an edit-only location just
        // disappears from the map.
        boolean hadBase = VelvaRixData.existsInDatapack(id);
        // The mark stays until a later put clears it.
        if (hadBase) removed.add(id);
        if (hadEdit || hadBase) {
            m_77762_();
            return true;
        }
        return false;
    }

    public Map<ResourceLocation, FishingLocation> edits() { return edits; }

    public Set<ResourceLocation> removed() { return removed; }

    /** Push the edits into the live registry (does NOT resync or write disk). */
    public void apply() {
        // The live map and set are handed over as they are, not copied.
        VelvaRixData.applyOverrides(edits, removed);
    }

    /** Apply to the live registry and resync every client. */
    public void publish(MinecraftServer server) {
        apply();
        FCDataListeners.syncAll(server);
    }

    /**
     * Serialise every location in the live registry to pretty-printed JSON
     * files under the world's "velvarix_export" folder, one file per location
     * named after the path of its id.
     *
     * @return the number of files written, or -1 on failure.
     */
    public int export(MinecraftServer server) {
        Path dir = server.m_129843_(LevelResource.f_78182_).resolve("velvarix_export");
        try {
            Files.createDirectories(dir);
            int count = 0;
            for (FishingLocation location : VelvaRixData.sortedLocations()) {
                JsonElement json = FishingLocation.CODEC.encodeStart(JsonOps.INSTANCE, location)
                        .resultOrPartial(err -> VelvaRix.LOGGER.error("export failed for {}: {}", location.id(), err))
                        .orElse(null);
                if (json == null) continue;
                // The file name uses only the id's path, so ids that differ only in namespace
                // write to the same file, and the last one written wins.
                Files.writeString(dir.resolve(location.id().m_135815_() + ".json"), PRETTY.toJson(json));
                count++;
            }
            return count;
        } catch (Exception e) {
            VelvaRix.LOGGER.error("Failed to export VelvaRix locations", e);
            return -1;
        }
    }

    /** The folder {@link #export} writes into. */
    public Path exportDir(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).resolve("velvarix_export");
    }

    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();

    // --- NBT persistence ---------------------------------------------------

    public static LocationEditor load(CompoundTag tag) {
        LocationEditor data = new LocationEditor();
        ListTag list = tag.m_128437_("Edits", 10); // compound entries
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            // Each location is stored as a JSON string inside NBT so the codec's JSON form can be
            // reused; entries that fail to parse are logged and dropped.
            JsonElement json = JsonParser.parseString(entry.m_128461_("Json"));
            FishingLocation.CODEC.parse(JsonOps.INSTANCE, json)
                    .resultOrPartial(err -> VelvaRix.LOGGER.error("bad stored location: {}", err))
                    .ifPresent(loc -> data.edits.put(loc.id(), loc));
        }
        ListTag gone = tag.m_128437_("Removed", 8); // string entries
        for (int i = 0; i < gone.size(); i++) {
            data.removed.add(new ResourceLocation(gone.m_128778_(i)));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        edits.values().forEach(loc -> FishingLocation.CODEC.encodeStart(JsonOps.INSTANCE, loc)
                .result()
                .ifPresent(json -> {
                    CompoundTag entry = new CompoundTag();
                    entry.m_128359_("Json", json.toString());
                    list.add(entry);
                }));
        tag.m_128365_("Edits", list);

        ListTag gone = new ListTag();
        removed.forEach(id -> gone.add(StringTag.m_129297_(id.toString())));
        tag.m_128365_("Removed", gone);
        return tag;
    }

    /** A minimal new location to start from. */
    public static FishingLocation blank(ResourceLocation id, BlockPos anchor, int order) {
        return new FishingLocation(id,
                "location.velvarix." + id.m_135815_(),
                "location.velvarix." + id.m_135815_() + ".desc",
                1,
                order,
                anchor,
                0x4FC3F7,
                0.030f,
                0.0f,
                List.of(),
                false);
    }
}
