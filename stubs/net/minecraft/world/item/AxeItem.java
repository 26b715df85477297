// Stand-in for the host: a axe.
package net.minecraft.world.item;

/**
 * Has no useOn here, so it strips no logs, unlike the game.
 */
public class AxeItem extends DiggerItem {
    public AxeItem(Tier tier, float damage, float speed, Item.Properties properties) {
        super((float) damage, speed, tier, properties);
    }
}
