/*
 * Reads a gzip-compressed NBT schematic in Sponge layout from a config folder and writes its
 * blocks straight into the chunk sections of a server level. It then fills block entities from the
 * schematic's tile tags and relights the chunks it changed. read decodes the file once into a
 * Schematic: a palette, per-id stripped and skip flags, varint-decoded block ids and metadata
 * spots. paste, pasteAt and Job all consume that object. install runs the whole flow behind a
 * marker file, which mark writes only after a paste returns. save does the reverse, turning a box
 * of a level into a version 2 file that read accepts.
 */
package com.velvarix.location;

import com.velvarix.FCConfig;
import com.velvarix.VelvaRix;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Builds the harbour from whatever schematic the server operator dropped into
 * {@code config/velvarix/spawn-map}.
 *
 * <p>Pasting does not go through commands or block updates. Chunk sections are
 * written directly, block entities are filled from the schematic afterwards, and
 * touched chunks are relit.
 *
 * <p>Blocks this game does not know are substituted with a stand-in, and a
 * handful that are never wanted are pasted as air.
 */
public final class SchematicInstaller {

    /**
     * Only static members are used; no instances are made.
     */
    private SchematicInstaller() {}

    /**
     * Relative path, so Path.of resolves it against the server process's working directory.
     */
    private static final String SOURCE = "config/velvarix/spawn-map";

    /**
     * World y on which paste puts the schematic's detected or recorded sea surface row.
     */
    public static final int SEA_TOP = 62;

    /** Blocks this game does not have, mapped to one that is. */
    private static final Map<String, String> RENAMED = Map.ofEntries(
        Map.entry("minecraft:short_grass", "minecraft:grass"),
        Map.entry("minecraft:iron_chain", "minecraft:chain"),
        Map.entry("minecraft:tall_dry_grass", "minecraft:tall_grass"),
        Map.entry("minecraft:short_dry_grass", "minecraft:grass"),
        Map.entry("minecraft:bush", "minecraft:fern"),
        Map.entry("minecraft:firefly_bush", "minecraft:fern"),
        Map.entry("minecraft:leaf_litter", "minecraft:air"),
        Map.entry("minecraft:wildflowers", "minecraft:dandelion"),
        Map.entry("minecraft:pale_oak_leaves", "minecraft:birch_leaves"),
        Map.entry("minecraft:pale_oak_log", "minecraft:birch_log"),
        Map.entry("minecraft:pale_oak_wood", "minecraft:birch_wood"),
        Map.entry("minecraft:pale_oak_planks", "minecraft:birch_planks"),
        Map.entry("minecraft:pale_moss_block", "minecraft:moss_block"),
        Map.entry("minecraft:pale_moss_carpet", "minecraft:moss_carpet"),
        Map.entry("minecraft:polished_tuff", "minecraft:polished_andesite"),
        Map.entry("minecraft:tuff_bricks", "minecraft:stone_bricks"),
        Map.entry("minecraft:chiseled_tuff", "minecraft:chiseled_stone_bricks"),
        Map.entry("minecraft:copper_grate", "minecraft:iron_bars"),
        Map.entry("minecraft:copper_bulb", "minecraft:sea_lantern"),
        Map.entry("minecraft:crafter", "minecraft:crafting_table"),
        Map.entry("minecraft:trial_spawner", "minecraft:air"),
        Map.entry("minecraft:vault", "minecraft:air"),
        Map.entry("minecraft:heavy_core", "minecraft:iron_block"),
        Map.entry("minecraft:resin_block", "minecraft:orange_terracotta"),
        Map.entry("minecraft:creaking_heart", "minecraft:dark_oak_log"));

    /**
     * Palette names whose positions keep whatever the level already has there, rather than being
     * written as air.
     */
    private static final Set<String> SKIPPED = Set.of("minecraft:structure_void");

    /** Blocks that are always pasted as air. */
    private static final Set<String> STRIPPED = Set.of(
        "minecraft:spawner", "minecraft:mob_spawner", "minecraft:trial_spawner",
        "minecraft:tnt", "minecraft:command_block", "minecraft:chain_command_block",
        "minecraft:repeating_command_block", "minecraft:structure_block", "minecraft:jigsaw");

