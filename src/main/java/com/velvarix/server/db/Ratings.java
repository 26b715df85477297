package com.velvarix.server.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Per-season ratings, and the records derived from the whole store.
 *
 * <p>Ratings are a per-season competition counter, so they are their own table
 * and their own boards. Points are queued in memory and written in batches by
 * {@link #flush}.
 */
public final class Ratings {

    public record Row(int rank, String name, String uuid, long points) { }

    /** season -> player uuid -> points not yet written. */
    private static final java.util.Map<Integer, java.util.Map<java.util.UUID, Long>> PENDING =
            new java.util.concurrent.ConcurrentHashMap<>();

    private Ratings() { }

    /** Queues points; {@link #flush} writes them. */
    public static void add(UUID uuid, int season, long points) {
        // Zero is skipped so a season map is not created just to hold nothing.
        if (points == 0L) return;
        PENDING.computeIfAbsent(season, s -> new java.util.concurrent.ConcurrentHashMap<>())
                .merge(uuid, points, Long::sum);
    }

    public static void flush() {
        if (PENDING.isEmpty() || !Database.isOpen()) return;
        // Take the pending points out before writing them.
        java.util.Map<Integer, java.util.Map<UUID, Long>> batch = new java.util.LinkedHashMap<>();
        for (int season : PENDING.keySet()) {
            // Each season is removed before it is copied, so points added afterwards go into a new
            // map for the next flush rather than being lost. A merge that races between remove and
            // copy can still land in the removed map.
            java.util.Map<UUID, Long> pending = PENDING.remove(season);
            if (pending != null && !pending.isEmpty()) batch.put(season, new java.util.HashMap<>(pending));
        }
        if (batch.isEmpty()) return;

        Database db = Database.get();
        Dialect d = db.dialect();
        String sql = d.upsert("fc_rating", "season, uuid", "points",
                "?, ?, ?", "points = fc_rating.points + " + d.excluded("points"));
        db.write(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                for (java.util.Map.Entry<Integer, java.util.Map<UUID, Long>> seasonEntry : batch.entrySet()) {
                    for (java.util.Map.Entry<UUID, Long> row : seasonEntry.getValue().entrySet()) {
                        ps.setInt(1, seasonEntry.getKey());
                        ps.setString(2, row.getKey().toString());
                        ps.setLong(3, row.getValue());
                        ps.addBatch();
                    }
                }
                ps.executeBatch();
            }
            return null;
        });
    }

    /**
     * Top {@code limit} of a season, ranked in SQL.
     *
     * <p>Reads committed data only - points still queued are not counted.
     */
    public static CompletableFuture<List<Row>> top(int season, int limit) {
        return Database.get().read(connection -> {
            String sql = """
                    SELECT p.name, r.uuid, r.points
                    FROM fc_rating r JOIN fc_player p ON p.uuid = r.uuid
                    WHERE r.season = ?
                    ORDER BY r.points DESC
                    LIMIT ?""";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setInt(1, season);
                // A zero or negative limit still returns the top row.
                ps.setInt(2, Math.max(1, limit));
                List<Row> rows = new java.util.ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    int rank = 1;
                    while (rs.next()) {
                        rows.add(new Row(rank++, rs.getString(1), rs.getString(2), rs.getLong(3)));
                    }
                }
                return rows;
            }
        });
    }

    /** One player's committed rating, 0 if they have none. */
    public static CompletableFuture<Long> pointsOf(UUID uuid, int season) {
        return Database.get().read(connection -> {
            String sql = "SELECT points FROM fc_rating WHERE season = ? AND uuid = ?";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setInt(1, season);
                ps.setString(2, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getLong(1) : 0L;
                }
            }
        });
    }

    /**
     * A player's <em>committed</em> position in a season - {@code rank} 0 means
     * unranked, which is the honest answer for a season they haven't fished, not
     * a placeholder that reads like 0th place.
     */
    public record Standing(long points, int rank) {
        public static final Standing NONE = new Standing(0L, 0);
    }

    /**
     * One player's position, ranked in SQL.
     *
     * <p>The rank is a {@code COUNT}, so the result is exact for any player.
     *
     * @param uuid any player, online or not
     */
    public static CompletableFuture<Standing> standing(UUID uuid, int season) {
        return Database.get().read(connection -> {
            long points;
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT points FROM fc_rating WHERE season = ? AND uuid = ?")) {
                ps.setInt(1, season);
                ps.setString(2, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // A season the player has no row for is unranked.
                    if (!rs.next()) return Standing.NONE;
                    points = rs.getLong(1);
                }
            }
            // Zero or negative totals are also reported as unranked, not placed last.
            if (points <= 0L) return Standing.NONE;
            // Rank is one more than the number of players with more points, so
            // equal points share a rank.
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT COUNT(*) FROM fc_rating WHERE season = ? AND points > ?")) {
                ps.setInt(1, season);
                ps.setLong(2, points);
                try (ResultSet rs = ps.executeQuery()) {
                    // Example: stored points are 90, 70, 70 and 50. Both players at 70 get rank 2,
                    // and the player at 50 gets rank 4.
                    int above = rs.next() ? rs.getInt(1) : 0;
                    return new Standing(points, above + 1);
                }
            }
        });
    }

    /**
     * The record weight for every species - one aggregate over the whole store.
     */
    public static CompletableFuture<Map<String, Float>> speciesRecords() {
        return Database.get().read(connection -> {
            String sql = "SELECT species, MAX(weight) FROM fc_record GROUP BY species";
            try (PreparedStatement ps = connection.prepareStatement(sql);
                    ResultSet rs = ps.executeQuery()) {
                Map<String, Float> records = new HashMap<>();
                while (rs.next()) records.put(rs.getString(1), rs.getFloat(2));
                return records;
            }
        });
    }

    /**
     * How many species records each player holds, keyed by player uuid.
     *
     * <p>The inner aggregate finds each species' record weight and the join
     * keeps the rows that match it.
     */
    public static CompletableFuture<Map<String, Integer>> recordsHeld() {
        return Database.get().read(connection -> {
            String sql = """
                    SELECT r.uuid, COUNT(*)
                    FROM fc_record r
                    JOIN (SELECT species, MAX(weight) AS best FROM fc_record GROUP BY species) m
                      ON m.species = r.species AND m.best = r.weight
                    GROUP BY r.uuid""";
            try (PreparedStatement ps = connection.prepareStatement(sql);
                    ResultSet rs = ps.executeQuery()) {
                Map<String, Integer> held = new HashMap<>();
                while (rs.next()) held.put(rs.getString(1), rs.getInt(2));
                return held;
            }
        });
    }
}
