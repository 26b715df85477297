// Stand-in for the host: net.minecraft.world.item.SpyglassItem.
package net.minecraft.world.item;

public class SpyglassItem {
}
