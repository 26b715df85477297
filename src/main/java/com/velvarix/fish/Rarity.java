package com.velvarix.fish;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.StringRepresentable;

/**
 * The six grades. The difficulty bonus rises, the weight factor shrinks and the value factor
 * grows as one goes up.
 */
public enum Rarity implements StringRepresentable {
    COMMON("common", ChatFormatting.GRAY, 0xB6C4CC, 1.0f, 1.0f),
    UNCOMMON("uncommon", ChatFormatting.GREEN, 0x6BD16B, 1.0f, 1.6f),
    RARE("rare", ChatFormatting.AQUA, 0x4FC3F7, 0.72f, 2.4f),
    EPIC("epic", ChatFormatting.LIGHT_PURPLE, 0xB47CF0, 0.50f, 3.4f),
    LEGENDARY("legendary", ChatFormatting.GOLD, 0xFFB338, 0.22f, 6.0f),
    MYTHIC("mythic", ChatFormatting.RED, 0xFF4D6D, 0.09f, 9.0f);

    /**
     * The codec reads and writes each grade by its lowercase name.
     */
    public static final Codec<Rarity> CODEC = StringRepresentable.m_216439_(Rarity::values);

    private final String name;
    private final ChatFormatting color;
    private final int tint;
    private final Style style;
    private final float weightFactor;
    private final float valueFactor;

    Rarity(String name, ChatFormatting color, int tint, float weightFactor, float valueFactor) {
        this.name = name;
        this.color = color;
        this.tint = tint;
        this.style = Style.f_131099_.m_131148_(TextColor.m_131266_(tint));
        this.weightFactor = weightFactor;
        this.valueFactor = valueFactor;
    }

    public static Rarity byName(String name) {
        // Matching ignores case; any unknown name falls back to common.
        for (Rarity r : values()) if (r.name.equals(name.toLowerCase(Locale.ROOT))) return r;
        return COMMON;
    }

    @Override public String m_7912_() { return name; }
    public Style color() { return style; }
    public ChatFormatting chatColor() { return color; }

    /** Maps a step out of a number of steps evenly onto the six grades. */
    public static Rarity ofStep(int step, int steps) {
        if (steps <= 1) return COMMON;
        // Step is clamped to 0..steps-1, then spread over indices 0..5; with 4 steps, step 1 maps
        // to round(1.67) = 2, rare.
        final int idx = Math.round(Math.max(0, Math.min(steps - 1, step)) * 5f / (steps - 1));
        // The second clamp keeps the index in range even if rounding reaches an edge.
        return values()[Math.max(0, Math.min(5, idx))];
    }

    /**
     * The rarity for a rank: two ranks per grade starting at rank 1, clamped to common..mythic.
     */
    public static Rarity ofRank(int rank) {
        // Ranks 1-2 are common, 3-4 uncommon, up to 11 and beyond as mythic; rank 0 or below also
        // gives common because integer division truncates toward zero.
        return values()[Math.max(0, Math.min(5, (rank - 1) / 2))];
    }

    public int tint() { return tint; }
    public float weightFactor() { return weightFactor; }
    public float valueFactor() { return valueFactor; }

    /**
     * Legendary and mythic get fixed, higher weights; the other grades use their value factor.
     */
    public float prestige() {
        // Legendary and mythic use 8 and 14 here instead of their value factors of 6 and 9.
        return this == LEGENDARY ? 8f : this == MYTHIC ? 14f : valueFactor;
    }

    public String translationKey() { return "rarity.velvarix." + name; }

    public float difficultyBonus() {
        return switch (this) {
            case COMMON -> 0f;
            case UNCOMMON -> 0.06f;
            case RARE -> 0.14f;
            case EPIC -> 0.25f;
            case LEGENDARY -> 0.40f;
            case MYTHIC -> 0.60f;
        };
    }
}
