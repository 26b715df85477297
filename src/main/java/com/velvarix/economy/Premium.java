package com.velvarix.economy;

import com.velvarix.VelvaRix;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.server.db.Database;
import com.velvarix.server.db.Dialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Premium pearls, per player.
 *
 * <p>Balances are cached in memory and every movement is written to {@code fc_currency} and {@code fc_ledger}
 * in a database transaction.</p>
 */
public final class Premium {

    /** uuid -> premium balance. Absent until {@linkplain #load loaded}; {@link #balance} reads 0 until then. */
    private static final Map<UUID, Long> BALANCES = new ConcurrentHashMap<>();
    /** Players whose account is being restored right now. */
    private static final Set<UUID> RESTORING = ConcurrentHashMap.newKeySet();

    private Premium() { }

    /** Load one player's premium balance from the database. Safe to call again; a no-op without a database. */
    public static void load(UUID uuid) {
        if (!Database.isOpen()) {
            return;
        }
        Long balance = Database.get().readForLogin(c -> {
            try (PreparedStatement ps = c.prepareStatement("SELECT balance FROM fc_currency WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getLong(1) : 0L;
                }
            }
        });
        // A missing row and a null read both count as 0, so the player is always cached after this
        // call.
        BALANCES.put(uuid, balance == null ? 0L : balance);
    }

    /** Forget one player — on logout. */
    public static void unload(UUID uuid) {
        BALANCES.remove(uuid);
        // Logging out also ends any restoring mark.
        RESTORING.remove(uuid);
    }

    /** Whether this player's account is being restored right now. */
    public static boolean restoring(UUID uuid) {
        return RESTORING.contains(uuid);
    }

    public static void restoring(UUID uuid, boolean on) {
        if (on) {
            RESTORING.add(uuid);
        } else {
            RESTORING.remove(uuid);
        }
    }

