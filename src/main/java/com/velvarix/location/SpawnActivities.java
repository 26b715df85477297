package com.velvarix.location;

import com.velvarix.VelvaRix;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Clears the harbour of leftovers from older builds and puts up the hologram signs.
 *
 * <p>The course and floor teardown happens once per world; holograms go up after
 * the teardown, not during it.
 */
public final class SpawnActivities {

    /** Block update flags for spawn-area edits. */
    private static final int BULK = 18;

    /** The old course and floor, measured from the arrival. */
    private static final int COURSE_X = -20;
    /**
     * With COURSE_REACH 8, the course sweep spans x from -28 to -12 and z from -14 to 2 around the
     * arrival.
     */
    private static final int COURSE_Z = -6;
    private static final int FLOOR_X = 20;
    private static final int FLOOR_Z = -6;
    private static final int FLOOR_RADIUS = 3;

    /** Blocks the old course/floor builds used. */
    private static final Block[] COURSE_BLOCKS = {
            Blocks.f_152578_,
            Blocks.f_152575_,
            Blocks.f_50074_,
    };
    private static final Block[] FLOOR_BLOCKS = {
            Blocks.f_50147_,
            Blocks.f_50214_,
            Blocks.f_50148_,
            Blocks.f_50204_,
            Blocks.f_50205_,
            Blocks.f_50203_,
            Blocks.f_50211_,
            Blocks.f_50210_,
            Blocks.f_50202_,
    };
    /*
     * Columns are swept from PROBE_UP above the arrival down to PROBE_DOWN below it,
     * rather than from the heightmap.
     */
    private static final int PROBE_UP = 12;
    /**
     * Each column covers 40 heights: from 12 above the arrival down to 27 below it, the lower
     * bound exclusive.
     */
    private static final int PROBE_DOWN = 28;

    /** The tag {@link Holograms} puts on everything it spawns. */
    private static final String HOLOGRAM = "velvarix_hologram";

    private SpawnActivities() {
    }

    /** Worlds this JVM has already cleaned. */
    private static final Set<ResourceKey<Level>> BUILT = ConcurrentHashMap.newKeySet();

    /** Half-extent of the square swept around the course and the floor. */
    private static final int COURSE_REACH = 8;
    private static final int FLOOR_REACH = 4;

    /** Forget a world (it was unloaded), so the next visit sweeps it again. */
    public static void forget(ServerLevel level) {
        // Clears every per-world cache together so a reloaded world starts fresh in all of them.
        BUILT.remove(level.m_46472_());
        SpawnHunt.forget(level);
        CastingRange.forget(level);
    }

    /**
     * Tear the leftover builds out, then put up the hologram signs. Retries on later
     * calls until the world's lobby entities are ready and the hunt is prepared.
     */
    public static void ensure(ServerLevel level) {
        if (BUILT.contains(level.m_46472_())) {
            return;
        }
        // Wait for the lobby's entities to be ready before touching the world.
        BlockPos arrival = SpawnZone.arrival(level);
        // Returns without marking the world, so the next call tries again.
        if (!SpawnFurnish.entitiesReady(level, arrival)) {
            return;
        }
        // Holograms are cleared and re-signed on every call until the hunt is prepared, not just
        // once.
        int removed = tearDown(level, arrival);
        Holograms.ensureHarbourSigns(level);
        // Only a prepared hunt settles the world; otherwise it is looked at again next call.
        if (SpawnHunt.prepare(level)) {
            BUILT.add(level.m_46472_());
        }
        if (removed > 0) {
            VelvaRix.LOGGER.info("[VelvaRix] cleared {} leftover(s) from the harbour", removed);
        }
    }

