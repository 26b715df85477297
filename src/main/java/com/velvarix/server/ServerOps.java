package com.velvarix.server;

import com.velvarix.VelvaRix;
import com.velvarix.data.VelvaRixData;
import com.velvarix.economy.EmotePacks;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.LocationManager;
import com.velvarix.location.SchematicInstaller;
import com.velvarix.location.SpawnZone;
import com.velvarix.npc.SpawnNpcs;
import com.velvarix.saga.Archipelago;
import com.velvarix.saga.Occupation;
import com.velvarix.saga.TideRepel;
import com.velvarix.server.db.Database;
import com.velvarix.server.site.SiteBridge;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Admin helpers: saving the spawn into spawn-map, zip backups of the server,
 * wipes scheduled for the next start, and a short status report.
 */
public final class ServerOps {

    public enum Backup {
        ALL("all"), MAP("map"), PLAYERS("players");
        public final String id;
        Backup(String id) { this.id = id; }
        public static Backup of(String id) {
            // Matching ignores case; an unknown id gives null, which callers must check.
            for (Backup b : values()) if (b.id.equalsIgnoreCase(id)) return b;
            return null;
        }
    }

    private static final Path BACKUPS = Path.of("backups");
    private static final Path SPAWN_MAP = Path.of("config", "velvarix", "spawn-map");
    private static final Path WIPE_MARK = Path.of("config", "velvarix", "wipe-pending.txt");
    private static final int KEEP = 10;

    private static final java.time.format.DateTimeFormatter STAMP =
            java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /** Only one spawn save or backup may run at a time. */
    private static final java.util.concurrent.atomic.AtomicBoolean BUSY = new java.util.concurrent.atomic.AtomicBoolean();

    /** File name of the most recent backup this session, empty if none has run yet. */
    private static volatile String lastBackup = "";

    /** Saved-data names whose .dat and .dat_old files every wipe deletes. */
    private static final String[] PROGRESS_DATA = {
            "velvarix_islands", "velvarix_island_decor", "velvarix_island_ratings",
            "velvarix_placed", "velvarix_archipelago", "velvarix_campaign",
            "velvarix_expedition", "velvarix_skills", "velvarix_companies",
            "velvarix_corpses", "velvarix_auction", "velvarix_tournament",
            "velvarix_weekly_record", "velvarix_sea_drops", "velvarix_sea_edits",
            "velvarix_groundbait", "velvarix_vaults"};

    /** Database tables every wipe clears. */
    private static final String[] PROGRESS_TABLES = {
            "fc_player", "fc_stat", "fc_record", "fc_achievement", "fc_rating",
            "fc_island_guest", "fc_trade"};

    /** Database tables only the full wipe clears: currency, purchases, cosmetics, FishPass and ranks. */
    private static final String[] PAID_TABLES = {
            "fc_currency", "fc_ledger", "fc_boost", "fc_cosmetic", "fc_appearance",
            "fc_cape", "fc_fishpass", "fc_fishpass_kit", "fc_fishpass_hold", "fc_rank"};

    private ServerOps() {}

    /** Chat feedback: green for success, grey for information. */
    private static void ok(CommandSourceStack source, String text) {
        source.m_288197_(() -> Component.m_237113_(text).m_130940_(ChatFormatting.GREEN), true);
    }
    private static void info(CommandSourceStack source, String text) {
        source.m_288197_(() -> Component.m_237113_(text).m_130940_(ChatFormatting.GRAY), false);
    }
    private static void fail(CommandSourceStack source, String text) {
        source.m_81352_(Component.m_237113_(text));
    }

    private static Path world(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
    }

    /** Whether a save or a backup is running right now. */
    public static boolean busy() { return BUSY.get(); }

    /** File name of the latest backup this session, empty before the first one. */
    public static String lastBackup() { return lastBackup; }

