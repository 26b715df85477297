package com.velvarix.server;

import com.velvarix.VelvaRix;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Watches the server thread and keeps a record of where it stalled.
 *
 * A daemon thread samples the server thread's stack while a tick, or the time
 * between ticks, runs long. Long stalls are logged with a trimmed stack; shorter
 * ones are recorded by where the thread stood.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class TickWatch {

    /** A stall this long is logged with its stack. */
    private static final long SLOW_MS = 500L;
    /** A stall this long is recorded by where the thread stood. */
    private static final long NOTE_MS = 150L;
    /**
     * Most frames logged per stall, counted after the skipped frames are left out.
     */
    private static final int FRAMES = 22;
    /**
     * Most stalls kept in RECENT; the oldest are dropped beyond this.
     */
    private static final int KEEP = 40;

    private static volatile Thread serverThread;
    private static volatile long tickStart;
    private static volatile boolean reported;
    private static volatile boolean noted;
    private static volatile boolean between;
    /**
     * Not volatile: only start touches it, and start runs only on the server thread.
     */
    private static Thread watcher;

    public record Stall(long at, long ms, String where) {}

    /** The last stalls, newest first. */
    private static final Deque<Stall> RECENT = new ArrayDeque<>();
    /** Lifetime totals by where: [count, total ms]. */
    private static final Map<String, long[]> BY_WHERE = new HashMap<>();
    /** Where the thread stood during the noted stall, and when that stall began. */
    private static volatile String lastWhere;
    private static volatile long lastStart;
    private static final long STARTED = System.currentTimeMillis();

    private TickWatch() {}

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        long now = System.currentTimeMillis();

        // The noted stall has finished, so it is recorded now with its full length.
        if (noted && lastWhere != null && serverThread == Thread.currentThread()) {
            // The full length from where the stall began; a stall noted from 1000 ms and closed at
            // 1420 ms counts 420 ms.
            long ms = now - lastStart;
            // This lock guards both RECENT and BY_WHERE.
            synchronized (RECENT) {
                RECENT.addFirst(new Stall(now, ms, lastWhere));
                while (RECENT.size() > KEEP) RECENT.removeLast();
                long[] sums = BY_WHERE.computeIfAbsent(lastWhere, k -> new long[2]);
                sums[0]++;
                sums[1] += ms;
            }
            lastWhere = null;
        }
        if (event.phase == TickEvent.Phase.START) {
            // Each new server thread is taken up at its first START; the watcher starts once.
            if (serverThread != Thread.currentThread()) {
                tickStart = now;
                serverThread = Thread.currentThread();
                start();
            }
            tickStart = now;
            between = false;
        } else {
            tickStart = now;            // now it is the moment between ticks that starts
            between = true;
        }
        // Cleared so the next stretch can be noted and reported again.
        reported = false;
        noted = false;
    }

    private static void start() {
        if (watcher != null) return;
        watcher = new Thread(TickWatch::watch, "VelvaRix tick watch");
        watcher.setDaemon(true);
        watcher.start();
    }

    private static void watch() {
        while (true) {
            // Sampling every 50 ms, so a stall is seen up to 50 ms late; an interrupt ends the
            // watcher.
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            long start = tickStart;
            Thread thread = serverThread;
            if (start == 0 || thread == null || !thread.isAlive()) continue;
            long ran = System.currentTimeMillis() - start;
            // Only the first sample past NOTE_MS is kept, so where is taken early in the stall,
            // not at its worst point.
            if (ran < NOTE_MS || noted) {
                // short, or already recorded: carry on listening
            } else if (System.currentTimeMillis() - STARTED > 120_000L) {
                // Nothing is recorded during the first two minutes after start.
                noted = true;
                lastStart = start;
                lastWhere = where(thread.getStackTrace());
            }
            // The two-minute hold applies only to recording; slow stalls are logged from the
            // start.
            if (reported || ran < SLOW_MS) continue;
            // Reported once per tick, however long it takes.
            reported = true;

            StackTraceElement[] stack = thread.getStackTrace();
            StringBuilder out = new StringBuilder();
            int shown = 0;
            // Skipped frames do not count toward FRAMES.
            for (StackTraceElement frame : stack) {
                if (shown >= FRAMES) break;
                String cls = frame.getClassName();
                // JDK, codec, data fixer and Google frames are left out of the log.
                if (cls.startsWith("java.") || cls.startsWith("jdk.") || cls.startsWith("sun.")
                        || cls.startsWith("com.mojang.serialization")
                        || cls.startsWith("com.mojang.datafixers")
                        || cls.startsWith("com.google.")) {
                    continue;
                }
                out.append("\n      at ").append(cls).append('.').append(frame.getMethodName())
                        .append(':').append(frame.getLineNumber());
                shown++;
            }
            VelvaRix.LOGGER.warn("[VelvaRix] {} stalled for {} ms; server thread was in:{}",
                    between ? "task queue between ticks" : "tick", ran, out);
        }
    }

    /**
     * Where the thread stands, as simple class name and method.
     *
     * The first mod frame outside this class wins; otherwise the first non-JDK
     * frame, or "?". Dropping line numbers lets samples from the same method
     * count together.
     */
    private static String where(StackTraceElement[] stack) {
        String first = null;
        for (StackTraceElement frame : stack) {
            String cls = frame.getClassName();
            if (cls.startsWith("java.") || cls.startsWith("jdk.") || cls.startsWith("sun.")) continue;
            // For example, class com.velvarix.server.WaterLedge and method tick give
            // "WaterLedge.tick".
            String name = cls.substring(cls.lastIndexOf('.') + 1) + "." + frame.getMethodName();
            if (cls.startsWith("com.velvarix.") && !cls.contains("TickWatch")) return name;
            if (first == null) first = name;
        }
        return first == null ? "?" : first;
    }

    /** The recorded stalls, newest first. */
    public static List<Stall> recent() {
        synchronized (RECENT) { return new ArrayList<>(RECENT); }
    }

    /**
     * Where the time has gone, sorted by total time.
     *
     * Each row is {where, count, total ms}; at most {@code limit} rows.
     */
    public static List<Object[]> hotspots(int limit) {
        List<Object[]> out = new ArrayList<>();
        synchronized (RECENT) {
            BY_WHERE.forEach((key, sums) -> out.add(new Object[] { key, sums[0], sums[1] }));
        }
        // Largest total time first.
        out.sort((a, b) -> Long.compare((long) b[2], (long) a[2]));
        // A limit of zero gives an empty list; a negative limit makes subList throw.
        return out.size() > limit ? out.subList(0, limit) : out;
    }
}
