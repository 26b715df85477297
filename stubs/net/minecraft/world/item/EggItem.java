// Stand-in for the host: the vanilla EggItem.
package net.minecraft.world.item;

/**
 * Has no use here, so no egg is thrown, unlike the game.
 */
public class EggItem extends Item {
    public EggItem(Item.Properties properties) { super(properties); }
}
