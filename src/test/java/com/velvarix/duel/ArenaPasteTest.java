/*
 * Checks that an accepted duel puts both players into the arena level, standing on pasted blocks
 * rather than air. It covers a plain duel and a spleef duel, where the block under each player
 * must be snow. Each test issues chat commands as a named player through TestServer and looks the
 * arena up by Duels.ARENA. Each then ends the duel in a finally block, so no player is still in
 * the arena when the next test starts.
 */
package com.velvarix.duel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A duel takes both sides into the arena dimension, onto the arena pasted from data/velvarix/arena/*.schem. */
class ArenaPasteTest {

    @AfterEach
    void logOut() {
        // The players are copied into a new list first, because the loop acts on their connections
        // and the live list may change while it is walked.
        for (ServerPlayer p : List.copyOf(TestServer.server().m_6846_().m_11314_())) {
            if (p.m_36316_().getName().startsWith("t4")) p.f_8906_.m_9942_(Component.m_237113_("test over"));
        }
    }

    @Test
    void aDuelStartsOnThePastedForestArena() {
        ServerPlayer a = TestServer.player("t4arenaA");
        ServerPlayer b = TestServer.player("t4arenaB");
        // The text before "> " names the player the command runs as, so the challenge comes from
        // t4arenaA and the acceptance from t4arenaB.
        TestServer.run("t4arenaA> /duel t4arenaB");
        TestServer.run("t4arenaB> /duel accept t4arenaA");
        ServerLevel arena = TestServer.server().m_129880_(Duels.ARENA);
        try {
            for (ServerPlayer p : new ServerPlayer[] {a, b}) {
                assertSame(arena, p.m_9236_(), p.m_36316_().getName() + " is not in the arena");
                // each side stands on the pasted ground
                BlockPos feet = p.m_20183_();
                assertFalse(arena.m_8055_(feet.m_7495_()).m_60795_(), "air under " + p.m_36316_().getName() + " at " + feet);
            }
            // both sides share one slot: 150 blocks apart along z
            assertEquals(a.m_20183_().m_123341_(), b.m_20183_().m_123341_());
        } finally {
            // One side leaving is enough to end the duel, and the 120 ticks give both players time
            // to be moved out before the check below.
            TestServer.run("t4arenaA> /duel leave");
            TestServer.tick(120);
        }
        // This passes only if neither player's level is still the arena.
        assertFalse(a.m_9236_() == arena || b.m_9236_() == arena, "not sent home after the duel");
    }

    @Test
    void aSpleefDuelStartsOnThePastedSnowFloor() {
        ServerPlayer a = TestServer.player("t4spleefA");
        ServerPlayer b = TestServer.player("t4spleefB");
        // the hourly round (minute 30, Moscow time, five online) would hold the ring: stop it first
        TestServer.run("spleef stop");
        TestServer.run("t4spleefA> /duel t4spleefB spleef");
        TestServer.run("t4spleefB> /duel accept t4spleefA");
        ServerLevel arena = TestServer.server().m_129880_(Duels.ARENA);
        try {
            // A spleef duel runs as a spleef round, so Spleef reports busy while it lasts.
            assertTrue(Spleef.busy(), "no spleef round running");
            for (ServerPlayer p : new ServerPlayer[] {a, b}) {
                assertSame(arena, p.m_9236_(), p.m_36316_().getName() + " is not in the arena");
                BlockPos feet = p.m_20183_();
                assertTrue(arena.m_8055_(feet.m_7495_()).m_60713_(Blocks.f_50127_),
                        "no snow under " + p.m_36316_().getName() + " at " + feet + ": " + arena.m_8055_(feet.m_7495_()));
            }
        } finally {
            // Stopping spleef ends the duel's round, and the 200 ticks let it wind down before the
            // next test.
            TestServer.run("spleef stop");
            TestServer.tick(200);
        }
    }
}
