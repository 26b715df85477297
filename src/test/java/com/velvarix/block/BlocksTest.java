package com.velvarix.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;
import com.velvarix.block.entity.FishTankBlockEntity;
import com.velvarix.block.entity.LeaderboardBlockEntity;
import com.velvarix.block.entity.OxygenCompressorBlockEntity;
import com.velvarix.block.entity.TrapBlockEntity;
import com.velvarix.block.entity.TrophyStandBlockEntity;
import com.velvarix.data.VelvaRixData;
import com.velvarix.entity.SeatEntity;
import com.velvarix.entity.tide.TidespawnEntity;
import com.velvarix.fish.FishStack;
import com.velvarix.item.OxygenTankItem;
import com.velvarix.menu.AltarMenu;
import com.velvarix.menu.CargoMenu;
import com.velvarix.menu.IslandMenu;
import com.velvarix.menu.ShipyardMenu;
import com.velvarix.menu.StorageMenu;
import com.velvarix.menu.CompressorMenu;
import com.velvarix.registry.FCBlocks;
import com.velvarix.registry.FCItems;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class BlocksTest {

    static ItemStack fish(String name) {
        var species = VelvaRixData.species(new ResourceLocation("velvarix", "sardine")).orElseThrow();
        return FishStack.create(species, 0.5f, 50, 12, name, null);
    }

    static List<ItemEntity> dropsAt(ServerLevel level, BlockPos pos) {
        return level.m_45976_(ItemEntity.class, new AABB(pos).m_82400_(1.5));
    }

    @Test
    void trapSoaksHaulsForItsOwnerOnlyAndSpillsWhenBroken() {
        ServerLevel level = Spots.overworld();
        BlockPos floor = Spots.floor(level);
        BlockPos at = floor.m_7494_();
        level.m_46597_(at, Blocks.f_49990_.m_49966_());
        ServerPlayer owner = Spots.standOn("trap1", level, floor.m_122030_(2));
        Spots.hold(owner, new ItemStack(FCItems.CRAB_POT_ITEM.get()));
        String placed = TestServer.run("trap1>");
        Spots.use(owner, floor);
        assertTrue(level.m_8055_(at).m_60713_(FCBlocks.CRAB_POT.get()), placed);
        assertTrue(level.m_8055_(at).m_61143_(TrapBlock.WATERLOGGED));
        TrapBlockEntity trap = (TrapBlockEntity) level.m_7702_(at);
        assertEquals(owner.m_20148_(), trap.owner());
        assertEquals(TrapBlockEntity.Kind.CRAB_POT, trap.kind());

        // Saved and loaded one tick short of a full soak: the next tick hauls a catch.
        CompoundTag tag = trap.m_187482_();
        tag.m_128405_("Soak", TrapBlockEntity.Kind.CRAB_POT.soakTicks() - 1);
        trap.m_142466_(tag);
        TestServer.tick(1);
        assertEquals(1, trap.filled());
        assertTrue(FishStack.isFish(trap.contents().getStackInSlot(0)));

        ServerPlayer stranger = Spots.standOn("trap2", level, floor.m_122030_(-2));
        String refused = TestServer.run("trap2>");
        assertEquals(InteractionResult.FAIL, Spots.use(stranger, at));
        assertEquals(1, trap.filled());

        String out = runUse("trap1", owner, at);
        assertTrue(out.contains("[trap1] message.velvarix.trap_hauled"), out + refused);
        assertEquals(0, trap.filled());
        assertTrue(hasFish(owner));

        trap.contents().setStackInSlot(1, fish("trap1"));
        level.m_46953_(at, false, owner);
        assertTrue(dropsAt(level, at).stream().anyMatch(e -> FishStack.isFish(e.m_32055_())));
    }

    static boolean hasFish(ServerPlayer p) {
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) if (FishStack.isFish(p.m_150109_().m_8020_(i))) return true;
        return false;
    }

    /** Runs the click as the host would and returns what the player was sent meanwhile. */
    static String runUse(String name, ServerPlayer p, BlockPos at) {
        String[] out = new String[1];
        TestServer.run(name + ">");
        Spots.use(p, at);
        out[0] = TestServer.run(name + ">");
        return out[0];
    }
}
