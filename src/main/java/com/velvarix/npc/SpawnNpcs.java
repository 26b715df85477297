/*
 * Saves the harbour's islanders to a JSON file and later uses that file to put them back in place.
 * save collects rows first from the level's entity list and then from the spawn dimension's entity
 * region files. Both passes share one UUID set, so each villager is written once, and each spot is
 * stored both absolute and as an offset from the anchor. staff, savedSpot and savedYaw look spots
 * up by role or by story. bringBack respawns storyless scripted villagers once per world. apply
 * queues islanders by UUID and holds their chunks loaded, and onTick keeps sweeping until every
 * one is moved or a countdown runs out, then lets the chunks go.
 */
package com.velvarix.npc;

import com.velvarix.VelvaRix;
import com.velvarix.entity.tide.IslanderEntity;
import com.velvarix.location.SpawnZone;
import com.velvarix.registry.FCEntities;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Where the harbour's villagers stand, kept in
 * {@code config/velvarix/spawn-map/harbour-npcs.json}, together with the
 * scripts of the storyless scripted ones.
 *
 * <p>{@link #save} writes the file; {@link #staff}, {@link #bringBack},
 * {@link #apply}, {@link #savedSpot} and {@link #savedYaw} read it.
 * {@code dx}/{@code dy}/{@code dz} are the offset from the harbour anchor
 * (the spawn zone's centre at sea level).
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class SpawnNpcs {

    /**
     * A relative path, so it resolves against the server process's working directory, not the
     * world folder; the same file is shared by every world run from that directory.
     */
    private static final Path FILE = Path.of("config", "velvarix", "spawn-map", "harbour-npcs.json");
    /**
     * HTML escaping is off so characters such as < or = inside the stringified script tags are
     * written literally instead of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** anchor-relative position plus the yaw the villager must look in. */
    public record Place(BlockPos offset, float yaw) {}

    /**
     * Parsed story-to-place map owned by places(); save sets it to null so the next lookup parses
     * the file again.
     */
    private static Map<String, Place> cache;
    /**
     * Modification time of the file when cache was filled; -1 matches neither a real time nor the
     * 0 used for a missing file.
     */
    private static long cacheStamp = -1;

    private SpawnNpcs() {}

    /**
     * The anchor's height is fixed at 62. With a zone centre of (100, 40) the anchor is (100, 62,
     * 40), so a villager standing at (103, 65, 38) is stored as dx 3, dy 3, dz -2.
     */
    private static BlockPos anchor() {
        return new BlockPos(SpawnZone.centreX(), 62, SpawnZone.centreZ());
    }

    /**
     * Writes position, yaw and script of every living, non-penned islander
     * in the spawn dimension into the JSON.
     *
     * <p>The loaded ones are saved first; then the entity {@code .mca} files
     * are scanned and anyone they hold that the live pass did not already
     * write is added too.
     *
     * @return how many villagers were written
     */
    public static int save(ServerLevel level) throws IOException {
        BlockPos anchor = anchor();
        JsonArray list = new JsonArray();
        // Shared with fromDisk so a villager found in the loaded pass is not added again from an
        // older on-disk copy.
        Set<UUID> seen = new HashSet<>();

        // Live, loaded world first (carries yaw + script directly).
        for (Entity e : level.m_8583_()) {
            if (!(e instanceof IslanderEntity npc) || !npc.m_6084_()) continue;
            // Recorded before the penned check, so a penned islander found here also blocks any
            // stale copy of it in the region files.
            seen.add(npc.m_20148_());
            if (npc.penned()) continue;
            JsonObject o = new JsonObject();
            NpcScript script = npc.script();
            o.addProperty("uuid", npc.m_20148_().toString());
            o.addProperty("story", script == null ? "" : script.story);
            o.addProperty("role", npc.role().name().toLowerCase(Locale.ROOT));
            o.addProperty("name", npc.m_7770_() == null ? "" : npc.m_7770_().getString());
            o.addProperty("title", npc.title());
            o.addProperty("face", npc.face());
            o.addProperty("rooted", npc.rooted());
            BlockPos at = npc.m_20183_();
            o.addProperty("dx", at.m_123341_() - anchor.m_123341_());   // anchor-relative
            o.addProperty("dy", at.m_123342_() - anchor.m_123342_());
            o.addProperty("dz", at.m_123343_() - anchor.m_123343_());
            // And absolute.
            o.addProperty("x", at.m_123341_());
            o.addProperty("y", at.m_123342_());
            o.addProperty("z", at.m_123343_());
            // Yaw is kept to one decimal: 93.47 becomes 934.7, rounds to 935, and is divided back
            // to 93.5.
            o.addProperty("yaw", Math.round(npc.m_146908_() * 10) / 10f);
            // Only storyless scripts are stored whole; villagers with a story are found again by
            // that name through places().
            if (script != null && script.story.isBlank()) o.addProperty("script", script.write().toString());
            list.add(o);
        }

        int live = list.size();
        // Appends to the same list, so the count taken just before is what separates live rows
        // from disk rows in the log line.
        fromDisk(level, anchor, seen, list);
        VelvaRix.LOGGER.info("[VelvaRix] harbour people saved: {} live, {} from the entity regions",
                live, list.size() - live);

        JsonObject root = new JsonObject();
        root.addProperty("_help", "Жители гавани для harbour.schem: dx/dy/dz: смещение от якоря спавна "
                + "(центр гавани на уровне моря), yaw: куда смотрят, x/y/z: где стояли при сохранении. "
                + "Сюжетные (story: heart:tim и др.) после вайпа встанут ровно сюда. "
                + "/fc admin npc apply переставляет живых жителей (по uuid) на dx/dy/dz из этого файла "
                + "и больше ничего в гавани не трогает.");
        root.addProperty("anchorX", anchor.m_123341_());
        root.addProperty("anchorY", anchor.m_123342_());
        root.addProperty("anchorZ", anchor.m_123343_());
        root.add("npcs", list);
        Files.createDirectories(FILE.getParent());
        Files.writeString(FILE, GSON.toJson(root), StandardCharsets.UTF_8);
        // Cleared even though the file time changes, because a rewrite within the same millisecond
        // would leave the stamp unchanged.
        cache = null;                          // the next lookup re-reads it
        return list.size();
    }

    /** Harvests every islander saved in {@code spawn/entities} the live
     *  pass did not already see — see {@link #save}. */
    private static void fromDisk(ServerLevel level, BlockPos anchor, Set<UUID> seen, JsonArray list) {
        Path dir = level.m_7654_()
                .m_129843_(LevelResource.f_78182_)
                .resolve("dimensions").resolve("velvarix").resolve("spawn").resolve("entities");
        // A world with no entity directory for the spawn dimension simply adds nothing.
        if (!Files.isDirectory(dir)) return;
        // Registry key of the islander type as text, compared with the id string stored in each
        // saved entity tag.
        String id = ForgeRegistries.ENTITY_TYPES.getKey((EntityType) FCEntities.ISLANDER.get()).toString();
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.filter(f -> f.getFileName().toString().endsWith(".mca")).toList()) {
                // A region file is named like r.-1.2.mca, which splits into four parts giving
                // region x -1 and region z 2; names of any other shape are skipped.
                String[] parts = file.getFileName().toString().split("\\.");
                if (parts.length != 4) continue;
                int rx = Integer.parseInt(parts[1]), rz = Integer.parseInt(parts[2]);
                try (RegionFile region = new RegionFile(file, dir, false)) {
                    // Each region holds 32 by 32 chunks; with rx -1 and cx 5 the chunk x is -32 +
                    // 5 = -27.
                    for (int cx = 0; cx < 32; cx++)
                        for (int cz = 0; cz < 32; cz++) {
                            ChunkPos pos = new ChunkPos(rx * 32 + cx, rz * 32 + cz);
                            if (!region.m_63682_(pos)) continue;
                            CompoundTag chunk;
                            try (DataInputStream in = region.m_63645_(pos)) {
                                // A chunk that is present but yields no stream is skipped.
                                if (in == null) continue;
                                chunk = NbtIo.m_128928_(in);
                            }
                            // 10 is the NBT compound tag type, so only compound entries of the
                            // Entities list are returned.
                            for (Tag t : chunk.m_128437_("Entities", 10)) {
                                CompoundTag e = (CompoundTag) t;
                                if (!id.equals(e.m_128461_("id")) || !e.m_128403_("UUID")) continue;
                                // add returns false for a UUID already seen, either from the live
                                // pass or from another chunk or region file read earlier.
                                if (!seen.add(e.m_128342_("UUID"))) continue;
                                if (e.m_128471_("Penned")) continue;   // penned ones are left out
                                // 6 is the NBT double type; the three doubles are x, y and z.
                                ListTag posTag = e.m_128437_("Pos", 6);
                                BlockPos at = BlockPos.m_274561_(posTag.m_128772_(0), posTag.m_128772_(1), posTag.m_128772_(2));
                                NpcScript script = e.m_128441_("Script") ? NpcScript.read(e.m_128469_("Script")) : null;
                                JsonObject o = new JsonObject();
                                o.addProperty("uuid", e.m_128342_("UUID").toString());
                                o.addProperty("story", script == null ? "" : script.story);
                                o.addProperty("role", e.m_128461_("Role"));
                                // CustomName is stored as a JSON text component.
                                String name = "";
                                if (e.m_128441_("CustomName")) {
                                    MutableComponent c = Component.Serializer.m_130701_(e.m_128461_("CustomName"));
                                    if (c != null) name = c.getString();
                                }
                                o.addProperty("name", name);
                                // The title is not read from the tag, so disk rows always carry an
                                // empty one.
                                o.addProperty("title", "");
                                o.addProperty("face", e.m_128451_("Face"));
                                o.addProperty("rooted", e.m_128471_("Rooted"));
                                o.addProperty("dx", at.m_123341_() - anchor.m_123341_());
                                o.addProperty("dy", at.m_123342_() - anchor.m_123342_());
                                o.addProperty("dz", at.m_123343_() - anchor.m_123343_());
                                o.addProperty("x", at.m_123341_());
                                o.addProperty("y", at.m_123342_());
                                o.addProperty("z", at.m_123343_());
                                // 5 is the NBT float type; the first entry of Rotation is the yaw,
                                // and an empty list gives 0.
                                ListTag rot = e.m_128437_("Rotation", 5);
                                o.addProperty("yaw", rot.isEmpty() ? 0 : Math.round(rot.m_128775_(0) * 10) / 10f);
                                // Storyless scripts are kept whole so bringBack can rebuild them.
                                if (script != null && script.story.isBlank())
                                    o.addProperty("script", script.write().toString());
                                list.add(o);
                            }
                        }
                }
            }
        } catch (Exception e) {
            // Any failure ends the whole scan; rows already appended stay in the list and are
            // still written by save.
            VelvaRix.LOGGER.warn("[VelvaRix] could not read the harbour's entity regions: {}", e.toString());
        }
    }

    /**
     * Returns the first row that has no script and no story and whose role matches
     * case-insensitively, or null when none does or the file is missing.
     */
    public static Place staff(IslanderEntity.Role role) {
        for (JsonObject o : rows()) {
            if (o.has("script")) continue;
            if (o.has("story") && !o.get("story").getAsString().isBlank()) continue;
            if (role.name().equalsIgnoreCase(o.get("role").getAsString())) return place(o);
        }
        return null;
    }

    /**
     * Turns an anchor-relative place into an absolute block position by adding the offset to the
     * current anchor.
     */
    public static BlockPos at(Place p) { return anchor().m_121955_(p.offset()); }

    public static float yaw(Place p) { return p.yaw(); }

    /**
     * A row without yaw gets 0.
     */
    private static Place place(JsonObject o) {
        return new Place(new BlockPos(o.get("dx").getAsInt(), o.get("dy").getAsInt(), o.get("dz").getAsInt()),
                o.has("yaw") ? o.get("yaw").getAsFloat() : 0f);
    }

    /**
     * A missing file gives an empty list; an unreadable one logs a warning and returns whatever
     * rows were added before the error.
     */
    private static List<JsonObject> rows() {
        List<JsonObject> out = new ArrayList<>();
        if (!Files.isRegularFile(FILE)) return out;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement el : root.getAsJsonArray("npcs")) out.add(el.getAsJsonObject());
        } catch (Exception e) {
            VelvaRix.LOGGER.warn("[VelvaRix] harbour-npcs.json unreadable: {}", e.toString());
        }
        return out;
    }

    /**
     * Rebuilds the storyless scripted villagers from the file, once per
     * world, unless the registry already holds entries in the harbour.
     */
    public static void bringBack(MinecraftServer server) {
        NpcRegistry registry = NpcRegistry.get(server);
        // The flag lives in the registry, so the rebuild runs at most once per world rather than
        // once per server start.
        if (registry.peopleImported) return;

        ServerLevel level = server.m_129880_(SpawnZone.SPAWN);
        // Returns before setting the flag, so a later call tries again once the spawn level
        // exists.
        if (level == null) return;

        // Set before the harbour check, so a world whose registry already has harbour entries is
        // also marked done and never rebuilt.
        registry.peopleImported = true;
        registry.m_77762_();

        // Harbour entries in the registry mean its villagers are already there.
        boolean harbourHasQuests = registry.entries().values().stream()
                .anyMatch(entry -> entry.dimension().equals(SpawnZone.SPAWN));
        if (harbourHasQuests) return;
        int back = 0;
        for (JsonObject o : rows()) {
            // Only rows written with a script, that is storyless scripted villagers, are
            // respawned.
            if (!o.has("script")) continue;
            try {
                CompoundTag tag = TagParser.m_129359_(o.get("script").getAsString());
                Place place = place(o);
                BlockPos at = at(place);
                level.m_46865_(at);                        // load the chunk first
                IslanderEntity npc = FCEntities.ISLANDER.get().m_20615_(level);
                if (npc == null) continue;
                // Adding 0.5 to x and z centres the villager on its block.
                npc.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, place.yaw(), 0);
                npc.m_5616_(place.yaw());                  // two different fields
                npc.setScript(NpcScript.read(tag));
                npc.setPost(at);                           // home is where it stands
                npc.m_21530_();
                // Registered and counted only when the level accepts the entity.
                if (level.m_7967_(npc)) {
                    NpcRegistry.remember(npc);
                    back++;
                }
            } catch (Exception e) {
                VelvaRix.LOGGER.warn("[VelvaRix] could not bring back a harbour villager: {}", e.toString());
            }
        }
        if (back > 0) {
            VelvaRix.LOGGER.info("[VelvaRix] {} harbour quest villager(s) brought back from harbour-npcs.json", back);
        }
    }

    /** Story name → rest spot, re-read only when the file changes on disk. */
    private static Map<String, Place> places() {
        try {
            // A missing file gives stamp 0, which also skips parsing below and caches an empty
            // map.
            long stamp = Files.isRegularFile(FILE) ? Files.getLastModifiedTime(FILE).toMillis() : 0;
            if (cache != null && stamp == cacheStamp) return cache;
            // Updated before parsing, so a file that fails to parse is cached as an empty map and
            // not read again until it is modified.
            cacheStamp = stamp;
            Map<String, Place> out = new HashMap<>();
            if (stamp > 0) {
                JsonObject root = JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement el : root.getAsJsonArray("npcs")) {
                    JsonObject o = el.getAsJsonObject();
                    String story = o.has("story") ? o.get("story").getAsString() : "";
                    if (story.isBlank()) continue;
                    // If two rows share a story name, the later row wins.
                    out.put(story, new Place(
                            new BlockPos(o.get("dx").getAsInt(), o.get("dy").getAsInt(), o.get("dz").getAsInt()),
                            o.has("yaw") ? o.get("yaw").getAsFloat() : 0f));
                }
            }
            cache = out;
        } catch (Exception e) {
            VelvaRix.LOGGER.warn("[VelvaRix] harbour-npcs.json unreadable: {}", e.toString());
            cache = Map.of();
        }
        return cache;
    }

    /**
     * Islanders still waiting to be moved by {@link #apply}, and the chunks
     * force-loaded meanwhile; the chunks are released once the sweep is done.
     */
    private static final Map<UUID, Place> PENDING = new ConcurrentHashMap<>();
    /**
     * Chunks this class asked to keep loaded; release clears them with the matching unload calls.
     */
    private static final Set<ChunkPos> FORCED = new HashSet<>();
    /**
     * Ticks left before the sweep gives up.
     */
    private static int pendingTicks;
    /**
     * Islanders moved since the last apply call; read by moved().
     */
    private static int moved;

    /**
     * Moves the living islanders listed in {@code harbour-npcs.json} (by uuid)
     * to their saved places.
     *
     * @return how many the file knows about, or -1 if the harbour is not loaded
     */
    public static int apply(MinecraftServer server) {
        ServerLevel level = server.m_129880_(SpawnZone.SPAWN);
        if (level == null) return -1;
        // Releasing earlier chunks and clearing the queue makes a new apply replace any unfinished
        // one.
        release(level);
        PENDING.clear();
        moved = 0;
        for (JsonObject o : rows()) {
            if (!o.has("uuid")) continue;
            try {
                // A UUID listed twice keeps the place from its last row.
                PENDING.put(UUID.fromString(o.get("uuid").getAsString()), place(o));
            } catch (IllegalArgumentException badUuid) {
                // A row whose uuid does not parse is skipped entirely, and its chunk is not held.
                continue;
            }
            // Force the chunk the islander was saved in so it gets loaded.
            if (o.has("x") && o.has("z")) {
                // The chunk comes from the absolute x and z; x -20 lies in chunk -2, since block
                // coordinates are floor-divided by 16.
                ChunkPos chunk = new ChunkPos(new BlockPos(o.get("x").getAsInt(), 0, o.get("z").getAsInt()));
                // The set stops the same chunk from being requested twice when several villagers
                // share it.
                if (FORCED.add(chunk)) level.m_8602_(chunk.f_45578_, chunk.f_45579_, true);
            }
        }
        // At 20 ticks a second, 300 ticks is the 15 seconds the countdown allows.
        pendingTicks = 300;     // ~15 s, then gives up
        sweep(level);
        // Villagers still pending plus those the first sweep already moved, which equals the
        // number of distinct valid UUIDs in the file.
        return PENDING.size() + moved;
    }

    /** Moves every loaded islander still pending; the others are caught on
     *  later sweeps once their chunks load. */
    private static void sweep(ServerLevel level) {
        // Nothing is pending, so the entity scan is skipped.
        if (PENDING.isEmpty()) return;
        for (Entity e : level.m_8583_()) {
            if (!(e instanceof IslanderEntity npc) || !npc.m_6084_()) continue;
            // Removing the entry means each queued villager is moved at most once even across
            // repeated sweeps.
            Place place = PENDING.remove(npc.m_20148_());
            if (place == null) continue;
            BlockPos at = at(place);
            npc.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, place.yaw(), 0);
            npc.m_5616_(place.yaw());
            // Applied along with the two yaw setters above so every stored rotation matches the
            // saved yaw.
            npc.m_5618_(place.yaw());
            npc.setPost(at);
            NpcRegistry.remember(npc);
            moved++;
        }
    }

    private static void release(ServerLevel level) {
        for (ChunkPos chunk : FORCED)
            level.m_8602_(chunk.f_45578_, chunk.f_45579_, false);
        FORCED.clear();
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent e) {
        // Returns at once when no apply is in progress.
        if (e.phase != TickEvent.Phase.END || (PENDING.isEmpty() && FORCED.isEmpty())) return;
        ServerLevel level = e.getServer().m_129880_(SpawnZone.SPAWN);
        if (level == null) return;
        // Counting down from 300, sweeps run at 290, 280 and so on down to 0; apply already ran
        // one sweep when it queued the villagers.
        if (--pendingTicks % 10 == 0) sweep(level);
        // Ends when everything is moved or the count reaches zero, warning about any villagers
        // never found, then drops the queue and the chunks.
        if (PENDING.isEmpty() || pendingTicks <= 0) {
            if (!PENDING.isEmpty()) VelvaRix.LOGGER.warn(
                    "[VelvaRix] npc apply: {} islander(s) from harbour-npcs.json not found in the harbour",
                    PENDING.size());
            VelvaRix.LOGGER.info("[VelvaRix] npc apply: {} islander(s) moved to their places", moved);
            PENDING.clear();
            release(level);                             // and let the server have its chunks back
        }
    }

    /**
     * Count from the most recent apply, including villagers moved by later tick sweeps.
     */
    public static int moved() { return moved; }

    /** Absolute spot a story villager was saved at, or {@code null}. */
    public static BlockPos savedSpot(String story) {
        // Goes through the cached story map, so repeated lookups do not parse the file again while
        // it is unchanged.
        Place place = places().get(story);
        return place == null ? null : anchor().m_121955_(place.offset());
    }

    /** Yaw a story villager was saved with, or {@code null}. */
    public static Float savedYaw(String story) {
        Place place = places().get(story);
        return place == null ? null : place.yaw();
    }

}
