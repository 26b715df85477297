package com.velvarix.server;

import com.velvarix.location.LocationManager;
import com.velvarix.location.SpawnZone;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Lets a swimming player climb onto a low ledge by swimming into it while
 * facing it. Only in the spawn zone, the islands and the ocean.
 */
public final class WaterLedge {

    /** Upward speed for a one-block ledge. */
    private static final double LIFT = 0.36;
    /** Extra upward speed for each further block of height. */
    private static final double LIFT_PER_EXTRA_BLOCK = 0.1;
    /** How many blocks above the first one the ledge may reach. */
    private static final int MAX_STEP = 1;
    /** How far ahead of the player the ledge is looked for. */
    private static final double REACH = 0.9;

    private WaterLedge() {}

    /** Lifts the player onto the ledge ahead when the conditions hold. */
    public static void tick(ServerPlayer player) {
        Level level = player.m_9236_();
        // Only the spawn zone, the islands and the ocean; elsewhere the player is never lifted.
        if (!SpawnZone.isSpawn(level) && !level.m_46472_().equals(LocationManager.ISLANDS) && !level.m_46472_().equals(LocationManager.OCEAN)) return;
        if (!player.m_20069_()) return;

        // Only when swimming into something.
        if (!player.f_19862_) return;
        Vec3 motion = player.m_20184_();
        // If we are already rising, do not interfere.
        if (motion.f_82480_ > 0.12) return;

        // Only when the player is facing the ledge.
        Vec3 look = player.m_20154_();
        double dx = look.f_82479_, dz = look.f_82481_;
        double len = Math.sqrt(dx * dx + dz * dz);
        // Looking almost straight up or down leaves too little horizontal direction to aim with,
        // so there is no lift.
        if (len < 0.05) return;
        dx /= len; dz /= len;

        // The block at foot height, REACH blocks ahead along the facing.
        BlockPos ahead = BlockPos.m_274561_(player.m_20185_() + dx * REACH, player.m_20186_(), player.m_20189_() + dz * REACH);
        if (!solid(level, ahead)) return;              // no block in front, so no ledge

        // Find the top of the solid column ahead, at most MAX_STEP above it.
        BlockPos top = null;
        // With MAX_STEP 1 this checks the block ahead and the one above it, so a ledge is one or
        // two blocks high.
        for (int up = 0; up <= MAX_STEP; up++) {
            BlockPos at = ahead.m_6630_(up);
            if (!solid(level, at)) break;
            top = at;
        }
        if (top == null) return;
        // Two blocks of room are needed above the top.
        if (!open(level, top.m_7494_()) || !open(level, top.m_6630_(2))) return;

        // A taller ledge gets a stronger lift.
        int height = (top.m_123342_() - ahead.m_123342_()) + 1;
        // Height 1 gives 0.36, height 2 gives 0.46; horizontal motion is kept.
        player.m_20334_(motion.f_82479_, LIFT + LIFT_PER_EXTRA_BLOCK * (height - 1), motion.f_82481_);
        // Send the new motion to the client.
        player.f_19864_ = true;
    }

    private static boolean solid(Level level, BlockPos pos) {
        // The collision shape decides what counts as solid.
        return !level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }

    private static boolean open(Level level, BlockPos pos) {
        return level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }
}
