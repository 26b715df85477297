package com.velvarix.server.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.velvarix.TestServer;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.economy.Premium;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The database through a JDBC URL (the MYSQL dialect, MariaDB's driver). Needs a MariaDB on
 * 127.0.0.1:3306 with database velvarix_test and user velvarix/velvarix (or VELVARIX_TEST_JDBC,
 * VELVARIX_TEST_DB_USER, VELVARIX_TEST_DB_PASSWORD); skipped when nothing answers there.
 */
class MariaDbTest {

    @AfterEach
    void logOut() {
        for (ServerPlayer p : List.copyOf(TestServer.server().m_6846_().m_11314_())) {
            if (p.m_36316_().getName().startsWith("t4")) p.f_8906_.m_9942_(Component.m_237113_("test over"));
        }
    }

    private static String env(String name, String fallback) {
        String v = System.getenv(name);
        // A blank variable counts as unset, so an empty export still falls back to the default.
        return v == null || v.isBlank() ? fallback : v;
    }

    private static boolean answers(String host, int port) {
        try (Socket s = new Socket()) {
            // One second to connect; any failure means no server, and the test is skipped rather
            // than failed.
            s.connect(new InetSocketAddress(host, port), 1000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void aPlayersRowAndPearlsLiveInMariaDb() throws Exception {
        String url = env("VELVARIX_TEST_JDBC", "jdbc:mariadb://127.0.0.1:3306/velvarix_test");
        // Without "jdbc:" the rest parses as a URI; a URL without a port gives -1, which is read
        // as 3306.
        java.net.URI at = java.net.URI.create(url.substring("jdbc:".length()));
        assumeTrue(answers(at.getHost(), at.getPort() < 0 ? 3306 : at.getPort()), "no MariaDB answers at " + url);

        MinecraftServer server = TestServer.server();
        ServerPlayer p = TestServer.player("t4maria1");
        UUID uuid = p.m_20148_();
        Path world = server.m_129843_(LevelResource.f_78182_).resolve("velvarix");
        try {
            Database.open(world, url, env("VELVARIX_TEST_DB_USER", "velvarix"), env("VELVARIX_TEST_DB_PASSWORD", "velvarix"));
            assertEquals(Dialect.MYSQL, Database.get().dialect());

            // insert, then the upsert's update branch
            PlayerProgress progress = new PlayerProgress();
            progress.addCoins(321);
            PlayerStore.save(p, progress);
            progress.addCoins(1000);
            PlayerStore.save(p, progress);
            // 321 + 1000 = 1321 shows the second save updated the same row rather than adding one.
            assertEquals(1321, PlayerStore.peek(uuid).coins());

            // pearls: a transaction on fc_currency and fc_ledger, read back at the next load
            Premium.load(uuid);
            long before = Premium.balance(uuid);
            Premium.grant(uuid, 75, "t4_test", null);
            // Loading again reads the balance back from the database instead of what grant left in
            // memory.
            Premium.load(uuid);
            assertEquals(before + 75, Premium.balance(uuid));
        } finally {
            // back to the world's SQLite file for the other tests of this run
            Database.open(world, "", "", "");
            // Reloads the pearls from the SQLite file so later tests do not see the MariaDB
            // balance.
            Premium.load(uuid);
        }
    }
}
