package com.velvarix.progression;

import com.velvarix.capability.PlayerProgress;
import com.velvarix.fish.Rarity;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

/**
 * Per-species mastery ranks. Ranked by how many of that species a player has caught,
 * tinted like the {@link Rarity} tiers.
 *
 * <p>A rank is a standing bonus on that one species: value, size and quality.
 */
public enum Mastery {
    /**
     * Thresholds must rise strictly in declaration order: of() keeps the last rank met while
     * scanning in order, and toward() measures the gap to the next constant.
     */
    UNKNOWN(0),
    FAMILIAR(5),
    PRACTISED(20),
    SKILLED(60),
    EXPERT(175),
    AUTHORITY(500);

    private final int needed;

    Mastery(int needed) {
        this.needed = needed;
    }

    /** The catch count this rank is awarded at. */
    public int needed() {
        return needed;
    }

    /** Numeric rank, 0..5. Drives the bonus curves. */
    public int rank() {
        // The rank is the declaration position, so reordering or inserting a constant shifts every
        // bonus below.
        return ordinal();
    }

    public String translationKey() {
        return "mastery.velvarix." + name().toLowerCase(java.util.Locale.ROOT);
    }

    public ChatFormatting colour() {
        return switch (this) {
            case UNKNOWN -> ChatFormatting.DARK_GRAY;
            case FAMILIAR -> ChatFormatting.GRAY;
            case PRACTISED -> ChatFormatting.GREEN;
            case SKILLED -> ChatFormatting.AQUA;
            case EXPERT -> ChatFormatting.LIGHT_PURPLE;
            case AUTHORITY -> ChatFormatting.GOLD;
        };
    }

    /**
     * A display tint for the collection card: grey when unranked, otherwise the tint of
     * the rarity one step below this rank.
     */
    public int tint() {
        if (this == UNKNOWN) return 0x5E6B75;
        // Rank n takes rarity n - 1, so FAMILIAR gets the first rarity tint and AUTHORITY the
        // fifth; the min(5) only bounds the index.
        return com.velvarix.fish.Rarity.values()[Math.min(5, ordinal() - 1)].tint();
    }

    /** Highest rank reached for a given catch count. */
    public static Mastery of(int catches) {
        // Catch counts below zero fall through to UNKNOWN, since its threshold is 0.
        Mastery best = UNKNOWN;
        // No early exit: for 60 catches FAMILIAR, PRACTISED and SKILLED all match and the last
        // one, SKILLED, wins.
        for (Mastery m : RANKS) {
            if (catches >= m.needed) best = m;
        }
        return best;
    }

    /** Rank for a species, reading the player's register. A null progress is unranked. */
    public static Mastery of(PlayerProgress progress, ResourceLocation species) {
        return progress == null ? UNKNOWN : of(progress.catchCount(species));
    }

    /** The next rank up, or null once at {@link #AUTHORITY}. */
    public Mastery next() {
        // Relies on ranks being in ascending order, as of() does.
        return this == AUTHORITY ? null : RANKS[ordinal() + 1];
    }

    /**
     * Progress from this rank toward the next, in [0, 1]. Reads 1 once at the top.
     */
    public static float toward(int catches) {
        Mastery here = of(catches);
        Mastery up = here.next();
        if (up == null) return 1f;
        int span = up.needed - here.needed;
        // Guards a division by zero if two adjacent thresholds were ever equal.
        if (span <= 0) return 1f;
        // Worked example: 40 catches sit at PRACTISED (20) toward SKILLED (60), so (40 - 20) / 40
        // = 0.5.
        return Math.min(1f, (catches - here.needed) / (float) span);
    }

    /**
     * Cached once because values() returns a fresh array on every call.
     */
    private static final Mastery[] RANKS = values();

    // ----- effect bonuses --------------------------------------------------

    /** Market bonus: 0.06 per rank, up to 0.30 at {@link #AUTHORITY}. */
    public static float valueBonus(PlayerProgress progress, ResourceLocation species) {
        // Worked example: SKILLED is rank 3, so 3 × 0.06 = 0.18.
        return of(progress, species).rank() * 0.06f;
    }

    /** Size cap bonus: 0.03 per rank, up to 0.15 at {@link #AUTHORITY}. */
    public static float sizeBonus(PlayerProgress progress, ResourceLocation species) {
        return of(progress, species).rank() * 0.03f;
    }

    /** Quality nudge: +3 per rank to the roll. */
    public static int qualityBonus(PlayerProgress progress, ResourceLocation species) {
        return of(progress, species).rank() * 3;
    }
}
