// Stand-in for the host: net.minecraft.world.item.CrossbowItem.
package net.minecraft.world.item;

public class CrossbowItem {
}
