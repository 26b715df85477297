// Stand-in for the host: a crossbow, charged state kept in its tag.
package net.minecraft.world.item;

/**
 * No charging, loading or shooting here, unlike the game; only the animation is set.
 */
public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Item.Properties properties) { super(properties); }

    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.CROSSBOW; }
}
