package com.velvarix.server.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Shared skin and cape storage.
 */
public final class SkinStore {

    /** A stored skin or cape image and its hash. */
    public record Skin(UUID uuid, String hash, boolean hd, byte[] png) {}

    private SkinStore() {}

    /** The stored skin, or {@code null} when there is none or the database is closed. */
    public static Skin load(UUID uuid) {
        return load("fc_skin", uuid);
    }

    public static Skin loadCape(UUID uuid) {
        return load("fc_cape", uuid);
    }

    /**
     * Reads one row from {@code table}. Returns null when the database is closed,
     * when there is no row, or when readForLogin yields null.
     */
    private static Skin load(String table, UUID uuid) {
        // A closed database yields null, the same as a player with no stored row, so callers
        // cannot tell the two apart.
        if (!Database.isOpen()) return null;
        return Database.get().readForLogin(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT hash, hd, png FROM " + table + " WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) return null;
                    // hd is stored as a SMALLINT 0 or 1; any non-zero value reads back as true.
                    return new Skin(uuid, rs.getString(1), rs.getInt(2) != 0, rs.getBytes(3));
                }
            }
        });
    }

    /** Loads the stored skins of many players; players without one are left out. */
    public static List<Skin> loadAll(List<UUID> uuids) {
        List<Skin> found = new ArrayList<>();
        // An empty input list returns without taking a connection, and the returned list is always
        // a new mutable list, never null.
        if (!Database.isOpen() || uuids.isEmpty()) return found;
        // One connection and one statement, re-bound per uuid.
        // readForLogin may yield null; then nothing is added.
        List<Skin> got = Database.get().readForLogin(c -> {
            List<Skin> out = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT hash, hd, png FROM fc_skin WHERE uuid = ?")) {
                for (UUID uuid : uuids) {
                    ps.setString(1, uuid.toString());
                    try (ResultSet rs = ps.executeQuery()) {
                        // Rows are added in the order of the input uuids; a uuid listed twice with
                        // a stored skin appears twice in the result.
                        if (rs.next()) out.add(new Skin(uuid, rs.getString(1),
                                rs.getInt(2) != 0, rs.getBytes(3)));
                    }
                }
            }
            return out;
        });
        if (got != null) found.addAll(got);
        return found;
    }

    public static void save(Skin skin) {
        save("fc_skin", skin);
    }

    public static void saveCape(Skin skin) {
        save("fc_cape", skin);
    }

    private static void save(String table, Skin skin) {
        if (!Database.isOpen()) return;
        Database db = Database.get();
        Dialect d = db.dialect();
        // Five placeholders for the key plus four value columns, in the order bound below: uuid,
        // hash, hd, png, updated_at. On a key clash, every column is replaced by the incoming one,
        // so the newest save wins.
        String sql = d.upsert(table, "uuid",
            "hash, hd, png, updated_at", "?, ?, ?, ?, ?",
            "hash = " + d.excluded("hash")
                + ", hd = " + d.excluded("hd")
                + ", png = " + d.excluded("png")
                + ", updated_at = " + d.excluded("updated_at"));
        db.write(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setString(1, skin.uuid().toString());
                ps.setString(2, skin.hash());
                ps.setInt(3, skin.hd() ? 1 : 0);
                ps.setBytes(4, skin.png());
                // updated_at is stamped with the server clock at write time, not taken from the
                // record.
                ps.setLong(5, System.currentTimeMillis());
                ps.executeUpdate();
            }
            return null;
        });
    }

    /** Removes the stored skin; the cape is left as it is. */
    public static void delete(UUID uuid) {
        delete("fc_skin", uuid);
    }

    public static void deleteCape(UUID uuid) {
        delete("fc_cape", uuid);
    }

    /**
     * As in load, table is concatenated into the SQL and must be one of the fixed skin or cape
     * table names.
     */
    private static void delete(String table, UUID uuid) {
        if (!Database.isOpen()) return;
        Database.get().write(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "DELETE FROM " + table + " WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                ps.executeUpdate();
            }
            return null;
        });
    }
}
