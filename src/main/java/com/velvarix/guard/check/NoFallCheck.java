package com.velvarix.guard.check;

import com.velvarix.guard.PlayerRecord;
import com.velvarix.guard.ViolationTracker;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;

/**
 * Detects players avoiding fall damage.
 *
 * Strategy: record the Y where the player left the ground (no liquid/climbable).
 * When the player lands, measure the height lost. If a fall of at least FALL_HEIGHT blocks
 * lasting more than GRACE_TICKS ticks ends while the fall distance tracked in the air stayed near
 * zero, flag.
 */
public final class NoFallCheck {
    private NoFallCheck() {}

    /** Minimum fall distance to check (blocks). */
    private static final double FALL_HEIGHT   = 4.0;
    /** Ticks airborne before we consider it a "real fall". */
    private static final int    GRACE_TICKS   = 10;

    public static void tick(ServerPlayer player, PlayerRecord r, long tick) {
        if (player.m_7500_() || player.m_5833_()) return;
        if (player.m_150110_().f_35935_ || player.m_150110_().f_35936_) return;
        if (player.m_21255_() || player.m_20159_()) return;
        if (player.m_21023_(MobEffects.f_19591_)) return;
        if (tick - r.lastTeleportTick < 20)            return;

        // The fall start is stored in block Y. The largest fall distance vanilla tracked while
        // airborne is compared with it on landing, since vanilla clears it as the player lands.
        double y = player.m_20186_();
        boolean onGround = player.m_20096_() || player.m_20069_() ||
                           player.m_20077_()   || player.m_6147_();

        if (onGround) {
            // Landed — check if a long fall just ended without damage
            if (r.fallTicks > GRACE_TICKS) {
                // This counts height lost from the point where the fall started. Rising after
                // take-off is not included, so a jump onto a higher block gives a small or
                // negative value.
                double fell = r.lastFallY - y;
                if (fell >= FALL_HEIGHT) {
                    // Check fall distance vanilla tracked in the air (be conservative)
                    float fallDist = r.maxFallDistance;
                    if (fallDist < 0.5f) {
                        // Took no meaningful fall damage despite falling a long way
                        ViolationTracker.add(player, "NOFALL", 6);
                    }
                }
            }
            // Every landing resets the counter, so the next airborne tick records a new lastFallY.
            r.fallTicks = 0;
        } else {
            // Only the first airborne tick records the start height, so lastFallY marks where the
            // fall began.
            if (r.fallTicks == 0) { r.lastFallY = y; r.maxFallDistance = 0; }
            r.fallTicks++;
            r.maxFallDistance = Math.max(r.maxFallDistance, player.f_19789_);
        }
    }
}
