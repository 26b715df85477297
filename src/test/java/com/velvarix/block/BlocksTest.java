/*
 * Drives the mod's blocks on a live test server. Each test gets a floor from Spots, places or sets
 * a block, has players use or break it, and checks the block state, the block entity and the
 * printed messages. Undo steps registered with Spots.undo run when the test leaves, so blocks,
 * drops and spawned mobs do not carry over from one test to the next. Helpers shorten a trap's
 * soak by rewriting its saved "Soak" value, count items in an inventory, and rebuild block
 * entities from their saved tag to check what survives a save and load.
 */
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
import com.velvarix.fish.Category;
import com.velvarix.fish.FishStack;
import com.velvarix.item.OxygenTankItem;
import com.velvarix.location.LocationManager;
import com.velvarix.menu.AltarMenu;
import com.velvarix.menu.CargoMenu;
import com.velvarix.menu.IslandMenu;
import com.velvarix.menu.ShipyardMenu;
import com.velvarix.menu.StorageMenu;
import com.velvarix.menu.CompressorMenu;
import com.velvarix.registry.FCBlocks;
import com.velvarix.registry.FCItems;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

class BlocksTest {

    /**
     * Runs after every test, so the undo steps the tests register (drops, spawners, restored
     * blocks) take effect before the next test starts.
     */
    @org.junit.jupiter.api.AfterEach
    void leave() {
        Spots.leave();
    }

    /**
     * A sardine fish stack for the given name, which the tests set to the player's name, e.g.
     * "trap1". orElseThrow fails the test at once if velvarix:sardine is missing from the data,
     * instead of passing on a null.
     */
    static ItemStack fish(String name) {
        var species = VelvaRixData.species(new ResourceLocation("velvarix", "sardine")).orElseThrow();
        return FishStack.create(species, 0.5f, 50, 12, name, null);
    }

    /**
     * Item entities in the block's box widened by 1.5, so drops that land a little outside the
     * block's own cell still count.
     */
    static List<ItemEntity> dropsAt(ServerLevel level, BlockPos pos) {
        return level.m_45976_(ItemEntity.class, new AABB(pos).m_82400_(1.5));
    }

    /** Has what a broken block drops at pos cleared away when the test leaves. */
    static void undoDrops(ServerLevel level, BlockPos pos) {
        // The lookup runs when the undo runs, not now, so it also removes drops that the test
        // makes later.
        Spots.undo(() -> dropsAt(level, pos).forEach(ItemEntity::m_146870_));
    }

    /** Has the spawner at pos taken away when the test leaves, with the tidespawn it released. */
    static void undoSpawner(ServerLevel level, BlockPos at) {
        // Runs at leave time. It clears the spawner's block and discards only the tidespawn whose
        // cairn() equals this position within 48 blocks, so mobs from other spawners are left
        // alone.
        Spots.undo(() -> {
            level.m_46597_(at, Blocks.f_50016_.m_49966_());
            level.m_6443_(TidespawnEntity.class, new AABB(at).m_82400_(48), m -> at.equals(m.cairn())).forEach(TidespawnEntity::m_146870_);
        });
    }

