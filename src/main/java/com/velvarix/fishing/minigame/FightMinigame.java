package com.velvarix.fishing.minigame;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * The fight: hold to reel line in while keeping tension inside the safe band,
 * as the fish makes runs, with timed actions in between.
 *
 * <strong>The surge</strong> is a marker sweeping back and forth: click as it
 * crosses the target band.
 * <strong>The pulse</strong> is a ring closing in: click as it reaches the
 * target.
 * <strong>Circles</strong> are marks you click in order before each one's
 * timer runs out.
 *
 * Progress is held at the lock until enough actions have been cleared.
 */
public class FightMinigame implements Minigame {

    // ---------------------------------------------------------------- channels

    public static final int CH_SAFE_LO   = 0;
    public static final int CH_SAFE_HI   = 1;
    /** Are you reeling right now? 1 in, 0 released. */
    public static final int CH_WINDING   = 2;
    public static final int CH_RUN       = 3;
    /** Always published as 0. */
    public static final int CH_PHASE     = 4;
    public static final int CH_GAINED    = 5;
    /** Heft, 0 for no weight, 1 at {@link #HEAVIEST_KG} and above. */
    public static final int CH_HEFT      = 6;
    public static final int CH_MODE      = 7;
    public static final int CH_TIME      = 8;
    public static final int CH_FLASH     = 9;
    /** -1 miss, 0 nothing judged yet, 1 good, 2 clean. */
    public static final int CH_JUDGE     = 10;

    /**
     * CH_A to CH_C change meaning with the mode: sweep, target and window for a surge; ring,
     * target and window for a pulse; mark radius in CH_A for circles.
     */
    public static final int CH_A         = 11;
    public static final int CH_B         = 12;
    public static final int CH_C         = 13;
    public static final int CH_MARK_COUNT = 14;
    public static final int CH_MARK_NEXT  = 15;
    /**
     * With MARKS at 2 the pairs fill channels 16 to 19, ending just below CH_ERRORS at 20; more
     * marks would overwrite the error and rule channels.
     */
    public static final int CH_MARKS      = 16;          // x/y pairs from 16
    public static final int MARKS      = 2;

    public static final int CH_ERRORS    = 20;
    public static final int CH_RULES     = 21;
    /** 1 just after a run, falling to 0 as the fish recovers. */
    public static final int CH_TIRED     = 22;
    /** Clean hits in a row. */
    public static final int CH_STREAK    = 23;

    /**
     * Only the starting value; start() always overwrites allowedErrors.
     */
    public static final int ERRORS_ALLOWED = 1;

    // ----------------------------------------------------------------- numbers

    private static final float LOCKED_AT = 0.88f;
    /**
     * Ticks with no hold, press or mark click before the fish slips away; onMarkHit also resets
     * the count.
     */
    private static final int IDLE_LIMIT = 240;
    private static final int SLACK_LIMIT = 80;
    private static final int OVER_LIMIT_EASY = 40;
    private static final int OVER_LIMIT_HARD = 25;
    /**
     * Length of a surge; pulse and circles overwrite actTicks in beginAct, and the surge time
     * channel divides by this.
     */
    private static final int ACT_TICKS = 60;
    /**
     * Per-mark timer.
     */
    private static final int MARK_TICKS = 24;
    private static final float PULSE_TARGET = 0.3f;
    private static final float SURGE_WINDOW_MIN = 0.06f;
    private static final float PULSE_WINDOW_MIN = 0.05f;

    // -------------------------------------------------------------------- fish

    public enum Mode {
        NONE,
        /** A marker sweeping back and forth; click as it crosses the target. */
        SURGE,
        /** A ring closing in; click as it reaches the target. */
        PULSE,
        /** Marks clicked in order before each one's timer runs out. */
        CIRCLES;

        /** The mode a channel value stands for, clamped to a valid one. */
        public static Mode of(float channel) {
            // Rounds first, so a slightly off channel value still maps to the nearest mode.
            int index = Math.round(channel);
            Mode[] all = values();
            return all[Mth.m_14045_(index, 0, all.length - 1)];
        }
    }

    // ------------------------------------------------------------------ state

    /** Errors forgiven before the fish escapes: 1, or 2 for a novice, plus
     *  any spare. */
    private int allowedErrors = ERRORS_ALLOWED;
    /** Actions to clear before progress may pass the lock: 1 for a novice,
     *  4 for a heavy or prized fish, otherwise 3. */
    private int neededActs = 2;
    /** Actions cleared so far. */
    private int clearedActs;

