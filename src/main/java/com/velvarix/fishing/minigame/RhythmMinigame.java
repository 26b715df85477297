/*
 * Runs a two-button rhythm round: start builds the note pattern and each note's arrival tick, tick
 * advances the clock and misses notes left past their late window, and onMarkHit judges each touch
 * against the note's arrival tick. Hits and misses are per-note bit masks, and a note counts as
 * resolved once either bit is set. The round ends when every note is resolved, or when misses
 * exceed the allowance. publish copies the whole state into the fight's numbered channels after
 * every change.
 */
package com.velvarix.fishing.minigame;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Sequência de notas que chegam ao alvo em tempos fixos; cada nota exige um dos dois botões
 * e é julgada pela distância entre o toque e o tempo da nota.
 */
public class RhythmMinigame implements Minigame {
    public static final int CH_CLOCK = 0;
    public static final int CH_COUNT = 1;
    public static final int CH_KINDS = 2;
    public static final int CH_GAP = 3;
    public static final int CH_ACCEL = 5;
    public static final int CH_HALF = 6;
    public static final int CH_HIT = 7;
    public static final int CH_PERFECT = 8;
    public static final int CH_MISS = 9;
    public static final int CH_FLASH = 10;
    public static final int CH_JUDGE = 11;
    public static final int CH_TRAVEL = 12;
    public static final int CH_ALLOWED = 13;
    public static final int CH_LEAD = 14;
    public static final int CH_MISSES = 15;
    public static final int MAX_NOTES = 16;
    /** Índices a partir deste valor são toques que não correspondem a nenhuma nota. */
    public static final int FUMBLE = 1000;
    /**
     * Touch windows in ticks around a note's arrival: within 1.6 is perfect and within 3.6 is
     * good, and a note still untouched 9.6 ticks after arrival is missed in tick.
     */
    public static final float PERFECT_TICKS = 1.6f;
    public static final float GOOD_TICKS = 3.6f;
    private static final float LATE_TICKS = 9.6f;
    /**
     * Floor for every gap between arrivals, applied both before and after halving.
     */
    private static final float MIN_GAP = 5.0f;

    private int count;
    private int kinds;
    private int half;
    private float gap0;
    private float accel;
    private float travel;
    private float lead;
    private double[] times;
    /**
     * Bit i is set once note i is hit; with at most MAX_NOTES (16) notes every mask fits in an
     * int.
     */
    private int hit;
    private int perfectMask;
    private int missMask;
    private int misses;
    private int fumbles;
    private int allowed;
    private int flash;
    private int judge;
    private float clock;

    /**
     * Tick de chegada de cada nota.
     * {@code half} marca as notas cujo intervalo anterior é reduzido à metade.
     */
    public static double[] times(int count, float lead, float gap0, float accel, int half) {
        // Count is limited to 0..MAX_NOTES. Example with lead 42, gap0 12, accel 0.97 and half bit
        // 2 set: note 0 arrives at 42, note 1 at 42 + 11.64 = 53.64, note 2 at 53.64 + 11.29 / 2 =
        // 59.29, and note 3 at 59.29 + 10.95 = 70.24.
        int n = Math.max(0, Math.min(MAX_NOTES, count));
        double[] t = new double[n];
        double at = lead;
        for (int i = 0; i < t.length; i++) {
            // Note 0 has no preceding gap, so bit 0 of half never has any effect.
            if (i > 0) {
                double gap = Math.max(MIN_GAP, gap0 * Math.pow(accel, i));
                if (((half >> i) & 1) != 0) gap = Math.max(MIN_GAP, gap * 0.5);
                at += gap;
            }
            t[i] = at;
        }
        return t;
    }

    @Override
    public void start(Fight fight) {
        RandomSource r = fight.random();
        float d = Mth.m_14036_(fight.difficulty(), 0f, 1f);
        count = fight.novice() ? 8 : Math.round(Mth.m_14179_(d, 12f, 16f));
        count = Mth.m_14045_(count, 6, MAX_NOTES);
        gap0 = Mth.m_14179_(d, 12f, 8f);
        accel = Mth.m_14179_(d, 0.97f, 0.95f);
        travel = Mth.m_14179_(d, 36f, 24f);
        // lead is one travel time plus 6 ticks, and it becomes the arrival tick of note 0 in
        // times().
        lead = travel + 6f;
        // Misses tolerated before escape: 16 notes for a non-novice give round(3.2) = 3 and 8
        // notes for a novice give 4, each plus fight.spare().
        allowed = Math.max(1, Math.round(count * (fight.novice() ? 0.50f : 0.20f))) + fight.spare();
        kinds = 0;
        half = 0;
        int run = 0, previous = -1;
        for (int i = 0; i < count; i++) {
            int kind = r.m_188503_(2);
            // Limita repetições seguidas do mesmo botão.
            if (kind == previous) {
                if (++run >= 3) { kind = 1 - kind; run = 0; }
            } else run = 0;
            previous = kind;
            if (kind == 1) kinds |= 1 << i;
            // Only notes from index 3 on can get a halved gap.
            if (i >= 3 && r.m_188501_() < 0.18f + d * 0.12f) half |= 1 << i;
        }
        times = times(count, lead, gap0, accel, half);
        clock = 0f;
        fight.setProgress(0f);
        publish(fight);
    }

