/*
 * Places one of eight numbered fish spots, or relocates the deer, when a permitted player uses the
 * item on a block in the spawn level. The next fish spot is kept as a counter in the stack's tag,
 * and index reduces it modulo 8. Placing, sneak-skipping and the tooltip all read that same
 * wrapped value. Placement runs only on the server, after the permission and spawn-zone checks.
 */
package com.velvarix.item;

import com.velvarix.location.KindSheep;
import com.velvarix.location.SpawnHunt;
import com.velvarix.location.SpawnZone;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * Operator tool for placing the spawn hunt fish spots (eight, cycled in order)
 * or moving the deer, only inside the spawn zone.
 */
public class SpawnPlacerItem extends Item {

    /**
     * Fixed per item instance at construction: HUNT_FISH items cycle through spots, DEER items
     * move the deer.
     */
    public enum Kind { HUNT_FISH, DEER }

    /**
     * The stored counter only grows here and is never reset; wrapping happens on read, in index.
     */
    private static final String INDEX = "FishIndex";

    private final Kind kind;

    public SpawnPlacerItem(Kind kind, Item.Properties properties) {
        super(properties);
        this.kind = kind;
    }

    /**
     * Creative mode or permission level 2 passes.
     */
    private static boolean allowed(Player player) {
        return player.m_7500_() || player.m_20310_(2);
    }

    private static int index(ItemStack stack) {
        // floorMod keeps the result in 0..7 even for negative or large counts, so 9 gives 1 and -1
        // gives 7. A stack with no counter reads 0.
        return Math.floorMod(stack.m_41784_().m_128451_(INDEX), 8);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        if (player == null) {
            return InteractionResult.PASS;
        }
        if (!(context.m_43725_() instanceof ServerLevel level)) {
            // On the client the use reports success without acting; the checks and placement below
            // run only on the server.
            return InteractionResult.SUCCESS;
        }
        if (!allowed(player)) {
            player.m_5661_(Component.m_237115_("npcmover.velvarix.no_rights")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }
        if (!SpawnZone.isSpawn(level)) {
            player.m_5661_(Component.m_237115_("placer.velvarix.harbour_only")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }
        // The target is the block next to the clicked face, not the clicked block itself.
        BlockPos at = context.m_8083_().m_121945_(context.m_43719_());
        ItemStack stack = context.m_43722_();
        if (kind == Kind.DEER) {
            KindSheep.relocate(level, at);
            player.m_5661_(Component.m_237115_("placer.velvarix.deer_placed")
                    .m_130940_(ChatFormatting.GREEN), true);
        } else {
            int i = index(stack);
            SpawnHunt.place(level, i, at);
            // For a counter of 7, this places spot index 7, stores 8, and reports spot 8 of 8 with
            // 1 as the next spot, since floorMod(8, 8) + 1 is 1.
            stack.m_41784_().m_128405_(INDEX, i + 1);
            player.m_5661_(Component.m_237110_("placer.velvarix.fish_placed",
                            i + 1, 8, Math.floorMod(i + 1, 8) + 1)
                    .m_130940_(ChatFormatting.GREEN), true);
        }
        level.m_8767_(ParticleTypes.f_123748_, at.m_123341_() + 0.5, at.m_123342_() + 0.5,
                at.m_123343_() + 0.5, 12, 0.4, 0.4, 0.4, 0.0);
        level.m_5594_(null, at, SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8f, 1.3f);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only HUNT_FISH items react to a sneaking use in the air; every other use passes.
        if (kind == Kind.HUNT_FISH && player.m_36341_()) {
            // Sneak-use skips to the next spot without placing.
            if (!level.m_5776_()) {
                int next = index(stack) + 1;
                stack.m_41784_().m_128405_(INDEX, next);
                player.m_5661_(Component.m_237110_("placer.velvarix.fish_next",
                                Math.floorMod(next, 8) + 1, 8)
                        .m_130940_(ChatFormatting.GOLD), true);
            }
            // The counter and message change only on the server, while the returned result differs
            // per side according to isClientSide.
            return InteractionResultHolder.m_19092_(stack, level.m_5776_());
        }
        return InteractionResultHolder.m_19098_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
            TooltipFlag flag) {
        if (kind == Kind.DEER) {
            tooltip.add(Component.m_237115_("tooltip.velvarix.deer_placer")
                    .m_130940_(ChatFormatting.GRAY));
        } else {
            // Shows the wrapped index plus one, so the tooltip names the spot the next placement
            // will use.
            tooltip.add(Component.m_237110_("tooltip.velvarix.fish_placer",
                            index(stack) + 1, 8)
                    .m_130940_(ChatFormatting.GRAY));
        }
    }
}
