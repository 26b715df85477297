/*
 * Places a compressor whose block entity is ticked on the server only. A right-click on the server
 * opens a CompressorMenu over that entity's slots and data, writing the position into the open
 * packet. When the block becomes a different block, the slot contents are dropped before the base
 * removal runs.
 */
package com.velvarix.block;

import com.velvarix.block.entity.OxygenCompressorBlockEntity;
import com.velvarix.menu.CompressorMenu;
import com.velvarix.registry.FCBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

/**
 * The oxygen compressor. Its {@link OxygenCompressorBlockEntity} fills a tank from lapis on the
 * server; right-clicking opens the {@link CompressorMenu} over the machine's two slots.
 */
public class OxygenCompressorBlock extends BaseEntityBlock {
    /**
     * A box 12 by 15 by 12 pixels, two pixels in from each horizontal side.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(2, 0, 2, 14, 15, 14);

    public OxygenCompressorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // BaseEntityBlock draws nothing by default, so MODEL is needed for the block's model to
        // show.
        return RenderShape.MODEL;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Each placed compressor gets its own entity, which owns its slots and its data.
        return new OxygenCompressorBlockEntity(pos, state);
    }

    /**
     * The helper returns the ticker only when the type asked for is the registered compressor
     * type, and null otherwise; the raw cast makes the generic types line up.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Pumping happens on the server only; the client learns the charge through the menu.
        return level.f_46443_ ? null : m_152132_(type, (BlockEntityType) FCBlockEntities.OXYGEN_COMPRESSOR.get(),
                (l, p, s, be) -> OxygenCompressorBlockEntity.serverTick(l, p, s, (OxygenCompressorBlockEntity) be));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // The client only reports success; the menu is opened from the server.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        // If the block entity is missing or of another type, no screen opens, but the click is
        // still consumed.
        if (player instanceof ServerPlayer sp && level.m_7702_(pos) instanceof OxygenCompressorBlockEntity compressor) {
            // The client menu reads the position back (CompressorMenu.client) to check its reach.
            NetworkHooks.openScreen(sp, new SimpleMenuProvider(
                    (id, inv, p) -> new CompressorMenu(id, inv, compressor.slots(), compressor.data(), pos),
                    Component.m_237115_("container.velvarix.oxygen_compressor")), pos);
        }
        return InteractionResult.CONSUME;
    }

    /**
     * The same-block check keeps the slots in place when only the state changes.
     */
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The tank and the fuel drop when the machine is broken or replaced, not on state changes.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof OxygenCompressorBlockEntity compressor) {
            // Each stack in the slots is spilled into the world at the machine's position.
            Containers.m_19002_(level, pos, compressor.slots());
        }
        // The base removal takes the block entity away, so the slots have to be dropped before
        // this call.
        super.m_6810_(state, level, pos, newState, moved);
    }
}
