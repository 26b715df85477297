// Stand-in for the host: net.minecraft.world.level.block.SnowLayerBlock.
package net.minecraft.world.level.block;

public class SnowLayerBlock {
}
