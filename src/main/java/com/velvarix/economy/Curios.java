/*
 * Sells, opens and merges sealed cases. A purchase works only at the market, which is an
 * ocean-dimension location that matches one of the last two sorted locations. It charges the
 * discounted price and hands the box over through the backpack. Opening and merging both roll a
 * prize, deliver it through CaseDelivery, and send the client a 40-item spin strip with the prize
 * at index 34. High tiers are broadcast to all online players through a deferred task. No state is
 * kept between calls beyond the fixed prices and odds tables.
 */
package com.velvarix.economy;

import com.velvarix.Units;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.cosmetic.PetType;
import com.velvarix.data.VelvaRixData;
import com.velvarix.feed.FeedKind;
import com.velvarix.fish.Rarity;
import com.velvarix.inventory.Backpacks;
import com.velvarix.item.CaseItem;
import com.velvarix.item.PetTokenItem;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.LocationManager;
import com.velvarix.location.Shards;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CCaseSpin;
import com.velvarix.net.s2c.S2CCurio;
import com.velvarix.registry.FCItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Sealed cases: buying them at the Market, opening odds, delivery, the broadcast and
 * merging pet tokens.
 *
 * <p>The Market is not an item: it is the last two locations in sorted order, reached
 * in the ocean dimension.
 */
public final class Curios {

    /** Coin prices of the sealed cases. */
    public static final long PET_CASE = 18_750L;
    public static final long SCROLL_CASE = 15_000L;

    /** Tokens of one rarity that merge into one of the next. */
    public static final int MERGE = 5;

    /** Pet-token odds, indexed by rarity ordinal. */
    private static final float[] PET_ODDS = {0.55F, 0.28F, 0.12F, 0.04F, 0.009F, 0.001F};

    /** Talent-scroll awards and their odds; the last is the epic stack. */
    private static final int[] SCROLLS = {3, 5, 8, 10, 10};
    /**
     * Indexes line up with SCROLLS and sum to 1.0, as PET_ODDS does. Indexes 3 and 4 both award 10
     * scrolls, but only index 4 is the epic kind.
     */
    private static final float[] SCROLL_ODDS = {0.45F, 0.30F, 0.15F, 0.08F, 0.02F};

    private Curios() {
    }

    /// The market

    /** The last two locations in sorted order, or all of them if there are fewer. */
    public static List<FishingLocation> markets() {
        // With five sorted locations, subList(3, 5) returns the fourth and fifth as a view of this
        // list.
        List<FishingLocation> all = VelvaRixData.sortedLocations();
        return all.size() <= 2 ? all : all.subList(all.size() - 2, all.size());
    }

    /**
     * Whether the player is at the market: in the ocean dimension, at one of the market
     * locations or a shard of one.
     */
    public static boolean atMarket(ServerPlayer player) {
        // The dimension is checked first, so location lookup only happens in the ocean.
        if (!player.m_9236_().m_46472_().equals(LocationManager.OCEAN)) {
            return false;
        }
        FishingLocation here = LocationManager.locationAt(player.m_9236_(), player.m_20183_());
        // The found id is reduced with Shards.base before comparing, so standing on a shard of a
        // market location also counts.
        return here != null && markets().stream().anyMatch(
                loc -> loc.id().equals(Shards.base(here.id())));
    }

    /** Syncs the market's state and prices to the player's client. */
    public static void sendState(ServerPlayer player) {
        List<String> places = new ArrayList<>();
        for (FishingLocation loc : markets()) {
            places.add(loc.nameKey());
        }
        // The prices sent are the base prices; the beta discount is applied only when buying.
        FCNetwork.toPlayer(player, new S2CCurio(atMarket(player), places,
                PET_CASE, SCROLL_CASE, MERGE));
    }