    /**
     * Picks the first regular file whose name ends in .schem, ignoring case, in sorted path order,
     * so with a.schem and b.schem present a.schem wins. Returns null when the folder is missing,
     * holds no such file, or cannot be listed.
     */
    public static Path find() {
        Path dir = Path.of(SOURCE);
        if (!Files.isDirectory(dir)) return null;
        try (Stream<Path> files = Files.list(dir)) {
            return files
                .filter(p -> Files.isRegularFile(p)
                    && p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".schem"))
                .sorted()
                .findFirst()
                .orElse(null);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** {westX, northZ, eastX, southZ} of the harbour, from the schematic's own anchor, measured once. */
    private static int[] footprint;
    /**
     * Set before the read is attempted, so a missing or failed schematic is not measured again and
     * footprint() keeps returning null.
     */
    private static boolean footprintRead;

    /**
     * Reads the schematic once and caches the rectangle; later calls return the cached array, or
     * null when no file was found or reading failed. The anchor comes from the metadata when
     * present, else from the config values, as in paste. Example: centre x 0, anchor x 20 and
     * width 41 give west 0-20 = -20 and east -20+41-1 = 20.
     */
    public static int[] footprint() {
        if (footprintRead) return footprint;
        footprintRead = true;
        Path file = find();
        if (file == null) return null;
        try {
            Schematic s = read(file);
            int originX = SpawnZone.centreX()
                - (s.anchorX >= 0 ? s.anchorX : FCConfig.COMMON.schematicAnchorX.get());
            int originZ = SpawnZone.centreZ()
                - (s.anchorZ >= 0 ? s.anchorZ : FCConfig.COMMON.schematicAnchorZ.get());
            footprint = new int[] { originX, originZ, originX + s.width - 1, originZ + s.length - 1 };
        } catch (Exception e) {
            VelvaRix.LOGGER.warn("[VelvaRix] could not measure the harbour schematic " + file, e);
        }
        return footprint;
    }

    /** Whether the schematic has already been pasted into this world. */
    public static boolean installed(MinecraftServer server) {
        // Same folder that mark writes into; only the .velvarix-schematic file is checked here.
        Path dim = server.m_129843_(LevelResource.f_78182_)
            .resolve("dimensions").resolve("velvarix").resolve("spawn");
        return java.nio.file.Files.exists(dim.resolve(".velvarix-schematic"));
    }

    /**
     * Does nothing when no schematic is found or the marker already exists.
     */
    public static void install(MinecraftServer server) {
        Path file = find();
        if (file == null) return;
        if (installed(server)) return;

        // The harbour dimension may be absent, in which case nothing is pasted and no marker is
        // written.
        ServerLevel level = server.m_129880_(SpawnZone.SPAWN);
        if (level == null) {
            VelvaRix.LOGGER.warn("[VelvaRix] no harbour dimension to paste {} into", file);
            return;
        }

        long start = System.nanoTime();
        try {
            Schematic s = read(file);
            Report r = paste(level, s);
            // Marking comes after the paste, so an exception from read or paste skips it and the
            // paste is tried again on the next start.
            mark(server, file, r);
            SpawnZone.forget();
            VelvaRix.LOGGER.info("[VelvaRix] harbour built from {}: {}x{}x{}, {} blocks, {} tiles, {} unknown block(s) substituted, {} chunk(s), {} ms",
                file.getFileName(), s.width, s.height, s.length, r.blocks, r.tiles,
                r.substituted, r.chunks.size(), (System.nanoTime() - start) / 1_000_000);
        } catch (Exception e) {
            VelvaRix.LOGGER.error("[VelvaRix] could not build the harbour from " + file, e);
        }
    }

    /**
     * Writes two text files under dimensions/velvarix/spawn, creating the folders first.
     * installed() only looks at the first, whose text records the source path and the origin taken
     * from the report.
     */
    private static void mark(MinecraftServer server, Path file, Report report) throws java.io.IOException {
        Path dim = server.m_129843_(LevelResource.f_78182_)
            .resolve("dimensions").resolve("velvarix").resolve("spawn");
        Files.createDirectories(dim);
        Files.writeString(dim.resolve(".velvarix-schematic"),
            "Harbour pasted from " + file.toAbsolutePath() + "\n"
            + "origin " + report.origin + "\n"
            + "Delete this file to paste it again on the next start.\n");
        Files.writeString(dim.resolve(".velvarix-imported"),
            "This harbour was pasted from a schematic in " + SOURCE + ".\n");
    }

    /**
     * Totals from one paste. blocks counts positions written, tiles counts block entities loaded
     * from tile data, and substituted is copied from the schematic. chunks holds each chunk that
     * took at least one block, and that set drives relighting.
     */
    public static final class Report {
        public long blocks;
        public int tiles;
        public int substituted;
        public BlockPos origin;
        public final Set<ChunkPos> chunks = new java.util.HashSet<>();
    }

    /** A schematic, decoded from disk once. */
    public static final class Schematic {
        /**
         * Sizes along x, y and z, read as unsigned 16-bit values.
         */
        public int width, height, length;
        /** Palette id to block state, air where the state cannot be read. */
        public BlockState[] palette;
        /** Palette ids that must become air (see {@link #STRIPPED}). */
        public boolean[] stripped;
        /** Palette ids left where the level already is. */
        public boolean[] skip;
        /** Read from the schematic's metadata, -1 when absent. */
        public int peak = -1;
        /** Read from the schematic's metadata. */
        public String kit = "";
        /**
         * Spots read from metadata. berth holds {x,z}, the others {x,y,z}, and each is null when
         * its keys are absent.
         */
        public int[] shore, berth, altar, yard;
        /**
         * Up to eight Spot entries; findKinds holds the matching kind string at the same index.
         */
        public final java.util.List<int[]> finds = new java.util.ArrayList<>();
        public final java.util.List<String> findKinds = new java.util.ArrayList<>();
        public int[] vaultChest, vaultGate;
        /**
         * Groups of six integers parsed from VelvaRixVaultRooms; built holds groups of four from
         * VelvaRixBuilt.
         */
        public final java.util.List<int[]> vaultRooms = new java.util.ArrayList<>();
        public final java.util.List<int[]> built = new java.util.ArrayList<>();
        /** Palette ids, x fastest, then z, then y. */
        public int[] blocks;
        /**
         * Compound tags, each carrying a relative Pos int array, matched to world positions after
         * pasting.
         */
        public java.util.List<CompoundTag> tiles = new java.util.ArrayList<>();
        /** Relative y of the water surface, -1 when unknown. */
        public int waterTop = -1;
        /**
         * Number of palette entries that did not parse as written and were replaced by a rename, a
         * bare name or air.
         */
        public int substituted;
        /** Whether air in the schematic leaves the level's blocks in place when pasted. */
        public boolean overlay;
        /**
         * Anchor offsets inside the schematic and a radius, all from metadata, -1 when absent.
         */
        public int anchorX = -1, anchorZ = -1, radius = -1;

        /**
         * Index example: width 10, length 8 and position (2,1,3) give (1*8+3)*10+2 = 112. Stripped
         * and skipped ids both come back as air here, so callers that must tell them apart use
         * skipped().
         */
        public BlockState at(int x, int y, int z) {
            int id = blocks[(y * length + z) * width + x];
            return stripped[id] || (skip != null && skip[id]) ? Blocks.f_50016_.m_49966_() : palette[id];
        }

        /**
         * True for ids whose name is in SKIPPED, which pastes leave untouched.
         */
        public boolean skipped(int x, int y, int z) {
            return skip != null && skip[blocks[(y * length + z) * width + x]];
        }
    }

    /** Reads a .schem file. */
    public static Schematic read(Path file) throws java.io.IOException {
        // The file is opened as gzip, so an uncompressed file fails here with an IOException.
        CompoundTag root;
        try (InputStream in = new GZIPInputStream(Files.newInputStream(file));
             DataInputStream data = new DataInputStream(new BufferedInputStream(in, 65536))) {
            root = NbtIo.m_128934_(data, NbtAccounter.f_128917_);
        }
        // Sponge v3 wraps the whole document in a "Schematic" compound.
        if (root.m_128425_("Schematic", 10)) root = root.m_128469_("Schematic");

        Schematic s = new Schematic();
        // Masking makes a stored short such as -1 read as 65535 instead of a negative size.
        s.width = root.m_128448_("Width") & 0xFFFF;
        s.height = root.m_128448_("Height") & 0xFFFF;
        s.length = root.m_128448_("Length") & 0xFFFF;

        // v3 keeps the palette and block data under Blocks; v2 has them at the top level.
        CompoundTag paletteTag;
        byte[] data;
        ListTag tiles;
        // Type 10 is the NBT compound type; a v3 document keeps its block data inside this
        // compound.
        if (root.m_128425_("Blocks", 10)) {
            CompoundTag blocks = root.m_128469_("Blocks");
            paletteTag = blocks.m_128469_("Palette");
            data = blocks.m_128463_("Data");
            tiles = blocks.m_128437_("BlockEntities", 10);
        } else {
            paletteTag = root.m_128469_("Palette");
            data = root.m_128463_("BlockData");
            tiles = root.m_128437_("BlockEntities", 10);
        }

        // Palette ids need not be contiguous, so the arrays are sized by the largest id. Ids with
        // no key keep the air filled in below.
        int max = 0;
        for (String key : paletteTag.m_128431_()) max = Math.max(max, paletteTag.m_128451_(key));
        s.palette = new BlockState[max + 1];
        s.stripped = new boolean[max + 1];
        s.skip = new boolean[max + 1];
        java.util.Arrays.fill(s.palette, Blocks.f_50016_.m_49966_());

        java.util.Set<String> unknown = new java.util.HashSet<>();
        for (String key : paletteTag.m_128431_()) {
            int id = paletteTag.m_128451_(key);
            // Properties in brackets are dropped from the name used for the set lookups, so
            // minecraft:spawner[x=y] is still found in STRIPPED.
            String name = key.contains("[") ? key.substring(0, key.indexOf('[')) : key;
            // Skip is checked before strip, and both leave the palette entry as the air it was
            // filled with.
            if (SKIPPED.contains(name)) { s.skip[id] = true; continue; }
            if (STRIPPED.contains(name)) { s.stripped[id] = true; continue; }

            // When a key does not parse, the fallbacks are tried in order: the renamed block with
            // the original properties, the renamed block alone, the original name without
            // properties, and finally air. Example: a failing minecraft:bush tries minecraft:fern
            // with its properties, then plain minecraft:fern.
            BlockState state = parse(key);
            if (state == null) {
                String renamed = RENAMED.get(name);
                String props = key.contains("[") ? key.substring(key.indexOf('[')) : "";
                if (renamed != null) state = parse(renamed + props);
                if (state == null && renamed != null) state = parse(renamed);
                if (state == null) state = parse(name);
                if (state == null) {
                    unknown.add(name);
                    state = Blocks.f_50016_.m_49966_();
                }
                // Counted for every fallback, including one that succeeds only by dropping the
                // properties.
                s.substituted++;
            }
            s.palette[id] = state;
        }
        // Only names that fell all the way through to air are listed, each once.
        if (!unknown.isEmpty()) {
            VelvaRix.LOGGER.warn("[VelvaRix] schematic blocks this game does not know, left as air: {}", unknown);
        }

        int volume = s.width * s.height * s.length;
        s.blocks = new int[volume];
        // Each id is a little-endian base-128 varint. Every byte gives seven low bits, and a set
        // high bit means another byte follows. Example: bytes 0x96 0x01 give 0x16 plus 1 shifted
        // left by 7, which is 22 + 128 = 150.
        int i = 0, index = 0;
        while (i < data.length && index < volume) {
            int value = 0, shift = 0;
            byte b;
            do {
                b = data[i++];
                value |= (b & 0x7F) << shift;
                shift += 7;
            } while ((b & 0x80) != 0);
            s.blocks[index++] = value;
        }
        // Fewer ids than the volume is an error; bytes left over once the volume is filled are not
        // read.
        if (index != volume) {
            throw new java.io.IOException("schematic block data is short: " + index + " of " + volume);
        }

        for (int t = 0; t < tiles.size(); t++) s.tiles.add(tiles.m_128728_(t));
        // This guess is computed first so that a VelvaRixSeaY value in the metadata overrides it.
        s.waterTop = waterTop(s);

        if (root.m_128425_("Metadata", 10)) {
            CompoundTag meta = root.m_128469_("Metadata");
            // Every metadata key below is optional; absent ones keep the Schematic defaults.
            s.overlay = meta.m_128471_("VelvaRixOverlay");
            // AnchorZ is read only when AnchorX exists, so the two are set together.
            if (meta.m_128441_("VelvaRixAnchorX")) {
                s.anchorX = meta.m_128451_("VelvaRixAnchorX");
                s.anchorZ = meta.m_128451_("VelvaRixAnchorZ");
            }
            if (meta.m_128441_("VelvaRixSeaY")) s.waterTop = meta.m_128451_("VelvaRixSeaY");
            if (meta.m_128441_("VelvaRixRadius")) s.radius = meta.m_128451_("VelvaRixRadius");
            if (meta.m_128441_("VelvaRixPeak")) s.peak = meta.m_128451_("VelvaRixPeak");
            s.kit = meta.m_128461_("VelvaRixKit");
            s.shore = spot(meta, "Shore", true);
            s.berth = spot(meta, "Berth", false);
            s.altar = spot(meta, "Altar", true);
            s.yard = spot(meta, "Yard", true);
            // Spot0 to Spot7 are read in order and reading stops at the first missing one, so a
            // gap hides every spot after it.
            for (int k = 0; k < 8; k++) {
                int[] p = spot(meta, "Spot" + k, true);
                if (p == null) break;
                s.finds.add(p);
                s.findKinds.add(meta.m_128461_("VelvaRixSpot" + k + "K"));
            }
            s.vaultChest = spot(meta, "VaultChest", true);
            s.vaultGate = spot(meta, "VaultGate", true);
            s.vaultRooms.addAll(ints(meta.m_128461_("VelvaRixVaultRooms"), 6));
            s.built.addAll(ints(meta.m_128461_("VelvaRixBuilt"), 4));
        }
        return s;
    }

    /**
     * Parses text such as "1,2,3,4;5,6,7,8" into arrays of n ints. A group with fewer than n
     * values, or a non-integer among its first n, is dropped, and values past n are ignored. Null
     * or empty text gives an empty list. Example with n 4: "1,2,3,4;5,6" yields only {1,2,3,4}.
     */
    private static java.util.List<int[]> ints(String text, int n) {
        java.util.List<int[]> out = new java.util.ArrayList<>();
        if (text == null || text.isEmpty()) return out;
        for (String part : text.split(";")) {
            String[] v = part.split(",");
            if (v.length < n) continue;
            int[] a = new int[n];
            try {
                for (int i = 0; i < n; i++) a[i] = Integer.parseInt(v[i].trim());
            } catch (NumberFormatException e) { continue; }
            out.add(a);
        }
        return out;
    }

    /** A stored spot, relative to the schematic, as {x,z} or {x,y,z}. Null where it was never measured. */
    private static int[] spot(CompoundTag meta, String name, boolean withY) {
        // Keys are built as VelvaRix + name + X/Y/Z, for example VelvaRixShoreX. A spot needs
        // both X and Z to exist. A missing Y reads as 0.
        String k = "VelvaRix" + name;
        // With withY false, two values are returned and the Y key is not read.
        if (!meta.m_128441_(k + "X") || !meta.m_128441_(k + "Z")) return null;
        return withY
            ? new int[] { meta.m_128451_(k + "X"), meta.m_128451_(k + "Y"), meta.m_128451_(k + "Z") }
            : new int[] { meta.m_128451_(k + "X"), meta.m_128451_(k + "Z") };
    }

    /** Pastes a read schematic at an anchor and sea level. Overlay schematics ignore air. */
    public static Report pasteAt(ServerLevel level, Schematic s, BlockPos anchor, int seaTop) {
        // Overlay schematics pass maskAir true, so their air never overwrites the level.
        return write(level, s, originFor(s, anchor, seaTop), s.overlay);
    }

    /** Where a schematic's west-north-lower corner sits when its anchor lands at {@code anchor} and its sea at {@code seaTop}. */
    public static BlockPos originFor(Schematic s, BlockPos anchor, int seaTop) {
        // Without metadata the anchor is the middle column, so width 31 gives 15 and origin x =
        // anchor x - 15.
        int ax = s.anchorX >= 0 ? s.anchorX : s.width / 2;
        int az = s.anchorZ >= 0 ? s.anchorZ : s.length / 2;
        int originX = anchor.m_123341_() - ax;
        int originZ = anchor.m_123343_() - az;
        // With a known sea row, that row lands on seaTop: waterTop 20 and seaTop 62 give origin y
        // 42. Otherwise the schematic is centred vertically on the anchor's y.
        int originY = s.waterTop >= 0 ? seaTop - s.waterTop : anchor.m_123342_() - s.height / 2;
        return new BlockPos(originX, originY, originZ);
    }

    /** Resumable pasting, one chunk at a time, so a whole map builds without freezing the level. */
    public static final class Job {
        final ServerLevel level;
        final Schematic s;
        final BlockPos origin;
        final boolean maskAir;
        /**
         * Chunks still to write, queued by the constructor with x in the outer loop and taken from
         * the front.
         */
        final java.util.ArrayDeque<ChunkPos> todo = new java.util.ArrayDeque<>();
        /**
         * Positions that received a block-entity state, collected by writeChunk and consumed in
         * finish.
         */
        final java.util.List<BlockPos> tilePositions = new java.util.ArrayList<>();
        final Report report = new Report();
        /** Positions to leave untouched, along with any block entity. null to overwrite everything. */
        java.util.function.LongPredicate keep;

        /** Protects positions matching {@code keep} from being overwritten. */
        public Job keeping(java.util.function.LongPredicate keep) { this.keep = keep; return this; }

        /**
         * The chunk range uses >> 4, which floors negative coordinates: origin x -20 with width 40
         * covers chunks -2 through 1.
         */
        Job(ServerLevel level, Schematic s, BlockPos origin, boolean maskAir) {
            this.level = level;
            this.s = s;
            this.origin = origin;
            this.maskAir = maskAir;
            report.substituted = s.substituted;
            report.origin = origin;
            for (int cx = origin.m_123341_() >> 4; cx <= (origin.m_123341_() + s.width - 1) >> 4; cx++)
                for (int cz = origin.m_123343_() >> 4; cz <= (origin.m_123343_() + s.length - 1) >> 4; cz++)
                    todo.add(new ChunkPos(cx, cz));
        }

        /** Pastes the next chunk; true while more remain. Tile data waits for the end. */
        boolean step() {
            // Once the queue is empty, further calls return false without doing anything.
            ChunkPos next = todo.poll();
            if (next == null) return false;
            // Each chunk is queued once, so the set grows only when this chunk took at least one
            // block.
            int before = report.chunks.size();
            writeChunk(level, s, origin, maskAir, next.f_45578_, next.f_45579_, report, tilePositions, keep);
            // A chunk that took blocks is lit and resent at once.
            if (report.chunks.size() > before) relightOne(level, next);
            // Returns false right after the last chunk is written, not one call later.
            return !todo.isEmpty();
        }

        /**
         * Writes any chunks still queued, then fills block entities. Lighting has already been
         * done per chunk in step.
         */
        Report finish() {
            while (step()) {}
            tiles(level, s, origin, tilePositions, report);
            return report;
        }

        /**
         * Number of chunks not yet written, usable for progress.
         */
        public int left() { return todo.size(); }
    }

    /**
     * Public entry for step-wise pasting, with the same origin rule as pasteAt.
     */
    public static Job job(ServerLevel level, Schematic s, BlockPos anchor, int seaTop) {
        return new Job(level, s, originFor(s, anchor, seaTop), s.overlay);
    }

    /** Pastes with the west-north-lower corner at {@code origin}, then fills tiles and relights. */
    private static Report write(ServerLevel level, Schematic s, BlockPos origin, boolean maskAir) {
        // Unlike Job, lighting happens once for all touched chunks, after the block entities are
        // filled.
        Report report = new Report();
        report.substituted = s.substituted;
        report.origin = origin;
        int originX = origin.m_123341_(), originZ = origin.m_123343_();

        List<BlockPos> tilePositions = new ArrayList<>();

        for (int cx = originX >> 4; cx <= (originX + s.width - 1) >> 4; cx++) {
            for (int cz = originZ >> 4; cz <= (originZ + s.length - 1) >> 4; cz++) {
                // No keep predicate, so every position the schematic covers may be overwritten.
                writeChunk(level, s, origin, maskAir, cx, cz, report, tilePositions, null);
            }
        }

        tiles(level, s, origin, tilePositions, report);
        relight(level, report);
        return report;
    }

    /** Writes one chunk's share of a schematic and nothing else, given an origin. */
    private static void writeChunk(ServerLevel level, Schematic s, BlockPos origin, boolean maskAir,
                                           int cx, int cz, Report report, List<BlockPos> tilePositions,
                                           java.util.function.LongPredicate keep) {
        int originX = origin.m_123341_(), originY = origin.m_123342_(), originZ = origin.m_123343_();
        // The level's upper height bound is exclusive, hence the -1.
        int minY = level.m_141937_(), maxY = level.m_151558_() - 1;
        BlockState air = Blocks.f_50016_.m_49966_();

        LevelChunk chunk = level.m_6325_(cx, cz);
        // Clips the schematic's footprint to this chunk's 16 columns. Example: origin x -20 and
        // width 40, in chunk -2 (x -32 to -17), give x0 -20 and x1 -17.
        int x0 = Math.max(cx << 4, originX), x1 = Math.min((cx << 4) + 15, originX + s.width - 1);
        int z0 = Math.max(cz << 4, originZ), z1 = Math.min((cz << 4) + 15, originZ + s.length - 1);
        boolean touched = false;

        for (int sy = 0; sy < s.height; sy++) {
            int y = originY + sy;
            // Rows outside the level's height are dropped, not shifted.
            if (y < minY || y > maxY) continue;
            LevelChunkSection section = chunk.m_183278_(chunk.m_151564_(y));
            // Masking with 15 gives the local index for negative y too: y -1 gives 15.
            int ly = y & 15;
            for (int z = z0; z <= z1; z++) {
                int sz = z - originZ;
                // rowBase subtracts originX once per row, so rowBase plus world x is the flat
                // index of the relative x.
                int rowBase = (sy * s.length + sz) * s.width - originX;
                for (int x = x0; x <= x1; x++) {
                    int id = s.blocks[rowBase + x];
                    if (s.skip != null && s.skip[id]) continue;
                    BlockState state = s.stripped[id] ? air : s.palette[id];
                    // With maskAir, air is never written. Without it, air is written only where it
                    // replaces a non-air block, so air over air is neither written nor counted.
                    if (state.m_60795_() && (maskAir || section.m_62982_(x & 15, ly, z & 15).m_60795_())) continue;
                    // With a keep predicate, any existing block entity is preserved, and the
                    // predicate receives the packed long form of the position.
                    if (keep != null && (section.m_62982_(x & 15, ly, z & 15).m_155947_()
                        || keep.test(BlockPos.m_121882_(x, y, z)))) continue;
                    // Drop the old block entity before its state is replaced.
                    if (section.m_62982_(x & 15, ly, z & 15).m_155947_()) chunk.m_8114_(new BlockPos(x, y, z));
                    section.m_62991_(x & 15, ly, z & 15, state, false);
                    touched = true;
                    report.blocks++;
                    if (state.m_155947_()) tilePositions.add(new BlockPos(x, y, z));
                }
            }
        }

        // Untouched chunks are not added to the report, keep their heightmaps and are not relit.
        if (!touched) return;
        report.chunks.add(chunk.m_7697_());
        // Sections were written directly, so the heightmaps are rebuilt.
        Heightmap.m_64256_(chunk, java.util.EnumSet.of(Heightmap.Types.WORLD_SURFACE,
            Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            Heightmap.Types.OCEAN_FLOOR));
        chunk.m_8092_(true);
    }

    /** Fills the pasted block entities from the schematic's tile data. */
    private static void tiles(ServerLevel level, Schematic s, BlockPos origin, List<BlockPos> tilePositions, Report report) {
        // Tile tags are keyed by world position, origin plus Pos. A tag without a three-element
        // Pos is ignored, and a later tag with the same Pos replaces an earlier one.
        Map<BlockPos, CompoundTag> tileData = new java.util.HashMap<>();
        for (CompoundTag tag : s.tiles) {
            int[] pos = tag.m_128465_("Pos");
            if (pos.length != 3) continue;
            tileData.put(origin.m_7918_(pos[0], pos[1], pos[2]), tag);
        }
        for (BlockPos at : tilePositions) {
            BlockState state = level.m_8055_(at);
            // The state is read again, so a position that no longer holds a block-entity state is
            // passed over.
            if (!state.m_155947_()) continue;
            LevelChunk chunk = level.m_46745_(at);
            BlockEntity existing = chunk.m_5685_(at, LevelChunk.EntityCreationType.IMMEDIATE);
            // A null here means no block entity is available at the position, so its tag is not
            // applied.
            if (existing == null) continue;
            CompoundTag tag = tileData.get(at);
            if (tag == null) continue;
            try {
                // Works on a copy, so the Schematic's own tags stay unchanged for another paste.
                // Pos and Id are schematic-only keys, and x, y and z are set to the world position
                // before loading.
                CompoundTag copy = tag.m_6426_();
                copy.m_128473_("Pos");
                copy.m_128473_("Id");
                copy.m_128405_("x", at.m_123341_());
                copy.m_128405_("y", at.m_123342_());
                copy.m_128405_("z", at.m_123343_());
                existing.m_142466_(copy);
                existing.m_6596_();
                report.tiles++;
            } catch (RuntimeException broken) {
                VelvaRix.LOGGER.debug("[VelvaRix] tile at {} could not be read: {}", at, broken.toString());
            }
        }
    }

    /** Relights a chunk the moment it has been written, and shows it. */
    private static void relightOne(ServerLevel level, ChunkPos pos) {
        // Failures are caught and logged at debug level, so one chunk's lighting does not stop a
        // running Job.
        try {
            ThreadedLevelLightEngine engine = level.m_7726_().m_7827_();
            LevelChunk chunk = level.m_6325_(pos.f_45578_, pos.f_45579_);
            // Walks every section of the chunk and hands the light engine each section's position
            // with a value taken from that section, then passes the whole chunk.
            for (int i = 0; i < chunk.m_151559_(); i++) {
                int section = chunk.m_151568_(i);
                engine.m_6191_(SectionPos.m_123196_(pos, section), chunk.m_183278_(i).m_188008_());
            }
            engine.m_9353_(chunk, false);
            // Each player listed as watching this chunk gets a fresh chunk-with-light packet, so
            // clients see blocks that were written without block updates.
            for (net.minecraft.server.level.ServerPlayer player
                    : level.m_7726_().f_8325_.m_183262_(pos, false)) {
                player.f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket(
                    chunk, level.m_5518_(), null, null));
            }
        } catch (RuntimeException lighting) {
            VelvaRix.LOGGER.debug("[VelvaRix] relight of {} failed: {}", pos, lighting.toString());
        }
    }

