// Stand-in for the host: net.minecraft.world.item.EggItem.
package net.minecraft.world.item;

public class EggItem {
}
