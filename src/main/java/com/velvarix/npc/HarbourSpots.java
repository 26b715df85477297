package com.velvarix.npc;

import com.velvarix.VelvaRix;
import com.velvarix.entity.tide.IslanderEntity;
import com.velvarix.location.SpawnScan;
import com.velvarix.location.SpawnZone;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

/**
 * Finds work spots close to the arrival point.
 *
 * It scans a radius of blocks around the arrival point for landmarks that
 * identify each person's craft, clusters them, and hands back standable
 * coordinates next to those clusters.
 */
final class HarbourSpots {

    private static final int RADIUS = 96;   // how far out from the arrival point to look
    private static final int APART = 10;    // keep NPCs this far apart from each other

    /** What counts as a spot for a person: any of these blocks, found at least
     *  this many times, close together. */
    private record Kind(Set<String> blocks, int need) {}

    private static final Map<Heart.Who, Kind> KINDS = new EnumMap<>(Heart.Who.class);
    static {
        KINDS.put(Heart.Who.BORN, new Kind(Set.of("anvil", "chipped_anvil", "damaged_anvil",
                "smithing_table", "blast_furnace", "grindstone"), 4));
        KINDS.put(Heart.Who.CORVUS, new Kind(Set.of("bookshelf", "chiseled_bookshelf",
                "lectern", "enchanting_table"), 8));
        KINDS.put(Heart.Who.MARTA, new Kind(Set.of("scaffolding"), 8));
        KINDS.put(Heart.Who.HELGA, new Kind(Set.of("bell"), 1));
        KINDS.put(Heart.Who.FINEAS, new Kind(Set.of("cartography_table", "loom", "decorated_pot"), 1));
    }

    /** Cached scan for the current arrival point, so a query per NPC is cheap. */
    private static Map<Heart.Who, List<int[]>> clusters;
    private static BlockPos scannedFor;

    private HarbourSpots() {}

    /**
     * A spot for the person that is not already taken by another worker, or
     * null if every landmark for them has someone at it. Tim gets the nearest
     * open shore spot around the arrival point instead.
     */
    static BlockPos spot(ServerLevel level, Heart.Who who, List<BlockPos> taken) {
        BlockPos arrival = SpawnZone.arrival(level);
        if (who == Heart.Who.TIM) return shore(level, arrival, taken);

        // The scan covers 193×193 columns by 57 heights, about 2.1 million blocks, so it reruns
        // only when the arrival point moves.
        if (clusters == null || !arrival.equals(scannedFor)) scan(level, arrival);
        List<int[]> found = clusters.getOrDefault(who, List.of());
        for (int[] c : found) {
            BlockPos centre = new BlockPos(c[0], c[1], c[2]);
            // Skipping clusters whose centre is within APART of a taken spot keeps workers at
            // different landmarks.
            if (!far(centre, taken)) continue;
            BlockPos at = near(level, centre, taken);
            if (at != null) return at;
        }
        return null;
    }

    private static boolean far(BlockPos p, List<BlockPos> taken) {
        for (BlockPos t : taken) {
            // This compares squared distance to APART squared: 10 blocks apart means less than 100
            // is too close.
            if (t.m_123331_(p) < APART * APART) return false;
        }
        return true;
    }

