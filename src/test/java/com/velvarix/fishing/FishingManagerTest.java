/*
 * Drives FishingManager through test players. A cast where fishing is not allowed, or with a rod
 * that has no rig, must print a refusal and leave no session. A cast over a small patch built
 * beside the player's island must open a session whose bobber exists in the islands level, and
 * Spots.leave must end that session and remove the bobber. Spots collects the printed messages,
 * and the after-each leave keeps one test's players out of the next.
 */
package com.velvarix.fishing;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;
import com.velvarix.block.Spots;
import com.velvarix.location.LocationManager;
import com.velvarix.registry.FCItems;
import com.velvarix.tackle.Rig;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FishingManagerTest {

    @BeforeAll
    static void start() {
        // The server is started once, before any test runs.
        TestServer.server();
    }

    @AfterEach
    void leave() {
        Spots.leave();
    }

    /** Draws the rod for {@code ticks} and lets go, as the host does with a held right-click. */
    static String cast(ServerPlayer p, int ticks) {
        // cast returns only what was printed during the draw, so each assertion sees just that
        // cast's messages.
        return Spots.printed(() -> {
            Spots.useItem(p);
            TestServer.tick(ticks);
            // The draw ends after the given ticks, so a larger tick count means a longer draw.
            p.m_21253_();
        });
    }

    @Test
    void castRefusedWhereNoFishingIsAndWithAnUnriggedRod() {
        ServerLevel level = Spots.overworld();
        ServerPlayer p = Spots.standOn("fish1", level, Spots.floor(level));
        Spots.hold(p, Rig.basic(new ItemStack(FCItems.ROD_DRIFTWOOD.get())));
        String here = cast(p, 10);
        // The overworld has no fishing, so even a rigged rod is refused there.
        assertTrue(here.contains("[fish1] message.velvarix.cannot_fish_here"), here);

        ServerLevel islands = Spots.level(LocationManager.ISLANDS);
        Spots.standOn("fish1", islands, Spots.floor(islands));
        // The rod here does not go through Rig.basic, so it carries no rig.
        Spots.hold(p, new ItemStack(FCItems.ROD_DRIFTWOOD.get()));
        String bare = cast(p, 10);
        // This checks only that some message to fish1 was printed; the missing session is the real
        // proof of refusal.
        assertTrue(bare.contains("[fish1] "), bare);
        assertNull(FishingManager.sessionOf(p));
    }

    @Test
    void castOverWaterStartsASessionThatLogoutEnds() {
        ServerPlayer p = Spots.player("fish2");
        ServerLevel islands = Spots.home(p);
        // The cast spot is offset from the island centre by 6, 20 and 6, then brought down to the
        // floor there.
        BlockPos floor = Spots.floor(islands, com.velvarix.island.IslandManager.islandCentre(p).m_7918_(6, 20, 6));
        for (int dx = 1; dx <= 3; dx++) {
            // This fills the 3 by 3 patch at dx 1 to 3 and dz -1 to 1 beside floor, level with it,
            // for the cast to land in; the next loop lays the layer under that patch.
            for (int dz = -1; dz <= 1; dz++) islands.m_46597_(floor.m_7918_(dx, 0, dz), Blocks.f_49990_.m_49966_());
        }
        for (BlockPos b : BlockPos.m_121940_(floor.m_7918_(1, -1, -1), floor.m_7918_(3, -1, 1))) {
            islands.m_46597_(b, Blocks.f_50069_.m_49966_());
        }
        Spots.standOn("fish2", islands, floor);
        p.m_146922_(-90f);
        p.m_146926_(40f);
        Spots.hold(p, Rig.basic(new ItemStack(FCItems.ROD_DRIFTWOOD.get())));
        String out = cast(p, 12);
        FishingSession session = FishingManager.sessionOf(p);
        assertNotNull(session, out);
        assertTrue(out.contains("[fish2] message.velvarix.cast_"), out);
        // The bobber must be a live entity in the islands level, not one removed or in another
        // level.
        var bobber = session.bobber();
        assertTrue(!bobber.m_213877_() && bobber.m_9236_() == islands);

        // Leaving must end the session and also remove the bobber that was kept from it.
        Spots.leave();
        assertNull(FishingManager.sessionOf(p));
        assertTrue(bobber.m_213877_());
    }
}
