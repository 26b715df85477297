package com.velvarix.location;

import com.velvarix.VelvaRix;
import com.velvarix.registry.FCBlocks;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;

/**
 * Furnishes the harbour square: the leaderboard, trophy stands, seats and
 * dressing. Pieces only go on empty ground; a piece with no free ground near
 * its spot is left out.
 */
public final class SpawnFurnish {
    private SpawnFurnish() {}

    private static final int REACH = 14;
    /** How far down a free spot is looked for. */
    private static final int DROP = 4;
    /**
     * Dimensions whose furnishing pass has fully finished; kept only for the running server, so it
     * is rebuilt after a restart.
     */
    private static final Set<ResourceKey<Level>> FURNISHED = ConcurrentHashMap.newKeySet();
    private static final int SHUFFLE = 2;

    /**
     * Lets the next ensure call run the whole pass again for this dimension.
     */
    public static void forget(ServerLevel level) {
        FURNISHED.remove(level.m_46472_());
    }

    public static void ensure(ServerLevel level) {
        ensure(level, false);
    }

    /**
     * Runs the furnishing again even on a world already furnished. Kinds of
     * piece already standing are skipped and pieces go only on empty ground.
     */
    public static void refurnish(ServerLevel level) {
        FURNISHED.remove(level.m_46472_());
        // Forcing skips the freshness test but still places only the kinds not found standing.
        ensure(level, true);
    }

    private static void ensure(ServerLevel level, boolean force) {
        if (FURNISHED.contains(level.m_46472_())) {
            return;
        }
        BlockPos centre = SpawnZone.arrival(level);
        level.m_46865_(centre);

        // Only a world never furnished before, with none of the pieces
        // standing, counts as fresh: pieces broken later are not put back.
        HarbourState state = HarbourState.get(level);
        // A kind counts as standing if any one block of it is within the scan box, so a partly
        // broken set is not filled in.
        boolean board  = standing(level, centre, FCBlocks.LEADERBOARD.get());
        boolean stands = standing(level, centre, FCBlocks.TROPHY_STAND.get());
        boolean seats  = standing(level, centre, FCBlocks.DRIFTWOOD_BENCH.get());
        // Lanterns mark the dressing as done, so every lamp, crate, planter and net rack is
        // skipped once any lantern stands near the square.
        boolean lamps  = standing(level, centre, Blocks.f_50681_);
        boolean fresh = !state.furnished() && !board && !stands && !seats && !lamps;

        int placed = 0;
        // Fresh worlds, or a forced re-furnish.
        if (fresh || force) {
            if (!board)  placed += placeBoard(level, centre);
            if (!stands) placed += placeStands(level, centre);
            if (!seats)  placed += placeSeats(level, centre);
            if (!lamps)  placed += dress(level, centre);
        }
        // Once anything stands or was placed, the world is saved as furnished, and later passes
        // that aren't forced place nothing.
        if (placed > 0 || board || stands || seats || lamps) {
            state.markFurnished();
        }
        // Legacy stations are cleared, and the pass marked done, only once
        // the area around the square is loaded with its entities.
        if (!entitiesReady(level, centre)) {
            if (placed > 0) {
                VelvaRix.LOGGER.info("[VelvaRix] furnished the harbour: {} pieces", placed);
            }
            return;
        }
        placed += clearLegacy(level, centre);

        FURNISHED.add(level.m_46472_());
        if (placed > 0) {
            VelvaRix.LOGGER.info("[VelvaRix] furnished the harbour: {} pieces", placed);
        }
    }

