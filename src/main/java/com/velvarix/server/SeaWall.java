package com.velvarix.server;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * The sea wall: glass columns from the sea floor up to a roof height, either as a ring around a
 * centre or along the outline of a rectangle.
 */
public final class SeaWall {

    /** Block update flags used when placing or removing wall blocks. */
    private static final int BULK = 18;

    /** How far below a column's start the floor is searched for. */
    private static final int MAX_DEPTH = 120;

    /** How deep the wall reaches into the ground below the floor. */
    private static final int SKIRT = 2;

    private SeaWall() {}

    /** Sections whose wall has already been verified, built or removed — at most once each. */
    private static final Set<String> SEEN = ConcurrentHashMap.newKeySet();

    /** Forgets every verified, built or removed section. */
    public static void reset() { SEEN.clear(); }

    /** The sea level: cleared wall blocks at or below it become water, above it air. */
    private static final int SEA = 62;

    /**
     * Is the ring around this centre at this radius standing? Probes one column at the bottom,
     * just above the floor and at the roof. A true result is remembered.
     */
    public static boolean stands(ServerLevel level, BlockPos centre, int radius, int roof) {
        // The key holds level, centre x and z and radius, but not roof or centre y, so two rings
        // differing only there share one entry.
        String key = level.m_46472_().m_135782_() + "@" + centre.m_123341_() + "," + centre.m_123343_()
                + "/" + radius;
        // A remembered true skips every block read; nothing but reset forgets it, so a wall broken
        // later still counts as standing.
        if (SEEN.contains(key)) return true;
        // The single probe column lies due north of the centre, at the centre's height.
        BlockPos probe = new BlockPos(centre.m_123341_(), centre.m_123342_(), centre.m_123343_() - radius);
        level.m_46865_(probe);
        if (!level.m_8055_(probe).m_60713_(Blocks.f_50375_)) return false;
        // The deep probe is one block above the first floor block, since the column starts two
        // below it.
        BlockPos deep = new BlockPos(probe.m_123341_(), floorUnder(level, probe) + SKIRT + 1, probe.m_123343_());
        boolean ok = level.m_8055_(deep).m_60713_(Blocks.f_50375_)
                && level.m_8055_(new BlockPos(probe.m_123341_(), roof, probe.m_123343_())).m_60713_(Blocks.f_50375_);
        if (ok) SEEN.add(key);
        return ok;
    }

    /**
     * Raises a ring of glass at the radius around the centre, each column from its floor up to the
     * roof.
     *
     * @return how many blocks were placed.
     */
    public static int build(ServerLevel level, BlockPos centre, int radius, int roof) {
        // Marked as seen before building, so stands returns true for this ring even if building
        // places nothing.
        SEEN.add(level.m_46472_().m_135782_() + "@" + centre.m_123341_() + "," + centre.m_123343_()
                + "/" + radius);
        preload(level, centre, radius);
        int placed = 0;
        int last = Integer.MIN_VALUE;
        // An angle step of half a block along the arc; with radius 100 that is 0.005 radians,
        // about 1257 steps, so no column on the ring is skipped.
        double step = 0.5 / radius;
        for (double angle = 0; angle < Math.PI * 2; angle += step) {
            int dx = (int) Math.round(Math.cos(angle) * radius);
            int dz = (int) Math.round(Math.sin(angle) * radius);
            // Encodes dx and dz in one int; it stays unique while dz stays well within plus or
            // minus 100000.
            int key = dx * 100000 + dz;
            // Only consecutive duplicates are skipped; a column reached again later is walked
            // again but its glass is already there, so nothing extra is placed.
            if (key == last) continue;      // same column as the previous step
            last = key;
            BlockPos column = new BlockPos(centre.m_123341_() + dx, centre.m_123342_(), centre.m_123343_() + dz);
            int floor = floorUnder(level, column);
            for (int y = floor; y <= roof; y++) {
                BlockPos at = new BlockPos(column.m_123341_(), y, column.m_123343_());
                if (!level.m_8055_(at).m_60713_(Blocks.f_50375_)) {
                    // Existing glass is left alone, so rebuilding a standing wall places nothing
                    // and returns zero.
                    level.m_7731_(at, Blocks.f_50375_.m_49966_(), BULK);
                    placed++;
                }
            }
        }
        return placed;
    }

