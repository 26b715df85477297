package com.velvarix.fishing.minigame;

import com.velvarix.fish.FishSpecies;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * The shared state of one struggle, whatever game is playing it. A minigame reads and writes
 * progress and tension and keeps whatever else it needs in the channels or inside itself.
 */
public final class Fight {
    /** Number of per-minigame scratch channels. */
    public static final int CHANNELS = 24;

    private final FishSpecies species;
    private final float weight;
    private final RandomSource random;

    /**
     * A fight starts partly won at 0.32; a minigame may overwrite this, as CircleMinigame sets 0.
     */
    private float progress = 0.32F;
    private float tension;
    private final float[] channels = new float[CHANNELS];
    private boolean escaped;

    /** Translation key for why it ended, when one was given. Null otherwise. */
    private String reason;

    /** How hard the species fights. */
    private float difficulty;

    /** How fast the bar climbs while the fisher pulls. */
    private float reelSpeed;

    /*
     * Set through configure(); minigames multiply these in.
     */
    /** Tension added per tick of strain. */
    private float tensionGain;

    /** Scales the catch band and timing windows. */
    private float window;

    /** Multiplier applied to tension gains when above 1. */
    private float strainRatio = 1.0F;

    /** Per-tick chance of the fish getting off. */
    private float escapeChance;

    /*
     * Rarity and quality folded into a single 0..1 value.
     */
    private float prize;

    public Fight(FishSpecies species, float weight, RandomSource random) {
        this.species = species;
        this.weight = weight;
        this.random = random;
    }

    public FishSpecies species() {
        return species;
    }

    public float weight() {
        return weight;
    }

    public RandomSource random() {
        return random;
    }

    public float difficulty() {
        return difficulty;
    }

    public float reelSpeed() {
        return reelSpeed;
    }

    public float tensionGain() {
        return tensionGain;
    }

    public float window() {
        return window;
    }

    public float strainRatio() {
        return strainRatio;
    }

    public float escapeChance() {
        return escapeChance;
    }

    public float prize() {
        return prize;
    }

    /** Rarity and quality combined as one 0..1 value. */
    public void setPrize(int rarityOrdinal, int quality) {
        // Ordinal 5 and above count as full rarity; quality is on a 0..100 scale. Ordinal 2 with
        // quality 50 gives 0.26 + 0.175 = 0.435.
        float r = Mth.m_14036_(rarityOrdinal / 5.0F, 0.0F, 1.0F);
        float q = Mth.m_14036_(quality / 100.0F, 0.0F, 1.0F);
        prize = Mth.m_14036_(r * 0.65F + q * 0.35F, 0.0F, 1.0F);
    }

    /**
     * The values are stored as given, with no clamping.
     */
    public void configure(float difficulty, float reelSpeed, float tensionGain, float window, float strainRatio, float escapeChance) {
        this.difficulty = difficulty;
        this.reelSpeed = reelSpeed;
        this.tensionGain = tensionGain;
        this.window = window;
        this.strainRatio = strainRatio;
        this.escapeChance = escapeChance;
    }

    public float progress() {
        return progress;
    }

    /** 0 = slack, 1 = about to snap. */
    public float tension() {
        return tension;
    }

    public void addProgress(float delta) {
        progress = Mth.m_14036_(progress + delta, 0.0F, 1.0F);
    }

    public void setProgress(float value) {
        progress = Mth.m_14036_(value, 0.0F, 1.0F);
    }

    /** Positive tightens the line; negative gives line. */
    public void addTension(float delta) {
        // Only tightening is scaled by the strain ratio; loosening is applied as is.
        float scaled = delta > 0.0F ? delta * Math.max(1.0F, strainRatio) : delta;
        // Tension above 1 after scaling is clamped, and lost() then reports the fight as lost.
        tension = Mth.m_14036_(tension + scaled, 0.0F, 1.0F);
    }

    /** Per-minigame scratch state, addressed by index so two games don't need a subclass each. */
    public float channel(int index) {
        // No bounds check; an index outside 0 to CHANNELS-1 throws.
        return channels[index];
    }

    public void setChannel(int index, float value) {
        channels[index] = value;
    }

    /** The whole scratch array. */
    public float[] channels() {
        // The live array, not a copy: writes through it change the fight.
        return channels;
    }

    public boolean escaped() {
        return escaped;
    }

    /**
     * Leaves reason unchanged, so an earlier reason still shows.
     */
    public void escape() {
        escaped = true;
    }

    /** Escape for a specific reason, so the player is told *why* instead of a generic message. */
    public void escape(String reasonKey) {
        escaped = true;
        this.reason = reasonKey;
    }

    /**
     * Rolls the per-tick escape chance; escapes and returns true if it hits.
     */
    public boolean rollEscape() {
        if (escapeChance <= 0.0F) return false;
        // A chance of 1 or more escapes on every roll.
        if (random.m_188501_() >= escapeChance) return false;
        escape();
        return true;
    }

    /*
     * Running form, written by whichever minigame is playing.
     */
    private final List<Integer> reached = new ArrayList<>();

    private float grade = -1.0F;

    private int combo;

    /** Every this many precise beats in a row, a milestone is recorded. */
    public static final int COMBO_STEP = 10;
    private int mistakes;

    private boolean novice;
    private float learning;
    private int spare;

    /** Current run of precise beats. */
    public int combo() {
        return combo;
    }

    public void setCombo(int value) {
        // Negative values are stored as 0.
        combo = Math.max(0, value);
    }

    public void precise() {
        combo++;
        // At 10, 20, 30 and so on the combo length is recorded, so a single run can reach several
        // milestones.
        if (combo % COMBO_STEP == 0) reached.add(combo);
    }

    public void fumble() {
        combo = 0;
        // A fumble resets the run but keeps the milestones already reached.
        mistakes++;
    }

    public int mistakes() {
        return mistakes;
    }

    /** How many combo milestones were reached. */
    public int milestones() {
        return reached.size();
    }

    public List<Integer> reached() {
        // The live list is returned.
        return reached;
    }

    /** Performance, or negative when the game doesn't grade one. */
    public float grade() {
        return grade;
    }

    public void setGrade(float value) {
        // Clamping means a negative value can't be restored once set; it becomes 0.
        grade = Mth.m_14036_(value, 0.0F, 1.0F);
    }

    /*
     * A 0..1 learning value.
     */
    public float learning() {
        return learning;
    }

    public void setLearning(float value) {
        learning = Mth.m_14036_(value, 0.0F, 1.0F);
    }

    public int spare() {
        return spare;
    }

    public void setSpare(int value) {
        spare = Math.max(0, value);
    }

    /** Whether this fight is flagged as a novice one. Not used by the fight itself. */
    public boolean novice() {
        return novice;
    }

    public void setNovice(boolean value) {
        novice = value;
    }

    public boolean won() {
        return progress >= 1.0F;
    }

    public boolean lost() {
        return escaped || tension >= 1.0F;
    }

    /** Translation key explaining the most recent failure. */
    public String failureKey() {
        // A snapped line is reported first, ahead of any reason given; with no failure at all the
        // slipped-away key is returned.
        if (tension >= 1.0F) return "message.velvarix.line_snapped";
        if (reason != null) return reason;
        if (escaped) return "message.velvarix.threw_the_hook";
        return "message.velvarix.slipped_away";
    }
}
