package com.velvarix.block;

import com.velvarix.block.entity.MonsterNestBlockEntity;
import com.velvarix.registry.FCBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A monster nest of one tier (1 to 3). Its {@link MonsterNestBlockEntity} keeps tier + 1
 * tidespawn around it while a player is near; every tier shares one block-entity type.
 */
public class MonsterNestBlock extends BaseEntityBlock {

    private final int tier;

    public MonsterNestBlock(BlockBehaviour.Properties properties, int tier) {
        super(properties);
        this.tier = tier;
    }

    /** The nest's tier, which sets how many and how strong its mobs are. */
    public int tier() {
        return tier;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new MonsterNestBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        return level.f_46443_ ? null : m_152132_(type, (BlockEntityType) FCBlockEntities.MONSTER_NEST.get(),
                (l, p, s, be) -> MonsterNestBlockEntity.serverTick(l, p, s, (MonsterNestBlockEntity) be));
    }
}
