/*
 * Covers what happens to players around the islands. A first arrival is welcomed at the spawn
 * harbour and respawns there. A returning islander loses the journal and compass but keeps
 * driftwood, and a player below the catch height is put back on the island. The home pond settles
 * at most six breeding cycles after a long absence. Spots creates the players, and the after-each
 * leave ends them so each test starts fresh.
 */
package com.velvarix.island;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;
import com.velvarix.block.Spots;
import com.velvarix.location.LocationManager;
import com.velvarix.location.SpawnZone;
import com.velvarix.registry.FCItems;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class IslandEventsTest {

    @AfterEach
    void leave() {
        Spots.leave();
    }

    @Test
    void newPlayerIsWelcomedAtTheHarbourAndRespawnsThere() {
        // The output of a line run as isle1 with no command is where the welcome message must
        // appear.
        String out = TestServer.run("isle1>");
        ServerPlayer p = Spots.player("isle1");
        assertTrue(out.contains("[isle1] message.velvarix.welcome"), out);
        assertTrue(SpawnZone.isSpawn(p.m_9236_()));
        // The respawn level must be SPAWN, and the respawn position must equal where the player
        // stands now.
        assertEquals(SpawnZone.SPAWN, p.m_8963_());
        assertEquals(p.m_20183_(), p.m_8961_());
    }

    @Test
    void returningIslanderLosesTheOldGuideItems() {
        ServerPlayer p = Spots.player("isle2");
        Spots.home(p);
        // Slots 3, 4 and 5 get the journal, the compass and the driftwood, checked one by one
        // after rejoining.
        p.m_150109_().m_6836_(3, new ItemStack(FCItems.JOURNAL.get()));
        p.m_150109_().m_6836_(4, new ItemStack(FCItems.COMPASS.get()));
        p.m_150109_().m_6836_(5, new ItemStack(FCItems.DRIFTWOOD.get()));
        // Leaving and then asking Spots for the same name again brings the player back as a
        // returning islander.
        Spots.leave();

        ServerPlayer back = Spots.player("isle2");
        assertTrue(back.m_150109_().m_8020_(3).m_41619_());
        assertTrue(back.m_150109_().m_8020_(4).m_41619_());
        assertTrue(back.m_150109_().m_8020_(5).m_150930_(FCItems.DRIFTWOOD.get()));
    }

    @Test
    void islanderBelowTheCatchHeightIsSentHome() {
        ServerPlayer p = Spots.player("isle3");
        ServerLevel islands = Spots.home(p);
        BlockPos centre = IslandManager.islandCentre(p);
        // below the catch height and out of the water, eyes too (a swimmer is never caught): down in the seabed
        BlockPos below = new BlockPos(centre.m_123341_() + 30, 40, centre.m_123343_());
        while (!islands.m_6425_(below).m_76178_()) below = below.m_7495_();
        // The loop walks down from y 40 one block at a time until the check on below passes, and
        // the player is placed two blocks beneath that.
        p.m_6021_(below.m_123341_() + 0.5, below.m_123342_() - 2, below.m_123343_() + 0.5);
        // A single tick is enough for the catch to fire and print its message.
        String out = Spots.printed(() -> TestServer.tick(1));
        assertTrue(out.contains("[isle3] island.velvarix.caught"), out);
        // The player must end above y 51, back on the island, in the islands level and near its
        // centre.
        assertTrue(p.m_20186_() > 51);
        assertEquals(LocationManager.ISLANDS, p.m_9236_().m_46472_());
        assertTrue(p.m_20183_().m_123331_(centre) < 100, p.m_20183_() + " " + centre);
        assertTrue(islands == p.m_9236_());
    }

    @Test
    void pondBreedsOnlyTheCappedCyclesAfterALongAbsence() {
        ServerPlayer p = Spots.player("isle4");
        Spots.home(p);
        CompoundTag pond = new CompoundTag();
        // The timestamp is ten hours back: 10 × 60 × 60,000 = 36,000,000 ms.
        pond.m_128356_("t", System.currentTimeMillis() - 10 * 60 * 60_000L);
        CompoundTag fish = new CompoundTag();
        fish.m_128405_("velvarix:cod", 2);
        pond.m_128365_("f", fish);
        CompoundTag persisted = new CompoundTag();
        persisted.m_128365_("FcHomePond", pond);
        p.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, persisted);

        // Six cycles on two cod bring the total to 8, as checked below. The second call settles
        // nothing, because the first one dropped the rest of the absence.
        assertEquals(6, HomePond.breed(p, true), "ten hours away settle six cycles");
        assertEquals(0, HomePond.breed(p, true), "the rest of the absence is dropped");
        assertEquals(8, HomePond.total(p));
    }
}