    /** Relights every touched chunk, then resends them to watching clients. */
    private static void relight(ServerLevel level, Report report) {
        try {
            ThreadedLevelLightEngine engine = level.m_7726_().m_7827_();

            // Light every touched chunk first.
            for (ChunkPos pos : report.chunks) {
                LevelChunk chunk = level.m_6325_(pos.f_45578_, pos.f_45579_);
                for (int i = 0; i < chunk.m_151559_(); i++) {
                    int section = chunk.m_151568_(i);
                    engine.m_6191_(SectionPos.m_123196_(pos, section), chunk.m_183278_(i).m_188008_());
                }
                engine.m_9353_(chunk, false);
            }

            // Then send each one to the players watching it.
            for (ChunkPos pos : report.chunks) {
                LevelChunk chunk = level.m_6325_(pos.f_45578_, pos.f_45579_);
                for (net.minecraft.server.level.ServerPlayer player
                        : level.m_7726_().f_8325_.m_183262_(pos, false)) {
                    player.f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket(
                        chunk, level.m_5518_(), null, null));
                }
            }
        } catch (RuntimeException lighting) {
            VelvaRix.LOGGER.warn("[VelvaRix] relight after a paste failed; it will light itself as chunks load", lighting);
        }
    }

    /**
     * Writes the area between two corners to a schematic.
     *
     * @param anchor where the spawn should be, becomes the schematic's anchor
     * @return the number of non-air blocks read
     */
    public static int save(ServerLevel level, BlockPos from, BlockPos to, BlockPos anchor,
                           boolean overlay, Path file) throws java.io.IOException {
        // Passes -1 as seaY; it is recorded only when -1 lies inside the box's y range.
        return save(level, from, to, anchor, overlay, file, -1);
    }

    /**
     * @param seaY the world y of water level in this harbour; outside the area it is not recorded
     *             and is inferred when the schematic is read
     */
    public static int save(ServerLevel level, BlockPos from, BlockPos to, BlockPos anchor,
                           boolean overlay, Path file, int seaY) throws java.io.IOException {
        // Corners may be given in any order, and the box includes both.
        int minX = Math.min(from.m_123341_(), to.m_123341_());
        int maxX = Math.max(from.m_123341_(), to.m_123341_());
        int minY = Math.min(from.m_123342_(), to.m_123342_());
        int maxY = Math.max(from.m_123342_(), to.m_123342_());
        int minZ = Math.min(from.m_123343_(), to.m_123343_());
        int maxZ = Math.max(from.m_123343_(), to.m_123343_());

        // Both ends count: x from 2 to 5 gives width 4.
        int width = maxX - minX + 1, height = maxY - minY + 1, length = maxZ - minZ + 1;

        // Insertion order keeps ids in first-seen order, and computeIfAbsent takes size() before
        // adding, so the first key gets 0, the second 1, and so on.
        Map<String, Integer> palette = new LinkedHashMap<>();
        java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream(width * height * length);
        ListTag tiles = new ListTag();
        int solid = 0;

        // Loads every chunk the box covers before any block is read.
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) level.m_6325_(cx, cz);
        }

        net.minecraft.core.BlockPos.MutableBlockPos cursor = new net.minecraft.core.BlockPos.MutableBlockPos();
        // y outermost, then z, then x innermost matches the x-fastest order that read decodes.
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    cursor.m_122178_(x, y, z);
                    BlockState state = level.m_8055_(cursor);
                    // Structure voids are saved as air.
                    if (state.m_60713_(Blocks.f_50375_)) {
                        state = Blocks.f_50016_.m_49966_();
                    }
                    String key = BlockStateParser.m_116769_(state);
                    int id = palette.computeIfAbsent(key, k -> palette.size());

                    // Varint encoding, the inverse of read: 150 is written as 0x96 then 0x01.
                    int v = id;
                    while ((v & ~0x7F) != 0) {
                        data.write((v & 0x7F) | 0x80);
                        v >>>= 7;
                    }
                    data.write(v);
                    // Counts non-air blocks after structure voids have been turned into air; this
                    // is the return value.
                    if (!state.m_60795_()) solid++;

                    if (state.m_155947_()) {
                        BlockEntity tile = level.m_7702_(cursor);
                        if (tile != null) {
                            // The block entity's world x, y and z are swapped for a Pos relative
                            // to the box's corner and an Id from the block entity type registry,
                            // the fields tiles() reads back.
                            CompoundTag tag = tile.m_187482_();
                            tag.m_128473_("x");
                            tag.m_128473_("y");
                            tag.m_128473_("z");
                            tag.m_128385_("Pos", new int[] { x - minX, y - minY, z - minZ });
                            tag.m_128359_("Id", net.minecraft.core.registries.BuiltInRegistries.f_257049_
                                .m_7981_(tile.m_58903_()).toString());
                            tiles.add(tag);
                        }
                    }
                }
            }
        }

        CompoundTag root = new CompoundTag();
        // The version 2 layout keeps Palette and BlockData at the top level, which is the branch
        // read takes when no Blocks compound exists.
        root.m_128405_("Version", 2);
        root.m_128405_("DataVersion", net.minecraft.SharedConstants.m_183709_().m_183476_().m_193006_());
        // Sizes are cast to short, and read's 0xFFFF mask reads sizes up to 65535 back correctly.
        root.m_128376_("Width", (short) width);
        root.m_128376_("Height", (short) height);
        root.m_128376_("Length", (short) length);
        root.m_128385_("Offset", new int[] { 0, 0, 0 });

        root.m_128405_("PaletteMax", palette.size());
        CompoundTag paletteTag = new CompoundTag();
        palette.forEach(paletteTag::m_128405_);
        root.m_128365_("Palette", paletteTag);
        root.m_128382_("BlockData", data.toByteArray());
        root.m_128365_("BlockEntities", tiles);

        // Of the metadata keys that read understands, only overlay, anchor and sea y are written
        // here.
        CompoundTag meta = new CompoundTag();
        meta.m_128359_("Author", "VelvaRix");
        meta.m_128359_("Name", file.getFileName().toString());
        // Whether air in the schematic should leave existing blocks alone when pasted.
        meta.m_128379_("VelvaRixOverlay", overlay);
        // Where the harbour sits, written as an offset from the built area's
        // own corner.
        meta.m_128405_("VelvaRixAnchorX", anchor.m_123341_() - minX);
        meta.m_128405_("VelvaRixAnchorZ", anchor.m_123343_() - minZ);
        // Sea y is stored relative to minY, and only when it lies inside the box; otherwise read
        // falls back to guessing it from water. Example: minY 40 and seaY 62 store 22.
        if (seaY >= minY && seaY <= maxY) meta.m_128405_("VelvaRixSeaY", seaY - minY);
        root.m_128365_("Metadata", meta);

        Files.createDirectories(file.getParent());
        try (java.io.OutputStream out = new GZIPOutputStream(Files.newOutputStream(file));
             java.io.DataOutputStream dos = new java.io.DataOutputStream(new java.io.BufferedOutputStream(out))) {
            NbtIo.m_128941_(root, dos);
        }
        return solid;
    }

    /**
     * Parses a full block-state string, properties included, against the block registry. Any parse
     * or runtime error yields null, so read can try its fallbacks.
     */
    private static BlockState parse(String text) {
        try {
            return BlockStateParser.m_245437_(
                net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_255303_(), text, false)
                .f_234748_();
        } catch (CommandSyntaxException | RuntimeException e) {
            return null;
        }
    }

    /** Sea surface of a schematic: the y the most water column tops appear at. */
    private static int waterTop(Schematic s) {
        // Samples every third column in x and z: a 10 by 10 schematic uses x and z of 0, 3, 6 and
        // 9, which is 16 columns.
        java.util.Map<Integer, Integer> votes = new java.util.HashMap<>();
        for (int z = 0; z < s.length; z += 3) {
            for (int x = 0; x < s.width; x += 3) {
                // Scans down to the first non-air block. Stripped and skipped ids read as air
                // because their palette slots keep the fill value.
                for (int y = s.height - 1; y >= 0; y--) {
                    BlockState state = s.palette[s.blocks[(y * s.length + z) * s.width + x]];
                    if (state.m_60795_()) continue;
                    // Only a column whose top block is water votes; any other top block ends the
                    // column without a vote.
                    if (state.m_60713_(Blocks.f_49990_)) votes.merge(y, 1, Integer::sum);
                    break;
                }
            }
        }
        // Strict > keeps the first maximum met in HashMap order on a tie. The result is -1 when no
        // sampled column is topped by water. Example: 12 votes at y 5 and 2 at y 6 give 5.
        int best = -1, bestVotes = 0;
        for (var e : votes.entrySet()) {
            if (e.getValue() > bestVotes) { bestVotes = e.getValue(); best = e.getKey(); }
        }
        return best;
    }

    /**
     * Pastes a schematic into the harbour at the spawn zone's centre, its sea
     * surface on {@link #SEA_TOP}, fills its block entities and relights what
     * it touched.
     */
    static Report paste(ServerLevel level, Schematic s) {
        // Uses the same clipping and row indexing as writeChunk. It differs in taking y from
        // SEA_TOP and the config, using its own air rule, taking no keep predicate and not
        // removing old block entities, and relighting without sending chunks to players.
        Report report = new Report();
        report.substituted = s.substituted;
        // Falls back to the config anchors, not to half the size as originFor does.
        int anchorX = s.anchorX >= 0 ? s.anchorX : FCConfig.COMMON.schematicAnchorX.get();
        int anchorZ = s.anchorZ >= 0 ? s.anchorZ : FCConfig.COMMON.schematicAnchorZ.get();
        int originX = SpawnZone.centreX() - anchorX;
        int originZ = SpawnZone.centreZ() - anchorZ;
        // Without a known sea surface, the bottom goes on the configured spawn y, or 42.
        int originY = s.waterTop >= 0 ? SEA_TOP - s.waterTop
            : FCConfig.COMMON.spawnY.get() > 0 ? FCConfig.COMMON.spawnY.get() : 42;
        int minY = level.m_141937_();
        int maxY = level.m_151558_() - 1;
        // An origin below the level's floor is raised to it, which moves the whole schematic up. A
        // top above the ceiling only logs a warning, and the loop drops the rows beyond it.
        if (originY < minY) originY = minY;
        if (originY + s.height - 1 > maxY) {
            VelvaRix.LOGGER.warn("[VelvaRix] schematic is {} tall from y={}; the top is clipped at {}",
                s.height, originY, maxY);
        }
        report.origin = new BlockPos(originX, originY, originZ);

        int chunkMinX = originX >> 4, chunkMaxX = (originX + s.width - 1) >> 4;
        int chunkMinZ = originZ >> 4, chunkMaxZ = (originZ + s.length - 1) >> 4;
        BlockState air = Blocks.f_50016_.m_49966_();
        List<BlockPos> tilePositions = new ArrayList<>();

        for (int cx = chunkMinX; cx <= chunkMaxX; cx++) {
            for (int cz = chunkMinZ; cz <= chunkMaxZ; cz++) {
                LevelChunk chunk = level.m_6325_(cx, cz);
                int x0 = Math.max(cx << 4, originX), x1 = Math.min((cx << 4) + 15, originX + s.width - 1);
                int z0 = Math.max(cz << 4, originZ), z1 = Math.min((cz << 4) + 15, originZ + s.length - 1);
                boolean touched = false;
                for (int sy = 0; sy < s.height; sy++) {
                    int y = originY + sy;
                    if (y < minY || y > maxY) continue;
                    LevelChunkSection section = chunk.m_183278_(chunk.m_151564_(y));
                    int ly = y & 15;
                    for (int z = z0; z <= z1; z++) {
                        int sz = z - originZ;
                        int rowBase = (sy * s.length + sz) * s.width - originX;
                        for (int x = x0; x <= x1; x++) {
                            int id = s.blocks[rowBase + x];
                            if (s.skip != null && s.skip[id]) continue;
                            // Trace of the air rule below: waterTop 20 makes rows 0 to 21 write
                            // air at every position, counting toward report.blocks even over
                            // existing air, while rows 22 and up write air only over blocks. With
                            // waterTop -1, that first range is row 0 alone.
                            BlockState state = s.stripped[id] ? air : s.palette[id];
                            // Overlay schematics never write air. Otherwise air is written up to
                            // just above the sea, and wherever it replaces a block.
                            if (state.m_60795_() && (s.overlay || sy > s.waterTop + 1
                                && section.m_62982_(x & 15, ly, z & 15).m_60795_())) continue;
                            section.m_62991_(x & 15, ly, z & 15, state, false);
                            touched = true;
                            report.blocks++;
                            if (state.m_155947_()) tilePositions.add(new BlockPos(x, y, z));
                        }
                    }
                }
                if (touched) {
                    report.chunks.add(chunk.m_7697_());
                    Heightmap.m_64256_(chunk, java.util.EnumSet.of(Heightmap.Types.WORLD_SURFACE,
                        Heightmap.Types.MOTION_BLOCKING, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        Heightmap.Types.OCEAN_FLOOR));
                    chunk.m_8092_(true);
                }
            }
        }

        // Tile fill with the same steps as tiles(), keyed by originX, originY and originZ plus
        // each tag's Pos.
        Map<BlockPos, CompoundTag> tileData = new java.util.HashMap<>();
        for (CompoundTag tag : s.tiles) {
            int[] pos = tag.m_128465_("Pos");
            if (pos.length != 3) continue;
            tileData.put(new BlockPos(originX + pos[0], originY + pos[1], originZ + pos[2]), tag);
        }
        for (BlockPos at : tilePositions) {
            BlockState state = level.m_8055_(at);
            if (!state.m_155947_()) continue;
            LevelChunk chunk = level.m_46745_(at);
            BlockEntity existing = chunk.m_5685_(at, LevelChunk.EntityCreationType.IMMEDIATE);
            if (existing == null) continue;
            CompoundTag tag = tileData.get(at);
            if (tag == null) continue;
            try {
                CompoundTag copy = tag.m_6426_();
                copy.m_128473_("Pos");
                copy.m_128473_("Id");
                copy.m_128405_("x", at.m_123341_());
                copy.m_128405_("y", at.m_123342_());
                copy.m_128405_("z", at.m_123343_());
                existing.m_142466_(copy);
                existing.m_6596_();
                report.tiles++;
            } catch (RuntimeException broken) {
                VelvaRix.LOGGER.debug("[VelvaRix] tile at {} could not be read: {}", at, broken.toString());
            }
        }

        // Lights each touched chunk; unlike relight(), no packets are sent to watching players.
        try {
            ThreadedLevelLightEngine engine = level.m_7726_().m_7827_();
            for (ChunkPos pos : report.chunks) {
                LevelChunk chunk = level.m_6325_(pos.f_45578_, pos.f_45579_);
                for (int i = 0; i < chunk.m_151559_(); i++) {
                    int section = chunk.m_151568_(i);
                    engine.m_6191_(SectionPos.m_123196_(pos, section), chunk.m_183278_(i).m_188008_());
                }
                engine.m_9353_(chunk, false);
            }
        } catch (RuntimeException lighting) {
            VelvaRix.LOGGER.warn("[VelvaRix] relight after the harbour paste failed; it will light itself as chunks load", lighting);
        }
        return report;
    }
}
