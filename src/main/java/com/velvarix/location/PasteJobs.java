/*
 * Runs queued island pastes a little at a time on the server tick, one job at a time, in the order
 * of the ORDER deque. JOBS maps each key to its job, its completion callback and its start time.
 * Each END tick steps the job at the head until it finishes or the time budget runs out; the head
 * job's kind decides the budget. A finished job is removed and its report passed to the callback.
 * On server stop, the remaining jobs are finished immediately, except shard builds.
 */
package com.velvarix.location;

import com.velvarix.VelvaRix;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The island pastes that are in flight, each stepped a little every server tick within a time
 * budget.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class PasteJobs {
    /**
     * The time allowed per tick when the head job is not a shard job. The check happens before
     * each step, so a slow step can go past it.
     */
    private static final long BUDGET_NANOS = 15_000_000L;

    /**
     * Smaller budget for a shard job at the head, raised to the urgent figure while
     * ShardBuilds.anyWaiting is true.
     */
    private static final long SHARD_BUDGET_NANOS = 5_000_000L;
    private static final long SHARD_URGENT_NANOS = 12_000_000L;

    /**
     * started is the nanoTime when the job was queued; complete uses it to log the total time.
     */
    private record Pending(String key, SchematicInstaller.Job job,
                           Consumer<SchematicInstaller.Report> done, long started) {}

    /**
     * JOBS holds the live entries and ORDER the run order. A key in ORDER without a JOBS entry is
     * skipped and dropped by onTick.
     */
    private static final Map<String, Pending> JOBS = new LinkedHashMap<>();
    private static final ArrayDeque<String> ORDER = new ArrayDeque<>();

    private PasteJobs() {}

    public static boolean busy(String key) {
        return JOBS.containsKey(key);
    }

    /** Puts the job ahead of the rest. */
    public static void prioritize(String key) {
        // Unknown keys and the current head are left as they are; any other key is moved to the
        // front and is the next one stepped.
        if (!JOBS.containsKey(key) || key.equals(ORDER.peek())) {
            return;
        }
        ORDER.remove(key);
        ORDER.addFirst(key);
    }

    /** Work left, or -1 when the key is not queued. */
    public static int left(String key) {
        Pending p = JOBS.get(key);
        return p == null ? -1 : p.job().left();
    }

    public static int queued() {
        return JOBS.size();
    }

    public static void add(String key, SchematicInstaller.Job job, Consumer<SchematicInstaller.Report> done) {
        // A duplicate key is ignored, so the first job and its callback stay, and the second
        // callback is never called.
        if (JOBS.containsKey(key)) {
            return;
        }
        JOBS.put(key, new Pending(key, job, done, System.nanoTime()));
        ORDER.add(key);
        VelvaRix.LOGGER.info("[VelvaRix] queued island paste {} ({} chunk columns)", key, job.left());
    }

    /** Removes the job and finishes it on the spot. */
    public static void finishNow(String key) {
        // Calls finish right away, whatever steps are left, and runs the callback before
        // returning.
        Pending p = JOBS.remove(key);
        if (p == null) {
            return;
        }
        ORDER.remove(key);
        complete(p);
    }

    /**
     * The callback runs only if finish returns. A RuntimeException from finish or from the
     * callback is logged and not rethrown.
     */
    private static void complete(Pending p) {
        try {
            SchematicInstaller.Report report = p.job().finish();
            VelvaRix.LOGGER.info("[VelvaRix] island {} pasted: {} blocks, {} chunks, {} ms",
                    p.key(), report.blocks, report.chunks.size(), (System.nanoTime() - p.started()) / 1_000_000L);
            p.done().accept(report);
        } catch (RuntimeException e) {
            VelvaRix.LOGGER.error("[VelvaRix] island paste {} failed", p.key(), e);
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Only the END phase does work, and only when something is queued.
        if (event.phase != TickEvent.Phase.END || ORDER.isEmpty()) {
            return;
        }
        long start = System.nanoTime();
        // A shard job at the head gets its own budget, larger while a shard build is waited on.
        String head = ORDER.peek();
        long budget = head != null && ShardBuilds.isShardJob(head)
                ? (ShardBuilds.anyWaiting() ? SHARD_URGENT_NANOS : SHARD_BUDGET_NANOS) : BUDGET_NANOS;
        // Only the head job is stepped, and the next job starts in the same tick once it finishes,
        // as long as budget remains. At least one step runs each tick, because the check starts
        // near zero.
        while (!ORDER.isEmpty() && System.nanoTime() - start < budget) {
            String key = ORDER.peek();
            Pending p = JOBS.get(key);
            // A key with no JOBS entry is dropped here.
            if (p == null) {
                ORDER.poll();
                continue;
            }
            boolean more;
            try {
                more = p.job().step();
            } catch (RuntimeException e) {
                VelvaRix.LOGGER.error("[VelvaRix] island paste {} failed", key, e);
                JOBS.remove(key);
                ORDER.poll();
                continue;
            }
            // A job that reports no more work leaves both structures before complete runs, so busy
            // already returns false inside the callback.
            if (!more) {
                JOBS.remove(key);
                ORDER.poll();
                complete(p);
            }
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Finish every pending paste now, except shard builds, which are dropped.
        while (!ORDER.isEmpty()) {
            String key = ORDER.poll();
            Pending p = JOBS.remove(key);
            // Shard builds are dropped without finish or callback; every other job is finished in
            // queue order.
            if (p != null && ShardBuilds.isShardJob(key)) {
                continue;
            }
            if (p != null) {
                complete(p);
            }
        }
    }
}
