/*
 * Defines an ownable display stand that faces the player placing it and keeps mounted fish in a
 * TrophyStandBlockEntity. Placement records the placing player as owner; right-clicks on the
 * server first check ownership, then either mount a held fish, return the mounted fish to an empty
 * hand, or prompt for a fish. Mounting consumes one item from the held stack only after the entity
 * accepts it. Replacing the stand with a different block hands dropping to the entity's dropAll
 * before the entity is removed.
 */
package com.velvarix.block;

import com.velvarix.block.entity.TrophyStandBlockEntity;
import com.velvarix.fish.FishStack;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Mount a caught fish for display.
 */
public class TrophyStandBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

    /**
     * Box in sixteenths of a block, 14 wide, 13 tall and 10 deep; it is returned for every FACING,
     * so the outline does not rotate.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(1, 0, 3, 15, 13, 13);

    public TrophyStandBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Starts facing north; placement overrides this.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        // Face the player.
        return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new TrophyStandBlockEntity(pos, state);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        if (level.m_5776_()) return;
        // The owner is set only when a Player placed the stand; otherwise the entity keeps
        // whatever owner it starts with.
        if (level.m_7702_(pos) instanceof TrophyStandBlockEntity stand && placer instanceof Player p) {
            stand.setOwner(p.m_20148_());
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // The client answers at once; every check and change happens on the server.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (!(level.m_7702_(pos) instanceof TrophyStandBlockEntity stand)) return InteractionResult.PASS;
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;

        // An unowned stand, or its owner, passes; anyone else is refused before any mounting or
        // taking back.
        if (stand.owner() != null && !stand.owner().equals(player.m_20148_())) {
            player.m_5661_(Component.m_237115_("message.velvarix.stand_not_yours").m_130940_(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }

        ItemStack held = player.m_21120_(hand);
        if (FishStack.isFish(held)) {
            // When mount returns false nothing is consumed, and the player is told the stand is
            // full.
            if (!stand.mount(held)) {
                player.m_5661_(Component.m_237115_("message.velvarix.trophy_full").m_130940_(ChatFormatting.GRAY), true);
                return InteractionResult.CONSUME;
            }
            level.m_5594_(null, pos, SoundEvents.f_12013_, SoundSource.BLOCKS, 0.8f, 1.1f);
            // The name is read before shrink, so a stack of one still names the fish rather than
            // the emptied stack.
            player.m_5661_(Component.m_237110_("message.velvarix.trophy_mounted", held.m_41786_())
                    .m_130940_(ChatFormatting.AQUA), true);
            // Consumes one item only after mount succeeded, so a refused mount leaves the held
            // stack untouched.
            held.m_41774_(1);
            return InteractionResult.CONSUME;
        }

        // Taking back requires an empty hand and succeeds only when takeBack reports it returned
        // something.
        if (held.m_41619_() && stand.takeBack(sp)) {
            level.m_5594_(null, pos, SoundEvents.f_12016_, SoundSource.BLOCKS, 0.8f, 1.0f);
            return InteractionResult.CONSUME;
        }

        // Reached for a non-fish item, or for an empty hand when takeBack returned false.
        player.m_5661_(Component.m_237115_("message.velvarix.trophy_needs_fish").m_130940_(ChatFormatting.GRAY), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Only a change to a different block drops contents; the parent call after this removes
        // the entity, so dropAll must run first.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof TrophyStandBlockEntity stand) {
            stand.dropAll(level, pos);
        }
        super.m_6810_(state, level, pos, newState, moved);
    }
}
