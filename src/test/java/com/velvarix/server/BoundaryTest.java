/*
 * Checks the open sea's edge: a survival player far past it is moved back inside, a creative one
 * stays put, and a player just past it gets an inward push before being moved. Each player stands
 * on the sea floor at a set distance from OpenSea.edge().
 */
package com.velvarix.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;
import com.velvarix.block.Spots;
import com.velvarix.sea.OpenSea;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BoundaryTest {

    @AfterEach
    void leave() {
        Spots.leave();
    }

    @Test
    void farPastTheSeasEdgeThePlayerIsTurnedBackButACreativeOneIsLeftAlone() {
        ServerLevel sea = Spots.level(OpenSea.SEA);
        int far = (int) OpenSea.edge() + 40;
        ServerPlayer p = Spots.standOn("edge1", sea, Spots.floor(sea, new BlockPos(far, 80, 0)));
        String out = Spots.printed(() -> TestServer.tick(1));
        assertTrue(out.contains("[edge1] message.velvarix.boundary_turned"), out);
        // The player is measured horizontally from the centre of block 0,0 and must land within
        // half a block of edge - 1.
        assertEquals(OpenSea.edge() - 1, Math.hypot(p.m_20185_() - 0.5, p.m_20189_() - 0.5), 0.5);

        ServerPlayer c = Spots.standOn("edge3", sea, Spots.floor(sea, new BlockPos(far, 80, 64)));
        c.m_143403_(net.minecraft.world.level.GameType.CREATIVE);
        TestServer.tick(1);
        // A creative player keeps the x of the block centre he was put on.
        assertEquals(far + 0.5, c.m_20185_(), 0.01);
    }

    @Test
    void justPastTheEdgeACurrentPullsInward() {
        ServerLevel sea = Spots.level(OpenSea.SEA);
        int near = (int) OpenSea.edge() + 10;
        ServerPlayer p = Spots.standOn("edge2", sea, Spots.floor(sea, new BlockPos(near, 80, 0)));
        // Velocity is zeroed first, so any x motion seen afterwards comes from the current.
        p.m_20334_(0, 0, 0);
        TestServer.tick(2);
        assertTrue(p.m_20184_().f_82479_ < 0, "pulled toward the centre: " + p.m_20184_());
        // The player is still past the edge, so the pull only changes velocity and does not
        // teleport him.
        assertTrue(p.m_20185_() > OpenSea.edge(), "not moved yet");
    }
}
