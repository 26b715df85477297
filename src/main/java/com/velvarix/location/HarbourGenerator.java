package com.velvarix.location;

import com.velvarix.VelvaRix;
import com.velvarix.registry.FCBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Builds the spawn harbour: a round quay with walls running down into the
 * water, a central dais with the catch leaderboard, four wooden jetties, a
 * rail along the rim, lamp posts, seats and scattered props.
 *
 * Nothing is built over an imported harbour or over anything already
 * standing at the arrival point.
 */
public final class HarbourGenerator {

    /** Block flags for bulk placement: notify clients, skip neighbour shape updates. */
    private static final int BULK = 18;
    /** Quay radius in blocks. */
    public static final int QUAY_RADIUS = 22;
    /** How far the jetties reach out over the water. */
    private static final int JETTY_LENGTH = 14;
    /** How deep the quay walls reach below the deck. */
    private static final int FOOTING_DEPTH = 7;

    private HarbourGenerator() {
    }

    /**
     * Builds the harbour at the map's arrival point, unless the map imported
     * its own or something already stands there.
     */
    public static void ensure(ServerLevel level) {
        // A map that imported its own harbour owns the spawn waters; do not
        // pour a second harbour over the top of it.
        if (SpawnMapInstaller.imported(level)) {
            // Checked first, so an imported harbour is never scanned or overwritten.
            VelvaRix.LOGGER.debug("[VelvaRix] harbour was imported; not generating one");
            return;
        }
        BlockPos centre = SpawnZone.arrival(level);
        // Only generate where the column is open water or air.
        if (occupied(level, centre)) {
            VelvaRix.LOGGER.debug("[VelvaRix] something already stands at {}; not generating", centre);
            return;
        }
        build(level, centre);
    }

    /** True when anything other than air or water stands in the column at {@code centre}. */
    private static boolean occupied(ServerLevel level, BlockPos centre) {
        // Loads the centre's chunk so the scan reads real blocks.
        level.m_46865_(centre);
        // Scan from twelve blocks below to twenty-four above the centre.
        for (int y = centre.m_123342_() - 12; y <= centre.m_123342_() + 24; y++) {
            BlockState state = level.m_8055_(new BlockPos(centre.m_123341_(), y, centre.m_123343_()));
            // Water counts as free, so an arrival point in the sea still gets a harbour.
            if (!state.m_60795_() && !state.m_60713_(Blocks.f_49990_)) return true;
        }
        return false;
    }

    /** Generates the harbour around {@code centre} (the arrival position). */
    public static void build(ServerLevel level, BlockPos centre) {
        BlockPos deck = centre.m_7495_();   // the deck sits one block below the arrival point
        // Seeded from the deck position, so the same map always gets the same scattered props.
        RandomSource random = RandomSource.m_216335_(deck.m_121878_());

        // Load the chunks under the whole build before filling it.
        preload(level, deck, QUAY_RADIUS + JETTY_LENGTH + 16);

        // Order matters: later steps overwrite earlier ones, so the dais sits on the quay, the
        // jetties cut through its rim and the clutter lands only on spots still empty.
        quay(level, deck);
        dais(level, deck);
        jetties(level, deck);
        rail(level, deck);
        lamps(level, deck);
        seating(level, deck);
        clutter(level, deck, random);
    }

    /** Loads every chunk under a square around {@code centre}. */
    private static void preload(ServerLevel level, BlockPos centre, int reach) {
        // Stepping by 16 touches one point per chunk across the square.
        for (int cx = -reach; cx <= reach; cx += 16) {
            for (int cz = -reach; cz <= reach; cz += 16) {
                level.m_46865_(centre.m_7918_(cx, 0, cz));
            }
        }
    }