    @Test
    void trapSoaksHaulsForItsOwnerOnlyAndSpillsWhenBroken() {
        ServerLevel level = Spots.overworld();
        BlockPos floor = Spots.floor(level);
        BlockPos at = floor.m_7494_();
        // Registered before anything is placed, so the spill from the break at the end of the test
        // is also cleaned up.
        undoDrops(level, at);
        // Water goes in first because the test expects the placed trap to be waterlogged.
        level.m_46597_(at, Blocks.f_49990_.m_49966_());
        ServerPlayer owner = Spots.standOn("trap1", level, floor.m_122030_(2));
        Spots.op(owner); // outside the islands only operators build
        Spots.hold(owner, new ItemStack(FCItems.CRAB_POT_ITEM.get()));
        // A use on the floor places the held trap in the cell above it, which is at.
        Spots.use(owner, floor);
        assertTrue(level.m_8055_(at).m_60713_(FCBlocks.CRAB_POT.get()));
        assertTrue(level.m_8055_(at).m_61143_(TrapBlock.WATERLOGGED));
        TrapBlockEntity trap = (TrapBlockEntity) level.m_7702_(at);
        assertEquals(owner.m_20148_(), trap.owner());
        assertEquals(TrapBlockEntity.Kind.CRAB_POT, trap.kind());

        // Saved and loaded one tick short of a full soak: the next tick hauls a catch.
        CompoundTag tag = trap.m_187482_();
        // The soak counter can only be reached through the saved tag here: read the tag, set
        // "Soak", then load it back so the live entity holds the new value.
        tag.m_128405_("Soak", TrapBlockEntity.Kind.CRAB_POT.soakTicks() - 1);
        trap.m_142466_(tag);
        TestServer.tick(1);
        // One tick completes the soak, so exactly one catch is present and it sits in slot 0.
        assertEquals(1, trap.filled());
        assertTrue(FishStack.isFish(trap.contents().getStackInSlot(0)));

        ServerPlayer stranger = Spots.standOn("trap2", level, floor.m_122030_(-2));
        // Spots.printed returns the text printed during the call. Messages show up as "[player]
        // key", with any arguments in brackets, so the check matches the translation key.
        String refused = Spots.printed(() -> Spots.use(stranger, at));
        assertTrue(refused.contains("[trap2] message.velvarix.trap_not_yours"), refused);
        // A refused use must leave the catch in the trap.
        assertEquals(1, trap.filled());

        String hauled = Spots.printed(() -> Spots.use(owner, at));
        // The hauled count, 1 here, appears as the bracketed argument, and the trap ends up empty.
        assertTrue(hauled.contains("[trap1] message.velvarix.trap_hauled[1]"), hauled);
        assertEquals(0, trap.filled());
        assertTrue(count(owner, FishStack::isFish) > 0);
        // Hauling a second time with nothing inside gives trap_empty instead of a haul.
        String empty = Spots.printed(() -> Spots.use(owner, at));
        assertTrue(empty.contains("[trap1] message.velvarix.trap_empty"), empty);

        // A fish is put into slot 1 so the break below has something to spill.
        trap.contents().setStackInSlot(1, fish("trap1"));
        level.m_46953_(at, false, owner);
        // At least one fish has to show up among the drops after the break.
        assertTrue(dropsAt(level, at).stream().anyMatch(e -> FishStack.isFish(e.m_32055_())));
    }

    /** Lets the trap soak and haul until {@code wanted} comes up (or 60 hauls pass); the categories hauled. */
    static Set<Category> haulUntil(TrapBlockEntity trap, Category wanted) {
        Set<Category> hauled = EnumSet.noneOf(Category.class);
        // Stops as soon as the wanted category shows up, or after 60 rounds. For example, if
        // SHRIMP comes up on the third haul, the set holds at most three categories.
        for (int i = 0; i < 60 && !hauled.contains(wanted); i++) {
            CompoundTag tag = trap.m_187482_();
            // Each round uses the same one-tick-short trick, so a single tick finishes the soak.
            tag.m_128405_("Soak", trap.kind().soakTicks() - 1);
            trap.m_142466_(tag);
            TestServer.tick(1);
            // orElseThrow fails the test if slot 0 holds no fish species after the tick.
            hauled.add(FishStack.species(trap.contents().getStackInSlot(0)).orElseThrow().category());
            // Emptying slot 0 keeps the next round from reading this round's fish again.
            trap.contents().setStackInSlot(0, ItemStack.f_41583_);
        }
        return hauled;
    }

    /** The net, sunk by its owner in water set on the block above {@code floor}. */
    static TrapBlockEntity sink(ServerPlayer owner, ServerLevel level, BlockPos floor, Item net) {
        level.m_46597_(floor.m_7494_(), Blocks.f_49990_.m_49966_());
        Spots.hold(owner, new ItemStack(net));
        Spots.use(owner, floor);
        // The cast throws if no trap block entity ended up above floor.
        return (TrapBlockEntity) level.m_7702_(floor.m_7494_());
    }