    /**
     * Whether the area around the square is entity-ticking and the entities
     * of the surrounding chunks are loaded.
     */
    public static boolean entitiesReady(ServerLevel level, BlockPos centre) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Checks the centre and eight points REACH blocks away on each side, covering the
                // whole area the pieces are placed in.
                if (!level.m_143340_(centre.m_7918_(dx * REACH, 0, dz * REACH))) {
                    return false;
                }
            }
        }
        // The entities of the chunk under the square and its neighbours.
        int chunks = 1;
        // Shifting right by four turns a block coordinate into a chunk coordinate, for example x =
        // 37 gives chunk 2 and x = -1 gives chunk -1.
        int cx = centre.m_123341_() >> 4;
        int cz = centre.m_123343_() >> 4;
        for (int dx = -chunks; dx <= chunks; dx++) {
            for (int dz = -chunks; dz <= chunks; dz++) {
                if (!level.m_143319_(ChunkPos.m_45589_(cx + dx, cz + dz))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether the block already stands anywhere near the centre. */
    private static boolean standing(ServerLevel level, BlockPos centre, net.minecraft.world.level.block.Block block) {
        for (int dx = -REACH; dx <= REACH; dx++) {
            for (int dz = -REACH; dz <= REACH; dz++) {
                // Looks from DROP below up to three above the centre height, a little above where
                // free would place a piece.
                for (int dy = -DROP; dy <= 3; dy++) {
                    if (level.m_8055_(centre.m_7918_(dx, dy, dz)).m_60713_(block)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** An offset from the centre and the way the piece placed there faces. */
    private record Spot(int dx, int dz, Direction way) {}

    /**
     * Tries the spot, then up to two blocks either side of it along x, and
     * places the piece facing its way at the first free one. False if none is free.
     */
    private static boolean place(ServerLevel level, BlockPos centre, Spot spot, net.minecraft.world.level.block.state.BlockState state) {
        // Offsets are tried in the order 0, +1, -1, +2, -2 along x, so the piece lands as near its
        // spot as it can.
        for (int step = 0; step <= 2; step++) {
            for (int sign : step == 0 ? new int[]{0} : new int[]{1, -1}) {
                BlockPos at = free(level, centre.m_7918_(spot.dx() + step * sign, 0, spot.dz()));
                if (at != null) {
                    level.m_7731_(at, facing(state, spot.way()), 3);
                    return true;
                }
            }
        }
        return false;
    }

    private static int placeAll(ServerLevel level, BlockPos centre, Spot[] spots, net.minecraft.world.level.block.state.BlockState[] what) {
        int placed = 0;
        // Stops at the shorter array, so extra spots or extra states are ignored.
        for (int i = 0; i < spots.length && i < what.length; i++) {
            if (place(level, centre, spots[i], what[i])) placed++;
        }
        return placed;
    }

    /** The leaderboard, north of the centre, facing south. */
    private static int placeBoard(ServerLevel level, BlockPos centre) {
        Spot board = new Spot(0, -6, Direction.SOUTH);
        if (!place(level, centre, board, FCBlocks.LEADERBOARD.get().m_49966_())) {
            return 0;
        }
        return 1;
    }

    /** One row of trophy stands north of the centre. */
    private static int placeStands(ServerLevel level, BlockPos centre) {
        net.minecraft.world.level.block.state.BlockState stand = FCBlocks.TROPHY_STAND.get().m_49966_();
        Spot[] spots = {
                new Spot(-6, -8, Direction.SOUTH), new Spot(-4, -8, Direction.SOUTH),
                new Spot(-2, -8, Direction.SOUTH), new Spot(2, -8, Direction.SOUTH),
                new Spot(4, -8, Direction.SOUTH), new Spot(6, -8, Direction.SOUTH),
                new Spot(-8, -8, Direction.SOUTH), new Spot(8, -8, Direction.SOUTH),
        };
        net.minecraft.world.level.block.state.BlockState[] what = new net.minecraft.world.level.block.state.BlockState[spots.length];
        Arrays.fill(what, stand);
        return placeAll(level, centre, spots, what);
    }

    /** Seats and rod stands along the west and east sides. */
    private static int placeSeats(ServerLevel level, BlockPos centre) {
        Spot[] spots = {
                new Spot(-10, 2, Direction.WEST), new Spot(-10, 5, Direction.WEST), new Spot(-10, 8, Direction.WEST),
                new Spot(10, 2, Direction.EAST),  new Spot(10, 5, Direction.EAST),  new Spot(10, 8, Direction.EAST),
        };
        net.minecraft.world.level.block.state.BlockState[] what = {
                FCBlocks.DRIFTWOOD_BENCH.get().m_49966_(),
                FCBlocks.ROD_STAND.get().m_49966_(),
                FCBlocks.BARREL_SEAT.get().m_49966_(),
                FCBlocks.DRIFTWOOD_BENCH.get().m_49966_(),
                FCBlocks.ROD_STAND.get().m_49966_(),
                FCBlocks.CRATE_STOOL.get().m_49966_(),
        };
        return placeAll(level, centre, spots, what);
    }

    /** Lamp posts at the corners and on the west and east arms. */
    private static final Spot[] LAMPS = {
            new Spot(-9, -9, Direction.SOUTH), new Spot(9, -9, Direction.SOUTH),
            new Spot(-9, 9, Direction.NORTH),  new Spot(9, 9, Direction.NORTH),
            new Spot(-12, 0, Direction.EAST),  new Spot(12, 0, Direction.WEST),
    };

    /** Lamps, cargo, planters and net racks around the square. */
    private static int dress(ServerLevel level, BlockPos centre) {
        int placed = 0;
        placed += lamps(level, centre);
        placed += cargo(level, centre);
        placed += planters(level, centre);
        placed += nets(level, centre);
        return placed;
    }

    /** A post three blocks high with a lantern on top at each lamp spot. */
    private static int lamps(ServerLevel level, BlockPos centre) {
        int placed = 0;
        for (Spot spot : LAMPS) {
            BlockPos foot = free(level, centre.m_7918_(spot.dx(), 0, spot.dz()));
            if (foot == null) {
                continue;
            }
            // The post and lantern are written without checking the three blocks above the foot,
            // so anything there is replaced.
            level.m_7731_(foot, Blocks.f_50132_.m_49966_(), 3);
            level.m_7731_(foot.m_7494_(), Blocks.f_50132_.m_49966_(), 3);
            level.m_7731_(foot.m_6630_(2), Blocks.f_50132_.m_49966_(), 3);
            // Clears the lantern's hanging property so it is placed standing on the post.
            level.m_7731_(foot.m_6630_(3),
                    Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, Boolean.FALSE),
                    3);
            placed++;
        }
        return placed;
    }

    /** Cargo spots on both sides and at the back of the square. */
    private static final Spot[] CRATES = {
            new Spot(-7, 4, Direction.EAST), new Spot(-7, 6, Direction.EAST),
            new Spot(7, 4, Direction.WEST),  new Spot(7, 6, Direction.WEST),
            new Spot(-5, 11, Direction.NORTH), new Spot(5, 11, Direction.NORTH),
    };

    private static int cargo(ServerLevel level, BlockPos centre) {
        int placed = 0;
        for (int i = 0; i < CRATES.length; i++) {
            Spot spot = CRATES[i];
            BlockPos at = free(level, centre.m_7918_(spot.dx(), 0, spot.dz()));
            if (at == null) continue;

            // Every third spot gets the plain block; the rest face their way.
            net.minecraft.world.level.block.state.BlockState body =
                    (i % 3 == 0)
                            ? Blocks.f_50618_.m_49966_()
                            : facing(Blocks.f_50617_.m_49966_(), spot.way());
            level.m_7731_(at, body, 3);
            // Every other spot gets a second block on top where there is room.
            if (i % 2 == 0 && level.m_8055_(at.m_7494_()).m_60795_()) {
                level.m_7731_(at.m_7494_(), Blocks.f_50398_.m_49966_(), 3);
            }
            placed++;
        }
        return placed;
    }

    private static final Spot[] PLANTERS = {
            new Spot(-3, -4, Direction.SOUTH), new Spot(3, -4, Direction.SOUTH),
            new Spot(-3, 6, Direction.NORTH),  new Spot(3, 6, Direction.NORTH),
    };

    /** A top-half trapdoor with a plant on it, where there is room above. */
    private static int planters(ServerLevel level, BlockPos centre) {
        Block[] greenery = {Blocks.f_50035_, Blocks.f_50111_, Blocks.f_50121_, Blocks.f_50115_};
        int placed = 0;
        for (int i = 0; i < PLANTERS.length; i++) {
            Spot spot = PLANTERS[i];
            BlockPos at = free(level, centre.m_7918_(spot.dx(), 0, spot.dz()));
            if (at == null) continue;

            level.m_7731_(at, Blocks.f_50216_.m_49966_().m_61124_(TrapDoorBlock.f_57515_, Half.TOP), 3);
            if (level.m_8055_(at.m_7494_()).m_60795_()) {
                // Planters use the plants in turn, one per planter; with four of each, each plant
                // is used once.
                level.m_7731_(at.m_7494_(), greenery[i % greenery.length].m_49966_(), 3);
            }
            placed++;
        }
        return placed;
    }

    /** On each side, two posts with a log laid along z between their tops. */
    private static int nets(ServerLevel level, BlockPos centre) {
        int placed = 0;
        for (int side = -1; side <= 1; side += 2) {
            BlockPos left = free(level, centre.m_7918_(side * 11, 0, -4));
            BlockPos right = free(level, centre.m_7918_(side * 11, 0, -1));
            // Both posts on a side must find ground, or that side gets no rack; the two posts may
            // sit at different heights.
            if (left == null || right == null) continue;

            for (BlockPos post : new BlockPos[]{left, right}) {
                level.m_7731_(post, Blocks.f_50132_.m_49966_(), 3);
                level.m_7731_(post.m_7494_(), Blocks.f_50132_.m_49966_(), 3);
            }
            // The log spans the two blocks between the posts, which are three apart along z, at
            // the height of the left post's top block.
            for (int dz = 1; dz < 3; dz++) {
                BlockPos span = left.m_7918_(0, 1, dz);
                if (level.m_8055_(span).m_60795_()) {
                    level.m_7731_(span,
                            Blocks.f_50184_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Z), 3);
                }
            }
            placed++;
        }
        return placed;
    }

    private static long lastSweep;
    private static final long SWEEP_GAP_MS = 10_000L;

    public static void sweep(ServerLevel level) {
        long now = System.currentTimeMillis();
        // Runs at most once every ten seconds; the timer is shared by every dimension.
        if (now - lastSweep < SWEEP_GAP_MS) return;
        lastSweep = now;
        BlockPos centre = SpawnZone.arrival(level);
        if (!level.m_143340_(centre)) return;
        // Old hologram signs around the square are cleared.
        int signs = SpawnActivities.clearHolograms(level, centre, 80);
        if (signs > 0) {
            com.velvarix.VelvaRix.LOGGER.info("[VelvaRix] harbour sweep: {} old sign(s)", signs);
        }
    }

    /** Takes old station blocks out of the area around the harbour. */
    private static int clearLegacy(ServerLevel level, BlockPos centre) {
        loadAround(level, centre);
        int removed = 0;
        // Sweeps twice the furnishing reach, 57 by 57 columns from DROP below to six above the
        // centre.
        for (int dx = -REACH * 2; dx <= REACH * 2; dx++) {
            for (int dz = -REACH * 2; dz <= REACH * 2; dz++) {
                for (int dy = -DROP; dy <= 6; dy++) {
                    BlockPos at = centre.m_7918_(dx, dy, dz);
                    net.minecraft.world.level.block.state.BlockState state = level.m_8055_(at);
                    if (state.m_60713_(FCBlocks.HELM.get())
                            || state.m_60713_(FCBlocks.ROD_BENCH.get())
                            || state.m_60713_(FCBlocks.ALTAR.get())) {
                        // Flag 3 updates neighbours and sends the change to clients, like every
                        // other block write here.
                        level.m_7731_(at, Blocks.f_50016_.m_49966_(), 3);
                        removed++;
                    }
                }
            }
        }
        if (removed > 0) {
            com.velvarix.VelvaRix.LOGGER.info("[VelvaRix] took {} stray station(s) out of the harbour", removed);
        }
        return removed;
    }

    /** Loads the chunks the legacy sweep covers. */
    private static void loadAround(ServerLevel level, BlockPos centre) {
        // Covers every chunk touched by the legacy sweep box; for a centre at x = 0 that is chunks
        // -2 to 1.
        int from = (centre.m_123341_() - REACH * 2) >> 4;
        int to = (centre.m_123341_() + REACH * 2) >> 4;
        int fromZ = (centre.m_123343_() - REACH * 2) >> 4;
        int toZ = (centre.m_123343_() + REACH * 2) >> 4;
        for (int x = from; x <= to; x++) {
            for (int z = fromZ; z <= toZ; z++) {
                level.m_6325_(x, z);
            }
        }
    }

    /** A spot the piece can stand in: empty, open above, over solid dry ground. */
    private static BlockPos free(ServerLevel level, BlockPos near) {
        // Searches only downward from the spot's own height, at most DROP blocks, and returns the
        // first spot that fits.
        for (int dy = 0; dy >= -DROP; dy--) {
            BlockPos spot = near.m_7918_(0, dy, 0);
            if (!level.m_8055_(spot).m_60795_()) continue;
            if (!level.m_8055_(spot.m_7494_()).m_60795_()) continue;
            BlockState floor = level.m_8055_(spot.m_7495_());
            if (floor.m_60795_() || !floor.m_60819_().m_76178_()) continue;
            if (floor.m_60812_(level, spot.m_7495_()).m_83281_()) continue; // no ground there
            return spot;
        }
        return null;
    }

    private static BlockState facing(BlockState state, Direction direction) {
        // Blocks without a horizontal facing property are returned unchanged.
        return state.m_61138_(HorizontalDirectionalBlock.f_54117_)
                ? state.m_61124_(HorizontalDirectionalBlock.f_54117_, direction) : state;
    }

}
