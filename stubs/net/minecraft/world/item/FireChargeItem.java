// Stand-in for the host: net.minecraft.world.item.FireChargeItem.
package net.minecraft.world.item;

public class FireChargeItem {
}
