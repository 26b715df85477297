/*
 * Wires the mod's systems into the Forge server lifecycle. Before start it opens the database, or
 * falls back to NBT-only mode when the JDBC driver is missing. After start it pins game rules and
 * warms registries, and on stop it flushes, closes and clears per-world static state. Each login
 * loads the player's profile from the database, retrying once, and logout and every 600th
 * end-of-tick save it back. Database.isOpen() is the shared switch, and the UNREAD set ties the
 * login path to both save paths, which skip any profile that could not be read.
 */
package com.velvarix.server;

import com.velvarix.FCConfig;
import com.velvarix.VelvaRix;
import com.velvarix.battlepass.PassData;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.cinema.Cinematics;
import com.velvarix.cosmetic.Catalogue;
import com.velvarix.cosmetic.PetType;
import com.velvarix.economy.Boosts;
import com.velvarix.economy.Crates;
import com.velvarix.economy.EmotePacks;
import com.velvarix.economy.Premium;
import com.velvarix.entity.tide.TideRegistry;
import com.velvarix.island.IslandGenerator;
import com.velvarix.island.IslandKits;
import com.velvarix.location.Holograms;
import com.velvarix.location.LocationManager;
import com.velvarix.location.MapSnapshot;
import com.velvarix.location.SchematicInstaller;
import com.velvarix.location.SpawnBoards;
import com.velvarix.location.SpawnHunt;
import com.velvarix.location.SpawnMapInstaller;
import com.velvarix.location.SpawnTrophies;
import com.velvarix.location.SpawnZone;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SFishPass;
import com.velvarix.net.s2c.S2CBoostBar;
import com.velvarix.npc.SpawnNpcs;
import com.velvarix.premium.FishPass;
import com.velvarix.progression.AchievementTracker;
import com.velvarix.progression.Contract;
import com.velvarix.progression.Rating;
import com.velvarix.progression.SeasonRollover;
import com.velvarix.progression.ServerRecord;
import com.velvarix.saga.Expedition;
import com.velvarix.saga.Siege;
import com.velvarix.security.Seal;
import com.velvarix.server.db.Database;
import com.velvarix.server.db.Leaderboard;
import com.velvarix.server.db.PlayerStore;
import com.velvarix.server.db.Playtime;
import com.velvarix.server.db.Ratings;
import com.velvarix.server.db.Stats;
import com.velvarix.server.site.SiteBridge;
import com.velvarix.social.CompanySync;
import com.velvarix.social.Roles;
import com.velvarix.social.Shoal;
import com.velvarix.weather.SeasonWatch;
import com.velvarix.weather.SeasonalWorld;
import com.velvarix.weather.WeatherManager;

