// Stand-in for the host: net.minecraft.world.level.block.CandleBlock.
package net.minecraft.world.level.block;

public class CandleBlock {
}
