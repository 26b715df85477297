/*
 * Static helpers that look for a dry, open standing spot near the sea, without keeping any state
 * between calls. shore walks a straight ray outward from a centre, one block per step, and reads
 * the heightmap surface of each column it passes. It keeps the latest column that passes natural
 * and roomy, and returns it once a water column follows. roomy judges the 3x3 ring around a foot
 * by calling standable on each column.
 */
package com.velvarix.location;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class SpawnScan {

    private SpawnScan() {
    }

    /**
     * Walks outward from the centre along the given angle and returns the last
     * natural, roomy dry spot seen before reaching water, or null.
     */
    public static BlockPos shore(ServerLevel level, BlockPos centre, double angle, int from, int reach) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        BlockPos lastLand = null;
        // With angle 0, cos is 1 and sin is 0, so step r lands at centre x + r with z unchanged;
        // other angles round to the nearest block, so one column can be visited twice.
        for (int r = from; r <= reach; r++) {
            int x = centre.m_123341_() + (int) Math.round(cos * r);
            int z = centre.m_123343_() + (int) Math.round(sin * r);
            level.m_6325_(x >> 4, z >> 4);
            BlockPos surface = level.m_5452_(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
            BlockPos floor = surface.m_7495_();
            BlockState floorState = level.m_8055_(floor);

            // Water seen before any land spot is skipped, so a centre that starts in water keeps
            // walking outward; only water after a recorded land spot ends the walk.
            boolean water = !level.m_6425_(floor).m_76178_();
            if (water) {
                if (lastLand != null) {
                    return lastLand;
                }
                continue;
            }

            // Floor heights from 56 to 68 inclusive pass; for example, a floor at 69 is never
            // recorded.
            boolean shoreline = Math.abs(floor.m_123342_() - 62) <= 6;
            if (shoreline
                    && !floorState.m_60812_(level, floor).m_83281_()
                    && level.m_8055_(surface).m_60795_()
                    && level.m_8055_(surface.m_7494_()).m_60795_()
                    && natural(floorState)
                    && roomy(level, surface)) {
                // Overwritten by each later qualifying step, so the result is the land spot
                // nearest the water that follows it.
                lastLand = surface;
            }
        }
        // Reached when the ray ends without water after land, even if land spots were recorded.
        return null;
    }


    /**
     * Membership test only: true when the floor block matches either of the two tags or any of the
     * six listed blocks.
     */
    public static boolean natural(BlockState floor) {
        return floor.m_204336_(BlockTags.f_13029_)
                || floor.m_204336_(BlockTags.f_144274_)
                || floor.m_60713_(Blocks.f_49994_)
                || floor.m_60713_(Blocks.f_50069_)
                || floor.m_60713_(Blocks.f_152544_)
                || floor.m_60713_(Blocks.f_50062_)
                || floor.m_60713_(Blocks.f_50652_)
                || floor.m_60713_(Blocks.f_50129_);
    }


    /** True when at least six of the nine columns around the foot are standable or water. */
    public static boolean roomy(ServerLevel level, BlockPos foot) {
        // The centre column counts as one of the nine, so up to three columns can fail and the
        // foot still passes.
        int ok = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos spot = standable(level, foot.m_7918_(dx, 0, dz), 1, 1);
                // The second test is the same water check shore uses, applied one block below foot
                // level.
                if (spot != null || !level.m_6425_(foot.m_7918_(dx, -1, dz)).m_76178_()) {
                    ok++;
                }
            }
        }
        return ok >= 6;
    }

    /**
     * Tries heights from near+up down to near-drop, highest first; with up 1 and drop 1 that is
     * offsets 1, 0, -1. Returns the first feet position whose own cell and the cell above pass the
     * open-cell test and whose floor passes three checks; null if none does.
     */
    public static BlockPos standable(ServerLevel level, BlockPos near, int up, int drop) {
        level.m_46865_(near);
        for (int y = up; y >= -drop; y--) {
            BlockPos feet = near.m_6630_(y);
            if (level.m_8055_(feet).m_60795_() && level.m_8055_(feet.m_7494_()).m_60795_()) {
                BlockState floor = level.m_8055_(feet.m_7495_());
                if (!floor.m_60795_()
                        && floor.m_60819_().m_76178_()
                        && !floor.m_60812_(level, feet.m_7495_()).m_83281_()) {
                    return feet;
                }
            }
        }
        return null;
    }
}
