package com.velvarix.server;

import com.velvarix.VelvaRix;
import com.velvarix.economy.Boosts;
import com.velvarix.economy.Premium;
import com.velvarix.island.IslandManager;
import com.velvarix.location.LocationManager;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CResetCourse;
import com.velvarix.premium.FishPass;
import com.velvarix.saga.Archipelago;
import com.velvarix.server.db.Database;
import com.velvarix.server.site.SiteBridge;
import com.velvarix.skills.Skills;
import com.velvarix.social.Companies;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Resets a player, whether or not they are online. An online player is told to drop their course and is
 * disconnected; once they are gone their save files are deleted, their island is released and their database
 * rows are removed.
 *
 * <p>The default reset keeps premium, cosmetics, economy, boosts and FishPass so a test account can start fresh
 * without losing purchases or rank. The full reset removes those too.</p>
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class PlayerWipe {

    /** Ticks (10 s) to wait for the player to disconnect before giving up. */
    private static final int GIVE_UP_TICKS = 200;

    /** Tables holding nothing but one player's own data. */
    private static final String[] TABLES = {
            "fc_player",
            "fc_stat",
            "fc_record",
            "fc_achievement",
            "fc_rating",
    };

    /** Purchases and economy, cleared only by a full wipe. */
    private static final String[] FULL_TABLES = {
            "fc_currency", "fc_ledger", "fc_boost", "fc_cosmetic", "fc_appearance", "fc_cape",
            "fc_fishpass", "fc_fishpass_kit", "fc_fishpass_hold", "fc_rank"
    };

    /**
     * since is the server tick at which the reset was queued. after may be null, and fromSite
     * marks a reset requested by the site.
     */
    private record Pending(String name, CommandSourceStack source, int since, boolean full, boolean fromSite, Consumer<UUID> after) {}

    /**
     * Keyed by UUID, so a second reset of the same player replaces the first before it runs.
     */
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    private PlayerWipe() {}

    /** Begins a reset and reports back. Returns a command result code. */
    public static int start(CommandSourceStack source, String name, boolean full) {
        // Commands may name a player who is offline, so the UUID is resolved from the live player
        // list first and the profile cache second.
        MinecraftServer server = source.m_81377_();
        ServerPlayer online = server.m_6846_().m_11255_(name);
        UUID uuid = null;
        if (online != null) {
            uuid = online.m_20148_();
        } else if (server.m_129927_() != null) {
            // Without a real UUID the save files and database rows below could not be found.
            Optional<GameProfile> profile = server.m_129927_().m_10996_(name);
            if (profile.isPresent()) uuid = profile.get().getId();
        }
        if (uuid == null) {
            // Not on this server \u2014 a full wipe also looks the player up on the site.
            if (full && SiteBridge.configured()) {
                // The site lookup completes off the server thread, so its result is handled inside
                // server.execute.
                SiteBridge.lookup(name).whenComplete((found, failed) -> server.execute(() -> {
                    // A failed lookup and an unknown player get different messages, so the
                    // operator can tell whether to retry.
                    if (failed != null || found == null || found.isEmpty()) {
                        source.m_81352_(Component.m_237113_(failed != null
                                ? "\u0421\u0430\u0439\u0442 \u043d\u0435 \u043e\u0442\u0432\u0435\u0442\u0438\u043b. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0451 \u0440\u0430\u0437"
                                : "\u041d\u0438 \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435, \u043d\u0438 \u043d\u0430 \u0441\u0430\u0439\u0442\u0435 \u043d\u0435\u0442 \u0438\u0433\u0440\u043e\u043a\u0430 " + name));
                        return;
                    }
                    // Found on the site: wipe under the site's name and UUID.
                    startKnown(source, found.get().username(), found.get().uuid(), true, false);
                }));
                // Returns 1 while the lookup is still pending; the actual outcome is reported
                // later through the source.
                return 1;
            }
            source.m_81352_(Component.m_237113_(
                    "\u0418\u0433\u0440\u043e\u043a " + name + " \u043d\u0430 \u044d\u0442\u043e\u043c \u0441\u0435\u0440\u0432\u0435\u0440\u0435 \u043d\u0435 \u043f\u043e\u044f\u0432\u043b\u044f\u043b\u0441\u044f"));
            // Returns 0 so the command counts as failed when no UUID could be found.
            return 0;
        }
        // An online player's profile name is used over the typed name, so later steps and messages
        // use the exact stored spelling.
        return startKnown(source, online != null ? online.m_36316_().getName() : name, uuid, full, false);
    }

    /** Cleans a player under a known UUID. */
    public static int startKnown(CommandSourceStack source, String name, UUID uuid, boolean full, boolean fromSite) {
        return startKnown(source, name, uuid, full, fromSite, null);
    }

    /**
     * Cleans a player under a known UUID.
     *
     * @param after runs once the server-side wipe is done
     */
    public static int startKnown(CommandSourceStack source, String name, UUID uuid, boolean full, boolean fromSite,
            Consumer<UUID> after) {
        MinecraftServer server = source.m_81377_();
        // The player is looked up by UUID here, because a site-supplied name may differ from the
        // one in use in game.
        ServerPlayer online = server.m_6846_().m_11259_(uuid);
        // The wipe itself runs from the tick handler once the player has left.
        PENDING.put(uuid, new Pending(
                name, source, server.m_129921_(), full, fromSite, after));
        if (online != null) {
            // The course reset is sent before the disconnect, while the connection is still open.
            FCNetwork.toPlayer(online, new S2CResetCourse());
            // Disconnect the player with an explanation.
            online.f_8906_.m_9942_(Component.m_237113_(full
                    ? "\u0410\u043a\u043a\u0430\u0443\u043d\u0442 \u043e\u0431\u043d\u0443\u043b\u0451\u043d \u0434\u043b\u044f \u0442\u0435\u0441\u0442\u0430. \u0417\u0430\u0439\u0434\u0438 \u0441\u043d\u043e\u0432\u0430 \u0438 \u043d\u0430\u0447\u043d\u0451\u0448\u044c \u0441 \u0447\u0438\u0441\u0442\u043e\u0433\u043e \u043b\u0438\u0441\u0442\u0430."
                    : "\u041f\u0440\u043e\u0433\u0440\u0435\u0441\u0441 \u0441\u0431\u0440\u043e\u0448\u0435\u043d. \u0417\u0430\u0439\u0434\u0438 \u0441\u043d\u043e\u0432\u0430 \u0438 \u043d\u0430\u0447\u043d\u0451\u0448\u044c \u043a\u0430\u043a \u043d\u043e\u0432\u044b\u0439 \u0438\u0433\u0440\u043e\u043a."));
            source.m_288197_(() -> Component.m_237113_(
                    "\u041e\u0442\u043a\u043b\u044e\u0447\u0430\u044e " + name + " \u0438 \u0441\u0442\u0438\u0440\u0430\u044e \u043f\u0440\u043e\u0433\u0440\u0435\u0441\u0441\u2026"),
                    true);
        }
        // Offline players are wiped on the next server tick, since the tick handler finds no live
        // player for them.
        return 1;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so each wipe is checked once per tick; an empty queue
        // returns at once without touching the player list.
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        // ConcurrentHashMap allows removal while iterating.
        for (Map.Entry<UUID, Pending> entry : PENDING.entrySet()) {
            UUID uuid = entry.getKey();
            Pending pending = entry.getValue();
            // Still online: wait, and give up after GIVE_UP_TICKS.
            if (server.m_6846_().m_11259_(uuid) != null) {
                // The timeout is measured in server ticks from when the reset was queued. At 20
                // ticks per second, a player queued at tick 1000 is given up on at tick 1201, when
                // the difference first exceeds 200. The entry is then dropped and nothing is
                // deleted.
                if (server.m_129921_() - pending.since > GIVE_UP_TICKS) {
                    PENDING.remove(uuid);
                    pending.source.m_81352_(Component.m_237113_(pending.name
                            + " \u043d\u0435 \u043e\u0442\u043a\u043b\u044e\u0447\u0438\u043b\u0441\u044f, \u043d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u0441\u0442\u0451\u0440\u0442\u043e"));
                }
                continue;
            }
            // The entry is removed before wiping, so a wipe that throws is not retried on every
            // following tick.
            PENDING.remove(uuid);
            wipe(server, uuid, pending);
        }
    }

    /**
     * Runs on the server thread from the tick handler, only after the player is confirmed offline,
     * so no live player object can rewrite the deleted files.
     */
    private static void wipe(MinecraftServer server, UUID uuid, Pending pending) {
        int files = 0;
        String id = uuid.toString();
        // A default wipe keeps the pets for the next login; a full one forgets them.
        int pets = pending.full ? 0 : WipeKeep.remember(server, uuid);
        if (pending.full) WipeKeep.forget(server, uuid);
        // Vanilla player data, advancements and statistics.
        files += delete(server.m_129843_(LevelResource.f_78176_).resolve(id + ".dat"));
        files += delete(server.m_129843_(LevelResource.f_78176_).resolve(id + ".dat_old"));
        files += delete(server.m_129843_(LevelResource.f_78174_).resolve(id + ".json"));
        files += delete(server.m_129843_(LevelResource.f_78175_).resolve(id + ".json"));

        boolean island = false;
        // Without a loaded island level the island is left alone and reported as none.
        ServerLevel islands = LocationManager.islandLevel(server);
        if (islands != null) island = IslandManager.get(islands).release(uuid);

        if (Database.isOpen()) {
            // All row deletions share one transaction, so the tables are cleared together rather
            // than partly.
            Database.get().transaction(conn -> {
                for (String table : TABLES) {
                    // The table name is concatenated into the SQL, which is acceptable only
                    // because it comes from the fixed arrays above. The uuid itself is always
                    // bound as a parameter.
                    try (var ps = conn.prepareStatement("DELETE FROM " + table + " WHERE uuid = ?")) {
                        ps.setString(1, id);
                        ps.executeUpdate();
                    }
                }
                if (pending.full) {
                    for (String table : FULL_TABLES) {
                        try (var ps = conn.prepareStatement("DELETE FROM " + table + " WHERE uuid = ?")) {
                            ps.setString(1, id);
                            ps.executeUpdate();
                        }
                    }
                    // Trades reference the player from either side, so both columns are matched.
                    try (var ps = conn.prepareStatement("DELETE FROM fc_trade WHERE a_uuid = ? OR b_uuid = ?")) {
                        ps.setString(1, id);
                        ps.setString(2, id);
                        ps.executeUpdate();
                    }
                }
                // Island guest links go on every wipe.
                try (var ps = conn.prepareStatement("DELETE FROM fc_island_guest WHERE owner = ? OR guest = ?")) {
                    ps.setString(1, id);
                    ps.setString(2, id);
                    ps.executeUpdate();
                }
                return null;
            });
        }

        Companies.get(server).forget(uuid);
        Skills.forget(server, uuid);
        // The player may liberate an island again.
        Archipelago.get(server).forgetLiberator(pending.name);
        // The guide opens again on the next join.
        GuideReset.markWiped(server, uuid);

        if (pending.full) {
            // Cached premium, boost and FishPass state is unloaded only on a full wipe, matching
            // the rows removed from FULL_TABLES. A default wipe leaves them loaded.
            Premium.unload(uuid);
            Boosts.unload(uuid);
            FishPass.unload(uuid);
            // A wipe started from the site needs no call back to it; otherwise ask the site to clear its data too.
            if (!pending.fromSite) {
                String name = pending.name;
                // The site answers off the server thread, so the reply is handed back through
                // execute before messaging the command source.
                SiteBridge.wipeOnSite(name).thenAccept(ok -> server.execute(() ->
                        pending.source.m_288197_(() -> Component.m_237113_(ok
                                ? "\u0421\u0430\u0439\u0442: \u0441\u0447\u0451\u0442, FishPass, \u0440\u0430\u043d\u0433, \u043f\u0440\u0435\u0444\u0438\u043a\u0441 \u0438 \u043f\u043b\u0430\u0449 "
                                  + name + " \u0441\u0442\u0451\u0440\u0442\u044b"
                                : "\u0421\u0430\u0439\u0442 \u043d\u0435 \u0441\u0442\u0451\u0440 \u0434\u0430\u043d\u043d\u044b\u0435 " + name
                                  + ". \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u0432 \u0430\u0434\u043c\u0438\u043d\u043a\u0435 \u0441\u0430\u0439\u0442\u0430 (\u041f\u043e\u043b\u043d\u044b\u0439 \u0432\u0430\u0439\u043f)"),
                                true)));
            }
        }

        // The database is reported as cleared whenever it is open, whether or not any rows
        // matched.
        VelvaRix.LOGGER.info("[VelvaRix] wiped {} ({}): {} file(s), island {}, database {}",
                pending.name, uuid, files, island ? "released" : "none",
                Database.isOpen() ? "cleared" : "closed");

        // Copied into effectively final locals so the message lambdas below can capture them.
        final int fileCount = files;
        final boolean released = island;
        // The callback runs after the local wipe but does not wait for the site call above to
        // finish.
        if (pending.after != null) pending.after.accept(uuid);
        if (pending.full) {
            pending.source.m_288197_(() -> Component.m_237113_("\u0410\u043a\u043a\u0430\u0443\u043d\u0442 " + pending.name + " \u043e\u0431\u043d\u0443\u043b\u0451\u043d: \u0444\u0430\u0439\u043b\u043e\u0432 " + fileCount
                    + ", \u043e\u0441\u0442\u0440\u043e\u0432 " + (released ? "\u043e\u0441\u0432\u043e\u0431\u043e\u0436\u0434\u0451\u043d" : "\u043d\u0435 \u0431\u044b\u043b\u043e")
                    + ", \u0431\u0430\u0437\u0430 " + (Database.isOpen() ? "\u043e\u0447\u0438\u0449\u0435\u043d\u0430" : "- \u0437\u0430\u043a\u0440\u044b\u0442\u0430")
                    + ". \u0421\u0442\u0451\u0440\u0442\u044b \u0432\u0435\u0449\u0438, \u043f\u0440\u043e\u0433\u0440\u0435\u0441\u0441, \u043f\u0438\u0442\u043e\u043c\u0446\u044b, \u043a\u043e\u0441\u043c\u0435\u0442\u0438\u043a\u0430, \u0431\u0443\u0441\u0442\u044b, \u0444\u0438\u0448\u0435\u0440\u044b \u0438 FishPass."),
                    true);
        } else {
            pending.source.m_288197_(() -> Component.m_237113_("\u041f\u0440\u043e\u0433\u0440\u0435\u0441\u0441 " + pending.name + " \u0441\u0442\u0451\u0440\u0442: \u0444\u0430\u0439\u043b\u043e\u0432 " + fileCount
                    + ", \u043e\u0441\u0442\u0440\u043e\u0432 " + (released ? "\u043e\u0441\u0432\u043e\u0431\u043e\u0436\u0434\u0451\u043d" : "\u043d\u0435 \u0431\u044b\u043b\u043e")
                    + ", \u0437\u0430\u043f\u0438\u0441\u0438 \u0438\u0433\u0440\u044b \u0432 \u0431\u0430\u0437\u0435 " + (Database.isOpen() ? "\u0443\u0434\u0430\u043b\u0435\u043d\u044b" : "- \u0431\u0430\u0437\u0430 \u0437\u0430\u043a\u0440\u044b\u0442\u0430")
                    + ". \u041e\u0441\u0442\u0430\u0432\u043b\u0435\u043d\u043e: \u0444\u0438\u0448\u0435\u0440\u044b, FishPass, \u0431\u0443\u0441\u0442\u044b, \u0440\u0430\u043d\u0433, \u043f\u0440\u0435\u0444\u0438\u043a\u0441, \u0441\u043a\u0438\u043d, \u043f\u043b\u0430\u0449, \u043a\u0443\u043f\u043b\u0435\u043d\u043d\u0430\u044f \u043a\u043e\u0441\u043c\u0435\u0442\u0438\u043a\u0430 \u0438 \u043f\u0438\u0442\u043e\u043c\u0446\u044b ("
                    + pets + ", \u0432\u0435\u0440\u043d\u0443\u0442\u0441\u044f \u043f\u0440\u0438 \u0432\u0445\u043e\u0434\u0435)."),
                    true);
        }
    }

    /**
     * Returns 1 if a file was removed and 0 if it was absent or could not be deleted.
     */
    private static int delete(Path path) {
        try { return Files.deleteIfExists(path) ? 1 : 0; }
        catch (Exception failed) { VelvaRix.LOGGER.warn("[VelvaRix] could not delete {}", path, failed); return 0; }
    }
}
