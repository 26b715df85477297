// Stand-in for the host: the vanilla FlintAndSteelItem.
package net.minecraft.world.item;

/**
 * Has no useOn here, so it lights nothing, unlike the game.
 */
public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Item.Properties properties) { super(properties); }
}
