// Stand-in for the host: net.minecraft.world.item.ShovelItem.
package net.minecraft.world.item;

public class ShovelItem {
}
