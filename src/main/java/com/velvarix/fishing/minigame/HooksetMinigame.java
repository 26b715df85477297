package com.velvarix.fishing.minigame;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * The strike: a run of marks, each clicked as its approach closes.
 *
 * Each mark is judged on timing: perfect, good, or a miss. A miss costs
 * tension and adds another mark, up to nine; missing more than allowed loses
 * the fish. Each mark closes faster than the last, down to a floor.
 */
public class HooksetMinigame implements Minigame {

    // ---------------------------------------------------------------- channels

    public static final int CH_COUNT    = 0;
    public static final int CH_NEXT     = 1;
    public static final int CH_APPROACH = 2;
    public static final int CH_RADIUS   = 3;
    public static final int CH_FLASH    = 5;
    public static final int CH_JUDGE    = 6;
    /** Missed marks so far (channel 7). */
    public static final int CH_ERRORS    = 7;
    /** Misses allowed (channel 8): 1 for a novice, otherwise 0, plus any
     *  spare. */
    public static final int CH_ALLOWED  = 8;

    public static final int CH_X        = 10;
    public static final int CH_Y        = 11;
    public static final int CH_NEXT_X   = 12;  // the mark after, for reading ahead
    public static final int CH_NEXT_Y   = 13;
    public static final int CH_TICKS    = 14;
    public static final int CH_PERFECT  = 15;
    public static final int CH_GOOD     = 16;

    // ----------------------------------------------------------------- tuning

    private static final int LEAD = 14;
    /**
     * The earliest reading a click is judged at.
     */
    private static final float EARLIEST = 0.55f;
    /**
     * The speed-up per mark. Example: 24 ticks, then 20.6,
     * then 17.8.
     */
    private static final float SPEED_UP = 0.86f;
    private static final int MIN_TICKS = 11;

    // ------------------------------------------------------------------ state

    private int count;
    private int next;
    private int errors;
    /** How many marks may be missed. Set in {@link #start}. */
    private int allowed;
    private int flash;
    private int judge; // -1 missed, 0 nothing judged yet, 1 good, 2 perfect

    /** Ticks from a mark opening to the moment of contact. */
    private float approachTicks;
    /** Ticks since the current mark opened. Negative during the lead-in,
     *  when the mark cannot be clicked yet. */
    private float age;
    /** age / approachTicks, for the view; 0 during the lead-in. */
    private float approach;
    private float perfect;
    private float good;
    private float x;
    private float y;
    private float nextX;     // where the next mark will open, for foresight
    private float nextY;
    private float radius;
    /**
     * Adds 1 for a perfect hit and 0.6 for a good one; judged also counts misses, so the grade is
     * the average per mark.
     */
    private float scored;
    private int judged;
    /** Extra ticks past the good band before an unclicked mark counts as
     *  missed. */
    private static final float GRACE_TICKS = 6f;

    /** Recent approach values, newest first, so a click can be judged
     *  against what the player saw. */
    private final float[] recent = new float[16];
    private int remembered;
    /** The y of the last spot picked by {@link #place}, which returns x. */
    private float lastY;

    @Override
    public void start(Fight fight) {
        RandomSource r = fight.random();
        float difficulty = Mth.m_14036_(fight.difficulty(), 0f, 1f);
        // A novice always gets three marks.
        if (fight.novice()) {
            count = 3;
        } else {
            // More marks when harder, one more for a prize.
            int depth = Math.round(Mth.m_14179_(difficulty, 4f, 7f))
                    + (fight.prize() > 0.6f ? 1 : 0);
            count = Mth.m_14045_(depth, 3, 8);
        }
        allowed = (fight.novice() ? 1 : 0) + fight.spare();
        approachTicks = Mth.m_14179_(difficulty, 24f, 14f);
        // Tolerances are in approach units around 1, so they scale with how fast the mark closes;
        // good is always 2.3 times perfect.
        perfect = Mth.m_14036_(0.22f * fight.window() + 0.045f, 0.05f, 0.10f);
        good = perfect * 2.3f;
        radius = Mth.m_14179_(difficulty, 0.13f, 0.10f);
        // The first mark is placed away from the centre of the field.
        x = 0.5f;
        y = 0.5f;
        nextX = place(r, x, y);
        nextY = lastY;
        advancePosition(r);
        age = -LEAD; // lead-in before the first mark can be clicked
        approach = 0f;

        fight.setProgress(0f);
        publish(fight);
    }

    /** Picks a spot for a mark, neither too close to nor too far from
     *  (fromX, fromY); after 40 tries the last spot is kept. Returns x and
     *  leaves y in {@link #lastY}. */
    private float place(RandomSource r, float fromX, float fromY) {
        float nx = 0.5f, ny = 0.5f;
        for (int attempt = 0; attempt < 40; attempt++) {
            // Marks stay between 0.12 and 0.88 across and 0.16 and 0.84 down.
            nx = 0.12f + r.m_188501_() * 0.76f;
            ny = 0.16f + r.m_188501_() * 0.68f;
            float dx = nx - fromX, dy = ny - fromY;
            float band = Mth.m_14116_(dx * dx + dy * dy);
            if (band >= 0.24f && band <= 0.55f) break;
        }
        lastY = ny;
        return nx;
    }

