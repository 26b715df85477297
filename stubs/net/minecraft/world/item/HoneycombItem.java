// Stand-in for the host: net.minecraft.world.item.HoneycombItem.
package net.minecraft.world.item;

public class HoneycombItem {
}
