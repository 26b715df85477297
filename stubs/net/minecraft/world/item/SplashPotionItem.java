// Stand-in for the host: a splash potion.
package net.minecraft.world.item;

public class SplashPotionItem extends ThrowablePotionItem {
    public SplashPotionItem(Item.Properties properties) { super(properties); }
}
