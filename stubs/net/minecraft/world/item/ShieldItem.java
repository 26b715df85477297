// Stand-in for the host: net.minecraft.world.item.ShieldItem.
package net.minecraft.world.item;

public class ShieldItem {
}