    /** Round stone quay with an irregular edge. */
    private static void quay(ServerLevel level, BlockPos c) {
        // Three blocks beyond the radius covers the widest bulge of edgeAt, which is at most 2.5
        // blocks.
        int reach = QUAY_RADIUS + 3;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                double dist = Math.sqrt(dx * dx + dz * dz);
                double edge = edgeAt(Math.atan2(dz, dx));
                if (dist > edge) continue;

                // Each column is clear from the deck up six blocks, removing anything that would
                // bury the quay.
                level.m_7731_(c.m_7918_(dx, 0, dz), deckAt(dx, dz, dist, edge), BULK);
                // The wall down into the water.
                for (int y = -1; y >= -FOOTING_DEPTH; y--) {
                    // The top four wall blocks use one stone and deeper ones another.
                    BlockState under = y > -5 ? Blocks.f_50222_.m_49966_() : Blocks.f_50652_.m_49966_();
                    level.m_7731_(c.m_7918_(dx, y, dz), under, BULK);
                }
                for (int y = 1; y <= 6; y++) {
                    level.m_7731_(c.m_7918_(dx, y, dz), Blocks.f_50016_.m_49966_(), BULK);
                }
            }
        }
    }

    /**
     * Quay radius at the given angle. The shoreline wanders with the angle,
     * so the quay never reads as a drawn circle.
     */
    private static double edgeAt(double angle) {
        // The two waves add up to at most 2.5, so the edge stays between 19.5 and 24.5 blocks.
        return QUAY_RADIUS + Math.sin(angle * 3) * 1.6 + Math.sin(angle * 5 + 1.1) * 0.9;
    }

    /** Surface of the quay: an outer rim band, an inner band, then courses striped every fourth row. */
    private static BlockState deckAt(int dx, int dz, double dist, double edge) {
        if (dist > edge - 2) return Blocks.f_50222_.m_49966_();   // outer rim
        if (dist > edge - 4) return Blocks.f_50470_.m_49966_();   // inner band
        return Math.floorMod(dz, 4) == 0 ? Blocks.f_50745_.m_49966_() : Blocks.f_50705_.m_49966_();
    }

    /** Central dais, two steps high, with the catch board. */
    private static void dais(ServerLevel level, BlockPos c) {
        int r = 5;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                double dist = Math.sqrt(dx * dx + dz * dz);
                if (dist > r + 0.4) continue;
                // The outer ring is one block high and the inside two, which makes the two steps.
                int height = dist > r - 1 ? 1 : 2;
                for (int y = 1; y <= height; y++) {
                    BlockState cap = y == height ? Blocks.f_50387_.m_49966_() : Blocks.f_50334_.m_49966_();
                    level.m_7731_(c.m_7918_(dx, y, dz), cap, BULK);
                }
                // Clear the air above.
                for (int y = height + 1; y <= 6; y++) {
                    level.m_7731_(c.m_7918_(dx, y, dz), Blocks.f_50016_.m_49966_(), BULK);
                }
            }
        }
        // The leaderboard, facing south, with a block either side.
        level.m_7731_(c.m_7918_(0, 3, -2), facing(FCBlocks.LEADERBOARD.get().m_49966_(), Direction.SOUTH), 3);
        level.m_7731_(c.m_7918_(-2, 3, -2), Blocks.f_50386_.m_49966_(), 3);
        level.m_7731_(c.m_7918_(2, 3, -2), Blocks.f_50386_.m_49966_(), 3);
    }

    /**
     * Wooden piers out over the water in all four directions, with piles
     * and posts along both edges every fourth step.
     */
    private static void jetties(ServerLevel level, BlockPos c) {
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // Starting two blocks inside the radius ties each jetty into the quay's rim.
            for (int step = QUAY_RADIUS - 2; step <= QUAY_RADIUS + JETTY_LENGTH; step++) {
                for (int side = -2; side <= 2; side++) {
                    BlockPos deck = along(c, dir, step, side);
                    level.m_7731_(deck, Blocks.f_50705_.m_49966_(), BULK);
                    // Clear headroom above the boards.
                    for (int y = 1; y <= 5; y++) level.m_7731_(deck.m_6630_(y), Blocks.f_50016_.m_49966_(), BULK);

                    // Piles and posts stand only on every fourth step, and only at the two outer
                    // edges.
                    if (step % 4 != 0) continue;
                    if (side == -2 || side == 2) {
                        // A pile four blocks down under each edge.
                        BlockPos pile = along(c, dir, step, side);
                        for (int y = -1; y >= -4; y--) {
                            level.m_7731_(pile.m_6630_(y), Blocks.f_49999_.m_49966_(), BULK);
                        }
                        // A post on the deck above the pile.
                        level.m_7731_(pile.m_6630_(1), Blocks.f_50132_.m_49966_(), 3);
                    }
                }
            }
            // A post at the tip with a lantern on top.
            BlockPos tip = along(c, dir, QUAY_RADIUS + JETTY_LENGTH, 0);
            level.m_7731_(tip.m_6630_(1), Blocks.f_50132_.m_49966_(), 3);
            level.m_7731_(tip.m_6630_(2), Blocks.f_50681_.m_49966_(), 3);
        }
    }

    private static BlockPos along(BlockPos c, Direction dir, int step, int side) {
        // Side offsets run across the jetty, perpendicular to its direction.
        Direction perp = dir.m_122427_();
        return c.m_7918_(dir.m_122429_() * step + perp.m_122429_() * side,
                0, dir.m_122431_() * step + perp.m_122431_() * side);
    }

    /** Rail along the quay's rim. */
    private static void rail(ServerLevel level, BlockPos c) {
        int reach = QUAY_RADIUS + 3;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                double dist = Math.sqrt(dx * dx + dz * dz);
                double edge = edgeAt(Math.atan2(dz, dx));
                // Only the outermost one-block band of the quay gets a rail.
                if (dist > edge || dist <= edge - 1) continue;
                // Leave the quay's four ways in unobstructed.
                if (Math.abs(dx) <= 3 || Math.abs(dz) <= 3) continue;
                level.m_7731_(c.m_7918_(dx, 1, dz), Blocks.f_50132_.m_49966_(), 3);
            }
        }
    }

    /** Eight lamp posts in a ring on the quay. */
    private static void lamps(ServerLevel level, BlockPos c) {
        int lamp = QUAY_RADIUS - 3;
        for (int i = 0; i < 8; i++) {
            // The eighth-turn offset keeps lamps off the jetty axes.
            double angle = i * Math.PI / 4 + Math.PI / 8;
            int dx = (int) Math.round(Math.cos(angle) * lamp);
            int dz = (int) Math.round(Math.sin(angle) * lamp);
            BlockPos foot = c.m_7918_(dx, 1, dz);
            // Three posts high, a lantern on top.
            level.m_7731_(foot, Blocks.f_50132_.m_49966_(), 3);
            level.m_7731_(foot.m_7494_(), Blocks.f_50132_.m_49966_(), 3);
            level.m_7731_(foot.m_6630_(2), Blocks.f_50132_.m_49966_(), 3);
            level.m_7731_(foot.m_6630_(3), Blocks.f_50681_.m_49966_(), 3);
        }
    }

    /** Twelve seats in a ring, cycling through the seat styles. */
    private static void seating(ServerLevel level, BlockPos c) {
        BlockState[] seats = {
                FCBlocks.DRIFTWOOD_BENCH.get().m_49966_(),
                FCBlocks.BARREL_SEAT.get().m_49966_(),
                FCBlocks.CRATE_STOOL.get().m_49966_(),
                FCBlocks.FISHING_SEAT.get().m_49966_(),
        };
        int seat = QUAY_RADIUS - 5;
        for (int i = 0; i < 12; i++) {
            // Offset half a step so no seat lands on a jetty axis.
            double angle = i * Math.PI / 6 + Math.PI / 12;
            int dx = (int) Math.round(Math.cos(angle) * seat);
            int dz = (int) Math.round(Math.sin(angle) * seat);
            // Face the water.
            Direction out = Math.abs(dx) > Math.abs(dz)
                    ? (dx > 0 ? Direction.EAST : Direction.WEST)
                    : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
            level.m_7731_(c.m_7918_(dx, 1, dz), facing(seats[i % seats.length], out), 3);
        }
    }

    /** Forty props scattered at random between the dais and the seats, only on free spots. */
    private static void clutter(ServerLevel level, BlockPos c, RandomSource random) {
        BlockState[] junk = {
                Blocks.f_50618_.m_49966_(),
                Blocks.f_50184_.m_49966_(),
                Blocks.f_50398_.m_49966_(),
                Blocks.f_50335_.m_49966_(),
                Blocks.f_50256_.m_49966_(),
        };
        for (int i = 0; i < 40; i++) {
            double angle = random.m_188500_() * Math.PI * 2;
            // Distances run from 7 to 18 blocks, outside the dais and inside the seat ring at 17.
            double dist = 7 + random.m_188500_() * (QUAY_RADIUS - 11);
            int dx = (int) Math.round(Math.cos(angle) * dist);
            int dz = (int) Math.round(Math.sin(angle) * dist);
            BlockPos at = c.m_7918_(dx, 1, dz);
            // Only empty spots get props, so seats, lamps and the dais are never overwritten.
            if (level.m_8055_(at).m_60795_()) {
                level.m_7731_(at, junk[random.m_188503_(junk.length)], 3);
            }
        }
    }

    /**
     * Blocks without a horizontal facing property are returned unchanged.
     */
    private static BlockState facing(BlockState state, Direction direction) {
        return state.m_61138_(HorizontalDirectionalBlock.f_54117_)
                ? state.m_61124_(HorizontalDirectionalBlock.f_54117_, direction)
                : state;
    }
}
