/*
 * Checks that building onto ice is refused: an operator holding a single block clicks an ice
 * block, no_build_on_ice is printed, the ice and the empty cell above it stay, and one item is
 * still held.
 */
package com.velvarix.location;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.block.Spots;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class IceRulesTest {

    @AfterEach
    void leave() {
        Spots.leave();
    }

    @Test
    void stoneOnIceIsRefusedAndStaysInHand() {
        ServerLevel level = Spots.overworld();
        BlockPos floor = Spots.floor(level);
        // The floor block itself becomes ice and the player stands two blocks away, so the click
        // lands on ice rather than on the block underfoot.
        level.m_46597_(floor, Blocks.f_50126_.m_49966_());
        ServerPlayer p = Spots.standOn("ice1", level, floor.m_122030_(2));
        Spots.op(p); // outside the islands only operators build
        Spots.hold(p, new ItemStack(Items.f_41905_));
        String out = Spots.printed(() -> Spots.use(p, floor));
        assertTrue(out.contains("[ice1] message.velvarix.no_build_on_ice"), out);
        assertTrue(level.m_8055_(floor).m_60713_(Blocks.f_50126_));
        assertTrue(level.m_8055_(floor.m_7494_()).m_60795_());
        assertEquals(1, p.m_21205_().m_41613_());
    }
}