    /** Ticks without any input. */
    private int idle;
    /**
     * Consecutive ticks released with no progress; any tick with progress or a hold resets it.
     */
    private int slackTicks;
    /**
     * Rises by 1 each tick above the band and falls by 2 inside it, so time spent back in the band
     * repays overstrain twice as fast.
     */
    private int overTicks;
    /**
     * Counts misses over the whole fight and is never reset.
     */
    private int errors;

    /** Whether the reel is held this tick; released during an action. */
    private boolean winding;

    // ---------------------------------------------------------------- the tire

    private int runTicks;
    /**
     * Counts down only while no run is active.
     */
    private int untilRun;
    private float runStrength;

    /** Lower edge of the safe tension band. (channel 0) */
    private float safeLow = 0.18f;
    /** Upper edge of the safe tension band. (channel 1) */
    private float safeHigh = 0.72f;

    /** 0 for no weight, 1 at {@link #HEAVIEST_KG} and above. */
    private float heft;
    /** How much of a prize this fish is, 0 to 1. */
    private float prize;

    // ---------------------------------------------------------------- actions

    private Mode mode = Mode.NONE;
    /**
     * Counts down only outside an action; tick() returns early while one is running.
     */
    private int untilAct;
    private int actTicks;
    /**
     * Set to 8 on each judgement and lowered by one per tick, so the channel fades from 1 to 0.
     */
    private int flash;
    /** -1 miss, 0 nothing judged yet, 1 good, 2 clean. */
    private int judge;
    /** Actions begun so far. */
    private int actsDone;

    // surge
    private float sweep;
    private float sweepSpeed;
    private int sweepDir = 1;
    private float target;
    private float window;

    // pulse
    private float ring;
    private int ringTicks;
    private int ringAge;

    // circles: the marks, clicked in order
    private final float[] markX = new float[MARKS];
    private final float[] markY = new float[MARKS];
    /**
     * Index of the only mark that may be clicked next; clicks on any other index are ignored.
     */
    private int markNext;
    private int markTicks;
    private float markR;
    /**
     * Set once an action has been judged, so later clicks are ignored and the timeout does not
     * count a second miss.
     */
    private boolean struck;
    /** How much the caster is helped, read once per fight; widens windows,
     *  the band and the click radius, and softens runs. */
    private float assist;

    /** Ticks left of the breather after a run. */
    private int tired;
    private static final int TIRED_TICKS = 34;
    /** Clean hits in a row. */
    private int streak;

    // ----------------------------------------------------- what was shown

    /** Recent sweep or ring values, newest first, so a click can be judged
     *  against what the player saw. */
    private static final int REMEMBER = 8;
    /**
     * Shared by the surge and the pulse; remembered is reset at the start and end of each action
     * so older values are not used.
     */
    private final float[] recent = new float[REMEMBER];
    private int remembered;

    /** Weight in kilos at which heft reaches 1. */
    private static final int HEAVIEST_KG = 60;

    /** Heft at a given weight: logarithmic, 0 at no weight and 1 at
     *  {@link #HEAVIEST_KG} and above. */
    public static float heftOf(float weightKg) {
        // Weight 0 gives log1p(0) = 0; Math.max keeps negative weights at 0, since log1p below -1
        // is NaN. Example: 7 kg gives ln 8 / ln 61, about 2.08 / 4.11 = 0.51.
        return Mth.m_14036_((float) (Math.log1p(Math.max(0, weightKg)) / Math.log1p(HEAVIEST_KG)),
                0f, 1f);
    }

    // ------------------------------------------------------------------ life

    @Override
    public void start(Fight fight) {
        RandomSource r = fight.random();
        float difficulty = Mth.m_14036_(fight.difficulty(), 0f, 1f);
        heft = heftOf(fight.weight());
        prize = fight.prize();
        assist = fight.learning();
        // Example: a novice with one spare may miss 3 times, so the fourth miss loses the fish.
        allowedErrors = (fight.novice() ? 2 : 1) + fight.spare();
        // heft 0.55 is roughly 8.6 kg, since e^(0.55 * ln 61) - 1 is about 8.6.
        neededActs = fight.novice() ? 1 : (heft > 0.55f || prize > 0.5f) ? 4 : 3;
        clearedActs = 0;
        // Width of the safe band: from the reaction window, narrower for a
        // prize, wider with assist.
        float band   = Mth.m_14036_(0.2f + fight.window() * 1.7f, 0.2f, 0.58f);
        // A full prize trims a quarter of the band.
        band *= 1f - 0.25f * prize;
        band += assist * 0.14f;
        safeLow  = Mth.m_14179_(difficulty, 0.10f, 0.22f) * (1f - 0.5f * assist);
        safeHigh = Mth.m_14036_(safeLow + band, safeLow + 0.12f, 0.94f);

        // Runs and actions come sooner for a heavy or prized fish.
        untilRun = Math.round(Mth.m_14179_(heft, 60f, 25f) * (1f - 0.3f * prize)) + r.m_188503_(40);
        untilAct = Math.round((40 + r.m_188503_(40)) * (1f - 0.3f * prize));
        fight.setProgress(0f);
        publish(fight);
    }

