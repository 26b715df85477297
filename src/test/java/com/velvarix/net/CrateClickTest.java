/*
 * Checks that left-clicking a registered crate spot sends exactly one inspect preview for that
 * spot and leaves the chest in place. The player is passed to Spots.op and then uses a held
 * crate-chest item on the floor, which must register the spot with CrateZone. An undo that removes
 * the spot and clears the block is registered with Spots. Only the hit is wrapped in
 * ChannelTap.watch, so packets from placing the crate are not counted.
 */
package com.velvarix.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;
import com.velvarix.block.Spots;
import com.velvarix.economy.CrateZone;
import com.velvarix.location.SpawnZone;
import com.velvarix.net.s2c.S2CCratePreview;
import com.velvarix.registry.FCItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CrateClickTest {

    @AfterEach
    void leave() {
        Spots.leave();
    }

    @Test
    void leftClickOnACrateSpotOpensItsPreview() {
        ServerLevel spawn = SpawnZone.level(TestServer.server());
        BlockPos floor = Spots.floor(spawn, new BlockPos(40, 95, -40));
        BlockPos spot = floor.m_7494_();
        ServerPlayer p = Spots.standOn("crate2", spawn, floor.m_122030_(2));
        Spots.op(p);
        Spots.hold(p, new ItemStack(FCItems.CRATE_CHEST.get()));
        Spots.use(p, floor);
        Spots.undo(() -> {
            CrateZone.removeSpot(spawn, spot);
            spawn.m_46597_(spot, Blocks.f_50016_.m_49966_());
        });
        assertTrue(CrateZone.isSpot(spawn, spot));

        // watch clears its buffers before the action runs, and of() keeps only S2CCratePreview
        // instances, so exactly one decoded preview must come from the hit alone.
        List<S2CCratePreview> sent = ChannelTap.watch(() -> Spots.hit(p, spot)).of(S2CCratePreview.class);
        assertEquals(1, sent.size());
        assertEquals(spot, sent.get(0).spot);
        assertTrue(sent.get(0).inspect);
        assertTrue(spawn.m_8055_(spot).m_60713_(Blocks.f_50087_), "the chest stays");
    }
}
