// Stand-in for the host: a hoe.
package net.minecraft.world.item;

/**
 * Has no useOn here, so it tills no soil, unlike the game.
 */
public class HoeItem extends DiggerItem {
    public HoeItem(Tier tier, int damage, float speed, Item.Properties properties) {
        super((float) damage, speed, tier, properties);
    }
}
