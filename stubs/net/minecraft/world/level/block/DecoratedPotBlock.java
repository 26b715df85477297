// Stand-in for the host: net.minecraft.world.level.block.DecoratedPotBlock, a decorated pot.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * Registers only facing, with no block entity, unlike Minecraft's decorated pot.
 */
public class DecoratedPotBlock extends HorizontalDirectionalBlock {
    public DecoratedPotBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_54117_, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_54117_); }
}
