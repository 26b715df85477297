/*
 * Runs boardings between two player-captained ships in the open-sea level and checks the message
 * keys printed to each player. board places each captain and hull 3 blocks apart at a given x,
 * puts the captain at the helm and issues /board as the first captain; every hull is removed
 * afterwards through Spots.undo. helm and hold move a player onto a helm, and count tallies how
 * often a line was printed. Each test uses its own x so its hulls stay clear of the ones other
 * tests place.
 */
package com.velvarix.sea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;
import com.velvarix.block.Spots;
import com.velvarix.entity.ShipEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Boardings on the open sea, called with /board by captains lying alongside in the far waters. */
class BoardingTest {

    @AfterEach
    void leave() {
        Spots.leave();
    }

    /** Each captain at the helm of his own hull, the two lying alongside at x until /board is called. */
    private static ShipEntity[] board(ServerPlayer a, ServerPlayer b, double x) {
        ServerLevel sea = Spots.level(OpenSea.SEA);
        ShipEntity[] ships = new ShipEntity[2];
        for (int i = 0; i < 2; i++) {
            ServerPlayer p = i == 0 ? a : b;
            // The captain goes to x or x + 3 before his hull is made, so atSea builds it for a
            // player already in the sea level.
            p.m_8999_(sea, x + 3 * i, 64, 8, 0f, 0f);
            ships[i] = ShipEntity.atSea(sea, p);
            ships[i].m_7678_(x + 3 * i, 62, 0, 0f, 0f);
            ships[i].settleAtSea();
            // The hull is positioned and settled before it is added to the level, and the removal
            // hook follows at once, so a later failure still clears it.
            sea.m_7967_(ships[i]);
            Spots.undo(ships[i]::m_146870_);
            ships[i].takeHelm(p);
        }
        // Forty ticks pass before /board so that both hulls are in place when the command checks
        // them.
        TestServer.tick(40);
        // The text before ">" names the player who runs the command.
        String out = TestServer.run(a.m_36316_().getName() + "> /board");
        assertTrue(out.contains("seaclash.velvarix.board_start"), out);
        return ships;
    }

    /** Puts the player at the ship's helm (yaw 0) or, with dx, that far off it. */
    private static void helm(ServerPlayer p, ShipEntity ship, double dx) {
        // Height and z come from the hull's deck top and helm offset; dx shifts the player along x
        // only.
        p.m_6021_(ship.m_20185_() + dx, ship.m_20186_() + ShipEntity.deckTop(ship.hull()),
            ship.m_20189_() + ShipEntity.helmZ(ship.hull()));
    }

    /** The player keeps his place at the ship's helm for that many ticks (the stand-in's deck does not hold him up). */
    private static void hold(ServerPlayer p, ShipEntity ship, int ticks) {
        // The player is put back every 10 ticks, so the count is rounded up to a multiple of 10:
        // 15 runs 20 ticks, and 160 re-places the player 16 times.
        for (int t = 0; t < ticks; t += 10) {
            helm(p, ship, 0);
            TestServer.tick(10);
        }
    }

    private static int count(String out, String line) {
        // Quoting keeps brackets in the line literal, and the -1 limit keeps trailing empty
        // pieces, so "x a x" split on "x" gives 3 pieces and a count of 2.
        return out.split(java.util.regex.Pattern.quote(line), -1).length - 1;
    }

    @Test
    void aHullWreckedByShellsInABoardingIsSunkAndPaidForOnceWhenItsCaptainDies() {
        ServerPlayer a = Spots.player("wreck1");
        ServerPlayer b = Spots.player("wreck2");
        ShipEntity[] ships = board(a, b, 6300);
        String out = Spots.printed(() -> {
            while (!ships[1].wrecked()) SeaClash.shelled(ships[1], true, a, ships[1].m_20182_());
            b.m_6074_();
            TestServer.tick(1);
        });
        assertTrue(out.contains("[wreck1] seaclash.velvarix.board_won"), out);
        assertEquals(1, count(out, "[wreck1] seaclash.velvarix.sunk_by"), out);
        // Exactly one sunk message and one payout are expected, even though both the wreck and the
        // captain's death end the boarding.
        assertEquals(1, count(out, "[wreck1] clanreward.velvarix.points[120]"), out);
    }

    @Test
    void aBoarderWhoLeftTheFarHelmInOneBoardingHoldsItTheFullTimeInTheNext() {
        ServerPlayer a = Spots.player("helm1");
        ServerPlayer b = Spots.player("helm2");
        ShipEntity[] first = board(a, b, 6500);
        // b stands 20 blocks off a's helm, so a's own helm is left unguarded.
        helm(b, first[0], 20);
        String out = Spots.printed(() -> hold(a, first[1], 10));
        // After 10 ticks at b's helm, a's hold is reported as under way, not yet won.
        assertTrue(out.contains("[helm1] seaclash.velvarix.helm_taking[8]"), out);
        helm(a, first[0], 0);
        TestServer.tick(10);
        // Moving b 100 blocks away makes the boarding end as fled.
        b.m_6021_(b.m_20185_() + 100, b.m_20186_(), b.m_20189_());
        out = Spots.printed(() -> TestServer.tick(10));
        assertTrue(out.contains("[helm1] seaclash.velvarix.board_fled"), out);

        ShipEntity[] next = board(a, b, 6700);
        helm(b, next[0], 20);
        out = Spots.printed(() -> hold(a, next[1], 10));
        // If the first boarding's hold carried over, the win would print within these 10 ticks
        // instead of after the further 160.
        assertTrue(out.contains("[helm1] seaclash.velvarix.helm_taking[8]"), out);
        assertFalse(out.contains("board_helm_won"), out);
        out = Spots.printed(() -> hold(a, next[1], 160));
        assertTrue(out.contains("[helm1] seaclash.velvarix.board_helm_won"), out);
    }

    @Test
    void aShipThatOnlyAnotherPlayerRidesStaysAfloatWhenItsOwnerLogsOut() {
        ServerPlayer owner = Spots.player("afloat1");
        ServerPlayer mate = Spots.player("afloat2");
        ServerLevel sea = Spots.level(OpenSea.SEA);
        owner.m_8999_(sea, 6900, 64, 8, 0f, 0f);
        mate.m_8999_(sea, 6900, 64, 8, 0f, 0f);
        ShipEntity ship = ShipEntity.atSea(sea, owner);
        ship.m_7678_(6900, 62, 0, 0f, 0f);
        ship.settleAtSea();
        sea.m_7967_(ship);
        Spots.undo(ship::m_146870_);
        // The mate can take the helm of a ship whose owner is still aboard the level.
        assertTrue(ship.takeHelm(mate));
        owner.f_8906_.m_9942_(Component.m_237113_("gone"));
        TestServer.tick(1);
        // The owner's disconnect, one tick later, must neither remove the ship nor drop the mate
        // riding it.
        assertFalse(ship.m_213877_(), "the ship was taken away with its owner");
        assertEquals(ship, mate.m_20202_());
    }
}
