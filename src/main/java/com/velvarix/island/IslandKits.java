package com.velvarix.island;

import com.velvarix.VelvaRix;
import com.velvarix.location.SchematicInstaller;
import com.velvarix.location.Shards;
import com.velvarix.saga.Repair;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongPredicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/** Island schematics ("kits") stored under config/velvarix/islands, with caches of parsed files and their layouts. */
public final class IslandKits {

    private static final Path DIR = Path.of("config", "velvarix", "islands");

    /**
     * Plain HashMaps: get and forget are not safe to call from several threads at once, unlike
     * INFO.
     */
    private static final Map<String, SchematicInstaller.Schematic> CACHE = new HashMap<>();
    private static final Map<String, Long> STAMPS = new HashMap<>();

    private IslandKits() {
    }

    public static Path dir() { return DIR; }

    /** Marked positions read from a kit: finds and their kinds, the vault chest and gate, vault rooms and built blocks. */
    public record Marks(List<int[]> finds, List<String> kinds, int[] chest, int[] gate, List<int[]> rooms,
            List<int[]> built) {
        /** Whether the kit has any finds. */
        public boolean any() { return !finds.isEmpty(); }
    }

    /** Layout of one kit: radius, peak, anchor, size, stamp and marked points. */
    public record Info(String name, int radius, int peak, int anchorX, int anchorZ, int width, int length,
            long stamp, int[] shore, int[] berth, int[] altar, int[] yard, Marks marks) { }

    private static final Map<String, Info> INFO = new ConcurrentHashMap<>();

