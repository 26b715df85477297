/*
 * Exercises the mod's usable items against a shared test server. Most tests start from holding,
 * which gives a fresh player on a stone floor with an empty inventory and the item in hand. The
 * test then uses the item in the air or on a block. It checks what Spots.printed captured, the
 * changed blocks, the player's state and how much of the stack is left. Printed output is matched
 * on translation keys prefixed with the player's name in brackets. Each test uses its own player
 * name, and Spots.leave runs after every test.
 */
package com.velvarix.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvarix.TestServer;
import com.velvarix.block.DecorBlock;
import com.velvarix.block.Spots;
import com.velvarix.block.TrapBlock;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.cosmetic.PetType;
import com.velvarix.economy.BoostType;
import com.velvarix.economy.Boosts;
import com.velvarix.entity.tide.TidespawnEntity;
import com.velvarix.fishing.Groundbait;
import com.velvarix.inventory.Backpacks;
import com.velvarix.location.Holograms;
import com.velvarix.registry.FCBlocks;
import com.velvarix.registry.FCItems;
import com.velvarix.tackle.Sharpening;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ForgeMod;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ItemsTest {

    /**
     * Runs once before any test, so the shared server is in place before items, levels and players
     * are created.
     */
    @org.junit.jupiter.api.BeforeAll
    static void start() {
        TestServer.server();
    }

    /**
     * JUnit runs this after every test, whether it passed or failed, so whatever Spots.leave
     * resets is reset before the next test.
     */
    @AfterEach
    void leave() {
        Spots.leave();
    }

    /**
     * Adds up the amounts in every non-empty inventory slot the predicate accepts, not the number
     * of slots. For example, slots holding 3 and 1 of a match give 4, and no match gives 0.
     */
    static int count(ServerPlayer p, Predicate<ItemStack> what) {
        int n = 0;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            ItemStack s = p.m_150109_().m_8020_(i);
            if (!s.m_41619_() && what.test(s)) n += s.m_41613_();
        }
        return n;
    }

    /** A fresh player on a stone floor in the overworld, holding the stack, inventory otherwise empty. */
    static ServerPlayer holding(String name, ItemStack stack) {
        ServerLevel level = Spots.overworld();
        ServerPlayer p = Spots.standOn(name, level, Spots.floor(level));
        // The inventory is cleared before the stack is put in hand, so counts and emptiness checks
        // see only that one stack.
        p.m_150109_().m_6211_();
        Spots.hold(p, stack);
        return p;
    }

    /**
     * The block directly under the player, which is the floor it stands on. Tests offset it to
     * click floor blocks beside the player.
     */
    static BlockPos below(ServerPlayer p) {
        return p.m_20183_().m_7495_();
    }

    /**
     * Slot 20 is locked until a backpack is worn. The small backpack unlocks it but leaves slot 30
     * locked. Using the backpack from the hand moves it off the hand, leaving it empty.
     */
    @Test
    void backpackIsWornAndOpensItsRows() {
        ServerPlayer p = holding("pack1", new ItemStack(FCItems.BACKPACK_SMALL.get()));
        assertTrue(Backpacks.locked(p, 20));
        Spots.useItem(p);
        assertEquals(BackpackItem.Size.SMALL, Backpacks.size(p));
        assertTrue(p.m_21205_().m_41619_());
        assertFalse(Backpacks.locked(p, 20));
        assertTrue(Backpacks.locked(p, 30));
    }

    @Test
    void charmStartsItsBoostAndIsUsedUp() {
        // bite speed: no hourly harbour event grants it (luck and value come with RUNNING_TIDE and MARKET_DAY)
        ServerPlayer p = holding("charm1", new ItemStack(FCItems.BOOSTS.get(BoostType.BITE_SPEED).get(), 2));
        // The bonus is read first and later compared with greater-than, so the check holds even if
        // some bite-speed bonus already exists. Two charms are held so one can be seen left over.
        float before = Boosts.bonus(p.m_20148_(), BoostType.BITE_SPEED);
        String out = Spots.printed(() -> Spots.useItem(p));
        assertTrue(out.contains("[charm1] message.velvarix.boost_started"), out);
        assertTrue(Boosts.bonus(p.m_20148_(), BoostType.BITE_SPEED) > before);
        assertEquals(1, p.m_21205_().m_41613_());
    }

    @Test
    void caseIsUsedUpWhenOpened() {
        // Two cases are held, and cases are counted over the whole inventory, so the check shows
        // exactly one was consumed whatever else opening it adds.
        ServerPlayer p = holding("case1", new ItemStack(FCItems.PET_CASE.get(), 2));
        Spots.useItem(p);
        assertEquals(1, count(p, s -> s.m_150930_(FCItems.PET_CASE.get())));
    }

    @Test
    void decorIsBuiltOverTimeOnTheBuildersOwnIsland() {
        // The first click is on the floor beside the player in the overworld, not on the player's
        // island. Even after waiting one tick past DecorBuilds.TICKS, build_only_home is printed
        // and the item is still held.
        ServerPlayer p = holding("decoritem1", new ItemStack(FCItems.DECOR_ITEMS.get(DecorBlock.Kind.ANCHOR).get()));
        String outside = Spots.printed(() -> {
            Spots.use(p, below(p).m_122030_(1));
            TestServer.tick(com.velvarix.island.DecorBuilds.TICKS + 1);
        });
        assertTrue(outside.contains("[decoritem1] message.velvarix.build_only_home"), outside);
        assertEquals(1, p.m_21205_().m_41613_());

        // The target cell on the player's own island level gets a solid block under it and air in
        // it, so the build has support and free space no matter what the island had there.
        ServerLevel islands = Spots.home(p);
        BlockPos target = p.m_20183_().m_122030_(2).m_6630_(3);
        islands.m_46597_(target.m_7495_(), Blocks.f_50069_.m_49966_());
        islands.m_46597_(target, Blocks.f_50016_.m_49966_());
        Spots.use(p, target.m_7495_());
        // Right after the click the target is still empty. The decor block only stands there once
        // DecorBuilds.TICKS have passed, and by then the held item is used up.
        assertTrue(islands.m_8055_(target).m_60795_());
        TestServer.tick(com.velvarix.island.DecorBuilds.TICKS + 1);
        assertTrue(islands.m_8055_(target).m_60734_() instanceof DecorBlock);
        assertTrue(p.m_21205_().m_41619_());
    }

    /**
     * The drink is consumed through the stack directly rather than through Spots.useItem. The
     * stack it returns is what stays behind, and it must be the empty bottle, alongside two
     * effects on the player.
     */
    @Test
    void drinkGivesItsDosesNauseaAndTheBottle() {
        ServerPlayer p = holding("drink1", new ItemStack(FCItems.RUM.get()));
        ItemStack left = p.m_21205_().m_41671_(p.m_9236_(), p);
        assertTrue(p.m_21023_(MobEffects.f_19621_));
        assertTrue(p.m_21023_(MobEffects.f_19604_));
        assertTrue(left.m_150930_(Items.f_42590_));
    }

    @Test
    void groundbaitWantsWaterInSightAndBaitsIt() {
        ServerPlayer p = holding("bait1", new ItemStack(FCItems.GROUNDBAIT.get(), 2));
        // The pitch is set to 90 so the use looks straight down at the dry floor. It is refused
        // with bait_needs_water and both baits stay.
        p.m_146926_(90f);
        String dry = Spots.printed(() -> Spots.useItem(p));
        assertTrue(dry.contains("[bait1] message.velvarix.bait_needs_water"), dry);
        assertEquals(2, p.m_21205_().m_41613_());

        // Offset 0 makes the floor block under the player itself the water cell. It gets a solid
        // block beneath it, and the player is moved two blocks above its centre so the look line
        // meets the water.
        BlockPos water = below(p).m_122030_(0);
        ServerLevel level = p.m_284548_();
        level.m_46597_(water, Blocks.f_49990_.m_49966_());
        level.m_46597_(water.m_7495_(), Blocks.f_50069_.m_49966_());
        p.m_6021_(water.m_123341_() + 0.5, water.m_123342_() + 2, water.m_123343_() + 0.5);
        // The cooldown is set to zero so that any cooldown left by the first, refused use cannot
        // swallow the second use.
        p.m_36335_().m_41524_(FCItems.GROUNDBAIT.get(), 0);
        Spots.useItem(p);
        // The bait is looked up by the exact water position, so success means that block was
        // baited, and one of the two baits is spent.
        assertNotNull(Groundbait.get(level).at(level, water));
        assertEquals(1, p.m_21205_().m_41613_());
    }

    /**
     * Three uses are made: on dry land, underwater without gear, and underwater wearing the diving
     * mask. Only the last one starts drawing the harpoon.
     */
    @Test
    void harpoonDrawsOnlyUnderwaterInASuit() {
        ServerPlayer p = holding("harpoon1", new ItemStack(FCItems.HARPOON.get()));
        Spots.useItem(p);
        assertFalse(p.m_6117_());

        ServerLevel level = p.m_284548_();
        BlockPos feet = p.m_20183_();
        level.m_46597_(feet, Blocks.f_49990_.m_49966_());
        level.m_46597_(feet.m_7494_(), Blocks.f_49990_.m_49966_());
        // Water is placed at the feet and head cells, and one tick passes before the second use so
        // the player is seen as under water.
        TestServer.tick(1);
        Spots.useItem(p);
        assertFalse(p.m_6117_(), "no suit");
        p.m_8061_(EquipmentSlot.HEAD, new ItemStack(FCItems.DIVING_MASK.get()));
        Spots.useItem(p);
        assertTrue(p.m_6117_());
    }

    /**
     * The expected speed is 1 plus the DEEP set's swim bonus divided by its number of parts, so
     * one worn piece adds one share. For example, a swim of 0.4 over 4 parts gives 1.1. A tick
     * passes first so the worn chest piece takes effect.
     */
    @Test
    void diveSuitRaisesSwimSpeed() {
        ServerPlayer p = holding("swim1", ItemStack.f_41583_);
        assertEquals(1.0, p.m_21133_(ForgeMod.SWIM_SPEED.get()));
        p.m_8061_(EquipmentSlot.CHEST, new ItemStack(FCItems.DIVE_SUITS.get("deep_chestplate").get()));
        TestServer.tick(1);
        assertEquals(1.0 + DiveSuit.DEEP.swim() / DiveSuit.DEEP.parts(), p.m_21133_(ForgeMod.SWIM_SPEED.get()), 1e-6);
    }

    /**
     * The first click on plain floor two blocks away prints auger_needs_ice. That same block is
     * then made ice with water below it, and the second click turns it into water.
     */
    @Test
    void augerCutsIceOverWaterOnly() {
        ServerPlayer p = holding("auger1", new ItemStack(FCItems.ICE_AUGER.get()));
        ServerLevel level = p.m_284548_();
        BlockPos ice = below(p).m_122030_(2);
        String stone = Spots.printed(() -> Spots.use(p, ice));
        assertTrue(stone.contains("[auger1] message.velvarix.auger_needs_ice"), stone);

        level.m_46597_(ice, Blocks.f_50126_.m_49966_());
        level.m_46597_(ice.m_7495_(), Blocks.f_49990_.m_49966_());
        Spots.use(p, ice);
        assertTrue(level.m_8055_(ice).m_60713_(Blocks.f_49990_));
    }

    /**
     * The hologram placer, the NPC wand and the island cleanser each refuse a non-operator with
     * their own no_rights key; the cleanser's key is npcmover's. The hologram count is unchanged
     * after all three.
     */
    @Test
    void operatorToolsRefuseOthersAndWorkForOperators() {
        ServerPlayer p = holding("optool1", new ItemStack(FCItems.HOLOGRAM_TEXT.get()));
        Holograms holograms = Holograms.get(TestServer.server());
        int before = holograms.all().size();
        String refused = Spots.printed(() -> Spots.use(p, below(p)));
        assertTrue(refused.contains("[optool1] holoplacer.velvarix.no_rights"), refused);
        Spots.hold(p, new ItemStack(FCItems.NPC_WAND.get()));
        String wand = Spots.printed(() -> Spots.use(p, below(p)));
        assertTrue(wand.contains("[optool1] npc.velvarix.no_rights"), wand);
        Spots.hold(p, new ItemStack(FCItems.ISLAND_CLEANSER.get()));
        String cleanser = Spots.printed(() -> Spots.useItem(p));
        assertTrue(cleanser.contains("[optool1] npcmover.velvarix.no_rights"), cleanser);
        assertEquals(before, holograms.all().size());

        // Once the player is an operator, one placer click adds exactly one hologram.
        Spots.op(p);
        Spots.hold(p, new ItemStack(FCItems.HOLOGRAM_TEXT.get()));
        Spots.use(p, below(p));
        assertEquals(before + 1, holograms.all().size());

        TidespawnEntity mob = Spots.tidespawn(p, 3);
        // The cooldown is cleared because the cleanser's earlier refused use may have started one.
        // The tidespawn spawned three blocks away must then be removed.
        p.m_36335_().m_41524_(FCItems.ISLAND_CLEANSER.get(), 0);
        Spots.hold(p, new ItemStack(FCItems.ISLAND_CLEANSER.get()));
        Spots.useItem(p);
        assertTrue(mob.m_213877_());
    }

    /**
     * With no suit worn, the use leaves the tank in hand. With a diving suit in the chest slot,
     * Tanks.installed shows the tank inside that suit and the hand is empty.
     */
    @Test
    void oxygenTankGoesIntoTheWornSuit() {
        ServerPlayer p = holding("tank3", new ItemStack(FCItems.OXYGEN_TANK.get()));
        Spots.useItem(p);
        assertFalse(p.m_21205_().m_41619_());
        ItemStack suit = new ItemStack(FCItems.DIVING_SUIT.get());
        p.m_8061_(EquipmentSlot.CHEST, suit);
        Spots.useItem(p);
        assertTrue(Tanks.installed(p.m_6844_(EquipmentSlot.CHEST)).m_150930_(FCItems.OXYGEN_TANK.get()));
        assertTrue(p.m_21205_().m_41619_());
    }

    /**
     * Any pet type serves, so the first one is used. Of the two tokens, the first grants the pet
     * and is consumed. The second prints pet_token.owned and is kept.
     */
    @Test
    void petTokenGrantsItsPetOnce() {
        PetType pet = PetType.values()[0];
        ItemStack two = PetTokenItem.of(pet);
        two.m_41764_(2);
        ServerPlayer p = holding("pet1", two);
        Spots.useItem(p);
        assertTrue(FCCapabilities.get(p).hasPet(pet));
        assertEquals(1, p.m_21205_().m_41613_());
        String again = Spots.printed(() -> Spots.useItem(p));
        assertTrue(again.contains("[pet1] item.velvarix.pet_token.owned"), again);
        assertEquals(1, p.m_21205_().m_41613_());
    }

    @Test
    void passVoucherGrantsThePass() {
        // The pass is checked inactive first, so the later check shows the voucher is what turned
        // it on.
        ServerPlayer p = holding("voucher1", PassVoucherItem.of(false, 3));
        assertFalse(com.velvarix.premium.FishPass.active(p.m_20148_()));
        String out = Spots.printed(() -> Spots.useItem(p));
        assertTrue(out.contains("[voucher1] message.velvarix.fishpass_bought"), out);
        assertTrue(com.velvarix.premium.FishPass.active(p.m_20148_()));
        assertTrue(p.m_21205_().m_41619_());
    }

    /**
     * The second use comes right away, while the cooldown set by the first is still running, so no
     * reveal is printed.
     */
    @Test
    void spyglassRevealGoesOnCooldown() {
        ServerPlayer p = holding("spy1", new ItemStack(FCItems.TIDE_SPYGLASS.get()));
        String out = Spots.printed(() -> Spots.useItem(p));
        assertTrue(out.contains("[spy1] item.velvarix.tide_spyglass.reveal"), out);
        assertTrue(p.m_36335_().m_41519_(FCItems.TIDE_SPYGLASS.get()));
        String again = Spots.printed(() -> Spots.useItem(p));
        assertFalse(again.contains("tide_spyglass.reveal"), again);
    }

    /**
     * A water column of the top cell and two below sits on a solid block, and the player is above
     * it looking down. The pot must end up in the lowest water cell, waterlogged, and the top cell
     * must still be water.
     */
    @Test
    void trapItemSinksToTheBottomOfTheWater() {
        ServerPlayer p = holding("sink1", new ItemStack(FCItems.CRAB_POT_ITEM.get()));
        ServerLevel level = p.m_284548_();
        BlockPos top = below(p).m_122030_(0);
        for (int d = 0; d < 3; d++) level.m_46597_(top.m_6625_(d), Blocks.f_49990_.m_49966_());
        level.m_46597_(top.m_6625_(3), Blocks.f_50069_.m_49966_());
        p.m_6021_(top.m_123341_() + 0.5, top.m_123342_() + 2, top.m_123343_() + 0.5);
        p.m_146926_(90f);
        Spots.useItem(p);
        BlockState bottom = level.m_8055_(top.m_6625_(2));
        assertTrue(bottom.m_60713_(FCBlocks.CRAB_POT.get()), bottom.toString());
        assertTrue(bottom.m_61143_(TrapBlock.WATERLOGGED));
        assertTrue(level.m_8055_(top).m_60713_(Blocks.f_49990_));
    }

    /**
     * Coins must rise, at least one abyssal essence must appear, and no treasure may be left
     * anywhere in the inventory.
     */
    @Test
    void treasurePaysCoinsAndEssence() {
        ServerPlayer p = holding("treasure1", new ItemStack(FCItems.SUNKEN_TREASURE.get()));
        long coins = FCCapabilities.get(p).coins();
        Spots.useItem(p);
        assertTrue(FCCapabilities.get(p).coins() > coins);
        assertTrue(count(p, s -> s.m_150930_(FCItems.ABYSSAL_ESSENCE.get())) >= 1);
        assertEquals(0, count(p, s -> s.m_150930_(FCItems.SUNKEN_TREASURE.get())));
    }

    /**
     * A map made with a sea spot and the target 10, 20 prints pinned. A plain map item with no
     * target prints nothing of the kind.
     */
    @Test
    void treasureMapPinsOnlyWhenItHasATarget() {
        ServerPlayer p = holding("map1", TreasureMapItem.make(com.velvarix.sea.SeaSpot.GALLOWS, 10, 20, "north"));
        String out = Spots.printed(() -> Spots.useItem(p));
        assertTrue(out.contains("[map1] item.velvarix.treasure_map.pinned"), out);
        Spots.hold(p, new ItemStack(FCItems.TREASURE_MAP.get()));
        String blank = Spots.printed(() -> Spots.useItem(p));
        assertFalse(blank.contains("treasure_map.pinned"), blank);
    }

    /**
     * Coins are zeroed by adding their negative, so the first use prints sharpen_need_coins and
     * keeps all five stones.
     */
    @Test
    void whetstoneSharpensForItsFeeAndRefusesWithoutCoins() {
        ServerPlayer p = holding("whet1", new ItemStack(FCItems.WHETSTONE.get(), 5));
        ItemStack rod = new ItemStack(FCItems.ROD_DRIFTWOOD.get());
        p.m_21008_(InteractionHand.OFF_HAND, rod);
        var progress = FCCapabilities.get(p);
        progress.addCoins(-progress.coins());
        String poor = Spots.printed(() -> Spots.useItem(p));
        assertTrue(poor.contains("[whet1] message.velvarix.sharpen_need_coins"), poor);
        assertEquals(5, p.m_21205_().m_41613_());

        // The player then gets exactly the level 0 cost plus 10. After one use the off-hand rod is
        // at level 1, one stone is spent and 10 coins remain; with a cost of 50, 60 is given and
        // 10 left.
        long cost = Sharpening.coinCost(0);
        progress.addCoins(cost + 10);
        Spots.useItem(p);
        assertEquals(1, Sharpening.level(p.m_21206_()));
        assertEquals(4, p.m_21205_().m_41613_());
        assertEquals(10, progress.coins());
    }

    /**
     * The overworld floor is not the harbour, so placement is refused with only_harbour and the
     * chest stays in hand.
     */
    @Test
    void crateChestPlacesOnlyAtTheHarbour() {
        ServerPlayer p = holding("crate1", new ItemStack(FCItems.CRATE_CHEST.get()));
        String out = Spots.printed(() -> Spots.use(p, below(p).m_122030_(1)));
        assertTrue(out.contains("[crate1] cratezone.velvarix.only_harbour"), out);
        assertEquals(1, p.m_21205_().m_41613_());
    }

    /**
     * A non-operator is refused with no_rights when using the mover on the mob. For an operator,
     * the held item's check on its own stack is true while the mob is carried and false once it is
     * set down.
     */
    @Test
    void npcMoverPicksAMobAndSetsItDownWhereClicked() {
        ServerPlayer p = holding("mover1", new ItemStack(FCItems.NPC_MOVER.get()));
        TidespawnEntity mob = Spots.tidespawn(p, 2);
        String refused = Spots.printed(() -> p.m_36157_(mob, InteractionHand.MAIN_HAND));
        assertTrue(refused.contains("[mover1] npcmover.velvarix.no_rights"), refused);

        Spots.op(p);
        p.m_36157_(mob, InteractionHand.MAIN_HAND);
        assertTrue(p.m_21205_().m_41720_().m_5812_(p.m_21205_()));
        BlockPos clicked = below(p).m_122025_(2);
        Spots.use(p, clicked);
        // The mob is put one block above the clicked floor block, two blocks from the player.
        assertEquals(clicked.m_7494_(), mob.m_20183_());
        assertFalse(p.m_21205_().m_41720_().m_5812_(p.m_21205_()));
    }

    /**
     * A sneaking use prints fish_next with the arguments 2 and 8. A non-operator click is refused
     * with the npcmover key, and an operator away from spawn is refused with harbour_only.
     */
    @Test
    void huntPlacerStepsOnSneakAndPlacesOnlyForOperatorsAtSpawn() {
        ServerPlayer p = holding("placer1", new ItemStack(FCItems.HUNT_FISH_PLACER.get()));
        p.m_20260_(true);
        String next = Spots.printed(() -> Spots.useItem(p));
        p.m_20260_(false);
        assertTrue(next.contains("[placer1] placer.velvarix.fish_next[2, 8]"), next);
        String refused = Spots.printed(() -> Spots.use(p, below(p)));
        assertTrue(refused.contains("[placer1] npcmover.velvarix.no_rights"), refused);

        Spots.op(p);
        String away = Spots.printed(() -> Spots.use(p, below(p)));
        assertTrue(away.contains("[placer1] placer.velvarix.harbour_only"), away);
        // At the spawn zone, the floor is found from (-20, 90, 20) and the player is moved there.
        // The click stores hunt spot 1 one block above that floor.
        ServerLevel spawn = com.velvarix.location.SpawnZone.level(TestServer.server());
        BlockPos floor = Spots.floor(spawn, new BlockPos(-20, 90, 20));
        Spots.standOn("placer1", spawn, floor);
        Spots.use(p, floor);
        assertEquals(floor.m_7494_(), com.velvarix.location.SpawnHunt.spot(spawn, 1));
    }

    /**
     * With no rod in the off hand, the line prints no_rod_to_rig. With a driftwood rod there, the
     * line is rigged onto it and one of the two lines is spent.
     */
    @Test
    void tackleIsFittedToTheRodAtHand() {
        var line = com.velvarix.tackle.LineType.MONOFILAMENT;
        ServerPlayer p = holding("tackle1", new ItemStack(FCItems.LINES.get(line).get(), 2));
        String none = Spots.printed(() -> Spots.useItem(p));
        assertTrue(none.contains("[tackle1] message.velvarix.no_rod_to_rig"), none);
        p.m_21008_(InteractionHand.OFF_HAND, new ItemStack(FCItems.ROD_DRIFTWOOD.get()));
        Spots.useItem(p);
        assertEquals(line, com.velvarix.tackle.Rig.line(p.m_21206_()));
        assertEquals(1, p.m_21205_().m_41613_());
    }

    /**
     * On the open sea, a map targeting 42, 40 sits in inventory slot 5 rather than in hand. A
     * click three blocks off along two axes digs nothing and keeps the map. The click at the other
     * offset consumes that map and pays coins.
     */
    @Test
    void trowelDigsOnlyAtItsMapsSpotOnTheSea() {
        ServerLevel sea = Spots.level(com.velvarix.sea.OpenSea.SEA);
        BlockPos floor = Spots.floor(sea, new BlockPos(40, 80, 40));
        ServerPlayer p = Spots.standOn("trowel1", sea, floor);
        p.m_150109_().m_6211_();
        Spots.hold(p, new ItemStack(FCItems.DRIFTWOOD_TROWEL.get()));
        p.m_150109_().m_6836_(5, TreasureMapItem.make(com.velvarix.sea.SeaSpot.GALLOWS, 42, 40, "east"));
        String nothing = Spots.printed(() -> Spots.use(p, floor.m_122025_(3).m_122020_(3)));
        assertTrue(nothing.contains("[trowel1] expedition.velvarix.dig.nothing"), nothing);
        // Maps are told apart by their target compared as int arrays, so only the map aimed at 42,
        // 40 is counted.
        Predicate<ItemStack> thisMap = s -> java.util.Arrays.equals(TreasureMapItem.target(s), new int[] {42, 40});
        assertEquals(1, count(p, thisMap));

        long coins = FCCapabilities.get(p).coins();
        Spots.use(p, floor.m_122030_(2));
        assertEquals(0, count(p, thisMap));
        assertTrue(FCCapabilities.get(p).coins() > coins);
    }
}
