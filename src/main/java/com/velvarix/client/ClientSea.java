package com.velvarix.client;

import com.velvarix.entity.ShipEntity;
import com.velvarix.net.s2c.S2CSeaState;
import com.velvarix.sea.OpenSea;
import com.velvarix.sea.SeaSpot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The sea's current state, mirrored to the client from {@link S2CSeaState}. */
@OnlyIn(Dist.CLIENT)
public final class ClientSea {

    public static final int IDLE = 0, ACTIVE = 1, RESTING = 2;

    /**
     * One slot per SeaSpot, indexed by ordinal; the server arrays must keep that length and order.
     */
    private static int[] states = new int[SeaSpot.values().length];
    private static long[] untils = new long[SeaSpot.values().length];
    private static long clockOffset;
    private static long nextAt = -1L;
    private static BlockPos cache;
    private static boolean known;
    private static String capturer = "";
    private static float captureProgress;
    private static long captureEndsAt;
    private static S2CSeaState.Capture capture = S2CSeaState.Capture.NONE;

    /** A harbour hold and where its gate lies on the water. */
    public record Harbour(int index, String name, double x, double z) {}

    private static double safeRadius;
    private static List<Harbour> harbours = List.of();

    private ClientSea() {}

    public static void accept(final S2CSeaState p) {
        states = p.states;
        untils = p.untils;
        // Server clock minus local clock at arrival; now() adds it back so countdowns follow
        // server time. Transit delay is not corrected.
        clockOffset = p.serverNow - System.currentTimeMillis();
        nextAt = p.nextAt;
        cache = p.cache;
        capturer = p.capturer;
        captureProgress = p.captureProgress;
        captureEndsAt = p.captureEndsAt;
        capture = p.capture;
        known = true;
        // the sea radius comes from the server, not from a local guess
        com.velvarix.sea.OpenSea.syncRadius(p.radius);
        safeRadius = p.safeRadius;
        final List<Harbour> hs = new ArrayList<>();
        // harbourIndex and harbourName are read in step, so the server must send them the same
        // length.
        for (int i = 0; i < p.harbourIndex.length; i++) {
            final Vec3 gate = com.velvarix.sea.OpenSea.gate(p.harbourIndex[i]);
            hs.add(new Harbour(p.harbourIndex[i], p.harbourName[i], gate.f_82479_, gate.f_82481_));
        }
        // Published as one immutable list so a render reading it never sees a half-built one.
        harbours = List.copyOf(hs);
    }

    public static void clear() {
        states = new int[SeaSpot.values().length];
        untils = new long[SeaSpot.values().length];
        cache = null;
        nextAt = -1L;
        known = false;
        capturer = "";
        captureProgress = 0f;
        captureEndsAt = 0L;
        capture = S2CSeaState.Capture.NONE;
        harbours = List.of();
        safeRadius = 0;
        // -1 hands the radius back to OpenSea's own handling once no server state is held.
        com.velvarix.sea.OpenSea.syncRadius(-1);
    }

    /** The harbour holds as the server counts them. */
    public static java.util.List<Harbour> harbours() {
        return harbours;
    }

    /** The ward radius the server built around each harbour. */
    public static double safeRadius() {
        return safeRadius;
    }

    /** The hold that is yours. */
    public static Harbour ownHarbour() {
        // Null when the player's island index matches no synced harbour.
        final int mine = ClientProgress.get().islandIndex();
        for (final Harbour h : harbours) {
            if (h.index() == mine) return h;
        }
        return null;
    }

    /** The harbour whose ward reaches {@code (x, z)}, if any does. */
    public static Harbour harbourAt(final double x, final double z) {
        // Zero or negative radius means no ward, so no position is inside one.
        if (safeRadius <= 0) return null;
        for (final Harbour h : harbours) {
            final double dx = h.x() - x;
            final double dz = h.z() - z;
            // Compares squared distances to skip a square root; the first harbour in list order
            // wins where wards overlap.
            if (dx * dx + dz * dz <= safeRadius * safeRadius) return h;
        }
        return null;
    }

    /** Whether the server has said anything yet. */
    public static boolean known() {
        return known;
    }

