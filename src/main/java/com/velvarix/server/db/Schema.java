/*
 * Brings a database up to the current schema. apply first runs every CREATE TABLE from tables,
 * taking the blob, key and auto-increment column types from the given Dialect, and then every
 * CREATE INDEX. Only after that does it read the stored version from fc_meta, so that table
 * already exists when it is queried. When the stored version is below VERSION, migrate is handed
 * the old version and writeVersion replaces the stored row with the current one. Every creation
 * statement is IF NOT EXISTS, so apply can run against a new database or an existing one.
 */
package com.velvarix.server.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Versioned schema for the VelvaRix database.
 */
final class Schema {

    /**
     * The value stored in fc_meta under the key schema_version. apply compares the stored value
     * with it, so a database already at 4 or higher skips migrate and keeps its stored row.
     */
    static final int VERSION = 4;

    /**
     * The table definitions. None of them references another, and every statement is
     * {@code IF NOT EXISTS}, so running them again is harmless.
     */
    private static List<String> tables(Dialect d) {
        // blob is formatted into fc_player.payload, fc_appearance.payload and the png columns of
        // fc_skin and fc_cape, the columns whose type differs by dialect.
        String blob = d.blobType();
        // auto becomes the whole type text after each id column name, with no separate PRIMARY KEY
        // clause, in fc_ledger, fc_fishpass_hold, fc_punish and fc_report.
        String auto = d.autoIncrementPrimaryKey();
        // The order of this list is the order in which apply executes the statements. fc_meta is
        // also formatted here, with the dialect's key type for its k column.
        return List.of(
            // Key/value bookkeeping, such as the schema version.
            """
            CREATE TABLE IF NOT EXISTS fc_meta (
                k %s PRIMARY KEY,
                v VARCHAR(255) NOT NULL
            )""".formatted(d.keyType()),

            // The player row.
            """
            CREATE TABLE IF NOT EXISTS fc_player (
                uuid CHAR(36) PRIMARY KEY,
                name VARCHAR(32) NOT NULL,
                first_seen BIGINT NOT NULL,
                last_seen BIGINT NOT NULL,
                play_ticks BIGINT NOT NULL DEFAULT 0,
                intro_done SMALLINT NOT NULL DEFAULT 0,
                coins BIGINT NOT NULL DEFAULT 0,
                coins_earned BIGINT NOT NULL DEFAULT 0,
                total_catches INTEGER NOT NULL DEFAULT 0,
                goals_done INTEGER NOT NULL DEFAULT 0,
                island_index INTEGER NOT NULL DEFAULT -1,
                heaviest REAL NOT NULL DEFAULT 0,
                heaviest_species VARCHAR(128),
                best_rarity INTEGER NOT NULL DEFAULT -1,
                payload %s
            )""".formatted(blob),

            // Per-player counters, written by Stats.
            """
            CREATE TABLE IF NOT EXISTS fc_stat (
                uuid CHAR(36) NOT NULL,
                stat VARCHAR(64) NOT NULL,
                value BIGINT NOT NULL DEFAULT 0,
                PRIMARY KEY (uuid, stat)
            )""",

            // Personal bests, one row per species.
            """
            CREATE TABLE IF NOT EXISTS fc_record (
                uuid CHAR(36) NOT NULL,
                species VARCHAR(128) NOT NULL,
                weight REAL NOT NULL,
                location VARCHAR(128),
                caught_at BIGINT NOT NULL,
                PRIMARY KEY (uuid, species)
            )""",

            // The currency balance a player holds, and what they earned in total.
            """
            CREATE TABLE IF NOT EXISTS fc_currency (
                uuid CHAR(36) PRIMARY KEY,
                balance BIGINT NOT NULL DEFAULT 0,
                lifetime BIGINT NOT NULL DEFAULT 0
            )""",

            // The ledger: one row per balance change, with the balance after it.
            """
            CREATE TABLE IF NOT EXISTS fc_ledger (
                id %s,
                uuid CHAR(36) NOT NULL,
                delta BIGINT NOT NULL,
                balance_after BIGINT NOT NULL,
                reason VARCHAR(64) NOT NULL,
                ref VARCHAR(128),
                at BIGINT NOT NULL
            )""".formatted(auto),

            // Timed boosts. Expiry is stored as an absolute epoch time.
            """
            CREATE TABLE IF NOT EXISTS fc_boost (
                uuid CHAR(36) NOT NULL,
                boost VARCHAR(64) NOT NULL,
                magnitude REAL NOT NULL,
                expires_at BIGINT NOT NULL,
                source VARCHAR(32) NOT NULL,
                PRIMARY KEY (uuid, boost)
            )""",

            // Owned cosmetic items.
            """
            CREATE TABLE IF NOT EXISTS fc_cosmetic (
                uuid CHAR(36) NOT NULL,
                item VARCHAR(128) NOT NULL,
                acquired_at BIGINT NOT NULL,
                PRIMARY KEY (uuid, item)
            )""",

            // What each player wears, in one row.
            """
            CREATE TABLE IF NOT EXISTS fc_appearance (
                uuid CHAR(36) PRIMARY KEY,
                payload %s NOT NULL
            )""".formatted(blob),

            // What skin each player asked for, and the bytes of it.
            """
            CREATE TABLE IF NOT EXISTS fc_skin (
                uuid CHAR(36) PRIMARY KEY,
                hash VARCHAR(64) NOT NULL,
                hd SMALLINT NOT NULL DEFAULT 0,
                png %s NOT NULL,
                updated_at BIGINT NOT NULL
            )""".formatted(blob),

            // The same, for the cape, kept apart from the skin.
            """
            CREATE TABLE IF NOT EXISTS fc_cape (
                uuid CHAR(36) PRIMARY KEY,
                hash VARCHAR(64) NOT NULL,
                hd SMALLINT NOT NULL DEFAULT 0,
                png %s NOT NULL,
                updated_at BIGINT NOT NULL
            )""".formatted(blob),

            // Achievements earned, one row each.
            """
            CREATE TABLE IF NOT EXISTS fc_achievement (
                uuid CHAR(36) NOT NULL,
                achievement VARCHAR(128) NOT NULL,
                earned_at BIGINT NOT NULL,
                PRIMARY KEY (uuid, achievement)
            )""",

            // One pass clock per account.
            """
            CREATE TABLE IF NOT EXISTS fc_fishpass (
                uuid CHAR(36) PRIMARY KEY,
                until BIGINT NOT NULL DEFAULT 0,
                since BIGINT NOT NULL DEFAULT 0,
                source VARCHAR(32) NOT NULL DEFAULT 'unknown'
            )""",

            """
            CREATE TABLE IF NOT EXISTS fc_slotpass (
                uuid CHAR(36) PRIMARY KEY,
                until BIGINT NOT NULL DEFAULT 0,
                since BIGINT NOT NULL DEFAULT 0,
                source VARCHAR(32) NOT NULL DEFAULT 'unknown'
            )""",

            // When the pass kit was handed out.
            """
            CREATE TABLE IF NOT EXISTS fc_fishpass_kit (
                uuid CHAR(36) PRIMARY KEY,
                at BIGINT NOT NULL
            )""",

            // Pass rewards held per player.
            """
            CREATE TABLE IF NOT EXISTS fc_fishpass_hold (
                id %s,
                uuid CHAR(36) NOT NULL,
                at BIGINT NOT NULL,
                reward VARCHAR(64) NOT NULL,
                pearls BIGINT NOT NULL DEFAULT 0
            )""".formatted(auto),

            // Delivery receipts, keyed by `ref` so each delivery is recorded once.
            """
            CREATE TABLE IF NOT EXISTS fc_site_delivery (
                ref VARCHAR(128) PRIMARY KEY,
                kind VARCHAR(32) NOT NULL,
                uuid CHAR(36),
                applied_at BIGINT NOT NULL
            )""",

            // Standing invitations. `owner` is who owns the island, `guest` is who
            // may enter it.
            """
            CREATE TABLE IF NOT EXISTS fc_island_guest (
                owner CHAR(36) NOT NULL,
                guest CHAR(36) NOT NULL,
                guest_name VARCHAR(32) NOT NULL,
                invited_at BIGINT NOT NULL,
                PRIMARY KEY (owner, guest)
            )""",

            // The rank granted to each player.
            """
            CREATE TABLE IF NOT EXISTS fc_rank (
                uuid CHAR(36) PRIMARY KEY,
                rank_id VARCHAR(32) NOT NULL,
                granted_at BIGINT NOT NULL
            )""",

            // One row per player per season.
            """
            CREATE TABLE IF NOT EXISTS fc_rating (
                season INT NOT NULL,
                uuid CHAR(36) NOT NULL,
                points BIGINT NOT NULL DEFAULT 0,
                PRIMARY KEY (season, uuid)
            )""",

            // Player-to-player trade history. Ref is the trade's id.
            """
            CREATE TABLE IF NOT EXISTS fc_trade (
                ref VARCHAR(40) PRIMARY KEY,
                a_uuid CHAR(36) NOT NULL,
                a_name VARCHAR(32) NOT NULL,
                b_uuid CHAR(36) NOT NULL,
                b_name VARCHAR(32) NOT NULL,
                a_coins BIGINT NOT NULL DEFAULT 0,
                a_pearls BIGINT NOT NULL DEFAULT 0,
                a_items TEXT NOT NULL,
                b_coins BIGINT NOT NULL DEFAULT 0,
                b_pearls BIGINT NOT NULL DEFAULT 0,
                b_items TEXT NOT NULL,
                at BIGINT NOT NULL,
                reported_at BIGINT
            )""",

            // Staff sanctions. A lifted sanction keeps its row, with who lifted it and when.
            """
            CREATE TABLE IF NOT EXISTS fc_punish (
                id %s,
                uuid CHAR(36) NOT NULL,
                name VARCHAR(32) NOT NULL,
                kind VARCHAR(8) NOT NULL,
                reason TEXT NOT NULL,
                by_uuid CHAR(36),
                by_name VARCHAR(32) NOT NULL,
                at BIGINT NOT NULL,
                until BIGINT NOT NULL DEFAULT 0,
                lifted_at BIGINT,
                lifted_by VARCHAR(32)
            )""".formatted(auto),

            // Player reports.
            """
            CREATE TABLE IF NOT EXISTS fc_report (
                id %s,
                reporter VARCHAR(32) NOT NULL,
                target VARCHAR(32) NOT NULL,
                reason TEXT NOT NULL,
                at BIGINT NOT NULL
            )""".formatted(auto)
        );
    }

