// Stand-in for the host: net.minecraft.world.item.BlockItem.
package net.minecraft.world.item;

public class BlockItem {
}
