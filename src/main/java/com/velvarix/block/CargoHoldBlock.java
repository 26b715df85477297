package com.velvarix.block;

import com.velvarix.menu.CargoMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The cargo hold on the home dock: right-click it to open the ship's cargo deck
 *  ({@link CargoMenu}), backed by the player's own cargo. */
public class CargoHoldBlock extends StationBlock {
    private static final VoxelShape SHAPE = Block.m_49796_(1, 0, 1, 15, 13, 15);

    public CargoHoldBlock(BlockBehaviour.Properties p) { super(p, SHAPE); }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        // At the hold itself the deck opens as is; the checks of openAnywhere are for opening it
        // away from the dock.
        if (player instanceof ServerPlayer sp) CargoMenu.open(sp);
        return InteractionResult.CONSUME;
    }
}
