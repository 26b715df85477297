package com.velvarix.fishing.minigame;

import net.minecraft.util.Mth;

/**
 * A ring shrinks over each beat; strike when it reaches the
 * {@link #TARGET} radius. Good strikes fill progress, misses and missed
 * beats add tension and cost progress.
 */
public class PulseMinigame implements Minigame {

    /** Ring radius 0..1 (1 = just dealt, shrinking toward 0). */
    public static final int CH_RING = 0;
    /** The target radius the ring should be struck at. */
    public static final int CH_TARGET = 1;
    /** Timing tolerance. */
    public static final int CH_WINDOW = 2;
    /** Landed points (progress display). */
    public static final int CH_BEAT = 3;
    /** Last judgment: 2 perfect, 1 good, -1 miss. */
    public static final int CH_JUDGE = 5;
    /** Strike flash decay, 1→0. */
    public static final int CH_FLASH = 6;
    /** 0 during the gap between beats. */
    public static final int CH_ACTIVE = 7;
    /** Points needed to finish (a perfect strike is worth two). */
    public static final int CH_NEEDED = 8;

    /** Ring radius to strike at. */
    private static final float TARGET = 0.3f;
    private static final int BEATS_MIN = 6, BEATS_MAX = 9;
    /** Ticks of the gap between beats, before the ring deals again. */
    private static final int GAP_TICKS = 9;
    /** Ticks without any input before the line escapes. */
    private static final int IDLE_LIMIT = 20 * 120;

    private int needed, landed;
    private int idle, flash, judge;
    /** Beat timing state (ticks). */
    private int beatTicks, beatAge, gap;
    private boolean struck, pendingMiss;
    /** Ticks into the gap a late press may still claim the expired beat. */
    private static final int GRACE = 3;
    /** Judge tolerance. */
    private float tol;
    private float ring = 1f;

    /** ~0.4s of recent ring radii: a press arrives late, after the ring has
     *  moved, and is judged by its own echo against this record. */
    private static final int REMEMBER = 8;
    private final float[] recent = new float[REMEMBER];
    private int remembered;

    @Override
    public void start(Fight fight) {
        fight.random();
        float d = Mth.m_14036_(fight.difficulty(), 0f, 1f);
        // needed counts beats; progress needs needed * 2 points, so all-perfect strikes finish in
        // half as many beats.
        needed = Math.round(Mth.m_14179_(d, 6f, (float) BEATS_MAX));
        // Tolerance is half the fight's window plus a margin, clamped to 0.038..0.17 of ring
        // radius.
        tol = Mth.m_14036_(fight.window() * 0.5f + 0.045f, 0.038f, 0.17f);
        beatTicks = Math.round(Mth.m_14179_(d, 34f, 19f)); // first beat 1.7s at the easiest
        beatAge = 0;
        gap = GAP_TICKS;
        struck = false;
        ring = 1f;
        // Starts a quarter full.
        fight.setProgress(0.25f);
        publish(fight);
    }

    @Override
    public void tick(Fight fight, boolean held, boolean clicked) {
        if (flash > 0) flash--;
        // Any press resets idle in onMarkHit; holding alone does not.
        if (++idle > IDLE_LIMIT) fight.escape();

        if (gap > 0) {
            gap--;
            ring = 1f;
            // A miss from the expired beat waits GRACE ticks into the gap,
            // so a press still in flight can claim it.
            if (pendingMiss && gap <= GAP_TICKS - GRACE) {
                pendingMiss = false;
                // Clearing the history here keeps a later stray press from matching this expired
                // beat.
                remembered = 0;
                miss(fight);
                struck = false;
            }
            publish(fight);
            return;
        }

        // Remember where the ring has been, so a late press still judges
        // the beat it was aimed at.
        System.arraycopy(recent, 0, recent, 1, REMEMBER - 1);
        recent[0] = ring;
        if (remembered < REMEMBER) remembered++;

        beatAge++;
        // Ring contracts from 1 toward 0; the target is a fixed inner radius.
        ring = Mth.m_14036_(1f - beatAge / (float) beatTicks, 0f, 1f);
        if (beatAge < beatTicks) {
            publish(fight);
            return;
        }
        // A missed beat is only marked pending here; the penalty waits for the grace period in the
        // gap.
        if (!struck) pendingMiss = true; // confirmed once the grace runs out
        nextBeat(fight);
        publish(fight);
    }

