/*
 * Opens the mod's container menus by placing their block and clicking it, then drives them the way
 * the server does. That covers quick-moves between menu and inventory, button clicks, pickup
 * clicks and closing. The slot helper turns inventory indexes into menu indexes, because each menu
 * lists its own slots first. Several tests fill inventory slots 0 to 17 because later rows stay
 * locked until a backpack is worn. Each test uses its own player name, and Spots.leave runs after
 * every one.
 */
package com.velvarix.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;
import com.velvarix.block.Spots;
import com.velvarix.block.entity.StorageChestBlockEntity;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.data.VelvaRixData;
import com.velvarix.fish.FishStack;
import com.velvarix.inventory.Backpacks;
import com.velvarix.inventory.LockedSlot;
import com.velvarix.inventory.PouchMenu;
import com.velvarix.item.OxygenTankItem;
import com.velvarix.registry.FCBlocks;
import com.velvarix.registry.FCItems;
import com.velvarix.sea.SeaLoot;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MenusTest {

    @BeforeAll
    static void start() {
        TestServer.server();
    }

    @AfterEach
    void leave() {
        Spots.leave();
    }

    /**
     * Builds a cod fish stack from the loaded species data. orElseThrow fails the test at once if
     * that species is missing.
     */
    static ItemStack fish() {
        var species = VelvaRixData.species(new ResourceLocation("velvarix", "cod")).orElseThrow();
        return FishStack.create(species, 2.0f, 50, 30, "menus", null);
    }

    /** The player with an empty inventory, its menu opened by a click on the block placed before it. */
    static ServerPlayer opening(String name, Block block) {
        ServerLevel level = Spots.overworld();
        BlockPos floor = Spots.floor(level);
        // The block goes on top of the floor and the player stands two blocks along it. The click
        // above the floor therefore hits the block and opens its menu.
        level.m_46597_(floor.m_7494_(), block.m_49966_());
        ServerPlayer p = Spots.standOn(name, level, floor.m_122030_(2));
        // The inventory is cleared after spawning so slot-based assertions start empty.
        p.m_150109_().m_6211_();
        Spots.use(p, floor.m_7494_());
        return p;
    }

    /** Menu index of the player's inventory slot, the menu's own slots coming first. */
    static int slot(AbstractContainerMenu menu, ServerPlayer p, int inventorySlot) {
        for (int i = 0; i < menu.f_38839_.size(); i++) {
            var s = menu.f_38839_.get(i);
            // Both the container and its index are matched, because the block's own slots and the
            // inventory slots can share index numbers.
            if (s.f_40218_ == p.m_150109_() && s.m_150661_() == inventorySlot) return i;
        }
        // A missing mapping becomes a test failure naming the inventory slot.
        throw new AssertionError("no slot " + inventorySlot);
    }

    /**
     * Three inventory stacks are shift-clicked. All 5 from slot 0 go in as fuel, slot 1 is refused
     * and keeps its 5, and the tank from slot 2 fills the tank slot. With that tank in, reserve
     * reads 150.
     */
    @Test
    void compressorShiftClicksFuelAndTanksIntoTheirSlotsOnly() {
        ServerPlayer p = opening("cmenu1", FCBlocks.OXYGEN_COMPRESSOR.get());
        CompressorMenu menu = assertInstanceOf(CompressorMenu.class, p.f_36096_);
        p.m_150109_().m_6836_(0, new ItemStack(Items.f_42534_, 5));
        p.m_150109_().m_6836_(1, new ItemStack(Items.f_42398_, 5));
        p.m_150109_().m_6836_(2, new ItemStack(FCItems.OXYGEN_TANK.get()));
        menu.m_7648_(p, slot(menu, p, 0));
        menu.m_7648_(p, slot(menu, p, 1));
        menu.m_7648_(p, slot(menu, p, 2));
        assertEquals(5, menu.fuel().m_41613_());
        assertTrue(menu.tank().m_41720_() instanceof OxygenTankItem);
        assertEquals(5, p.m_150109_().m_8020_(1).m_41613_());
        assertEquals(150, menu.reserve());

        // Shift-clicking menu slot 1 sends the fuel back out; the 5 are expected in inventory slot
        // 8 and the fuel slot is left empty.
        menu.m_7648_(p, 1);
        assertTrue(menu.fuel().m_41619_());
        assertEquals(5, p.m_150109_().m_8020_(8).m_41613_());
    }

    /**
     * Inventory slot 20 is a LockedSlot and refuses items. With slots 0 to 17 full, 7 fuel shifted
     * out of menu slot 1 have nowhere open to go and stay. Once a small backpack is equipped they
     * move, landing in slot 18 or 26, so the test sums both.
     */
    @Test
    void lockedRowsTakeNothingUntilABackpackOpensThem() {
        ServerPlayer p = opening("locked1", FCBlocks.OXYGEN_COMPRESSOR.get());
        CompressorMenu menu = assertInstanceOf(CompressorMenu.class, p.f_36096_);
        assertInstanceOf(LockedSlot.class, menu.m_38853_(slot(menu, p, 20)));
        for (int i = 0; i < 18; i++) p.m_150109_().m_6836_(i, new ItemStack(Items.f_42398_, 64));
        menu.m_38853_(1).m_5852_(new ItemStack(Items.f_42534_, 7));
        menu.m_7648_(p, 1);
        assertEquals(7, menu.fuel().m_41613_());
        assertFalse(menu.m_38853_(slot(menu, p, 20)).m_5857_(new ItemStack(Items.f_42534_)));

        Backpacks.equip(p, new ItemStack(FCItems.BACKPACK_SMALL.get()));
        menu.m_7648_(p, 1);
        assertTrue(menu.fuel().m_41619_());
        assertEquals(7, p.m_150109_().m_8020_(26).m_41613_() + p.m_150109_().m_8020_(18).m_41613_());
    }

    /**
     * The chest has 27 own slots. A shift-click puts 10 into chest slot 0, and SORT merges the 20
     * in slot 5 into it for 30.
     */
    @Test
    void storageChestTakesStacksSortsAndUpgradesForThoseAllowed() {
        ServerPlayer p = opening("smenu1", FCBlocks.STORAGE_CHEST.get());
        StorageMenu menu = assertInstanceOf(StorageMenu.class, p.f_36096_);
        assertEquals(27, menu.ownSlots);
        p.m_150109_().m_6836_(0, new ItemStack(Items.f_42398_, 10));
        menu.m_7648_(p, slot(menu, p, 0));
        assertEquals(10, menu.m_38853_(0).m_7993_().m_41613_());
        menu.m_38853_(5).m_5852_(new ItemStack(Items.f_42398_, 20));
        menu.m_6366_(p, StorageMenu.SORT);
        assertEquals(30, menu.m_38853_(0).m_7993_().m_41613_());
        assertTrue(menu.m_38853_(5).m_7993_().m_41619_());

        // The chest is two blocks from the player, where opening placed it.
        StorageChestBlockEntity chest = (StorageChestBlockEntity) p.m_9236_().m_7702_(p.m_20183_().m_122025_(2));
        // As a non-operator, UPGRADE prints not_yours and the tier stays 0. As an operator with
        // twice the tier-0 cost, the tier rises to 1 and coins drop.
        String refused = Spots.printed(() -> menu.m_6366_(p, StorageMenu.UPGRADE));
        assertTrue(refused.contains("[smenu1] storage.velvarix.not_yours"), refused);
        assertEquals(0, chest.tier());

        Spots.op(p);
        var progress = FCCapabilities.get(p);
        progress.addCoins(StorageChestBlockEntity.upgradeCost(0) * 2);
        long coins = progress.coins();
        menu.m_6366_(p, StorageMenu.UPGRADE);
        assertEquals(1, chest.tier());
        assertTrue(progress.coins() < coins);
        // One tick later the open menu is a StorageMenu with 4 rows, and the sorted 30 are still
        // in the chest's store slot 0.
        TestServer.tick(1);
        assertEquals(4, assertInstanceOf(StorageMenu.class, p.f_36096_).rows());
        assertEquals(30, chest.store().getStackInSlot(0).m_41613_());
    }

    /**
     * A plain item keeps all 3 in place. A plain fish leaves the inventory and is found in the
     * player's cargo slot 0. A fish passed through SeaLoot.mark stays in the inventory.
     */
    @Test
    void cargoDeckStowsOnlySharedSecuredItems() {
        ServerPlayer p = opening("cargo1", FCBlocks.CARGO_HOLD.get());
        CargoMenu menu = assertInstanceOf(CargoMenu.class, p.f_36096_);
        p.m_150109_().m_6836_(0, new ItemStack(Items.f_42398_, 3));
        p.m_150109_().m_6836_(1, fish());
        p.m_150109_().m_6836_(2, SeaLoot.mark(fish()));
        menu.m_7648_(p, slot(menu, p, 0));
        menu.m_7648_(p, slot(menu, p, 1));
        menu.m_7648_(p, slot(menu, p, 2));
        assertEquals(3, p.m_150109_().m_8020_(0).m_41613_());
        assertTrue(p.m_150109_().m_8020_(1).m_41619_());
        assertFalse(p.m_150109_().m_8020_(2).m_41619_());
        assertTrue(FishStack.isFish(FCCapabilities.get(p).cargo().getStackInSlot(0)));
    }

    /**
     * An ordinary item shifted in leaves altar slot 0 empty, while two essences go in.
     * BUTTON_OFFER_SLOT then adds at least 50 altar essence and empties the slot.
     */
    @Test
    void altarTakesOfferingsForEssenceAndGivesBackTheRestOnClose() {
        ServerPlayer p = opening("altar2", FCBlocks.ALTAR.get());
        AltarMenu menu = assertInstanceOf(AltarMenu.class, p.f_36096_);
        p.m_150109_().m_6836_(0, new ItemStack(FCItems.ABYSSAL_ESSENCE.get(), 2));
        p.m_150109_().m_6836_(1, new ItemStack(Items.f_42398_));
        menu.m_7648_(p, slot(menu, p, 1));
        assertTrue(menu.m_38853_(0).m_7993_().m_41619_());
        menu.m_7648_(p, slot(menu, p, 0));
        var altar = FCCapabilities.get(p).altar(menu.locationId());
        int before = altar.essence();
        assertTrue(menu.m_6366_(p, AltarMenu.BUTTON_OFFER_SLOT));
        assertTrue(altar.essence() >= before + 50);
        assertTrue(menu.m_38853_(0).m_7993_().m_41619_());

        // A fish left in the altar slot at close is handed back to inventory slot 0 or 2, and
        // either one counts.
        menu.m_38853_(0).m_5852_(fish());
        p.m_6915_();
        assertTrue(FishStack.isFish(p.m_150109_().m_8020_(0)) || FishStack.isFish(p.m_150109_().m_8020_(2)));
    }

    /**
     * With a million coins, button 0 raises the first upgrade by one level and prints
     * island_upgraded.
     */
    @Test
    void islandMenuUpgradesOnlyTheOpenersOwnIsland() {
        ServerPlayer p = opening("imenu1", FCBlocks.ISLAND_CORE.get());
        IslandMenu menu = assertInstanceOf(IslandMenu.class, p.f_36096_);
        var progress = FCCapabilities.get(p);
        var up = com.velvarix.island.IslandUpgrade.values()[0];
        progress.addCoins(1_000_000);
        int level = progress.islandLevel(up);
        String bought = Spots.printed(() -> assertTrue(menu.m_6366_(p, 0)));
        assertTrue(bought.contains("[imenu1] message.velvarix.island_upgraded"), bought);
        assertEquals(level + 1, progress.islandLevel(up));

        // A menu is built by hand from a View whose first value is false. Its button 0 returns
        // false and prints island_not_yours, and the level stays where the first purchase left it.
        IslandMenu foreign = new IslandMenu(99, p.m_150109_(), new IslandMenu.View(false, "x", new int[0], 0));
        String out = Spots.printed(() -> assertFalse(foreign.m_6366_(p, 0)));
        assertTrue(out.contains("[imenu1] message.velvarix.island_not_yours"), out);
        assertEquals(level + 1, progress.islandLevel(up));
    }

    /**
     * BUTTON_SELL empties the fish in slot 3 for coins and leaves the non-fish in slot 4.
     */
    @Test
    void shipyardSellsTheFishInTheInventory() {
        ServerPlayer p = opening("yard1", FCBlocks.SHIPYARD.get());
        ShipyardMenu menu = assertInstanceOf(ShipyardMenu.class, p.f_36096_);
        p.m_150109_().m_6836_(3, fish());
        p.m_150109_().m_6836_(4, new ItemStack(Items.f_42398_));
        long coins = FCCapabilities.get(p).coins();
        assertTrue(menu.m_6366_(p, ShipyardMenu.BUTTON_SELL));
        assertTrue(p.m_150109_().m_8020_(3).m_41619_());
        assertFalse(p.m_150109_().m_8020_(4).m_41619_());
        assertTrue(FCCapabilities.get(p).coins() > coins);
    }

    /**
     * The shipyard menu is opened only to be closed. Without a large backpack, PouchMenu.open
     * prints no_pouch. With one, the pouch refuses a backpack in slot 0, and after closing with 4
     * items in it the worn backpack's pouch count is 1.
     */
    @Test
    void pouchOpensOnlyOnALargeBackpackAndKeepsBackpacksOut() {
        ServerPlayer p = opening("pouch1", FCBlocks.SHIPYARD.get());
        p.m_6915_();
        String none = Spots.printed(() -> PouchMenu.open(p));
        assertTrue(none.contains("[pouch1] message.velvarix.backpack.no_pouch"), none);

        Backpacks.equip(p, new ItemStack(FCItems.BACKPACK_LARGE.get()));
        PouchMenu.open(p);
        PouchMenu pouch = assertInstanceOf(PouchMenu.class, p.f_36096_);
        assertFalse(pouch.m_38853_(0).m_5857_(new ItemStack(FCItems.BACKPACK_SMALL.get())));
        pouch.m_38853_(0).m_5852_(new ItemStack(Items.f_42398_, 4));
        p.m_6915_();
        assertEquals(1, Backpacks.pouchCount(Backpacks.worn(p)));
    }

    /**
     * With slots 0 to 17 full, a drop with zero pickup delay touching the player is refused with
     * backpack.need; it stays and slot 18 stays empty. After a medium backpack is worn, the 3
     * items go into slot 18 and the drop is removed.
     */
    @Test
    void pickupsGoOnlyIntoTheOpenRows() {
        ServerLevel level = Spots.overworld();
        ServerPlayer p = Spots.standOn("pickup1", level, Spots.floor(level));
        p.m_150109_().m_6211_();
        for (int i = 0; i < 18; i++) p.m_150109_().m_6836_(i, new ItemStack(Items.f_42398_, 64));
        var drop = new net.minecraft.world.entity.item.ItemEntity(level, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                new ItemStack(Items.f_42534_, 3));
        drop.m_32010_(0);
        level.m_7967_(drop);
        String out = Spots.printed(() -> drop.m_6123_(p));
        assertTrue(out.contains("[pickup1] message.velvarix.backpack.need"), out);
        assertFalse(drop.m_213877_());
        assertTrue(p.m_150109_().m_8020_(18).m_41619_());

        Backpacks.equip(p, new ItemStack(FCItems.BACKPACK_MEDIUM.get()));
        drop.m_6123_(p);
        assertTrue(drop.m_213877_());
        assertEquals(3, p.m_150109_().m_8020_(18).m_41613_());
    }

    /**
     * In the overworld, SELL_AT_SEA returns false and the fish stays in cargo. On the open sea it
     * returns true, prints sold_at_sea, empties the slot and adds coins.
     */
    @Test
    void cargoSellsItsFishAtSeaOnly() {
        ServerPlayer p = opening("cargo2", FCBlocks.CARGO_HOLD.get());
        CargoMenu menu = assertInstanceOf(CargoMenu.class, p.f_36096_);
        var progress = FCCapabilities.get(p);
        progress.cargo().setStackInSlot(0, fish());
        assertFalse(menu.m_6366_(p, CargoMenu.SELL_AT_SEA));
        assertTrue(FishStack.isFish(progress.cargo().getStackInSlot(0)));

        ServerLevel sea = Spots.level(com.velvarix.sea.OpenSea.SEA);
        Spots.standOn("cargo2", sea, Spots.floor(sea, new BlockPos(60, 80, -60)));
        // The cargo slot is refilled before the second try so the result does not depend on what
        // the first try left.
        progress.cargo().setStackInSlot(0, fish());
        long coins = progress.coins();
        String out = Spots.printed(() -> assertTrue(menu.m_6366_(p, CargoMenu.SELL_AT_SEA)));
        assertTrue(out.contains("[cargo2] message.velvarix.sold_at_sea"), out);
        assertTrue(progress.cargo().getStackInSlot(0).m_41619_());
        assertTrue(progress.coins() > coins);
    }

    /**
     * A sword is in inventory slot 9 and a book with one enchantment at level 2 is carried. A
     * right-button pickup click on the sword's slot binds the book instead of swapping. The sword
     * stays, it gains that enchantment at level 2, and the carried stack ends empty.
     */
    @Test
    void bookCarriedOntoASwordWithARightClickBindsItInsteadOfSwapping() {
        ServerLevel level = Spots.overworld();
        ServerPlayer p = Spots.standOn("bind1", level, Spots.floor(level));
        p.m_150109_().m_6211_();
        p.m_150109_().m_6836_(9, new ItemStack(Items.f_42383_));
        AbstractContainerMenu menu = p.f_36095_;
        menu.m_142503_(EnchantedBookItem.m_41161_(new EnchantmentInstance(Enchantments.f_44977_, 2)));
        String out = Spots.printed(() -> menu.m_150399_(slot(menu, p, 9), 1, ClickType.PICKUP, p));
        ItemStack sword = p.m_150109_().m_8020_(9);
        assertTrue(sword.m_150930_(Items.f_42383_), "the sword stays in its slot");
        assertEquals(2, EnchantmentHelper.m_44843_(Enchantments.f_44977_, sword));
        assertTrue(menu.m_142621_().m_41619_(), "the book is used up");
        assertTrue(out.contains("[bind1] armory.velvarix.book_applied"), out);
    }
}
