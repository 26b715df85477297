// Stand-in for the host: net.minecraft.world.item.EnchantedBookItem.
package net.minecraft.world.item;

public class EnchantedBookItem {
}
