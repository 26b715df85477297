/*
 * Tests the staff teleport commands by placing players far apart in the islands level and
 * measuring how far apart they are afterwards. Rank gates are tested by running a command as too
 * low a rank and expecting the unknown-command hint, with no movement. /tpaall opens an ask that
 * each player answers once with /tpyes or /tpno, and an ask left unanswered expires.
 */
package com.velvarix.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;
import com.velvarix.location.LocationManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /tp, /s, /v, /tpall, /tpaall with /tpyes and /tpno. */
class StaffTeleportsTest {

    @AfterEach
    void leave() {
        Kit.leaveAll();
    }

    /**
     * Puts a player in the islands level at the given point; the tests use points hundreds of
     * blocks apart, so a distance above 10 means nobody moved.
     */
    private static void putAt(ServerPlayer p, double x, double y, double z) {
        ServerLevel islands = TestServer.server().m_129880_(LocationManager.ISLANDS);
        p.m_8999_(islands, x, y, z, 0, 0);
    }

    private static double dist(ServerPlayer a, ServerPlayer b) {
        // Within one level this is the square root of m_20280_, read as blocks; across levels it
        // is Double.MAX_VALUE, so any check for less than 1 fails.
        return a.m_9236_() == b.m_9236_() ? Math.sqrt(a.m_20280_(b)) : Double.MAX_VALUE;
    }

    @Test
    void tpGoesToAPlayerOrHandsOtherFormsToTheGame() {
        ServerPlayer mod = Kit.ranked("t1tp1", "moderator");
        ServerPlayer far = TestServer.player("t1tp2");
        // The target is placed 300 blocks out, so landing within one block of it proves the
        // teleport happened.
        putAt(far, 300.5, 80, 300.5);
        String out = TestServer.run("t1tp1> /tp t1tp2");
        assertTrue(out.contains("[t1tp1] ✦ staff.velvarix.tp_to[t1tp2]"), out);
        assertTrue(dist(mod, far) < 1, "landed on the target");

        assertTrue(TestServer.run("t1tp1> /tp t1nobody").contains("[t1tp1] staff.velvarix.offline[t1nobody]"));
        // Coordinates are passed to the game's own /tp, which centres the whole number 3 to 3.5.
        TestServer.run("t1tp1> /tp 3 70 2");
        assertEquals(3.5, mod.m_20185_(), 0.01);
        // With no argument the reply is the usage key.
        assertTrue(TestServer.run("t1tp1> /tp").contains("[t1tp1] staff.velvarix.usage.tp"));
    }

    @Test
    void summonBringsAPlayerToTheModerator() {
        ServerPlayer mod = Kit.ranked("t1tp3", "moderator");
        ServerPlayer p = TestServer.player("t1tp4");
        // The moderator is placed far off; after /s the player stands within a block of them, and
        // both sides get a message.
        putAt(mod, -200.5, 90, 40.5);
        String out = TestServer.run("t1tp3> /s t1tp4");
        assertTrue(out.contains("[t1tp3] ✦ staff.velvarix.summoned[t1tp4]")
                && out.contains("[t1tp4] ✦ staff.velvarix.summoned_you[t1tp3]"), out);
        assertTrue(dist(mod, p) < 1);
        assertTrue(TestServer.run("t1tp3> /s t1nobody").contains("staff.velvarix.offline[t1nobody]"));
    }

    @Test
    void onlyModeratorsTeleportAndOnlyAdminsMoveEveryone() {
        ServerPlayer helper = Kit.ranked("t1tp5", "helper");
        ServerPlayer mod = Kit.ranked("t1tp6", "moderator");
        putAt(mod, 500.5, 80, 500.5);
        // A helper gets the unknown-command hint for /tp and /s, and a moderator gets the same for
        // /tpall and /tpaall; the distance checks show that none of them moved anyone.
        assertTrue(TestServer.run("t1tp5> /tp t1tp6").contains("[t1tp5] | hint.velvarix.unknown"));
        assertTrue(dist(helper, mod) > 10);
        assertTrue(TestServer.run("t1tp5> /s t1tp6").contains("[t1tp5] | hint.velvarix.unknown"));
        assertTrue(TestServer.run("t1tp6> /tpall").contains("[t1tp6] | hint.velvarix.unknown"));
        assertTrue(TestServer.run("t1tp6> /tpaall").contains("[t1tp6] | hint.velvarix.unknown"));
        assertTrue(dist(helper, mod) > 10);
    }

