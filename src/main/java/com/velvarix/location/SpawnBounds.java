package com.velvarix.location;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Clears old barriers from around the harbour: those inside the sea radius and
 * those along the schematic's footprint.
 */
public final class SpawnBounds {

    private SpawnBounds() {}

    /** One pass over the spawn level, taking down old barriers and logging how many went. */
    public static void ensure(ServerLevel level) {
        // The dismantle calls below are centred on the arrival point.
        BlockPos home = SpawnZone.arrival(level);
        // Cleared up to six blocks short of the sea radius.
        int strip = SpawnZone.seaRadius() - 6;
        // Up to two blocks above the wall roof.
        int reach = SpawnZone.wallRoof(level) + 2;
        // The count of barriers removed is used only for the log line.
        int old = com.velvarix.server.SeaWall.dismantle(level, home, strip, reach);
        if (old > 0) {
            com.velvarix.VelvaRix.LOGGER.info(
                    "[VelvaRix] harbour boundary: {} old barriers removed", old);
        }
        edge(level, home, reach);
    }

    /**
     * Takes down old barriers in the schematic's footprint, one block inside
     * its edge, from the arrival height up to the given roof.
     */
    private static void edge(net.minecraft.server.level.ServerLevel level,
                             net.minecraft.core.BlockPos hall, int reach) {
        // A null footprint means there is no schematic, so only the radius pass runs.
        int[] ground = SchematicInstaller.footprint();
        if (ground == null) return;
        // ground is east, north, west, south, with east and north the smaller bounds. Each side
        // moves one block inward, so the footprint's outer ring is not touched.
        int east = ground[0] + 1;
        int north = ground[1] + 1;
        int west = ground[2] - 1;
        int south = ground[3] - 1;
        // Too small a footprint: leave it alone.
        if (west - east < 16 || south - north < 16) return;
        int old = com.velvarix.server.SeaWall.dismantleRect(level, east, north, west, south,
                hall.m_123342_(), reach);
        if (old > 0) {
            com.velvarix.VelvaRix.LOGGER.info(
                    "[VelvaRix] harbour edge: {} old barriers removed", old);
        }
    }

}
