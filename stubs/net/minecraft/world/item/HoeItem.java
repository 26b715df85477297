// Stand-in for the host: net.minecraft.world.item.HoeItem.
package net.minecraft.world.item;

public class HoeItem {
}
