/*
 * Moves a living non-player entity in two steps that share state through the stack's tag: the
 * TARGET UUID and the TARGET_NAME string. The static onInteract handler, run at highest priority,
 * records the clicked entity. The block-use override then looks that UUID up in the player's
 * current level and moves the entity onto the clicked spot with its yaw snapped to 45° steps. It
 * also resets the path and updates the home restriction, islander post or sheep spot, then clears
 * both keys. A sneak-use drops a pick without moving anything, and the tooltip and m_5812_ show
 * whether a target is held; placing before picking fails with a hint.
 */
package com.velvarix.item;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "velvarix")
public class NpcMoverItem extends Item {
    private static final String TARGET = "NpcTarget";
    private static final String TARGET_NAME = "NpcTargetName";

    public NpcMoverItem(Properties p) {
        super(p);
    }

    /**
     * This checks m_7500_ or m_20310_(2) only, with no builder role as the cleanser has.
     */
    private static boolean allowed(Player player) {
        return player.m_7500_() || player.m_20310_(2);
    }

    /** Right-click an NPC to pick it up. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        ItemStack stack = event.getItemStack();
        // Events for any other item are left untouched.
        if (!(stack.m_41720_() instanceof NpcMoverItem)) {
            return;
        }
        Entity target = event.getTarget();
        if (target instanceof Player || !(target instanceof LivingEntity)) {
            return; // let normal interaction run for players and non-living entities
        }
        // The event is cancelled for every living non-player target before the hand and player
        // checks. So the entity's own interaction never runs with this item, even in the off hand
        // or when the player is not a ServerPlayer.
        event.setCanceled(true);
        event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
        if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)) {
            return;
        }
        if (!allowed(player)) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_("npcmover.velvarix.no_rights")
                    .m_130940_(net.minecraft.ChatFormatting.RED), true);
            return;
        }
        // A new pick overwrites any earlier one, so each stack holds only one target.
        CompoundTag tag = stack.m_41784_();
        tag.m_128362_(TARGET, target.m_20148_());
        // The name is stored as a plain string at pick time, so the tooltip can show it without a
        // lookup.
        tag.m_128359_(TARGET_NAME, target.m_5446_().getString());
        player.m_5661_(net.minecraft.network.chat.Component.m_237110_(
                "npcmover.velvarix.picked", target.m_5446_().m_6881_().m_130940_(net.minecraft.ChatFormatting.WHITE))
                .m_130940_(net.minecraft.ChatFormatting.GOLD), true);
        if (target instanceof net.minecraft.world.entity.Mob mob) {
            // Set to true when picked. The place and clear paths later set it back to false,
            // except for entities tagged velvarix_kind_sheep.
            mob.m_146915_(true);
        }
        player.m_284548_().m_8767_(net.minecraft.core.particles.ParticleTypes.f_123810_,
                target.m_20185_(), target.m_20186_() + target.m_20206_() + 0.3, target.m_20189_(),
                8, 0.2, 0.2, 0.2, 0.02);
        player.m_284548_().m_5594_(null, target.m_20183_(), SoundEvents.f_12019_,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.4f);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Player player = ctx.m_43723_();
        if (player == null) {
            return InteractionResult.PASS;
        }
        if (ctx.m_43725_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        // The cast relies on every player reaching this point, where f_46443_ is false, being a
        // ServerPlayer.
        net.minecraft.server.level.ServerPlayer server = (net.minecraft.server.level.ServerPlayer) player;
        if (!allowed(server)) {
            return InteractionResult.FAIL;
        }
        ItemStack stack = ctx.m_43722_();
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128403_(TARGET)) {
            server.m_5661_(net.minecraft.network.chat.Component.m_237115_("npcmover.velvarix.pick_first")
                    .m_130940_(net.minecraft.ChatFormatting.GRAY), true);
            return InteractionResult.FAIL;
        }
        ServerLevel level = server.m_284548_();
        UUID id = tag.m_128342_(TARGET);
        // The lookup covers only the player's current ServerLevel. On a null result both keys are
        // cleared, so the stack stops showing a target.
        Entity target = level.m_8791_(id);
        if (target == null) {
            server.m_5661_(net.minecraft.network.chat.Component.m_237115_("npcmover.velvarix.lost")
                    .m_130940_(net.minecraft.ChatFormatting.RED), true);
            tag.m_128473_(TARGET);
            tag.m_128473_(TARGET_NAME);
            return InteractionResult.FAIL;
        }

        // Blocks with a collision shape: place on the clicked face. The yaw
        // is snapped to 45° steps.
        BlockPos at = ctx.m_8083_();
        if (!level.m_8055_(at).m_60812_(level, at).m_83281_()) {
            // Otherwise at stays on the clicked block itself, whose shape is empty.
            at = at.m_121945_(ctx.m_43719_());
        }
        float yaw = Mth.m_14177_(server.m_146908_() + 180f);
        // Example: a wrapped value of 100 gives 100 / 45 ≈ 2.22, which rounds to 2, so the yaw is
        // 90. A value of 157.5 gives 3.5, which rounds up to 4, so the yaw is 180.
        yaw = Math.round(yaw / 45f) * 45f;

        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123759_,
                target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(), 10, 0.3, 0.3, 0.3, 0.02);
        // x and z are centred on the block, and y sits at its bottom.
        target.m_6021_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        // The same snapped yaw goes to all three setters; m_5618_ is called only for a
        // LivingEntity.
        target.m_146922_(yaw);
        target.m_5616_(yaw);
        if (target instanceof net.minecraft.world.entity.LivingEntity le) {
            le.m_5618_(yaw);
        }
        if (target instanceof net.minecraft.world.entity.Mob mob) {
            // This undoes the flag set at pick time, unless the entity carries the
            // velvarix_kind_sheep tag.
            mob.m_146915_(target.m_19880_().contains("velvarix_kind_sheep"));
            mob.m_21573_().m_26573_(); // drop any path from before the move
            mob.m_21530_();
            // This runs only when m_21536_ is true. The radius is m_21535_ truncated to int with a
            // floor of 1, so 0.5 gives 1 and 8.7 gives 8.
            if (mob instanceof net.minecraft.world.entity.PathfinderMob pm && pm.m_21536_()) {
                // Move the home restriction to the new spot.
                pm.m_21446_(at, (int) Math.max(1f, pm.m_21535_()));
            }
        }
        if (target instanceof com.velvarix.entity.tide.IslanderEntity islander) {
            islander.setPost(at); // their new post
        }
        // This goes by the entity's tag, not its class, so moving any entity with this tag moves
        // the level's sheep spot.
        if (target.m_19880_().contains("velvarix_kind_sheep")) {
            com.velvarix.location.HarbourState.get(level).setSheepSpot(at); // new grazing spot
        }
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123810_,
                at.m_123341_() + 0.5, at.m_123342_() + 1.0, at.m_123343_() + 0.5, 12, 0.3, 0.5, 0.3, 0.02);
        level.m_5594_(null, at, SoundEvents.f_11852_, net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.2f);
        server.m_5661_(net.minecraft.network.chat.Component.m_237110_("npcmover.velvarix.moved",
                        target.m_5446_().m_6881_().m_130940_(net.minecraft.ChatFormatting.WHITE))
                .m_130940_(net.minecraft.ChatFormatting.GOLD), true);
        // Both keys are cleared after a move, so each pick allows one placement.
        tag.m_128473_(TARGET);
        tag.m_128473_(TARGET_NAME);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Without m_6144_ the stack is returned through m_19098_ and nothing changes.
        if (!player.m_6144_()) {
            return InteractionResultHolder.m_19098_(stack);
        }
        // Sneak-use: forget the picked target.
        if (!level.f_46443_ && stack.m_41783_() != null && stack.m_41783_().m_128403_(TARGET)) {
            // The cast holds because this branch requires f_46443_ to be false. If the lookup
            // finds nothing, only the tag is cleared.
            net.minecraft.world.entity.Entity held = ((ServerLevel) level)
                    .m_8791_(stack.m_41783_().m_128342_(TARGET));
            if (held instanceof net.minecraft.world.entity.Mob mob && !held.m_19880_().contains("velvarix_kind_sheep")) {
                // This mirrors the place path: the flag set at pick time is reset unless the
                // entity is tagged velvarix_kind_sheep.
                mob.m_146915_(false);
            }
            stack.m_41783_().m_128473_(TARGET);
            stack.m_41783_().m_128473_(TARGET_NAME);
            player.m_5661_(net.minecraft.network.chat.Component.m_237115_("npcmover.velvarix.cleared")
                    .m_130940_(net.minecraft.ChatFormatting.GRAY), true);
        }
        // The second argument is f_46443_, so the result differs only by side.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // True exactly while a TARGET is stored.
        return stack.m_41783_() != null && stack.m_41783_().m_128403_(TARGET);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<net.minecraft.network.chat.Component> tooltip, TooltipFlag flag) {
        // The holding line shows the stored name and comes before the general line.
        if (stack.m_41783_() != null && stack.m_41783_().m_128441_(TARGET_NAME)) {
            tooltip.add(net.minecraft.network.chat.Component.m_237110_("npcmover.velvarix.holding",
                    stack.m_41783_().m_128461_(TARGET_NAME)).m_130940_(net.minecraft.ChatFormatting.GOLD));
        }
        tooltip.add(net.minecraft.network.chat.Component.m_237115_("tooltip.velvarix.npc_mover")
                .m_130940_(net.minecraft.ChatFormatting.GRAY));
    }
}
