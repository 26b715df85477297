package com.velvarix.command;

import com.velvarix.TestServer;
import com.velvarix.economy.Premium;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Small helpers shared by T1's command tests. */
final class Kit {

    private Kit() {
    }

    /** The player, logged in if needed and made an operator (level 4) through the server's op list. */
    static ServerPlayer op(String name) {
        ServerPlayer p = TestServer.player(name);
        TestServer.server().m_6846_().m_5749_(p.m_36316_());
        return p;
    }

    /** The player with a staff or other rank granted the way an admin does it: /fc admin rank from the console. */
    static ServerPlayer ranked(String name, String rank) {
        ServerPlayer p = TestServer.player(name);
        TestServer.run("fc admin rank " + name + " " + rank);
        return p;
    }

    /** Ticks the server n times and returns everything printed meanwhile. */
    static String ticks(int n) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < n; i++) out.append(TestServer.run(""));
        return out.toString();
    }

    /**
     * Logs out every player of these tests (names starting with t1): the server keeps only 15 public
     * slots (FishPass reserves the rest), and all tests share it.
     */
    static void leaveAll() {
        for (ServerPlayer p : List.copyOf(TestServer.server().m_6846_().m_11314_())) {
            if (p.m_36316_().getName().startsWith("t1")) p.f_8906_.m_9942_(Component.m_237113_("test over"));
        }
    }

    /**
     * The player's pearl balance once it has reached at least the given amount, waiting (ticking) up to
     * two seconds: the balance loads and the ledger writes on the database thread.
     */
    static long pearls(ServerPlayer p, long atLeast) {
        for (int i = 0; i < 200 && Premium.balance(p.m_20148_()) < atLeast; i++) {
            TestServer.tick(1);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return Premium.balance(p.m_20148_());
    }

    /** Whether the player is still logged in. */
    static boolean online(String name) {
        return TestServer.server().m_6846_().m_11255_(name) != null;
    }
}
