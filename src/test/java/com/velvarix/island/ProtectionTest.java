/*
 * Checks island and spawn protection by acting through a player's game mode with Spots and
 * comparing the block state before and after. A stranger may not break, place or use items on
 * another's island. The owner breaks ground blocks without drops, while placed blocks need the
 * toolkit and only some items may be placed. Spawn blocks yield only to an operator, and an
 * explosion on the islands level loses its block list. The helpers return true when the block was
 * left unchanged, and Spots.undo registers cleanup that runs when the test leaves.
 */
package com.velvarix.island;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;
import com.velvarix.block.Spots;
import com.velvarix.location.SpawnZone;
import com.velvarix.registry.FCBlocks;
import com.velvarix.registry.FCItems;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProtectionTest {

    @AfterEach
    void leave() {
        Spots.leave();
    }

    /** Hits the block at pos and holds on until it breaks, through the player's game mode; true when it stayed. */
    static boolean breakRefused(ServerPlayer p, BlockPos pos) {
        BlockState before = p.m_9236_().m_8055_(pos);
        Spots.mine(p, pos);
        // Block states are shared instances, so an unchanged position gives back the same object
        // and == is enough.
        return p.m_9236_().m_8055_(pos) == before;
    }

    /** Places the item on top of the block under pos through the player's game mode; true when pos stayed as it was. */
    static boolean placeRefused(ServerPlayer p, BlockPos pos, ItemStack item) {
        BlockState before = p.m_9236_().m_8055_(pos);
        Spots.hold(p, item);
        // The item is used on the block below pos, so whatever is placed lands at pos itself.
        Spots.use(p, pos.m_7495_());
        return p.m_9236_().m_8055_(pos) == before;
    }

    /** Has what a broken block dropped at pos cleared away when the test leaves. */
    static void undoDrops(ServerLevel level, BlockPos pos) {
        // Every item entity within 1.5 blocks of pos is removed, leaving nothing behind for later
        // tests.
        Spots.undo(() -> level.m_45976_(ItemEntity.class, new AABB(pos).m_82400_(1.5)).forEach(ItemEntity::m_146870_));
    }

    /** A spot on the player's own island, a few blocks off its centre, high enough to be free. */
    static BlockPos onIsland(ServerPlayer owner) {
        // The spot lies 4 blocks along x and z from the centre and 6 blocks up.
        BlockPos at = IslandManager.islandCentre(owner).m_7918_(4, 6, 4);
        // A block is set under the spot so that placing on it, or standing beside it, has
        // something solid to use.
        owner.m_284548_().m_46597_(at.m_7495_(), Blocks.f_50069_.m_49966_());
        return at;
    }

    @Test
    void strangersMayNeitherBreakNorBuildOnAnothersIsland() {
        ServerPlayer owner = Spots.player("prot1");
        ServerLevel islands = Spots.home(owner);
        BlockPos at = onIsland(owner);
        islands.m_46597_(at, Blocks.f_50652_.m_49966_());

        // The stranger stands two blocks to one side of the spot's base, close enough to reach it.
        ServerPlayer stranger = Spots.standOn("prot2", islands, at.m_7495_().m_122030_(2));
        String out = Spots.printed(() -> assertTrue(breakRefused(stranger, at)));
        // The refusal names the owner in brackets, so the check includes prot1.
        assertTrue(out.contains("[prot2] message.velvarix.protected_owner[prot1]"), out);
        assertTrue(placeRefused(stranger, at.m_7494_(), new ItemStack(FCItems.FISH_TANK_ITEM.get())));
    }

    @Test
    void ownIslandKeepsItsGroundAndTakesOnlyOurBlocks() {
        ServerPlayer owner = Spots.player("prot3");
        ServerLevel islands = Spots.home(owner);
        BlockPos at = onIsland(owner);

        // The block set here is treated as island ground: the owner may break it, and it drops
        // nothing.
        islands.m_46597_(at, Blocks.f_50111_.m_49966_());
        Spots.mine(owner, at);
        assertTrue(islands.m_8055_(at).m_60795_(), "ground breaks");
        assertTrue(islands.m_45976_(ItemEntity.class, new AABB(at).m_82400_(1.5)).isEmpty(), "ground drops nothing");

        islands.m_46597_(at, Blocks.f_50652_.m_49966_());
        // The other block is refused even to its owner, with the island_unbreakable explanation.
        String unplaced = Spots.printed(() -> assertTrue(breakRefused(owner, at)));
        assertTrue(unplaced.contains("[prot3] explain.velvarix.island_unbreakable"), unplaced);

        String plain = Spots.printed(() -> assertTrue(placeRefused(owner, at.m_7494_(), new ItemStack(Items.f_41863_))));
        assertTrue(plain.contains("[prot3] message.velvarix.no_blocks_on_island"), plain);
        // The refused item is not used up, so the hand still holds one.
        assertEquals(1, owner.m_21205_().m_41613_(), "a refused block stays in hand");
        // The fish tank item is accepted, and its block then stands above the spot.
        assertFalse(placeRefused(owner, at.m_7494_(), new ItemStack(FCItems.FISH_TANK_ITEM.get())));
        assertTrue(islands.m_8055_(at.m_7494_()).m_60713_(FCBlocks.FISH_TANK.get()));
        undoDrops(islands, at.m_7494_());

        Spots.hold(owner, ItemStack.f_41583_);
        // With an empty hand the owner cannot break a block they placed.
        assertTrue(breakRefused(owner, at.m_7494_()), "a placed block wants the toolkit");
        Spots.hold(owner, new ItemStack(FCItems.TOOLKIT.get()));
        assertFalse(breakRefused(owner, at.m_7494_()));
        // Breaking with the toolkit must damage it, which shows the tool was what allowed the
        // break.
        assertTrue(owner.m_21205_().m_41773_() > 0, "the toolkit wears");
    }

    @Test
    void ownIslandTakesTheBlocksTheShopSells() {
        ServerPlayer owner = Spots.player("prot7");
        ServerLevel islands = Spots.home(owner);
        BlockPos at = onIsland(owner);
        // Stone is stocked on the shop's build shelf, so it may go on the owner's island.
        assertFalse(placeRefused(owner, at, new ItemStack(Items.f_41905_)));
        assertTrue(islands.m_8055_(at).m_60713_(Blocks.f_50069_));
    }

    @Test
    void spawnIsForOperatorsOnly() {
        ServerLevel spawn = SpawnZone.level(TestServer.server());
        // The floor is found under (30, 95, -30) in the spawn level.
        BlockPos floor = Spots.floor(spawn, new BlockPos(30, 95, -30));
        ServerPlayer p = Spots.standOn("prot4", spawn, floor);
        String out = Spots.printed(() -> assertTrue(breakRefused(p, floor)));
        assertTrue(out.contains("[prot4] message.velvarix.protected_harbour"), out);
        // After the refusal the player is made an operator. The drops and the block are then set
        // to be restored when the test leaves, before the break that must now succeed.
        Spots.op(p);
        undoDrops(spawn, floor);
        Spots.undo(() -> spawn.m_46597_(floor, Blocks.f_50069_.m_49966_()));
        assertFalse(breakRefused(p, floor));
    }

    @Test
    void explosionsBreakNoBlocksOnTheIslands() {
        ServerLevel islands = Spots.level(com.velvarix.location.LocationManager.ISLANDS);
        ServerLevel overworld = Spots.overworld();
        for (ServerLevel level : new ServerLevel[] {islands, overworld}) {
            // The explosion sits at (0, 80, 0) with power 3, and its event starts with that one
            // position in its block list.
            Explosion boom = new Explosion(level, null, 0, 80, 0, 3f, false, Explosion.BlockInteraction.DESTROY);
            var event = new ExplosionEvent.Detonate(level, boom, new ArrayList<>());
            event.getAffectedBlocks().add(new BlockPos(0, 80, 0));
            MinecraftForge.EVENT_BUS.post(event);
            // The islands handler must empty the list, while the overworld keeps its one position.
            assertEquals(level == islands ? 0 : 1, event.getAffectedBlocks().size());
        }
    }

    @Test
    void strangerUsingItemsOnAnothersIslandIsStopped() {
        ServerPlayer owner = Spots.player("prot5");
        ServerLevel islands = Spots.home(owner);
        BlockPos at = onIsland(owner);
        islands.m_46597_(at, Blocks.f_50652_.m_49966_());
        ServerPlayer stranger = Spots.standOn("prot6", islands, at.m_7495_().m_122030_(2));
        Spots.hold(stranger, new ItemStack(FCItems.FISH_TANK_ITEM.get()));
        // The tank item is used straight on the block at the spot. The refusal must leave the
        // space above empty and the stranger still holding one item.
        String out = Spots.printed(() -> Spots.use(stranger, at));
        assertTrue(out.contains("[prot6] message.velvarix.protected_owner[prot5]"), out);
        assertTrue(islands.m_8055_(at.m_7494_()).m_60795_());
        assertEquals(1, stranger.m_21205_().m_41613_());
    }
}
