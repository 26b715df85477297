/*
 * Runs a two-phase catch. In the sweep phase, tick moves a cursor back and forth and onMarkHit
 * judges each touch against a target. After STRIKES hits, holding switches tick to a drifting fish
 * that must stay inside a zone moved by onAim. Progress comes in halves, the first from strikes
 * and the second from the held bar. idle is reset by touches and by aim in the hold phase, and it
 * makes the fish escape after IDLE_LIMIT ticks without input.
 */
package com.velvarix.fishing.minigame;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Primeiro acerte o alvo {@link #STRIKES} vezes com o cursor em vaivém; depois mantenha o
 * peixe dentro da zona controlada pela mira até encher a barra.
 */
public class SurgeMinigame implements Minigame {
    public static final int STRIKES = 5;
    public static final int CH_SWEEP = 0;
    public static final int CH_TARGET = 1;
    public static final int CH_TARGET_W = 2;
    public static final int CH_STRUCK = 3;
    public static final int CH_PHASE = 4;
    public static final int CH_NEEDED = 5;
    public static final int CH_FISH = 6;
    public static final int CH_ZONE = 7;
    public static final int CH_ZONE_W = 8;
    public static final int CH_HOLD = 9;
    public static final int CH_FLASH = 10;
    public static final int CH_MISS = 11;

    private static final int IDLE_LIMIT = 3000;
    /**
     * Ticks inside the zone needed to fill held from 0 to 1.
     */
    private static final int HOLD_TICKS = 140;

    private int struck;
    private int idle;
    private int flash;
    private int miss;

    private float sweep = 0f;
    private float sweepSpeed;
    private int direction = 1;

    private static final int REMEMBER = 8;
    /**
     * Past sweep positions, newest first. remembered counts the valid entries and is cleared after
     * each hit, so Minigame.judged only sees positions since the current target was placed.
     */
    private final float[] recent = new float[REMEMBER];
    private int remembered;

    private float target = 0.5f;
    private float targetWidth = 0.16f;
    private boolean holding;

    private float fish;
    private float fishVelocity;
    private float zone = 0.5f;
    private float zoneWidth = 0.22f;
    private float held;

    @Override
    public void start(Fight fight) {
        RandomSource random = fight.random();
        float difficulty = Mth.m_14036_(fight.difficulty(), 0f, 1f);
        sweepSpeed = Mth.m_14179_(difficulty, 0.022727273f, 0.05f);
        sweep = random.m_188501_();
        direction = random.m_188499_() ? 1 : -1;
        targetWidth = Mth.m_14036_(fight.window() * 0.78f + 0.045f, 0.045f, 0.22f);
        target = placeTarget(fight, random);

        zoneWidth = Mth.m_14036_(fight.window() * 0.7f + 0.1f, 0.1f, 0.32f);
        fish = 0.5f;
        // The fish starts centred with a small random drift, and it only moves in the hold phase.
        fishVelocity = (random.m_188499_() ? 1f : -1f) * 0.004f;
        struck = 0;
        fight.setChannel(CH_NEEDED, STRIKES);
        publish(fight);
        fight.setProgress(0f);
    }

    /**
     * Picks a target centre whose whole width stays within 0..1 and lies more than 1.5 target
     * widths from the cursor. It tries 24 random spots, then falls back to the cursor's mirror
     * position, kept within the same bounds.
     */
    private float placeTarget(Fight fight, RandomSource random) {
        float half = targetWidth * 0.5f;
        for (int i = 0; i < 24; i++) {
            float candidate = half + random.m_188501_() * (1f - half * 2f);
            if (Math.abs(candidate - sweep) > targetWidth * 1.5f) return candidate;
        }
        return Mth.m_14036_(1f - sweep, half, 1f - half);
    }

    @Override
    public void tick(Fight fight, boolean holdingKey, boolean pressEdge) {
        if (flash > 0) flash--;
        if (miss > 0) miss--;
        if (++idle > IDLE_LIMIT) fight.escape();
        if (holding) tickHold(fight); else tickSweep(fight);
        publish(fight);
    }

    private void remember() {
        // Shifts every entry one slot back, dropping the oldest, before storing the current
        // position at the front.
        System.arraycopy(recent, 0, recent, 1, REMEMBER - 1);
        recent[0] = sweep;
        if (remembered < REMEMBER) remembered++;
    }

    private void tickSweep(Fight fight) {
        // The position is stored before the cursor moves, so the history holds where the cursor
        // stood on earlier ticks.
        remember();
        sweep += sweepSpeed * direction;
        // The cursor stops at each end and reverses there.
        if (sweep >= 1f) { sweep = 1f; direction = -1; }
        else if (sweep <= 0f) { sweep = 0f; direction = 1; }
        fight.addTension(fight.tensionGain() * 0.16f);
    }

    private void tickHold(Fight fight) {
        RandomSource random = fight.random();
        float d = Mth.m_14036_(fight.difficulty(), 0f, 1f);
        // Each tick has a 7% chance, plus 7% scaled by difficulty, of picking a new random
        // velocity; otherwise the fish keeps its drift.
        if (random.m_188501_() < 0.07f + d * 0.07f) {
            fishVelocity = (random.m_188501_() - 0.5f) * (0.024f + d * 0.026f);
        }
        fish += fishVelocity;
        // Leaving 0..1 puts the fish back on the edge and reverses its velocity.
        if (fish < 0f || fish > 1f) {
            fish = Mth.m_14036_(fish, 0f, 1f);
            fishVelocity = -fishVelocity;
        }
        boolean inside = Math.abs(fish - zone) <= zoneWidth * 0.5f;
        if (inside) {
            // Inside the zone, held fills by 1/140 per tick. Outside, it drains about 0.0039 per
            // tick, so 140 ticks out lose 0.55 of the bar.
            held = Math.min(1f, held + 1f / HOLD_TICKS);
            fight.addTension(-0.01f);
        } else {
            held = Math.max(0f, held - 0.0039285715f);
            fight.addTension(fight.tensionGain());
        }
        // A primeira metade do progresso vem dos acertos; a segunda, do tempo na zona.
        fight.setProgress(0.5f + held * 0.5f);
    }

    private void publish(Fight fight) {
        fight.setChannel(CH_SWEEP, sweep);
        fight.setChannel(CH_TARGET, target);
        fight.setChannel(CH_TARGET_W, targetWidth);
        fight.setChannel(CH_STRUCK, struck);
        fight.setChannel(CH_PHASE, holding ? 1f : 0f);
        fight.setChannel(CH_FLASH, flash / 6f);
        fight.setChannel(CH_MISS, miss / 6f);
        fight.setChannel(CH_FISH, fish);
        fight.setChannel(CH_ZONE, zone);
        fight.setChannel(CH_ZONE_W, zoneWidth);
        fight.setChannel(CH_HOLD, held);
    }

    @Override public void onMarkHit(Fight fight, int markIndex) { onMarkHit(fight, markIndex, -1f); }

    @Override
    public void onMarkHit(Fight fight, int markIndex, float normalizedX) {
        if (holding) return;
        idle = 0;
        // The position is judged by Minigame.judged from the history, the current sweep and the
        // client's normalizedX, which is -1 through the two-argument overload.
        float x = Minigame.judged(recent, remembered, sweep, normalizedX);
        // A miss adds nine times the tension gain and keeps the same target.
        if (Math.abs(x - target) > targetWidth * 0.5f) {
            miss = 6;
            fight.addTension(fight.tensionGain() * 9f);
            return;
        }
        flash = 6; struck++;
        fight.setProgress(struck / (float) STRIKES * 0.5f);
        // The last strike enters the hold phase with the zone centred on the fish, so the fish
        // starts inside it.
        if (struck >= STRIKES) {
            holding = true;
            zone = fish;
            publish(fight);
            return;
        }
        // Each other strike narrows the target by 12%, down to 0.06, and speeds the sweep by 12%,
        // up to about 0.0714 per tick.
        targetWidth = Math.max(0.06f, targetWidth * 0.88f);
        sweepSpeed = Math.min(0.071428575f, sweepSpeed * 1.12f);
        target = placeTarget(fight, fight.random());
        remembered = 0;
        publish(fight);
    }

    @Override
    public void onAim(Fight fight, float normalizedX) {
        if (!holding) return;
        idle = 0;
        float half = zoneWidth * 0.5f;
        // The zone centre is kept half a width from each edge, so the whole zone stays within
        // 0..1.
        zone = Mth.m_14036_(normalizedX, half, 1f - half);
    }

    @Override public MinigameType type() { return MinigameType.SURGE; }
}