    /**
     * Is the wall around this rectangle standing? Probes the middle of each side at {@code y} and
     * at the roof. A true result is remembered.
     */
    public static boolean standsRect(ServerLevel level, int minX, int minZ, int maxX, int maxZ, int y, int roof) {
        String key = level.m_46472_().m_135782_() + "@rect" + minX + "," + minZ + "," + maxX + ","
                + maxZ;
        if (SEEN.contains(key)) return true;
        // Integer division rounds toward zero, so for odd sums with negative coordinates the
        // middle moves one block toward zero.
        int midX = (minX + maxX) / 2;
        int midZ = (minZ + maxZ) / 2;
        BlockPos[] probes = {new BlockPos(midX, y, minZ), new BlockPos(midX, y, maxZ),
                new BlockPos(minX, y, midZ), new BlockPos(maxX, y, midZ)};
        for (BlockPos probe : probes) {
            level.m_46865_(probe);
            if (!level.m_8055_(probe).m_60713_(Blocks.f_50375_)) return false;
            if (!level.m_8055_(new BlockPos(probe.m_123341_(), roof, probe.m_123343_())).m_60713_(Blocks.f_50375_)) {
                return false;
            }
        }
        SEEN.add(key);
        return true;
    }

    /**
     * Raises the wall along the outline of the rectangle.
     *
     * @return how many blocks were placed.
     */
    public static int buildRect(ServerLevel level, int minX, int minZ, int maxX, int maxZ, int y, int roof) {
        SEEN.add(level.m_46472_().m_135782_() + "@rect" + minX + "," + minZ + "," + maxX + "," + maxZ);
        int placed = 0;
        for (int x = minX; x <= maxX; x++) {
            placed += column(level, new BlockPos(x, y, minZ), roof);
            placed += column(level, new BlockPos(x, y, maxZ), roof);
        }
        // The corners are already done by the x loop, so z runs strictly between minZ and maxZ.
        for (int z = minZ + 1; z < maxZ; z++) {
            placed += column(level, new BlockPos(minX, y, z), roof);
            placed += column(level, new BlockPos(maxX, y, z), roof);
        }
        return placed;
    }

    /** One glass column from its floor up to the roof; returns how many blocks were placed. */
    private static int column(ServerLevel level, BlockPos column, int roof) {
        level.m_46865_(column);
        int placed = 0;
        int floor = floorUnder(level, column);
        for (int y = floor; y <= roof; y++) {
            BlockPos at = new BlockPos(column.m_123341_(), y, column.m_123343_());
            if (!level.m_8055_(at).m_60713_(Blocks.f_50375_)) {
                level.m_7731_(at, Blocks.f_50375_.m_49966_(), BULK);
                placed++;
            }
        }
        return placed;
    }

    /**
     * Removes the ring again, once per section and session. Only glass is taken away.
     *
     * @return how many blocks were removed.
     */
    public static int dismantle(ServerLevel level, BlockPos centre, int radius, int roof) {
        String key = level.m_46472_().m_135782_() + "@gone" + centre.m_123341_() + ","
                + centre.m_123343_() + "/" + radius;
        // The add fails when the key is already present, so each section is dismantled at most
        // once until reset; removal keys differ from build keys.
        if (!SEEN.add(key)) return 0;
        BlockPos probe = new BlockPos(centre.m_123341_(), centre.m_123342_(), centre.m_123343_() - radius);
        level.m_46865_(probe);
        // No glass at the probe nor at its roof: there is no wall to remove.
        if (!level.m_8055_(probe).m_60713_(Blocks.f_50375_)
                && !level.m_8055_(probe.m_175288_(roof)).m_60713_(Blocks.f_50375_)) {
            return 0;
        }
        preload(level, centre, radius);
        int removed = 0;
        int last = Integer.MIN_VALUE;
        double step = 0.5 / radius;
        for (double angle = 0; angle < Math.PI * 2; angle += step) {
            int dx = (int) Math.round(Math.cos(angle) * radius);
            int dz = (int) Math.round(Math.sin(angle) * radius);
            int k = dx * 100000 + dz;
            if (k == last) continue;
            last = k;
            removed += clearColumn(level, centre.m_123341_() + dx, centre.m_123343_() + dz, roof);
        }
        return removed;
    }

