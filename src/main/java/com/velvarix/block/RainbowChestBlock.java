package com.velvarix.block;

import com.velvarix.block.entity.RainbowChestBlockEntity;
import com.velvarix.registry.FCBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The rainbow chest: a chest under its own block-entity type, drawn by RainbowChestRenderer.
 * The all-or-nothing crate uses it for its arena; otherwise it behaves as a plain chest.
 */
public class RainbowChestBlock extends ChestBlock {
    public RainbowChestBlock(BlockBehaviour.Properties properties) {
        // The raw cast is needed because ChestBlock expects a supplier of ChestBlockEntity's type.
        super(properties, () -> (BlockEntityType) FCBlockEntities.RAINBOW_CHEST.get());
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new RainbowChestBlockEntity(pos, state);
    }
}
