/*
 * Tests the builder workflow on the island level: /fc lot makes, saves, loads, clears and deletes
 * lots and kit files, and turns a sea island into a lot and publishes it. /fc build edits a
 * selection with undo, redo, copy and paste. Blocks are read straight from the island level and
 * kits from their files under IslandKits. Rights come from Kit.ranked or Kit.op, and tests that
 * write kits delete them in finally blocks.
 */
package com.velvarix.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;
import com.velvarix.island.BuildLots;
import com.velvarix.island.IslandKits;
import com.velvarix.location.LocationManager;

import java.nio.file.Files;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /fc lot (builder lots and kits) and /fc build (the selection tools). */
class LotAndBuildCommandTest {

    @AfterEach
    void leave() {
        Kit.leaveAll();
    }

    private static ServerLevel islands() {
        return LocationManager.islandLevel(TestServer.server());
    }

    /**
     * Reads only the island level, which is where the lot commands put the player, as the
     * assertEquals on the player's level checks.
     */
    private static boolean is(BlockPos pos, Block block) {
        return islands().m_8055_(pos).m_60713_(block);
    }

    private static BuildLots.Lot lot(String name) {
        return BuildLots.get(TestServer.server()).byName(name);
    }

    @Test
    void aBuilderOpensSavesLoadsClearsAndDeletesALot() throws Exception {
        ServerPlayer b = Kit.ranked("t1lot1", "builder");
        String made = TestServer.run("t1lot1> /fc lot new T1Lota");
        // The lot is typed as T1Lota but stored and reported in lower case; the 60 in the reply is
        // only matched as text.
        assertTrue(made.contains("[t1lot1] lot.velvarix.opened[t1lota, 60]"), made);
        BuildLots.Lot lot = lot("t1lota");
        assertNotNull(lot);
        assertEquals(islands(), b.m_9236_());
        // A marker block five above the lot centre lets save, clear and load each be checked at
        // one position.
        BlockPos mark = lot.centre().m_6630_(5);
        islands().m_7731_(mark, Blocks.f_50069_.m_49966_(), 3);

        try {
            String saved = TestServer.run("t1lot1> /fc lot save t1lota t1kit");
            // the count takes in the seabed and the water under sea level as well as the build
            assertTrue(saved.contains("[t1lot1] lot.velvarix.saved[t1kit, "), saved);
            assertTrue(Files.isRegularFile(IslandKits.file("t1kit")));
            assertTrue(TestServer.run("t1lot1> /fc lot clear t1lota").contains("lot.velvarix.cleared[t1lota]"));
            assertTrue(is(mark, Blocks.f_50016_));
            assertTrue(TestServer.run("t1lot1> /fc lot load t1lota t1kit").contains("lot.velvarix.loaded[t1kit, t1lota]"));
            // Loading has not finished when the command returns, so the server is ticked 40 times
            // before the marker is expected back.
            Kit.ticks(40);
            assertTrue(is(mark, Blocks.f_50069_), "the kit brought the block back");

            String list = TestServer.run("t1lot1> /fc lot list");
            assertTrue(list.contains(" • t1lota @ ") && list.contains("t1kit"), list);
            // The player is first placed 30 blocks off along x, so the distance check under 4
            // after lot go only passes if that command brought the player back.
            b.m_6021_(lot.centre().m_123341_() + 30, 70, lot.centre().m_123343_());
            TestServer.run("t1lot1> /fc lot go t1lota");
            assertTrue(b.m_20183_().m_123331_(lot.centre().m_7494_()) < 4, "back on the lot");

            assertTrue(TestServer.run("t1lot1> /fc lot delete t1lota").contains("lot.velvarix.deleted[t1lota]"));
            assertNull(lot("t1lota"));
        } finally {
            Files.deleteIfExists(IslandKits.file("t1kit"));
        }
    }

