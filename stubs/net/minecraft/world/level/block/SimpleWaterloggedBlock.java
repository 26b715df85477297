// Stand-in for the host: net.minecraft.world.level.block.SimpleWaterloggedBlock.
package net.minecraft.world.level.block;

public interface SimpleWaterloggedBlock {
}