    /** Reads the layout of every kit on a low-priority daemon thread. */
    public static void warm() {
        Thread t = new Thread(() -> {
            long start = System.nanoTime();
            int n = 0;
            try (Stream<Path> files = Files.list(DIR)) {
                // The list is materialised first so the directory stream is not iterated while
                // each kit is parsed.
                for (Path f : files.filter(x -> x.getFileName().toString().endsWith(".schem")).toList()) {
                    String name = f.getFileName().toString();
                    // Strips ".schem": "home_reef.schem" becomes "home_reef". Only kits whose
                    // layout could be read are counted.
                    if (info(name.substring(0, name.length() - ".schem".length())) != null) n++;
                }
            } catch (Exception e) {
                VelvaRix.LOGGER.warn("[VelvaRix] island kits could not be read ahead: {}", e.toString());
            }
            VelvaRix.LOGGER.info("[VelvaRix] island kit layouts read ahead: {} in {} ms", n,
                    (System.nanoTime() - start) / 1_000_000L);
        }, "VelvaRix kit reader");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /** A cheap change marker from the file size and the name; 0 when the kit is missing or unreadable. */
    public static long stamp(String home) {
        try {
            Path f = file(home);
            // Example: a 1000-byte file named "home" gives 31000 plus "home".hashCode(). Two
            // versions of equal size give the same stamp, so an edit that keeps the size is not
            // picked up by info.
            return Files.isRegularFile(f) ? Files.size(f) * 31L + home.hashCode() : 0L;
        } catch (java.io.IOException e) {
            return 0L;
        }
    }

    /** Layout of a kit, re-read when its stamp changes; null when the kit is missing or unreadable. */
    public static Info info(String home) {
        long stamp = stamp(home);
        // A stamp of 0 marks a missing or unreadable file.
        if (stamp == 0L) return null;
        Info known = INFO.get(home);
        if (known != null && known.stamp == stamp) return known;
        SchematicInstaller.Schematic s = load(home);
        if (s == null) return null;
        // Missing values fall back to the centre: radius half the larger side, anchors half the
        // width and length; a negative peak becomes 0. For a 40 by 30 kit without a radius that is
        // 20.
        int radius = s.radius > 0 ? s.radius : Math.max(s.width, s.length) / 2;
        Info info = new Info(home, radius, Math.max(0, s.peak),
                s.anchorX >= 0 ? s.anchorX : s.width / 2, s.anchorZ >= 0 ? s.anchorZ : s.length / 2,
                s.width, s.length, stamp, s.shore, s.berth, s.altar, s.yard, new Marks(List.copyOf(s.finds),
                        List.copyOf(s.findKinds), s.vaultChest, s.vaultGate, List.copyOf(s.vaultRooms), List.copyOf(s.built)));
        INFO.put(home, info);
        return info;
    }

    /** Reads a kit from disk without caching it. */
    public static SchematicInstaller.Schematic load(String home) {
        Path f = file(home);
        if (!Files.isRegularFile(f)) return null;
        try {
            return SchematicInstaller.read(f);
        } catch (IOException e) {
            VelvaRix.LOGGER.warn("[VelvaRix] island kit {} could not be read", f, e);
            return null;
        }
    }

    public static Path file(String home) {
        // Names are lower-cased with the root locale, so "Home" and "home" resolve to the same
        // file on every system locale.
        return DIR.resolve(home.toLowerCase(Locale.ROOT) + ".schem");
    }

    /** Whether any home kit exists. */
    public static boolean customHome() {
        return !homes().isEmpty();
    }

    /** The home kits: {@code home.schem} alone if present, otherwise every {@code home*.schem} that is neither a
     *  ruin nor a repair kit, sorted by name. */
    public static List<String> homes() {
        List<String> homes = new ArrayList<>();
        // With no kit directory there are no home kits, and no exception is logged.
        if (!Files.isDirectory(DIR)) return homes;
        // A plain home.schem takes precedence over all other home kits.
        if (Files.isRegularFile(file("home"))) {
            homes.add("home");
            return homes;
        }
        try (Stream<Path> files = Files.list(DIR)) {
            files.map(p -> p.getFileName().toString())
                    .filter(n -> n.endsWith(".schem") && n.startsWith("home") && !n.contains("_ruin") && !isRepairKit(n))
                    .map(n -> n.substring(0, n.length() - ".schem".length()))
                    .sorted()
                    .forEach(homes::add);
        } catch (IOException e) {
            VelvaRix.LOGGER.warn("[VelvaRix] cannot list island kits in {}", DIR, e);
        }
        return homes;
    }

    /** Repair kits share the home prefix; they are kept out of the home list. */
    private static boolean isRepairKit(String file) {
        for (Repair r : Repair.values()) {
            if (file.equals(repairKit(r) + ".schem")) return true;
        }
        return false;
    }

    /** Picks a home kit deterministically from the seed; null when there are none. */
    public static String homeFor(long seed) {
        List<String> homes = homes();
        if (homes.isEmpty()) return null;
        // Mixes the seed so that nearby positions pick different kits. The same seed and the same
        // home list always give the same kit, but adding or removing a kit can change the pick for
        // every position.
        long h = (seed ^ (seed >>> 29)) * -7046029254386353131L;
        // floorMod keeps the index in range even when the mixed value is negative.
        return homes.get((int) Math.floorMod(h ^ (h >>> 32), (long) homes.size()));
    }

    /** Pastes the home kit chosen for this position. */
    public static boolean pasteHome(ServerLevel level, BlockPos at) {
        // X is shifted by 20 bits and XORed with Z, so positions with the same coordinates always
        // map to the same kit.
        String home = homeFor((long) at.m_123341_() << 20 ^ at.m_123343_());
        if (home == null) return false;
        return paste(level, home, at);
    }

    /** Stamp of the home kit chosen for this position, or 0 when there is no kit. */
    public static long homeStamp(BlockPos at) {
        String home = homeFor((long) at.m_123341_() << 20 ^ at.m_123343_());
        return home == null ? 0L : stamp(home);
    }

    /** A paste job for the home kit chosen for this position; null when there is no kit. */
    public static SchematicInstaller.Job homeJob(ServerLevel level, BlockPos at, LongPredicate keep) {
        String home = homeFor((long) at.m_123341_() << 20 ^ at.m_123343_());
        // The job reads through the modification-time cache, not the size-based stamp used by
        // homeStamp.
        SchematicInstaller.Schematic s = home == null ? null : get(home);
        if (s == null) return null;
        // 62 is passed as the paste height, the same value used in paste.
        return SchematicInstaller.job(level, s, at, 62).keeping(keep);
    }

    /** The largest radius among the home kits. */
    public static int homeRadius() {
        int radius = 0;
        for (String h : homes()) {
            SchematicInstaller.Schematic s = get(h);
            // Uses the same radius fallback as info, so both agree for kits without a set radius.
            if (s != null) radius = Math.max(radius, s.radius > 0 ? s.radius : Math.max(s.width, s.length) / 2);
        }
        return radius;
    }

    // -- Repair kits --

    /** home_<id>: the repaired state. */
    public static String repairKit(Repair repair)  { return "home_" + repair.id(); }

    /** home_<id>_ruin: the ruined state. */
    public static String ruinKit(Repair repair)    { return "home_" + repair.id() + "_ruin"; }

    /** Whether a repair kit exists for this repair. */
    public static boolean hasRepairKit(Repair repair) {
        return has(repairKit(repair));
    }

    public static boolean pasteRepair(ServerLevel level, BlockPos at, Repair repair) {
        return paste(level, repairKit(repair), at);
    }

    public static boolean pasteRuin(ServerLevel level, BlockPos at, Repair repair) {
        return paste(level, ruinKit(repair), at);
    }

    /** Kit name for a zone: {@code zone_} plus the path of its base location. */
    public static String zoneKit(ResourceLocation zone) {
        return "zone_" + Shards.base(zone).m_135815_();
    }

    public static boolean pasteZone(ServerLevel level, ResourceLocation zone, BlockPos at) {
        return paste(level, zoneKit(zone), at);
    }

    public static boolean has(String name) {
        return Files.isRegularFile(file(name));
    }

    private static boolean paste(ServerLevel level, String name, BlockPos at) {
        SchematicInstaller.Schematic s = get(name);
        // Returns false only when the kit is missing or unreadable; a read paste is always
        // reported as done.
        if (s == null) return false;
        long t = System.nanoTime();
        SchematicInstaller.Report report = SchematicInstaller.pasteAt(level, s, at, 62);
        VelvaRix.LOGGER.info("[VelvaRix] pasted kit {} at {}: {} blocks, "
                        + "{} chunk(s), {} ms",
                name, at, report.blocks, report.chunks.size(), (System.nanoTime() - t) / 1_000_000L);
        return true;
    }

    /** The parsed kit, cached until the file's modification time changes. */
    public static SchematicInstaller.Schematic get(String home) {
        Path f = file(home);
        if (!Files.isRegularFile(f)) {
            return null;
        }
        try {
            long stamp = Files.getLastModifiedTime(f).toMillis();
            Long known = STAMPS.get(home);
            // The file is re-read when its modification time differs or the entry is missing. This
            // check is separate from the size stamp used by info.
            if (known == null || known != stamp || !CACHE.containsKey(home)) {
                CACHE.put(home, SchematicInstaller.read(f));
                STAMPS.put(home, stamp);
            }
            return CACHE.get(home);
        } catch (IOException e) {
            VelvaRix.LOGGER.warn("[VelvaRix] island kit {} could not be read", f, e);
            return null;
        }
    }

    /** Clears all cached kits and layouts. */
    public static void forget() {
        CACHE.clear();
        STAMPS.clear();
        INFO.clear();
    }
}