    @Test
    void tpallMovesEveryoneOnline() {
        ServerPlayer admin = Kit.ranked("t1tp7", "admin");
        ServerPlayer a = TestServer.player("t1tp8");
        putAt(admin, -600.5, 70, -600.5);
        String out = TestServer.run("t1tp7> /tpall");
        assertTrue(out.contains("[t1tp8] ✦ staff.velvarix.summoned_you[t1tp7]"), out);
        // The admin gets a tpall summary, and its arguments are not matched.
        assertTrue(out.contains("[t1tp7] ✦ staff.velvarix.tpall["), out);
        assertTrue(dist(admin, a) < 1);
    }

    @Test
    void tpaallAsksAndEachAnswerCountsOnce() {
        ServerPlayer admin = Kit.ranked("t1tp9", "admin");
        ServerPlayer yes = TestServer.player("t1tpa");
        ServerPlayer no = TestServer.player("t1tpb");
        putAt(admin, 700.5, 70, 700.5);
        String ask = TestServer.run("t1tp9> /tpaall");
        assertTrue(ask.contains("[t1tpa] ✦ staff.velvarix.ask[t1tp9]"), ask);
        // Asking only sends messages; each player stays put until they answer.
        assertTrue(dist(admin, yes) > 10, "nobody moves before answering");

        // Accepting moves the one who answers to the admin and tells the admin.
        assertTrue(TestServer.run("t1tpa> /tpyes t1tp9").contains("[t1tp9] ✦ staff.velvarix.ask_accepted[t1tpa]"));
        assertTrue(dist(admin, yes) < 1);
        assertTrue(TestServer.run("t1tpb> /tpno t1tp9").contains("[t1tp9] ✦ staff.velvarix.ask_declined[t1tpb]"));
        assertTrue(dist(admin, no) > 10);
        // After a decline, the same player's yes finds no open ask, so each ask counts once.
        assertTrue(TestServer.run("t1tpb> /tpyes t1tp9").contains("[t1tpb] staff.velvarix.ask_gone"));
        assertTrue(dist(admin, no) > 10);
        // A yes naming a player who never asked also gives ask_gone.
        assertTrue(TestServer.run("t1tpa> /tpyes t1tpb").contains("[t1tpa] staff.velvarix.ask_gone"));
    }

    @Test
    void anUnansweredAskExpiresAfterAMinute() {
        ServerPlayer admin = Kit.ranked("t1tpc", "admin");
        ServerPlayer late = TestServer.player("t1tpd");
        putAt(admin, 800.5, 70, 800.5);
        TestServer.run("t1tpc> /tpaall");
        // 20 × 60 + 2 = 1202 ticks, two past a minute at the game's 20 ticks per second, so the
        // ask has expired before the answer.
        TestServer.tick(20 * 60 + 2);
        assertTrue(TestServer.run("t1tpd> /tpyes t1tpc").contains("[t1tpd] staff.velvarix.ask_gone"));
        assertTrue(dist(admin, late) > 10);
    }

    @Test
    void vanishTogglesAndOutlastsARelog() {
        ServerPlayer mod = Kit.ranked("t1tpe", "moderator");
        assertTrue(TestServer.run("t1tpe> /v").contains("[t1tpe] ✦ staff.velvarix.vanish_on"));
        assertTrue(StaffTeleports.vanished(mod));

        mod.f_8906_.m_9942_(net.minecraft.network.chat.Component.m_237113_("relog"));
        String back = TestServer.run("t1tpe> hi");
        // The first line run under that name again gets the vanish_kept notice, and the player
        // fetched next is still vanished.
        assertTrue(back.contains("[t1tpe] ✦ staff.velvarix.vanish_kept"), back);
        ServerPlayer again = TestServer.player("t1tpe");
        assertTrue(StaffTeleports.vanished(again));

        // A second /v switches vanish off on the new player object.
        assertTrue(TestServer.run("t1tpe> /v").contains("[t1tpe] ✦ staff.velvarix.vanish_off"));
        assertFalse(StaffTeleports.vanished(again));
    }
}