    private static void scan(ServerLevel level, BlockPos arrival) {
        scannedFor = arrival;
        clusters = new EnumMap<>(Heart.Who.class);

        Map<String, Heart.Who> byBlock = new HashMap<>();
        for (var e : KINDS.entrySet()) {
            for (String b : e.getValue().blocks()) byBlock.put("minecraft:" + b, e.getKey());
        }

        Map<Heart.Who, Map<Long, int[]>> buckets = new EnumMap<>(Heart.Who.class);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        for (int x = arrival.m_123341_() - RADIUS; x <= arrival.m_123341_() + RADIUS; x++) {
            for (int z = arrival.m_123343_() - RADIUS; z <= arrival.m_123343_() + RADIUS; z++) {
                // Skip columns whose chunk is not loaded.
                p.m_122178_(x, arrival.m_123342_(), z);
                if (!level.m_46749_(p)) continue;
                // Look from 16 below to 40 above the arrival height.
                for (int y = arrival.m_123342_() - 16; y <= arrival.m_123342_() + 40; y++) {
                    p.m_122178_(x, y, z);
                    Block block = level.m_8055_(p).m_60734_();
                    Heart.Who who = byBlock.get(BuiltInRegistries.f_256975_.m_7981_(block).toString());
                    if (who == null) continue;

                    // Group hits into 8x8 column cells.
                    long key = ((long) Math.floorDiv(x, 8) << 32) ^ (Math.floorDiv(z, 8) & 0xffffffffL);
                    int[] b = buckets.computeIfAbsent(who, k -> new HashMap<>())
                            .computeIfAbsent(key, k -> new int[4]);
                    // Per cell: sums of x, y and z, then the hit count, so the centre comes out as
                    // an average.
                    b[0] += x; b[1] += y; b[2] += z; b[3]++;
                }
            }
        }

        for (var e : buckets.entrySet()) {
            int need = KINDS.get(e.getKey()).need();
            List<int[]> list = new ArrayList<>();
            for (int[] b : e.getValue().values()) {
                // Cells with fewer hits than the kind needs are dropped. For example, a smithy
                // needs at least four smithing blocks in one 8×8 cell.
                if (b[3] < need) continue;
                // Integer division truncates toward zero, so centres with negative coordinates are
                // pulled one block toward the origin.
                list.add(new int[] {b[0] / b[3], b[1] / b[3], b[2] / b[3], b[3]});
            }
            // Closest to the arrival point first.
            list.sort((a, c) -> Double.compare(dist(a, arrival), dist(c, arrival)));
            clusters.put(e.getKey(), list);
        }

        StringBuilder log = new StringBuilder();
        for (var e : clusters.entrySet()) {
            log.append(e.getKey().id()).append('=').append(e.getValue().size()).append(' ');
        }
        VelvaRix.LOGGER.info("[VelvaRix] harbour landmarks: {}", log.toString().trim());
    }

    /**
     * Squared horizontal distance; height is ignored when ordering clusters.
     */
    private static double dist(int[] c, BlockPos a) {
        double dx = c[0] - a.m_123341_();
        double dz = c[2] - a.m_123343_();
        return dx * dx + dz * dz;
    }

    /** A standable open spot on the level of a landmark, close to it. */
    private static BlockPos near(ServerLevel level, BlockPos centre, List<BlockPos> taken) {
        // Rings of radius 2 to 9 with 16 probes each, 22.5° apart; the closest ring that yields a
        // spot wins.
        for (int r = 2; r <= 9; r++) {
            for (int k = 0; k < 16; k++) {
                double a = k * Math.PI / 8.0;
                BlockPos probe = centre.m_7918_(
                        (int) Math.round(Math.cos(a) * r), 0, (int) Math.round(Math.sin(a) * r));
                BlockPos feet = SpawnScan.standable(level, probe, 4, 6);
                if (feet == null) continue;
                if (!SpawnScan.roomy(level, feet)) continue;
                // Only spots whose fluid state is empty are accepted, so feet never stand in
                // water.
                if (!level.m_6425_(feet).m_76178_()) continue;
                if (!far(feet, taken)) continue;
                // A spot is refused if an islander is within 2.5 blocks, since taken may not list
                // NPCs already standing there.
                if (!level.m_45976_(IslanderEntity.class,
                        new AABB(feet).m_82400_(2.5)).isEmpty()) continue;
                return feet;
            }
        }
        return null;
    }

    /** The open shore spot nearest the arrival point, for the angler. */
    private static BlockPos shore(ServerLevel level, BlockPos arrival, List<BlockPos> taken) {
        BlockPos best = null;
        double bestD = 1e18;
        // Checks 24 bearings 15° apart and keeps the spot closest to the arrival point in squared
        // distance.
        for (int k = 0; k < 24; k++) {
            double a = k * Math.PI / 12.0;
            BlockPos s = SpawnScan.shore(level, arrival, a, 4, 40);
            if (s == null) continue;
            // The search for a standable spot starts one block above the shore block that was
            // found.
            BlockPos feet = SpawnScan.standable(level, s.m_7494_(), 3, 4);
            if (feet == null) continue;
            if (!SpawnScan.roomy(level, feet)) continue;
            if (!far(feet, taken)) continue;
            double d = feet.m_123331_(arrival);
            if (d < bestD) { bestD = d; best = feet; }
        }
        return best;
    }
}