    /**
     * Removes every trace an older build left in the harbour: holograms always, and
     * the course/floor once per world. Returns how many holograms and blocks it removed.
     */
    private static int tearDown(ServerLevel level, BlockPos arrival) {
        // The hologram sweep covers an 80-block radius box and runs each time, unlike the course
        // and floor.
        int removed = clearHolograms(level, arrival, 80);
        HarbourState state = HarbourState.get(level);
        // The torn-down flag lives in saved world state, so the block sweep stays done across
        // restarts, while BUILT resets per JVM.
        if (state.tornDown()) {
            return removed;
        }
        removed += clearCourse(level, arrival);
        removed += clearFloor(level, arrival);
        state.markTornDown();
        return removed;
    }

    private static int clearCourse(ServerLevel level, BlockPos arrival) {
        return sweep(level, arrival, COURSE_X, COURSE_Z, COURSE_REACH, COURSE_BLOCKS, true);
    }

    private static int clearFloor(ServerLevel level, BlockPos arrival) {
        return sweep(level, arrival, FLOOR_X, FLOOR_Z, FLOOR_REACH, FLOOR_BLOCKS, true);
    }

    /**
     * Column-scan an inclusive half-extent square, replacing the given blocks (and
     * lanterns, if asked) with air. Returns how many blocks it replaced.
     */
    private static int sweep(ServerLevel level, BlockPos arrival, int offsetX, int offsetZ,
                             int reach, Block[] kinds, boolean lanterns) {
        int removed = 0;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                // The lower bound is exclusive, matching groundAt's scan range.
                for (int y = arrival.m_123342_() + PROBE_UP; y > arrival.m_123342_() - PROBE_DOWN; y--) {
                    BlockPos at = new BlockPos(arrival.m_123341_() + offsetX + dx, y, arrival.m_123343_() + offsetZ + dz);
                    boolean match = isOneOf(level, at, kinds)
                            || (lanterns && level.m_8055_(at).m_60713_(Blocks.f_50386_));
                    if (match) {
                        // The flag value 18 is the block update flag set used for every spawn-area
                        // edit here.
                        level.m_7731_(at, Blocks.f_50016_.m_49966_(), BULK);
                        removed++;
                    }
                }
            }
        }
        return removed;
    }

    private static boolean isOneOf(ServerLevel level, BlockPos at, Block[] any) {
        BlockState state = level.m_8055_(at);
        for (Block block : any) {
            if (state.m_60713_(block)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A place to stand at {@code (where.x, where.z)}, scanning down from
     * {@code from + PROBE_UP}: two clear blocks above a floor that is not empty, holds
     * no fluid and has a collision shape. Falls back to {@code from} itself.
     */
    static BlockPos groundAt(ServerLevel level, BlockPos where, int from) {
        // Loads the chunk first so block reads below see real terrain.
        level.m_46865_(where);
        for (int y = from + PROBE_UP; y > from - PROBE_DOWN; y--) {
            BlockPos foot = new BlockPos(where.m_123341_(), y, where.m_123343_());
            // The feet and head blocks must both be air.
            if (level.m_8055_(foot).m_60795_() && level.m_8055_(foot.m_7494_()).m_60795_()) {
                BlockState floor = level.m_8055_(foot.m_7495_());
                // The floor must be solid, fluid-free and have a collision shape.
                if (!floor.m_60795_() && floor.m_60819_().m_76178_()
                        && !floor.m_60812_(level, foot.m_7495_()).m_83281_()) {
                    return foot;
                }
            }
        }
        // With no standing spot in range, returns the start height unchanged, which may be inside
        // blocks.
        return new BlockPos(where.m_123341_(), from, where.m_123343_());
    }

    /** Removes our hologram ArmorStands around the spawn. Returns how many it removed. */
    public static int clearHolograms(ServerLevel level, BlockPos centre, int radius) {
        AABB area = new AABB(centre).m_82400_(radius);
        int removed = 0;
        for (ArmorStand stand : level.m_45976_(ArmorStand.class, area)) {
            // Only stands carrying the hologram tag are removed; other armor stands are left
            // alone.
            if (!stand.m_19880_().contains(HOLOGRAM)) {
                continue;
            }
            stand.m_146870_();
            removed++;
        }
        return removed;
    }
}
