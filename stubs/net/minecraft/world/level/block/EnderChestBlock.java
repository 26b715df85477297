// Stand-in for the host: net.minecraft.world.level.block.EnderChestBlock, an ender chest.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * No block entity or use action, unlike Minecraft's ender chest, which opens the player's ender
 * inventory.
 */
public class EnderChestBlock extends Block {
    public static final DirectionProperty f_53115_ = HorizontalDirectionalBlock.f_54117_;
    public static final BooleanProperty f_53116_ = BlockStateProperties.f_61362_;

    public EnderChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_53115_, Direction.NORTH).m_61124_(f_53116_, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_53115_, f_53116_); }
}
