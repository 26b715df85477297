/*
 * Drives the player-facing /fc commands through TestServer.run, which takes either a console
 * command or a "name> /command" line typed by that player, and then checks the returned text and
 * the server state. The returned text shows each message as the receiving player's name in
 * brackets, followed by the message key and its arguments, so the assertions match keys rather
 * than translated wording. Travel only happens once the cast-off delay has run, so travel commands
 * are followed by Kit.ticks, whose return value holds the messages sent during those ticks. The
 * /setspawn test saves the landing config first and restores it in a finally block.
 */
package com.velvarix.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.FCConfig;
import com.velvarix.TestServer;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.cosmetic.Wardrobe;
import com.velvarix.economy.Premium;
import com.velvarix.island.IslandManager;
import com.velvarix.location.LocationManager;
import com.velvarix.location.SpawnZone;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The player side of /fc: travel, the island guest list, info, gifts, boosts, demo, campaign, why, /setspawn. */
class PlayerCommandsTest {

    @AfterEach
    void leave() {
        // JUnit runs this after every test, whether it passed or failed; each test also logs in
        // players under its own names.
        Kit.leaveAll();
    }

    @Test
    void homeSpawnAndBackTravelAfterTheCastOff() {
        // A player who has not travelled yet is in the harbour, which the next steps rely on.
        ServerPlayer p = TestServer.player("t1trav1");
        // The console creates the island first, so that /fc home has somewhere to sail to.
        TestServer.run("fc admin newisland t1trav1");
        TestServer.run("t1trav1> /fc home");
        assertTrue(SpawnZone.isSpawn(p.m_9236_()), "the cast-off takes a few seconds");
        // Seventy ticks outlast the cast-off in every travel test here; with fewer, the player
        // could still be waiting in place.
        Kit.ticks(70);
        assertEquals(LocationManager.ISLANDS, p.m_9236_().m_46472_());

        TestServer.run("t1trav1> /fc spawn");
        Kit.ticks(70);
        assertTrue(SpawnZone.isSpawn(p.m_9236_()));

        // Back returns to the island that was just left, so it only works after a trip from the
        // island to the harbour.
        TestServer.run("t1trav1> /fc back");
        Kit.ticks(70);
        assertEquals(LocationManager.ISLANDS, p.m_9236_().m_46472_());
    }

    @Test
    void travelIsRefusedOrCancelledByItsRules() {
        ServerPlayer p = TestServer.player("t1trav2");
        // /fc back works from the harbour only, and needs somewhere to go back to
        String nowhere = TestServer.run("t1trav2> /fc back") + Kit.ticks(70);
        // A fresh player has never left anywhere, so back fails with the nowhere key and the
        // player stays in the harbour.
        assertTrue(nowhere.contains("[t1trav2] spawn.velvarix.nowhere"), nowhere);
        assertTrue(SpawnZone.isSpawn(p.m_9236_()));

        TestServer.run("fc admin newisland t1trav2");
        TestServer.run("t1trav2> /fc home");
        Kit.ticks(70);
        // This time the refusal is about where the player stands, not about history: they are on
        // the island now.
        String notHere = TestServer.run("t1trav2> /fc back");
        assertTrue(notHere.contains("[t1trav2] spawn.velvarix.not_here"), notHere);

        // walking away during the cast-off cancels it
        TestServer.run("t1trav2> /fc spawn");
        // Shifts the player five blocks along x while the cast-off is pending; the following ticks
        // report the cancel, and the player is still on the island.
        p.m_6021_(p.m_20185_() + 5, p.m_20186_(), p.m_20189_());
        String moved = Kit.ticks(70);
        assertTrue(moved.contains("[t1trav2] pvp.velvarix.depart.cancel_moved"), moved);
        assertEquals(LocationManager.ISLANDS, p.m_9236_().m_46472_());

        // a fight refuses any escape
        Kit.op("t1trav2");
        TestServer.run("t1trav2> /fc admin pvp tag");
        String fight = TestServer.run("t1trav2> /fc spawn") + Kit.ticks(70);
        assertTrue(fight.contains("[t1trav2] message.velvarix.in_combat"), fight);
        assertEquals(LocationManager.ISLANDS, p.m_9236_().m_46472_());
        // Clears the combat tag so it ends with this test.
        TestServer.run("t1trav2> /fc admin pvp clear");
    }

