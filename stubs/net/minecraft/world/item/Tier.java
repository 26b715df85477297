// Stand-in for the host: net.minecraft.world.item.Tier.
package net.minecraft.world.item;

public class Tier {
}
