// Stand-in for the host: the vanilla BookItem.
package net.minecraft.world.item;

/**
 * Not enchantable here; the game lets a single book be enchanted.
 */
public class BookItem extends Item {
    public BookItem(Item.Properties properties) { super(properties); }
}
