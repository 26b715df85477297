package com.velvarix.economy;

/**
 * The coin economy schedule in one place.
 */
public final class Economy {

    private Economy() {
    }

    /** Calibration factor for fish values. */
    public static final double VALUE_CALIBRATION = 0.30;

    /** Earn rate at the start of the schedule. */
    public static final int COINS_PER_HOUR_START = 2_600;
    /** Earn rate at the end of the schedule. */
    public static final int COINS_PER_HOUR_DEEP = 64_000;

    /** Hours of fishing used as a pricing calibration. */
    public static final double HULL_HOURS = 1.6;

    /** Target playing hours from a fresh character to fully progressed. */
    public static final int FULL_PROGRESSION_HOURS = 140;

    /**
     * The earn-rate curve: geometric between the start and end rates, clamped to the
     * schedule; the start rate when there are no steps.
     */
    public static double coinsPerHour(int step, int steps) {
        if (steps <= 0) {
            return COINS_PER_HOUR_START;
        }
        // Steps outside 0..steps clamp to the ends of the range; t is the fraction of the schedule
        // done.
        double t = Math.max(0, Math.min(1.0, (double) step / steps));
        // Geometric growth: at t = 0.5 the rate is 2,600 * sqrt(64,000 / 2,600), about 12,900
        // coins per hour.
        return COINS_PER_HOUR_START * Math.pow((double) COINS_PER_HOUR_DEEP / COINS_PER_HOUR_START, t);
    }

    /** The price of the given hours of the earn rate at a step, rounded to the nearest hundred. */
    public static int hours(double hours, int step, int steps) {
        long raw = Math.round(hours * coinsPerHour(step, steps) / 100.0);
        // Rounds to whole hundreds: 1.6 hours at 2,600 is 4,160, which gives 42 and then 4,200.
        return (int) raw * 100;
    }

}
