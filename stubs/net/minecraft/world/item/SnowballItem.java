// Stand-in for the host: the vanilla SnowballItem.
package net.minecraft.world.item;

/**
 * Unlike vanilla, using it throws no snowball.
 */
public class SnowballItem extends Item {
    public SnowballItem(Item.Properties properties) { super(properties); }
}