    @Test
    void lotsRefuseBadNamesUnknownLotsAndNonBuilders() {
        TestServer.player("t1lot2");
        // Before the builder rank is granted, lot new answers with the how-to hint and no lot is
        // created.
        assertTrue(TestServer.run("t1lot2> /fc lot new t1lotx").contains("[t1lot2] | hint.velvarix.how"));
        assertNull(lot("t1lotx"));

        Kit.ranked("t1lot2", "builder");
        assertTrue(TestServer.run("t1lot2> /fc lot new bad-name").contains("[t1lot2] lot.velvarix.bad_name"));
        assertNull(lot("bad-name"));
        assertTrue(TestServer.run("t1lot2> /fc lot go t1nolot").contains("[t1lot2] lot.velvarix.unknown[t1nolot]"));
        assertTrue(TestServer.run("t1lot2> /fc lot delete t1nolot").contains("[t1lot2] lot.velvarix.unknown[t1nolot]"));
        TestServer.run("t1lot2> /fc lot new t1lotb");
        assertTrue(TestServer.run("t1lot2> /fc lot save t1lotb a.b").contains("[t1lot2] lot.velvarix.bad_name"));
        assertTrue(TestServer.run("t1lot2> /fc lot load t1lotb t1nokit").contains("[t1lot2] lot.velvarix.no_kit[t1nokit]"));
        // publish outside an edited sea island asks where to publish, and edit of a spot that does
        // not exist names it back.
        assertTrue(TestServer.run("t1lot2> /fc lot publish").contains("[t1lot2] lot.velvarix.publish_where"));
        assertTrue(TestServer.run("t1lot2> /fc lot edit atlantis").contains("[t1lot2] lot.velvarix.edit_unknown[atlantis]"));
        TestServer.run("t1lot2> /fc lot delete t1lotb");
    }

    @Test
    void aSeaIslandIsEditedInALotAndPublishedAsItsKit() throws Exception {
        ServerPlayer b = Kit.ranked("t1lot3", "builder");
        try {
            String edit = TestServer.run("t1lot3> /fc lot edit gallows");
            assertTrue(edit.contains("[t1lot3] lot.velvarix.editing[sea.velvarix.spot.gallows]"), edit);
            assertNotNull(lot("sea_gallows"));
            assertEquals(islands(), b.m_9236_());
            String pub = TestServer.run("t1lot3> /fc lot publish");
            assertTrue(pub.contains("[t1lot3] lot.velvarix.published[sea.velvarix.spot.gallows]"), pub);
            assertTrue(Files.isRegularFile(IslandKits.file("sea_gallows")));
        } finally {
            TestServer.run("t1lot3> /fc lot delete sea_gallows");
            Files.deleteIfExists(IslandKits.file("sea_gallows"));
        }
    }

