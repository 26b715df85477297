package com.velvarix.fishing.minigame;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * A memory-and-speed test. A sequence of 4-9 directions, growing each round,
 * is dealt; the player enters it back before the clock runs out. A wrong
 * arrow or running out of time costs a knot, and too many lost knots lose
 * the fish.
 */
public class KnotMinigame implements Minigame {

    public static final int CH_SEQUENCE = 0;
    public static final int CH_LENGTH = 1;
    public static final int CH_POS = 2;
    public static final int CH_TIME = 3;
    public static final int CH_FLASH = 5;
    public static final int CH_JUDGE = 6;
    public static final int CH_ROUND = 7;
    public static final int CH_ROUNDS = 8;
    public static final int CH_ERRORS = 9;
    public static final int CH_ALLOWED = 10;
    /** Nonzero while a sequence is dealt, the clock running and input open. */
    public static final int CH_ACTIVE = 11;
    /** Total ticks allowed for the current sequence. */
    public static final int CH_TICKS = 12;
    /** The serial the current sequence was dealt under — see onMarkHit. */
    public static final int CH_SERIAL = 13;

    public static final int UP = 0;
    public static final int LEFT = 1;
    public static final int DOWN = 2;
    public static final int RIGHT = 3;
    public static final int MAX_LENGTH = 9;

    /** Ticks of pause before the next sequence is dealt. */
    private static final int GAP = 16;

    private int rounds;
    private int round;
    private int errors;
    /** Knots that may slip before the line goes. */
    private int allowed;
    /** Rounds completed with nothing slipped. */
    private int clean;
    /** A knot slipped during the current sequence. */
    private boolean slipped;

    private int[] sequence = new int[MAX_LENGTH];
    private int length;
    private int pos;

    /** Sequence generation, bumped on every deal. Each press carries the
     *  serial it was keyed under, so presses meant for an earlier sequence
     *  are ignored. */
    private int serial;

    private float perArrow;
    private int total;
    private int left;
    /** Ticks left before the next sequence is dealt. */
    private int gap;
    /** Ticks left to show the "right!"/"lost!" verdict. */
    private int flash;
    /** Last judgment, published for the view. */
    private int judge;

    @Override
    public void start(Fight fight) {
        float d = Mth.m_14036_(fight.difficulty(), 0f, 1f);
        rounds = fight.novice() ? 2 : Math.round(Mth.m_14179_(d, 3f, 5f))
                + (fight.prize() > 0.6f ? 1 : 0);
        allowed = (fight.novice() ? 2 : 1) + fight.spare();
        perArrow = Mth.m_14179_(d, 20f, 13f);
        round = 0;
        gap = GAP;
        fight.setProgress(0f);
        publish(fight);
    }

    private void deal(Fight fight) {
        RandomSource r = fight.random();
        float d = Mth.m_14036_(fight.difficulty(), 0f, 1f);
        // Sequence length grows one arrow per round from 4, plus up to two for difficulty, clamped
        // to 4..MAX_LENGTH; e.g. round 2 at difficulty 0.8 gives 4 + 2 + 2 = 8.
        length = Mth.m_14045_(4 + round + Math.round(d * 2), 4, MAX_LENGTH);
        // Half the time a direction that repeats the previous one is
        // shifted to a different one.
        int last = -1;
        for (int i = 0; i < length; i++) {
            int k = r.m_188503_(4);
            // A repeat is shifted by 1 to 3 steps mod 4, so the shifted arrow never equals the
            // previous one.
            if (k == last && r.m_188499_()) k = (k + 1 + r.m_188503_(3)) % 4;
            sequence[i] = k;
            last = k;
        }
        pos = 0;
        slipped = false;
        // Bumping the serial here invalidates every press still keyed to the sequence just
        // replaced.
        serial++;
        // The clock allows each arrow its share and shrinks 5% per round,
        // never below 9 ticks an arrow.
        total = Math.max(length * 9, Math.round(length * perArrow * (float) Math.pow(0.95, round)));
        left = total;
    }

    @Override
    public void tick(Fight fight, boolean ignored, boolean pressedThisTick) {
        if (flash > 0) flash--;
        if (gap > 0) {
            // The next sequence is dealt on the tick the gap reaches zero, so its clock starts
            // counting on the following tick.
            if (--gap == 0) deal(fight);
            publish(fight);
            return;
        }
        // Running out of time costs a knot and deals a fresh sequence, unless that knot lost the
        // fish.
        if (--left <= 0) {
            mistake(fight);
            if (!fight.escaped()) deal(fight);
        }
        publish(fight);
    }

