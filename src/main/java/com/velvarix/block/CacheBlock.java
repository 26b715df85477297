/*
 * Block whose KIND state property selects both its shape and its ambient particle; KIND takes one
 * of the Expedition.Cache values and defaults to BURIED. A main-hand use by a ServerPlayer passes
 * the position and kind to Expedition.open, which does the actual opening. The block keeps no
 * state beyond KIND.
 */
package com.velvarix.block;

import com.velvarix.saga.Expedition;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * An expedition cache. Its kind picks the shape and the ambient particles; opening it
 * is handed to {@link Expedition}.
 */
public class CacheBlock extends Block {

    public static final EnumProperty<Expedition.Cache> KIND =
            EnumProperty.m_61587_("kind", Expedition.Cache.class);

    /**
     * Heights in the block's units: LOW is 5 high, CRATE is 11 high and inset by 2 on each side,
     * and TALL is 14 high.
     */
    private static final VoxelShape LOW = Block.m_49796_(1, 0, 1, 15, 5, 15);
    private static final VoxelShape CRATE = Block.m_49796_(2, 0, 2, 14, 11, 14);
    private static final VoxelShape TALL = Block.m_49796_(1, 0, 1, 15, 14, 15);

    public CacheBlock(BlockBehaviour.Properties props) {
        super(props);
        m_49959_(m_49966_().m_61124_(KIND, Expedition.Cache.BURIED));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(KIND);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Only BURIED and SEALED have their own shapes; every other kind, DARK and OVERGROWN among
        // them, gets TALL through default.
        return switch (state.m_61143_(KIND)) {
            case BURIED -> LOW;
            case SEALED -> CRATE;
            default -> TALL;
        };
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Off-hand uses pass, so the cache is handled once per click rather than once for each
        // hand.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp) {
            Expedition.open(sp, pos, state.m_61143_(KIND));
        }
        // The returned result depends only on the level's side flag, while the expedition call
        // above happened only for a ServerPlayer.
        return InteractionResult.m_19078_(level.m_5776_());
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Emits only when the draw with bound 4 comes out 0, which gives about one particle per
        // four calls.
        if (random.m_188503_(4) != 0) return;
        double x = pos.m_123341_() + 0.5 + (random.m_188500_() - 0.5) * 0.6;
        double z = pos.m_123343_() + 0.5 + (random.m_188500_() - 0.5) * 0.6;
        // Kinds without a case here emit nothing. Each listed kind has its own particle and a
        // height from 0.4 to 1.0 above the base, and only DARK moves, upward at 0.02.
        switch (state.m_61143_(KIND)) {
            case BURIED -> level.m_7106_(ParticleTypes.f_123757_, x, pos.m_123342_() + 0.4, z, 0, 0, 0);
            case SEALED -> level.m_7106_(ParticleTypes.f_175829_, x, pos.m_123342_() + 0.8, z, 0, 0, 0);
            case DARK -> level.m_7106_(ParticleTypes.f_123762_, x, pos.m_123342_() + 0.9, z, 0, 0.02, 0);
            case OVERGROWN -> level.m_7106_(ParticleTypes.f_175833_, x, pos.m_123342_() + 1.0, z, 0, 0, 0);
        }
    }
}
