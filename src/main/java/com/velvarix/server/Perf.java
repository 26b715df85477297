package com.velvarix.server;

import com.velvarix.VelvaRix;

/**
 * Measures how long server steps take and logs the slow ones.
 */
public final class Perf {

    private static final long QUIET_MS = 40;

    private Perf() {
    }

    public static long start() {
        return System.nanoTime();
    }

    /** Logs the step only if it took at least QUIET_MS milliseconds. */
    public static long end(long mark, String what) {
        // Integer division drops the fraction, so 39.9 ms reads as 39 and is not logged.
        long ms = (System.nanoTime() - mark) / 1_000_000;
        if (ms >= QUIET_MS) VelvaRix.LOGGER.info("[VelvaRix] slow step: {} took {} ms", what, ms);
        return ms;
    }

    public static void time(String what, Runnable step) {
        long mark = start();
        try {
            step.run();
        } finally {
            end(mark, what);
        }
    }
}