    @Test
    void buildToolsEditTheSelectionAndUndoIt() {
        ServerPlayer op = Kit.op("t1bld1");
        TestServer.run("t1bld1> /fc lot new t1bldlot");
        // The selection sits 20 above the lot centre; later checks assume these blocks start
        // empty, as fill finds all 18 to place after clear.
        BlockPos c = lot("t1bldlot").centre().m_6630_(20);
        op.m_6021_(c.m_123341_() + 0.5, c.m_123342_(), c.m_123343_() + 0.5);
        TestServer.run("t1bld1> /fc build pos1");
        op.m_6021_(c.m_123341_() + 2.5, c.m_123342_() + 1, c.m_123343_() + 2.5);
        String pos2 = TestServer.run("t1bld1> /fc build pos2");
        assertTrue(pos2.contains("[t1bld1] build.velvarix.pos[2, "), pos2);
        // From offsets 0,0,0 to 2,1,2 the box is 3 by 2 by 3, so 18 blocks; the .5 only centres
        // the player in the block.
        assertTrue(TestServer.run("t1bld1> /fc build size").contains("[t1bld1] build.velvarix.size[3, 2, 3, 18]"));
        BlockPos corner = c, middle = c.m_7918_(1, 0, 1);

        String set = TestServer.run("t1bld1> /fc build set minecraft:stone");
        // set reports 18 both queued and done, and the same set again changes nothing and says so.
        assertTrue(set.contains("build.velvarix.queued[set, 18]") && set.contains("build.velvarix.done[set, 18]"), set);
        assertTrue(is(corner, Blocks.f_50069_) && is(middle, Blocks.f_50069_));
        assertTrue(TestServer.run("t1bld1> /fc build set minecraft:stone").contains("[t1bld1] build.velvarix.nothing"));

        // walls covers the outer ring of each layer: a 3x3 layer has 8 edge blocks, two layers
        // give 16, and the middle column keeps its stone.
        assertTrue(TestServer.run("t1bld1> /fc build walls minecraft:dirt").contains("build.velvarix.done[walls, 16]"));
        assertTrue(is(corner, Blocks.f_50493_) && is(middle, Blocks.f_50069_));
        TestServer.run("t1bld1> /fc build undo");
        assertTrue(is(corner, Blocks.f_50069_));
        TestServer.run("t1bld1> /fc build redo");
        assertTrue(is(corner, Blocks.f_50493_));
        TestServer.run("t1bld1> /fc build replace minecraft:dirt minecraft:oak_planks");
        // replace changes only dirt, so the walls become oak planks and the middle stays stone;
        // fill then finds no empty block left.
        assertTrue(is(corner, Blocks.f_50705_) && is(middle, Blocks.f_50069_));
        assertTrue(TestServer.run("t1bld1> /fc build fill minecraft:glass").contains("build.velvarix.nothing"));

        TestServer.run("t1bld1> /fc build copy");
        // The player moves 5 along x after the copy, and the paste lands shifted by the same 5, as
        // the checks at corner and middle plus 5 show.
        op.m_6021_(op.m_20185_() + 5, op.m_20186_(), op.m_20189_());
        assertTrue(TestServer.run("t1bld1> /fc build paste").contains("build.velvarix.queued[paste, 18]"));
        assertTrue(is(corner.m_7918_(5, 0, 0), Blocks.f_50705_) && is(middle.m_7918_(5, 0, 0), Blocks.f_50069_));

        TestServer.run("t1bld1> /fc build clear");
        assertTrue(is(corner, Blocks.f_50016_) && is(middle, Blocks.f_50016_));
        assertTrue(TestServer.run("t1bld1> /fc build fill minecraft:glass").contains("build.velvarix.done[fill, 18]"));
        assertTrue(is(middle, Blocks.f_50058_));
        TestServer.run("t1bld1> /fc lot delete t1bldlot");
    }

    @Test
    void buildToolsNeedAnOpASelectionAndAModestSize() {
        ServerPlayer plain = TestServer.player("t1bld2");
        assertTrue(TestServer.run("t1bld2> /fc build wand").contains("[t1bld2] | hint.velvarix.how"));
        // The plain player gets the how-to hint and no item of the wand's type.
        assertTrue(plain.m_150109_().f_35974_.stream().noneMatch(s -> s.m_150930_(net.minecraft.world.item.Items.f_42423_)));

        Kit.op("t1bld3");
        ServerPlayer op = TestServer.player("t1bld3");
        assertTrue(TestServer.run("t1bld3> /fc build size").contains("[t1bld3] build.velvarix.no_selection"));
        assertTrue(TestServer.run("t1bld3> /fc build undo").contains("[t1bld3] build.velvarix.nothing_undo"));
        assertTrue(TestServer.run("t1bld3> /fc build redo").contains("[t1bld3] build.velvarix.nothing_redo"));
        assertTrue(TestServer.run("t1bld3> /fc build paste").contains("[t1bld3] build.velvarix.nothing_copied"));
        assertTrue(TestServer.run("t1bld3> /fc build wand").contains("[t1bld3] build.velvarix.wand_given"));
        assertTrue(op.m_150109_().f_35974_.stream().anyMatch(s -> s.m_150930_(net.minecraft.world.item.Items.f_42423_)
                && s.m_41782_() && s.m_41783_().m_128471_("VelvaRixWand")));

        TestServer.run("t1bld3> /fc build pos1");
        // pos2 lies 99, 60 and 99 blocks away, so the box is 100 by 61 by 100, 610000 blocks; set
        // refuses it, and the reply carries 600000 rather than that size.
        op.m_6021_(op.m_20185_() + 99, op.m_20186_() + 60, op.m_20189_() + 99);
        TestServer.run("t1bld3> /fc build pos2");
        assertTrue(TestServer.run("t1bld3> /fc build set minecraft:stone").contains("[t1bld3] build.velvarix.too_big[600000]"));
        assertTrue(TestServer.run("t1bld3> /fc build help").contains("[t1bld3] /fc build wand: "));
    }
}