    @Override
    public void tick(Fight fight, boolean holding, boolean pressEdge) {
        // The flash fades even during an action.
        if (flash > 0) flash--;

        if (holding || pressEdge) {
            idle = 0;
        }

        // Incremented after any reset, so a tick with input leaves idle at 1.
        if (++idle > IDLE_LIMIT) {
            fight.escape("message.velvarix.slipped_away");
        }

        // During an action, reeling, runs, tiredness, tension and progress all pause; only the
        // action, the flash and idle advance.
        if (mode != Mode.NONE) {
            tickAct(fight);
            publish(fight);
            return;
        }

        // Set only outside actions; beginAct clears it, so the channel shows released for the
        // whole action.
        winding = holding;
        RandomSource r = fight.random();
        float difficulty = Mth.m_14036_(fight.difficulty(), 0f, 1f);
        tickRun(fight, r, difficulty);

        // A heavy fish reels in slower and strains the line more.
        float line   = Mth.m_14179_(heft, 1.45f, 0.55f);
        float reel   = fight.reelSpeed() * line;
        float tense  = fight.tensionGain() * (Mth.m_14179_(heft, 0.75f, 1.7f)
                * (1f - 0.35f * assist));
        // While the fish is tired after a run, reeling gains more and
        // strains less.
        float payout = tired > 0 ? 1.8f : 1f;
        float leeway = tired > 0 ? 0.45f : 1f;
        if (tired > 0) tired--;

        if (holding) {
            fight.addProgress(reel * payout);
            // Run strength raises the strain. At 0.5 it is 1 + 0.5 * 2.4 = 2.2 times the base.
            fight.addTension(tense * leeway * (1f + runStrength * 2.4f));
        } else {
            // Letting go eases tension but gives back line, more for a heavy
            // fish; during a run tension eases more slowly.
            fight.addProgress(-fight.reelSpeed() * Mth.m_14179_(heft, 0.16f, 0.34f) * (1f - 0.5f * assist));
            // Easing runs from 0.017 per tick with no run to 0.011 at run strength 1.
            fight.addTension(-0.011f - (1f - runStrength) * 0.006f);
        }

        // Well above the band, a barely assisted caster risks the fish
        // escaping outright.
        if (assist < 0.5f && fight.tension() > safeHigh + 0.08f
                && r.m_188501_() < (0.02f + difficulty * 0.02f) * (1f - assist)) {
            fight.rollEscape();
        }

        // Until enough actions are cleared, progress is held at the lock and
        // the next action is brought forward.
        if (clearedActs < neededActs && fight.progress() > LOCKED_AT) {
            // While progress is held at the lock, the next action also comes within 12 ticks.
            fight.setProgress(LOCKED_AT);
            untilAct = Math.min(untilAct, 12);
        }

        if (fight.tension() > safeHigh) {
            overTicks++;
            // Too long above the band and the fish throws the hook.
            int limit = Math.round(Mth.m_14179_(difficulty, OVER_LIMIT_EASY, OVER_LIMIT_HARD) * (1f - 0.25f * prize)
                    + 30f * assist);
            if (overTicks > limit) {
                fight.escape("message.velvarix.threw_the_hook");
            }
        } else {
            overTicks = Math.max(0, overTicks - 2);
        }

        // Leaving the line slack with nothing gained lets the fish slip away.
        if (!holding && fight.progress() <= 0.001f) {
            if (++slackTicks > SLACK_LIMIT) {
                fight.escape("message.velvarix.slipped_away");
            }
        } else {
            slackTicks = 0;
        }

        // Checks won and lost so no action begins after the fight has ended this tick.
        if (--untilAct <= 0 && !fight.won() && !fight.lost()) {
            beginAct(fight, r, difficulty);
        }
        publish(fight);
    }

