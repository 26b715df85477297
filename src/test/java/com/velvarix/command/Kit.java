package com.velvarix.command;

import com.velvarix.TestServer;
import com.velvarix.economy.Premium;
import com.velvarix.server.db.Database;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Small helpers shared by T1's command tests. */
final class Kit {

    private Kit() {
    }

    /**
     * Players made operator by op, so leaveAll takes back exactly those rights.
     */
    private static final List<ServerPlayer> OPS = new java.util.ArrayList<>();

    /** The player, logged in if needed and made an operator (level 4) through the server's op list until {@link #leaveAll}. */
    static ServerPlayer op(String name) {
        ServerPlayer p = TestServer.player(name);
        TestServer.server().m_6846_().m_5749_(p.m_36316_());
        OPS.add(p);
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
     * Logs out every player of these tests (names starting with t1), taking back the operator
     * rights {@link #op} gave: the server keeps only 15 public slots (FishPass reserves the rest),
     * and all tests share it.
     */
    static void leaveAll() {
        // Rights go back first and the list is emptied, so the next test starts with no leftover
        // operators.
        for (ServerPlayer p : OPS) TestServer.server().m_6846_().m_5750_(p.m_36316_());
        OPS.clear();
        // Walks a copy, so the loop is not disturbed if disconnecting changes the server's own
        // list.
        for (ServerPlayer p : List.copyOf(TestServer.server().m_6846_().m_11314_())) {
            // Only t1 names, leaving players of other test classes online.
            if (p.m_36316_().getName().startsWith("t1")) p.f_8906_.m_9942_(Component.m_237113_("test over"));
        }
    }

    /**
     * The player's pearl balance once it has reached at least the given amount, waiting (ticking) up to
     * two seconds, and the database thread has run what was queued so far: the balance loads and the
     * ledger writes there, and each write that lands sets the balance held in memory.
     */
    static long pearls(ServerPlayer p, long atLeast) {
        // 200 rounds of one tick and a 10 ms sleep make the two-second limit; a balance still
        // short then is returned as is, not failed.
        for (int i = 0; i < 200 && Premium.balance(p.m_20148_()) < atLeast; i++) {
            TestServer.tick(1);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set; the wait carries on.
                Thread.currentThread().interrupt();
            }
        }
        // An empty write queued now and joined returns only once all work queued before it has
        // run.
        Database.get().write(c -> null).join();
        return Premium.balance(p.m_20148_());
    }

    /** Whether the player is still logged in. */
    static boolean online(String name) {
        return TestServer.server().m_6846_().m_11255_(name) != null;
    }
}
