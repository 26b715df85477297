/*
 * Defines a placeable trap that tracks whether it sits in water, owns a TrapBlockEntity holding
 * its catch, and lets its owner empty it by right-clicking. Placement records the trap's kind and
 * the placing player in the entity, and the entity is ticked only on the server. Hauling, the dry
 * warning and the progress report all run server-side and go through collect, soakProgress and the
 * fluid state at the trap's position, which comes from the WATERLOGGED property. When the block is
 * replaced by a different block, every non-empty slot is dropped before the entity is removed.
 */
package com.velvarix.block;

import com.velvarix.block.entity.TrapBlockEntity;
import com.velvarix.registry.FCBlockEntities;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A fishing trap: place it in water and it soaks for a while, then fish are waiting when you
 * come back.
 *
 * Interaction: right-click to haul the catch. Breaking drops everything held.
 */
public class TrapBlock extends BaseEntityBlock implements SimpleWaterloggedBlock {

    /**
     * Reports the trap as water-filled to the world; the dry checks in setPlacedBy and use read
     * this through the fluid state at the position.
     */
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.f_61362_;

    /**
     * Box in sixteenths of a block: 12 wide, 12 deep and 9 tall, inset 2 from each side and
     * sitting on the floor.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(2, 0, 2, 14, 9, 14);

    /**
     * Fixed per block instance; it is copied into the entity on placement and drives the tooltip
     * text and numbers.
     */
    private final TrapBlockEntity.Kind kind;

    public TrapBlock(TrapBlockEntity.Kind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        // The default state is dry, so a trap counts as waterlogged only when placement or a later
        // state change sets it.
        this.m_49959_(this.m_49965_().m_61090_().m_61124_(WATERLOGGED, false));
    }

    public TrapBlockEntity.Kind kind() {
        return kind;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(WATERLOGGED);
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
    public BlockState m_5573_(BlockPlaceContext context) {
        // The position is waterlogged only when the fluid type there is exactly the same water
        // fluid this block reports back when WATERLOGGED is true.
        boolean water = context.m_43725_().m_6425_(context.m_8083_()).m_76152_() == Fluids.f_76193_;
        return this.m_49966_().m_61124_(WATERLOGGED, water);
    }

    @Override
    public FluidState m_5888_(BlockState state) {
        // A waterlogged trap reports a still (non-falling) water source; a dry one falls back to
        // the parent's fluid state.
        return state.m_61143_(WATERLOGGED) ? Fluids.f_76193_.m_76068_(false) : super.m_5888_(state);
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new TrapBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker, so soaking and filling advance only in
        // TrapBlockEntity.serverTick.
        if (level.m_5776_()) return null;
        // The helper returns a ticker only when the requested type is the registered TRAP type,
        // and null otherwise.
        return m_152132_(type, FCBlockEntities.TRAP.get(),
                (lvl, blockPos, blockState, entity) -> TrapBlockEntity.serverTick(lvl, blockPos, blockState, entity));
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        if (level.m_5776_()) return;
        if (level.m_7702_(pos) instanceof TrapBlockEntity trap) {
            // The owner is the placing player's UUID, or null when something other than a Player
            // placed it; use lets anyone haul a trap whose owner is null.
            trap.configure(kind, placer instanceof Player p ? p.m_20148_() : null);
        }
        // Runs after configure, so the trap is set up even when the warning fires; the fluid check
        // is empty when the block was placed dry.
        if (placer instanceof Player p && level.m_6425_(pos).m_76178_()) {
            p.m_5661_(Component.m_237115_("message.velvarix.trap_dry").m_130940_(ChatFormatting.RED), true);
        }
    }

    @Override
    public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237110_("tooltip.velvarix.trap_takes",
                Component.m_237115_("tooltip.velvarix.trap_takes." + kind.name().toLowerCase(java.util.Locale.ROOT))
                        .m_130940_(ChatFormatting.AQUA)));
        // Soak time is shown in whole seconds at 20 ticks per second using integer division, so
        // 1210 ticks shows as 60.
        tooltip.add(Component.m_237110_("tooltip.velvarix.trap_soak",
                kind.soakTicks() / 20, kind.capacity()).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.velvarix.trap_how").m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // The client answers at once; ownership, collection and messages are decided on the server
        // only.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (!(level.m_7702_(pos) instanceof TrapBlockEntity trap)) return InteractionResult.PASS;
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;

        // Only a non-owner is blocked; an unowned trap, or the owner, passes through to collect.
        if (trap.owner() != null && !trap.owner().equals(player.m_20148_())) {
            player.m_5661_(Component.m_237115_("message.velvarix.trap_not_yours")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }

        int taken = trap.collect(sp);
        // With nothing hauled, a dry trap takes priority over progress, so a dry trap never shows
        // a percentage.
        if (taken == 0) {
            if (level.m_6425_(pos).m_76178_()) {
                player.m_5661_(Component.m_237115_("message.velvarix.trap_dry").m_130940_(ChatFormatting.RED), true);
                return InteractionResult.CONSUME;
            }
            // A fraction is scaled to a percentage, rounded to the nearest integer: 0.375 gives
            // 37.5 and shows as 38.
            int percent = Math.round(trap.soakProgress() * 100f);
            player.m_5661_(Component.m_237110_("message.velvarix.trap_empty", percent)
                    .m_130940_(ChatFormatting.GRAY), true);
            return InteractionResult.CONSUME;
        }

        // Old and new state are the same; the call asks for the changed block to be resent so
        // clients see the emptied trap.
        level.m_7260_(pos, state, state, 3);
        level.m_5594_(null, pos, SoundEvents.f_11782_, SoundSource.BLOCKS, 0.8f, 1.0f);
        player.m_5661_(Component.m_237110_("message.velvarix.trap_hauled", taken)
                .m_130940_(ChatFormatting.GREEN), true);
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, net.minecraft.util.RandomSource random) {
        // Traps with no catch show nothing.
        if (!(level.m_7702_(pos) instanceof TrapBlockEntity trap) || trap.filled() == 0) return;
        // Passes on one value in 2 when full and one in 4 otherwise, so a full trap bubbles about
        // twice as often.
        if (random.m_188503_(trap.isFull() ? 2 : 4) != 0) return;
        // Random offsets land between 0.2 and 0.8 of the block on x and z, keeping particles over
        // the trap's middle.
        double x = pos.m_123341_() + 0.2 + random.m_188500_() * 0.6;
        double z = pos.m_123343_() + 0.2 + random.m_188500_() * 0.6;
        level.m_7106_(ParticleTypes.f_123748_, x, pos.m_123342_() + 1.05, z, 0, 0.02, 0);
        // The second, lower particle appears only while the position holds fluid, which tracks
        // WATERLOGGED.
        if (!level.m_6425_(pos).m_76178_()) {
            level.m_7106_(ParticleTypes.f_123774_, x, pos.m_123342_() + 0.3, z, 0, 0.04, 0);
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Contents drop only when the block becomes a different block; a change in WATERLOGGED
        // alone keeps the same block and does not spill the catch.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof TrapBlockEntity trap) {
            for (int i = 0; i < trap.contents().getSlots(); i++) {
                ItemStack stack = trap.contents().getStackInSlot(i);
                if (!stack.m_41619_()) Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), stack);
            }
        }
        // Runs after the drop loop because the parent removes the block entity, and the contents
        // must still be readable beforehand.
        super.m_6810_(state, level, pos, newState, moved);
    }
}
