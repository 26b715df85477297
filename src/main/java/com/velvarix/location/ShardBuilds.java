package com.velvarix.location;

import com.velvarix.VelvaRix;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.cinema.Cinematics;
import com.velvarix.data.VelvaRixData;
import com.velvarix.island.IslandKits;
import com.velvarix.premium.FishPass;
import com.velvarix.saga.Archipelago;
import com.velvarix.saga.Expedition;
import com.velvarix.saga.Exploration;
import com.velvarix.saga.Vaults;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Builds players' personal isle copies from their kits, holds players who are waiting for one, prepares the
 * next reachable copy ahead of time, and sends players who log in on someone else's isle back to spawn.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class ShardBuilds {
    /**
     * Paste job keys for copies are this prefix plus the copy's path, so they share one queue
     * namespace with home isle jobs.
     */
    private static final String PREFIX = "shard:";

    /** How long a player waits for a copy before being told it is slow. */
    private static final long GIVE_UP_MS = 4 * 60_000L;

    /** Ticks a player must have been online before copies are prepared ahead for them. */
    private static final int AHEAD_AFTER_TICKS = 20 * 90;

    private record Waiting(ResourceLocation zone, ResourceLocation copy, long since) {}

    /**
     * Concurrent because players are added from command paths and drained on the server tick.
     */
    private static final Map<UUID, Waiting> WAITING = new ConcurrentHashMap<>();

    /** Total blocks per copy job, for the progress percentage. */
    private static final Map<String, Integer> TOTAL = new ConcurrentHashMap<>();

    /** Players with nothing left to prepare ahead. */
    private static final Set<UUID> AHEAD_DONE = ConcurrentHashMap.newKeySet();

    private ShardBuilds() {}

    static String key(FishingLocation loc) { return PREFIX + loc.id().m_135815_(); }

    public static boolean building(FishingLocation loc) { return PasteJobs.busy(key(loc)); }

    /** Starts building this copy with priority. */
    static void start(ServerLevel level, FishingLocation loc) { start(level, loc, true); }

    /** {@code urgent} moves the job to the front of the paste queue. */
    static void start(ServerLevel level, FishingLocation loc, boolean urgent) {
        String key = key(loc);
        // Already queued: only promote it.
        if (PasteJobs.busy(key)) { if (urgent) PasteJobs.prioritize(key); return; }
        String kit = IslandKits.zoneKit(loc.id());
        // The kit is loaded only when its info exists, otherwise the small isle fallback is used.
        SchematicInstaller.Schematic schem = IslandKits.info(kit) == null ? null : IslandKits.load(kit);
        if (schem == null) {
            // No kit: build the small isle instead.
            LocationManager.buildSmall(level, loc);
            return;
        }

        ZoneStyle style = ZoneStyle.of(loc.id());
        net.minecraft.core.BlockPos centre = Isles.centre(loc, style);
        SchematicInstaller.Job job = SchematicInstaller.job(level, schem, centre, loc.anchor().m_123342_());
        // At least 1 so percent never divides by zero for an empty job.
        TOTAL.put(key, Math.max(1, job.left()));
        // The completion callback clears the total first, so percent reports 100 as soon as the
        // job ends.
        PasteJobs.add(key, job, report -> {
            TOTAL.remove(key);
            LocationManager.finishCopy(level, loc);
            seed(level, loc);
            Exploration.ensure(level, loc);
            Vaults.ensure(level, loc);
            Expedition.queue(level, loc);
            VelvaRix.LOGGER.info("[VelvaRix] personal isle {} is ready", loc.id());
        });
        if (urgent) PasteJobs.prioritize(key);
    }

    /** Liberates the finished copy for its online owner, once they have freed that harbour. */
    private static void seed(ServerLevel level, FishingLocation loc) {
        // Only an owner online at completion gets the liberation; an offline owner is skipped.
        UUID own = Shards.ownerOf(level.m_7654_(), Shards.shardOf(loc.id()));
        ServerPlayer host = own == null ? null : level.m_7654_().m_6846_().m_11259_(own);
        if (host == null) return;
        PlayerProgress pp = FCCapabilities.get(host);
        if (!pp.hasFreedHarbour(loc.id())) return;
        Archipelago.get(level)
                .liberate(loc.id(), Set.of(host.m_36316_().getName()));
    }

    /** 0–99 while a build job runs, otherwise 100. */
    public static int percent(FishingLocation loc) {
        String key = key(loc);
        Integer total = TOTAL.get(key);
        int left = PasteJobs.left(key);
        if (total == null || left < 0) return 100;
        // Example: total 400, left 100 gives 75. Capped at 99 so a running job never shows as
        // finished.
        return Math.max(0, Math.min(99, 100 - Math.round(left * 100f / total)));
    }


    /** Holds the player until the copy is built, then sends them on to the zone. */
    public static void waitFor(ServerPlayer player, ResourceLocation zone, FishingLocation copy) {
        WAITING.put(player.m_20148_(), new Waiting(zone, copy.id(), System.currentTimeMillis()));
        player.m_5661_(Component.m_237110_("shard.velvarix.preparing",
                Component.m_237115_(copy.nameKey()), percent(copy)).m_130940_(ChatFormatting.AQUA), true);
        player.m_213846_(Component.m_237110_("shard.velvarix.preparing_chat",
                Component.m_237115_(copy.nameKey())).m_130940_(ChatFormatting.AQUA));
    }

    public static void done(ServerPlayer player) { WAITING.remove(player.m_20148_()); }

    // --- waiting players and building ahead -----------------------------------------------------------

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        MinecraftServer server = event.getServer();
        // Runs once a second, on tick 9 of each twenty, which spreads it away from work on tick 0.
        if (server.m_129921_() % 20 != 9) return;
        ServerLevel ocean = LocationManager.oceanLevel(server);
        if (ocean == null) return;

        // Iterates a snapshot because entries are removed inside the loop.
        for (var entry : Map.copyOf(WAITING).entrySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            Waiting w = entry.getValue();
            if (player == null) { WAITING.remove(entry.getKey()); continue; }
            FishingLocation copy = VelvaRixData.location(w.copy()).orElse(null);
            if (copy == null) { WAITING.remove(entry.getKey()); continue; }
            // Once the copy needs no build the player is released and sent on, whatever the wait
            // time.
            if (!LocationManager.needsBuildPublic(ocean, copy)) {
                WAITING.remove(entry.getKey());
                LocationManager.travel(player, w.zone());
                continue;
            }
            // Restarts a job that ended or was dropped while the player still waits.
            if (!building(copy)) start(ocean, copy, true);
            // After four minutes the player is released with a notice and no travel.
            if (System.currentTimeMillis() - w.since() > GIVE_UP_MS) {
                WAITING.remove(entry.getKey());
                player.m_5661_(Component.m_237115_("shard.velvarix.slow").m_130940_(ChatFormatting.GOLD), false);
                continue;
            }
            player.m_5661_(Component.m_237110_("shard.velvarix.preparing",
                    Component.m_237115_(copy.nameKey()), percent(copy)).m_130940_(ChatFormatting.AQUA), true);
        }

        // Both also fall on the once-a-second tick: every ten seconds and every five minutes.
        if (server.m_129921_() % 200 == 9) prepareAhead(server, ocean);
        // Clearing lets players who had nothing to build be checked again later.
        if (server.m_129921_() % 6000 == 9) AHEAD_DONE.clear();
    }

    /** Starts the first unbuilt copy that a long-online player's ship can reach, one job at a time. */
    private static void prepareAhead(MinecraftServer server, ServerLevel ocean) {
        // Prepare-ahead only adds work when the paste queue is short, so waiting players are
        // served first.
        if (PasteJobs.queued() > 2) return; // the builder has enough on its plate
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.f_19797_ < AHEAD_AFTER_TICKS) continue;
            if (AHEAD_DONE.contains(player.m_20148_())) continue;
            PlayerProgress p = FCCapabilities.get(player);
            if (!p.ship().hasShip()) continue;
            int hull = p.ship().hull();
            FishingLocation headed = null;
            for (var loc : VelvaRixData.sortedLocations()) {
                // Premium locations count only while the player's pass is active.
                if (loc.premium() && !FishPass.active(player.m_20148_())) continue;
                if (hull < loc.requiredHull()) continue;
                FishingLocation copy = Shards.mine(player, loc);
                if (LocationManager.needsBuildPublic(ocean, copy) && !building(copy)) { headed = copy; break; }
            }
            // Nothing reachable to build: the player is skipped until a hull change, logout or the
            // periodic clear.
            if (headed == null) { AHEAD_DONE.add(player.m_20148_()); continue; }
            start(ocean, headed, false);
            // At most one job is started per pass, across all players.
            return;
        }
    }

    /** Lets the player be considered again for building ahead, after a hull change. */
    public static void hullChanged(ServerPlayer player) {
        AHEAD_DONE.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        WAITING.remove(event.getEntity().m_20148_());
        AHEAD_DONE.remove(event.getEntity().m_20148_());
        CHECK_AT.remove(event.getEntity().m_20148_());
    }

    // --- login check ----------------------------------------------------------------------------------
    //
    // Shortly after login, a player who is neither an operator nor a spectator and stands in the ocean on
    // an isle that is not their own copy is sent to spawn.

    private static final Map<UUID, Integer> CHECK_AT = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Checked about 40 ticks after login, so the player's position and level are settled.
            CHECK_AT.put(player.m_20148_(), player.f_8924_.m_129921_() + 40);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || CHECK_AT.isEmpty()) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        Integer at = CHECK_AT.get(player.m_20148_());
        if (at == null || player.f_8924_.m_129921_() < at) return;
        CHECK_AT.remove(player.m_20148_());

        // Permission level 2 and spectators are exempt.
        if (player.m_20310_(2) || player.m_5833_()) return;
        if (!player.m_9236_().m_46472_().equals(LocationManager.OCEAN)) return;
        if (Cinematics.watching(player)) return;
        FishingLocation here = LocationManager.locationAt(player.m_9236_(), player.m_20183_());
        if (here == null) return;
        int copy = Shards.shardOf(here.id());
        // Shard 0 has no owner, so standing on an authored isle also leads to spawn.
        if (copy != 0 && copy == Shards.forPlayer(player)) return; // their own isle

        VelvaRix.LOGGER.info("[VelvaRix] {} logged in on {} (not their own isle); sent to the harbour",
                player.m_36316_().getName(), here.id());
        if (SpawnZone.toSpawn(player)) {
            player.m_213846_(Component.m_237115_("shard.velvarix.moved_home")
                    .m_130940_(ChatFormatting.AQUA));
        }
    }

    /** True while any player is waiting for a copy. */
    static boolean anyWaiting() { return !WAITING.isEmpty(); }

    /** True for the paste job keys of personal copies and home isles. */
    static boolean isShardJob(String key) { return key.startsWith(PREFIX) || key.startsWith("home:"); }
}