    /** Moves to the queued spot and queues the one after it. */
    private void advancePosition(RandomSource r) {
        x = nextX;
        y = nextY;
        nextX = place(r, x, y);
        nextY = lastY;
    }

    @Override
    public void tick(Fight fight, boolean holding, boolean pressEdge) {
        if (flash > 0) flash--;

        // Once every mark is resolved, only the flash fade and publishing continue.
        if (next >= count) {
            publish(fight);
            return;
        }

        // Record what was shown before advancing.
        System.arraycopy(recent, 0, recent, 1, recent.length - 1);
        recent[0] = approach;
        if (remembered < recent.length) remembered++;
        age += 1f;
        approach = age < 0f ? 0f : age / approachTicks;
        // A mark left unclicked past the good band and the grace counts as
        // missed.
        if (age - approachTicks > good * approachTicks + GRACE_TICKS) {
            resolve(fight, -1);
        }
        publish(fight);
    }

    @Override
    public void onMarkHit(Fight fight, int index) {
        onMarkHit(fight, index, -1f);
    }

    @Override
    public void onMarkHit(Fight fight, int index, float seen) {
        // Clicks on the wrong mark, after the last mark, or during the lead-in are ignored.
        if (index != next || next >= count || age < 0f) return;
        float reading = Minigame.judged(recent, remembered, approach, seen);
        // Clicks this early cost nothing and leave the mark open for a later click.
        if (reading < EARLIEST) return; // too early clicks are ignored
        // Early and late clicks are measured the same way, as the distance either side of contact
        // at 1.
        float error = Math.abs(reading - 1f);
        if (error <= perfect) resolve(fight, 2);
        else if (error <= good) resolve(fight, 1);
        else resolve(fight, -1);
        publish(fight);
    }

    private void resolve(Fight fight, int quality) {
        judge = quality;
        flash = 8;
        judged++;
        remembered = 0; // the next mark starts with no history

        if (quality > 0) {
            fight.precise();
            scored += quality == 2 ? 1f : 0.6f;
            // A perfect hit also eases tension.
            if (quality == 2) fight.addTension(-0.05f);
        } else {
            fight.fumble();
            fight.addTension(fight.tensionGain() * 6f);
            if (++errors > allowed) {
                fight.escape("message.velvarix.hookset_missed");
                // An escape returns at once, leaving next and the mark unchanged.
                return;
            }
            // A forgiven miss adds another mark, up to nine.
            count = Math.min(count + 1, 9);
        }

        next++;
        // Progress counts marks set, not counting misses.
        fight.setProgress(Mth.m_14036_((float) (next - errors)
                / Math.max(1, count - errors), 0f, 1f));
        if (next >= count) {
            // Math.max guards the division, though judged is at least 1 by this point.
            fight.setGrade(scored / Math.max(1, judged));
            fight.setProgress(1f);
            return;
        }
        advancePosition(fight.random());
        // Each mark closes faster than the last, down to a floor.
        approachTicks = Math.max(MIN_TICKS, approachTicks * SPEED_UP);
        // Later marks get a 5-tick lead-in, which publish shows as about -0.36 since it divides by
        // 14.
        age = -5f;
        approach = 0f;
    }

    // ------------------------------------------------------------------- draw

    private void publish(Fight fight) {
        // Channel 4 is always published as 0.
        fight.setChannel(4, 0f);
        fight.setChannel(CH_COUNT, count);
        fight.setChannel(CH_NEXT, next);
        // Negative during the lead-in, counting up to zero.
        fight.setChannel(CH_APPROACH, age < 0f ? age / (float) LEAD : approach);
        fight.setChannel(CH_RADIUS, radius);
        fight.setChannel(CH_FLASH, flash / 8f);
        fight.setChannel(CH_JUDGE, judge);
        fight.setChannel(CH_ERRORS, errors);
        fight.setChannel(CH_ALLOWED, allowed);
        fight.setChannel(CH_X, x);
        fight.setChannel(CH_Y, y);
        // -1 once there is no mark after the current one.
        fight.setChannel(CH_NEXT_X, next + 1 < count ? nextX : -1f);
        fight.setChannel(CH_NEXT_Y, nextY);
        fight.setChannel(CH_TICKS, approachTicks);
        fight.setChannel(CH_PERFECT, perfect);
        fight.setChannel(CH_GOOD, good);
        // Channel 21 carries the fight's combo.
        fight.setChannel(21, fight.combo());
    }

    @Override
    public MinigameType type() {
        return MinigameType.HOOKSET;
    }
}
