/*
 * Runs a timing round in waves. tick counts down a gap, starts a wave, then grows value by
 * 1/waveTicks per tick until the wave is touched or passes its late limit. onMarkHit judges a
 * touch by how close the judged value is to 1, using perfect and good as the allowed distances.
 * Each hit shortens the following waves and each miss lengthens them; the round is won at needed
 * hits and lost when errors exceed allowed.
 */
package com.velvarix.fishing.minigame;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * Cada onda cresce até o alvo; o toque vale quando a onda está perto do topo. Acertos aceleram
 * as ondas seguintes e erros as desaceleram.
 */
public class WavesMinigame implements Minigame {
    public static final int CH_KIND = 0;
    public static final int CH_VALUE = 1;
    public static final int CH_GOOD = 2;
    public static final int CH_PERFECT = 3;
    public static final int CH_FLASH = 5;
    public static final int CH_JUDGE = 6;
    public static final int CH_HITS = 7;
    public static final int CH_NEEDED = 8;
    public static final int CH_ERRORS = 9;
    public static final int CH_ALLOWED = 10;
    public static final int CH_ACTIVE = 11;
    public static final int CH_WAVE = 12;
    public static final int CH_MILESTONES = 13;
    public static final int CH_TICKS = 14;

    public static final int OUT = 0;
    public static final int IN = 1;
    private static final int GAP = 8;
    private static final float SPEED_UP = 0.965f;
    private static final float MIN_TICKS = 10f;

    /**
     * clean counts perfect hits only, while hits counts both perfect and good ones.
     */
    private int needed, hits, clean, errors, allowed, flash, judge, wave, kind;
    private float waveTicks, age, value;
    private int gap;
    private boolean struck;
    private float perfect, good;
    private static final float GRACE_TICKS = 6f;
    /**
     * Wave values from earlier ticks, newest first, cleared at each new wave and passed to
     * Minigame.judged.
     */
    private final float[] recent = new float[16];
    private int remembered;

    @Override
    public void start(Fight fight) {
        float d = Mth.m_14036_(fight.difficulty(), 0f, 1f);
        needed = fight.novice() ? 5 : Math.round(Mth.m_14179_(d, 8f, 13f));
        allowed = (fight.novice() ? 3 : 1) + fight.spare();
        waveTicks = Mth.m_14179_(d, 27f, 17f);
        // good is 2.4 times perfect, so perfect 0.05 gives good 0.12.
        perfect = Mth.m_14036_(fight.window() * 0.2f + 0.04f, 0.045f, 0.09f);
        good = perfect * 2.4f;
        // The first wave waits 14 ticks, while later gaps last GAP ticks.
        gap = 14;
        kind = fight.random().m_188499_() ? OUT : IN;
        fight.setProgress(0f);
        publish(fight);
    }

    @Override
    public void tick(Fight fight, boolean holding, boolean pressEdge) {
        if (flash > 0) flash--;
        if (gap > 0) {
            gap--; value = 0f;
            // value stays 0 through the gap; the wave starts on the tick gap reaches 0 and grows
            // from the next tick.
            if (gap == 0) beginWave(fight.random());
            publish(fight); return;
        }
        System.arraycopy(recent, 0, recent, 1, recent.length - 1);
        recent[0] = value;
        if (remembered < recent.length) remembered++;
        age++;
        value = age / waveTicks;
        // Late limit: with waveTicks 20 and good 0.12, the wave ends once age exceeds 20 + 2.4 + 6
        // = 28.4, at age 29, and it counts a miss if it was never touched.
        if (age - waveTicks > good * waveTicks + GRACE_TICKS) { if (!struck) miss(fight); endWave(); }
        publish(fight);
    }

    private void beginWave(RandomSource r) {
        wave++; age = 0f; value = 0f; struck = false; remembered = 0;
        // 65% of waves switch between OUT and IN.
        if (r.m_188501_() < 0.65f) kind = kind == OUT ? IN : OUT;
    }

    private void endWave() { gap = GAP; value = 0f; }

    @Override public void onMarkHit(Fight fight, int markIndex) { onMarkHit(fight, markIndex, -1f); }

    @Override
    public void onMarkHit(Fight fight, int markIndex, float normalizedX) {
        if (markIndex < 0 || fight.escaped()) return;
        if (gap > 0 || struck) {
            // Touches in the last ticks of a gap, with gap below GRACE_TICKS, count as slips;
            // earlier gap touches and repeat touches on a struck wave are ignored.
            if (gap > 0 && gap < GRACE_TICKS) {
                // Toque antecipado pouco antes da próxima onda conta como deslize.
                fight.fumble(); judge = -2; flash = 5; publish(fight);
            }
            return;
        }
        float x = Minigame.judged(recent, remembered, value, normalizedX);
        if (x < 0.45f) return; // ignora toques cedo demais na onda
        struck = true;
        // Distance from the top decides the result: within perfect is exact, within good is a hit,
        // and beyond good is a miss. Either way the wave ends.
        float distance = Math.abs(x - 1f);
        if (distance <= good) {
            boolean exact = distance <= perfect;
            judge = exact ? 2 : 1; flash = 8; hits++;
            if (exact) clean++;
            fight.precise();
            if (exact) fight.addTension(-0.04f);
            waveTicks = Math.max(MIN_TICKS, waveTicks * SPEED_UP);
            fight.setProgress(Mth.m_14036_(hits / (float) needed, 0f, 1f));
            // The grade weights exact hits 1 and other hits 0.6 over all hits plus errors, so 5
            // exact out of 8 hits with 1 error gives (5 + 1.8) / 9 = 0.756.
            if (hits >= needed) { fight.setGrade((clean + (hits - clean) * 0.6f) / (hits + errors)); fight.setProgress(1f); }
        } else miss(fight);
        endWave(); publish(fight);
    }

    private void miss(Fight fight) {
        judge = -1; flash = 8; fight.fumble();
        fight.addTension(fight.tensionGain() * 5f);
        // A miss takes back half of one hit's worth of progress.
        fight.setProgress(Math.max(0f, fight.progress() - 0.5f / needed));
        if (++errors > allowed) fight.escape("message.velvarix.waves_lost");
        // Undoes two hit speed-ups, up to 36 ticks, so 20 ticks become about 21.48.
        waveTicks = Math.min(waveTicks / SPEED_UP / SPEED_UP, 36f);
    }

    private void publish(Fight fight) {
        fight.setChannel(4, 0f);
        fight.setChannel(CH_KIND, kind); fight.setChannel(CH_VALUE, value);
        fight.setChannel(CH_GOOD, good); fight.setChannel(CH_PERFECT, perfect);
        fight.setChannel(CH_FLASH, flash / 8f); fight.setChannel(CH_JUDGE, judge);
        fight.setChannel(CH_HITS, hits); fight.setChannel(CH_NEEDED, needed);
        fight.setChannel(CH_ERRORS, errors); fight.setChannel(CH_ALLOWED, allowed);
        fight.setChannel(CH_ACTIVE, gap > 0 ? 0f : 1f);
        fight.setChannel(CH_WAVE, wave); fight.setChannel(CH_MILESTONES, fight.milestones());
        fight.setChannel(CH_TICKS, waveTicks);
        fight.setChannel(21, fight.combo());
    }

    @Override public MinigameType type() { return MinigameType.WAVES; }
}