    /**
     * Whether every ledger entry of this player has a {@code site...} reason other than {@code site_restore}.
     * False without a database.
     */
    public static boolean onlySiteHistory(UUID uuid) {
        if (!Database.isOpen()) {
            return false;
        }
        Boolean clean = Database.get().readForLogin(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT 1 FROM fc_ledger WHERE uuid = ? AND (reason = 'site_restore' OR reason NOT LIKE 'site%')")) {
                ps.setString(1, uuid.toString());
                // One hit settles the answer, so no more rows are fetched.
                ps.setMaxRows(1);
                try (ResultSet rs = ps.executeQuery()) {
                    return !rs.next();
                }
            }
        });
        // Null from the read, such as a failed query, counts as false.
        return Boolean.TRUE.equals(clean);
    }

    /** The current balance. 0 until {@linkplain #load loaded}. */
    public static long balance(UUID uuid) {
        return BALANCES.getOrDefault(uuid, 0L);
    }

    /**
     * Spend premium pearls. Refuses, without a write, when the player cannot cover it or there is no database.
     */
    public static boolean spend(ServerPlayer player, long amount, String reason, String ref) {
        // Zero or negative amounts succeed without touching the balance or the ledger.
        if (amount <= 0) {
            return true;
        }
        if (!Database.isOpen()) {
            return false;
        }
        UUID uuid = player.m_20148_();
        // The check is against the cached balance; the write re-reads the stored balance and takes no more than it holds.
        long held = balance(uuid);
        // A player not yet loaded reads 0 and cannot spend.
        if (held < amount) {
            return false;
        }
        // The cache drops at once, so a second spend before the write lands sees the lower
        // balance.
        BALANCES.put(uuid, held - amount);
        Database.get().transaction(c -> {
            long stored = readBalance(c, uuid);
            // Takes no more than the stored balance, so a stale cache never drives the stored row
            // below zero.
            long taken = Math.min(stored, amount);
            long after = stored - taken;
            writeBalance(c, uuid, after, 0);
            ledger(c, uuid, -taken, after, reason, ref);
            // On success the cache shifts by the gap between the stored figure and the one it
            // expected, but only while the player is still loaded.
            BALANCES.computeIfPresent(uuid, (u, cached) -> cached + after - (held - amount));
            return null;
        }).exceptionally(failed -> {
            VelvaRix.LOGGER.error("[VelvaRix] could not record spending {} pearls of {} ({}/{}): the balance in memory is behind the database",
                    amount, uuid, reason, ref, failed);
            return null;
        });
        FCCapabilities.sync(player);
        // True as soon as the cache is lowered, before the write is known to succeed.
        return true;
    }

    /**
     * Take pearls away. Clamps at zero instead of refusing.
     */
    public static void take(UUID uuid, long amount, String reason, String ref) {
        if (amount <= 0 || !Database.isOpen()) {
            return;
        }
        // An unloaded player's balance is left alone in memory and changed only in the database.
        Long expected = BALANCES.computeIfPresent(uuid, (u, held) -> Math.max(0, held - amount));
        Database.get().transaction(c -> {
            long held = readBalance(c, uuid);
            long taken = Math.min(held, amount);
            long after = held - taken;
            writeBalance(c, uuid, after, 0);
            ledger(c, uuid, -taken, after, reason, ref);
            BALANCES.computeIfPresent(uuid, (u, cached) -> expected == null ? after : cached + after - expected);
            return null;
        }).exceptionally(failed -> {
            VelvaRix.LOGGER.error("[VelvaRix] could not record taking {} pearls from {} ({}/{}): the balance in memory is behind the database",
                    amount, uuid, reason, ref, failed);
            return null;
        });
    }

    /** Grant pearls; they also count towards the lifetime total. */
    public static void grant(UUID uuid, long amount, String reason, String ref) {
        if (amount <= 0 || !Database.isOpen()) {
            return;
        }
        // Only loaded players' caches rise; the row is written either way.
        Long expected = BALANCES.computeIfPresent(uuid, (u, held) -> held + amount);
        Database.get().transaction(c -> {
            long after = readBalance(c, uuid) + amount;
            // The granted amount is also added to the lifetime total; spends, takes and trades add
            // 0.
            writeBalance(c, uuid, after, amount);
            ledger(c, uuid, amount, after, reason, ref);
            BALANCES.computeIfPresent(uuid, (u, held) -> expected == null ? after : held + after - expected);
            return null;
        }).exceptionally(failed -> {
            VelvaRix.LOGGER.error("[VelvaRix] could not record {} pearls for {} ({}/{}): the balance in memory is ahead of the database",
                    amount, uuid, reason, ref, failed);
            return null;
        });
    }

    /**
     * Move pearls from one player to another. Refuses without a write when the sender cannot cover it,
     * when both are the same player, or without a database.
     *
     * <p>Both sides land in {@code fc_ledger} with reason {@code trade}.</p>
     */
    public static boolean transfer(UUID from, UUID to, long amount, String ref) {
        if (amount <= 0) {
            return true;
        }
        if (!Database.isOpen() || from.equals(to)) {
            return false;
        }
        long held = balance(from);
        if (held < amount) {
            return false;
        }
        // Each side's cache moves only if that player is loaded.
        BALANCES.computeIfPresent(from, (u, h) -> h - amount);
        BALANCES.computeIfPresent(to, (u, h) -> h + amount);
        Database.get().transaction(c -> {
            // Both balances are read from the stored rows, not the cache, inside the same
            // transaction.
            long fromStored = readBalance(c, from);
            // The sender gives no more than the stored balance, and the receiver gets what was
            // given.
            long moved = Math.min(fromStored, amount);
            long fromAfter = fromStored - moved;
            long toAfter = readBalance(c, to) + moved;
            writeBalance(c, from, fromAfter, 0);
            writeBalance(c, to, toAfter, 0);
            ledger(c, from, -moved, fromAfter, "trade", ref);
            ledger(c, to, moved, toAfter, "trade", ref);
            BALANCES.computeIfPresent(to, (u, h) -> h - (amount - moved));
            return null;
        }).exceptionally(failed -> {
            VelvaRix.LOGGER.error("[VelvaRix] could not record a trade of {} pearls {} -> {} ({})",
                    amount, from, to, ref, failed);
            return null;
        });
        return true;
    }

    private static long readBalance(Connection c, UUID uuid) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT balance FROM fc_currency WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0L;
            }
        }
    }

    private static void writeBalance(Connection c, UUID uuid, long balance, long lifetimeDelta) throws SQLException {
        Dialect d = Database.get().dialect();
        // The upsert sets balance to the new value and adds the given delta to lifetime, so a new
        // row starts lifetime at that delta.
        String sql = d.upsert("fc_currency", "uuid", "balance, lifetime", "?, ?, ?",
                "balance = " + d.excluded("balance") + ", lifetime = fc_currency.lifetime + " + d.excluded("lifetime"));
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, uuid.toString());
            ps.setLong(2, balance);
            ps.setLong(3, lifetimeDelta);
            ps.executeUpdate();
        }
    }

    private static void ledger(Connection c, UUID uuid, long delta, long after, String reason, String ref) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO fc_ledger (uuid, delta, balance_after, reason, ref, at) VALUES (?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, uuid.toString());
            ps.setLong(2, delta);
            ps.setLong(3, after);
            ps.setString(4, reason);
            ps.setString(5, ref);
            // The time is stored as epoch milliseconds.
            ps.setLong(6, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }
}
