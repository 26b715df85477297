// Stand-in for the host: a pickaxe.
package net.minecraft.world.item;

/**
 * No mineable-block tag is passed, unlike vanilla.
 */
public class PickaxeItem extends DiggerItem {
    public PickaxeItem(Tier tier, int damage, float speed, Item.Properties properties) {
        super((float) damage, speed, tier, properties);
    }
}
