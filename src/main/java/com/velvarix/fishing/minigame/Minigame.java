package com.velvarix.fishing.minigame;

/**
 * One pluggable way to land a hooked fish. A minigame drives the
 * {@link Fight} each tick and reports its state through channels.
 */
public interface Minigame {

    /** Phase channel; the minigames here publish 0 on it. */
    int CH_PHASE = 4;
    /** Channel carrying the fight's combo count. */
    int CH_COMBO = 21;

    /**
     * Called once when the fight begins.
     *
     * @param fight the fight's shared state and RNG
     */
    void start(Fight fight);

    /**
     * Called once per tick while the hook is set.
     *
     * @param fight          the fight's shared state
     * @param holding        the reel/charge input is down this tick
     * @param clickedThisTick the input was pressed (one-shot) this tick
     */
    void tick(Fight fight, boolean holding, boolean clickedThisTick);

    /**
     * A press against mark #{@code index}. {@code windowS} is the value the
     * client saw when the press was made, or negative when there is none.
     */
    default void onMarkHit(Fight fight, int index, float windowS) {
        onMarkHit(fight, index);
    }

    default void onMarkHit(Fight fight, int index) {}

    /**
     * Places a value the client saw against the recorded history.
     *
     * Returns {@code seen} if it lies between two consecutive recorded
     * values (with a small slop), otherwise the closest recorded value if
     * it is within 0.03, otherwise {@code current}. A negative {@code seen}
     * means no echo; negative history entries are skipped.
     */
    static float judged(float[] history, int size, float current, float seen) {
        // With no echo the live value is used as is.
        if (seen < 0) return current;
        int closest = -1;
        float best = Math.abs(seen - current);
        // Starting prev at current also accepts a value between the live value and the newest
        // history entry.
        float prev = current;
        for (int i = 0; i < size; i++) {
            float phase = history[i];
            if (phase < 0) continue; // a sentinel, not a recorded value
            // The 0.012 slop lets an echo that falls just past either end of a recorded step still
            // count as inside it.
            if (prev >= 0 && seen >= Math.min(prev, phase) - 0.012f
                        && seen <= Math.max(prev, phase) + 0.012f) return seen;
            float e = Math.abs(seen - phase);
            if (e < best) { best = e; closest = i; }
            prev = phase;
        }
        // Only a nearby recorded value replaces current; further misses fall back to the live
        // value.
        if (closest >= 0 && best <= 0.03f) return history[closest];
        return current;
    }

    default void onAim(Fight fight, float position) {}

    MinigameType type();

    static Minigame of(MinigameType type) {
        return switch (type) {
            case CIRCLES -> new CircleMinigame();
            case SURGE -> new SurgeMinigame();
            case REEL -> new ReelMinigame();
            case PULSE -> new PulseMinigame();
            case FIGHT -> new FightMinigame();
            case HOOKSET -> new HooksetMinigame();
            case RHYTHM -> new RhythmMinigame();
            case WAVES -> new WavesMinigame();
            case KNOT -> new KnotMinigame();
            case TRACK -> new TrackMinigame();
        };
    }
}
