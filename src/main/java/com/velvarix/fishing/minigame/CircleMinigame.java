/*
 * Runs a two-phase catch: start lays out the marks and the hold settings, tick either counts down
 * the current mark's timer or moves the fish and scores the hold, and onMarkHit and onAim take the
 * player's input. State is pushed into the fight's channels by publish after start, on every tick
 * and on every accepted hit, with mark coordinates from CH_MARKS onwards. Progress runs from 0 to
 * 0.5 over the marks and from 0.5 to 1 over the hold. The fish escapes through Fight.escape when a
 * mark times out or the player stays idle too long.
 */
package com.velvarix.fishing.minigame;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * A two-phase minigame. First the fisher hits a fixed number of marks in order, each within
 * a time limit; that fills the first half of the progress bar. Then a zone has to be kept
 * on the moving fish while pulling, which fills the second half. Pulling off target or
 * during a lunge builds tension faster.
 */
public class CircleMinigame implements Minigame {
    public static final int MARKS = 5;

    public static final int CH_COUNT = 0;
    public static final int CH_NEXT = 1;
    public static final int CH_RADIUS = 2;
    public static final int CH_FLASH = 3;
    public static final int CH_PHASE = 4;
    public static final int CH_TIMER = 5;
    public static final int CH_FISH = 6;
    public static final int CH_ZONE = 7;

    public static final int CH_ZONE_W = 8;

    public static final int CH_HOLD = 9;
    /**
     * Marks take two channels each, x then y, so five marks occupy indices 10 to 19, inside
     * Fight.CHANNELS.
     */
    public static final int CH_MARKS = 10;

    /**
     * Ticks without an accepted hit or aim; the escape fires on tick 3001.
     */
    private static final int IDLE_LIMIT = 3000;

    /**
     * Hold gained per on-target tick is 1/140, so an unbroken hold fills in 140 ticks.
     */
    private static final int HOLD_TICKS = 140;

    /**
     * Index of the mark that must be hit next; reaching MARKS switches to the hold phase.
     */
    private int next;

    /**
     * Ticks since the last accepted input, reset by onMarkHit and onAim.
     */
    private int idle;

    /**
     * Feedback countdown: 6 after a hit, held at 4 during a lunge, published as flash / 6.
     */
    private int flash;

    /**
     * Ticks left for the current mark, refilled to markTicksTotal on each hit.
     */
    private int markTicks;

    private int markTicksTotal;

    /**
     * False during the marks phase; once all marks are hit it stays true for the rest of the
     * fight.
     */
    private boolean holding;

    /**
     * Fish position on a 0..1 track, bounced back at either end.
     */
    private float fish;

    private float fishVelocity;

    private float zone = 0.5F;

    private float zoneWidth = 0.22F;

    private float startWidth = 0.22F;

    /**
     * Hold progress 0..1, shown as progress 0.5 + held * 0.5.
     */
    private float held;

    private int lunge;

    /**
     * Countdown to the next lunge, advanced only in the hold phase.
     */
    private int untilLunge;

