// Stand-in for the host: net.minecraft.world.level.block.LanternBlock.
package net.minecraft.world.level.block;

public class LanternBlock {
}