    /** Sells the player a sealed case, handed over through the backpack. */
    public static void buy(ServerPlayer player, CaseItem.Kind kind) {
        if (!atMarket(player)) {
            player.m_5661_(Component.m_237115_("curio.velvarix.not_here")
                    .m_130940_(ChatFormatting.RED), true);
            // A refused purchase resyncs state so a client that thought it was at the market is
            // corrected.
            sendState(player);
            return;
        }
        PlayerProgress progress = FCCapabilities.get(player);
        // With the 25% beta discount, a pet case costs 18,750 - 18,750*25/100 = 18,750 - 4,687 =
        // 14,063 coins.
        long price = Discount.price(progress,
                kind == CaseItem.Kind.PETS ? PET_CASE : SCROLL_CASE);
        // Only when the spend succeeds is progress synced and the box given.
        if (!progress.spendCoins(price)) {
            player.m_5661_(Component.m_237110_("curio.velvarix.no_coins",
                    Units.grouped(price)).m_130940_(ChatFormatting.RED), true);
            return;
        }
        FCCapabilities.sync(player, progress);
        ItemStack box = new ItemStack(kind == CaseItem.Kind.PETS
                ? FCItems.PET_CASE.get() : FCItems.SCROLL_CASE.get());
        Backpacks.give(player, box);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11749_,
                SoundSource.PLAYERS, 0.6F, 1.3F);
        player.m_5661_(Component.m_237110_("curio.velvarix.bought",
                box.m_41786_()).m_130940_(ChatFormatting.GREEN), true);
    }

    private static Rarity petRarity(RandomSource rng) {
        // The roll is in [0, 1) and each tier's odds are subtracted until it goes negative. For
        // example, 0.90 - 0.55 - 0.28 - 0.12 = -0.05 selects ordinal 2. If float rounding leaves
        // the roll non-negative, the result falls back to COMMON.
        float roll = rng.m_188501_();
        Rarity[] rarities = Rarity.values();
        for (int i = 0; i < PET_ODDS.length && i < rarities.length; i++) {
            roll -= PET_ODDS[i];
            if (roll < 0) {
                return rarities[i];
            }
        }
        return Rarity.COMMON;
    }

    private static PetType petOf(Rarity rarity, RandomSource rng) {
        List<PetType> pool = new ArrayList<>();
        for (PetType pet : PetType.values()) {
            if (pet.rarity() == rarity) {
                pool.add(pet);
            }
        }
        // A tier with no pets rolls the nearest lower one that has.
        int tier = rarity.ordinal();
        // Walks down one ordinal at a time. If even tier 0 has no pets, GULL is returned.
        while (pool.isEmpty() && tier > 0) {
            tier--;
            for (PetType pet : PetType.values()) {
                if (pet.rarity().ordinal() == tier) {
                    pool.add(pet);
                }
            }
        }
        return pool.isEmpty() ? PetType.GULL
                : pool.get(rng.m_188503_(pool.size()));
    }

    /**
     * Opens a sealed case: rolls the prize, delivers it through {@link CaseDelivery} and
     * hands the client the spin.
     */
    public static boolean open(ServerPlayer player, CaseItem.Kind kind) {

        RandomSource rng = player.m_217043_();
        List<ItemStack> strip = new ArrayList<>();
        ItemStack prize;
        Component label;
        boolean loud;

        if (kind == CaseItem.Kind.PETS) {
            // The 40 filler entries are rolled independently with the same odds and are only shown
            // in the spin.
            for (int i = 0; i < 40; i++) {
                strip.add(PetTokenItem.of(petOf(petRarity(rng), rng)));
            }
            // The prize is a separate roll from the strip, and its copy is the stack actually
            // delivered.
            PetType won = petOf(petRarity(rng), rng);
            prize = PetTokenItem.of(won);
            CaseDelivery.item(player, prize.m_41777_());
            label = Component.m_237110_("curio.velvarix.won_pet",
                    Component.m_237115_(won.translationKey())
                            .m_130948_(won.rarity().color()));
            // Only EPIC and higher pets trigger the server-wide broadcast.
            loud = won.rarity().ordinal() >= Rarity.EPIC.ordinal();
        } else {
            for (int i = 0; i < 40; i++) {
                strip.add(scrollIcon(rollScrolls(rng)));
            }
            int tier = rollScrolls(rng);
            prize = scrollIcon(tier);
            // The last (epic) tier passes 3 as the second argument and every other tier passes -1.
            CaseDelivery.scrolls(player, SCROLLS[tier], tier == SCROLLS.length - 1 ? 3 : -1);
            label = Component.m_237110_(tier == SCROLLS.length - 1
                    ? "curio.velvarix.won_scrolls_epic" : "curio.velvarix.won_scrolls",
                    SCROLLS[tier], SCROLLS[tier]);
            // Indexes 3 and 4 are loud, which is 10% of openings combined.
            loud = tier >= SCROLLS.length - 2;
        }

        // The strip entry at 34 is overwritten with a copy of the prize, so the client's spin
        // lands on what was actually delivered.
        int winnerIndex = 34;
        strip.set(winnerIndex, prize.m_41777_());
        // The spin type is the case kind's ordinal; merge sends 2 instead.
        FCNetwork.toPlayer(player, new S2CCaseSpin(kind.ordinal(), strip, winnerIndex, label));

        player.m_9236_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_11749_, SoundSource.PLAYERS, 0.8F, 1.0F);
        if (loud) {
            announce(player, label);
        }
        return true;
    }

    /** Rolls an index into {@link #SCROLLS} by {@link #SCROLL_ODDS}. */
    private static int rollScrolls(RandomSource rng) {
        // Same subtraction scheme as petRarity. The fallback is index 0, the 3-scroll award.
        float roll = rng.m_188501_();
        for (int i = 0; i < SCROLL_ODDS.length; i++) {
            roll -= SCROLL_ODDS[i];
            if (roll < 0) {
                return i;
            }
        }
        return 0;
    }

    private static ItemStack scrollIcon(int tier) {
        // The stack count is the awarded scroll amount, and only the last tier uses the epic
        // scroll item.
        ItemStack paper = new ItemStack(tier == SCROLLS.length - 1
                ? FCItems.TALENT_SCROLL_EPIC.get() : FCItems.TALENT_SCROLL.get(), SCROLLS[tier]);
        // The name is non-italic and coloured by tier: indexes 3 and 4 share one colour, index 2
        // has another, and 0 and 1 the third.
        paper.m_41714_(
                Component.m_237110_(tier == SCROLLS.length - 1
                                ? "curio.velvarix.scrolls_epic" : "curio.velvarix.scrolls",
                        SCROLLS[tier])
                        .m_130938_(s -> s.m_131155_(false)
                                .m_178520_(tier >= 3 ? 0xE58CFF : tier >= 2 ? 0x5FA8FF : 0xE8E0C8)));
        return paper;
    }

    private static void announce(ServerPlayer player, Component label) {
        Component line = Component.m_237110_("curio.velvarix.broadcast",
                Component.m_237113_(player.m_36316_().getName())
                        .m_130938_(s -> s.m_178520_(0x6FD0DD)), label);
        // The server is captured now because the broadcast runs later through CaseDelivery.later.
        MinecraftServer server = player.f_8924_;
        CaseDelivery.later(() -> {
            // The online players are looked up when the broadcast fires.
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                FeedKind.CRATE.send(p, line);
            }
        });
    }

    /** Collapses {@link #MERGE} pet tokens of a tier into one token of the next tier. */
    public static void merge(ServerPlayer player, Rarity rarity) {
        if (rarity.ordinal() >= Rarity.values().length - 1) {
            return; // the top tier has nowhere to go
        }
        Inventory inv = player.m_150109_();
        // The first pass totals matching tokens across all slots, so two slots holding 2 and 3
        // tokens together satisfy MERGE.
        int have = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            PetType pet = PetTokenItem.pet(inv.m_8020_(i));
            if (pet != null && pet.rarity() == rarity) {
                have += inv.m_8020_(i).m_41613_();
            }
        }
        if (have < MERGE) {
            player.m_5661_(Component.m_237110_("curio.velvarix.merge_need",
                    MERGE, Component.m_237115_(rarity.translationKey()))
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        int left = MERGE;
        // The second pass shrinks stacks in slot order until five are removed. The count above
        // guarantees enough, since nothing changes the inventory in between.
        for (int i = 0; i < inv.m_6643_() && left > 0; i++) {
            ItemStack stack = inv.m_8020_(i);
            PetType pet = PetTokenItem.pet(stack);
            if (pet != null && pet.rarity() == rarity) {
                int take = Math.min(left, stack.m_41613_());
                stack.m_41774_(take);
                left -= take;
            }
        }
        // Safe, because the guard above rejects the last ordinal.
        Rarity next = Rarity.values()[rarity.ordinal() + 1];
        RandomSource rng = player.m_217043_();
        PetType won = petOf(next, rng);
        ItemStack prize = PetTokenItem.of(won);
        CaseDelivery.item(player, prize.m_41777_());
        List<ItemStack> strip = new ArrayList<>();
        // Filler entries come only from the next tier, since a merge has no rarity roll.
        for (int i = 0; i < 40; i++) {
            strip.add(PetTokenItem.of(petOf(next, rng)));
        }
        int at = 34;
        strip.set(at, prize.m_41777_());
        Component label = Component.m_237110_("curio.velvarix.merged",
                Component.m_237115_(won.translationKey()).m_130948_(won.rarity().color()));
        FCNetwork.toPlayer(player, new S2CCaseSpin(2, strip, at, label));
        // Pushes the shrunk stacks to the client's inventory view.
        player.f_36095_.m_38946_();
        // Merges announce only from LEGENDARY upward, which is stricter than the EPIC threshold
        // for case openings.
        if (next.ordinal() >= Rarity.LEGENDARY.ordinal()) {
            announce(player, label);
        }
    }

}