    /** Indexes, the same for every dialect. */
    private static final List<String> INDEXES = List.of(
        "CREATE INDEX IF NOT EXISTS fc_record_species ON fc_record (species, weight)",
        "CREATE INDEX IF NOT EXISTS fc_record_location ON fc_record (location, weight)",
        "CREATE INDEX IF NOT EXISTS fc_stat_stat ON fc_stat (stat, value)",
        "CREATE INDEX IF NOT EXISTS fc_ledger_uuid ON fc_ledger (uuid, at)",
        "CREATE INDEX IF NOT EXISTS fc_boost_expiry ON fc_boost (expires_at)",
        "CREATE INDEX IF NOT EXISTS fc_player_coins ON fc_player (coins_earned)",
        "CREATE INDEX IF NOT EXISTS fc_island_guest_guest ON fc_island_guest (guest)",
        "CREATE INDEX IF NOT EXISTS fc_fishpass_until ON fc_fishpass (until)",
        "CREATE INDEX IF NOT EXISTS fc_fishpass_hold_uuid ON fc_fishpass_hold (uuid, at)",
        "CREATE INDEX IF NOT EXISTS fc_rating_board ON fc_rating (season, points)",
        "CREATE INDEX IF NOT EXISTS fc_trade_unreported ON fc_trade (reported_at, at)",
        "CREATE INDEX IF NOT EXISTS fc_punish_uuid ON fc_punish (uuid, kind, at)",
        "CREATE INDEX IF NOT EXISTS fc_report_at ON fc_report (at)"
    );