    /** The kind of wipe waiting for the next start, from the first line of the mark; empty when none is. */
    public static String pendingWipe() {
        try {
            // Only the first line is the kind; the rest of the mark is left out of this check.
            return java.nio.file.Files.isRegularFile(WIPE_MARK)
                    ? java.nio.file.Files.readString(WIPE_MARK).lines().findFirst().orElse("") : "";
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Saves the spawn into {@code spawn-map}: the harbour as {@code harbour.schem}, its
     * residents as {@code harbour-npcs.json}, and copies of the spawn dimension's world
     * files and saved state. Previous versions are moved or copied into
     * {@code spawn-map/old/} with a timestamp. The live world is not changed.
     */
    public static int saveSpawn(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        ServerLevel level = SpawnZone.level(server);
        if (level == null) {
            fail(source, "Нет мира спавна, сохранять нечего.");
            return 0;
        }
        // The busy flag is taken only after the level check, so a missing spawn world never leaves
        // the flag set.
        if (!BUSY.compareAndSet(false, true)) {
            fail(source, "Уже идёт сохранение или бэкап. Подожди, пока закончится.");
            return 0;
        }
        try {
            info(source, "Сохраняю мир и снимаю спавн в схематику…");
            // Region files are written out first, so the copies taken below hold the current
            // world.
            server.m_195514_(true, true, true);   // flush the region files to disk first

            int[] box = spawnBox(level);
            net.minecraft.core.BlockPos from = new net.minecraft.core.BlockPos(box[0], box[1], box[2]);
            net.minecraft.core.BlockPos to = new net.minecraft.core.BlockPos(box[3], box[4], box[5]);
            // The anchor sits at the spawn centre at height 62, the same height given to save
            // below.
            net.minecraft.core.BlockPos anchor = new net.minecraft.core.BlockPos(
                    SpawnZone.centreX(), 62,
                    SpawnZone.centreZ());
            String stamp = java.time.LocalDateTime.now().format(STAMP);

            java.nio.file.Files.createDirectories(SPAWN_MAP.resolve("old"));

            // The harbour schematic. The current harbour.schem steps aside into old/
            // first, so it can never be mistaken for the new one.
            Path file = SPAWN_MAP.resolve("harbour.schem");
            if (java.nio.file.Files.isRegularFile(file)) {
                // The old file moves out before the new one is written; if the save then fails,
                // old/ still holds the last good copy.
                java.nio.file.Files.move(file, SPAWN_MAP.resolve("old")
                        .resolve("harbour-" + stamp + ".schem"),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            // Any other schematics in the folder are set aside too, so it holds only
            // the new one.
            try (java.util.stream.Stream<Path> others = java.nio.file.Files.list(SPAWN_MAP)) {
                // This runs after harbour.schem has been moved, so it catches only other .schem
                // files left in the folder.
                for (Path other : others.filter(p -> p.getFileName().toString()
                        .toLowerCase(java.util.Locale.ROOT).endsWith(".schem")).toList()) {
                    java.nio.file.Files.move(other,
                            SPAWN_MAP.resolve("old").resolve(stamp + "-" + other.getFileName()),
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }

            int solid = SchematicInstaller.save(level, from, to, anchor, false, file, 62);

            // The NPCs share the timestamp, so the schematic and the people who belong
            // to it pair up.
            java.nio.file.Path npcFile = SPAWN_MAP.resolve("harbour-npcs.json");
            if (java.nio.file.Files.isRegularFile(npcFile)) {
                // Copied, not moved, because SpawnNpcs.save writes its own file and the old one
                // must stay until it is replaced.
                java.nio.file.Files.copy(npcFile,
                        SPAWN_MAP.resolve("old").resolve("harbour-npcs-" + stamp + ".json"),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            int people = SpawnNpcs.save(level);

            // The spawn dimension's own world files and saved state.
            int regions = copySpawnWorld(server, stamp);

            ok(source, "Спавн сохранён на сервере: " + file.toAbsolutePath().normalize()
                    + " (" + (box[3] - box[0] + 1) + "×" + (box[4] - box[1] + 1) + "×"
                    + (box[5] - box[2] + 1) + ", блоков " + solid
                    + "). Файлов мира спавна скопировано: " + regions
                            + ": блоки, сущности (декорации, рамки, стойки, олень,"
                            + " витрины кейсов), состояние гавани (места сундуков, оленя, рыбок, табличек и топов). Жителей записано: "
                    + people + " (spawn-map/harbour-npcs.json)."
                    + " Прошлая версия в spawn-map/old. Живой мир не тронут: это копия.");
            return 1;
        } catch (Exception e) {
            VelvaRix.LOGGER.error("[VelvaRix] spawn save failed", e);
            fail(source, "Не удалось сохранить спавн: " + e.getMessage());
            return 0;
        } finally {
            // Spawn save runs fully on the calling thread, so the flag is freed here on every
            // path.
            BUSY.set(false);
        }
    }

    /**
     * The block volume to capture: the installed schematic's footprint, or the sea
     * radius around the spawn centre when no footprint is known. Vertically it runs
     * from {@code MIN_Y} (or the level's floor, if higher) to two blocks above the
     * highest surface in the area, at least 70.
     */
    private static int[] spawnBox(ServerLevel level) {
        final int MIN_Y = 22;
        int[] foot = SchematicInstaller.footprint();
        int r = SpawnZone.seaRadius();
        int x0 = foot != null ? foot[0] : SpawnZone.centreX() - r;
        int z0 = foot != null ? foot[1] : SpawnZone.centreZ() - r;
        int x1 = foot != null ? foot[2] : SpawnZone.centreX() + r;
        int z1 = foot != null ? foot[3] : SpawnZone.centreZ() + r;

        int top = 70;   // the lowest top the box may have
        // Sampling every 4th column keeps the scan cheap; a taller spike between samples may be
        // cut off by the top.
        for (int x = x0; x <= x1; x += 4) {
            for (int z = z0; z <= z1; z += 4) {
                // Loads the chunk so the heightmap read next holds real data and not an empty
                // chunk.
                level.m_6325_(x >> 4, z >> 4);
                // Plus 2 leaves headroom above the highest surface; the result never falls below
                // 70.
                top = Math.max(top, level.m_6924_(
                        net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, x, z) + 2);
            }
        }
        // The floor is 22 unless the level starts higher.
        int y0 = Math.max(level.m_141937_(), MIN_Y);
        // Capped below the build height, since the level top itself is one past the last usable Y.
        int y1 = Math.min(level.m_151558_() - 1, top);
        return new int[] {x0, y0, z0, x1, y1, z1};
    }

    /**
     * Copies the spawn dimension's region, entity and POI files, its VelvaRix saved
     * data and the world's tops, donors and holograms files into {@code spawn-map}.
     * The previous copies are set aside into {@code old/} with the timestamp.
     * Returns the number of files copied.
     */
    private static int copySpawnWorld(MinecraftServer server, String stamp) throws IOException {
        Path dim = world(server).resolve("dimensions").resolve("velvarix").resolve("spawn");
        int n = 0;
        // Region, entity and POI files of the spawn dimension.
        for (String part : new String[] {"region", "entities", "poi"}) {
            n += copyFolder(dim.resolve(part), SPAWN_MAP.resolve(part), stamp, ".mca");
        }
        // The saved state. The whole folder of the last save steps aside first, so a
        // file the new save does not write cannot ride along from the old one.
        Path state = SPAWN_MAP.resolve("state");
        if (java.nio.file.Files.isDirectory(state)) {
            Path old = SPAWN_MAP.resolve("old").resolve("state-" + stamp);
            java.nio.file.Files.createDirectories(old.getParent());
            // The whole state folder moves, so files from the last save cannot mix with the new
            // ones.
            java.nio.file.Files.move(state, old, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // A null stamp skips the set-aside inside copyFolder, since the parent state folder was
        // already moved.
        n += copyFolder(dim.resolve("data"), state.resolve("spawn-data"), null, ".dat");
        // World-level files: the tops, the donors and the holograms.
        Path root = world(server);
        // Made ahead because one of the names below holds a data/ subfolder that Files.copy will
        // not create.
        java.nio.file.Files.createDirectories(state.resolve("world").resolve("data"));
        for (String name : new String[] {"velvarix-tops.txt", "velvarix-donors.txt",
                "data/velvarix_holograms.dat"}) {
            Path from = root.resolve(name);
            if (java.nio.file.Files.isRegularFile(from)) {
                java.nio.file.Files.copy(from, state.resolve("world").resolve(name),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                n++;
            }
        }
        return n;
    }

    /**
     * Copies the files with the given suffix from one folder into another, first moving
     * the existing target folder into {@code old/} when a stamp is given.
     */
    private static int copyFolder(Path live, Path target, String stamp, String suffix)
            throws IOException {
        if (!java.nio.file.Files.isDirectory(live)) return 0;
        // Without a stamp an existing target is written into as it stands, with same-named files
        // replaced.
        if (stamp != null && java.nio.file.Files.isDirectory(target)) {
            Path old = SPAWN_MAP.resolve("old").resolve(target.getFileName() + "-" + stamp);
            java.nio.file.Files.createDirectories(old.getParent());
            java.nio.file.Files.move(target, old, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        java.nio.file.Files.createDirectories(target);
        int n = 0;
        try (java.util.stream.Stream<Path> files = java.nio.file.Files.list(live)) {
            // Of the .dat files only VelvaRix's own are taken.
            for (Path f : files.filter(p -> java.nio.file.Files.isRegularFile(p)
                            && p.toString().endsWith(suffix)
                            && (!suffix.equals(".dat")
                                    || p.getFileName().toString().startsWith("velvarix")))
                    .toList()) {
                java.nio.file.Files.copy(f, target.resolve(f.getFileName()),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                n++;
            }
        }
        return n;
    }

    /**
     * Saves the world and packs it to a zip off-thread (with an SQLite {@code VACUUM INTO}
     * snapshot of the database, when there is one). World saving is off while the pack
     * runs. Admins are told when the archive is ready.
     */
    public static int backup(CommandSourceStack source, Backup kind) {
        MinecraftServer server = source.m_81377_();
        // BUSY is set here and cleared only in reenable, after the background pack ends, not when
        // this method returns.
        if (!BUSY.compareAndSet(false, true)) {
            fail(source, "Уже идёт сохранение или бэкап. Подожди, пока закончится.");
            return 0;
        }
        info(source, "Бэкап «" + title(kind) + "»: сохраняю мир, потом упаковываю в фоне. Игра не остановится.");
        server.m_195514_(true, true, true);   // flush the region files first
        // Turn world saving off while the pack runs, so no file is rewritten mid-copy.
        for (ServerLevel level : server.m_129785_()) level.f_8564_ = true;
        Path world = world(server);
        Path zip = BACKUPS.resolve("velvarix-" + kind.id + "-"
                + java.time.LocalDateTime.now().format(STAMP) + ".zip").toAbsolutePath();

        // The database snapshot finishes first and the packing then runs on the common pool, so
        // neither blocks the server thread. A failed snapshot arrives as null through
        // exceptionally, so the backup still runs without the database.
        snapshotDb(world).whenComplete((db, dbError) -> CompletableFuture.runAsync(() -> {
            try {
                java.nio.file.Files.createDirectories(BACKUPS);
                Map<Path, String> entries = entries(kind, world, db);
                long size = pack(zip, entries);
                prune(kind);
                lastBackup = zip.getFileName().toString();
                // Saving is switched back on and chat feedback is sent on the server thread,
                // because level fields and command sources belong to that thread.
                server.execute(() -> {
                    reenable(server);
                    ok(source, "Бэкап готов: " + zip + " (" + (size / (1024 * 1024))
                            + " МБ, файлов " + entries.size() + ").");
                });
            } catch (Exception e) {
                VelvaRix.LOGGER.error("[VelvaRix] backup failed", e);
                server.execute(() -> {
                    reenable(server);
                    fail(source, "Бэкап не получился: " + e.getMessage());
                });
            } finally {
                // The snapshot file is always removed, whether the pack worked or not, so the next
                // backup does not find a stale copy in the world folder.
                if (db != null) try { java.nio.file.Files.deleteIfExists(db); } catch (IOException ignored) {}
            }
        }));
        return 1;
    }

    /** Turns world saving back on and frees the busy flag once the backup is done or failed. */
    private static void reenable(MinecraftServer server) {
        for (ServerLevel level : server.m_129785_()) level.f_8564_ = false;
        BUSY.set(false);
    }

    private static String title(Backup kind) {
        return switch (kind) {
            case ALL -> "весь сервер";
            case MAP -> "карта, жители и настройки";
            case PLAYERS -> "игроки и их острова";
        };
    }

    /** Produces a consistent SQLite snapshot next to the world, or null when there is none or it failed. */
    private static CompletableFuture<Path> snapshotDb(Path world) {
        // Only SQLite can be snapshotted this way; other dialects and a closed database give null,
        // and no database file goes into the zip.
        if (!Database.isOpen() || Database.get().dialect() != com.velvarix.server.db.Dialect.SQLITE) {
            return CompletableFuture.completedFuture(null);
        }
        Path out = world.resolve("velvarix").resolve("backup-snapshot.db");
        return Database.get().read(connection -> {
            // VACUUM INTO fails when the target exists, so a leftover snapshot is removed first;
            // the IOException is wrapped because the callback may only throw SQLException.
            try { java.nio.file.Files.deleteIfExists(out); } catch (IOException e) { throw new java.sql.SQLException(e); }
            try (java.sql.Statement st = connection.createStatement()) {
                // The path goes inside an SQL string literal, so each single quote is doubled; a
                // folder name with an apostrophe would otherwise break the statement.
                st.execute("VACUUM INTO '" + out.toString().replace("'", "''") + "'");
            }
            return out;
        }).exceptionally(e -> null);
    }

    /** What goes into each kind of backup, as file on disk to zip entry name. */
    private static Map<Path, String> entries(Backup kind, Path world, Path db) throws IOException {
        // A LinkedHashMap keeps the order of adding, so zip entries follow it, and a path added
        // twice by overlapping trees is packed only once.
        Map<Path, String> out = new java.util.LinkedHashMap<>();
        // Config and server files sit beside the world folder; when the world has no parent, the
        // working directory is used as the root.
        Path root = world.getParent() == null ? Path.of(".").toAbsolutePath() : world.getParent();
        String w = world.getFileName().toString();
        switch (kind) {
            case ALL -> {
                addTree(out, world, w, p -> !p.getFileName().toString().equals("session.lock")
                        && !p.toString().contains("velvarix.db")        // taken as a snapshot instead
                        && !p.getFileName().toString().equals("backup-snapshot.db"));
                addTree(out, root.resolve("config").resolve("velvarix"), "config/velvarix", p -> true);
                addTree(out, root.resolve("config").resolve("fishemotes"), "config/fishemotes", p -> true);
                addTree(out, root.resolve("fishemotes"), "fishemotes", p -> true);
                for (String f : new String[] {"server.properties", "ops.json", "whitelist.json",
                        "banned-players.json", "banned-ips.json"}) {
                    Path file = root.resolve(f);
                    if (java.nio.file.Files.isRegularFile(file)) out.put(file, f);
                }
            }
            case MAP -> {
                addTree(out, world.resolve("dimensions").resolve("velvarix").resolve("spawn"),
                        w + "/dimensions/velvarix/spawn", p -> !p.toString().contains("velvarix.db"));
                addData(out, world, w);               // every data/*.dat file of the world
                addTree(out, root.resolve("config").resolve("velvarix"), "config/velvarix", p -> true);
            }
            case PLAYERS -> {
                addTree(out, world.resolve("playerdata"), w + "/playerdata", p -> true);
                addTree(out, world.resolve("advancements"), w + "/advancements", p -> true);
                addTree(out, world.resolve("stats"), w + "/stats", p -> true);
                addTree(out, world.resolve("dimensions")
                        .resolve("velvarix").resolve("islands"), w + "/dimensions/velvarix/islands", p -> true);
                addData(out, world, w);
            }
        }
        // The snapshot enters the zip under the live database's name, so unpacking a backup puts
        // it back where the server reads it.
        if (db != null && java.nio.file.Files.isRegularFile(db)) out.put(db, w + "/velvarix/velvarix.db");
        return out;
    }

    /** Adds every .dat file that lies in a folder named data anywhere in the world. */
    private static void addData(Map<Path, String> out, Path world, String w) throws IOException {
        if (!java.nio.file.Files.isDirectory(world)) return;
        try (java.util.stream.Stream<Path> all = java.nio.file.Files.walk(world)) {
            for (Path p : all.filter(java.nio.file.Files::isRegularFile).toList()) {
                // Only files whose direct parent is named data count, so .dat files elsewhere,
                // such as playerdata, are left out.
                if (p.getParent() != null && p.getParent().getFileName().toString().equals("data")
                        && p.toString().endsWith(".dat")) {
                    out.put(p, w + "/" + world.relativize(p).toString().replace('\\', '/'));
                }
            }
        }
    }

    private static void addTree(Map<Path, String> out, Path dir, String prefix, java.util.function.Predicate<Path> keep)
            throws IOException {
        if (!java.nio.file.Files.exists(dir)) return;
        // A plain file given as dir goes in as one entry under the prefix itself.
        if (java.nio.file.Files.isRegularFile(dir)) { out.put(dir, prefix); return; }
        try (java.util.stream.Stream<Path> all = java.nio.file.Files.walk(dir)) {
            for (Path p : all.filter(java.nio.file.Files::isRegularFile).filter(keep).toList()) {
                out.put(p, prefix + "/" + dir.relativize(p).toString().replace('\\', '/'));
            }
        }
    }

    /** Writes the archive to a .part file first and renames it at the end, so a half written zip never looks finished. */
    private static long pack(Path zip, Map<Path, String> entries) throws IOException {
        // The .part name sits in the same folder as the final zip, so the move at the end is a
        // rename inside one directory.
        Path part = zip.resolveSibling(zip.getFileName() + ".part");
        try (OutputStream raw = java.nio.file.Files.newOutputStream(part);
             ZipOutputStream out = new ZipOutputStream(new java.io.BufferedOutputStream(raw, 64 * 1024))) {
            out.setLevel(5);
            for (var e : entries.entrySet()) {
                try {
                    out.putNextEntry(new ZipEntry(e.getValue()));
                    java.nio.file.Files.copy(e.getKey(), out);
                    out.closeEntry();
                } catch (java.nio.file.NoSuchFileException gone) {
                    // The entry was already opened, so it is closed and stays in the archive as an
                    // empty or partial file instead of failing the backup.
                    out.closeEntry();   // a file that vanished mid pack is skipped, not fatal
                }
            }
        }
        java.nio.file.Files.move(part, zip, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return java.nio.file.Files.size(zip);
    }

    /** Deletes the oldest backups of this kind past {@link #KEEP}. */
    private static void prune(Backup kind) throws IOException {
        List<Path> mine = new ArrayList<>();
        try (java.util.stream.Stream<Path> files = java.nio.file.Files.list(BACKUPS)) {
            // The kind id is in the prefix, so pruning one kind never touches another; prewipe
            // archives match no Backup id and are never pruned.
            files.filter(p -> p.getFileName().toString().startsWith("velvarix-" + kind.id + "-")
                    && p.toString().endsWith(".zip")).forEach(mine::add);
        }
        // The timestamp pattern yyyyMMdd-HHmmss is fixed width, so plain string order is time
        // order, e.g. 20240105-093000 before 20240105-101500.
        mine.sort(java.util.Comparator.comparing(Path::toString));   // names sort by timestamp
        // With 12 matching backups and KEEP 10, the first two, i.e. the oldest, are deleted; with
        // 10 or fewer the loop does nothing.
        for (int i = 0; i < mine.size() - KEEP; i++) java.nio.file.Files.deleteIfExists(mine.get(i));
    }

    /** Lists the newest backups so an admin can pick one to restore. */
    public static int listBackups(CommandSourceStack source) {
        if (!java.nio.file.Files.isDirectory(BACKUPS)) {
            info(source, "Бэкапов ещё нет. Папка: " + BACKUPS.toAbsolutePath());
            return 0;
        }
        List<Path> all = new ArrayList<>();
        try (java.util.stream.Stream<Path> files = java.nio.file.Files.list(BACKUPS)) {
            files.filter(p -> p.toString().endsWith(".zip")).forEach(all::add);
        } catch (IOException e) {
            fail(source, "Не прочитать папку бэкапов: " + e.getMessage());
            return 0;
        }
        // Reversed so the newest come first and the limit of 15 below shows the latest ones.
        all.sort(java.util.Comparator.comparing(Path::toString).reversed());

        info(source, "Бэкапы (" + all.size() + ") в " + BACKUPS.toAbsolutePath() + ":");
        for (Path p : all.stream().limit(15).toList()) {
            long size = 0; try { size = java.nio.file.Files.size(p); } catch (IOException ignored) {}
            info(source, " • " + p.getFileName() + " - " + (size / (1024 * 1024)) + " МБ");
        }
        info(source, "Вернуть бэкап: останови сервер, распакуй архив в папку сервера с заменой файлов, запусти снова.");
        return all.size();
    }

    /**
     * Schedules a wipe. Without confirmation it only explains what the wipe takes.
     * Confirmed, it writes the wipe mark, warns everyone, and after 10 seconds kicks
     * all players and stops the server; the wipe itself runs on the next start.
     * A {@code full} wipe also takes the paid goods and the operators.
     */
    public static int wipeServer(CommandSourceStack source, boolean full, boolean confirmed) {
        MinecraftServer server = source.m_81377_();
        if (!confirmed) {
            info(source, full
                    ? "Полный вайп: у ВСЕХ игроков пропадут вещи, прогресс, острова, кланы, аукцион, монеты, а также фишеры, косметика, бусты, FishPass, ранги, привилегии, админки и опки (ops). Баны остаются."
                    : "Вайп сервера (новый сезон): у всех игроков пропадут вещи, прогресс, острова и кланы. Фишеры, косметика, бусты, FishPass, ранги и питомцы останутся.");
            info(source, "Спавн, жители, настройки и острова-локации не трогаются. Перед вайпом сам собой делается полный бэкап.");
            info(source, "Сервер кикнет всех и выключится; вайп выполнится при следующем запуске. Подтвердить: /velvarix admin wipe " + (full ? "full" : "server") + " confirm");
            return 0;
        }
        try {
            java.nio.file.Files.createDirectories(WIPE_MARK.getParent());
            String by = source.m_81368_();
            java.nio.file.Files.writeString(WIPE_MARK,
                    (full ? "full" : "server") + "\n" + by + "\n" + java.time.LocalDateTime.now() + "\n");
        } catch (IOException e) {
            fail(source, "Не удалось записать задание вайпа: " + e.getMessage());
            return 0;
        }

        Component bye = Component.m_237113_(full
                ? "Полный вайп сервера. Зайди через пару минут, всё начнётся заново."
                : "Новый сезон: сервер обнуляется. Зайди через пару минут.");
        server.m_6846_().m_240416_(Component.m_237113_("Сервер уходит на вайп через 10 секунд.")
                .m_130940_(ChatFormatting.RED), false);
        ok(source, "Вайп назначен. Через 10 секунд сервер кикнет всех и выключится. "
                + "Запусти его снова, и вайп пройдёт при старте.");

        // Only the mark is written now; the wipe runs on the next start.
        CompletableFuture.delayedExecutor(10L, TimeUnit.SECONDS).execute(() -> server.execute(() -> {
            // The player list is copied, since disconnecting players changes the live list during
            // the loop.
            for (ServerPlayer player : new java.util.ArrayList<>(server.m_6846_().m_11314_())) {
                player.f_8906_.m_9942_(bye);
            }
            // Stops without waiting for the server thread; the wipe itself runs on the next start
            // through runPendingWipe.
            server.m_7570_(false);
        }));
        return 1;
    }

    /**
     * Runs the pending wipe at start. A full backup is made first; if it fails, the
     * wipe is cancelled and nothing is deleted. Then the player files, the islands
     * dimension, the VelvaRix progress data and the progress tables are cleared.
     * A full wipe also clears the paid tables and removes the operators.
     */
    public static void runPendingWipe(net.minecraft.server.MinecraftServer server) {
        String kind = pendingWipe();
        if (kind.isEmpty()) return;
        boolean full = kind.equals("full");
        Path world = world(server);
        VelvaRix.LOGGER.warn("[VelvaRix] pending {} wipe: backing up, then clearing player progress", kind);

        // 1. Saving first. A server that could not save the old season must not erase it.
        try {
            // join blocks startup until the snapshot is done, so the backup holds the database as
            // it was before the wipe.
            Path db = snapshotDb(world).join();
            if (db == null && Database.isOpen()
                    && Database.get().dialect() == com.velvarix.server.db.Dialect.SQLITE) {
                throw new IOException("database snapshot failed");
            }
            java.nio.file.Files.createDirectories(BACKUPS);
            Path zip = BACKUPS.resolve("velvarix-prewipe-"
                    + java.time.LocalDateTime.now().format(STAMP) + ".zip").toAbsolutePath();
            pack(zip, entries(Backup.ALL, world, db));
            if (db != null) java.nio.file.Files.deleteIfExists(db);
            VelvaRix.LOGGER.warn("[VelvaRix] pre-wipe backup: {}", zip);
        } catch (Exception e) {
            VelvaRix.LOGGER.error("[VelvaRix] pre-wipe backup failed - the wipe is cancelled, nothing was deleted", e);
            try {
                // Renaming the mark keeps the next start from trying the wipe again, and leaves a
                // trace that it failed.
                java.nio.file.Files.move(WIPE_MARK, WIPE_MARK.resolveSibling("wipe-failed.txt"),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {}
            return;
        }

        // 2. On a season wipe each player's pets are remembered before their files go.
        List<UUID> players = knownPlayers(world);
        if (!full) {
            for (UUID uuid : players) {
                // One player's failure is logged and skipped, so it cannot stop the rest of the
                // wipe.
                try { WipeKeep.remember(server, uuid); }
                catch (RuntimeException e) {
                    VelvaRix.LOGGER.warn("[VelvaRix] could not keep pets of {}", uuid, e);
                }
            }
        }

        // 3. Player files and the islands dimension.
        int files = 0;
        for (String dir : new String[] {"playerdata", "advancements", "stats"}) {
            files += deleteTree(world.resolve(dir), false);
        }
        // The islands dimension folder itself goes; playerdata, advancements and stats are kept as
        // empty folders.
        files += deleteTree(world.resolve("dimensions").resolve("velvarix").resolve("islands"), true);

        // 4. The VelvaRix progress saved data, wherever it lies in the world.
        try (java.util.stream.Stream<Path> all = java.nio.file.Files.walk(world)) {
            for (Path p : all.filter(java.nio.file.Files::isRegularFile).toList()) {
                String name = p.getFileName().toString();
                for (String data : PROGRESS_DATA) {
                    // Both the current .dat and the .dat_old backup go, since the game may load
                    // the old one when the current is missing.
                    if (name.equals(data + ".dat") || name.equals(data + ".dat_old")) {
                        try { java.nio.file.Files.deleteIfExists(p); files++; }
                        catch (IOException e) {
                            VelvaRix.LOGGER.warn("[VelvaRix] could not delete {}", p, e);
                        }
                    }
                }
            }
        } catch (IOException e) {
            VelvaRix.LOGGER.warn("[VelvaRix] could not scan the world for saved data", e);
        }
        if (full) {
            // a full wipe keeps nothing over
            try { java.nio.file.Files.deleteIfExists(world.resolve("velvarix-wipe-keep.txt")); }
            catch (IOException ignored) {}
        }

        // 5. The database tables, in one transaction. A server without a database has no such tables and that is fine.
        int rows = 0;
        if (com.velvarix.server.db.Database.isOpen()) {
            java.util.List<String> tables = new java.util.ArrayList<>(java.util.List.of(PROGRESS_TABLES));
            if (full) tables.addAll(java.util.List.of(PAID_TABLES));
            // The lambda cannot assign a local, so the count lives in a one-element array.
            int[] count = {0};
            com.velvarix.server.db.Database.get().transaction(connection -> {
                for (String table : tables) {
                    // A table name cannot be a bind parameter, so it is joined in; these names
                    // come only from the fixed arrays above.
                    try (java.sql.PreparedStatement ps = connection.prepareStatement("DELETE FROM " + table)) {
                        count[0] += ps.executeUpdate();
                    } catch (java.sql.SQLException missing) {
                        // a missing table is skipped, not fatal
                        VelvaRix.LOGGER.warn("[VelvaRix] wipe: table {} skipped ({})", table, missing.getMessage());
                    }
                }
                return null;
            }).join();
            rows = count[0];
        }

        // 6. Only a full wipe removes the operators.
        if (full) {
            net.minecraft.server.players.ServerOpList ops = server.m_6846_().m_11307_();
            int removed = 0;
            // An op with no cached profile cannot be looked up by name and stays in the list.
            for (String name : ops.m_5875_()) {
                java.util.Optional<com.mojang.authlib.GameProfile> profile =
                        server.m_129927_().m_10996_(name);
                if (profile.isPresent()) {
                    server.m_6846_().m_5750_(profile.get());
                    removed++;
                }
            }
            VelvaRix.LOGGER.warn("[VelvaRix] full wipe: {} operator(s) removed", removed);
        }

        // 7. Every wiped player is marked, so the guide starts over on their next join.
        for (UUID uuid : players) GuideReset.markWiped(server, uuid);

        VelvaRix.LOGGER.warn("[VelvaRix] {} wipe done: {} file(s), {} database row(s), {} player(s)",
                kind, files, rows, players.size());

        // 8. The mark is rewritten as started, with the wiped players; finishPendingWipe moves it away.
        try {
            // The first line stays the kind, so pendingWipe still reports it and finishPendingWipe
            // runs after startup.
            java.nio.file.Files.writeString(WIPE_MARK, kind + "\nstarted\n" + java.time.LocalDateTime.now()
                    + "\n" + String.join(",", players.stream().map(UUID::toString).toList()) + "\n");
        } catch (IOException ignored) {}
    }

    /**
     * Finishes the pending wipe once the server is up: resets the archipelago and lets
     * every fishing location be occupied anew. A full wipe also wipes the players on the
     * site and the emote grants. The wipe mark is then moved aside.
     */
    public static void finishPendingWipe(MinecraftServer server) {
        String kind = pendingWipe();
        if (kind.isEmpty()) return;
        // Runs after the server is up, since the archipelago and the ocean level are only
        // reachable then.
        Archipelago.get(server).resetAll();
        ServerLevel ocean = server.m_129880_(LocationManager.OCEAN);
        for (FishingLocation location : VelvaRixData.allLocations()) {
            TideRepel.forget(location.id());
            // With no ocean level TideRepel is still cleared, but no location is occupied.
            if (ocean != null) Occupation.occupy(ocean, location);
        }
        if (kind.equals("full")) {
            for (String name : knownNames(server)) SiteBridge.wipeOnSite(name);
            try {
                java.nio.file.Files.deleteIfExists(server.m_6237_().toPath().resolve("fishemotes").resolve("grants.json"));
            } catch (IOException e) {
                VelvaRix.LOGGER.warn("[VelvaRix] full wipe: could not delete emote grants", e);
            }
            if (EmotePacks.available(server)) {
                // Runs as the server's own source at permission level 4, so the reload needs no
                // player.
                server.m_129892_().m_230957_(server.m_129893_().m_81324_().m_81325_(4), "emotes reload");
            }
        }
        try {
            // The mark gets a timestamped name, so pendingWipe finds nothing and the wipe does not
            // run twice.
            java.nio.file.Files.move(WIPE_MARK, WIPE_MARK.resolveSibling("wipe-done-"
                    + java.time.LocalDateTime.now().format(STAMP) + ".txt"),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            VelvaRix.LOGGER.warn("[VelvaRix] could not clear the wipe mark", e);
        }
        VelvaRix.LOGGER.warn("[VelvaRix] {} wipe finished, the server is open", kind);
    }

    /** Every player with a file in playerdata. */
    private static List<UUID> knownPlayers(Path world) {
        List<UUID> out = new ArrayList<>();
        Path dir = world.resolve("playerdata");
        if (!java.nio.file.Files.isDirectory(dir)) return out;
        try (java.util.stream.Stream<Path> files = java.nio.file.Files.list(dir)) {
            for (Path p : files.toList()) {
                String n = p.getFileName().toString();
                if (!n.endsWith(".dat")) continue;
                // Strips ".dat", 4 characters; names that are not a UUID are skipped.
                try { out.add(UUID.fromString(n.substring(0, n.length() - 4))); }
                catch (IllegalArgumentException ignored) { /* not named after a player */ }
            }
        } catch (IOException ignored) {}
        return out;
    }

    /** The names of every player in usercache.json. */
    private static List<String> knownNames(MinecraftServer server) {
        List<String> out = new ArrayList<>();
        // Read from the working directory, not from the world folder.
        Path cache = Path.of("usercache.json");
        if (!java.nio.file.Files.isRegularFile(cache)) return out;
        try {
            com.google.gson.JsonArray array = com.google.gson.JsonParser
                    .parseString(java.nio.file.Files.readString(cache)).getAsJsonArray();
            for (var element : array) {
                var name = element.getAsJsonObject().get("name");
                if (name != null) out.add(name.getAsString());
            }
        } catch (Exception e) {
            VelvaRix.LOGGER.warn("[VelvaRix] could not read usercache.json", e);
        }
        return out;
    }

    /** How many files were deleted. The folder is taken away entirely ({@code dropDir}) or kept empty. */
    private static int deleteTree(Path dir, boolean dropDir) {
        if (!java.nio.file.Files.exists(dir)) return 0;
        final int[] n = {0};
        try (java.util.stream.Stream<Path> all = java.nio.file.Files.walk(dir)) {
            // depth first: inner files before the folder holding them
            for (Path p : all.sorted(java.util.Comparator.reverseOrder()).toList()) {
                // With dropDir false the root is skipped, leaving the folder in place but empty.
                if (!dropDir && p.equals(dir)) continue;
                try {
                    java.nio.file.Files.deleteIfExists(p);
                    // Only files are counted, checked after deletion; a removed folder no longer
                    // exists and is not counted.
                    if (!java.nio.file.Files.isDirectory(p)) n[0]++;
                } catch (IOException e) {
                    VelvaRix.LOGGER.warn("[VelvaRix] could not delete {}", p, e);
                }
            }
        } catch (IOException e) {
            VelvaRix.LOGGER.warn("[VelvaRix] could not walk {}", dir, e);
        }
        return n[0];
    }

    // -- server TPS and health ----------------------------------------------------------------------------------------------------------------------
    // The server records how long each recent tick took, so TPS is derived from that.

    /** The status lines an admin reads: TPS, players, memory, database, last backup, pending wipe. */
    public static List<String> status(MinecraftServer server) {
        List<String> out = new ArrayList<>();
        // stays 0 when no tick times are recorded
        double mspt = 0;
        long[] times = server.f_129748_;
        if (times != null && times.length > 0) {
            long sum = 0;
            for (long t : times) sum += t;
            // The tick times are in nanoseconds, so dividing by 1,000,000 gives milliseconds; e.g.
            // 25,000,000 ns averages to 25 ms.
            mspt = (sum / (double) times.length) / 1_000_000.0;
        }
        // 1000 / mspt gives ticks per second, capped at 20; 25 ms gives 40 and shows as 20, 100 ms
        // gives 10.
        double tps = Math.min(20.0, mspt <= 0 ? 20.0 : 1000.0 / mspt);

        Runtime rt = Runtime.getRuntime();
        long used = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        long max = rt.maxMemory() / (1024 * 1024);
        out.add(String.format(java.util.Locale.ROOT, "TPS %.1f (тик %.1f мс) · игроков %d · память %d/%d МБ",
                tps, mspt, server.m_7416_(), used, max));

        out.add("База: " + (Database.isOpen() ? "открыта" : "закрыта")
                + " · последний бэкап: " + (lastBackup.isEmpty() ? "в этом запуске не было" : lastBackup));

        String wipe = pendingWipe();
        if (!wipe.isEmpty()) out.add("Назначен вайп: " + wipe + " (выполнится при следующем запуске)");
        if (BUSY.get()) out.add("Сейчас идёт бэкап или сохранение спавна");
        return out;
    }

    /** The same report, printed into chat for the admin who asked for it. */
    public static int printStatus(CommandSourceStack source) {
        for (String line : status(source.m_81377_())) info(source, line);
        return 1;
    }
}