    @Override
    public void tick(Fight fight, boolean holding, boolean pressEdge) {
        if (flash > 0) flash--;
        clock++;
        // Every unresolved note past its late window is missed on this tick, and the loop stops as
        // soon as a miss makes the fish escape.
        for (int i = 0; i < count; i++) {
            if (resolved(i)) continue;
            if (clock > times[i] + LATE_TICKS) miss(fight, i);
            if (fight.escaped()) break;
        }
        finishIfDone(fight);
        publish(fight);
    }

    private boolean resolved(int note) {
        int bit = 1 << note;
        return (hit & bit) != 0 || (missMask & bit) != 0;
    }

    @Override
    public void onMarkHit(Fight fight, int index) { onMarkHit(fight, index, -1f); }

    @Override
    public void onMarkHit(Fight fight, int index, float seen) {
        if (index < 0 || fight.escaped()) return;
        // O instante visto pelo cliente só vale se estiver perto do relógio do servidor.
        float at = seen >= 0f && Math.abs(seen - clock) <= 12f ? seen : clock;
        // Stray touches count as fumbles, and every second one also counts as a miss against the
        // allowance.
        if (index >= FUMBLE) {
            fight.fumble();
            judge = -2;
            flash = 5;
            if (++fumbles % 2 == 0) {
                misses++;
                if (misses > allowed) fight.escape("message.velvarix.rhythm_lost");
            }
            publish(fight); return;
        }
        // Touch indices encode note * 2 + button, so index 5 is note 2 with button 1.
        int note = index / 2;
        int button = index % 2;
        // Touches on notes already hit or missed, or beyond count, are ignored.
        if (note >= count || resolved(note)) return;
        int expected = (kinds >> note) & 1;
        float off = (float) Math.abs(at - times[note]);
        if (expected != button || off > GOOD_TICKS) {
            // Botão errado ou fora da janela: só conta como erro se o toque estiver perto da nota.
            if (off <= 5.6f) miss(fight, note);
            publish(fight); return;
        }
        boolean perfect = off <= PERFECT_TICKS;
        hit |= 1 << note;
        if (perfect) perfectMask |= 1 << note;
        judge = perfect ? 2 : 1;
        flash = 6;
        fight.precise();
        if (perfect) fight.addTension(-0.03f);
        // Progress follows the hit fraction but stops at 0.99, so only finishIfDone sets the full
        // 1.
        fight.setProgress(Mth.m_14036_(Integer.bitCount(hit) / (float) count, 0f, 0.99f));
        finishIfDone(fight);
        publish(fight);
    }

    private void miss(Fight fight, int note) {
        missMask |= 1 << note;
        misses++;
        judge = -1;
        flash = 6;
        fight.fumble();
        fight.addTension(fight.tensionGain() * 3f);
        if (misses > allowed) fight.escape("message.velvarix.rhythm_lost");
    }

    private void finishIfDone(Fight fight) {
        // Does nothing once the fight has escaped or been won, so the grade is not rewritten.
        if (fight.escaped() || fight.won()) return;
        for (int i = 0; i < count; i++) if (!resolved(i)) return;
        // The grade weights perfect hits 1, good hits 0.6 and misses 0: 10 notes with 6 perfect
        // and 2 good give (6 + 1.2) / 10 = 0.72.
        int p = Integer.bitCount(perfectMask);
        int g = Integer.bitCount(hit) - p;
        fight.setGrade((p + g * 0.6f) / count);
        fight.setProgress(1f);
    }

    private void publish(Fight fight) {
        // Channel 4 is always written as 0 and channel 21 carries fight.combo(); the other indices
        // follow the CH_ constants, with flash scaled by its starting value of 6.
        fight.setChannel(4, 0f); fight.setChannel(CH_CLOCK, clock);
        fight.setChannel(CH_COUNT, count); fight.setChannel(CH_KINDS, kinds);
        fight.setChannel(CH_GAP, gap0); fight.setChannel(CH_ACCEL, accel);
        fight.setChannel(CH_HALF, half); fight.setChannel(CH_HIT, hit);
        fight.setChannel(CH_PERFECT, perfectMask); fight.setChannel(CH_MISS, missMask);
        fight.setChannel(CH_FLASH, flash / 6f); fight.setChannel(CH_JUDGE, judge);
        fight.setChannel(CH_TRAVEL, travel); fight.setChannel(CH_ALLOWED, allowed);
        fight.setChannel(CH_LEAD, lead); fight.setChannel(CH_MISSES, misses);
        fight.setChannel(21, fight.combo());
    }

    @Override public MinigameType type() { return MinigameType.RHYTHM; }
}