    /**
     * The constructor is private and all members are static, so the class only serves as a holder
     * for apply.
     */
    private Schema() {}

    /**
     * Nothing here starts or commits a transaction. Table creation, migration and the version
     * write take effect as the connection's own commit mode decides. Any SQLException propagates
     * out of apply after the statements that ran before it.
     */
    static void apply(Connection connection, Dialect dialect) throws SQLException {
        // One Statement is reused for every DDL line. The try-with-resources closes it even when a
        // statement fails part way through the list.
        try (Statement st = connection.createStatement()) {
            // Tables are created before indexes because each index names one of these tables. A
            // failure here throws out of apply before any version is read.
            for (String table : tables(dialect)) st.executeUpdate(table);
            for (String index : INDEXES) st.executeUpdate(index);
        }
        // A missing or non-numeric row reads as 0. Example: with fc_meta empty, from is 0, and 0 <
        // 4, so migrate(connection, 0) runs and then 4 is stored.
        int from = readVersion(connection);
        // A stored version equal to or higher than VERSION leaves both the migrations and the
        // version row untouched.
        if (from < VERSION) {
            migrate(connection, from);
            // Reached only if migrate returns without throwing. A migration that throws leaves the
            // old version stored, and the next apply starts from it again.
            writeVersion(connection);
        }
    }

