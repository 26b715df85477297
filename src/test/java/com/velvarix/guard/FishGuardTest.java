package com.velvarix.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;
import com.velvarix.block.Spots;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FishGuardTest {

    @AfterEach
    void leave() {
        Spots.leave();
    }

    @Test
    void aPlayerHangingInTheAirIsFlaggedAndOneOnTheGroundIsNot() {
        ServerLevel level = Spots.overworld();
        BlockPos floor = Spots.floor(level);
        ServerPlayer flier = Spots.standOn("fly1", level, floor.m_6630_(30));
        ServerPlayer walker = Spots.standOn("fly2", level, floor);
        double x = flier.m_20185_(), y = flier.m_20186_(), z = flier.m_20189_();
        // The flier's client keeps reporting the same spot in the air each tick.
        for (int i = 0; i < 230; i++) {
            flier.m_6034_(x, y, z);
            flier.m_20334_(0, 0, 0);
            TestServer.tick(1);
        }
        assertTrue(ViolationTracker.total(flier.m_20148_()) > 0);
        assertEquals(0, ViolationTracker.total(walker.m_20148_()));
    }
}
