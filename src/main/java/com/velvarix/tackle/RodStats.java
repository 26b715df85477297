package com.velvarix.tackle;

import com.velvarix.item.FishingRodItem;
import com.velvarix.item.RodTier;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;

/** Effective fishing stats of a rod, from its tier, sharpening, rig and enchantments. */
public record RodStats(
        RodTier tier,
        int sharpening,
        LineType line,
        HookType hook,
        BaitType bait,
        float reelSpeed,
        float tensionGain,
        float window,
        float lineStrength,
        float luck,
        float weightBias,
        int qualityBonus,
        float treasureBonus,
        float biteFactor,
        FeederType feeder
) {

    /**
     * Returns null for anything that is not a fishing rod.
     */
    public static RodStats of(ItemStack stack) {
        return stack.m_41720_() instanceof FishingRodItem rod ? of(stack, rod.tier()) : null;
    }

    public static RodStats of(ItemStack stack, RodTier tier) {
        int level = Sharpening.level(stack);
        LineType line = Rig.line(stack);
        HookType hook = Rig.hook(stack);
        BaitType bait = Rig.bait(stack);
        FeederType feeder = Rig.feeder(stack);

        float reel = tier.reelSpeed() * Sharpening.reelFactor(level);
        float tension = tier.tensionGain() * Sharpening.tensionFactor(level) * line.tensionFactor();
        // The catch window is kept between 0.05 and 0.65 whatever the sharpening and hook.
        float window = Mth.m_14036_(tier.catchZone() * Sharpening.windowFactor(level) * hook.windowFactor(), 0.05F, 0.65F);

        // Base strength grows with the tier rank, then sharpening and line scale it.
        float capacity = (6.0F + (tier.rank() - 1) * 7.5F) * Sharpening.strengthFactor(level) * line.strength();

        // Luck of the Sea and Lure enchantment levels.
        int sea = EnchantmentHelper.m_44843_(Enchantments.f_44953_, stack);
        int lure = EnchantmentHelper.m_44843_(Enchantments.f_44954_, stack);
        // Each Luck of the Sea level adds 0.03.
        float luck = tier.luck() + Sharpening.luck(level) + bait.luck() + 0.03F * sea;
        float bigFishBias = tier.weightBias() + hook.bigFishBias() + bait.sizeBias();
        int quality = tier.qualityBonus() + hook.qualityBonus();

        // Each Lure level raises the factor by 8%; the result is later kept within 0.25 to 2.0.
        float biteFactor = bait.biteFactor() * (1.0F - line.stealth()) * feeder.biteFactor() * (1.0F + 0.08F * lure);

        return new RodStats(tier, level, line, hook, bait, reel, tension, window,
                capacity, luck, bigFishBias, quality, tier.treasureBonus(),
                Mth.m_14036_(biteFactor, 0.25F, 2.0F), feeder);
    }

    /** Fish strain relative to line strength; above 1 the fish may escape. */
    public float strainRatio(float fishStrain) {
        if (lineStrength <= 0.0F) {
            return 2.0F; // no line strength
        }
        // The ratio never drops below 0.35, so a very light fish still reads as some strain.
        return Math.max(0.35F, fishStrain / lineStrength);
    }

    /** Chance the fish breaks free under overstrain, reduced by the hook's hold. */
    public float escapeChance(float fishStrain) {
        float over = strainRatio(fishStrain) - 1.0F;
        if (over <= 0.0F) {
            return 0.0F;
        }
        // Risk grows 0.16 per unit of overstrain and stops at 0.55; a hold of at most 1 leaves it
        // undivided.
        float risk = Mth.m_14036_(over * 0.16F, 0.0F, 0.55F);
        return risk / Math.max(1.0F, hook.hold());
    }

    /** True when both a line and a hook are fitted. */
    public boolean rigged() {
        return line != LineType.NONE && hook != HookType.NONE;
    }
}
