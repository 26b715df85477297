// Stand-in for the host: a drinkable potion, its potion kept in its tag.
package net.minecraft.world.item;

import net.minecraft.world.item.alchemy.PotionUtils;

/**
 * Unlike vanilla, using it never starts drinking or applies effects.
 */
public class PotionItem extends Item {
    public PotionItem(Item.Properties properties) { super(properties); }

    @Override public int m_8105_(ItemStack stack) { return 32; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.DRINK; }

    @Override
    public String m_5671_(ItemStack stack) {
        return PotionUtils.m_43579_(stack).m_43492_(m_5524_() + ".effect.");
    }

    @Override
    public boolean m_5812_(ItemStack stack) { return super.m_5812_(stack) || !PotionUtils.m_43547_(stack).isEmpty(); }
}
