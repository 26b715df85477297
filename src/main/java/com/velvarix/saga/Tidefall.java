package com.velvarix.saga;

import com.velvarix.capability.PlayerProgress;
import com.velvarix.economy.Prices;

/**
 * The tide waves that follow the saga, derived from the number of tidespawn kills.
 */
public final class Tidefall {

    /** Kills past the saga needed for the first wave. */
    public static final int FIRST = 120;
    /** How many more kills each following wave needs than the one before. */
    public static final int STEP = 40;

    /** Kills the saga itself takes; waves count from here. */
    public static final int SAGA_KILLS = 400;

    private Tidefall() {}

    /** Kills needed for {@code wave} (1-based); wave 0 and below is the saga's end. */
    public static int killsFor(int wave) {
        if (wave <= 0) return SAGA_KILLS;
        // The gaps are FIRST, FIRST+STEP, and so on. Wave 2 needs 400 + 240 + 40 = 680 kills.
        return SAGA_KILLS + wave * FIRST + STEP * wave * (wave - 1) / 2;
    }

    /** The wave a given total of tidespawn kills has reached. */
    public static int waveOf(int kills) {
        int n = kills - SAGA_KILLS;
        if (n < FIRST) return 0;
        // gap_w = FIRST + (w-1)*STEP, so kills_w is quadratic. Solve rather than loop.
        double a = STEP, b = 200.0;
        double disc = b * b + 8 * a * n;
        int wave = (int) Math.floor((-b + Math.sqrt(disc)) / (2 * a));
        // Flooring gives the last wave fully reached. waveOf(killsFor(w)) is w.
        return Math.max(0, wave);
    }

    /** Endless once the player's chapter is the last one and has been met. */
    public static boolean endless(PlayerProgress p) {
        Chapter last = p.chapter();
        return last.isLast() && last.isMet(p);
    }

    public static long reward(int wave) {
        // Grows with the wave.
        return Prices.reward(5_000L + 2_500L * wave);
    }
}
