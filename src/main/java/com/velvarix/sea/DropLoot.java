package com.velvarix.sea;

import com.velvarix.economy.Prices;
import com.velvarix.registry.FCItems;
import com.velvarix.saga.Expedition;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * What sea drops are built from: enchanted books, armour pieces, chest
 * contents, pearls and coins. These helpers describe loot; they place
 * nothing themselves.
 *
 * <p>Chest loot holds no baits. Sea's pay is coins, pearls and loot only.</p>
 */
public final class DropLoot {

    /** Vanilla enchantments a found book may carry, with their roll weights. */
    public record Book(Enchantment enchantment, int weight) {}
    /**
     * Only the weights matter to the roll in book(random, min, max). They sum to 88, so a weight
     * of 14 gives about a 16% chance and a weight of 1 about 1.1%.
     */
    public static final List<Book> BOOKS = List.of(
            new Book(Enchantments.f_44965_, 14),
            new Book(Enchantments.f_44977_, 14),
            new Book(Enchantments.f_44988_, 8),
            new Book(Enchantments.f_44969_, 7),
            new Book(Enchantments.f_44986_, 10),
            new Book(Enchantments.f_44972_, 4),
            new Book(Enchantments.f_44981_, 4),
            new Book(Enchantments.f_44980_, 4),
            new Book(Enchantments.f_44983_, 4),
            new Book(Enchantments.f_44960_, 4),
            new Book(Enchantments.f_44961_, 3),
            new Book(Enchantments.f_44973_, 6),
            new Book(Enchantments.f_44970_, 5),
            new Book(Enchantments.f_44962_, 1));

    // helmet / chest / legs / boots, least to most
    private static final Item[][] ARMOUR = {
            {Items.f_42407_, Items.f_42408_, Items.f_42462_, Items.f_42463_},
            {Items.f_42464_, Items.f_42465_, Items.f_42466_, Items.f_42467_},
            {Items.f_42468_, Items.f_42469_, Items.f_42470_, Items.f_42471_},
            {Items.f_42472_, Items.f_42473_, Items.f_42474_, Items.f_42475_},
            {Items.f_42480_, Items.f_42481_, Items.f_42482_, Items.f_42483_}};

    private DropLoot() {}

    /** An enchanted book, its level clamped to the enchantment's range. */
    public static ItemStack book(Enchantment enchantment, int level) {
        // The level is kept between 1 and the enchantment's maximum, so 0 or a negative level
        // gives level 1 and an oversized level gives the maximum.
        level = Math.max(1, Math.min(level, enchantment.m_6586_()));
        ItemStack book =
                EnchantedBookItem.m_41161_(new EnchantmentInstance(enchantment, level));
        // This custom name replaces the default one. The inner enchantment name is reset to plain
        // formatting, while the outer name is made aqua and not italic.
        book.m_41714_(Component
                .m_237110_("armory.velvarix.book_name",
                        enchantment.m_44700_(level).m_6881_()
                                .m_130940_(ChatFormatting.RESET))
                .m_130938_(s -> s.m_131155_(false)
                        .m_131140_(ChatFormatting.AQUA)));
        return book;
    }

    /** A weighted roll at an enchantment level range, capped by each
     *  enchantment's own maximum. */
    public static ItemStack book(RandomSource random, int min, int max) {
        // The total is recomputed on every call, so edits to BOOKS take effect at once. The
        // weights must sum to more than zero, because nextInt needs a positive bound.
        int total = 0;
        for (Book b : BOOKS) total += b.weight();
        // The roll falls in 0..total-1, and each book is picked with chance weight/total. For
        // example, a roll of 20 passes the first book (20-14=6) and stops at the second (6-14<0).
        int roll = random.m_188503_(total);
        for (Book b : BOOKS) {
            roll -= b.weight();
            if (roll < 0) {
                Enchantment e = b.enchantment();
                // The level range never goes above the enchantment's own maximum, and low is
                // pulled down to cap so the range is never empty. For example, a request for 3..5
                // on a book whose maximum is 1 gives level 1.
                int cap = Math.min(max, e.m_6586_());
                int low = Math.min(min, cap);
                return book(e, low + random.m_188503_(cap - low + 1));
            }
        }
        // This is reached only if the loop runs out without the roll going negative, which
        // positive weights do not allow.
        return ItemStack.f_41583_;
    }

    /** One random armour piece at the given tier (1 leather .. 5
     *  netherite), clamped to the known tiers. */
    public static ItemStack armour(RandomSource random, int tier) {
        // The tier is clamped into the table's rows, so tier 0 or below gives the first row and
        // tier 7 gives row index 4.
        Item[] set = ARMOUR[Math.max(0, Math.min(ARMOUR.length - 1, tier - 1))];
        return new ItemStack(set[random.m_188503_(set.length)]);
    }

