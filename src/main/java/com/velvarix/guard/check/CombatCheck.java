package com.velvarix.guard.check;

import com.velvarix.guard.PlayerRecord;
import com.velvarix.guard.ViolationTracker;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Combat checks, run on every attack packet.
 *
 * Checks implemented here:
 *   REACH          — distance between player eyes and target AABB centre (less half the target width) > reach threshold
 *   AUTOCLICKER    — attacks per second > threshold
 *   KILLAURA       — attack angle (target behind player)
 *   KILLAURA_MULTI — rapid target switching
 */
public final class CombatCheck {
    private CombatCheck() {}

    // ── Thresholds ────────────────────────────────────────────────────────────

    /** Maximum reach in blocks for survival players. */
    private static final double REACH_SURVIVAL  = 4.0;
    /** Maximum reach in blocks for creative players. */
    private static final double REACH_CREATIVE  = 6.5;
    /** Allowed CPS (clicks per second). */
    private static final double MAX_CPS         = 18.0;
    /**
     * Angular threshold: dot product of (player→target vector) and player look vector.
     * Values below this mean the target is behind the player (attacking without turning).
     * -1 = directly behind, 0 = perpendicular, 1 = directly in front.
     */
    private static final double MIN_ANGLE_COS   = -0.1;
    /** Maximum target switches before flagging. */
    private static final int    MAX_TARGET_SWITCHES = 5;
    /** Buffer hits before flagging angle violation. */
    private static final int    ANGLE_BUFFER    = 4;

    // ── Entry point ───────────────────────────────────────────────────────────

    /**
     * Run all combat checks for a single attack packet.
     *
     * @param player  the attacking player (server side)
     * @param target  the entity being attacked (may be null — invalid packet, ignored)
     * @param r       the player's record
     */
    public static void onAttack(ServerPlayer player, Entity target, PlayerRecord r) {
        // Attacks with no target are dropped before recordAttack, so they never reach the attack
        // history or the CPS and target-switch counts.
        if (player.m_5833_() || player.m_21224_() || target == null) return;

        long now = System.currentTimeMillis();
        // Recorded before the checks run, so checkCPS and checkTargetSwitch already see this
        // attack.
        r.recordAttack(now, target.m_20148_());

        checkReach(player, target);
        checkCPS(player, r);
        checkAngle(player, target, r);
        checkTargetSwitch(player, r);
    }

    private static void checkReach(ServerPlayer player, Entity target) {
        Vec3 eyePos    = player.m_146892_();
        Vec3 targetPos = target.m_20191_().m_82399_();
        // Half the target width is taken off the centre distance, so a wide hitbox gets more room.
        // A target 0.6 wide gives 0.3 back, and a centre 4.2 blocks away measures 3.9, which
        // passes survival reach.
        double dist    = eyePos.m_82554_(targetPos) - (target.m_20205_() / 2.0);
        double maxReach = player.m_7500_() ? REACH_CREATIVE : REACH_SURVIVAL;

        if (dist > maxReach) {
            ViolationTracker.add(player, "REACH", 8);
        }
    }

    private static void checkCPS(ServerPlayer player, PlayerRecord r) {
        if (r.getCPS() > MAX_CPS) {
            ViolationTracker.add(player, "AUTOCLICKER", 4);
        }
    }

    private static void checkAngle(ServerPlayer player, Entity target, PlayerRecord r) {
        // Only the x and z parts of the normalised look vector are used below. Looking steeply up
        // or down shrinks them toward zero, which pushes the dot product toward 0 and above
        // MIN_ANGLE_COS.
        Vec3 look    = player.m_20154_().m_82541_();
        Vec3 toTarget = target.m_20182_().m_82546_(player.m_20182_());

        // Ignore very short range — avoids false flags for point-blank attacks
        double hDist = Math.sqrt(toTarget.f_82479_ * toTarget.f_82479_ + toTarget.f_82481_ * toTarget.f_82481_);
        if (hDist < 0.5) return;

        // Dividing by hDist gives a unit horizontal direction, so the dot product is the cosine of
        // the horizontal angle, scaled by the look vector's horizontal length.
        Vec3 toTargetH = new Vec3(toTarget.f_82479_ / hDist, 0, toTarget.f_82481_ / hDist);
        double dot = look.f_82479_ * toTargetH.f_82479_ + look.f_82481_ * toTargetH.f_82481_;

        if (dot < MIN_ANGLE_COS) {
            // The cap of 30 stops a long run of behind-the-player hits from leaving a buffer that
            // would take many clean hits to drain.
            r.combatAngleBuffer = Math.min(r.combatAngleBuffer + 1, 30);
            if (r.combatAngleBuffer >= ANGLE_BUFFER) {
                ViolationTracker.add(player, "KILLAURA", 6);
                // Taking off just one point keeps the buffer at the threshold, so each further
                // behind-the-player hit flags again until clean hits bring it down.
                r.combatAngleBuffer = Math.max(r.combatAngleBuffer - 1, 0);
            }
        } else {
            r.combatAngleBuffer = Math.max(r.combatAngleBuffer - 1, 0);
        }
    }

    private static void checkTargetSwitch(ServerPlayer player, PlayerRecord r) {
        // Only the count kept on the record is read here. Strictly more than MAX_TARGET_SWITCHES,
        // so 6 or more, adds points on every attack while the count stays that high.
        if (r.targetSwitchCount > MAX_TARGET_SWITCHES) {
            ViolationTracker.add(player, "KILLAURA_MULTI", 5);
        }
    }
}
