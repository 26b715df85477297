// Stand-in for the host: net.minecraft.world.item.AxeItem.
package net.minecraft.world.item;

public class AxeItem {
}