    @Test
    void netsSunkInTheHomeShoalsHaulTheirOwnCatch() {
        ServerLevel ocean = Spots.level(LocationManager.OCEAN);
        BlockPos floor = new BlockPos(150, 100, 150);
        // The fixed position is checked against home_shoals first, so a changed map fails here
        // with a plain message instead of later in the haul checks.
        assertEquals(new ResourceLocation("velvarix", "home_shoals"), LocationManager.locationAt(ocean, floor).id());
        // Offsets -3..3 on x and z and 0..1 on y make 7 x 2 x 7 = 98 positions. Each one is copied
        // with m_7949_ before the undo lambda captures it, because the range iteration hands back
        // one reused position.
        for (BlockPos p : BlockPos.m_121940_(floor.m_7918_(-3, 0, -3), floor.m_7918_(3, 1, 3))) {
            BlockPos at = p.m_7949_();
            BlockState was = ocean.m_8055_(at);
            Spots.undo(() -> ocean.m_46597_(at, was));
        }
        // The floor is built after the snapshot, so the restore also covers the blocks the floor
        // replaces.
        Spots.floor(ocean, floor);
        ServerPlayer owner = Spots.standOn("trap3", ocean, floor.m_122030_(-2));
        Spots.op(owner); // the story isles are protected: only an operator sets a trap there

        TrapBlockEntity shrimp = sink(owner, ocean, floor, FCItems.SHRIMP_NET_ITEM.get());
        Set<Category> hauled = haulUntil(shrimp, Category.SHRIMP);
        // Passes when SHRIMP came up within 60 hauls and every category hauled is one that the
        // shrimp net's kind takes. The whole set is printed if it fails.
        assertTrue(hauled.contains(Category.SHRIMP) && hauled.stream().allMatch(shrimp.kind()::takes), hauled.toString());

        // The dredge net goes two blocks from the first net on the same floor, with the same
        // owner.
        TrapBlockEntity dredge = sink(owner, ocean, floor.m_122030_(2), FCItems.DREDGE_NET_ITEM.get());
        hauled = haulUntil(dredge, Category.MOLLUSC);
        assertTrue(hauled.contains(Category.MOLLUSC) && hauled.stream().allMatch(dredge.kind()::takes), hauled.toString());
    }