    /** A press without an echo is judged against the live ring. */
    @Override
    public void onMarkHit(Fight fight, int index) {
        onMarkHit(fight, index, -1f);
    }

    @Override
    public void onMarkHit(Fight fight, int index, float hitWindow) {
        if (index < 0) return; // no mark
        idle = 0;
        // Only presses carrying an echo can claim an expired beat; echo-less presses fall to the
        // stray-strike penalty.
        if (gap > 0 && pendingMiss && hitWindow >= 0) {
            // A late press for the beat that already expired. If it places,
            // it replaces the miss; otherwise it counts as a stray strike.
            float judged = Minigame.judged(recent, remembered, -1f, hitWindow);
            if (judged >= 0) {
                pendingMiss = false;
                remembered = 0;
                judge(fight, judged);
                struck = false;
                publish(fight);
                return;
            }
        }
        if (gap > 0 || struck) {
            // A stray press costs tension only, not progress or a missed beat.
            fight.addTension(fight.tensionGain() * 0.6f); // mis-timed / double strike
            judge = -1; flash = 6;
            publish(fight);
            return;
        }
        struck = true;
        judge(fight, Minigame.judged(recent, remembered, ring, hitWindow));
        publish(fight);
    }

    private void judge(Fight fight, float ringAtStrike) {
        float off = Math.abs(ringAtStrike - TARGET);
        // Perfect needs to be within 35% of tolerance; e.g. tol 0.1 means within 0.035 of the
        // target.
        if (off <= tol * 0.35f) land(fight, 2);          // perfect on the inner band
        else if (off <= tol)   land(fight, 1);
        else                   miss(fight);
    }

    private void land(Fight fight, int grade) {
        landed += grade == 2 ? 2 : 1;
        judge = grade;
        flash = 6;
        // A perfect strike eases the line.
        if (grade == 2) fight.addTension(-0.045f);
        int need = needed * 2;
        // Progress maps landed points onto 0.25..1; e.g. 6 of 12 points gives 0.625.
        fight.setProgress(0.25f + Mth.m_14036_((float) landed / need, 0f, 1f) * 0.75f);
        if (landed >= need) fight.setProgress(1f);
    }

    private void miss(Fight fight) {
        judge = -1;
        flash = 6;
        struck = true; // the beat can't be struck again after a miss
        // A miss adds tension and costs a little progress.
        fight.addTension(fight.tensionGain() * 9f);
        // Progress can be pushed below its 0.25 start, but never below 0.
        fight.setProgress(Math.max(0f, fight.progress() - 0.05f));
    }

    /** Deal the next beat; the tempo quickens each beat, down to 14 ticks. */
    private void nextBeat(Fight fight) {
        beatAge = 0;
        struck = false;
        gap = GAP_TICKS;
        // A pending miss still needs the history for a late press.
        if (!pendingMiss) remembered = 0;
        // Each beat is 6% shorter; e.g. 34 ticks becomes 32, then 30, floored at 14.
        beatTicks = Math.max(14, Math.round(beatTicks * 0.94f));
    }

    private void publish(Fight fight) {
        fight.setChannel(Minigame.CH_PHASE, 0f);
        fight.setChannel(CH_RING, ring);
        fight.setChannel(CH_TARGET, TARGET);
        fight.setChannel(CH_WINDOW, tol);
        fight.setChannel(CH_BEAT, landed);
        fight.setChannel(CH_NEEDED, needed * 2);
        fight.setChannel(CH_JUDGE, judge);
        fight.setChannel(CH_FLASH, flash / 6f);
        fight.setChannel(CH_ACTIVE, gap > 0 ? 0f : 1f);
    }

    @Override
    public MinigameType type() {
        return MinigameType.PULSE;
    }
}
