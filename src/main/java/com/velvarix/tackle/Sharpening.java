package com.velvarix.tackle;

import com.velvarix.economy.Prices;
import com.velvarix.fish.Rarity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Style;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * Спиннинг можно точить камнем, как клинок: каждая ступень ускоряет
 * подмотку, добавляет крепости и удачи, но выше четвёртой неудача
 * отнимает ступень. Сама ступень живёт прямо на удочке
 * (общий тег VelvaRixRig).
 */
public final class Sharpening {
    /**
     * Levels are always read and written clamped to 0..MAX_LEVEL, so callers never see a level
     * outside that range even if the stored tag holds one.
     */
    public static final int MAX_LEVEL = 10;
    /** выше этой ступени неудача отнимает ступень */
    public static final int SAFE_LEVEL = 4;
    private static final String ROOT = "VelvaRixRig";
    private static final String LEVEL = "Sharpening";

    private Sharpening() {}

    public static int level(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A missing tag or missing root compound counts as level 0; nothing is created on read.
        return tag == null || !tag.m_128441_(ROOT)
                ? 0
                : Math.min(MAX_LEVEL, Math.max(0, tag.m_128469_(ROOT).m_128451_(LEVEL)));
    }

    public static void setLevel(ItemStack stack, int level) {
        // This creates the root compound on the stack if absent, so writing level 0 still leaves
        // an empty-looking tag behind.
        stack.m_41698_(ROOT).m_128405_(LEVEL, Math.max(0, Math.min(MAX_LEVEL, level)));
    }

    /** До третьей ступени — наверняка, потом мягко катится вниз. */
    public static float successChance(int currentLevel) {
        // At or above the cap there is no chance; levels above 8 below the cap fall to the default
        // of 0.18.
        if (currentLevel >= MAX_LEVEL) return 0f;
        return switch (currentLevel) {
            case 0, 1, 2 -> 1f;
            case 3 -> 0.85f;
            case 4 -> 0.72f;
            case 5 -> 0.60f;
            case 6 -> 0.48f;
            case 7 -> 0.37f;
            case 8 -> 0.27f;
            default -> 0.18f;
        };
    }

    /** камней за попытку: на один больше текущей ступени */
    public static int stoneCost(int currentLevel) {
        return 1 + currentLevel;
    }

    /**
     * Цена в монетах за попытку: база 240, растёт в 1.85 раза за ступень,
     * итог проходит через Prices.cost.
     */
    public static long coinCost(int currentLevel) {
        // The base grows geometrically: level 0 gives 240, level 1 rounds 444, level 2 rounds 821,
        // before Prices.cost adjusts it.
        return Prices.cost(Math.round(240.0 * Math.pow(1.85, currentLevel)));
    }

    public record Result(boolean success, int from, int to, boolean lostLevel) {}

    /** бросок точки и вся арифметика; камни тратит вызывающий */
    public static Result attempt(ItemStack stack, RandomSource random) {
        int from = level(stack);
        // At the cap nothing is rolled or changed; the caller gets a failed result with from equal
        // to to.
        if (from >= MAX_LEVEL) return new Result(false, from, from, false);
        // A float in [0,1) below 1 always succeeds, so levels 0 to 2 never fail.
        if (random.m_188501_() < successChance(from)) {
            setLevel(stack, from + 1);
            return new Result(true, from, from + 1, false);
        }
        // выше безопасной ступени неудача отнимает ступень
        if (from > SAFE_LEVEL) {
            setLevel(stack, from - 1);
            return new Result(false, from, from - 1, true);
        }
        return new Result(false, from, from, false);
    }

    // ---- последствия, которые читает рыболов ----

    /** скорость подмотки: +7.5% за ступень */
    public static float reelFactor(int level) {
        return 1f + level * 0.075f;
    }

    /** натяжение: 1 − 3.5% за ступень */
    public static float tensionFactor(int level) {
        // At level 10 this gives 0.65; the factor stays positive across the whole clamped range.
        return 1f - level * 0.035f;
    }

    /** окно борьбы: +2.6% за ступень */
    public static float windowFactor(int level) {
        return 1f + level * 0.026f;
    }

    /** крепость: +11% за ступень */
    public static float strengthFactor(int level) {
        return 1f + level * 0.11f;
    }

    /** удача: +0.009 за ступень */
    public static float luck(int level) {
        return level * 0.009f;
    }

    /** ранг остроты в привычной шкале, чтобы ступень подсвечивалась цветом */
    public static Style color(int level) {
        // Rank is shifted by one so level 0 maps to rank 1 rather than 0.
        return Rarity.ofRank(level + 1).color();
    }
}