    /** Server-synced wall-clock time, so every client counts down the same moment. */
    public static long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    public static int stateOf(final SeaSpot spot) {
        // Stored states only change when a packet arrives, so expiry is judged here against the
        // synced clock.
        final int raw = states[spot.ordinal()];
        // A rest with no time left counts as idle
        if (raw == RESTING && untils[spot.ordinal()] <= now()) return IDLE;
        // and so does an active spot whose time ran out: the stored state only moves when
        // the server updates, so it has to be read against the clock
        if (raw == ACTIVE && untils[spot.ordinal()] <= now()) return IDLE;
        return raw;
    }

    public static long untilOf(final SeaSpot spot) {
        return untils[spot.ordinal()];
    }

    public static long secondsLeft(final SeaSpot spot) {
        // Integer division rounds down: 1999 ms left shows 1 second.
        return Math.max(0L, (untils[spot.ordinal()] - now()) / 1000L);
    }

    /** The spot that is active now, or null if none is. */
    public static SeaSpot active() {
        for (final SeaSpot s : SeaSpot.values()) {
            if (stateOf(s) == ACTIVE) return s;
        }
        return null;
    }

    /** Who heads the capture now, "" if nobody or no spot is active. */
    public static String capturer() {
        // A stale capturer from an expired spot is hidden once no spot reads active.
        return active() == null ? "" : capturer;
    }

    public static boolean capturing() {
        return !capturer().isEmpty();
    }

    /** The leader's fill of the capture bar. */
    public static float captureProgress() {
        return captureProgress;
    }

    /** Whole seconds left on the capture, rounded up (for the bar's countdown). */
    public static long captureSecondsLeft() {
        // Rounds up so the bar shows 1 until the clock actually hits zero: 1001 ms shows 2.
        return Math.max(0L, (captureEndsAt - now() + 999L) / 1000L);
    }

    /** Milliseconds left on the capture clock. */
    public static long captureMillisLeft() {
        return Math.max(0L, captureEndsAt - now());
    }

    /** The capture details while a capture runs, otherwise {@code NONE}. */
    public static S2CSeaState.Capture capture() {
        return capturing() ? capture : S2CSeaState.Capture.NONE;
    }

    /** Seconds since the capture began, 0 if no start is known. */
    public static long captureElapsed() {
        // A start of zero or below means no capture start is known.
        if (capture.startedAt() <= 0) return 0;
        return Math.max(0L, (now() - capture.startedAt()) / 1000L);
    }

    /** The cache position, null while no spot is active. */
    public static BlockPos cache() {
        // The stored position stays after the spot ends, so it is only handed out while one is
        // active.
        return active() == null ? null : cache;
    }

    /** Seconds until the next wave rolls in, or -1 if none is coming. */
    public static long nextInSeconds() {
        // -1 from the server means no wave is scheduled; a due time already passed reads as 0.
        if (nextAt < 0) return -1L;
        return Math.max(0L, (nextAt - now()) / 1000L);
    }

    public static boolean atSea() {
        final var mc = net.minecraft.client.Minecraft.m_91087_();
        return mc.f_91073_ != null && com.velvarix.sea.OpenSea.isSea(mc.f_91073_);
    }

    /**
     * The sailing ship the player rides and controls; null if the player rides
     * none, or only as a passenger.
     */
    public static com.velvarix.entity.ShipEntity helm() {
        final var mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91074_ == null) return null;
        // Counts only when the player is the controlling passenger; riding along as a passenger
        // returns null.
        if (mc.f_91074_.m_20202_() instanceof final com.velvarix.entity.ShipEntity ship
                && ship.sailing() && ship.m_6688_() == mc.f_91074_) {
            return ship;
        }
        return null;
    }

    /**
     * The sailing ship the player rides at all, whether controlling it or not.
     */
    public static com.velvarix.entity.ShipEntity aboard() {
        final var mc = net.minecraft.client.Minecraft.m_91087_();
        if (mc.f_91074_ == null) return null;
        return mc.f_91074_.m_20202_() instanceof final com.velvarix.entity.ShipEntity ship && ship.sailing()
                ? ship : null;
    }
}