    @Override
    public void start(Fight fight) {
        RandomSource rng = fight.random();
        float hardness = Mth.m_14036_(fight.difficulty(), 0.0F, 1.2F);
        float difficulty = Mth.m_14036_(hardness, 0.0F, 1.0F);

        // Mark radius shrinks with difficulty and grows with the fight's window.
        float radius = Mth.m_14179_(difficulty, 0.10F, 0.052F);
        radius *= Mth.m_14036_(0.75F + fight.window(), 0.8F, 1.35F);
        fight.setChannel(CH_RADIUS, radius);
        fight.setChannel(CH_COUNT, MARKS);

        // The mark count is fixed; only the time allowed per mark depends on difficulty.
        markTicksTotal = Math.round(Mth.m_14179_(difficulty, 64.0F, 34.0F));
        markTicks = markTicksTotal;

        // Minimum distance between marks, larger on harder fights.
        float separation = Mth.m_14179_(difficulty, 0.22F, 0.34F);
        float[] placedX = new float[MARKS];
        float[] placedY = new float[MARKS];
        for (int i = 0; i < MARKS; i++) {
            // If none of the 40 tries is far enough from earlier marks, the last try is kept, so
            // marks can sit closer than separation.
            float x = radius, y = radius;
            for (int tries = 0; tries < 40; tries++) {
                // The span 1 - 2 * radius keeps each mark centre at least radius from both edges
                // for random values between 0 and 1.
                x = radius + rng.m_188501_() * (1.0F - radius * 2.0F);
                y = radius + rng.m_188501_() * (1.0F - radius * 2.0F);
                if (farEnough(placedX, placedY, i, x, y, separation))
                    break;
            }
            placedX[i] = x;
            placedY[i] = y;
            fight.setChannel(CH_MARKS + i * 2, x);
            fight.setChannel(CH_MARKS + i * 2 + 1, y);
        }
        /*
         * The zone starts at its widest and narrows as the hold fills. Fight.window
         * scales its starting width.
         */
        startWidth = Mth.m_14036_(0.10F + fight.window() * 0.7F, 0.10F, 0.32F);
        zoneWidth = startWidth;

        // The fish starts in the middle, drifting slowly in a random direction.
        lunge = 0;
        untilLunge = 20 + rng.m_188503_(40);
        fish = 0.5F;
        // Slow initial drift of 0.004 per tick, direction chosen at random.
        fishVelocity = (rng.m_188499_() ? 1.0F : -1.0F) * 0.004F;

        next = 0;
        publish(fight);
        fight.setProgress(0.0F);
    }

    /**
     * Compares squared distances with min squared against the first count placed marks; with none
     * placed yet it returns true.
     */
    private static boolean farEnough(float[] x, float[] y, int count, float nx, float ny, float min) {
        for (int i = 0; i < count; i++) {
            float dx = x[i] - nx, dy = y[i] - ny;
            if (dx * dx + dy * dy < min * min)
                return false;
        }
        return true;
    }

    @Override
    public void tick(Fight fight, boolean holding_, boolean press) {
        if (flash > 0)
            flash--;
        // The escape is flagged, but the rest of this tick still runs.
        if (++idle > IDLE_LIMIT) {
            fight.escape();
        }

        if (holding) {
            tickHold(fight, holding_);
        } else {
            tickMarks(fight);
        }
        publish(fight);
    }

    private void tickMarks(Fight fight) {
        // Pre-decrement: with 64 ticks per mark, the 64th tick without a hit ends the fight.
        if (--markTicks > 0)
            return;
        fight.escape();
    }

