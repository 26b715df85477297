package com.velvarix.guard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;
import com.velvarix.block.Spots;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FishGuardTest {

    @AfterEach
    void leave() {
        // Runs after each test so players made here carry no violations or positions into the next
        // one.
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
            // Resetting the position and zeroing motion every tick keeps the host from letting the
            // flier drop. 230 ticks outlasts the 110-tick join grace plus the 80 airborne ticks
            // allowed.
            flier.m_6034_(x, y, z);
            flier.m_20334_(0, 0, 0);
            TestServer.tick(1);
        }
        assertTrue(ViolationTracker.total(flier.m_20148_()) > 0);
        // The walker shares every tick with the flier, so this also shows the count is kept per
        // player.
        assertEquals(0, ViolationTracker.total(walker.m_20148_()));
    }

    @Test
    void anHonestFallIsNotFlaggedAndOneWithoutFallDistanceIs() {
        ServerLevel level = Spots.overworld();
        BlockPos floor = Spots.floor(level);
        ServerPlayer honest = Spots.standOn("fall1", level, floor.m_6630_(16));
        ServerPlayer cheat = Spots.standOn("fall2", level, Spots.floor(level).m_6630_(16));
        // Both stand seventeen above the floor block. Landing leaves them on the floor's top face,
        // at floor + 1, which is sixteen lower.
        double top = floor.m_123342_() + 17;
        // Both are held where they arrived until the teleport grace is over.
        for (int i = 0; i < 20; i++) {
            hold(honest, top);
            hold(cheat, top);
            TestServer.tick(1);
        }
        // The honest player falls 16 blocks as the host moves it; the other's client reports each
        // spot down itself, so no fall distance is tracked.
        for (double y = top - 0.5; y >= top - 16; y -= 0.5) {
            // Half-block steps over 16 blocks take 32 ticks. 0.5 is exact in binary, so the last
            // step lands on top - 16 exactly.
            hold(cheat, y);
            TestServer.tick(1);
        }
        // A few extra ticks let the honest fall end and the landing be judged.
        TestServer.tick(5);
        // Exact equality holds because the honest player comes to rest at the same height the
        // cheat was stepped down to.
        assertTrue(honest.m_20096_() && cheat.m_20096_() && honest.m_20186_() == top - 16, "not landed");
        assertFalse(ViolationTracker.summary(honest.m_20148_()).contains("NOFALL"), ViolationTracker.summary(honest.m_20148_()));
        assertTrue(ViolationTracker.summary(cheat.m_20148_()).contains("NOFALL"));
    }

    @Test
    void aLongHonestFallIsNotFlaggedAsFlying() {
        ServerLevel level = Spots.overworld();
        BlockPos floor = Spots.floor(level);
        BlockPos top = floor.m_6630_(220);
        level.m_46597_(top, Blocks.f_50069_.m_49966_());
        ServerPlayer faller = Spots.standOn("fly3", level, top);
        // It stands on the top of a tall pillar until the join grace is over, then steps off it.
        TestServer.tick(110);
        // Removing the only block under it starts the fall with no help from the test.
        level.m_46597_(top, Blocks.f_50016_.m_49966_());
        // The host drops it for more than the 80 airborne ticks a flight is allowed.
        TestServer.tick(92);
        // It is still in the air, so the check sees one long airborne run and no landing.
        assertFalse(faller.m_20096_(), "landed");
        // A drop of more than 150 blocks shows the player fell rather than hovered.
        assertTrue(faller.m_20186_() < top.m_123342_() - 150, "did not fall");
        assertEquals(0, ViolationTracker.total(faller.m_20148_()), ViolationTracker.summary(faller.m_20148_()));
    }

    private static void hold(ServerPlayer p, double y) {
        // Motion is zeroed along with the position so the host adds no fall of its own between
        // ticks.
        p.m_6034_(p.m_20185_(), y, p.m_20189_());
        p.m_20334_(0, 0, 0);
    }
}
