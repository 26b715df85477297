/*
 * Keeps a player's appearance and owned cosmetics in the database. The whole appearance is one NBT
 * payload per player in fc_appearance, saved and loaded as a unit, and each owned cosmetic is a
 * row in fc_cosmetic. Loads go through readForLogin, so they block the calling thread. They fall
 * back to a fresh Appearance or an empty list when the database is closed, the row is missing or
 * the read fails. Saves and grants are queued on the database worker, and nothing waits for them.
 */
package com.velvarix.server.db;

import com.velvarix.VelvaRix;
import com.velvarix.cosmetic.Appearance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.NbtIo;

/**
 * Appearance and titles.
 *
 * The whole appearance is stored as one NBT blob in a single row per player.
 * Owned cosmetics get a row each.
 */
public final class AppearanceStore {
    private AppearanceStore() {
    }

    public static Appearance loadAppearance(UUID uuid) {
        if (!Database.isOpen()) return new Appearance();

        // A null here means either no row or a failed or timed-out read, and both cases end in a
        // default Appearance below.
        byte[] blob = Database.get().readForLogin(conn -> {
            try (PreparedStatement stmt = conn.prepareStatement(
                "SELECT payload FROM fc_appearance WHERE uuid = ?")) {
                stmt.setString(1, uuid.toString());
                try (ResultSet rs = stmt.executeQuery()) {
                    return rs.next() ? rs.getBytes(1) : null;
                }
            }
        });

        if (blob == null) return new Appearance();
        try (ByteArrayInputStream in = new ByteArrayInputStream(blob)) {
            return Appearance.load(NbtIo.m_128939_(in));
        } catch (IOException e) {
            VelvaRix.LOGGER.error("[VelvaRix] could not read a stored appearance", e);
            return new Appearance();
        }
    }

    public static void saveAppearance(UUID uuid, Appearance appearance) {
        if (!Database.isOpen()) return;

        byte[] blob;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            NbtIo.m_128947_(appearance.save(), out);
            // The payload is serialised on the calling thread, so the queued write stores the
            // appearance as it was when this method was called.
            blob = out.toByteArray();
        } catch (IOException e) {
            VelvaRix.LOGGER.error("[VelvaRix] could not serialise an appearance", e);
            return;
        }

        Database db = Database.get();
        Dialect dialect = db.dialect();
        // On SQLite this builds INSERT INTO fc_appearance (uuid, payload) VALUES (?, ?) ON
        // CONFLICT (uuid) DO UPDATE SET payload = excluded.payload, so a second save replaces the
        // earlier payload.
        String sql = dialect.upsert("fc_appearance", "uuid", "payload", "?, ?",
            "payload = " + dialect.excluded("payload"));

        db.write(conn -> {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, uuid.toString());
                stmt.setBytes(2, blob);
                stmt.executeUpdate();
            }
            return null;
        });
    }

    public static List<String> loadOwned(UUID uuid) {
        if (!Database.isOpen()) return List.of();

        List<String> owned = Database.get().readForLogin(conn -> {
            List<String> out = new ArrayList<>();
            try (PreparedStatement stmt = conn.prepareStatement(
                "SELECT item FROM fc_cosmetic WHERE uuid = ?")) {
                stmt.setString(1, uuid.toString());
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) out.add(rs.getString(1));
                }
            }
            return out;
        });

        // A failed or timed-out read comes back as null and becomes an empty list, which looks the
        // same as owning no cosmetics.
        return owned == null ? List.of() : owned;
    }

    /**
     * Grant a cosmetic.
     *
     * Idempotent: granting one the player already owns is harmless and keeps
     * the original acquisition time.
     */
    public static void grant(UUID uuid, String cosmeticId) {
        if (!Database.isOpen()) return;

        Database db = Database.get();
        Dialect dialect = db.dialect();
        // On conflict the column is set to itself, so a repeat grant changes nothing.
        String sql = dialect.upsert("fc_cosmetic", "uuid, item", "acquired_at", "?, ?, ?",
            "acquired_at = fc_cosmetic.acquired_at");

        // The time is taken when grant is called, not when the queued write finally runs.
        long now = System.currentTimeMillis();
        db.write(conn -> {
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, uuid.toString());
                stmt.setString(2, cosmeticId);
                stmt.setLong(3, now);
                stmt.executeUpdate();
            }
            return null;
        });
    }
}