    private void tickHold(Fight fight, boolean holdingKey) {
        RandomSource rng = fight.random();
        float hardness = Mth.m_14036_(fight.difficulty(), 0.0F, 1.0F);

        if (lunge > 0) {
            lunge--;
        } else if (--untilLunge <= 0) {
            lunge = Math.round(Mth.m_14179_(hardness, 14.0F, 26.0F));
            untilLunge = Math.round(Mth.m_14179_(hardness, 90.0F, 50.0F)) + rng.m_188503_(30);
            // A lunge sends the fish away from the zone at 0.045 per tick plus 0.035 times
            // hardness.
            fishVelocity = (fish < zone ? -1.0F : 1.0F) * (0.045F + hardness * 0.035F);
        }

        if (lunge > 0) {
            fish += fishVelocity;
            if (fish < 0.0F || fish > 1.0F) {
                fish = Mth.m_14036_(fish, 0.0F, 1.0F);
                fishVelocity = -fishVelocity;
            }
            // Pulling through a lunge adds four times the normal tension gain and wears hold
            // progress down; letting go gives line.
            if (holdingKey) {
                fight.addTension(fight.tensionGain() * 4.0F);
                held = Math.max(0.0F, held - 0.0064285714F);
            } else {
                fight.addTension(-0.014F);
            }
            flash = 4;
            fight.setProgress(0.5F + held * 0.5F);
            // Lunge ticks skip the drift and the zone scoring below.
            return;
        }

        // pull points from the zone toward the fish, so a new burst carries the fish further away;
        // a tie picks a side at random.
        float pull = Math.signum(fish - zone);
        if (pull == 0.0F)
            pull = rng.m_188499_() ? 1.0F : -1.0F;
        // The chance of a new burst each tick is 0.10 plus 0.10 times hardness, 20% at hardness 1.
        if (rng.m_188501_() < 0.10F + hardness * 0.10F) {
            fishVelocity = pull * (0.006F + rng.m_188501_() * (0.016F + hardness * 0.020F));
        }
        fish += fishVelocity;
        if (fish < 0.0F || fish > 1.0F) {
            fish = Mth.m_14036_(fish, 0.0F, 1.0F);
            fishVelocity = -fishVelocity;
        }

        zoneWidth = startWidth * Mth.m_14179_(held, 1.0F, 0.62F);
        // With a 0.22 wide zone at 0.5, a fish at 0.6 is on target (0.1 <= 0.11) and a fish at
        // 0.62 is not.
        boolean on = Math.abs(fish - zone) <= zoneWidth * 0.5F;
        // On target fills held by 1/140 at 0.35 of the tension gain; off target drains 0.55/140 at
        // full gain; letting go drains only 0.15/140 and eases tension by 0.012.
        if (holdingKey && on) {
            held = Math.min(1.0F, held + 1.0F / HOLD_TICKS);
            fight.addTension(fight.tensionGain() * 0.35F);
        } else if (holdingKey) {
            held = Math.max(0.0F, held - 0.55F / HOLD_TICKS);
            fight.addTension(fight.tensionGain());
        } else {
            held = Math.max(0.0F, held - 0.15F / HOLD_TICKS);
            fight.addTension(-0.012F);
        }

        fight.setProgress(0.5F + held * 0.5F);
    }

    private void publish(Fight fight) {
        fight.setChannel(CH_NEXT, next);
        fight.setChannel(CH_FLASH, flash / 6.0F);
        fight.setChannel(CH_PHASE, holding ? 1.0F : 0.0F);
        // Avoids dividing by zero before start has set markTicksTotal.
        fight.setChannel(CH_TIMER, markTicksTotal <= 0 ? 0.0F
                : Mth.m_14036_((float) markTicks / markTicksTotal, 0.0F, 1.0F));
        fight.setChannel(CH_FISH, fish);
        fight.setChannel(CH_ZONE, zone);
        fight.setChannel(CH_ZONE_W, zoneWidth);
        fight.setChannel(CH_HOLD, held);
    }

    @Override
    public void onMarkHit(Fight fight, int index) {
        // Hits during the hold phase or out of order are ignored, with no penalty.
        if (holding || index != next)
            return;
        idle = 0;
        flash = 6;
        next++;
        markTicks = markTicksTotal;
        /*
         * All five marks only take the bar halfway; the hold phase fills the rest.
         */
        fight.setProgress(0.5F * next / (float) MARKS);
        if (next >= MARKS) {
            holding = true;
            // The zone starts centred on the fish, so the hold begins on target.
            zone = fish;
        }
        publish(fight);
    }

    @Override
    public void onAim(Fight fight, float sectorCenter) {
        if (!holding)
            return;
        idle = 0;
        float half = zoneWidth * 0.5F;
        // Ignored during the marks phase; the bounds half and 1 - half keep the whole zone on the
        // track.
        zone = Mth.m_14036_(sectorCenter, half, 1.0F - half);
    }

    @Override
    public MinigameType type() {
        return MinigameType.CIRCLES;
    }
}
