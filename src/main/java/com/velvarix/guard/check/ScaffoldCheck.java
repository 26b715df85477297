package com.velvarix.guard.check;

import com.velvarix.guard.PlayerRecord;
import com.velvarix.guard.ViolationTracker;

import net.minecraft.server.level.ServerPlayer;

/**
 * Detects scaffold behaviour:
 *
 * SCAFFOLD — tower/scaffolding via fast block placement
 *   Counts placements made within FAST_INTERVAL ticks of the previous one; reaching
 *   MAX_FAST_PLACES adds a buffer hit, and BUFFER hits emit a violation.
 */
public final class ScaffoldCheck {
    private ScaffoldCheck() {}

    /** Fast placements needed for a buffer hit. */
    private static final int MAX_FAST_PLACES = 8;
    /** Maximum gap between placements to count as fast. */
    private static final int FAST_INTERVAL   = 2;  // ticks
    /** Buffer before emitting scaffold violation. */
    private static final int BUFFER          = 3;

    public static void onPlace(ServerPlayer player, PlayerRecord r, long tick) {
        if (player.m_7500_() || player.m_5833_()) return;

        // The gap from the last placement sets whether this one counts as fast. A gap of 0, 1 or 2
        // ticks counts, so a placement every 2 ticks keeps adding.
        if (tick - r.lastPlaceTick <= FAST_INTERVAL) {
            r.fastPlaceCount++;
        } else {
            // A slow placement takes off only one point instead of clearing the count, so mostly
            // fast bursts still build up.
            r.fastPlaceCount = Math.max(r.fastPlaceCount - 1, 0);
        }
        r.lastPlaceTick = tick;

        if (r.fastPlaceCount >= MAX_FAST_PLACES) {
            r.scaffoldBuffer = Math.min(r.scaffoldBuffer + 1, 20);
            if (r.scaffoldBuffer >= BUFFER) {
                ViolationTracker.add(player, "SCAFFOLD", 5);
                r.scaffoldBuffer = Math.max(r.scaffoldBuffer - 1, 0);
            }
            // The count starts again after each buffer hit, so each further hit needs another
            // MAX_FAST_PLACES fast placements.
            r.fastPlaceCount = 0;
        }
    }
}
