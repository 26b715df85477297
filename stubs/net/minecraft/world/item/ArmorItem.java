// Stand-in for the host: net.minecraft.world.item.ArmorItem.
package net.minecraft.world.item;

public class ArmorItem {
}
