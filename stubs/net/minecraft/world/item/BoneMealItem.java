// Stand-in for the host: the vanilla BoneMealItem.
package net.minecraft.world.item;

/**
 * Has no useOn here, so it grows nothing, unlike the game.
 */
public class BoneMealItem extends Item {
    public BoneMealItem(Item.Properties properties) { super(properties); }
}
