// Stand-in for the host: net.minecraft.world.level.block.KelpBlock, the top of a kelp plant.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Extends Block directly, unlike the game's kelp, which is a growing plant head that can also hold
 * water.
 */
public class KelpBlock extends Block {
    public static final IntegerProperty f_53924_ = BlockStateProperties.f_61410_;

    public KelpBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_53924_, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_53924_); }
}