    @Test
    void trustLetsAGuestVisitAndUntrustTakesItBack() {
        ServerPlayer host = TestServer.player("t1host1");
        ServerPlayer guest = TestServer.player("t1guest1");
        TestServer.run("fc admin newisland t1host1");

        // Without trust the visit is refused, and the host's name is the argument.
        String refused = TestServer.run("t1guest1> /fc visit t1host1");
        assertTrue(refused.contains("[t1guest1] command.velvarix.not_invited[t1host1]"), refused);

        // One trust sends two messages: a confirmation to the host and a notice to the guest.
        String trust = TestServer.run("t1host1> /fc trust t1guest1");
        assertTrue(trust.contains("[t1host1] command.velvarix.trusted[t1guest1]"), trust);
        assertTrue(trust.contains("[t1guest1] message.velvarix.you_were_trusted[t1host1]"), trust);
        // Trusting the same guest a second time gives already_trusted.
        String again = TestServer.run("t1host1> /fc trust t1guest1");
        assertTrue(again.contains("[t1host1] command.velvarix.already_trusted[t1guest1]"), again);
        String list = TestServer.run("t1host1> /fc guests");
        // The guest list is a header followed by one bullet line per guest.
        assertTrue(list.contains("[t1host1] command.velvarix.guest_header") && list.contains("[t1host1]  • t1guest1"), list);

        // The host is only told once the guest lands after the delayed trip, so the ticks' output
        // is added before checking.
        String visit = TestServer.run("t1guest1> /fc visit t1host1") + Kit.ticks(70);
        assertTrue(visit.contains("[t1host1] message.velvarix.guest_arrived[t1guest1]"), visit);
        assertEquals(LocationManager.ISLANDS, guest.m_9236_().m_46472_());

        String untrust = TestServer.run("t1host1> /fc untrust t1guest1");
        assertTrue(untrust.contains("[t1guest1] message.velvarix.you_were_untrusted[t1host1]"), untrust);
        // Reads the stored guests of the host's island directly, to prove untrust removed the
        // guest's id and did not just send a message.
        assertFalse(IslandManager.get(LocationManager.islandLevel(host.f_8924_))
                .guestsOf(host.m_20148_()).contains(guest.m_20148_()));
        String none = TestServer.run("t1host1> /fc guests");
        assertTrue(none.contains("[t1host1] command.velvarix.no_guests"), none);
        // Untrusting someone who is not on the list gives not_trusted.
        String gone = TestServer.run("t1host1> /fc untrust t1guest1");
        assertTrue(gone.contains("[t1host1] command.velvarix.not_trusted[t1guest1]"), gone);
    }

    @Test
    void infoListsTheShipCoinsAndZones() {
        TestServer.player("t1info1");
        // The console sets up 123 coins so the coins line can be matched exactly.
        TestServer.run("fc admin coins t1info1 123");
        String out = TestServer.run("t1info1> /fc info");
        assertTrue(out.contains("[t1info1] command.velvarix.info_header"), out);
        // Only the start of the hull line is matched: a new ship shows 0, and the maximum after
        // the slash is left open.
        assertTrue(out.contains("[t1info1]  • ship.velvarix.hull: 0/"), out);
        assertTrue(out.contains("[t1info1] command.velvarix.info_coins[123]"), out);
    }

    @Test
    void giftBuysACosmeticForAnotherPlayerWithPearls() {
        ServerPlayer giver = TestServer.player("t1giver1");
        ServerPlayer taker = TestServer.player("t1taker1");
        TestServer.run("fc admin pearls t1giver1 1000");
        // The balance before the gift, kept so the check below can prove that the giver paid.
        long pearls = Kit.pearls(giver, 1000);

        String out = TestServer.run("t1giver1> /fc gift t1taker1 straw_hat");
        // The announcement reaches the receiver and names both players; the arguments are matched
        // only up to the receiver.
        assertTrue(out.contains("[t1taker1]") && out.contains("gift.velvarix.announce[t1giver1, t1taker1"), out);
        assertTrue(Wardrobe.owns(taker.m_20148_(), "straw_hat"));
        assertTrue(Premium.balance(giver.m_20148_()) < pearls, "the giver paid");

        // Each refusal has its own key: already owned, not sold, unknown id, gifting oneself, and
        // a buyer without pearls.
        assertTrue(TestServer.run("t1giver1> /fc gift t1taker1 straw_hat").contains("[t1giver1] gift.velvarix.already_owned"));
        assertTrue(TestServer.run("t1giver1> /fc gift t1taker1 mooring_knot").contains("[t1giver1] gift.velvarix.not_for_sale"));
        assertTrue(TestServer.run("t1giver1> /fc gift t1taker1 nosuch").contains("[t1giver1] gift.velvarix.unknown"));
        assertTrue(TestServer.run("t1giver1> /fc gift t1giver1 beanie").contains("[t1giver1] gift.velvarix.self"));
        assertTrue(TestServer.run("t1taker1> /fc gift t1giver1 beanie").contains("[t1taker1] gift.velvarix.too_poor"));
        // Neither the self-gift nor the gift the poor player tried left the giver owning a beanie.
        assertFalse(Wardrobe.owns(giver.m_20148_(), "beanie"));
    }

