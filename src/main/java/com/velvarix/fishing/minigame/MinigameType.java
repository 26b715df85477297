package com.velvarix.fishing.minigame;

import com.mojang.serialization.Codec;

import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

/**
 * The minigames a hooked fish can be fought with.
 */
public enum MinigameType implements StringRepresentable {
    CIRCLES("circles"),
    SURGE("surge"),
    REEL("reel"),
    PULSE("pulse"),
    FIGHT("fight"),
    HOOKSET("hookset"),
    RHYTHM("rhythm"),
    WAVES("waves"),
    KNOT("knot"),
    TRACK("track");

    /** The arcade minigames {@link #pick} draws from. */
    public static final MinigameType[] ARCADE = {
        HOOKSET, RHYTHM, WAVES, KNOT, TRACK
    };

    public static final Codec<MinigameType> CODEC = StringRepresentable.m_216439_(MinigameType::values);

    private final String name;

    MinigameType(String name) {
        this.name = name;
    }

    @Override
    public String m_7912_() {
        return name;
    }

    /** Lang key for this minigame's display name. */
    public String translationKey() {
        return "fight.velvarix." + name;
    }

    /** Lang key for its one-line "how to play" blurb. */
    public String descriptionKey() {
        return "fight.velvarix." + name + ".desc";
    }

    /**
     * Pick the minigame for a catch. Very heavy or top-tier fish always get
     * {@link #FIGHT}; heavy ones get it half the time; the rest draw an
     * arcade minigame.
     *
     * @param prizeMaxKg  the fish's weight
     * @param tierOrdinal the catch's tier ordinal
     * @param last        the previous catch's minigame, avoided if possible
     * @param rng         the fishing RNG
     */
    public static MinigameType pick(float prizeMaxKg, int tierOrdinal,
                                    MinigameType last, RandomSource rng) {
        // The FIGHT rules come before the reroll, so a heavy fish gets FIGHT even right after a
        // FIGHT catch.
        if (tierOrdinal >= 5 || prizeMaxKg >= 40f) return FIGHT;
        if (prizeMaxKg >= 14f && rng.m_188501_() < 0.5f) return FIGHT;
        // Draw an arcade minigame, rerolling a repeat of the last one up to 8 times.
        int guard = 0;
        MinigameType pick;
        do { pick = ARCADE[rng.m_188503_(ARCADE.length)]; }
        while (pick == last && ++guard < 8);
        return pick;
    }

    /**
     * The default minigame for a catch, by weight, difficulty and tier.
     *
     * @param prizeMaxKg  the fish's maximum weight
     * @param difficulty  0..1
     * @param tierOrdinal the catch's tier ordinal
     */
    public static MinigameType defaultFor(float prizeMaxKg, float difficulty, int tierOrdinal) {
        // Checks run from heaviest or highest tier down; the first match wins.
        if (tierOrdinal >= 4 || prizeMaxKg >= 40f) return REEL;
        if (tierOrdinal >= 2) return SURGE;
        if (prizeMaxKg >= 14f) return SURGE;
        if (tierOrdinal >= 1)    return PULSE;
        // Only tier-0 fish under 14 kg reach this line; difficulty alone picks between PULSE and
        // CIRCLES.
        return difficulty >= 0.72f ? PULSE : CIRCLES;
    }

}
