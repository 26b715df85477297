package com.velvarix.island;

import com.velvarix.VelvaRix;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.entity.tide.TidespawnEntity;
import com.velvarix.feed.FeedKind;
import com.velvarix.item.FishingRodItem;
import com.velvarix.item.RodTier;
import com.velvarix.location.LocationManager;
import com.velvarix.location.SpawnZone;
import com.velvarix.registry.FCItems;
import com.velvarix.saga.Raid;
import com.velvarix.saga.SagaTracker;
import com.velvarix.saga.WreckSite;
import com.velvarix.server.SpawnFlight;
import com.velvarix.server.WaterLedge;
import com.velvarix.tackle.HookType;
import com.velvarix.tackle.LineType;
import com.velvarix.tackle.Rig;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Player events for the island world: login, logout, per-tick checks and respawn. */
public final class IslandEventHandler {

    /** Players with an island who are below this height and out of the water are sent home. */
    private static final int CATCH_Y = 51;

    private IslandEventHandler() {
    }

    /** Announces the day; returning islanders get their essentials restored, new players are placed and welcomed. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        PlayerProgress progress = FCCapabilities.get(player);
        SagaTracker.refresh(player);
        announceDay(player);
        if (progress.hasIsland()) {
            restoreEssentials(player);
            return;
        }
        // Fall back to the island grid when the player cannot be placed in the spawn zone.
        if (!SpawnZone.toSpawn(player)) {
            IslandManager.teleportHome(player);
        }
        // Sets the respawn point to the current dimension and block position after placement, so
        // later deaths without a bed return here rather than to world spawn.
        player.m_9158_(player.m_9236_().m_46472_(), player.m_20183_(), 0.0F, true, false);
        player.m_213846_(Component.m_237115_("message.velvarix.welcome").m_130940_(ChatFormatting.AQUA));
        player.m_213846_(Component.m_237115_("message.velvarix.welcome_hint").m_130940_(ChatFormatting.GRAY));
        VelvaRix.LOGGER.info("[VelvaRix] starter kit for new player {}", player.m_36316_().getName());
        // Deferred to the server thread; skipped if the player has disconnected meanwhile.
        player.f_8924_.execute(() -> {
            if (!player.m_9232_()) {
                restoreEssentials(player);
            }
        });
    }

    /** Removes the journal, tablet and compass and, once the starter kit has been taken, gives bare ice rods
     *  the basic rig. */
    private static void restoreEssentials(ServerPlayer player) {
        boolean gave = false;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(FCItems.JOURNAL.get())
                    || stack.m_150930_(FCItems.TABLET.get())
                    || stack.m_150930_(FCItems.COMPASS.get())) {
                player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
            }
        }
        // Ice rods are only rigged after the starter kit has been taken; before that the journal,
        // tablet and compass are still removed.
        if (!StarterKit.taken(player)) {
            return;
        }
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            // Only ice-style rods with neither line nor hook get the basic rig, so a rod with just
            // one of the two is left as is.
            if (stack.m_41720_() instanceof FishingRodItem rod
                    && rod.tier().style() == RodTier.Style.ICE
                    && Rig.line(stack) == LineType.NONE && Rig.hook(stack) == HookType.NONE) {
                Rig.basic(stack);
                gave = true;
            }
        }
        if (gave) {
            FeedKind.GEAR.send(player, Component.m_237115_("message.velvarix.kit_restored"));
        }
    }

    /** Sends the player's chapter and, if there is one, the wreck site of their level. */
    private static void announceDay(ServerPlayer player) {
        PlayerProgress progress = FCCapabilities.get(player);
        FeedKind.CHAPTER.send(player, Component.m_237110_("feed.velvarix.chapter",
                Component.m_237115_(progress.chapter().titleKey())));
        Component wreck = WreckSite.name(player.m_9236_());
        // An empty wreck name means the level has no wreck site, and the message is skipped.
        if (!wreck.getString().isEmpty()) {
            FeedKind.CATCH.send(player, Component.m_237110_("feed.velvarix.wreck_site", wreck));
        }
    }

    /** Drops the player's raid and briefing state. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Raid.forget(event.getEntity().m_20148_());
        TidespawnEntity.forgetBriefing(event.getEntity().m_20148_());
    }

    /** Ticks spawn helpers, keeps players inside the spawn zone and sends islanders below the catch height home. */
    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick in the END phase; without this check every check and teleport would
        // run twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }
        SpawnFlight.tick(player);
        WaterLedge.tick(player);

        // In the spawn zone the catch height does not apply; the player is only held inside the
        // zone.
        if (SpawnZone.isSpawn(player.m_9236_())) {
            SpawnZone.holdInside(player);
            return;
        }
        if (player.m_20186_() >= CATCH_Y) return;
        if (!player.m_9236_().m_46472_().equals(LocationManager.ISLANDS)) return;
        // Players swimming or in lava are never caught, even below the catch height.
        if (player.m_20069_() || player.m_204029_(FluidTags.f_13131_)) {
            return;
        }
        PlayerProgress progress = FCCapabilities.get(player);
        if (!progress.hasIsland()) {
            return;
        }
        // Reset fall distance and motion before moving the player home.
        player.f_19789_ = 0.0F;
        // Clearing fall distance and velocity and marking motion as changed keeps the player from
        // taking fall damage or keeping momentum after the teleport.
        player.m_20256_(Vec3.f_82478_);
        player.f_19864_ = true;
        IslandManager.teleportHome(player);
        player.m_5661_(Component.m_237115_("island.velvarix.caught").m_130940_(ChatFormatting.AQUA), true);
    }

    /** Islanders without a respawn point respawn at home. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.isEndConquered()) return; // returning from the End
        PlayerProgress progress = FCCapabilities.get(player);
        // A null respawn position means no bed or anchor is set; players with one keep the vanilla
        // respawn.
        if (progress.hasIsland() && player.m_8961_() == null) {
            IslandManager.teleportHome(player);
        }
    }
}
