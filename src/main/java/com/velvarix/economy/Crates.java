/*
 * Runs crate openings on the server: payment, a weighted roll over the crate's slots, granting the
 * rolled slot by its kind, and telling players about the result. open calls pay first and reveal
 * only if payment succeeded. reveal rolls, grants and syncs through award, broadcasts the prize
 * label and then sends the opener a hint about where the prize went. icon and describe build what
 * the reel shows for a slot without granting anything, and audit compares each crate's expected
 * return with its price. Voucher bookkeeping keeps a static map of vouchers used while the player
 * was offline, which voucherUsed fills and settleVoucher drains, and RANDOM is shared by every
 * roll.
 */
package com.velvarix.economy;

import com.velvarix.VelvaRix;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.combat.Loadouts;
import com.velvarix.combat.Realm;
import com.velvarix.cosmetic.AppearanceSync;
import com.velvarix.cosmetic.Catalogue;
import com.velvarix.cosmetic.CosmeticDef;
import com.velvarix.cosmetic.PetType;
import com.velvarix.cosmetic.Wardrobe;
import com.velvarix.feed.FeedKind;
import com.velvarix.fish.Rarity;
import com.velvarix.inventory.Backpacks;
import com.velvarix.item.CrateKeyItem;
import com.velvarix.item.PetTokenItem;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CFeed;
import com.velvarix.registry.FCItems;
import com.velvarix.sea.DropLoot;
import com.velvarix.server.db.Stats;
import com.velvarix.server.site.SiteBridge;
import com.velvarix.tackle.BaitType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * Opening a crate, and the roll behind it.
 * <p>
 * The result is decided on the server.
 */
public final class Crates {
    /** How long a voucher's top-up bonus lasts, in days. */
    public static final long VOUCHER_DAYS = 7L;

    /**
     * A voucher lapsing at {@code until} was used. Clears the bonus now if the player is
     * online, otherwise when they next come back.
     */
    public static void voucherUsed(MinecraftServer server, UUID uuid, long until) {
        // A null lookup means the player is not online, so the lapse time is parked for
        // settleVoucher. A second use before they return overwrites the earlier time for that
        // UUID.
        var live = server.m_6846_().m_11259_(uuid);
        if (live == null) { VOUCHERS_USED.put(uuid, until); return; }
        var purse = FCCapabilities.get(live);
        // The bonus is cleared only on an exact match of the expiry time, so a bonus from a
        // different voucher, with another end time, is left in place.
        if (purse.topupUntil() == until) { purse.clearTopupBonus(); FCCapabilities.sync(live); }
    }

    /** A player came back, and a voucher used while they were away is settled. */
    public static void settleVoucher(net.minecraft.server.level.ServerPlayer player) {
        // remove both reads and drops the entry, so each parked voucher is settled at most once
        // however often the player rejoins.
        var until = VOUCHERS_USED.remove(player.m_20148_());
        if (until == null) return;
        var purse = FCCapabilities.get(player);
        // Only if it is still ours: a newer voucher may already have replaced it.
        if (purse.topupUntil() == until) purse.clearTopupBonus();
    }

    /**
     * Maps a player UUID to the lapse time of a voucher used while they were away. It lives only
     * in memory, is written by voucherUsed and is emptied per player by settleVoucher, and the
     * concurrent map allows access from more than one thread.
     */
    private static final Map<UUID, Long> VOUCHERS_USED = new ConcurrentHashMap<>();

    /**
     * Static helpers only, so there are no instances.
     */
    private Crates() {}

    /** What the reel lands on. */
    public record Prize(Component label, ItemStack icon, Rarity rarity) {}

    /**
     * Takes the price, rolls, grants, announces.
     *
     * @return what was won, or {@code null} on refusal.
     */
    public static Prize open(ServerPlayer player, Crate crate) {
        // If payment fails, nothing is rolled and the caller gets null, so callers must check for
        // it before using the prize.
        if (!pay(player, crate)) return null;
        return reveal(player, crate);
    }

