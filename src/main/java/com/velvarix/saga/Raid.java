/*
 * Runs a per-player raid cycle on a timer: onServerTick visits each online player every PERIOD
 * ticks, and tickPlayer checks a running raid first, then a pending warning, then the cooldown,
 * and only then tries to start a raid. Each player's counters live in STATES under their UUID.
 * Leaving the islands dimension, or moving too far from the island centre, clears the warning and
 * the running raid but keeps the cooldown. Raid mobs get SOURCE as their home, so count and
 * withdraw can find them through TideRegistry. An entry stays in STATES until forget removes it.
 */
package com.velvarix.saga;

import com.velvarix.VelvaRix;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.economy.Prices;
import com.velvarix.entity.tide.TideKind;
import com.velvarix.entity.tide.TideRegistry;
import com.velvarix.entity.tide.TidespawnEntity;
import com.velvarix.feed.FeedKind;
import com.velvarix.island.IslandGenerator;
import com.velvarix.island.IslandManager;
import com.velvarix.location.LocationManager;
import com.velvarix.progression.GoalTracker;
import com.velvarix.registry.FCEntities;
import com.velvarix.registry.FCItems;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * Night raids on a player's own island.
 *
 * <p>Each online player is checked every {@value #PERIOD} ticks: an optional
 * warning, then a landing of tidespawn around the island's edge, then either a
 * reward when all of them are killed or a withdrawal when time runs out.</p>
 */
public final class Raid {

    /**
     * Home tag given to every raider that land spawns; count and withdraw look mobs up by it.
     */
    public static final ResourceLocation SOURCE = VelvaRix.id("raid");

    /** Tick period. Everything below is counted in these. */
    private static final int PERIOD = 200;

    /** Re-arm delay after a raid resolves, miss or hold. */
    private static final int COOLDOWN = 16800;

    /** One in this many checks starts a raid once the cooldown has run out. */
    private static final int CHANCE = 6;

    /** How long a raid runs before the remaining raiders withdraw. */
    private static final int PATIENCE = 6000;

    /** Lead time when the raid-warning repair is owned. */
    private static final int WARNING = 1100;

    /**
     * Counters are in ticks and go down by PERIOD per check; -1 means that phase is inactive. The
     * first cooldown of 3600 holds off a new player's first raid for 18 checks.
     */
    private static final class State {
        int cooldown = 3600;
        int warning = -1;
        int running = -1;
        int size;
    }

    private static final Map<UUID, State> STATES = new HashMap<>();

    private Raid() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (event.getServer().m_129921_() % PERIOD != 0) {
            return;
        }
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            tickPlayer(player);
        }
    }

    private static void tickPlayer(ServerPlayer player) {
        // A player with no entry gets a fresh State here, so they start on the initial cooldown.
        State state = STATES.computeIfAbsent(player.m_20148_(), id -> new State());

        if (!player.m_9236_().m_46472_().equals(LocationManager.ISLANDS)) {
            reset(state);
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        BlockPos centre = IslandManager.islandCentre(player);
        if (centre == null) {
            return;
        }
        // More than 140 blocks from the island centre.
        if (player.m_20183_().m_123331_(centre) > 19600.0) {
            reset(state);
            return;
        }

        PlayerProgress progress = FCCapabilities.get(player);

        // The countdown is reduced before the raiders are counted, so a cleared raid is rewarded
        // even on the check where time runs out. PATIENCE of 6000 gives 30 checks.
        if (state.running > 0) {
            state.running -= PERIOD;
            int left = count(level, centre);
            if (left <= 0) {
                finish(player, level, centre, progress, state);
            } else if (state.running <= 0) {
                // Time out: the raiders leave and the raid is over.
                withdraw(level, centre);
                // The raid is over either way, so the cooldown starts again here.
                state.running = -1;
                state.cooldown = COOLDOWN;
                FeedKind.CAMP.send(player, Component.m_237115_("feed.velvarix.raid_over"));
            }
            return;
        }

        // With the warning repair, 1100 steps down through 900, 700, 500, 300 and 100 to -100, so
        // the landing comes on the sixth check, 1200 ticks later. Without it, the 200 ticks run
        // out on the next check.
        if (state.warning > 0) {
            state.warning -= PERIOD;
            if (state.warning <= 0) {
                land(player, level, centre, progress, state);
            }
            return;
        }

        if (state.cooldown > 0) {
            // COOLDOWN of 16800 takes 84 checks to use up; the check that reaches zero still
            // returns, so a raid can start on the check after.
            state.cooldown -= PERIOD;
            return;
        }

        // No raids before the SOMETHING_IN_THE_SURF chapter.
        if (progress.chapter().ordinal() < Chapter.SOMETHING_IN_THE_SURF.ordinal()) {
            return;
        }

        // Only at night, and only on one check in CHANCE.
        long time = level.m_46468_() % 24000L;
        // Time of day within a 24000-tick day; a raid can only start from 13200 to 22800, both
        // included.
        if (time < 13200L || time > 22800L) {
            return;
        }
        // A start is rolled only after the chapter, night and cooldown tests pass, so each
        // qualifying check has a 1 in 6 chance.
        if (level.f_46441_.m_188503_(CHANCE) != 0) {
            return;
        }

        // The size is fixed when the raid triggers and is used later by land.
        state.size = size(progress, level);
        boolean warned = Repair.has(progress, Repair.Effect.RAID_WARNING);
        state.warning = warned ? WARNING : PERIOD;

        if (warned) {
            FeedKind.CAMP.send(player, Component.m_237115_("feed.velvarix.raid_warning")
                    .m_7220_(Component.m_237113_(". "))
                    .m_7220_(Component.m_237115_("message.velvarix.raid_warning")));
            level.m_5594_(null, centre, SoundEvents.f_11699_, SoundSource.NEUTRAL, 2.4F, 0.8F);
        }
    }

    /**
     * Raid size grows with liberated harbours and gear rank, shrinks with the
     * raid-strength repair, and stays between 2 and 10.
     */
    private static int size(PlayerProgress progress, ServerLevel level) {
        // Example: 4 liberated harbours, gear rank 5 and a 0.25 bonus give base 2 + 4 + 2 = 8, and
        // round(8 × 0.75) = 6. The base can reach 11, so the clamp to 10 matters.
        int base = 2 + Math.min(6, progress.liberated().size()) + Math.min(3, progress.gearRank() / 2);
        float wall = Repair.bonus(progress, Repair.Effect.RAID_STRENGTH);
        return Math.max(2, Math.min(10, Math.round(base * (1.0F - wall))));
    }

    private static void land(ServerPlayer player, ServerLevel level, BlockPos centre, PlayerProgress progress, State state) {
        state.warning = -1;
        // The raid is marked as running before any mob is placed; the zero-placed branch below
        // undoes this.
        state.running = PATIENCE;

        int tier = Math.min(3, progress.liberated().size() / 2);
        // The scale runs from 0.85 at gear rank 0 up to 1.20 at rank 5 and above.
        float scale = 0.85F + Math.min(5, progress.gearRank()) * 0.07F;
        TideKind[] pool = TideKind.poolFor(tier);

        int radius = IslandGenerator.baseRadius();
        int placed = 0;
        // A size of 6 allows up to 48 attempts; a spot with no ground uses up an attempt without
        // placing a mob.
        for (int attempt = 0; attempt < state.size * 8 && placed < state.size; attempt++) {
            // A random spot two to six blocks inside the island's edge.
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            // Distance from the centre falls between radius - 6 and radius - 2.
            double out = radius - 2 - level.f_46441_.m_188500_() * 4.0;
            BlockPos at = centre.m_7918_(
                    (int) Math.round(Math.cos(angle) * out), 0,
                    (int) Math.round(Math.sin(angle) * out));
            BlockPos ground = Ruins.groundAt(level, at.m_123341_(), at.m_123343_(), centre.m_123342_() - 1, radius);
            if (ground == null) {
                continue;
            }
            TidespawnEntity mob = FCEntities.TIDESPAWN.get().m_20615_(level);
            if (mob == null) {
                // If the entity cannot be created, the loop stops instead of retrying.
                break;
            }
            mob.m_7678_(ground.m_123341_() + 0.5, ground.m_123342_(), ground.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360.0F, 0.0F);
            mob.setKind(pool[level.f_46441_.m_188503_(pool.length)], scale);
            mob.setHome(SOURCE, null);
            mob.m_6710_(player);
            mob.m_6518_(level, level.m_6436_(ground), MobSpawnType.EVENT, null, null);
            level.m_7967_(mob);
            placed++;
        }

        // When nothing could be placed, the raid ends quietly: no message, and a full cooldown.
        if (placed == 0) {
            state.running = -1;
            state.cooldown = COOLDOWN;
            return;
        }
        // The size is replaced by the number actually placed, so finish pays for the mobs that
        // spawned, not for the planned count.
        state.size = placed;
        FeedKind.CAMP.send(player, Component.m_237110_("feed.velvarix.raid", placed));
        level.m_5594_(null, centre, SoundEvents.f_215769_, SoundSource.HOSTILE, 3.0F, 0.7F);
    }

    private static void finish(ServerPlayer player, ServerLevel level, BlockPos centre, PlayerProgress progress, State state) {
        state.running = -1;
        state.cooldown = COOLDOWN;

        // The reward scales with the size of the raid.
        long coins = Prices.reward(200L + state.size * 140L);
        int salvage = 4 + state.size * 2;

        progress.addCoins(coins);
        ItemHandlerHelper.giveItemToPlayer(player, new ItemStack(FCItems.SALVAGE.get(), salvage));
        // Syncs the progress after the coin change so the client sees it.
        FCCapabilities.sync(player, progress);

        FeedKind.HARBOUR.send(player, Component.m_237110_("message.velvarix.raid_held", coins, salvage));
        level.m_5594_(null, centre, SoundEvents.f_11736_, SoundSource.NEUTRAL, 1.6F, 1.2F);
        GoalTracker.check(player);
    }

    /** Removes the raiders still close to the island centre. */
    private static void withdraw(ServerLevel level, BlockPos centre) {
        // Any mob with the raid tag in this level within 127.8 blocks of this centre is removed,
        // whichever player's raid it came from.
        for (TidespawnEntity mob : TideRegistry.of(SOURCE)) {
            if (mob.m_9236_() == level && mob.m_20183_().m_123314_(centre, 127.8)) {
                mob.m_146870_();
            }
        }
    }

    /**
     * Counts raid-tagged mobs in this level within 90 blocks of the centre on each axis; a raider
     * that wanders outside this box no longer keeps the raid going.
     */
    private static int count(ServerLevel level, BlockPos centre) {
        int n = 0;
        for (TidespawnEntity mob : TideRegistry.of(SOURCE)) {
            if (mob.m_9236_() == level
                    && Math.abs(mob.m_20185_() - centre.m_123341_()) <= 90.0
                    && Math.abs(mob.m_20189_() - centre.m_123343_()) <= 90.0
                    && Math.abs(mob.m_20186_() - centre.m_123342_()) <= 90.0) {
                n++;
            }
        }
        return n;
    }

    /**
     * The cooldown and size are left as they were, so leaving and coming back does not reset the
     * wait between raids.
     */
    private static void reset(State state) {
        state.warning = -1;
        state.running = -1;
    }

    /**
     * Drops the player's counters; if they are ticked again later, they start over with the
     * initial cooldown.
     */
    public static void forget(UUID player) {
        STATES.remove(player);
    }
}