    /**
     * Move #{@code index} is keyed to the sequence that was shown: every
     * press carries both its arrow and the serial it was made under. If
     * that serial is not the current one, the press predates this sequence
     * and changes nothing.
     */
    @Override
    public void onMarkHit(Fight fight, int index, float hitWindow) {
        // Presses during the gap are dropped rather than judged, since the sequence on record is
        // already finished.
        if (index < 0 || fight.escaped() || gap > 0) return; // no sequence on the table
        // hitWindow carries the serial this press was keyed under.
        if (hitWindow >= 0f && Math.round(hitWindow) != serial) return; // a press from an earlier sequence
        // The index packs cell and arrow as cell * 4 + arrow; e.g. index 13 is cell 3, arrow 1
        // (LEFT).
        int col = (int)(index / 4);
        int arrow = index % 4;
        // Presses for any cell other than the next expected one are ignored without penalty.
        if (col != pos) return; // not the expected cell
        if (arrow != sequence[pos]) {
            // A wrong arrow costs a knot; the sequence must be entered again.
            mistake(fight);
            // Input restarts from the first arrow, but the clock keeps running down.
            pos = 0;
            publish(fight);
            return;
        }
        pos++;
        fight.precise();
        judge = 0;
        if (pos >= length) {
            round++;
            if (!slipped) clean++;
            judge = slipped ? 1 : 2;
            flash = 8;
            // A finished sequence eases the line.
            fight.addTension(-0.05f);
            // Every round cleared brings the fish that much closer.
            fight.setProgress(Mth.m_14036_((float) round / rounds, 0f, 1f));
            if (round >= rounds) {
                // Clean rounds count fully, slipped ones 0.6, diluted by errors.
                fight.setGrade((clean + (round - clean) * 0.6f) / (round + errors));
                fight.setProgress(1f);
            } else {
                // Pause before dealing the next sequence.
                gap = GAP;
            }
        }
        publish(fight);
    }

    @Override
    public void onMarkHit(Fight fight, int index) {
        onMarkHit(fight, index, -1f);
    }

    private void mistake(Fight fight) {
        judge = -1;
        flash = 8;
        slipped = true; // the current round is no longer clean
        fight.fumble();
        // Scaled by the fight's own tension gain.
        fight.addTension(fight.tensionGain() * 6f);
        errors++;
        // Loss comes on the first error beyond the allowance, so exactly allowed errors are
        // survivable.
        if (errors > allowed) fight.escape("message.velvarix.knot_lost");
    }

    private void publish(Fight fight) {
        // Pack the sequence base 4, first arrow in the lowest digit.
        int key = 0;
        // Nine arrows at 2 bits each need 18 bits, which fits exactly in a float's 24-bit
        // mantissa, so the key survives the float channel.
        for (int i = length - 1; i >= 0; i--) key = key * 4 + sequence[i];
        fight.setChannel(Minigame.CH_PHASE, 0f);
        fight.setChannel(CH_SEQUENCE, key);
        // Length reads 0 during the gap so the view hides the old sequence.
        fight.setChannel(CH_LENGTH, gap > 0 ? 0 : length);
        fight.setChannel(CH_POS, pos);
        fight.setChannel(CH_TIME, total <= 0 ? 0f : (float) left / total);
        fight.setChannel(CH_TICKS, total);
        fight.setChannel(CH_FLASH, flash / 8f);
        fight.setChannel(CH_JUDGE, judge);
        fight.setChannel(CH_ROUND, round);
        fight.setChannel(CH_ROUNDS, rounds);
        fight.setChannel(CH_ERRORS, errors);
        fight.setChannel(CH_ALLOWED, allowed);
        fight.setChannel(CH_ACTIVE, gap > 0 ? 0f : 1f);
        fight.setChannel(CH_SERIAL, serial);
        fight.setChannel(CH_COMBO, fight.combo());
    }

    /**
     * Decodes arrow #{@code at} from a sequence packed as in
     * {@link #CH_SEQUENCE}.
     */
    public static int arrow(float bundle, int at) {
        int b = Math.round(bundle);
        // Each division by 4 drops one base-4 digit, leaving arrow at in the lowest digit.
        for (int i = 0; i < at; i++) b /= 4;
        return b % 4;
    }

    @Override
    public MinigameType type() {
        return MinigameType.KNOT;
    }
}
