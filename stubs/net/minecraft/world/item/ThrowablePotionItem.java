// Stand-in for the host: a potion that is thrown.
package net.minecraft.world.item;

/**
 * Unlike vanilla, using it throws nothing.
 */
public class ThrowablePotionItem extends PotionItem {
    public ThrowablePotionItem(Item.Properties properties) { super(properties); }

    @Override public int m_8105_(ItemStack stack) { return 0; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.NONE; }
}
