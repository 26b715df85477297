// Stand-in for the host: a bow.
package net.minecraft.world.item;

/**
 * No use or releaseUsing here, so drawing and firing an arrow do nothing, unlike the game's bow.
 */
public class BowItem extends ProjectileWeaponItem {
    public BowItem(Item.Properties properties) { super(properties); }

    @Override public int m_8105_(ItemStack stack) { return 72000; }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.BOW; }
    @Override public int m_6473_() { return 1; }
}