    private void tickRun(Fight fight, RandomSource r, float difficulty) {
        // A run in progress; when it ends the fish is tired for a while.
        if (runTicks > 0) {
            runTicks--;
            if (runTicks == 0) {
                runStrength = 0f;
                tired = TIRED_TICKS + Math.round(14f * assist);
            }
            return;
        }
        if (--untilRun > 0) return;

        // Longer runs for a heavy or prized fish.
        runTicks = Math.round(Mth.m_14179_(heft, 12f, 30f) * (1f + 0.25f * prize))
                + r.m_188503_(24);
        // How hard the fish pulls during the run.
        runStrength = (Mth.m_14179_(heft, 0.30f, 0.60f) + 0.15f * prize
                + r.m_188501_() * (0.25f + difficulty * 0.3f)) * (1f - 0.4f * assist);

        // A new run ends any breather still in progress.
        tired = 0;
        // The delay adds runTicks on top of the pause drawn here.
        untilRun = runTicks + Math.round(Mth.m_14179_(difficulty, 58f, 26f)
                * Mth.m_14179_(heft, 1.3f, 0.7f) * (1f - 0.3f * prize)) + r.m_188503_(26);
    }

    private void beginAct(Fight fight, RandomSource r, float difficulty) {
        // Near the end it is always circles; with tension near the top of
        // the band or during a run mostly a surge; otherwise mostly a pulse.
        if (fight.progress() >= 0.78f) {
            mode = Mode.CIRCLES;
        } else if (fight.tension() > safeHigh - 0.05f
                || (runStrength > 0f && r.m_188501_() < 0.6f)) {
            mode = Mode.SURGE;
        } else {
            mode = r.m_188501_() < 0.35f ? Mode.SURGE : Mode.PULSE;
        }
        actTicks = ACT_TICKS;
        struck = false;
        // Clears the click history so this action is judged only on values it showed.
        remembered = 0;
        judge = 0;
        // Counted when an action begins, whatever its outcome.
        actsDone++;
        winding = false;

        // Narrower for a prize, wider with assist.
        float reactionWindow = fight.window();
        reactionWindow = reactionWindow * (1f - 0.35f * prize) * (1f + 0.6f * assist);
        switch (mode) {
            case SURGE: {
                sweepSpeed = Mth.m_14179_(difficulty, 0.025f, 1f / 22f)
                        * Mth.m_14179_(heft, 0.9f, 1.15f)   // a big fish sweeps faster
                        * (1f - 0.3f * assist);             // and assist slows it
                sweep = r.m_188501_();
                sweepDir = r.m_188499_() ? 1 : -1;
                window = Mth.m_14036_(reactionWindow * 0.8f + 0.06f, SURGE_WINDOW_MIN, 0.24f);
                float half = window * 0.5f;
                // The target stays half a window from each end, so the whole band lies between 0
                // and 1.
                target = half + r.m_188501_() * (1f - half * 2f);
                // Keep the target away from where the sweep starts.
                if (Math.abs(target - sweep) < window * 1.5f) {
                    // The mirrored target is not checked against the sweep again.
                    target = Mth.m_14036_(1f - target, half, 1f - half);
                }
                break;
            }

            case PULSE: {
                ringTicks = Math.round(Mth.m_14179_(difficulty, 32f, 20f)
                        * (1f + 0.4f * assist));   // assist closes the ring slower
                ringAge = 0;
                ring = 1f;
                window = Mth.m_14036_(reactionWindow * 0.5f + 0.05f, PULSE_WINDOW_MIN, 0.17f);
                // The ring falls from 1 to 0, so it reaches 0.3 at 70% of ringTicks.
                target = PULSE_TARGET;
                // A few ticks past the ring closing before the action ends.
                actTicks = ringTicks + 6;
                break;
            }

            case CIRCLES: {
                markR = Mth.m_14179_(difficulty, 0.11f, 0.075f)
                        * (1f + 0.3f * assist);   // bigger marks with assist
                // Marks are kept apart; after 30 tries the last spot is kept.
                float sep = 0.3f;
                for (int i = 0; i < MARKS; i++) {
                    float bx = 0.5f, by = 0.5f;
                    for (int tries = 0; tries < 30; tries++) {
                        // Each mark stays at least markR from the edges of the field.
                        bx = markR + r.m_188501_() * (1f - markR * 2f);
                        by = markR + r.m_188501_() * (1f - markR * 2f);
                        boolean clear = true;
                        for (int k = 0; k < i; k++) {
                            float gx = markX[k] - bx, gy = markY[k] - by;
                            // Squared distances avoid a square root: marks stay at least 0.3 apart
                            // when a try succeeds.
                            if (gx * gx + gy * gy < sep * sep) clear = false;
                        }
                        if (clear) break;
                    }
                    markX[i] = bx;
                    markY[i] = by;
                }
                markNext = 0;
                markTicks = MARK_TICKS;
                // The two per-mark timers total 48 ticks, which is less than 52, so an unclicked
                // mark times out before the action timer runs out.
                actTicks = 52;
                break;
            }

            default: break;
        }
    }