    @Test
    void serverBoostIsBoughtWithPearlsForEveryoneOnline() {
        ServerPlayer buyer = TestServer.player("t1boost1");
        TestServer.player("t1boost2");
        // With no pearls yet the boost is refused; an unknown boost name gets its own key.
        String poor = TestServer.run("t1boost1> /fc serverboost luck");
        assertTrue(poor.contains("[t1boost1] boost.velvarix.too_poor"), poor);
        assertTrue(TestServer.run("t1boost1> /fc serverboost nosuch").contains("[t1boost1] boost.velvarix.unknown"));

        TestServer.run("fc admin pearls t1boost1 2000");
        long pearls = Kit.pearls(buyer, 2000);
        String out = TestServer.run("t1boost1> /fc serverboost luck");
        // The announcement reaches the second player, which shows that the boost is broadcast to
        // everyone online and not only to the buyer.
        assertTrue(out.contains("[t1boost2]") && out.contains("boost.velvarix.server_announce[t1boost1, boost.velvarix.luck"), out);
        assertTrue(Premium.balance(buyer.m_20148_()) < pearls);
    }

    @Test
    void demoIsForTestersAndOpsOnly() {
        ServerPlayer p = TestServer.player("t1demo1");
        // Run by a plain player, demo grants nothing, so the coins stay at zero.
        TestServer.run("t1demo1> /fc demo");
        assertEquals(0, FCCapabilities.get(p).coins());

        // With the tester rank the same command gives 5,000,000 coins and 2,500 pearls, and both
        // amounts are echoed as message arguments.
        Kit.ranked("t1demo1", "tester");
        String out = TestServer.run("t1demo1> /fc demo");
        assertTrue(out.contains("[t1demo1] command.velvarix.demo[5000000, 2500]"), out);
        assertEquals(5_000_000L, FCCapabilities.get(p).coins());
        assertEquals(2_500L, Kit.pearls(p, 2_500));
    }

    @Test
    void campaignAndWhyReportToThePlayer() {
        TestServer.player("t1camp1");
        String campaign = TestServer.run("t1camp1> /fc campaign");
        assertTrue(campaign.contains("[t1camp1] campaign.velvarix.title"), campaign);
        // Only the start of a goal line is matched; its arguments are left open.
        assertTrue(campaign.contains("[t1camp1] campaign.velvarix.line_goal["), campaign);
        String why = TestServer.run("t1camp1> /fc why");
        // A player with nothing to explain gets why_none, while the console gets why_players.
        assertTrue(why.contains("[t1camp1] explain.velvarix.why_none"), why);
        assertTrue(TestServer.run("fc why").contains("explain.velvarix.why_players"));
    }

    @Test
    void setSpawnMovesTheHarbourLandingForOpsStandingInTheHarbour() {
        ServerPlayer p = TestServer.player("t1land1");
        // Saves the current landing point so the finally block can write it back whatever the
        // outcome; these config values outlive the test.
        int bx = FCConfig.COMMON.landingX.get(), by = FCConfig.COMMON.landingY.get(), bz = FCConfig.COMMON.landingZ.get();
        try {
            String refused = TestServer.run("t1land1> /setspawn");
            // For a non-op, /setspawn answers like an unknown command.
            assertTrue(refused.contains("[t1land1] | hint.velvarix.unknown"), refused);

            Kit.op("t1land1");
            // Standing at x -20.5, z -6.5 gives a landing at -21 65 -7: each coordinate is floored
            // to its block, and 65 stays 65.
            p.m_6021_(-20.5, 65, -6.5);
            String out = TestServer.run("t1land1> /setspawn");
            assertTrue(out.contains("[t1land1] Точка появления в гавани: -21 65 -7"), out);
            assertEquals(-21, FCConfig.COMMON.landingX.get());
            assertEquals(-7, FCConfig.COMMON.landingZ.get());

            TestServer.run("fc admin newisland t1land1");
            TestServer.run("t1land1> /fc home");
            Kit.ticks(70);
            // On the island the op is refused and told to stand in the harbour, and the landing
            // keeps x -21.
            String away = TestServer.run("t1land1> /setspawn");
            assertTrue(away.contains("[t1land1] Встаньте в гавани"), away);
            assertEquals(-21, FCConfig.COMMON.landingX.get());
        } finally {
            FCConfig.COMMON.landingX.set(bx);
            FCConfig.COMMON.landingY.set(by);
            FCConfig.COMMON.landingZ.set(bz);
        }
    }
}
