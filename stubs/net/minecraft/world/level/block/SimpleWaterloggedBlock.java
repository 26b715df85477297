// Stand-in for the host: net.minecraft.world.level.block.SimpleWaterloggedBlock, a block that can hold water.
package net.minecraft.world.level.block;

public interface SimpleWaterloggedBlock {
}