    /**
     * Version-to-version migrations, chosen by the version being upgraded from.
     * There are none yet.
     */
    private static void migrate(Connection connection, int from) throws SQLException {
        // Cases are chosen by the version being upgraded from. With only a default branch, every
        // from value, 0 through 3 included, falls through to the empty block and changes nothing.
        switch (from) {
            default -> { }
        }
    }

    private static int readVersion(Connection connection) throws SQLException {
        // fc_meta is a key/value table. The key is bound as a parameter rather than written into
        // the SQL text.
        try (PreparedStatement ps = connection.prepareStatement(
            "SELECT v FROM fc_meta WHERE k = ?")) {
            ps.setString(1, "schema_version");
            try (ResultSet rs = ps.executeQuery()) {
                // No row means the version was never written, and that is treated as version 0.
                if (!rs.next()) return 0;
                try {
                    // k is the primary key, so at most one row matches and only the first is read.
                    // The value is text in v, so it is parsed back to an int here.
                    return Integer.parseInt(rs.getString(1));
                } catch (NumberFormatException ignored) {
                    // An unreadable version is treated as version 0.
                    return 0;
                }
            }
        }
    }

    /**
     * Replaces the row with a delete followed by an insert, which needs no dialect-specific upsert
     * syntax. Because k is the primary key, the delete keeps the insert from colliding with an
     * older row.
     */
    private static void writeVersion(Connection connection) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(
            "DELETE FROM fc_meta WHERE k = ?")) {
            // The key must match the one readVersion looks up, or the next start would read
            // version 0 again and rerun migrate.
            ps.setString(1, "schema_version");
            ps.executeUpdate();
        }
        // The version is written as text because v is VARCHAR(255). readVersion turns it back into
        // a number with Integer.parseInt.
        try (PreparedStatement ps = connection.prepareStatement(
            "INSERT INTO fc_meta (k, v) VALUES (?, ?)")) {
            ps.setString(1, "schema_version");
            ps.setString(2, Integer.toString(VERSION));
            // After this insert, readVersion returns VERSION, so later calls to apply skip
            // migration until VERSION is raised.
            ps.executeUpdate();
        }
    }
}
