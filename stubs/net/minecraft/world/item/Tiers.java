// Stand-in for the host: net.minecraft.world.item.Tiers.
package net.minecraft.world.item;

public class Tiers {
}