    /**
     * Adds up stack sizes, not slots, over every non-empty slot that matches. For example, slots
     * holding 3 and 1 fish give 4.
     */
    static int count(ServerPlayer p, java.util.function.Predicate<ItemStack> what) {
        int n = 0;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            ItemStack s = p.m_150109_().m_8020_(i);
            if (!s.m_41619_() && what.test(s)) n += s.m_41613_();
        }
        return n;
    }

    @Test
    void fishTankKeepsFishForItsOwnerAndGivesTheLastBack() {
        ServerLevel level = Spots.overworld();
        BlockPos floor = Spots.floor(level);
        BlockPos at = floor.m_7494_();
        ServerPlayer owner = Spots.standOn("tank1", level, floor.m_122030_(2));
        Spots.op(owner); // outside the islands only operators build
        Spots.hold(owner, new ItemStack(FCItems.FISH_TANK_ITEM.get()));
        Spots.use(owner, floor);
        FishTankBlockEntity tank = (FishTankBlockEntity) level.m_7702_(at);
        assertEquals(owner.m_20148_(), tank.owner());

        Spots.hold(owner, fish("tank1"));
        String added = Spots.printed(() -> Spots.use(owner, at));
        assertTrue(added.contains("[tank1] message.velvarix.tank_added"), added);
        // Adding a fish takes the whole held stack of one, so the tank holds 1 and the hand is
        // empty.
        assertEquals(1, tank.count());
        assertTrue(owner.m_21205_().m_41619_());

        ServerPlayer stranger = Spots.standOn("tank2", level, floor.m_122030_(-2));
        Spots.hold(stranger, fish("tank2"));
        String refused = Spots.printed(() -> Spots.use(stranger, at));
        assertTrue(refused.contains("[tank2] message.velvarix.tank_not_yours"), refused);
        // A refused stranger must not change the count.
        assertEquals(1, tank.count());

        // Sneaking turns the use from adding into taking. It is switched off right after so later
        // uses in the session are plain.
        owner.m_20260_(true);
        String taken = Spots.printed(() -> Spots.use(owner, at));
        owner.m_20260_(false);
        assertTrue(taken.contains("[tank1] message.velvarix.tank_taken"), taken);
        assertEquals(0, tank.count());
        // The last fish comes back to the owner, and it is the only fish in the inventory.
        assertEquals(1, count(owner, FishStack::isFish));
    }

    @Test
    void trophyStandMountsAFishAndHandsItBack() {
        ServerLevel level = Spots.overworld();
        BlockPos floor = Spots.floor(level);
        BlockPos at = floor.m_7494_();
        ServerPlayer owner = Spots.standOn("trophy1", level, floor.m_122030_(2));
        Spots.op(owner); // outside the islands only operators build
        Spots.hold(owner, new ItemStack(FCItems.TROPHY_STAND_ITEM.get()));
        Spots.use(owner, floor);
        TrophyStandBlockEntity stand = (TrophyStandBlockEntity) level.m_7702_(at);
        assertEquals(owner.m_20148_(), stand.owner());

        ItemStack two = fish("trophy1");
        // Two fish in hand: mounting takes only one, so 1 is left in the hand.
        two.m_41764_(2);
        Spots.hold(owner, two);
        Spots.use(owner, at);
        assertTrue(FishStack.isFish(stand.trophy(0)));
        assertEquals(1, owner.m_21205_().m_41613_());

        // The leftover fish moves to slot 8 so the hand can be emptied, because the take-back use
        // is done empty-handed.
        owner.m_150109_().m_6836_(8, owner.m_21205_().m_41777_());
        Spots.hold(owner, ItemStack.f_41583_);
        Spots.use(owner, at);
        assertTrue(stand.trophy(0).m_41619_());
        // Both fish are in the inventory now: the one in slot 8 and the one taken off the stand.
        assertEquals(2, count(owner, FishStack::isFish));
        // Holding something that isn't a fish makes the stand answer trophy_needs_fish.
        Spots.hold(owner, new ItemStack(Items.f_42398_));
        String bare = Spots.printed(() -> Spots.use(owner, at));
        assertTrue(bare.contains("[trophy1] message.velvarix.trophy_needs_fish"), bare);
    }

    @Test
    void bottleIsSetDownBySneakClickAndPickedUpByHand() {
        ServerLevel level = Spots.overworld();
        BlockPos floor = Spots.floor(level);
        BlockPos at = floor.m_7494_();
        ServerPlayer p = Spots.standOn("bottle1", level, floor.m_122030_(2));
        // Three bottles in hand; placing one with a sneak-click leaves 2.
        Spots.hold(p, new ItemStack(Items.f_42590_, 3));
        p.m_20260_(true);
        Spots.use(p, floor);
        p.m_20260_(false);
        assertTrue(level.m_8055_(at).m_60713_(FCBlocks.BOTTLE.get()));
        assertEquals(2, p.m_21205_().m_41613_());

        Spots.hold(p, ItemStack.f_41583_);
        // An empty-handed use picks the bottle up, so the cell turns to air.
        Spots.use(p, at);
        assertTrue(level.m_8055_(at).m_60795_());
        // The 2 bottles left in hand were replaced by the empty hold, so only the picked-up bottle
        // is counted here, which gives 1.
        assertEquals(1, count(p, s -> s.m_150930_(Items.f_42590_)));
    }

    @Test
    void compressorFillsATankFromLapisAndDropsBothWhenBroken() {
        ServerLevel level = Spots.overworld();
        BlockPos floor = Spots.floor(level);
        BlockPos at = floor.m_7494_();
        undoDrops(level, at);
        ServerPlayer p = Spots.standOn("comp1", level, floor.m_122030_(2));
        Spots.op(p); // outside the islands only operators build
        Spots.hold(p, new ItemStack(FCItems.OXYGEN_COMPRESSOR.get()));
        Spots.use(p, floor);
        OxygenCompressorBlockEntity machine = (OxygenCompressorBlockEntity) level.m_7702_(at);
        ItemStack tank = new ItemStack(FCItems.OXYGEN_TANK.get());
        // The tank starts at zero, so any oxygen after the ticks comes from the single lapis in
        // the fuel slot.
        OxygenTankItem.setOxygen(tank, 0);
        machine.slots().m_6836_(OxygenCompressorBlockEntity.TANK, tank);
        machine.slots().m_6836_(OxygenCompressorBlockEntity.FUEL, new ItemStack(Items.f_42534_, 1));
        TestServer.tick(12);
        int oxygen = OxygenTankItem.oxygen(machine.slots().m_8020_(OxygenCompressorBlockEntity.TANK));
        // After 12 ticks the tank must hold 2 or 3 oxygen, and the one lapis must be used up.
        assertTrue(oxygen >= 2 && oxygen <= 3, "oxygen after 12 ticks: " + oxygen);
        assertTrue(machine.slots().m_8020_(OxygenCompressorBlockEntity.FUEL).m_41619_());

        // The break must spill the machine's slots: at least one drop must be an oxygen tank.
        level.m_46953_(at, false, p);
        assertTrue(dropsAt(level, at).stream().anyMatch(e -> e.m_32055_().m_41720_() instanceof OxygenTankItem));
    }

    @Test
    void leaderboardTakesItsWholeFootprintCyclesAndFallsAsOne() {
        ServerLevel level = Spots.overworld();
        BlockPos floor = Spots.floor(level);
        BlockPos at = floor.m_7494_();
        ServerPlayer p = Spots.standOn("board1", level, floor.m_122030_(2));
        Spots.op(p); // outside the islands only operators build
        Spots.hold(p, new ItemStack(FCItems.LEADERBOARD_ITEM.get()));
        Spots.use(p, floor);
        // The footprint depends on the facing chosen at placement, so the facing is read from the
        // placed state.
        Direction facing = level.m_8055_(at).m_61143_(LeaderboardBlock.FACING);
        List<BlockPos> cells = LeaderboardBlock.footprint(at, facing);
        for (BlockPos cell : cells) assertTrue(level.m_8055_(cell).m_60713_(FCBlocks.LEADERBOARD.get()), cell.toString());
        // The cell where the board was placed must have PART set to false.
        assertFalse(level.m_8055_(at).m_61143_(LeaderboardBlock.PART));

        LeaderboardBlockEntity board = (LeaderboardBlockEntity) level.m_7702_(at);
        var before = board.board();
        Spots.hold(p, ItemStack.f_41583_);
        // The use goes to the last cell of the footprint, not to the placed one, and it must still
        // cycle the board. The check compares references, so board() has to return a different
        // object after cycling.
        Spots.use(p, cells.get(cells.size() - 1));
        assertTrue(board.board() != before);

        // Breaking cell index 4, which needs a footprint of at least five cells, must clear every
        // cell.
        level.m_46953_(cells.get(4), false, p);
        for (BlockPos cell : cells) assertTrue(level.m_8055_(cell).m_60795_(), cell.toString());
    }

    @Test
    void decorTurnsOnAnEmptyHandedSneakClick() {
        ServerLevel level = Spots.overworld();
        BlockPos floor = Spots.floor(level);
        BlockPos at = floor.m_7494_();
        level.m_46597_(at, FCBlocks.DECOR.get(DecorBlock.Kind.ANCHOR).get().m_49966_());
        ServerPlayer p = Spots.standOn("decor1", level, floor.m_122030_(2));
        Spots.hold(p, ItemStack.f_41583_);
        // An empty-handed use without sneaking does nothing to the decor and returns PASS.
        assertEquals(InteractionResult.PASS, Spots.use(p, at));
        p.m_20260_(true);
        Spots.use(p, at);
        Spots.use(p, at);
        p.m_20260_(false);
        assertTrue(level.m_8055_(at).m_61143_(DecorBlock.FREE));
        var decor = (com.velvarix.block.entity.DecorBlockEntity) level.m_7702_(at);
        // Two sneak-clicks from the default state must end with FREE set and a yaw of 30.
        assertEquals(30f, decor.yaw(), 0.01f);
    }

    @Test
    void emptyRodStandTurnsButOnlyForItsOwner() {
        ServerLevel level = Spots.overworld();
        BlockPos floor = Spots.floor(level);
        BlockPos at = floor.m_7494_();
        level.m_46597_(at, FCBlocks.ROD_STAND.get().m_49966_());
        ServerPlayer p = Spots.standOn("stand1", level, floor.m_122030_(2));
        Spots.hold(p, ItemStack.f_41583_);
        String turned = Spots.printed(() -> Spots.use(p, at));
        assertTrue(turned.contains("[stand1] message.velvarix.stand_turned"), turned);
        // The stand was set straight into the world with no owner, so p may turn it. From the
        // default state one turn must leave it facing EAST.
        assertEquals(Direction.EAST, level.m_8055_(at).m_61143_(RodStandBlock.FACING));

        ((com.velvarix.block.entity.RodStandBlockEntity) level.m_7702_(at)).setOwner(java.util.UUID.randomUUID());
        String refused = Spots.printed(() -> Spots.use(p, at));
        assertTrue(refused.contains("[stand1] message.velvarix.stand_not_yours"), refused);
        assertEquals(Direction.EAST, level.m_8055_(at).m_61143_(RodStandBlock.FACING));
    }

    @Test
    void seatTakesTheRiderAndLetsGoWhenBroken() {
        ServerLevel level = Spots.overworld();
        BlockPos floor = Spots.floor(level);
        BlockPos at = floor.m_7494_();
        level.m_46597_(at, FCBlocks.CAPTAINS_CHAIR.get().m_49966_());
        ServerPlayer p = Spots.standOn("seat1", level, floor.m_122030_(2));
        Spots.hold(p, ItemStack.f_41583_);
        Spots.use(p, at);
        assertInstanceOf(SeatEntity.class, p.m_20202_());
        // The player must be riding a SeatEntity, and FishingSeatBlock must report the player as
        // seated.
        assertTrue(FishingSeatBlock.seated(p));

        // Breaking the chair must dismount the rider and leave no seat entity in the block's box.
        level.m_46953_(at, false, p);
        assertNull(p.m_20202_());
        assertTrue(level.m_45976_(SeatEntity.class, new AABB(at)).isEmpty());
    }

    @Test
    void stationsOpenTheirMenus() {
        ServerLevel level = Spots.overworld();
        // Maps each station block to the menu class it must open. Map.of has no fixed order, so
        // each round stands on its own.
        Map<Block, Class<?>> menus = Map.of(
                FCBlocks.ALTAR.get(), AltarMenu.class,
                FCBlocks.SHIPYARD.get(), ShipyardMenu.class,
                FCBlocks.CARGO_HOLD.get(), CargoMenu.class,
                FCBlocks.ISLAND_CORE.get(), IslandMenu.class,
                FCBlocks.STORAGE_CHEST.get(), StorageMenu.class,
                FCBlocks.OXYGEN_COMPRESSOR.get(), CompressorMenu.class);
        for (var e : menus.entrySet()) {
            BlockPos floor = Spots.floor(level);
            BlockPos at = floor.m_7494_();
            level.m_46597_(at, e.getKey().m_49966_());
            ServerPlayer p = Spots.standOn("station1", level, floor.m_122030_(2));
            Spots.hold(p, ItemStack.f_41583_);
            Spots.use(p, at);
            // The block is passed as the failure message, so the failing station is named.
            assertInstanceOf(e.getValue(), p.f_36096_, e.getKey().toString());
            // Closing must make the open menu the same object as f_36095_ again, so the next round
            // starts with no station menu open.
            p.m_6915_();
            assertSame(p.f_36095_, p.f_36096_);
        }
    }

    @Test
    void rodBenchWantsARodAtHand() {
        ServerLevel level = Spots.overworld();
        BlockPos floor = Spots.floor(level);
        BlockPos at = floor.m_7494_();
        level.m_46597_(at, FCBlocks.ROD_BENCH.get().m_49966_());
        ServerPlayer p = Spots.standOn("bench1", level, floor.m_122030_(2));
        // The inventory is cleared so no rod is carried anywhere, and the first use has to
        // complain.
        p.m_150109_().m_6211_();
        String out = Spots.printed(() -> Spots.use(p, at));
        assertTrue(out.contains("[bench1] message.velvarix.rig_needs_rod"), out);
        // A rod in slot 4, not in the hand, is enough to stop the complaint, so the bench looks at
        // more than the held item.
        p.m_150109_().m_6836_(4, new ItemStack(FCItems.ROD_DRIFTWOOD.get()));
        String quiet = Spots.printed(() -> Spots.use(p, at));
        assertFalse(quiet.contains("rig_needs_rod"), quiet);
    }

    @Test
    void snowLayerStaysWhenTheBlockPutOnItIsRefused() {
        ServerLevel level = Spots.overworld();
        BlockPos floor = Spots.floor(level);
        BlockPos at = floor.m_122030_(1).m_7494_();
        // Three snow layers, set in the cell next to the floor's column; the player stands on
        // floor itself.
        BlockState snow = Blocks.f_50125_.m_49966_().m_61124_(net.minecraft.world.level.block.SnowLayerBlock.f_56581_, 3);
        level.m_46597_(at, snow);
        ServerPlayer p = Spots.standOn("snow1", level, floor);
        Spots.hold(p, new ItemStack(Items.f_41905_, 4));
        Spots.use(p, at); // outside the islands only operators build
        // assertSame requires the very same state object, so a refused placement must not touch
        // the snow at all.
        assertSame(snow, level.m_8055_(at));
        // All 4 held items are still there after the refusal.
        assertEquals(4, p.m_21205_().m_41613_());
        Spots.op(p);
        Spots.use(p, at);
        // As an operator, the same use replaces the snow with the placed block.
        assertTrue(level.m_8055_(at).m_60713_(Blocks.f_50069_));
    }

    @Test
    void forageGivesOncePerRest() {
        ServerLevel level = Spots.overworld();
        BlockPos floor = Spots.floor(level);
        BlockPos at = floor.m_7494_();
        level.m_46597_(at, FCBlocks.FORAGE.get().m_49966_());
        ServerPlayer p = Spots.standOn("forage1", level, floor.m_122030_(2));
        // The inventory is emptied so any driftwood counted afterwards comes from the forage.
        p.m_150109_().m_6211_();
        Spots.use(p, at);
        assertTrue(count(p, s -> s.m_150930_(FCItems.DRIFTWOOD.get())) > 0);
        String again = Spots.printed(() -> Spots.use(p, at));
        // A second use right away gives the empty message instead of more items.
        assertTrue(again.contains("[forage1] expedition.velvarix.forage.empty"), again);
    }

    @Test
    void nestKeepsTidespawnAroundAWatchingPlayer() {
        ServerLevel level = Spots.overworld();
        BlockPos floor = Spots.floor(level);
        BlockPos at = floor.m_7494_();
        // Solid ground under the floor: the nest never releases over a hollow.
        for (BlockPos b : BlockPos.m_121940_(floor.m_7918_(-7, -9, -7), floor.m_7918_(7, 0, 7))) {
            // Offsets -7..7 on x and z and -9..0 on y give a 15 x 10 x 15 box of 2250 blocks, all
            // set to one solid block.
            level.m_46597_(b, Blocks.f_50069_.m_49966_());
        }
        level.m_46597_(at, FCBlocks.NESTS.get(0).get().m_49966_());
        // Registered after placement, so the undo removes the nest and the tidespawn tied to it.
        undoSpawner(level, at);
        // A player three blocks away stays as the one watching, and 25 ticks give the nest time to
        // release.
        Spots.standOn("nest1", level, floor.m_122030_(3));
        TestServer.tick(25);
        List<TidespawnEntity> mobs = level.m_6443_(TidespawnEntity.class, new AABB(at).m_82400_(48),
                m -> at.equals(m.cairn()));
        assertFalse(mobs.isEmpty());
        // Only mobs whose cairn() is this nest are counted, and they must not exceed
        // MonsterNestBlockEntity.count(1).
        assertTrue(mobs.size() <= com.velvarix.block.entity.MonsterNestBlockEntity.count(1));
    }

    @Test
    void tideCairnReleasesFromItsReserveAndAStrayOneGoes() {
        ServerLevel level = Spots.overworld();
        BlockPos floor = Spots.floor(level);
        BlockPos at = floor.m_7494_();
        for (BlockPos b : BlockPos.m_121940_(floor.m_7918_(-5, -9, -5), floor.m_7918_(5, 0, 5))) {
            level.m_46597_(b, Blocks.f_50069_.m_49966_());
        }
        Spots.standOn("cairn1", level, floor.m_122030_(3));
        level.m_46597_(at, FCBlocks.TIDE_CAIRN.get().m_49966_());
        undoSpawner(level, at);
        // The cairn is configured straight after placement, before any tick runs.
        var cairn = (com.velvarix.block.entity.TideCairnBlockEntity) level.m_7702_(at);
        cairn.configure(new ResourceLocation("velvarix", "home_shoals"), 2, 1, 0, 1.0f);
        TestServer.tick(1);
        assertEquals(1, cairn.reserve());
        // After one tick the reserve reads 1, and exactly one tidespawn tied to this cairn is
        // within 8 blocks.
        assertEquals(1, level.m_6443_(TidespawnEntity.class, new AABB(at).m_82400_(8), m -> at.equals(m.cairn())).size());

        BlockPos floor2 = Spots.floor(level);
        BlockPos stray = floor2.m_7494_();
        // A second cairn that is never configured goes at the next floor Spots gives. After one
        // tick it must be gone.
        level.m_46597_(stray, FCBlocks.TIDE_CAIRN.get().m_49966_());
        TestServer.tick(1);
        assertFalse(level.m_8055_(stray).m_60713_(FCBlocks.TIDE_CAIRN.get()));
    }

    @Test
    void islandCoreOnAnotherIslandShowsThatOwner() {
        ServerPlayer owner = Spots.player("core1");
        // The owner's island level and centre come from the owner alone. The core sits 5 up and 4
        // along from the centre, on a single solid block.
        ServerLevel islands = Spots.home(owner);
        BlockPos centre = com.velvarix.island.IslandManager.islandCentre(owner);
        BlockPos at = centre.m_7918_(0, 5, 4);
        islands.m_46597_(at.m_7495_(), Blocks.f_50069_.m_49966_());
        islands.m_46597_(at, FCBlocks.ISLAND_CORE.get().m_49966_());

        ServerPlayer visitor = Spots.standOn("core2", islands, at.m_7495_().m_122030_(2));
        Spots.hold(visitor, ItemStack.f_41583_);
        Spots.use(visitor, at);
        // assertInstanceOf returns the menu already cast, so its view can be read straight away.
        IslandMenu.View view = assertInstanceOf(IslandMenu.class, visitor.f_36096_).view();
        assertFalse(view.own());
        // A visitor sees the menu as someone else's, with the owner's name shown.
        assertEquals("core1", view.owner());
        visitor.m_6915_();

        // The owner is placed on the other side of the core and must see the view as their own.
        Spots.standOn("core1", islands, at.m_7495_().m_122030_(-2));
        Spots.hold(owner, ItemStack.f_41583_);
        Spots.use(owner, at);
        assertTrue(assertInstanceOf(IslandMenu.class, owner.f_36096_).view().own());
        owner.m_6915_();
    }

    /** The block entity as the host loads it from a saved chunk: a fresh one reading the saved tag. */
    @SuppressWarnings("unchecked")
    static <T extends net.minecraft.world.level.block.entity.BlockEntity> T reloaded(T be) {
        // The tag is read from the old entity first. A new entity is then made by the block's own
        // factory for the same position and state, and the tag is loaded into it. If the factory
        // makes another type, the cast fails with a ClassCastException at the caller.
        CompoundTag tag = be.m_187482_();
        T fresh = (T) ((net.minecraft.world.level.block.EntityBlock) be.m_58900_().m_60734_())
                .m_142194_(be.m_58899_(), be.m_58900_());
        fresh.m_142466_(tag);
        return fresh;
    }

    @Test
    void blockEntitiesKeepWhatTheyHoldThroughSaveAndLoad() {
        // These entities are built without being placed in any level, so only the tag round trip
        // is tested.
        BlockPos at = new BlockPos(0, 70, 0);
        java.util.UUID owner = java.util.UUID.randomUUID();

        TrapBlockEntity trap = new TrapBlockEntity(at, FCBlocks.SHRIMP_NET.get().m_49966_());
        trap.configure(TrapBlockEntity.Kind.SHRIMP_NET, owner);
        // Slot 3, not slot 0, so the check covers stored slot positions and not only the first
        // slot.
        trap.contents().setStackInSlot(3, fish("save"));
        TrapBlockEntity trap2 = reloaded(trap);
        assertEquals(TrapBlockEntity.Kind.SHRIMP_NET, trap2.kind());
        assertEquals(owner, trap2.owner());
        assertTrue(FishStack.isFish(trap2.contents().getStackInSlot(3)));

        FishTankBlockEntity tank = new FishTankBlockEntity(at, FCBlocks.FISH_TANK.get().m_49966_());
        tank.setOwner(owner);
        tank.add(fish("save"));
        FishTankBlockEntity tank2 = reloaded(tank);
        assertEquals(owner, tank2.owner());
        assertEquals(1, tank2.count());

        var chest = new com.velvarix.block.entity.StorageChestBlockEntity(at, FCBlocks.STORAGE_CHEST.get().m_49966_());
        // Five upgrades are made first, so slot 100 is a slot the test expects the tier-5 store to
        // have.
        for (int i = 0; i < 5; i++) chest.upgrade();
        chest.store().setStackInSlot(100, new ItemStack(Items.f_42398_, 9));
        var chest2 = reloaded(chest);
        assertEquals(5, chest2.tier());
        assertEquals(9, chest2.store().getStackInSlot(100).m_41613_());

        var stand = new com.velvarix.block.entity.RodStandBlockEntity(at, FCBlocks.ROD_STAND.get().m_49966_());
        stand.setOwner(owner);
        assertEquals(owner, reloaded(stand).owner());

        var compressor = new OxygenCompressorBlockEntity(at, FCBlocks.OXYGEN_COMPRESSOR.get().m_49966_());
        compressor.slots().m_6836_(OxygenCompressorBlockEntity.FUEL, new ItemStack(Items.f_42534_, 4));
        // Data index 0 is set to 17, and it must come back with the 4 fuel.
        compressor.data().m_8050_(0, 17);
        var compressor2 = reloaded(compressor);
        assertEquals(4, compressor2.slots().m_8020_(OxygenCompressorBlockEntity.FUEL).m_41613_());
        assertEquals(17, compressor2.data().m_6413_(0));

        var board = new LeaderboardBlockEntity(at, FCBlocks.LEADERBOARD.get().m_49966_());
        // The board is cycled before saving, so the reload must keep a board other than the
        // starting one.
        board.cycleBoard(3);
        assertEquals(board.board(), reloaded(board).board());
    }
}
