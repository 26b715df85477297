package com.velvarix.fishing.minigame;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Hold to reel the fish in against its periodic runs. Reeling builds
 * tension, more so while the fish runs; letting go pays line back out.
 * Above the safe band the fish may throw the hook.
 */
public class ReelMinigame implements Minigame {

    /** Bottom of the safe tension band, 0..1. */
    public static final int CH_SAFE_LO = 0;
    public static final int CH_SAFE_HI = 1;
    /** 1 while reeling. */
    public static final int CH_WINDING = 2;
    /** The fish's current run strength: 0 = not running. */
    public static final int CH_RUN = 3;
    /** Phase channel: always 0 here. */
    public static final int CH_PHASE = 4;
    /** Fraction of the line reeled back in so far. */
    public static final int CH_GAINED = 5;
    /** The fish's heft, 0..1, from a log curve of its weight in kg
     *  (see {@link #heftOf}). */
    public static final int CH_HEFT = 6;

    private static final int IDLE_LIMIT = 20 * 150;
    private static final int WIND_TICKS = 180;

    private int idle;
    private boolean winding;
    private int runTicks, untilRun;
    private float runStrength;
    /** 0..1 — the safe tension band. */
    private float safeLow = 0.18f, safeHigh = 0.72f;
    /** 0..1 log-of-weight — how hard the fish works (see CH_HEFT). */
    private float heft;

    /** The weight that maps to a heft of 1. */
    private static final float HEAVIEST_KG = 60f;

    /** Heft 0..1 from the log of the weight in kg. */
    public static float heftOf(float kg) {
        // Example: 60 kg gives heft 1, 0 kg gives 0, and about 6.8 kg gives roughly 0.5 on the log
        // scale.
        return Mth.m_14036_((float) (Math.log1p(Math.max(0f, kg)) / Math.log1p(HEAVIEST_KG)), 0f, 1f);
    }

    @Override
    public void start(Fight fight) {
        RandomSource rnd = fight.random();
        float d = Mth.m_14036_(fight.difficulty(), 0f, 1f);
        heft = heftOf(fight.weight());
        // Band width grows with the fight's window, from 0.2 to 0.58 wide.
        float band = Mth.m_14036_(0.2f + fight.window() * 1.7f, 0.2f, 0.58f);
        safeLow = Mth.m_14179_(d, 0.10f, 0.22f);
        // High edge is kept at least 0.12 above the low edge and at most 0.94.
        safeHigh = Mth.m_14036_(safeLow + band, safeLow + 0.12f, 0.94f);
        // The first run comes sooner for heavier fish.
        untilRun = Math.round(Mth.m_14179_(heft, 60f, 25f))
                + rnd.m_188503_(40);
        fight.setProgress(0f);
        publish(fight);
    }

    @Override
    public void tick(Fight fight, boolean reel, boolean clicked) {
        winding = reel;
        if (reel || clicked) idle = 0;
        if (++idle > IDLE_LIMIT) fight.escape();

        RandomSource rnd = fight.random();
        float d = Mth.m_14036_(fight.difficulty(), 0f, 1f);

        tickRun(fight, rnd, d);

        // Heavier fish reel in slower and load the line harder.
        float reelK = Mth.m_14179_(heft, 1.45f, 0.55f);
        float loadK = Mth.m_14179_(heft, 0.75f, 1.70f);
        if (reel) {
            fight.addProgress(fight.reelSpeed() * reelK);
            // During a run, reeling loads tension up to 3.4 times harder at run strength 1.
            fight.addTension(fight.tensionGain() * loadK * (1f + runStrength * 2.4f));
        } else {
            fight.addProgress(-fight.reelSpeed() * Mth.m_14179_(heft, 0.16f, 0.34f)); // line pays out slowly
            // Tension eases off, slower while the fish is running.
            fight.addTension(-0.011f - (1f - runStrength) * 0.006f);
        }

        // Above the safe band the fish may throw the hook.
        if (fight.tension() > safeHigh && rnd.m_188501_() < 0.028f + d * 0.026f) {
            // The chance is rolled every tick above safeHigh, so even a few ticks there add up to
            // real risk.
            fight.rollEscape();
        }
        publish(fight);
    }

    /** The fish runs periodically; runs get longer and stronger with the
     *  fish's heft. */
    private void tickRun(Fight fight, RandomSource rnd, float d) {
        if (runTicks > 0) {
            runTicks--;
            if (runTicks == 0) runStrength = 0f;
            return;
        }
        // untilRun is counted from the start of the last run, since it was set to include
        // runTicks.
        if (--untilRun > 0) return;
        runTicks = Math.round(Mth.m_14179_(heft, 12f, 30f))
                + rnd.m_188503_(24);
        runStrength = Mth.m_14179_(heft, 0.30f, 0.60f) + rnd.m_188501_() * (0.25f + d * 0.30f);
        // untilRun includes the run's own length, so the calm between runs is the remainder.
        untilRun = runTicks + Math.round(Mth.m_14179_(d, 58f, 26f) * Mth.m_14179_(heft, 1.30f, 0.70f))
                + rnd.m_188503_(26);
    }

    private void publish(Fight fight) {
        fight.setChannel(CH_SAFE_LO, safeLow);
        fight.setChannel(CH_SAFE_HI, safeHigh);
        fight.setChannel(CH_WINDING, winding ? 1f : 0f);
        fight.setChannel(CH_RUN, runStrength);
        fight.setChannel(CH_PHASE, 0f);
        fight.setChannel(CH_GAINED, fight.progress());
        fight.setChannel(CH_HEFT, heft);
    }

    @Override
    public void onMarkHit(Fight fight, int index) {
        idle = 0;
    }

    @Override
    public MinigameType type() {
        return MinigameType.REEL;
    }

    /** Ticks to reel in one full line's worth. */
    public static int nominalTicks() {
        return WIND_TICKS;
    }
}
