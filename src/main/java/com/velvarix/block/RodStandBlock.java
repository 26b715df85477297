/*
 * Places a rod stand only where water lies on its facing side, records the placing player as its
 * owner on the server, and sends each right-click through a fixed order of checks: ownership,
 * striking a hooked fish, turning the stand, collecting the catch, then putting in or taking out a
 * rod. The block entity holds the owner, rod, catch and hook state, and the block reads and
 * changes that state through the entity's methods. Server ticking is handed to the entity's static
 * serverTick. When the block is replaced by a different block, the entity drops everything it
 * holds.
 */
package com.velvarix.block;

import com.velvarix.block.entity.RodStandBlockEntity;
import com.velvarix.registry.FCBlockEntities;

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
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Rod stand: holds a rod over the water on its facing side. Only its owner may
 * use it.
 */
public class RodStandBlock extends BaseEntityBlock {
    /**
     * Horizontal facing, the only state property. It names the side where the stand looks for
     * water.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    /**
     * Outline box 6 by 11 by 6 pixels, centred on x and z (5 to 11) and rising from 0 to 11.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(5, 0, 5, 11, 11, 11);

    public RodStandBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default faces north until placement sets the real facing.
        m_49959_(this.m_49965_().m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        // This is the player's own horizontal look direction, not its opposite, so the stand faces
        // away from the player towards the water ahead.
        Direction facing = context.m_8125_();
        // The stand must sit beside water on the chosen side, or it has nothing
        // to hang its line over.
        if (RodStandBlockEntity.findWater(context.m_43725_(), context.m_8083_(), facing) == null) {
            // The player may be null when something other than a player places the block.
            Player player = context.m_43723_();
            // The hint goes to the action bar, and only on the client side. Both sides still
            // refuse the placement by returning null below.
            if (context.m_43725_().m_5776_() && player != null) {
                player.m_5661_(Component.m_237115_(
                        "message.velvarix.stand_needs_water"), true);
            }
            // A null state cancels the placement, so no block is set.
            return null;
        }
        return this.m_49966_().m_61124_(FACING, facing);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Turning the structure turns the facing with it; for example, NORTH rotated clockwise by
        // 90 degrees becomes EAST.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror is converted into the rotation it implies for the current facing, and that
        // rotation is then applied.
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // BaseEntityBlock renders as invisible by default, so MODEL is needed for the block to be
        // drawn.
        return RenderShape.MODEL;
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new RodStandBlockEntity(pos, state);
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // There is no ticker on the client, so all stand logic runs on the server.
        if (level.m_5776_()) {
            return null;
        }
        // A ticker is returned only when the requested type is the registered rod stand type,
        // otherwise null. The raw cast bridges the generic type.
        return m_152132_(type, (BlockEntityType) FCBlockEntities.ROD_STAND.get(),
                (l, p, s, blockEntity) -> RodStandBlockEntity.serverTick(l, p, s, (RodStandBlockEntity) blockEntity));
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // The owner is recorded on the server only.
        if (level.m_5776_()) {
            return;
        }
        // Only a player placer becomes owner. Any other placer leaves the owner null, and the
        // owner check below lets anyone use such a stand.
        if (level.m_7702_(pos) instanceof RodStandBlockEntity stand && placer instanceof Player player) {
            stand.setOwner(player.m_20148_());
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.m_5776_()) {
            // The client reports success so the hand swings, while the server decides the real
            // outcome.
            return InteractionResult.SUCCESS;
        }
        if (!(level.m_7702_(pos) instanceof RodStandBlockEntity stand)) {
            return InteractionResult.PASS;
        }
        // Strike, collect and toggleRod all take a ServerPlayer, so any other Player passes.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }

        // Only the owner handles their own stand; everyone else is told so.
        if (stand.owner() != null && !stand.owner().equals(player.m_20148_())) {
            // A null owner skips this branch, so an unowned stand is open to everyone. Others get
            // a red action-bar warning, and FAIL ends the click.
            player.m_5661_(Component
                    .m_237115_("message.velvarix.stand_not_yours")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }

        // A fish on the line: strike to land it.
        if (stand.hooked() && !player.m_6144_()) {
            // Striking comes before every later branch, whatever the hand holds. Sneaking skips
            // it, which lets the owner still collect while a fish is hooked.
            stand.strike(serverPlayer);
            return InteractionResult.CONSUME;
        }

        // Empty-handed: turn the stand to gaze over a different piece of water.
        if (!stand.hasRod() && player.m_21120_(hand).m_41619_()) {
            // The stand turns one step clockwise, so four clicks bring it back: NORTH, EAST,
            // SOUTH, WEST, NORTH. Flag 3 updates neighbours and sends the change to clients.
            // Sneaking clicks also land here when there is no rod and the hand is empty. Only the
            // state changes, not the block, so onRemove keeps the contents.
            level.m_7731_(pos, state.m_61124_(FACING,
                    state.m_61143_(FACING).m_122427_()), 3);
            // With a null player, the sound plays to everyone nearby, including the clicker.
            level.m_5594_(null, pos, SoundEvents.f_12635_, SoundSource.BLOCKS, 0.6F, 1.4F);
            player.m_5661_(Component
                    .m_237115_("message.velvarix.stand_turned")
                    .m_130940_(ChatFormatting.GRAY), true);
            return InteractionResult.CONSUME;
        }

        // Sneaking empty-handed collects whatever the stand has caught.
        if (stand.hasRod() && player.m_21120_(hand).m_41619_() && player.m_6144_()) {
            // This is reached only with a rod in, an empty hand and sneaking. A count of 0 picks
            // the empty message; either way the count is passed as the message argument.
            int taken = stand.collect(serverPlayer);
            player.m_5661_(Component
                    .m_237110_(taken > 0 ? "message.velvarix.stand_collected"
                            : "message.velvarix.stand_empty", taken)
                    .m_130940_(ChatFormatting.GRAY), true);
            return InteractionResult.CONSUME;
        }

        // Put a rod in, or take it out.
        if (stand.toggleRod(serverPlayer, player.m_21120_(hand))) {
            // The held stack goes to toggleRod, and a true result means a rod was put in or taken
            // out.
            level.m_5594_(null, pos, SoundEvents.f_12013_, SoundSource.BLOCKS, 0.7F, 1.0F);
            return InteractionResult.CONSUME;
        }

        // If toggleRod refused the stack, the hint is shown and the click is still consumed.
        player.m_5661_(Component
                .m_237115_("message.velvarix.stand_needs_rod")
                .m_130940_(ChatFormatting.GRAY), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Contents drop only when the position becomes a different block. A state change, such as
        // turning, keeps them.
        if (!state.m_60713_(newState.m_60734_())) {
            if (level.m_7702_(pos) instanceof RodStandBlockEntity stand) {
                stand.dropAll(level, pos);
            }
        }
        // Super still runs after the drop, so the block entity is removed as usual.
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }
}
