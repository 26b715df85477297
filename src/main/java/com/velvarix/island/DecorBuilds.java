package com.velvarix.island;

import com.velvarix.block.DecorBlock;
import com.velvarix.item.DecorItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Placing decor as a timed build rather than a click: the player keeps holding the item near the
 * spot and it is placed after {@link #TICKS} ticks, with sounds, particles and progress messages
 * along the way.
 *
 * <p>Nothing is placed until it completes: switching the held item or walking out of reach stops
 * the build.</p>
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class DecorBuilds {
    /**
     * Ticks at 20 per second: 50 ticks is 2.5 seconds.
     */
    public static final int TICKS = 50; // 2.5s

    /** Maximum distance from the build position before the build stops. */
    private static final double REACH = 6.0;

    private record Build(InteractionHand hand, BlockHitResult hit, BlockPos pos, Item item, int[] done,
                         Direction facing, float yaw) {}

    /**
     * Keyed by player UUID, so each player has at most one build; entries persist only in memory.
     */
    private static final Map<UUID, Build> BUILDS = new HashMap<>();

    private DecorBuilds() {}

    /** Starts a build at this position, locked to the item in that hand. */
    public static void start(ServerPlayer player, InteractionHand hand, BlockHitResult hit, BlockPos pos) {
        // A second start while building is ignored rather than restarting the timer.
        if (BUILDS.containsKey(player.m_20148_())) return; // one build at a time
        BUILDS.put(player.m_20148_(), new Build(hand, hit, pos.m_7949_(),
                player.m_21120_(hand).m_41720_(), new int[1],
                // Facing and yaw are taken now, so the finished block faces the way the player did at the start.
                player.m_6350_(), DecorBlock.placementYaw(player.m_146908_())));
        player.m_9236_().m_5594_(null, pos, net.minecraft.sounds.SoundEvents.f_12635_, net.minecraft.sounds.SoundSource.BLOCKS, 0.8f, 0.8f);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, after the world has updated.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null || BUILDS.isEmpty()) return;
        Iterator<Map.Entry<UUID, Build>> it = BUILDS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
            Build build = entry.getValue();
            // A player who logged out drops the build silently.
            if (player == null) { it.remove(); continue; }

            ItemStack stack = player.m_21120_(build.hand());
            // Only the item type is compared, so a different stack of the same item keeps the
            // build going.
            boolean same = stack.m_41720_() == build.item()
                    && player.m_20275_(build.pos().m_123341_() + 0.5, build.pos().m_123342_() + 0.5,
                    build.pos().m_123343_() + 0.5) <= REACH * REACH;
            if (!same) {
                it.remove();
                player.m_5661_(Component.m_237115_("decor.velvarix.build_stopped").m_130940_(ChatFormatting.GRAY), true);
                continue;
            }

            // The counter lives in a one-element array because records are immutable.
            int t = ++build.done()[0];
            ServerLevel level = player.m_284548_();
            // Every 8 ticks a sound, alternating at every 16; pitch varies between 0.9 and 1.2.
            if (t % 8 == 0) {
                level.m_5594_(null, build.pos(),
                        t % 16 == 0 ? net.minecraft.sounds.SoundEvents.f_12634_ : net.minecraft.sounds.SoundEvents.f_11670_,
                        net.minecraft.sounds.SoundSource.BLOCKS, 0.7f, 0.9f + level.f_46441_.m_188501_() * 0.3f);
                // The material budding off -- a block break particle in the block's own texture.
                if (stack.m_41720_() instanceof DecorItem decor) {
                    level.m_8767_(new net.minecraft.core.particles.BlockParticleOption(
                                    ParticleTypes.f_123794_, decor.m_40614_().m_49966_()),
                            build.pos().m_123341_() + 0.5, build.pos().m_123342_() + 0.4, build.pos().m_123343_() + 0.5,
                            6, 0.3, 0.3, 0.3, 0.05);
                }
            }
            // Progress every 5 ticks: at tick 25 of 50 the message shows 50.
            if (t % 5 == 0 && t < TICKS) {
                player.m_5661_(Component.m_237110_("decor.velvarix.building",
                        Math.round(t * 100f / TICKS)).m_130940_(ChatFormatting.GOLD), true);
            }
            if (t < TICKS) continue;

            // Removed before placing so a failing placement never retries on the next tick.
            it.remove();
            if (stack.m_41720_() instanceof DecorItem decor) {
                var ctx = new net.minecraft.world.item.context.BlockPlaceContext(player, build.hand(), stack, build.hit());
                BlockPos target = ctx.m_8083_();
                // Snapshot of the target so a cancelled placement can be rolled back.
                net.minecraftforge.common.util.BlockSnapshot before =
                        net.minecraftforge.common.util.BlockSnapshot.create(level.m_46472_(), level, target);
                var result = decor.finish(ctx);
                if (result.m_19077_()) {
                    var placed = level.m_8055_(target);
                    if (placed.m_60734_() instanceof DecorBlock) {
                        DecorBlock.turn(level, target, build.yaw());
                    } else if (placed.m_61138_(net.minecraft.world.level.block.HorizontalDirectionalBlock.f_54117_)) {
                        level.m_7731_(target, placed.m_61124_(
                                net.minecraft.world.level.block.HorizontalDirectionalBlock.f_54117_,
                                build.facing().m_122424_()), 3);
                    }
                }
                // Checked after placement so handlers see the real block; a cancel restores the
                // snapshot.
                if (result.m_19077_() && net.minecraftforge.event.ForgeEventFactory.onBlockPlace( // placement cancelled by an event handler
                        player, before, build.hit().m_82434_())) {
                    before.restore(true, false);
                    // The item is given back outside creative, since placement consumed it.
                    if (!player.m_150110_().f_35937_) player.m_150109_().m_36054_(new ItemStack(decor));
                    player.m_5661_(Component.m_237115_("decor.velvarix.build_blocked").m_130940_(ChatFormatting.RED), true);
                    continue;
                }
                if (result.m_19077_()) {
                    level.m_5594_(null, build.pos(), net.minecraft.sounds.SoundEvents.f_11671_, net.minecraft.sounds.SoundSource.BLOCKS, 0.5f, 1.4f);
                    level.m_8767_(ParticleTypes.f_123748_, build.pos().m_123341_() + 0.5,
                            build.pos().m_123342_() + 0.8, build.pos().m_123343_() + 0.5, 10, 0.4, 0.3, 0.4, 0.0);
                } else {
                    // Nothing was placed.
                    player.m_5661_(Component.m_237115_("decor.velvarix.build_blocked").m_130940_(ChatFormatting.RED), true);
                }
            }
        }
    }
}
