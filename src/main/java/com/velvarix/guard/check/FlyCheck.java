package com.velvarix.guard.check;

import com.velvarix.entity.ShipEntity;
import com.velvarix.guard.PlayerRecord;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Detects flying/gliding without proper means.
 *
 * Checks implemented here:
 *   FLY — player remains airborne beyond MAX_AIR ticks without touching ground or using elytra
 *
 * Elytra gliders are excluded via a grace period after gliding.
 */
public final class FlyCheck {
    private FlyCheck() {}

    // ── Thresholds ────────────────────────────────────────────────────────────

    /** Maximum ticks airborne before flagging (4 seconds at 20 TPS). */
    private static final int MAX_AIR      = 80;
    /** Buffer before emitting violation. */
    private static final int BUFFER       = 3;
    /** After elytra deployment: allow gliding for this many ticks. */
    private static final int ELYTRA_GRACE = 60;
    /** Join grace — ticks after join before fly checks start. */
    private static final int JOIN_GRACE   = 100;

    // ── Entry point ───────────────────────────────────────────────────────────

    /**
     * Run fly checks for this player's current airborne state.
     *
     * @return vl points to add (0 if no violation)
     */
    public static int check(ServerPlayer player, PlayerRecord r, long tick) {
        double lastY = r.flyLastY;
        r.flyLastY = player.m_20186_();
        // Exempt conditions
        if (skip(player)) {
            // Exempt ticks clear the air count, so time spent gliding or riding is never added to
            // a later airborne run.
            r.airTicks = 0;
            // Update last elytra tick when actively gliding
            if (player.m_21255_()) {
                r.lastElytraTick = tick;
                r.wasElytra = true;
            }
            return 0;
        }

        // Grace windows after join, teleport, damage and elytra use
        if (r.ticksSinceJoin < JOIN_GRACE)                        { return 0; }
        if (tick - r.lastTeleportTick < 20)                       { r.airTicks = 0; return 0; }
        if (tick - r.lastDamageTick < 40)                         { r.airTicks = 0; return 0; }
        // This grace only applies while wasElytra is set. The flag is cleared below once the
        // window has passed, so a stale lastElytraTick cannot exempt the player again.
        if (r.wasElytra && tick - r.lastElytraTick < ELYTRA_GRACE){ r.airTicks = 0; return 0; }

        // Track elytra transition
        if (r.wasElytra && tick - r.lastElytraTick >= ELYTRA_GRACE) {
            r.wasElytra = false;
        }

        // Riptide spin attack — exempt
        if (player.m_21209_()) {
            r.airTicks = 0;
            return 0;
        }

        // Player is on solid ground or in special block — reset air ticks
        boolean grounded =
            player.m_20096_() ||
            player.m_20069_() ||
            player.m_20077_() ||
            player.m_6147_();
        if (grounded) {
            r.airTicks = 0;
            r.flyBuffer = Math.max(r.flyBuffer - 1, 0);
            return 0;
        }

        // Descending since the last tick is ordinary falling, not flight, so it adds no airborne
        // time.
        if (player.m_20186_() < lastY) {
            return 0;
        }

        r.airTicks++;

        // Compute max allowed air ticks: base + jump boost modifier
        int maxAir = MAX_AIR;
        MobEffectInstance jump =
            player.m_21124_(MobEffects.f_19603_);
        // Each jump boost level adds 20 ticks, with amplifier 0 meaning level I. Jump boost II
        // (amplifier 1) allows 80 + 40 = 120 ticks.
        if (jump != null) maxAir += 20 * (jump.m_19564_() + 1);
        MobEffectInstance slowFall =
            player.m_21124_(MobEffects.f_19591_);
        if (slowFall != null) maxAir *= 3; // slow fall lasts longer

        if (r.airTicks > maxAir) {
            r.flyBuffer = Math.min(r.flyBuffer + 1, 50);
            if (r.flyBuffer >= BUFFER) {
                // Resetting airTicks means the player has to go over maxAir again before the next
                // flag, and only one point comes off the buffer. Staying airborne therefore flags
                // again after each new maxAir stretch.
                r.airTicks = 0;
                r.flyBuffer = Math.max(r.flyBuffer - 1, 0);
                // Unlike the other checks, this one does not report to ViolationTracker. It
                // returns the points for the caller to add.
                return 8;
            }
        }
        return 0;
    }

    // ── Exemptions ────────────────────────────────────────────────────────────

    private static boolean skip(ServerPlayer player) {
        // Creative and spectator players are exempt, as are players whose abilities flags allow
        // flying.
        if (player.m_7500_() || player.m_5833_()) return true;
        if (player.m_150110_().f_35935_ || player.m_150110_().f_35936_) return true;
        if (player.m_21255_()) return true;        // elytra
        if (player.m_20159_()) return true;        // riding
        if (player.m_5803_() || player.m_21224_()) return true;
        // Levitation lifts the player legitimately
        if (player.m_21023_(MobEffects.f_19620_)) return true;

        // Player is on a manned ship/vehicle — fly checks are invalid (they're not moving themselves)
        if (player.m_20202_() instanceof ShipEntity) return true;

        return false;
    }
}