    private void tickAct(Fight fight) {
        switch (mode) {
            case SURGE:
                remember(sweep);
                sweep += sweepSpeed * sweepDir;
                // The sweep bounces at both ends instead of leaving the 0 to 1 range.
                if (sweep >= 1f) { sweep = 1f; sweepDir = -1; }
                else if (sweep <= 0f) { sweep = 0f; sweepDir = 1; }
                break;
            case PULSE:
                remember(ring);
                ringAge++;
                ring = Mth.m_14036_(1f - (float) ringAge / ringTicks, 0f, 1f);
                break;
            case CIRCLES:
                // missMark ends the action, so returning skips the actTicks countdown for a mode
                // that has already been cleared.
                if (--markTicks <= 0) { missMark(fight); if (mode == Mode.NONE) return; }
                break;
            default: break;
        }

        if (--actTicks <= 0) {
            // Running out of time without a click is a miss; for circles
            // it costs half.
            if (!struck) miss(fight, mode == Mode.CIRCLES ? 0.5f : 1f);
            endAct(fight);
        }
    }

    /** Records the sweep or ring value every tick, newest first, so a click
     *  can be judged against what the player saw. */
    private void remember(float value) {
        // Shifts older values one slot along, dropping the oldest, so recent[0] is always the
        // newest.
        System.arraycopy(recent, 0, recent, 1, REMEMBER - 1);
        recent[0] = value;
        if (remembered < REMEMBER) remembered++;
    }

    /** Ends the current action and schedules the next one, sooner for a heavy
     *  or prized fish. */
    private void endAct(Fight fight) {
        mode = Mode.NONE;
        remembered = 0;
        RandomSource r = fight.random();
        // Example: with no heft and no prize the next action comes after 90 to 129 ticks.
        untilAct = Math.round(Mth.m_14179_(heft, 90f, 60f) * (1f - 0.35f * prize)) + r.m_188503_(40);
        publish(fight);
    }

    @Override
    public void onMarkHit(Fight fight, int index) {
        onMarkHit(fight, index, -1f);
    }

    @Override
    public void onMarkHit(Fight fight, int index, float seen) {
        idle = 0;
        // A negative index still counts as input for idle, but judges nothing.
        if (index < 0) return;
        switch (mode) {
            case SURGE: {
                if (struck) return;
                struck = true;
                // A seen value of -1, from the two-argument overload, gives no value from the
                // player's view.
                float pos = Minigame.judged(recent, remembered, sweep, seen);
                float off = Math.abs(pos - target);
                // Inside the band is good; within a third of its half-width
                // is clean.
                if (off <= window * 0.5f) {
                    // Example: with a window of 0.12 a hit is good within 0.06 of the target and
                    // clean within about 0.02.
                    boolean perfect = off <= window * 0.17f;
                    hit(fight, perfect, 0f, perfect ? -0.16f : -0.10f);
                    clearedActs++;
                    // A cleared surge ends any run in progress.
                    runTicks = 0;
                    runStrength = 0f;
                } else {
                    miss(fight, 1f);
                }
                endAct(fight);
                break;
            }
            case PULSE: {
                if (struck) return;
                struck = true;
                float pos = Minigame.judged(recent, remembered, ring, seen);
                float off = Math.abs(pos - target);
                if (off <= window) {
                    boolean perfect = off <= window * 0.35f;
                    hit(fight, perfect, perfect ? 0.09f : 0.05f,
                            perfect ? -0.05f : -0.02f);
                    clearedActs++;
                } else {
                    miss(fight, 1f);
                }
                endAct(fight);
                break;
            }
            case CIRCLES:
                // Out-of-order clicks cost nothing; only the mark's timer can fail it.
                if (index != markNext) return; // out of order
                // Every circle hit is judged clean, so circles build the streak.
                hit(fight, true, 0.07f, -0.02f);
                markNext++;
                markTicks = MARK_TICKS;  // fresh timer for the next mark
                if (markNext >= MARKS) {
                    struck = true;   // keeps the timer from counting a miss
                    clearedActs++;
                    endAct(fight);
                }
                break;
            default: break;
        }
        publish(fight);
    }