    /** Takes the price and nothing else. Key first, then pearls. */
    public static boolean pay(ServerPlayer player, Crate crate) {
        // The purse is read up front because both the earned-key check and the discounted pearl
        // price need it.
        var purse = FCCapabilities.get(player);

        // A physical key pays for the crate in full.
        if (CrateKeyItem.take(player, crate)) {
            // A physical key covers the whole price, so no earned key or pearls are touched. This
            // call runs on the player's menu after the key is taken and before returning.
            player.f_36095_.m_38946_();
            return true;
        }

        // Earned keys only open the cheapest crate.
        boolean keyed = crate == Crate.cheapest() && purse.useCrateKey();
        // && short-circuits, so an earned key is consumed only for the cheapest crate. When keyed
        // is true, || skips Premium.spend and no pearls are taken. Otherwise the discounted price
        // is charged, tagged "crate" with the crate id.
        if (keyed || Premium.spend(player, Discount.price(purse, crate.price()),
                "crate", crate.id())) {
            // Sync follows either an earned-key use or a pearl spend, so the client sees the new
            // counts.
            FCCapabilities.sync(player);
            return true;
        }
        // Neither an earned key nor enough pearls were available.
        return false;
    }

    /** Sells a key for the crate at its discounted price. */
    public static void buyKey(ServerPlayer player, Crate crate) {
        var purse = FCCapabilities.get(player);
        // Uses the same discount as pay, so a key costs exactly what opening the crate with pearls
        // would.
        long cost = Discount.price(purse, crate.price());
        // When the spend fails, the player gets a message that includes the cost, and no key is
        // made.
        if (!Premium.spend(player, cost, "crate_key", crate.id())) {
            player.m_5661_(Component.m_237110_("cratezone.velvarix.too_poor", cost)
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        ItemStack key = CrateKeyItem.of(crate);
        // A copy is given away, so key stays available for its name in the confirmation below.
        give(player, key.m_41777_());
        FCCapabilities.sync(player);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11745_,
                SoundSource.PLAYERS, 0.8f, 1.4f);
        player.m_5661_(Component.m_237110_("cratezone.velvarix.key_bought", key.m_41786_())
                .m_130940_(ChatFormatting.GREEN), true);
    }

    /** Rolls, grants, announces. {@link #pay} must have happened first. */
    public static Prize reveal(ServerPlayer player, Crate crate) {
        // The order matters: award has already synced before announce reads prize.label().
        // whereItWent is chosen from the rolled slot's kind, not from the Prize that grant
        // returned.
        Crate.Slot slot = roll(crate);
        Prize prize = award(player, crate, slot);
        announce(player, crate, prize);
        whereItWent(player, slot);
        return prize;
    }

    /** Points the winner at the window the prize landed in. */
    private static void whereItWent(ServerPlayer player, Crate.Slot slot) {
        String line; String tab;
        // COINS, PEARLS and VOUCHER fall to default and get no hint. SCROLLS and BOOST get a line
        // but no button.
        switch (slot.kind()) {
            case COSMETIC -> { line = "crate.velvarix.where.cosmetic"; tab = "wardrobe"; }
            case PET -> { line = "crate.velvarix.where.pet"; tab = "realm"; }
            case ITEM, BUNDLE -> { line = "crate.velvarix.where.item"; tab = "realm"; }
            case SCROLLS -> { line = "crate.velvarix.where.scrolls"; tab = null; }
            case BOOST -> { line = "crate.velvarix.where.boost"; tab = null; }
            default -> { return; }
        }
        var where = Component.m_237115_(line).m_130940_(ChatFormatting.GRAY);
        // With a tab, two spaces and a clickable label are appended that run "/fcopen " plus the
        // tab, for example "/fcopen wardrobe" for a cosmetic.
        if (tab != null) {
            where = where.m_6881_().m_7220_(Component.m_237113_("  "))
                    .m_7220_(Component.m_237115_("crate.velvarix.where.open").m_130938_(s -> s.m_178520_(0x6FE07A)
                            .m_131142_(new ClickEvent(
                                    ClickEvent.Action.RUN_COMMAND, "/fcopen " + tab))));
        }
        // The hint is wrapped in an empty component whose style carries "fc:chat", with the built
        // line as its child.
        player.m_213846_(Component.m_237119_()
                .m_130938_(s -> s.m_131138_("fc:chat")).m_7220_(where));
    }

    /** Grants a rolled slot and syncs the purse. */
    public static Prize award(ServerPlayer player, Crate crate, Crate.Slot slot) {
        // grant can recurse through fallbacks, so the purse is synced once here after the final
        // grant.
        Prize prize = grant(player, crate, slot);
        FCCapabilities.sync(player);
        return prize;
    }

    /** What the reel shows for a slot. A coarse category, not the prize itself. */
    public static ItemStack icon(Crate.Slot slot) {
        // Each case is a coarse category image for the reel. Only ITEM and PET show a concrete
        // item.
        return switch (slot.kind()) {
            case COINS -> new ItemStack(Items.f_42417_);
            case PEARLS -> new ItemStack(Items.f_42584_);
            case ITEM -> slot.item().get();
            case BOOST -> switch (slot.boost()) {
                case VALUE -> new ItemStack(Items.f_42616_);
                case TREASURE -> new ItemStack(Items.f_42716_);
                case LUCK -> new ItemStack(Items.f_42648_);
                default -> new ItemStack(Items.f_42612_);
            };
            // The stack count is slot.min(), so a scroll slot rolling 2 to 5 shows a stack of 2.
            case SCROLLS -> new ItemStack(slot.epicScrolls() ? FCItems.TALENT_SCROLL_EPIC.get() : FCItems.TALENT_SCROLL.get(), slot.min());
            case COSMETIC -> {
                ItemStack s = new ItemStack(Items.f_42408_);
                // A null rarity falls back to the fixed colour 0xF2C75C, so cosmetic slots without
                // a grade still get a tint.
                s.m_41698_("display").m_128405_("color", slot.rarity() == null ? 0xF2C75C : slot.rarity().tint());
                yield s;
            }
            case PET -> {
                // With no pet of that grade, the reel falls back to a plain pet token.
                PetType pet = samplePet(slot.rarity());
                yield pet == null ? new ItemStack(FCItems.PET_TOKEN.get()) : PetTokenItem.of(pet);
            }
            case BUNDLE -> bundleIcon(slot.everything());
            case VOUCHER -> new ItemStack(Items.f_42656_);
        };
    }

    /** Any pet of this grade, for the reel to show. */
    private static PetType samplePet(Rarity rarity) {
        // Returns the first match in enum order, so the reel always shows the same pet for a given
        // grade. The pet actually awarded comes from rollPet.
        for (PetType pet : PetType.values()) if (pet.rarity() == rarity) return pet;
        return null;
    }

    /** Average worth of the pets of a grade, counting only those that have one. */
    static long petWorth(Rarity rarity) {
        // Pets with zero or negative worth are skipped. For worths 100, 0 and 300 the result is
        // (100+300)/2 = 200. Integer division truncates, and a grade with no valued pets gives 0.
        long total = 0; int n = 0;
        for (PetType pet : PetType.values())
            if (pet.rarity() == rarity && pet.worth() > 0) { total += pet.worth(); n++; }
        return n == 0 ? 0 : total / n;
    }

    /** Any pet of this grade, or below it when the shelf is bare. */
    private static PetType rollPet(Rarity rarity) {
        // Falls back downwards rather than up: a crate should never award something
        // better than it said it would.
        for (int tier = rarity.ordinal(); tier >= 0; tier--) {
            // Builds the pool for one ordinal at a time, starting at the slot's grade and walking
            // down until a tier has at least one pet.
            List<PetType> pool = new ArrayList<>();
            for (PetType pet : PetType.values()) if (pet.rarity().ordinal() == tier) pool.add(pet);
            // The first non-empty tier wins, and the pick within it is uniform.
            if (!pool.isEmpty()) return pool.get(RANDOM.nextInt(pool.size()));
        }
        // Reached only when no pet exists at the asked ordinal or any lower one.
        return PetType.GULL;   // no pet at or below this grade
    }

    /** What a bundle prize is drawn as. */
    public static ItemStack bundleIcon(boolean everything) {
        // The "everything" icon carries an enchantment at level 4 and the other variant carries
        // none. Both get a translated name, with italics turned off by m_131155_(false).
        ItemStack icon = everything ? Crate.charm(new ItemStack(Items.f_42481_), Enchantments.f_44965_, 4) : new ItemStack(Items.f_42425_);
        icon.m_41714_(Component.m_237115_(everything ? "crate.velvarix.bundle.all" : "crate.velvarix.bundle.none")
                .m_130938_(s -> s.m_131155_(false).m_178520_(everything ? 0xFF55FF : 0xAAAAAA)));
        ListTag lore = new ListTag();
        // The "everything" variant gets nine lore lines and the other gets five, with keys ending
        // ".line1" up to ".line9" or ".line5".
        for (int i = 1; i <= (everything ? 9 : 5); i++) {
            Component line = Component.m_237115_("crate.velvarix.bundle." + (everything ? "all" : "none") + ".line" + i)
                    .m_130938_(s -> s.m_131155_(false).m_178520_(everything ? 0xE0C0FF : 0x9E9E9E));
            // Each lore line is stored as serialized JSON text in a string tag.
            lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(line)));
        }
        icon.m_41698_("display").m_128365_("Lore", lore);
        return icon;
    }

    // Pets and cosmetics the "everything" bundle grants on top of its items.
    private static final String[] ALL_PETS = {"hummingbird", "void_octopus"};
    /**
     * These ids are looked up when the bundle is granted, and any id that does not resolve is
     * skipped without error.
     */
    private static final String[] ALL_COSMETICS = {"keeper_wings", "trail_aurora"};

    /** The items handed over for a bundle prize. */
    public static List<ItemStack> bundle(boolean everything) {
        List<ItemStack> out = new ArrayList<>();
        if (everything) {
            // Alternating enchantment and level pairs shared by the armour pieces. concat copies
            // it, so adding extras for one piece never changes the base list.
            Object[] best = {Enchantments.f_44965_, 4, Enchantments.f_44986_, 3,
                    Enchantments.f_44962_, 1, Enchantments.f_44972_, 3};
            // This piece gets the shared pairs plus two extra pairs appended through concat.
            out.add(Crate.charm(new ItemStack(Items.f_42480_), concat(best,
                    Enchantments.f_44970_, 3, Enchantments.f_44971_, 1)));
            out.add(Crate.charm(new ItemStack(Items.f_42481_), best));
            out.add(Crate.charm(new ItemStack(Items.f_42482_), best));
            out.add(Crate.charm(new ItemStack(Items.f_42483_), concat(best,
                    Enchantments.f_44967_, 4, Enchantments.f_44973_, 3)));
            // The remaining charmed items take their own pair lists rather than the shared one.
            out.add(Crate.charm(new ItemStack(Items.f_42393_), Enchantments.f_44977_, 5,
                    Enchantments.f_44978_, 5, Enchantments.f_44979_, 5,
                    Enchantments.f_44981_, 2, Enchantments.f_44982_, 3, Enchantments.f_44983_, 3,
                    Enchantments.f_44986_, 3, Enchantments.f_44962_, 1));
            out.add(Crate.charm(new ItemStack(Items.f_42713_), Enchantments.f_44956_, 5, Enchantments.f_44955_, 3,
                    Enchantments.f_44958_, 1, Enchantments.f_44986_, 3, Enchantments.f_44962_, 1));
            out.add(Crate.charm(new ItemStack(Items.f_42411_), Enchantments.f_44988_, 5,
                    Enchantments.f_44989_, 2, Enchantments.f_44990_, 1, Enchantments.f_44952_, 1,
                    Enchantments.f_44986_, 3, Enchantments.f_44962_, 1));
            // Plain stacks with fixed counts of 64, 8 and 32, followed by two single items.
            out.add(new ItemStack(Items.f_42412_, 64));
            out.add(new ItemStack(Items.f_42437_, 8));
            out.add(new ItemStack(Items.f_42436_, 32));
            out.add(new ItemStack(Items.f_42747_));
            out.add(new ItemStack(Items.f_42747_));

            // Four enchanted books, with levels matching pairs used on the gear above.
            out.add(DropLoot.book(Enchantments.f_44962_, 1));
            out.add(DropLoot.book(Enchantments.f_44965_, 4));
            out.add(DropLoot.book(Enchantments.f_44977_, 5));
            out.add(DropLoot.book(Enchantments.f_44986_, 3));
        } else {
            // The small bundle holds single items, a stack of 4, eight worm baits and one level-1
            // book.
            out.add(new ItemStack(Items.f_42407_));
            out.add(new ItemStack(Items.f_42408_));
            out.add(new ItemStack(Items.f_42462_));
            out.add(new ItemStack(Items.f_42463_));
            out.add(new ItemStack(Items.f_42425_));
            out.add(new ItemStack(Items.f_42580_, 4));
            out.add(new ItemStack(FCItems.BAITS.get(BaitType.WORM).get(), 8));

            out.add(DropLoot.book(Enchantments.f_44986_, 1));
        }
        // Everything here is stamped as sea gear.
        for (ItemStack item : out) Realm.stamp(item, Realm.SEA);
        // Every stack is stamped as SEA before it is returned, for both variants.
        return out;
    }

    // Appends extra enchantment/level pairs to a shared base list.
    private static Object[] concat(Object[] head, Object... tail) {
        // copyOf pads the new slots with nulls, and arraycopy then fills them. A head of 8 plus a
        // tail of 4 gives 12 entries, and head itself is left unchanged.
        Object[] all = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }

    /** What the reel prints for a slot. Every kind routes through here. */
    public static Component describe(Crate.Slot slot) {
        // Describes the slot's possible range for the reel. grant builds the text for the amount
        // actually won.
        return switch (slot.kind()) {
            case COINS -> Component.m_237110_("crate.velvarix.prize.coins", slot.min(), slot.max())
                    .m_130938_(s -> s.m_178520_(0xF5C542));
            // When min equals max, the "exact" key with one number is used, for example 50 instead
            // of "50 to 50".
            case PEARLS -> (slot.min() == slot.max()
                    ? Component.m_237110_("crate.velvarix.prize.pearls.exact", slot.min())
                    : Component.m_237110_("crate.velvarix.prize.pearls", slot.min(), slot.max()))
                    .m_130938_(s -> s.m_178520_(0xE58CFF));
            case ITEM -> {
                ItemStack item = slot.item().get();
                // A fixed count reuses the won.item key, with the count first and then the name. A
                // range uses prize.item, with the name first and then min and max.
                yield slot.min() == slot.max()
                        ? Component.m_237110_("crate.velvarix.won.item", slot.min(), item.m_41786_())
                        : Component.m_237110_("crate.velvarix.prize.item", item.m_41786_(), slot.min(), slot.max());
            }
            case BUNDLE -> Component.m_237115_(slot.everything()
                    ? "crate.velvarix.bundle.all" : "crate.velvarix.bundle.none")
                    .m_130938_(s -> s.m_178520_(slot.everything() ? 0xFF55FF : 0xAAAAAA));
            case SCROLLS -> Component.m_237110_(slot.epicScrolls()
                    ? "crate.velvarix.prize.scrolls_epic" : "crate.velvarix.prize.scrolls", slot.min())
                    .m_130948_(slot.rarity().color());
            case VOUCHER -> Component.m_237110_("crate.velvarix.prize.voucher", slot.min())
                    .m_130948_(slot.rarity().color());
            // The magnitude is shown as a rounded percentage, so 0.25 becomes 25. slot.min() is
            // the shortest duration, which grant counts in minutes.
            case BOOST -> Component.m_237110_("crate.velvarix.prize.boost",
                    Component.m_237115_(slot.boost().translationKey()), Math.round(slot.magnitude() * 100), slot.min())
                    .m_130940_(slot.boost().color());
            case COSMETIC -> Component.m_237110_("crate.velvarix.prize.cosmetic",
                    Component.m_237115_(slot.rarity().translationKey()).m_130948_(slot.rarity().color()))
                    .m_130948_(slot.rarity().color());
            case PET -> Component.m_237110_("crate.velvarix.prize.pet",
                    Component.m_237115_(slot.rarity().translationKey()).m_130948_(slot.rarity().color()))
                    .m_130948_(slot.rarity().color());
        };
    }

    /** Picks a slot against the crate's weights. */
    public static Crate.Slot roll(Crate crate) {
        // pick lies in [0, totalWeight). Each slot's weight is subtracted in order until pick goes
        // negative. With weights 5, 3 and 2 and pick 6: 6−5=1, then 1−3=−2, so the second slot
        // wins. nextInt throws if totalWeight is not positive.
        int pick = RANDOM.nextInt(crate.totalWeight());
        for (Crate.Slot slot : crate.slots()) {
            pick -= slot.weight();
            if (pick < 0) return slot;
        }
        // Reached only if totalWeight is larger than the sum of the slot weights, in which case
        // the last slot absorbs the rest.
        return crate.slots().get(crate.slots().size() - 1);
    }

    /**
     * Shared by roll, grant, rollPet and cosmetic.
     */
    private static final Random RANDOM = new Random();

    private static Prize grant(ServerPlayer player, Crate crate, Crate.Slot slot) {
        // The range is inclusive. With min 3 and max 7 the result is 3 + nextInt(5), which gives 3
        // to 7. When max is not above min, the amount is just min.
        int amount = slot.min() + (slot.max() > slot.min() ? RANDOM.nextInt(slot.max() - slot.min() + 1) : 0);

        switch (slot.kind()) {
            case COINS -> {
                PlayerProgress purse = FCCapabilities.get(player);
                // Coins go straight into the purse and are counted as earned. The Prize has an
                // empty icon and COMMON rarity.
                purse.addCoins(amount);
                Stats.add(player, Stats.Key.COINS_EARNED, amount);
                return new Prize(Component.m_237110_("crate.velvarix.won.coins", amount)
                        .m_130938_(s -> s.m_178520_(0xF5C542)), ItemStack.f_41583_, Rarity.COMMON);
            }
            case PEARLS -> {
                // Pearls are credited by UUID with "crate" and the crate id as the reason.
                Premium.grant(player.m_20148_(), amount, "crate", crate.id());
                Stats.add(player, Stats.Key.PEARLS_WON, amount);
                return new Prize(Component.m_237110_("crate.velvarix.won.pearls", amount)
                        .m_130938_(s -> s.m_178520_(0xE58CFF)),
                        new ItemStack(Items.f_42584_), slot.rarity());
            }
            case VOUCHER -> {
                // The top-up bonus lasts VOUCHER_DAYS, 7 days. pushSoon is called straight after
                // granting it.
                FCCapabilities.get(player).grantTopupBonus(amount, VOUCHER_DAYS);
                SiteBridge.pushSoon();
                return new Prize(Component.m_237110_("crate.velvarix.won.voucher", amount, VOUCHER_DAYS)
                        .m_130948_(slot.rarity().color()),
                        new ItemStack(Items.f_42656_), slot.rarity());
            }
            case SCROLLS -> {
                // Epic scrolls pass 3 as the last argument and plain ones pass -1. The token comes
                // from icon, so it shows slot.min() rather than the amount won.
                CaseDelivery.scrolls(player, amount, slot.epicScrolls() ? 3 : -1);
                ItemStack token = icon(slot);
                return new Prize(Component.m_237110_(slot.epicScrolls()
                        ? "crate.velvarix.won.scrolls_epic" : "crate.velvarix.won.scrolls", amount)
                        .m_130948_(slot.rarity().color()),
                        token, slot.rarity());
            }
            case BOOST -> {
                // amount is in minutes, turned into milliseconds: 15 gives 900000. The source is
                // tagged "crate:" plus the crate id.
                com.velvarix.economy.Boosts.grant(player.m_20148_(), slot.boost(), slot.magnitude(),
                        amount * 60_000L, "crate:" + crate.id());
                // The stat goes up by 1 per boost won, whatever its length.
                Stats.add(player, Stats.Key.BOOSTS_BOUGHT, 1);
                return new Prize(Component.m_237110_("crate.velvarix.won.boost",
                        Component.m_237115_(slot.boost().translationKey()), Math.round(slot.magnitude() * 100), amount)
                        .m_130940_(slot.boost().color()), ItemStack.f_41583_, Rarity.RARE);
            }
            case ITEM -> {
                ItemStack item = slot.item().get();
                // The count is set on the supplied stack, and a copy goes into the loadout. The
                // original is kept for the prize icon and a second copy for the hover tooltip.
                item.m_41764_(amount);
                Loadouts.crateAdd(player, item.m_41777_());

                // Prize tier is authored; fall back to COMMON if a slot forgets.
                Rarity rarity = slot.rarity() == null ? Rarity.COMMON : slot.rarity();
                // The item name takes the rarity tint and, on hover, shows the won stack.
                Component name = item.m_41786_().m_6881_()
                        .m_130938_(s -> s.m_178520_(rarity.tint())
                                .m_131144_(new HoverEvent(
                                        HoverEvent.Action.f_130832_,
                                        new HoverEvent.ItemStackInfo(item.m_41777_()))));
                return new Prize(Component.m_237110_("crate.velvarix.won.item", amount, name)
                        .m_130938_(s -> s.m_178520_(rarity.tint())), item, rarity);
            }
            case BUNDLE -> {
                boolean everything = slot.everything();
                // Every stack of the chosen variant goes into the loadout, one crateAdd per stack.
                for (ItemStack item : bundle(everything)) Loadouts.crateAdd(player, item);

                // The "everything" bundle also grants its pets and cosmetics.
                if (everything) {
                    // One dirty mark for the batch, not one per pet.
                    var purseP = FCCapabilities.get(player);
                    // Pets whose id does not resolve are skipped. markDirty runs once after the
                    // loop.
                    for (String id : ALL_PETS) {
                        PetType pet = PetType.byId(id);
                        if (pet != null) purseP.grantPet(pet);
                    }
                    purseP.markDirty();

                    for (String id : ALL_COSMETICS) {
                        // Only cosmetics present in the catalogue are granted, and appearance is
                        // broadcast once afterwards.
                        if (Catalogue.get(id) != null) Wardrobe.grant(player.m_20148_(), id);
                    }
                    AppearanceSync.broadcast(player);
                }
                // The "everything" bundle reports MYTHIC and the other reports COMMON, whatever
                // the slot's own rarity.
                return new Prize(Component.m_237115_(everything ? "crate.velvarix.won.all" : "crate.velvarix.won.none")
                        .m_130938_(s -> s.m_178520_(everything ? 0xFF55FF : 0xAAAAAA)),
                        bundleIcon(everything), everything ? Rarity.MYTHIC : Rarity.COMMON);
            }
            case COSMETIC -> {
                // null means there is no unowned, purchasable cosmetic of that grade.
                Prize cloth = cosmetic(player, crate, slot.rarity());
                if (cloth != null) return cloth;
                // The accessories crate falls back to lower grades, then to pearls.
                if (crate == Crate.ACCESSORIES) {
                    // Walks down one ordinal at a time to 0, and the first grade with an unowned
                    // cosmetic wins.
                    for (int lower = slot.rarity().ordinal() - 1; lower >= 0; lower--) {
                        cloth = cosmetic(player, crate, Rarity.values()[lower]);
                        if (cloth != null) return cloth;
                    }
                    // With nothing left at any lower grade, grant recurses on a pearlsBack slot
                    // for the original grade.
                    return grant(player, crate, Crate.Slot.pearlsBack(slot.rarity()));
                }
                // Everything of the grade is owned: reroll into a slot that is not a cosmetic.
                for (int i = 0; i < 12; i++) {
                    // Up to 12 rerolls. The first non-cosmetic slot is granted normally through
                    // recursion, and if all 12 are cosmetic it falls through to pearls.
                    Crate.Slot other = roll(crate);
                    if (other.kind() != Crate.Slot.Kind.COSMETIC) return grant(player, crate, other);
                }
                return grant(player, crate, Crate.Slot.pearlsBack(slot.rarity()));
            }
            case PET -> {
                // rollPet may drop to a lower grade, so the Prize rarity comes from the pet itself
                // rather than from the slot.
                PetType pet = rollPet(slot.rarity());
                ItemStack token = PetTokenItem.of(pet);
                Loadouts.crateAdd(player, token.m_41777_());
                Rarity rarity = pet.rarity();
                return new Prize(Component.m_237110_("crate.velvarix.won.pet",
                        Component.m_237115_(pet.translationKey()).m_130948_(rarity.color()))
                        .m_130948_(rarity.color()), token, rarity);
            }
        }
        // Every listed case returns, so this is reached only for a kind the switch does not cover.
        // The statement form of switch needs this exit.
        throw new IllegalStateException("unhandled crate slot " + slot.kind());
    }

    private static Prize cosmetic(ServerPlayer player, Crate crate, Rarity tier) {
        // The candidates are those of exactly this grade that are purchasable and not yet owned by
        // this player.
        List<CosmeticDef> pool = new ArrayList<>();
        for (CosmeticDef c : Catalogue.all())
            if (c.rarity() == tier && c.purchasable() && !Wardrobe.owns(player.m_20148_(), c.id())) pool.add(c);
        if (pool.isEmpty()) return null;
        CosmeticDef won = pool.get(RANDOM.nextInt(pool.size()));
        // The pick is granted by UUID and the new look is broadcast. The Prize has an empty icon.
        Wardrobe.grant(player.m_20148_(), won.id());
        AppearanceSync.broadcast(player);
        return new Prize(Component.m_237110_("crate.velvarix.won.cosmetic",
                Component.m_237115_(won.translationKey()).m_130948_(tier.color()))
                .m_130948_(tier.color()), ItemStack.f_41583_, tier);
    }

    private static void give(ServerPlayer player, ItemStack item) {
        // Hands the stack to Backpacks.give unchanged.
        Backpacks.give(player, item);
    }

    public static void announce(ServerPlayer player, Crate crate, Prize prize) {
        MinecraftServer server = player.m_20194_();
        // Without a server there is no one to tell, so nothing is sent.
        if (server == null) return;
        Component line = Component.m_237110_("crate.velvarix.broadcast",
                Component.m_237113_(player.m_36316_().getName()).m_130938_(s -> s.m_178520_(0x6FD0DD)),
                Component.m_237115_(crate.translationKey()).m_130948_(crate.tier().color()),
                prize.label());
        // Every online player, the opener included, gets both a CRATE feed packet and a chat line
        // wrapping the same broadcast text.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            FCNetwork.toPlayer(p, new S2CFeed(FeedKind.CRATE, line));
            p.m_213846_(Component.m_237110_("crate.velvarix.chat", line));
        }
    }

    /** Logs each crate's expected return against its price, warning where it pays back less. */
    public static void audit() {
        // Each crate's expectedValue is compared with its price. Below the price logs a warning,
        // and equal or above logs at info level.
        for (Crate crate : Crate.values()) {
            long back = crate.expectedValue();
            if (back < crate.price()) {
                VelvaRix.LOGGER.warn("[VelvaRix] crate {} pays {} pearls on average and costs {}: it takes from everybody who opens it",
                        crate.id(), back, crate.price());
            } else {
                VelvaRix.LOGGER.info("[VelvaRix] crate {}: {} pearls in, about {} back",
                        crate.id(), crate.price(), back);
            }
        }
    }
}
