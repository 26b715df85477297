package com.velvarix.block.entity;

import com.velvarix.registry.FCBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Rainbow Chest is an ordinary chest block entity registered under its own type. It carries no
 * custom state.
 */
public class RainbowChestBlockEntity extends ChestBlockEntity {
    /**
     * Passes its own registered type instead of the vanilla chest type, so the block is saved and
     * looked up under that type.
     */
    public RainbowChestBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType<?>) FCBlockEntities.RAINBOW_CHEST.get(), pos, state);
    }
}
