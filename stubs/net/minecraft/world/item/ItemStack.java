// Stand-in for the host: net.minecraft.world.item.ItemStack.
package net.minecraft.world.item;

public class ItemStack {
}
