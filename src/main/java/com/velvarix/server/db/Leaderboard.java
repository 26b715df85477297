package com.velvarix.server.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** The competitive boards - each one answered with a single ranked query. */
public final class Leaderboard {

    /** One ranked row. {@link #detail} is board-specific (species, location,
     *  catch count) and may be empty. */
    public record Row(int rank, String name, String uuid, double value, String detail) { }

    private Leaderboard() { }

    // ------------------------------------------------------------------
    // Records
    // ------------------------------------------------------------------

    /** Heaviest catches of {@code species}, all time, with where they were caught. */
    public static CompletableFuture<List<Row>> heaviestBySpecies(String species, int limit) {
        return Database.get().read(connection -> {
            String sql = """
                    SELECT p.name, r.uuid, r.weight, r.location
                    FROM fc_record r JOIN fc_player p ON p.uuid = r.uuid
                    WHERE r.species = ?
                    ORDER BY r.weight DESC
                    LIMIT ?""";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, species);
                ps.setInt(2, limit);
                // The bound limit goes straight into LIMIT, so the caller must pass a usable row
                // count; only the ranked-player overload clamps it to at least one.
                return collect(ps, 3, 4);
            }
        });
    }

    /** Heaviest catch ever, across every species. */
    public static CompletableFuture<List<Row>> heaviestEver() {
        return Database.get().read(connection -> {
            String sql = """
                    SELECT p.name, r.uuid, r.weight, r.species
                    FROM fc_record r JOIN fc_player p ON p.uuid = r.uuid
                    ORDER BY r.weight DESC
                    LIMIT 1""";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                // Returns at most one row, ranked 1, and an empty list when no catch is stored.
                return collect(ps, 3, 4);
            }
        });
    }

    /** Top {@code limit} players by their heaviest catch across every species;
     *  at least one row is asked for. */
    public static CompletableFuture<List<Row>> heaviestEver(int limit) {
        return Database.get().read(connection -> {
            // MAX(weight) is grouped per player, but r.species is not in the GROUP BY, so the
            // species shown is not tied by the query to the row that holds the maximum.
            String sql = """
                    SELECT p.name, r.uuid, MAX(r.weight) AS weight, r.species
                    FROM fc_record r JOIN fc_player p ON p.uuid = r.uuid
                    GROUP BY r.uuid
                    ORDER BY weight DESC
                    LIMIT ?""";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                // Clamping to 1 means a zero or negative limit still yields the single top player.
                ps.setInt(1, Math.max(1, limit));
                return collect(ps, 3, 4);
            }
        });
    }

    /** Heaviest catches at one location. */
    public static CompletableFuture<List<Row>> heaviestByLocation(String location, int limit) {
        return Database.get().read(connection -> {
            String sql = """
                    SELECT p.name, r.uuid, r.weight, r.species
                    FROM fc_record r JOIN fc_player p ON p.uuid = r.uuid
                    WHERE r.location = ?
                    ORDER BY r.weight DESC
                    LIMIT ?""";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, location);
                ps.setInt(2, limit);
                return collect(ps, 3, 4);
            }
        });
    }

    /** Richest, over the payload-independent {@code coins_earned} column. */
    public static CompletableFuture<List<Row>> richest(int limit) {
        return Database.get().read(connection -> {
            String sql = """
                    SELECT name, uuid, coins_earned, total_catches
                    FROM fc_player
                    ORDER BY coins_earned DESC
                    LIMIT ?""";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setInt(1, limit);
                // Column 4 is total_catches, so the detail is that count rendered as a string by
                // getString.
                return collect(ps, 3, 4);
            }
        });
    }

    /** Generic ranked board over {@code fc_stat} - anything a {@link Stats.Key}
     *  counts. */
    public static CompletableFuture<List<Row>> byStat(Stats.Key key, int limit) {
        return Database.get().read(connection -> {
            // The empty string literal fills column 4, so every row of this board carries an empty
            // detail.
            String sql = """
                    SELECT p.name, s.uuid, s.value, ''
                    FROM fc_stat s JOIN fc_player p ON p.uuid = s.uuid
                    WHERE s.stat = ?
                    ORDER BY s.value DESC
                    LIMIT ?""";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, key.id());
                ps.setInt(2, limit);
                return collect(ps, 3, 4);
            }
        });
    }

    /**
     * Ranks are assigned in result order, 1, 2, 3, with no sharing on ties, so every query passed
     * here must already be ordered. Columns 1 and 2 are always name and uuid.
     */
    private static List<Row> collect(PreparedStatement ps, int valueColumn, int detailColumn)
            throws SQLException {
        List<Row> rows = new ArrayList<>();
        try (ResultSet rs = ps.executeQuery()) {
            int rank = 1;
            while (rs.next()) {
                rows.add(new Row(rank++,
                        rs.getString(1),
                        rs.getString(2),
                        rs.getDouble(valueColumn),
                        rs.getString(detailColumn)));
            }
        }
        return rows;
    }

    /** Stores a catch with where it happened. {@code fc_record} keeps a row
     *  per (player, species), replaced only by a heavier catch. */
    public static void recordCatch(UUID uuid, String species, float weight, String location) {
        Database db = Database.get();
        Dialect d = db.dialect();
        // The conflict key is (uuid, species), so this overwrites the previous record for that
        // pair; a stored record at least as heavy is read first and kept.
        String sql = d.upsert("fc_record", "uuid, species",
                "weight, location, caught_at",
                "?, ?, ?, ?, ?",
                "weight = " + d.excluded("weight")
                        + ", location = " + d.excluded("location")
                        + ", caught_at = " + d.excluded("caught_at"));
        // The timestamp is taken on the calling thread, before the write is queued.
        long now = System.currentTimeMillis();
        db.write(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT weight FROM fc_record WHERE uuid = ? AND species = ?")) {
                ps.setString(1, uuid.toString());
                ps.setString(2, species);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next() && rs.getFloat(1) >= weight) return null;
                }
            }
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                ps.setString(2, species);
                ps.setFloat(3, weight);
                ps.setString(4, location);
                // Five placeholders match uuid, species and the three updated columns, in that
                // order.
                ps.setLong(5, now);
                ps.executeUpdate();
            }
            return null;
        });
    }
}
