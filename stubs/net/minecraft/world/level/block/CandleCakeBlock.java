// Stand-in for the host: net.minecraft.world.level.block.CandleCakeBlock, a cake with a candle.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CandleCakeBlock extends Block {
    public CandleCakeBlock(BlockBehaviour.Properties properties) { super(properties); }
}
