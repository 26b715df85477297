/*
 * Runs /fc admin location and /fc admin light, from the console or as an op, and checks the effect
 * in VelvaRixData and in the world. The zone test takes one zone id through create, edit, fish
 * table changes, info and delete, and checks the refusals for a zone that already exists or is
 * missing. The cleanup deletes that zone after every test, so a failure midway does not leave it
 * behind; deleting a zone that is already gone only answers loc_missing.
 */
package com.velvarix.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;
import com.velvarix.data.VelvaRixData;
import com.velvarix.island.BuildLots;
import com.velvarix.location.FishingLocation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /fc admin location (editing fishing zones) and /fc admin light. */
class ZoneCommandsTest {

    /**
     * The zone id every command here targets, used to read the zone back from VelvaRixData.
     */
    private static final ResourceLocation ZONE = new ResourceLocation("velvarix", "t1zone");

    @AfterEach
    void leave() {
        TestServer.run("fc admin location delete velvarix:t1zone");
        Kit.leaveAll();
    }

    @Test
    void aZoneIsCreatedEditedStockedAndDeleted() {
        String made = TestServer.run("fc admin location create velvarix:t1zone 5000 62 5000");
        assertTrue(made.contains("command.velvarix.loc_created[velvarix:t1zone]"), made);
        assertEquals(new BlockPos(5000, 62, 5000), VelvaRixData.location(ZONE).orElseThrow().anchor());
        // Creating an id that already exists is refused with loc_exists.
        assertTrue(TestServer.run("fc admin location create velvarix:t1zone 1 62 1").contains("command.velvarix.loc_exists[velvarix:t1zone]"));
        assertTrue(TestServer.run("fc admin location list").contains("velvarix:t1zone"));

        TestServer.run("fc admin location set velvarix:t1zone hull 4");
        assertEquals(4, VelvaRixData.location(ZONE).orElseThrow().requiredHull());
        // A tint that is not hex is rejected with a plain-text error.
        assertTrue(TestServer.run("fc admin location set velvarix:t1zone tint zz").contains("Not a hex colour: zz"));
        TestServer.run("fc admin location fish add velvarix:t1zone velvarix:cod 10");
        FishingLocation zone = VelvaRixData.location(ZONE).orElseThrow();
        assertTrue(zone.fish().stream().anyMatch(e -> e.species().equals(new ResourceLocation("velvarix", "cod")) && e.weight() == 10));
        assertTrue(TestServer.run("fc admin location fish add velvarix:t1zone velvarix:nosuch 1")
                .contains("command.velvarix.unknown_species[velvarix:nosuch]"));
        String info = TestServer.run("fc admin location info velvarix:t1zone");
        // Info shows the id, the anchor, the required hull and each fish as "species x weight".
        assertTrue(info.contains("command.velvarix.loc_info[velvarix:t1zone, 5000, 62, 5000, 4") && info.contains("velvarix:cod x 10"), info);
        TestServer.run("fc admin location fish remove velvarix:t1zone velvarix:cod");
        assertTrue(VelvaRixData.location(ZONE).orElseThrow().fish().isEmpty());

        assertTrue(TestServer.run("fc admin location delete velvarix:t1zone").contains("command.velvarix.loc_deleted[velvarix:t1zone]"));
        assertFalse(VelvaRixData.location(ZONE).isPresent());
        assertTrue(TestServer.run("fc admin location delete velvarix:t1zone").contains("command.velvarix.loc_missing[velvarix:t1zone]"));
        // Editing a zone after it was deleted also gives loc_missing.
        assertTrue(TestServer.run("fc admin location set velvarix:t1zone hull 2").contains("command.velvarix.loc_missing[velvarix:t1zone]"));
        assertNull(VelvaRixData.location(ZONE).orElse(null));
    }

    /**
     * Counts blocks of one kind in a box 9 wide on x and z around c, reaching from 23 below to 25
     * above, which is 9 × 49 × 9 = 3969 positions.
     */
    private static int lamps(ServerPlayer op, BlockPos c) {
        int n = 0;
        for (BlockPos p : BlockPos.m_121940_(c.m_7918_(-4, -23, -4), c.m_7918_(4, 25, 4))) {
            if (op.m_9236_().m_8055_(p).m_60713_(Blocks.f_152480_)) n++;
        }
        return n;
    }

    @Test
    void lightIsSetOnTheFloorAroundTheOperatorAndClearedAgain() {
        ServerPlayer op = Kit.op("t1light");
        // The op stands one block above the centre of a new build lot, so the light is placed
        // around a known spot.
        TestServer.run("t1light> /fc lot new t1lightlot");
        BlockPos c = BuildLots.get(op.f_8924_).byName("t1lightlot").centre();
        op.m_6021_(c.m_123341_() + 0.5, c.m_123342_() + 1, c.m_123343_() + 0.5);

        String lit = TestServer.run("t1light> /fc admin light 4 3");
        // The number placed is read out of the reply with a regex, and then has to equal the count
        // found in the world.
        Matcher m = Pattern.compile("Поставлено источников света: (\\d+)").matcher(lit);
        assertTrue(m.find(), lit);
        int placed = Integer.parseInt(m.group(1));
        assertTrue(placed > 0, lit);
        assertEquals(placed, lamps(op, c));

        // Clearing with 4 reports the same count and leaves no such blocks.
        assertTrue(TestServer.run("t1light> /fc admin light clear 4").contains("Убрано источников света: " + placed));
        assertEquals(0, lamps(op, c));
        // The lot is deleted here because the AfterEach does not remove it.
        TestServer.run("t1light> /fc lot delete t1lightlot");
    }
}
