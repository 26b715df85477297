// Stand-in for the host: net.minecraft.world.item.SnowballItem.
package net.minecraft.world.item;

public class SnowballItem {
}
