/*
 * Gives permitted players a server-side sweep around themselves. It removes every TidespawnEntity
 * and TideWardenEntity within 64 blocks of the player's box. When m_36341_ is true, it also scans
 * a cube of radius 32 and clears every tide cairn and MonsterNestBlock it finds. Both counts feed
 * one status message, and a cooldown of 20 follows each permitted use.
 */
package com.velvarix.item;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Removes tidespawn and tide wardens around the player; while crouching it
 * also clears tide cairns and monster nests nearby.
 */
public class IslandCleanserItem extends Item {
    /**
     * This is the amount the player's bounding box grows on every side for the mob search, so the
     * reach is measured from the box edge.
     */
    private static final double MOBS = 64;
    /**
     * This is the radius of the block scan. Each axis runs from −32 to 32, which is 65 positions,
     * so one crouching use reads 65³ = 274,625 block states.
     */
    private static final int CAMPS = 32;

    public IslandCleanserItem(Properties p) {
        super(p);
    }

    private static boolean allowed(Player p) {
        // Either check is enough, and the Roles.builder check applies only to a ServerPlayer.
        return p.m_20310_(2) || p instanceof ServerPlayer sp && com.velvarix.social.Roles.builder(sp);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only a ServerLevel does any work. On any other level the stack is returned through
        // m_19090_ with no permission check.
        if (level instanceof ServerLevel sl) {
            if (!allowed(player)) {
                player.m_5661_(net.minecraft.network.chat.Component.m_237115_("npcmover.velvarix.no_rights")
                        .m_130940_(net.minecraft.ChatFormatting.RED), true);
                // A refused use returns here, so it gets no cooldown.
                return InteractionResultHolder.m_19100_(stack);
            }
            AABB box = player.m_20191_().m_82400_(MOBS);
            int mobs = 0;
            for (Mob m : sl.m_6443_(Mob.class, box,
                    e -> e instanceof com.velvarix.entity.tide.TidespawnEntity
                            || e instanceof com.velvarix.entity.tide.TideWardenEntity)) {
                sl.m_8767_(ParticleTypes.f_123759_, m.m_20185_(), m.m_20186_() + 0.5, m.m_20189_(),
                        8, 0.3, 0.4, 0.3, 0.02);
                m.m_146870_();
                // mobs counts each removed entity for the message.
                mobs++;
            }
            int camps = 0;
            if (player.m_36341_()) {
                BlockPos c = player.m_20183_();
                BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
                for (int x = -CAMPS; x <= CAMPS; x++) {
                    for (int z = -CAMPS; z <= CAMPS; z++) {
                        // y is the innermost loop, and at is one mutable position reused for every
                        // read and write.
                        for (int y = -CAMPS; y <= CAMPS; y++) {
                            at.m_122178_(c.m_123341_() + x, c.m_123342_() + y, c.m_123343_() + z);
                            BlockState s = sl.m_8055_(at);
                            if (s.m_60713_(com.velvarix.registry.FCBlocks.TIDE_CAIRN.get())
                                    || s.m_60734_() instanceof com.velvarix.block.MonsterNestBlock) {
                                // Each matching block is set to the Blocks.f_50016_ state with
                                // flag 3 and counted once.
                                sl.m_7731_(at, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
                                camps++;
                            }
                        }
                    }
                }
            }
            sl.m_5594_(null, player.m_20183_(), SoundEvents.f_11738_,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.4f);
            // m_36341_ is read again to pick the message key. The key for a plain use still
            // receives camps, which is 0 in that case.
            player.m_5661_(net.minecraft.network.chat.Component.m_237110_(
                            player.m_36341_() ? "cleanser.velvarix.done_camps" : "cleanser.velvarix.done",
                            mobs, camps)
                    .m_130940_(net.minecraft.ChatFormatting.GREEN), true);
            // The cooldown applies after every permitted use, even when nothing was found.
            player.m_36335_().m_41524_(this, 20);
            return InteractionResultHolder.m_19096_(stack);
        }
        return InteractionResultHolder.m_19090_(stack);
    }

    @Override
    public void m_7373_(ItemStack st, @Nullable Level level, List<net.minecraft.network.chat.Component> tip, TooltipFlag flag) {
        tip.add(net.minecraft.network.chat.Component.m_237115_("tooltip.velvarix.island_cleanser").m_130940_(net.minecraft.ChatFormatting.GRAY));
        tip.add(net.minecraft.network.chat.Component.m_237115_("tooltip.velvarix.island_cleanser.shift").m_130940_(net.minecraft.ChatFormatting.GRAY));
    }
}
