// Stand-in for the host: the vanilla FireChargeItem.
package net.minecraft.world.item;

/**
 * Has no useOn here, so it lights nothing, unlike the game.
 */
public class FireChargeItem extends Item {
    public FireChargeItem(Item.Properties properties) { super(properties); }
}
