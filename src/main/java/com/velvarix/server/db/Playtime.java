package com.velvarix.server.db;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Counts minutes played - one number that never depends on catching.
 *
 * <p>Minutes are a statistic like any other, so the leaderboard falls out for
 * free. Each online player's total is also kept in memory, so it is answered
 * without a database read.
 */
public final class Playtime {

    /** Server ticks in one minute. */
    private static final int MINUTE_TICKS = 1200;

    private static final java.util.Map<UUID, Long> MINUTES = new ConcurrentHashMap<>();

    private static int tick;

    private Playtime() { }

    public static void load(UUID uuid) {
        if (!Database.isOpen()) return;
        // The value is read synchronously on the calling thread.
        MINUTES.put(uuid, Stats.read(uuid, Stats.Key.PLAY_MINUTES));
    }

    public static void unload(UUID uuid) {
        MINUTES.remove(uuid);
    }

    public static long minutes(UUID uuid) {
        // Players never loaded count as 0, including while the database was closed at login.
        return MINUTES.getOrDefault(uuid, 0L);
    }

    /** Called every server tick; counts a minute for everyone online once
     *  {@link #MINUTE_TICKS} ticks have passed. */
    public static void tick(MinecraftServer server) {
        // The counter is a plain static, with no synchronisation, so it assumes a single
        // server-tick thread.
        if (++tick < MINUTE_TICKS) return;
        tick = 0;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            Stats.increment(player, Stats.Key.PLAY_MINUTES);
            // Memory and the stored stat are bumped together, so the cached total tracks the
            // database for as long as the player stays loaded.
            MINUTES.merge(player.m_20148_(), 1L, Long::sum);
        }
    }
}
