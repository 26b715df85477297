/*
 * A placeable tank block that stores fish in a FishTankBlockEntity and handles clicks on it.
 * Placement turns it toward the placer and sets FREE, which hands drawing to the block entity; on
 * the server the placer is then recorded as owner and a scale is stored. Clicks first check
 * ownership, then add the held fish, return the last fish on a sneaking empty-handed click, or
 * list the contents. Breaking or replacing the block drops everything held.
 */
package com.velvarix.block;

import com.velvarix.Units;
import com.velvarix.block.entity.FishTankBlockEntity;
import com.velvarix.fish.FishStack;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** Holds up to six fish. Right-click with a fish to add it, sneak-click
 *  empty-handed to take the last one back. */
public class FishTankBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /** Shared with {@link DecorBlock}; set on placed tanks, which render through
     *  their block entity. */
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty FREE = DecorBlock.FREE;

    /**
     * Pixel box 14 wide on x (1 to 15), 10 deep on z (3 to 13) and 14 tall; EAST is the same box
     * turned a quarter turn for east or west facing.
     */
    private static final VoxelShape NORTH = Block.m_49796_(1, 0, 3, 15, 14, 13);
    private static final VoxelShape EAST = Block.m_49796_(3, 0, 1, 13, 14, 15);

    public FishTankBlock(BlockBehaviour.Properties p) {
        super(p);
        // Only placement sets FREE to true, so a state built from this default renders as a plain
        // model.
        m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH).m_61124_(FREE, false));
    }

    @Override
    protected void m_7926_(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, BlockState> b) {
        // Every property passed to the state setters in this class must be registered here, or
        // setting it fails at runtime.
        b.m_61104_(f_54117_, FREE);
    }

    @Override
    @Nullable
    public BlockState m_5573_(BlockPlaceContext c) {
        // Facing is the opposite of the placer's horizontal direction, so the front turns toward
        // them; a player looking north places a tank facing south.
        return m_49966_().m_61124_(f_54117_, c.m_8125_().m_122424_()).m_61124_(FREE, true);
    }

    @Override
    public VoxelShape m_5940_(BlockState s, BlockGetter w, BlockPos p, CollisionContext c) {
        var d = s.m_61143_(f_54117_);
        // WEST reuses the EAST box and SOUTH the NORTH box, since each box is symmetric about the
        // block centre.
        return d == Direction.EAST || d == Direction.WEST ? EAST : NORTH;
    }

    // Placed tanks are drawn by the block entity renderer.
    @Override
    public net.minecraft.world.level.block.RenderShape m_7514_(BlockState state) {
        // With FREE set the block has no baked model of its own; otherwise the normal model is
        // used.
        return state.m_61143_(FREE) ? net.minecraft.world.level.block.RenderShape.ENTITYBLOCK_ANIMATED : net.minecraft.world.level.block.RenderShape.MODEL;
    }

    @Override
    public @org.jetbrains.annotations.Nullable BlockEntity m_142194_(BlockPos p, BlockState s)
    { return new FishTankBlockEntity(p, s); }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state,
                        @org.jetbrains.annotations.Nullable net.minecraft.world.entity.LivingEntity placer,
                        ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Owner and scale are written only on the server and only for a player placer; a tank
        // placed any other way keeps a null owner, which the ownership check in use treats as open
        // to all.
        if (level.m_5776_() || !(placer instanceof Player p)) return;
        if (level.m_7702_(pos) instanceof FishTankBlockEntity t) {
            t.setOwner(p.m_20148_());
            t.setScale(DecorBlock.scaleFor(p));
        }
    }

    @Override
    public void m_5871_(ItemStack stack, @org.jetbrains.annotations.Nullable BlockGetter level,
                        List<Component> tip, TooltipFlag flag) {
        // The 6 is the capacity shown to the player; the same literal appears in the use messages
        // and the listing loop, so they change together.
        tip.add(Component.m_237110_("tooltip.velvarix.fish_tank", 6).m_130940_(net.minecraft.ChatFormatting.GRAY));
        tip.add(Component.m_237115_("tooltip.velvarix.fish_tank.use").m_130940_(net.minecraft.ChatFormatting.DARK_AQUA));
        tip.add(Component.m_237115_("decor.velvarix.size_tip").m_130940_(net.minecraft.ChatFormatting.DARK_GRAY));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Only the main hand is handled, so the off-hand pass of the same click cannot add or take
        // a second fish.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // The client reports success so the arm swings; every change to the tank happens on the
        // server.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (!(level.m_7702_(pos) instanceof FishTankBlockEntity tank)
                || !(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
        // A tank with no owner is open to everyone; otherwise only the owner or a player with
        // permission level 2 or higher gets past this check.
        if (tank.owner() != null && !tank.owner().equals(player.m_20148_())
                && !player.m_20310_(2)) {
            say(player, Component.m_237115_("message.velvarix.tank_not_yours")
                    .m_130940_(net.minecraft.ChatFormatting.RED));
            return InteractionResult.CONSUME;
        }

        ItemStack held = player.m_21120_(hand);
        if (FishStack.isFish(held)) {
            // When add returns false the held stack is left untouched and only the full message is
            // shown.
            if (!tank.add(held)) {
                say(player, Component.m_237110_("message.velvarix.tank_full",
                        6).m_130940_(net.minecraft.ChatFormatting.GOLD));
                return InteractionResult.CONSUME;
            }
            // The name is read before shrinking, because a stack of one is empty after shrink and
            // no longer carries the fish's name.
            Component name = held.m_41786_();
            held.m_41774_(1);
            level.m_5594_(null, pos, SoundEvents.f_11779_, SoundSource.BLOCKS, 0.8f, 1.1f);
            // The count is read after the add, so the message shows the new total, such as 3 of 6.
            say(player, Component.m_237110_("message.velvarix.tank_added",
                    name, tank.count(), 6)
                    .m_130940_(net.minecraft.ChatFormatting.AQUA));
            return InteractionResult.CONSUME;
        }

        // Sneaking with an empty main hand takes the last fish back; an empty returned stack means
        // the tank had nothing to give.
        if (held.m_41619_() && player.m_6144_()) {
            ItemStack out = tank.takeLast(sp);
            if (out.m_41619_()) {
                say(player, Component.m_237115_("message.velvarix.tank_empty")
                        .m_130940_(net.minecraft.ChatFormatting.GRAY));
            } else {
                level.m_5594_(null, pos, SoundEvents.f_11782_, SoundSource.BLOCKS, 0.8f, 1f);
                say(player, Component.m_237110_("message.velvarix.tank_taken", out.m_41786_())
                        .m_130940_(net.minecraft.ChatFormatting.AQUA));
            }
            return InteractionResult.CONSUME;
        }

        // Any other click, such as holding a non-fish item or an empty hand without sneaking,
        // reports the contents, this time in chat rather than the action bar.
        if (tank.count() == 0) {
            say(player, Component.m_237115_("message.velvarix.tank_empty")
                    .m_130940_(net.minecraft.ChatFormatting.GRAY));
        } else {
            MutableComponent list = Component.m_237119_();
            for (int i = 0; i < 6; i++) {
                ItemStack f = tank.fish(i);
                if (f.m_41619_()) continue;
                // Slots 0 to 5 are scanned and empty ones skipped; a gray comma goes before every
                // entry but the first, detected by the list still having no siblings.
                if (!list.m_7360_().isEmpty())
                    list.m_7220_(Component.m_237113_(", ").m_130940_(net.minecraft.ChatFormatting.GRAY));
                // Each entry is the fish name in white, then a space and its weight from Units.kg
                // in gray; the name is copied before styling so the stack's own component is not
                // restyled.
                list.m_7220_(f.m_41786_().m_6881_().m_130940_(net.minecraft.ChatFormatting.WHITE))
                        .m_7220_(Component.m_237113_(" ")
                                .m_7220_(Units.kg(FishStack.weight(f), 2))
                                .m_130940_(net.minecraft.ChatFormatting.GRAY));
            }
            player.m_213846_(Component.m_237110_("message.velvarix.tank_list",
                    tank.count(), 6, list)
                    .m_130940_(net.minecraft.ChatFormatting.AQUA));
        }
        return InteractionResult.CONSUME;
    }

    private static void say(Player p, Component c) {
        // Passing true shows the message on the action bar above the hotbar instead of in chat.
        p.m_5661_(c, true);
    }

    @Override
    public void m_6810_(BlockState s, Level l, BlockPos p, BlockState ns, boolean m) {
        // Contents drop only when the block becomes a different block, not on a mere state change
        // such as a new facing; this runs before super, which takes the block entity away.
        if (!s.m_60713_(ns.m_60734_()) && l.m_7702_(p) instanceof FishTankBlockEntity t) {
            t.dropAll(l, p);
        }
        super.m_6810_(s, l, p, ns, m);
    }
}
