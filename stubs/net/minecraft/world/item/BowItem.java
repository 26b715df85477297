// Stand-in for the host: net.minecraft.world.item.BowItem.
package net.minecraft.world.item;

public class BowItem {
}
