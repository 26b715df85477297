// Stand-in for the host: a shovel.
package net.minecraft.world.item;

/**
 * Unlike vanilla, using it on a block makes no path.
 */
public class ShovelItem extends DiggerItem {
    public ShovelItem(Tier tier, float damage, float speed, Item.Properties properties) {
        super((float) damage, speed, tier, properties);
    }
}