    private void missMark(Fight fight) {
        miss(fight, 0.5f);
        struck = true;
        endAct(fight);
    }

    private void hit(Fight fight, boolean perfect, float progress, float tensionDelta) {
        judge = perfect ? 2 : 1;
        flash = 8;
        fight.precise();
        // Clean hits in a row add a small progress bonus, capped; a good hit
        // breaks the streak.
        streak = perfect ? streak + 1 : 0;
        // The bonus starts from the second clean hit in a row: streak 2 gives 0.02, and 4 or more
        // gives the cap of 0.06.
        float thirds = perfect ? 0.02f * Math.min(3, streak - 1) : 0f;
        if (progress + thirds != 0f) fight.addProgress(progress + thirds);
        if (tensionDelta != 0f) fight.addTension(tensionDelta);
    }

    /** A miss costs tension and progress, scaled by {@code weight}; once the
     *  errors exceed the allowance the fish throws the hook. */
    private void miss(Fight fight, float weight) {
        streak = 0;
        judge = -1;
        flash  = 8;
        fight.fumble();
        fight.addTension(fight.tensionGain() * 8f * weight);
        // Progress never goes below 0. A full miss costs 0.16, and a circle miss costs 0.08.
        fight.setProgress(Math.max(0f, fight.progress() - 0.16f * weight));
        // Errors are checked after incrementing, so with an allowance of 1 the second miss loses
        // the fish.
        if (++errors > allowedErrors) {
            fight.escape("message.velvarix.threw_the_hook");
        }
    }

    // -------------------------------------------------------------- channels

    private void publish(Fight fight) {
        fight.setChannel(CH_SAFE_LO, safeLow);
        fight.setChannel(CH_SAFE_HI, safeHigh);
        fight.setChannel(CH_WINDING, winding ? 1f : 0f);
        fight.setChannel(CH_RUN, runStrength);
        fight.setChannel(CH_PHASE, 0f);
        fight.setChannel(CH_GAINED, fight.progress());
        fight.setChannel(CH_HEFT, heft);
        fight.setChannel(CH_MODE, mode.ordinal());
        fight.setChannel(CH_FLASH, flash / 8f);
        fight.setChannel(CH_JUDGE, judge);
        fight.setChannel(CH_ERRORS, errors);
        // Packed: allowed errors, plus needed actions in tens, plus cleared
        // actions in hundreds.
        fight.setChannel(CH_RULES, allowedErrors + neededActs * 10
                + Math.min(clearedActs, neededActs) * 100);
        // The breather can last up to 34 + 14 ticks with full assist, so this channel may go above
        // 1, to about 1.41.
        fight.setChannel(CH_TIRED, tired / (float) TIRED_TICKS);
        fight.setChannel(CH_STREAK, streak);

        switch (mode) {
            case SURGE:
                fight.setChannel(CH_TIME, actTicks / (float) ACT_TICKS);
                fight.setChannel(CH_A, sweep);
                fight.setChannel(CH_B, target);
                fight.setChannel(CH_C, window);
                break;
            case PULSE:
                fight.setChannel(CH_TIME, Mth.m_14036_(1f - (float) ringAge / ringTicks, 0f, 1f));
                fight.setChannel(CH_A, ring);
                fight.setChannel(CH_B, target);
                fight.setChannel(CH_C, window);
                break;
            case CIRCLES:
                fight.setChannel(CH_TIME, markTicks / (float) MARK_TICKS);
                fight.setChannel(CH_A, markR);
                fight.setChannel(CH_MARK_COUNT, MARKS);
                fight.setChannel(CH_MARK_NEXT, markNext);
                for (int i = 0; i < MARKS; i++) {
                    fight.setChannel(CH_MARKS + i * 2, markX[i]);
                    fight.setChannel(CH_MARKS + i * 2 + 1, markY[i]);
                }
                break;
            default:
                fight.setChannel(CH_TIME, 0f);
                break;
        }
    }

    @Override
    public MinigameType type() {
        return MinigameType.FIGHT;
    }
}
