package com.velvarix.guard.check;

import com.velvarix.entity.ShipEntity;
import com.velvarix.guard.PlayerRecord;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Detects horizontal speed hacks.
 *
 * Checks:
 *   SPEED — horizontal displacement per tick > MAX_* with buffer system
 *
 * A displacement of more than 8 blocks in one tick is treated as a teleport, not flagged.
 */
public final class SpeedCheck {
    private SpeedCheck() {}

    // ── Thresholds (blocks/tick) ───────────────────────────────────────────────

    /** Walking speed limit. */
    private static final double MAX_WALK        = 0.25;
    /** Sprinting speed limit on ground. */
    private static final double MAX_SPRINT      = 0.42;
    /** Sprinting speed limit while airborne (sprint-jumps). */
    private static final double MAX_SPRINT_JUMP = 0.72;
    /** Multiplier on ice, packed ice and blue ice. */
    private static final double ICE_MULT        = 2.8;
    /** Buffer hits required before flagging. */
    private static final int    BUFFER          = 8;
    /** Ticks after elytra gliding during which speed checks stay off. */
    private static final int ELYTRA_GRACE = 60;
    /** Join grace — ticks after join before speed checks start. */
    private static final int JOIN_GRACE   = 100;

    // ── Entry point ───────────────────────────────────────────────────────────

    /**
     * Run speed checks for the current tick.
     *
     * @return vl points to add (0 if no violation)
     */
    public static int check(ServerPlayer player, PlayerRecord r, long tick) {
        if (skip(player)) {
            // Update elytra tracking so soaring is exempt from SpeedCheck too
            if (player.m_21255_()) {
                r.lastElytraTick = tick;
                r.wasElytra = true;
            }
            return 0;
        }
        if (r.ticksSinceJoin < JOIN_GRACE)          { return 0; }
        // These grace windows, 10 ticks after teleport and 20 after damage, are half as long as
        // FlyCheck's, because one tick of displacement recovers faster than air time.
        if (tick - r.lastTeleportTick < 10)         { return 0; }
        if (tick - r.lastDamageTick < 20)           { return 0; }
        // Elytra grace: player stays exempt for a window after gliding
        if (r.wasElytra && tick - r.lastElytraTick < ELYTRA_GRACE) { return 0; }

        Vec3 pos  = player.m_20182_();
        // lastPos is only updated on ticks that get past skip and the grace windows. The first
        // tick after an exemption therefore measures from an older position and may count several
        // ticks of movement as one.
        Vec3 last = r.lastPos;

        // With no earlier position there is nothing to compare against, so the first measured tick
        // just records the baseline.
        if (last == null) {
            r.lastPos = pos;
            return 0;
        }

        double dx = pos.f_82479_ - last.f_82479_;
        double dz = pos.f_82481_ - last.f_82481_;
        double speed = Math.sqrt(dx * dx + dz * dz);
        r.lastPos = pos;

        // ── Teleport / instant displacement ──────────────────────────────────
        if (speed > 8.0) {
            // A jump over 8 blocks is recorded as a teleport. That also starts FlyCheck's and this
            // check's teleport grace windows.
            r.onTeleport(tick);
            return 0; // server may have sent a position correction — don't flag
        }

        // Riptide spin attack moves the player fast — exempt
        if (player.m_21209_()) return 0;

        double maxAllowed = computeMax(player);

        if (speed > maxAllowed) {
            r.speedBuffer = Math.min(r.speedBuffer + 1, 50);
            if (r.speedBuffer >= BUFFER) {
                // The buffer is cleared completely once it flags, unlike the other checks, so
                // another 8 over-limit ticks are needed to flag again.
                r.speedBuffer = 0;
                return 5;
            }
        } else {
            r.speedBuffer = Math.max(r.speedBuffer - 1, 0);
        }
        return 0;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static double computeMax(ServerPlayer player) {
        // On the ground the sprint limit is 0.42 blocks per tick. An airborne sprint is allowed
        // 0.72. Walking uses 0.25 whether on the ground or not.
        double max = player.m_20142_() ? (player.m_20096_() ? MAX_SPRINT : MAX_SPRINT_JUMP) : MAX_WALK;

        // Speed potion stacks
        MobEffectInstance speed =
            player.m_21124_(MobEffects.f_19596_);
        // Each speed level adds 20 percent, with amplifier 0 meaning level I. Speed II allows
        // sprinting at 0.42 × 1.4 = 0.588.
        if (speed != null) max *= (1.0 + 0.2 * (speed.m_19564_() + 1));

        // Dolphin's grace in water
        if (player.m_6069_() || player.m_20069_()) {
            MobEffectInstance dolphin =
                player.m_21124_(MobEffects.f_19593_);
            if (dolphin != null) max *= 2.0;
        }

        // Ice surfaces and soul sand/soil
        BlockPos below = player.m_20183_().m_7495_();
        // The floor is only read when the block below is loaded, so unloaded ground gets no
        // surface bonus.
        if (player.m_9236_().m_46749_(below)) {
            BlockState floor = player.m_9236_().m_8055_(below);
            if (floor.m_60713_(Blocks.f_50126_) || floor.m_60713_(Blocks.f_50354_) || floor.m_60713_(Blocks.f_50568_)) {
                max *= ICE_MULT;
            }
            if (floor.m_60713_(Blocks.f_50135_) || floor.m_60713_(Blocks.f_50136_)) {
                max *= 1.6;
            }
        }

        return max;
    }

    private static boolean skip(ServerPlayer player) {
        if (player.m_7500_() || player.m_5833_()) return true;
        if (player.m_150110_().f_35935_ || player.m_150110_().f_35936_) return true;
        if (player.m_20159_()) return true;   // riding
        if (player.m_21255_()) return true;   // elytra
        if (player.m_5803_() || player.m_21224_()) return true;

        // Player is on a manned ship — ship movement is not the player's own
        if (player.m_20202_() instanceof ShipEntity) return true;
        return false;
    }
}
