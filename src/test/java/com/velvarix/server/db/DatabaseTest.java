/*
 * Checks the SQLite database the server keeps in its world folder: player rows are seeded at first
 * login, saved at logout and preferred over the player's own save at the next login. An unreadable
 * row disconnects the player and is left untouched. Writes, reads and transactions run through
 * Database and return futures that the tests wait on for up to five seconds; readForLogin returns
 * its result directly. Every test name starts with t4, which the cleanup uses to find its own
 * players.
 */
package com.velvarix.server.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The SQLite database the server opens in its world folder, and the player rows kept in it. */
class DatabaseTest {

    @AfterEach
    void logOut() {
        // The online list is copied because disconnecting players changes it during the loop.
        for (ServerPlayer p : List.copyOf(TestServer.server().m_6846_().m_11314_())) {
            // Only players whose names start with t4 are disconnected, so other tests' players
            // stay online.
            if (p.m_36316_().getName().startsWith("t4")) p.f_8906_.m_9942_(Component.m_237113_("test over"));
        }
    }

    @Test
    void theWorldDatabaseHoldsThePlayersRowAndLoadsItAtLogin() throws Exception {
        MinecraftServer server = TestServer.server();
        ServerPlayer p = TestServer.player("t4dbrow1");
        UUID uuid = p.m_20148_();
        // The database file sits at velvarix/velvarix.db under the world's root folder.
        Path file = server.m_129843_(LevelResource.f_78182_).resolve("velvarix").resolve("velvarix.db");
        assertTrue(Files.isRegularFile(file), file.toString());
        assertEquals(Dialect.SQLITE, Database.get().dialect());
        // a first login seeds the row from the player's own save
        assertNotNull(PlayerStore.peek(uuid), "row after login");

        TestServer.run("fc admin coins t4dbrow1 70");
        long coins = FCCapabilities.get(p).coins();
        // Removing the player from the server's player list runs the logout path that stores the
        // row.
        server.m_6846_().m_11286_(p);
        assertEquals(coins, PlayerStore.peek(uuid).coins(), "saved at logout");

        // the next login takes the stored row over the player's own save
        PlayerProgress stored = PlayerStore.peek(uuid);
        stored.addCoins(1000);
        // The stored row now holds 1000 more coins than the player has, so a login that read the
        // player's own save would fail the next check.
        PlayerStore.save(p, stored);
        ServerPlayer again = TestServer.player("t4dbrow1");
        assertEquals(coins + 1000, FCCapabilities.get(again).coins());
    }

    @Test
    void anUnreadableProfileDisconnectsInsteadOfStartingAfresh() throws Exception {
        MinecraftServer server = TestServer.server();
        UUID uuid = UUIDUtil.m_235879_("t4dbbad1");
        // Five arbitrary bytes make a payload that cannot be read as a profile.
        byte[] garbage = {1, 2, 3, 4, 5};
        Database.get().write(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO fc_player (uuid, name, first_seen, last_seen, payload) VALUES (?, ?, 0, 0, ?)")) {
                ps.setString(1, uuid.toString());
                ps.setString(2, "t4dbbad1");
                ps.setBytes(3, garbage);
                ps.executeUpdate();
            }
            return null;
        }).get(5, TimeUnit.SECONDS);
        // Logging in by name alone, with nothing after ">", makes the server try to load the bad
        // row.
        TestServer.run("t4dbbad1>");
        TestServer.tick(2);
        // Two ticks later the player must be offline, having been disconnected instead of given a
        // new profile.
        assertNull(server.m_6846_().m_11259_(uuid), "still online");
        // the unreadable journey is left as it was, not replaced by a fresh one
        byte[] kept = Database.get().read(c -> {
            try (PreparedStatement ps = c.prepareStatement("SELECT payload FROM fc_player WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getBytes(1) : null;
                }
            }
        }).get(5, TimeUnit.SECONDS);
        // The payload must still hold the same five bytes, proving no fresh profile was written
        // over it.
        assertArrayEquals(garbage, kept);
    }

    @Test
    void aFailedTransactionLeavesNothingBehind() throws Exception {
        TestServer.server();
        Database db = Database.get();
        // the future of a failed write completes normally: the failure is only logged
        db.transaction(c -> {
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO fc_meta (k, v) VALUES ('t4_tx', '1')")) {
                ps.executeUpdate();
            }
            // The second insert fails on a missing table, so the transaction must roll back the
            // first insert as well.
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO fc_no_such_table (k) VALUES (1)")) {
                ps.executeUpdate();
            }
            return null;
        }).get(5, TimeUnit.SECONDS);
        Boolean there = db.read(c -> {
            try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM fc_meta WHERE k = 't4_tx'");
                 ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }).get(5, TimeUnit.SECONDS);
        // The first key must be absent after the rollback.
        assertFalse(there);
        // the connection is back in autocommit for the writes after it
        db.write(c -> {
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO fc_meta (k, v) VALUES ('t4_after', '1')")) {
                ps.executeUpdate();
            }
            return null;
        }).get(5, TimeUnit.SECONDS);
        // A later plain write must still land; if the connection had stayed outside autocommit it
        // would not be visible here.
        assertTrue(db.readForLogin(c -> {
            try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM fc_meta WHERE k = 't4_after'");
                 ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }));
    }

    @Test
    void aTransactionThatThrowsMidwayLeavesNothingBehind() throws Exception {
        TestServer.server();
        Database db = Database.get();
        db.transaction(c -> {
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO fc_meta (k, v) VALUES ('t4_tx_rt', '1')")) {
                ps.executeUpdate();
            }
            // An unchecked exception thrown after the first statement must roll back that
            // statement just as a failed SQL statement does.
            throw new IllegalStateException("t4 work failed after its first statement");
        }).get(5, TimeUnit.SECONDS);
        Boolean there = db.read(c -> {
            try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM fc_meta WHERE k = 't4_tx_rt'");
                 ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }).get(5, TimeUnit.SECONDS);
        assertFalse(there);
    }

    @Test
    void aLighterCatchKeepsTheHeavierRecord() throws Exception {
        ServerPlayer p = TestServer.player("t4dbrec1");
        UUID uuid = p.m_20148_();
        String species = "velvarix:t4_record_fish";
        Leaderboard.recordCatch(uuid, species, 5.5f, "velvarix:t4_heavy_spot");
        // The lighter catch of 2.25 comes after the heavier one of 5.5.
        Leaderboard.recordCatch(uuid, species, 2.25f, "velvarix:t4_light_spot");
        List<Leaderboard.Row> rows = Leaderboard.heaviestBySpecies(species, 5).get(5, TimeUnit.SECONDS);
        assertEquals(1, rows.size());
        assertEquals(5.5, rows.get(0).value(), 1e-6);
        // One row remains, holding the heavier weight of 5.5 and its spot.
        assertEquals("velvarix:t4_heavy_spot", rows.get(0).detail());
    }
}
