/*
 * Block for a set-down bottle, whose BottleBlockEntity keeps the item stack it was placed from.
 * The block is invisible, has a small centred box as its shape, and can be waterlogged through the
 * WATERLOGGED property. An empty-handed use on the server copies the stored stack, removes first
 * the block entity and then the block, and gives the copy to the player. Any other removal that
 * replaces it with a different block drops the stored stack into the world from m_6810_. Extra
 * drops from m_213646_ are suppressed, so the stored item is the only loot.
 */
package com.velvarix.block;

import com.velvarix.block.entity.BottleBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.Nullable;

/**
 * A placed bottle that holds the item it was placed from. The block itself renders
 * nothing; an empty-handed right-click picks the item back up.
 */
public class BottleBlock extends BaseEntityBlock implements SimpleWaterloggedBlock {

    /**
     * Starts false in the default state, and must be added in m_7926_ so the state can carry it.
     */
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.f_61362_;

    /**
     * A box 5 wide, 12 high and 5 deep, centred on the block, returned by m_5940_ for every state.
     */
    private static final VoxelShape SHAPE =
            Block.m_49796_(5.5, 0, 5.5, 10.5, 12.0, 10.5);

    public BottleBlock(BlockBehaviour.Properties props) {
        super(props);
        m_49959_(m_49966_().m_61124_(WATERLOGGED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(WATERLOGGED);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    public FluidState m_5888_(BlockState state) {
        // Lets a waterlogged bottle keep reporting water at its position; other states defer to
        // the superclass.
        return state.m_61143_(WATERLOGGED) ? Fluids.f_76193_.m_76068_(false) : super.m_5888_(state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) { return RenderShape.INVISIBLE; }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new BottleBlockEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        // Anything held in the used hand makes this pass, so only an empty hand picks the bottle
        // up and other items can still be used on it.
        if (!player.m_21120_(hand).m_41619_()) return InteractionResult.PASS;

        if (level.m_7702_(pos) instanceof BottleBlockEntity bottle) {
            if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
            // Copied before anything is removed, because the block entity holding the original
            // goes away on the next line.
            ItemStack contents = bottle.contents().m_41777_();
            // The contents go straight to the player, so drop the block entity first
            // to keep the removal below from dropping them into the world as well.
            level.m_46747_(pos);
            level.m_7471_(pos, false);
            // An empty stored stack gives the player nothing, but the bottle is still removed and
            // the sound still plays.
            if (!contents.m_41619_()) ItemHandlerHelper.giveItemToPlayer(sp, contents);
            level.m_5594_(null, pos, SoundEvents.f_11987_, SoundSource.BLOCKS, 0.7f, 1.4f);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Runs only when the position turns into a different block, not on a state change such as
        // WATERLOGGED toggling, so water flowing in or out drops nothing.
        if (!state.m_60713_(newState.m_60734_())) {
            // Drop the stored item when the bottle is removed.
            if (level.m_7702_(pos) instanceof BottleBlockEntity bottle) {
                // On the empty-hand pickup path the block entity has already been removed before
                // this runs, so this lookup finds nothing and the item is not handed out twice.
                ItemStack contents = bottle.contents();
                if (!contents.m_41619_()) {
                    Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(),
                            pos.m_123343_(), contents);
                }
            }
        }
        // The superclass call comes after the drop, so the block entity can still be read by the
        // lookup above.
        super.m_6810_(state, level, pos, newState, moved);
    }

    @Override
    public void m_213646_(BlockState state, ServerLevel level, BlockPos pos, ItemStack tool, boolean dropXp) {
        // The contents item is the real loot; the shell itself drops nothing extra.
    }

}
