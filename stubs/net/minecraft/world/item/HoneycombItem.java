// Stand-in for the host: the vanilla HoneycombItem.
package net.minecraft.world.item;

/**
 * Has no useOn here, so it waxes nothing, unlike the game.
 */
public class HoneycombItem extends Item {
    public HoneycombItem(Item.Properties properties) { super(properties); }
}