    /**
     * As {@link #dismantle}, for the outline of a rectangle.
     *
     * @return how many blocks were removed.
     */
    public static int dismantleRect(ServerLevel level, int minX, int minZ, int maxX, int maxZ, int y, int roof) {
        String key = level.m_46472_().m_135782_() + "@gonerect" + minX + "," + minZ + "," + maxX + ","
                + maxZ;
        if (!SEEN.add(key)) return 0;
        BlockPos probe = new BlockPos((minX + maxX) / 2, y, minZ);
        level.m_46865_(probe);
        if (!level.m_8055_(probe).m_60713_(Blocks.f_50375_)
                && !level.m_8055_(probe.m_175288_(roof)).m_60713_(Blocks.f_50375_)) {
            return 0;
        }
        int removed = 0;
        for (int x = minX; x <= maxX; x++) {
            removed += clearColumn(level, x, minZ, roof);
            removed += clearColumn(level, x, maxZ, roof);
        }
        for (int z = minZ + 1; z < maxZ; z++) {
            removed += clearColumn(level, minX, z, roof);
            removed += clearColumn(level, maxX, z, roof);
        }
        return removed;
    }

    /** Replaces the glass of one column: water up to the sea level, air above it. */
    private static int clearColumn(ServerLevel level, int x, int z, int roof) {
        // Loads the chunk by chunk coordinates before reading the column.
        level.m_6325_(x >> 4, z >> 4);
        int removed = 0;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Scans from the level's bottom to two above the roof, so glass below the floor skirt and
        // slightly above the roof is cleared too.
        for (int y = level.m_141937_(); y <= roof + 2; y++) {
            at.m_122178_(x, y, z);
            if (level.m_8055_(at).m_60713_(Blocks.f_50375_)) {
                level.m_7731_(at,
                        y <= SEA ? Blocks.f_49990_.m_49966_()
                                : Blocks.f_50016_.m_49966_(),
                        BULK);
                removed++;
            }
        }
        return removed;
    }

    /**
     * Where a column starts: a little below the first solid, dry, non-glass block under the
     * column's start, searched at most {@link #MAX_DEPTH} blocks down.
     */
    private static int floorUnder(ServerLevel level, BlockPos column) {
        BlockPos.MutableBlockPos cursor = column.m_122032_();
        // The search never goes below the level's bottom or more than 120 blocks below the start.
        int bottom = Math.max(level.m_141937_(), column.m_123342_() - MAX_DEPTH);
        for (int y = column.m_123342_(); y >= bottom; y--) {
            cursor.m_142448_(y);
            BlockState state = level.m_8055_(cursor);
            FluidState fluid = state.m_60819_();
            // The floor must be a non-air, fluid-free block with collision, and not glass, so an
            // existing wall is never taken for ground.
            if (!state.m_60795_() && fluid.m_76178_() && !state.m_60713_(Blocks.f_50375_)
                    && !state.m_60812_(level, cursor).m_83281_()) {
                // The column starts two below the floor block so the wall reaches into the ground;
                // clamped to the search bottom.
                return Math.max(bottom, y - SKIRT);
            }
        }
        // With no floor found the column reaches all the way to the search bottom.
        return bottom;
    }

    /** Loads the chunks along the ring before building on it. */
    private static void preload(ServerLevel level, BlockPos centre, int radius) {
        // Step along the circumference so no chunk on the ring is skipped.
        for (double angle = 0; angle < Math.PI * 2; angle += 8.0 / radius) {
            // An angle step of eight blocks of arc, half a chunk, so each chunk on the ring is
            // touched at least once.
            level.m_46865_(centre.m_7918_((int) Math.round(Math.cos(angle) * radius), 0,
                    (int) Math.round(Math.sin(angle) * radius)));
        }
    }
}
