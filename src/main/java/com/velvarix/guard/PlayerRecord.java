package com.velvarix.guard;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * What FishGuard keeps about one online player between ticks: the buffers and timers the checks
 * in {@code guard.check} read and write. One record per connection; it is dropped on logout.
 *
 * Ticks are FishGuard's server tick count; attack times are wall-clock milliseconds.
 */
public final class PlayerRecord {

    /** A tick far enough back that every grace window has long passed. */
    private static final long LONG_AGO = -1_000_000L;
    /** Window over which attacks are counted for CPS, in milliseconds. */
    private static final long CPS_WINDOW_MS = 1_000L;
    /** Window over which target switches are counted, in milliseconds. */
    private static final long SWITCH_WINDOW_MS = 1_000L;
    /** How many recent valuable-ore positions are kept for the pattern check. */
    private static final int ORE_HISTORY = 8;

    // ── Timers (server ticks) ─────────────────────────────────────────────────

    /** Ticks since this player joined; the movement checks wait out a grace period. */
    public int ticksSinceJoin;
    /**
     * Every tick stamp starts at LONG_AGO, so with tick 500 the gap is 1,000,500 ticks and no
     * grace window counts as open.
     */
    public long lastTeleportTick = LONG_AGO;
    public long lastDamageTick = LONG_AGO;
    public long lastElytraTick = LONG_AGO;
    public boolean wasElytra;

    // ── FlyCheck ──────────────────────────────────────────────────────────────

    public int airTicks;
    public int flyBuffer;
    /** Height at the last fly check, so a tick spent falling can be told from one spent hovering. */
    public double flyLastY;

    // ── NoFallCheck ───────────────────────────────────────────────────────────

    public int fallTicks;
    public double lastFallY;
    /** The largest fall distance vanilla tracked during this airborne run. */
    public float maxFallDistance;

    // ── SpeedCheck ────────────────────────────────────────────────────────────

    /** Position at the last measured tick; null until the first one. */
    public Vec3 lastPos;
    public int speedBuffer;

    // ── ScaffoldCheck ─────────────────────────────────────────────────────────

    public long lastPlaceTick = LONG_AGO;
    public int fastPlaceCount;
    public int scaffoldBuffer;

    // ── CombatCheck ───────────────────────────────────────────────────────────

    public int combatAngleBuffer;
    /** Target switches within the last {@link #SWITCH_WINDOW_MS}. */
    public int targetSwitchCount;
    /**
     * Millisecond stamps, oldest first, each within the last window as of the latest attack.
     */
    private final Deque<Long> attackTimes = new ArrayDeque<>();
    private final Deque<Long> switchTimes = new ArrayDeque<>();
    private UUID lastTarget;

    // ── XRayCheck ─────────────────────────────────────────────────────────────

    public int totalBlocksMined;
    public int valuableOresMined;
    /** The most recent valuable ores mined, oldest first. */
    public final Deque<BlockPos> recentOrePositions = new ArrayDeque<>();

    /** One attack at {@code now} (ms) on {@code target}; updates the CPS and switch counts. */
    public void recordAttack(long now, UUID target) {
        attackTimes.addLast(now);
        while (!attackTimes.isEmpty() && now - attackTimes.peekFirst() >= CPS_WINDOW_MS) attackTimes.pollFirst();

        // A hit on a different entity than the last one counts as a switch.
        if (lastTarget != null && !lastTarget.equals(target)) switchTimes.addLast(now);
        lastTarget = target;
        while (!switchTimes.isEmpty() && now - switchTimes.peekFirst() >= SWITCH_WINDOW_MS) switchTimes.pollFirst();
        // Updated only when an attack comes in, so the count stays at its last value between
        // attacks.
        targetSwitchCount = switchTimes.size();
    }

    /** Attacks within the last second, counted at the last recorded attack. */
    public double getCPS() {
        return attackTimes.size();
    }

    /** One block broken; valuable ones also join the recent-ore history. */
    public void recordBlockMined(boolean valuable, BlockPos pos) {
        totalBlocksMined++;
        if (!valuable) return;
        valuableOresMined++;
        // Capped at ORE_HISTORY entries; the oldest is dropped first.
        recentOrePositions.addLast(pos.m_7949_());
        while (recentOrePositions.size() > ORE_HISTORY) recentOrePositions.pollFirst();
    }

    /**
     * The player was moved by the server (or jumped too far to be walking): starts the teleport
     * grace and forgets the airborne run and the last position.
     */
    public void onTeleport(long tick) {
        // The fly, speed and other buffers are left alone, so points already building survive a
        // teleport.
        lastTeleportTick = tick;
        airTicks = 0;
        fallTicks = 0;
        lastPos = null;
    }
}
