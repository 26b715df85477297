package com.velvarix.server.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Batched per-player counters.
 *
 * <p>Each increment lands in a {@link ConcurrentHashMap}, and {@link #flush()} writes
 * the whole batch in one transaction. The upsert adds the delta to the stored value
 * rather than overwriting it.
 */
public final class Stats {

    /** Tracked counters. */
    public enum Key {
        CASTS("casts"),
        CATCHES("catches"),
        ESCAPES("escapes"),
        LINE_BREAKS("line_breaks"),
        TREASURES("treasures"),
        NETS_HAULED("nets_hauled"),
        TROPHIES("trophies"),
        COINS_EARNED("coins_earned"),
        COINS_SPENT("coins_spent"),
        FISH_SOLD("fish_sold"),
        VOYAGES("voyages"),
        RODS_UPGRADED("rods_upgraded"),
        BOOSTS_FISHED("boosts_fished"),
        BOOSTS_BOUGHT("boosts_bought"),
        GUESTS_HOSTED("guests_hosted"),
        PLAY_MINUTES("play_minutes"),
        TIDESPAWN("tidespawn"),
        CAMPS("camps"),
        HARBOURS("harbours"),
        REPAIRS("repairs"),
        HOLES("holes"),
        SEA_KILLS("sea_kills"),
        SEA_SUNK("sea_sunk"),
        DROPS_LOOTED("drops_looted"),
        PEARLS_WON("pearls_won"),
        XP_EARNED("xp_earned"),
        DUEL_RATING("duel_rating"),
        RARE_TROPHIES("rare_trophies");

        private final String id;
        Key(String id) { this.id = id; }
        public String id() { return id; }
    }

    /** uuid → (stat → unflushed delta). */
    private static final Map<UUID, Map<Key, Long>> PENDING = new ConcurrentHashMap<>();

    private Stats() {}

    /** Bump a stat by {@code amount}. The database write happens on flush. */
    public static void add(ServerPlayer player, Key key, long amount) {
        // A zero amount is dropped so no empty entry is created and no no-op row is written on
        // flush.
        if (amount == 0) return;
        // merge with Long::sum on a concurrent inner map keeps simultaneous increments from
        // overwriting each other; for example, adds of 3 and 4 give a pending value of 7.
        PENDING.computeIfAbsent(player.m_20148_(), id -> new ConcurrentHashMap<>())
            .merge(key, amount, Long::sum);
    }

    public static void increment(ServerPlayer player, Key key) {
        add(player, key, 1);
    }

    /** Write every pending delta and clear them. */
    public static void flush() {
        if (PENDING.isEmpty() || !Database.isOpen()) return;
        // Snapshot-and-clear so increments arriving mid-flush start a fresh batch.
        Map<UUID, Map<Key, Long>> batch = new LinkedHashMap<>();
        for (UUID id : PENDING.keySet()) {
            // remove, not get, so each player's batch is taken exactly once; an increment that
            // creates a new inner map after this point waits for the next flush. A write into an
            // inner map that has just been removed can still be lost.
            Map<Key, Long> keys = PENDING.remove(id);
            if (keys != null && !keys.isEmpty()) batch.put(id, new HashMap<>(keys));
        }
        if (batch.isEmpty()) return;
        Database db = Database.get();
        Dialect d = db.dialect();
        // The update adds the incoming delta to the stored value, so deltas accumulate; for
        // example, stored 10 plus pending 5 becomes 15. Negative deltas subtract.
        String sql = d.upsert("fc_stat", "uuid, stat", "value", "?, ?, ?",
            "value = fc_stat.value + " + d.excluded("value"));
        // One transaction for the whole batch.
        db.transaction(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (var byPlayer : batch.entrySet()) {
                    for (var counter : byPlayer.getValue().entrySet()) {
                        ps.setString(1, byPlayer.getKey().toString());
                        ps.setString(2, counter.getKey().id());
                        ps.setLong(3, counter.getValue());
                        ps.addBatch();
                    }
                }
                ps.executeBatch();
            }
            return null;
        });
    }

    /**
     * Read one stat: the stored value plus anything this process has not flushed yet.
     */
    public static long read(UUID uuid, Key key) {
        // Pending deltas are added on top of the stored value, so reads reflect increments made
        // since the last flush; a null from readForLogin counts as 0 stored. This method calls
        // Database.get() without checking isOpen first.
        long buffered = PENDING.getOrDefault(uuid, Map.of()).getOrDefault(key, 0L);
        Long stored = Database.get().readForLogin(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                "SELECT value FROM fc_stat WHERE uuid = ? AND stat = ?")) {
                ps.setString(1, uuid.toString());
                ps.setString(2, key.id());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getLong(1) : 0L;
                }
            }
        });
        return (stored == null ? 0L : stored) + buffered;
    }
}
