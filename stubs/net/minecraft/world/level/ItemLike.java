// Stand-in for the host: net.minecraft.world.level.ItemLike.
package net.minecraft.world.level;

public class ItemLike {
}
