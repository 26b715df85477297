/*
 * Keeps a per-level record of which edited kit file was last redeployed onto each open-sea isle,
 * keyed by spot id and stamped with the file's last-modified time. Kit files are named from the
 * spot id, so one file maps to one isle. applyAll compares each file's stamp against the record
 * and queues a paste job for any that differ, recording the new stamp only when the job reports
 * back; pending runs the same comparison for a single spot. copyToLot goes the other way, saving
 * an isle from the sea and pasting it into an island lot.
 */
package com.velvarix.island;

import com.velvarix.VelvaRix;
import com.velvarix.location.LocationManager;
import com.velvarix.location.PasteJobs;
import com.velvarix.location.SchematicInstaller;
import com.velvarix.sea.OpenSea;
import com.velvarix.sea.SeaDrops;
import com.velvarix.sea.SeaIslands;
import com.velvarix.sea.SeaSpot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;

/** Redeploys an edited schematic over each fixed isle in the open sea. */
public final class SeaIslandEdits extends SavedData {

    private static final String NAME = "velvarix_sea_edits";

    /** spot id → last-modified stamp of the kit file last applied. */
    private final Map<String, Long> applied = new HashMap<>();

    /** Lot name of a kit: {@code sea_<spot id>}. */
    public static String kit(SeaSpot spot) {
        return "sea_" + spot.id();
    }

    /** The spot a {@code sea_*} lot belongs to, or null. */
    public static SeaSpot spotOfLot(String lot) {
        for (SeaSpot spot : SeaSpot.values()) if (kit(spot).equals(lot)) return spot;
        return null;
    }

    public static SeaSpot byId(String id) {
        for (SeaSpot spot : SeaSpot.values()) if (spot.id().equals(id)) return spot;
        return null;
    }

    /**
     * Fetched from the sea level's saved-data storage under NAME, built by load when saved data
     * exists and by the no-arg constructor otherwise.
     */
    private static SeaIslandEdits get(ServerLevel sea) {
        return sea.m_8895_().m_164861_(SeaIslandEdits::load, SeaIslandEdits::new, NAME);
    }

    /** Does this spot hold an edited kit not yet redeployed? */
    public static boolean pending(MinecraftServer server, SeaSpot spot) {
        ServerLevel sea = OpenSea.level(server);
        Path file = IslandKits.file(kit(spot));
        // No sea level or no kit file means nothing to redeploy.
        if (sea == null || !Files.isRegularFile(file)) return false;
        try {
            Long done = get(sea).applied.get(spot.id());
            // Pending when the spot was never applied or the file has been touched since, e.g.
            // stored 1000 and file now 2000.
            return done == null || done != Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            // An unreadable file stamp counts as not pending.
            return false;
        }
    }

    /** Copy an isle out of the sea into an island lot. */
    public static void copyToLot(MinecraftServer server, SeaSpot spot, BuildLots.Lot lot) throws IOException {
        ServerLevel sea = OpenSea.level(server);
        if (sea == null) throw new IOException("no sea level");
        ServerLevel islands = LocationManager.islandLevel(server);
        SeaDrops.get(sea).ensureAll(sea);
        BlockPos centre = spot.centre();
        // A radius of 60 saves a square 121 blocks on a side, from y 40 to y 150.
        int radius = 60;
        Path tmp = IslandKits.dir().resolve("_copy_" + spot.id() + ".tmp");
        SchematicInstaller.save(sea, new BlockPos(centre.m_123341_() - radius, 40, centre.m_123343_() - radius),
                new BlockPos(centre.m_123341_() + radius, 150, centre.m_123343_() + radius),
                centre, false, tmp, 62);
        SchematicInstaller.Schematic copy;
        try {
            copy = SchematicInstaller.read(tmp);
        } finally {
            // The temporary file is removed whether or not reading it succeeds.
            Files.deleteIfExists(tmp);
        }
        // The lot is cleared first so nothing from its earlier contents remains around the paste.
        BuildLots.clear(islands, lot);
        SchematicInstaller.pasteAt(islands, copy, lot.centre(), 62);
        // Remove the copied drop cache chest from the lot.
        BlockPos cache = SeaDrops.get(sea).cacheOf(spot);
        if (cache != null) {
            // Moves the cache's offset from the isle centre onto the lot centre and keeps its
            // height, e.g. a cache 5 east and 3 north of the isle centre lands 5 east and 3 north
            // of the lot centre.
            BlockPos there = lot.centre().m_7918_(cache.m_123341_() - centre.m_123341_(), 0,
                    cache.m_123343_() - centre.m_123343_()).m_175288_(cache.m_123342_() - 62 + 62);
            if (islands.m_8055_(there).m_60713_(Blocks.f_50087_)) {
                islands.m_7731_(there, Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }

    /** The ground surface at a column of the sea. */
    public static BlockPos ground(ServerLevel level, BlockPos centre) {
        // Loads the chunk first so the heightmap is read from real terrain.
        level.m_46865_(centre);
        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING, centre);
    }

    /** Redeploy any changed kit onto its isle; quiet no-op when files are absent. */
    public static void applyAll(MinecraftServer server, ServerLevel sea) {
        SeaIslandEdits data = get(sea);
        for (SeaSpot spot : SeaSpot.values()) {
            Path file = IslandKits.file(kit(spot));
            if (!Files.isRegularFile(file)) continue;
            long stamp;
            try {
                stamp = Files.getLastModifiedTime(file).toMillis();
            } catch (IOException e) {
                continue;
            }
            Long done = data.applied.get(spot.id());
            // Skips a spot whose recorded stamp already matches the file.
            if (done != null && done == stamp) continue;
            SchematicInstaller.Schematic kit = IslandKits.load(kit(spot));
            if (kit == null) continue;
            // The stamp is copied into an effectively final local so the completion callback can
            // capture it.
            long applied = stamp;
            PasteJobs.add(kit(spot), SchematicInstaller.job(sea, kit, spot.centre(), 62),
                    report -> {
                        SeaDrops.get(sea).rebase(sea, spot);
                        // The stamp is recorded only once the paste finishes, so until then the
                        // spot still reads as pending; the data is marked dirty so the new stamp
                        // is saved.
                        data.applied.put(spot.id(), applied);
                        data.m_77762_();
                        SeaIslands.relocateBell(sea, spot);
                        VelvaRix.LOGGER.info("[VelvaRix] sea island {} replaced from {}: {} blocks",
                                spot.id(), file.getFileName(), report.blocks);
                    });
        }
    }

    public static SeaIslandEdits load(CompoundTag tag) {
        SeaIslandEdits data = new SeaIslandEdits();
        CompoundTag map = tag.m_128469_("Applied");
        // Each key of the Applied compound is read back as a long stamp.
        for (String key : map.m_128431_()) data.applied.put(key, map.m_128454_(key));
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag map = new CompoundTag();
        // Each entry is written as a long tag named by its spot id.
        applied.forEach(map::m_128356_);
        tag.m_128365_("Applied", map);
        return tag;
    }
}