    /** The loot of a sunken chest by tier (1, 2, anything else the top
     *  tier). Coins come separately from {@link #coins}. */
    public static List<ItemStack> roll(RandomSource random, int tier) {
        List<ItemStack> out = new ArrayList<>();

        // ---- a backpack, now and again; bigger ones in the higher tiers
        float bag = random.m_188501_();
        // A single float decides every tier's backpack, so a chest holds at most one.
        if (tier == 1 && bag < 0.10f) out.add(new ItemStack(FCItems.BACKPACK_SMALL.get()));
        else if (tier == 2 && bag < 0.08f) out.add(new ItemStack(FCItems.BACKPACK_MEDIUM.get()));
        else if (tier != 1 && tier != 2 && bag < 0.07f) out.add(new ItemStack(FCItems.BACKPACK_LARGE.get()));

        // ---- a treasure map, now and again
        if (random.m_188501_() < 0.17f) out.add(Expedition.treasureMap(null, random));

        // Any tier other than 1 or 2, including 0 or a negative tier, takes the default branch.
        switch (tier) {
            case 1 -> {
                // leather and chainmail
                out.add(DropLoot.armour(random,
                        random.m_188501_() < 0.55f ? 1 : 2));
                out.add(book(random, 1, 2));
                // The first item comes 50% of the time and each of the other two 25%.
                out.add(random.m_188501_() < 0.5f ? new ItemStack(Items.f_42425_)
                        : random.m_188501_() < 0.5f
                                ? new ItemStack(Items.f_42411_)
                                : new ItemStack(Items.f_42412_, 16));
                if (random.m_188501_() < 0.35f) {
                    out.add(DropLoot.armour(random, 2));
                }
                if (random.m_188501_() < 0.07f) {
                    out.add(new ItemStack(Items.f_42436_));
                }
            }
            case 2 -> {
                // iron and chainmail, a better book, a trinket now and then
                out.add(DropLoot.armour(random, random.m_188501_() < 0.60f ? 3 : 2));
                out.add(DropLoot.armour(random, random.m_188501_() < 0.30f ? 3 : 2));
                out.add(book(random, 2, 3));
                out.add(random.m_188501_() < 0.5f ? new ItemStack(Items.f_42383_)
                        : new ItemStack(Items.f_42717_));
                if (random.m_188501_() < 0.20f) {
                    out.add(new ItemStack(Items.f_42436_));
                }
                if (random.m_188501_() < 0.40f) {
                    out.add(PotionUtils.m_43549_(
                            new ItemStack(Items.f_42736_, 2), Potions.f_43581_));
                }
            }
            default -> {
                // netherite now and then, books worth a fortune
                out.add(DropLoot.armour(random, 4)); // diamond
                // Tier 5 comes 8% of the time; otherwise 60% of the rest is tier 4. Overall that
                // is about 55.2% tier 4 and 36.8% tier 3.
                out.add(DropLoot.armour(random,
                        random.m_188501_() < 0.08f ? 5
                                : (random.m_188501_() < 0.60f ? 4 : 3)));
                out.add(book(random, 3, 4));
                if (random.m_188501_() < 0.50f) {
                    out.add(book(random, 3, 5));
                }
                if (random.m_188501_() < 0.30f) {
                    out.add(new ItemStack(random.m_188501_() < 0.5f
                            ? Items.f_42388_ : Items.f_42713_));
                }
                // One or two of these.
                out.add(new ItemStack(Items.f_42436_, 1 + random.m_188503_(2)));
                if (random.m_188501_() < 0.02f) {
                    out.add(new ItemStack(Items.f_42747_));
                }
                if (random.m_188501_() < 0.03f) {
                    out.add(book(Enchantments.f_44962_, 1)); // mending
                }
            }
        }
        // This drops any empty stack, such as the book helper's empty fallback, so callers never
        // receive one.
        out.removeIf(ItemStack::m_41619_);
        return out;
    }

    /** Pearls from a chest, more and likelier in the higher tiers. */
    public static long pearls(RandomSource random, int tier) {
        // The ranges when the chance hits are 2–5 for tier 1, 5–10 for tier 2 and 15–30 otherwise.
        return switch (tier) {
            case 1 -> random.m_188501_() < 0.25f ? 2 + random.m_188503_(4) : 0;
            case 2 -> random.m_188501_() < 0.40f ? 5 + random.m_188503_(6) : 0;
            default -> random.m_188501_() < 0.60f ? 15 + random.m_188503_(16) : 0;
        };
    }

    /** Sunken gold by tier, passed through {@link Prices#reward}. */
    public static long coins(RandomSource random, int tier) {
        // The base is 800–1600 for tier 1, 2000–4000 for tier 2 and 5000–9000 otherwise, before
        // Prices.reward adjusts it.
        long base = switch (tier) {
            case 1 -> 800 + random.m_188503_(801);
            case 2 -> 2000 + random.m_188503_(2001);
            default -> 5000 + random.m_188503_(4001);
        };
        return Prices.reward(base);
    }
}