import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Unit;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ServerLifecycle {
    private ServerLifecycle() {}

    /** The notebook saves itself every ~30 seconds. */
    private static final int SAVE_INTERVAL_TICKS = 600;
    /**
     * Counts end-of-tick events since the last periodic save; it only advances while the database
     * is open, because onServerTick returns before reaching it otherwise.
     */
    private static int tick;
    /**
     * 12000 ticks is ten minutes at the normal 20 ticks per second; the rating sweep and the
     * season checks run on this cadence.
     */
    private static final int RATING_SWEEP_TICKS = 12000;
    /**
     * Separate from tick, so the ten-minute sweep and the 30-second save keep independent counts.
     */
    private static int ratingTick;
    /** Online players whose stored profile could not be read: their row must not be overwritten. */
    private static final java.util.Set<java.util.UUID> UNREAD = java.util.concurrent.ConcurrentHashMap.newKeySet();

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        MinecraftServer server = event.getServer();
        SpawnMapInstaller.install(server);
        // The seal key is loaded before the database, so it is there even
        // when the driver is missing.
        // A relative path resolves against the server's working directory.
        Seal.loadServerKey(java.nio.file.Path.of("config", "velvarix", "seal.key"));
        // The velvarix subfolder of this world's directory is passed to Database.open together
        // with the configured JDBC URL, user and password.
        Path worldDir = server.m_129843_(LevelResource.f_78182_).resolve("velvarix");
        try {
            Database.open(worldDir,
                FCConfig.COMMON.jdbcUrl.get(),
                FCConfig.COMMON.dbUser.get(),
                FCConfig.COMMON.dbPassword.get());
        } catch (Exception e) {
            // Only a missing driver is tolerated. The method returns early with the database
            // closed, so every later Database.isOpen() check takes the NBT path and the record
            // seeding below is skipped.
            if (isMissingDriver(e)) {
                VelvaRix.LOGGER.error("[VelvaRix] no JDBC driver found - starting without the database. " +
                    "Leaderboards, stats and the shop are disabled; player progress still saves to NBT.", e);
                // A pending wipe still runs without a database.
                ServerOps.runPendingWipe(server);
                return;
            }
            // Any other open failure aborts server start instead of running without the database.
            throw new IllegalStateException("VelvaRix could not open its database", e);
        }
        // This is the same call as in the missing-driver branch, so a pending wipe runs once on
        // either path.
        ServerOps.runPendingWipe(server);
        if (Database.isOpen()) {
            // Seed the server record from the heaviest catch on record.
            Leaderboard.heaviestEver().thenAccept(rows -> {
                // With no catches recorded yet, the server record is left unseeded.
                if (rows.isEmpty()) return;
                // The first row is taken as the heaviest catch, and its value is narrowed to float
                // for ServerRecord.seed.
                var top = rows.get(0);
                ServerRecord.seed(top.detail(), (float) top.value(), top.name());
            });
        }
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        TextConfig.load();
        SchematicInstaller.install(event.getServer());
        MapSnapshot.build(event.getServer());
        SpawnBoards.refresh(event.getServer());
        // The world's game rules are pinned on every start.
        GameRules rules = event.getServer().m_129900_();
        rules.m_46170_(GameRules.f_46134_).m_46246_(false, event.getServer());
        rules.m_46170_(GameRules.f_46124_).m_46246_(false, event.getServer());
        rules.m_46170_(GameRules.f_46125_).m_46246_(false, event.getServer());
        rules.m_46170_(GameRules.f_220347_).m_46246_(false, event.getServer());
        rules.m_46170_(GameRules.f_46150_).m_46246_(true, event.getServer());
        rules.m_46170_(GameRules.f_46139_).m_46246_(false, event.getServer());
        // Keep the area around the world spawn loaded.
        ServerLevel overworld = event.getServer().m_129783_();
        if (overworld != null) {
            overworld.m_7726_().m_8438_(TicketType.f_9442_, new ChunkPos(overworld.m_220360_()), 11, Unit.INSTANCE);
        }
        Crates.audit();
        Catalogue.audit();
        PetType.audit();
        Rating.audit();
        // One sweep runs right at start, so ratings are current before the first ten-minute sweep
        // in onServerTick.
        Rating.sweep(event.getServer());
        LocationManager.prebuild(event.getServer());
        ServerOps.finishPendingWipe(event.getServer());
        Cinematics.ensure(event.getServer());
        SpawnNpcs.bringBack(event.getServer());
        IslandKits.warm();
        PassData.get(event.getServer());
        EmotePacks.setup(event.getServer());
        // Everything above also runs in NBT mode; only the site bridge is started just when the
        // database is open.
        if (!Database.isOpen()) return;
        SiteBridge.start(event.getServer());
    }

    /**
     * Walks the whole cause chain: the missing-driver message may sit in
     * any wrapped exception.
     */
    private static boolean isMissingDriver(Throwable t) {
        // Example: for an IllegalStateException whose cause's message begins with "No JDBC driver
        // on the classpath", the loop returns true on its second step. A chain without that prefix
        // runs until getCause() is null and returns false.
        for (Throwable at = t; at != null; at = at.getCause()) {
            String m = at.getMessage();
            if (m != null && m.startsWith("No JDBC driver on the classpath")) return true;
            // A throwable that is its own cause would repeat forever, so the loop stops after
            // checking it once.
            if (at.getCause() == at) break;
        }
        return false;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Stats and Ratings are flushed before Database.close, so their buffered writes still have
        // an open connection.
        SiteBridge.stop();
        Stats.flush();
        Ratings.flush();
        Database.close();
        // Static state belongs to one world; clear it so the next world starts fresh.
        WeatherManager.reset();
        ServerRecord.reset();
        SpawnZone.forget();
        SeasonRollover.reset();
        SeasonWatch.reset();
        Siege.reset();
        Shoal.reset();
        SeasonalWorld.reset();
        IslandGenerator.forgetKits();
        SeaWall.reset();
        TideRegistry.clear();
        Expedition.forgetQueue();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled; any other entity leaves early.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        TextConfig.sendTo(player);
        Holograms.sendTo(player, false);
        SpawnHunt.sendTo(player);
        CompanySync.push(player);

        PlayerProgress progress = FCCapabilities.get(player);
        if (!Database.isOpen()) {
            // NBT mode: the progress comes from the player's own save; only the
            // daily contracts are rolled, the database-backed systems stay off.
            progress.rollContracts(Contract.today());
            // Marked dirty so the freshly rolled contracts are written with the player's own save.
            progress.markDirty();
            return;
        }
        long t0 = Perf.start();
        PlayerStore.Loaded loaded = PlayerStore.loadProfile(player, progress);
        // A FAILED read is retried once, immediately. A second failure falls through to the
        // disconnect branch below.
        if (loaded == PlayerStore.Loaded.FAILED) loaded = PlayerStore.loadProfile(player, progress);
        if (loaded == PlayerStore.Loaded.LOADED) {
            VelvaRix.LOGGER.debug("[VelvaRix] loaded {} from the database", player.m_36316_().getName());
        } else if (loaded == PlayerStore.Loaded.NEW) {
            VelvaRix.LOGGER.info("[VelvaRix] migrating {} into the database", player.m_36316_().getName());
            PlayerStore.save(player, progress); // seed the database from the player's existing save
        } else {
            // The profile could not be read even on retry: disconnect instead of
            // playing on without it.
            VelvaRix.LOGGER.error("[VelvaRix] the profile of {} could not be read from the database; disconnected", player.m_36316_().getName());
            // Marking the UUID makes onLogout and the periodic save skip this player, so the
            // unread database row is not replaced by the capability's current contents.
            UNREAD.add(player.m_20148_());
            // The kick is queued as a task for the next server tick instead of being run inside
            // the login event. The Russian message tells the player the server was busy, to rejoin
            // in a minute, and that nothing was lost.
            player.f_8924_.m_6937_(new TickTask(player.f_8924_.m_129921_() + 1,
                () -> player.f_8906_.m_9942_(Component.m_237113_(
                    "Профиль не загрузился, сервер был занят. Зайди ещё раз через минуту, ничего не пропало."))));
            return;
        }
        // From here on the profile is either LOADED or NEW (already seeded above). The per-player
        // caches are filled before the timing ends.
        PlayerStore.touch(player);
        Premium.load(player.m_20148_());
        SiteBridge.restorePearls(player);
        Playtime.load(player.m_20148_());
        Boosts.load(player.m_20148_());
        AchievementTracker.load(player.m_20148_());
        Perf.end(t0, "player database load");
        // roll only AFTER the load - otherwise the loaded contracts are overwritten
        progress.rollContracts(Contract.today());
        FishPass.load(player.m_20148_());
        FishPass.guardSlots(player);
        C2SFishPass.send(player);
        SiteBridge.pollNow();
        // Marked dirty after the roll, so the new contracts reach the next save.
        progress.markDirty();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // UNREAD.remove both tests for the mark and clears it. An unread profile therefore skips
        // exactly this save, and its next login starts unmarked.
        if (Database.isOpen()) {
            // Without a database the capability is saved with the player's NBT.
            if (!UNREAD.remove(player.m_20148_()))
                FCCapabilities.of(player).ifPresent(progress -> PlayerStore.save(player, progress));
            // Flushed on each logout, so the leaving player's stats reach the database without
            // waiting for the 30-second cycle.
            Stats.flush();
        }
        // These unloads run in both modes and come after the database save above.
        SpawnFlight.clear(player);
        Roles.forget(player.m_20148_());
        Premium.unload(player.m_20148_());
        Playtime.unload(player.m_20148_());
        Boosts.unload(player.m_20148_());
        FishPass.unload(player.m_20148_());
        AchievementTracker.unload(player.m_20148_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work runs once per server tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        // Map snapshots tick even without a database; everything after the next line needs one.
        MapSnapshot.tick(event.getServer());
        if (!Database.isOpen()) return;
        AchievementTracker.tickAll(event.getServer().m_6846_().m_11314_());
        Playtime.tick(event.getServer());
        SpawnTrophies.tick(event.getServer());
        // refresh the boost bar every 100 ticks
        if (event.getServer().m_129921_() % 100 == 0)
            for (ServerPlayer w : event.getServer().m_6846_().m_11314_())
                FCNetwork.toPlayer(w, new S2CBoostBar(w));

        // Example: after 12000 ticks with the database open, ratingTick reaches 12000 and resets
        // to 0. The sweep and both season checks then run once.
        if (++ratingTick >= RATING_SWEEP_TICKS) {
            ratingTick = 0;
            Rating.sweep(event.getServer());
            SeasonRollover.tick(event.getServer());
            SeasonWatch.tick(event.getServer());
        }

        // Returns on 599 of every 600 counted ticks; the flushes and per-player saves below run on
        // the 600th.
        if (++tick < SAVE_INTERVAL_TICKS) return;
        tick = 0;
        Stats.flush();
        Ratings.flush();
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            // A player whose profile failed to load keeps their database row untouched until they
            // log out.
            if (UNREAD.contains(player.m_20148_())) continue;
            FCCapabilities.of(player).ifPresent(progress -> PlayerStore.save(player, progress));
        }
    }
}
