/*
 * Simulates a fish that steers toward randomly chosen targets and sometimes dashes to the far
 * side, while onAim sets the player's aim. Each tick, progress rises while the fish is within
 * width of the aim and otherwise falls 1.4 times as fast. A run of outLimit ticks outside counts
 * as an error, and errors beyond allowed make the fish escape.
 */
package com.velvarix.fishing.minigame;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * O peixe nada por conta própria, com arrancadas ocasionais; a mira precisa ficar sobre ele
 * para encher a barra.
 */
public class TrackMinigame implements Minigame {
    public static final int CH_FISH = 0;
    public static final int CH_AIM = 1;
    public static final int CH_WIDTH = 2;
    public static final int CH_VELOCITY = 3;
    public static final int CH_FLASH = 5;
    public static final int CH_JUDGE = 6;
    public static final int CH_OUT = 7;
    public static final int CH_INSIDE = 8;
    public static final int CH_ERRORS = 9;
    public static final int CH_ALLOWED = 10;
    public static final int CH_DASH = 11;

    private float fish = 0.5f, velocity, target = 0.5f, aim = 0.5f;
    private float width, speed, gain, loss;
    private int outLimit, out, errors, allowed, dash, untilTurn;
    private int inside, ticks, flash, judge;

    @Override
    public void start(Fight fight) {
        float d = Mth.m_14036_(fight.difficulty(), 0f, 1f);
        width = Mth.m_14036_(fight.window() * 0.35f + Mth.m_14179_(d, 0.10f, 0.06f), 0.06f, 0.18f);
        speed = Mth.m_14179_(d, 0.01f, 0.02f);
        gain = 1f / Mth.m_14179_(d, 110f, 190f);
        loss = gain * 1.4f;
        outLimit = Math.round(Mth.m_14179_(d, 34f, 22f));
        allowed = (fight.novice() ? 3 : 1) + fight.spare();
        fight.setProgress(0.15f);
        publish(fight);
    }

    @Override
    public void tick(Fight fight, boolean holding, boolean pressEdge) {
        RandomSource r = fight.random();
        if (flash > 0) flash--;
        ticks++;
        // When untilTurn runs out, a new target and delay are drawn. A dash aims the fish at the
        // half opposite its current position and moves it at 3.2 times speed for 12 ticks.
        if (--untilTurn <= 0) {
            target = 0.08f + r.m_188501_() * 0.84f;
            untilTurn = 16 + r.m_188503_(30);
            if (r.m_188501_() < 0.22f + fight.difficulty() * 0.2f) {
                dash = 12;
                target = fish < 0.5f ? 0.75f + r.m_188501_() * 0.2f : 0.05f + r.m_188501_() * 0.2f;
            }
        }
        float actual = dash > 0 ? speed * 3.2f : speed;
        if (dash > 0) dash--;
        // The steering step is 18% of the distance to target, capped by the current speed.
        // Velocity blends 70% of its old value with 30% of the step plus noise, and the fish is
        // held between 0.03 and 0.97.
        float desired = Mth.m_14036_((target - fish) * 0.18f, -actual, actual);
        velocity = velocity * 0.7f + desired * 0.3f + (r.m_188501_() - 0.5f) * speed * 0.25f;
        fish = Mth.m_14036_(fish + velocity, 0.03f, 0.97f);

        // width is the allowed distance on each side of the aim, so the catching span is twice
        // width.
        boolean in = Math.abs(fish - aim) <= width;
        if (in) {
            inside++; out = 0;
            fight.addProgress(gain); fight.addTension(-0.01f);
            // inside counts every tick spent in, not a streak, so precise fires on every 20th such
            // tick overall.
            if (inside % 20 == 0) fight.precise();
        } else {
            out++; fight.addProgress(-loss); fight.addTension(fight.tensionGain() * 0.6f);
            // fumble fires once per stretch outside, because out resets whenever the fish is back
            // in or an error is counted.
            if (out == 1) fight.fumble();
            if (out >= outLimit) {
                out = 0; judge = -1; flash = 8;
                if (++errors > allowed) fight.escape("message.velvarix.track_lost");
            }
        }
        // The grade is the share of all ticks spent inside, so 300 of 400 gives 0.75.
        if (fight.won()) fight.setGrade(inside / (float) Math.max(1, ticks));
        publish(fight);
    }

    @Override public void onAim(Fight fight, float normalizedX) { aim = Mth.m_14036_(normalizedX, 0f, 1f); }

    private void publish(Fight fight) {
        fight.setChannel(4, 0f); fight.setChannel(CH_FISH, fish);
        fight.setChannel(CH_AIM, aim); fight.setChannel(CH_WIDTH, width);
        fight.setChannel(CH_VELOCITY, velocity); fight.setChannel(CH_FLASH, flash / 8f);
        fight.setChannel(CH_JUDGE, judge); fight.setChannel(CH_OUT, out / (float) Math.max(1, outLimit));
        fight.setChannel(CH_INSIDE, Math.abs(fish - aim) <= width ? 1f : 0f);
        fight.setChannel(CH_ERRORS, errors); fight.setChannel(CH_ALLOWED, allowed);
        fight.setChannel(CH_DASH, dash > 0 ? 1f : 0f);
        fight.setChannel(21, fight.combo());
    }

    @Override public MinigameType type() { return MinigameType.TRACK; }
}
