package com.velvarix.progression;

import com.velvarix.FCConfig;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * The rating season calendar.
 *
 * <p>A season is a number: every score is stamped with the season it was earned in.
 *
 * <p>Seasons count from a fixed start instead of a server's first boot.
 */
public final class RatingSeason {

    /**
     * Epoch for season 1. 2026-01-05, a Monday, 00:00 UTC. Used when the configured
     * start is not positive.
     */
    public static final long DEFAULT_START = 1767571200000L;

    private RatingSeason() {
    }

    private static long lengthMillis() {
        // Clamp to at least a day: a zero or negative length would divide by zero.
        return Math.max(1, FCConfig.COMMON.seasonDays.get()) * 86_400_000L;
    }

    private static long start() {
        long configured = FCConfig.COMMON.seasonStart.get();
        return configured > 0 ? configured : DEFAULT_START;
    }

    /** The season running right now. Season 1 starts at the configured start. */
    public static int current() {
        long elapsed = System.currentTimeMillis() - start();
        // Before the start date every season reads as 1, and the formula counts from 1. Worked
        // example: 15 days elapsed with 7-day seasons gives 15 / 7 + 1 = 3.
        return elapsed < 0 ? 1 : (int) (elapsed / lengthMillis()) + 1;
    }

    /** When the current season ends, epoch millis. */
    public static long endsAt() {
        // Worked example: season 3 with 7-day seasons ends 21 days after the start.
        return start() + current() * lengthMillis();
    }

    /** Milliseconds until the next rollover, never negative. */
    public static long remaining() {
        return Math.max(0L, endsAt() - System.currentTimeMillis());
    }

    /** Whole days left, rounded up. */
    public static int daysLeft() {
        long day = 86_400_000L;
        // Ceiling division: one millisecond left still counts as one day.
        return (int) ((remaining() + day - 1) / day);
    }

    /** The end date as a short human string, in UTC. */
    public static String endsOn() {
        return java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")
                .withZone(java.time.ZoneOffset.UTC)
                .format(java.time.Instant.ofEpochMilli(endsAt()));
    }
}
