package com.velvarix.economy;

import com.velvarix.combat.Realm;
import com.velvarix.cosmetic.Catalogue;
import com.velvarix.fish.Rarity;
import com.velvarix.registry.FCItems;
import com.velvarix.sea.DropLoot;
import com.velvarix.tackle.BaitType;
import com.velvarix.tackle.HookType;
import com.velvarix.tackle.LineType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.RegistryObject;

/**
 * The crates sold in the shop.
 *
 * <p>Each crate has an id, a price, a display tier and a weighted table of slots.  The same
 * weights give both the odds shown ({@link #percent}, {@link #share}) and the expected
 * pearl value of one open ({@link #expectedValue}).
 */
public enum Crate {

    /**
     * Each slot's odds are its weight over this table's totalWeight(). Adding or reweighting a
     * slot shifts every other percentage in the crate.
     */
    DRIFT("drift", 99, Rarity.UNCOMMON, List.of(
            Slot.cosmetic(14, Rarity.UNCOMMON),
            Slot.cosmetic(7,  Rarity.RARE),
            Slot.item(9,  FCItems.SALVAGE,    6, 14),
            Slot.item(7,  FCItems.GROUNDBAIT, 6, 12),
            Slot.item(5,  FCItems.BACKPACK_SMALL, 1, 1, Rarity.UNCOMMON),
            Slot.bait(7, BaitType.ROE, 8, 16),
            Slot.hook(5, HookType.CIRCLE, 1, 2),
            Slot.line(5, LineType.FLUOROCARBON, 1, 2),
            Slot.boost(5, BoostType.LUCK, 0.10F, 60),
            Slot.item(3, FCItems.STORM_GROG, 1, 2, Rarity.UNCOMMON),
            // --- books ---------------------------------------------------------------
            Slot.book(4, Enchantments.f_44965_, 2),
            Slot.book(3, Enchantments.f_44986_, 2),
            Slot.book(3, Enchantments.f_44977_, 2),
            Slot.book(2, Enchantments.f_44973_, 1),
            // --- gear ----------------------------------------------------------------
            Slot.gear(3, Items.f_42468_, Rarity.UNCOMMON),
            Slot.gear(3, Items.f_42471_, Rarity.UNCOMMON),
            Slot.gear(2, Items.f_42469_, Rarity.RARE),
            Slot.stack(3, () -> new ItemStack(Items.f_42612_), 8, 16, Rarity.UNCOMMON),
            Slot.pearls(7, 30, 60),
            Slot.pearls(2, 120, 120),
            Slot.voucher(2, 2),
            Slot.cosmetic(2, Rarity.EPIC),
            Slot.item(4, FCItems.BACKPACK_SMALL,  1, 1, Rarity.UNCOMMON),
            Slot.item(2, FCItems.BACKPACK_MEDIUM, 1, 1, Rarity.RARE),
            Slot.stack(3, () -> new ItemStack(Items.f_42415_), 3, 8, Rarity.RARE),
            Slot.stack(3, () -> new ItemStack(Items.f_42436_), 2, 4, Rarity.RARE),
            // --- charmed gear --------------------------------------------------------
            Slot.charmed(3, Items.f_42383_, Rarity.RARE,
                    Enchantments.f_44977_, 3, Enchantments.f_44986_, 2),
            Slot.charmed(2, Items.f_42469_, Rarity.RARE,
                    Enchantments.f_44965_, 3, Enchantments.f_44986_, 2),
            Slot.charmed(1, Items.f_42388_, Rarity.EPIC,
                    Enchantments.f_44977_, 4, Enchantments.f_44986_, 3),
            Slot.charmed(1, Items.f_42473_, Rarity.EPIC,
                    Enchantments.f_44965_, 3),
            Slot.gear(1, Items.f_42747_, Rarity.EPIC)
    )),

    DEEP("deep", 349, Rarity.EPIC, List.of(
            Slot.cosmetic(12, Rarity.RARE),
            Slot.cosmetic(10, Rarity.EPIC),
            Slot.item(7, FCItems.SALVAGE, 12, 24),
            Slot.bait(7, BaitType.GLOWWORM, 6, 12),
            Slot.hook(5, HookType.TREBLE, 1, 2),
            Slot.line(4, LineType.BRAIDED, 1, 2),
            Slot.boost(5, BoostType.LUCK, 0.15F, 90),
            Slot.boost(4, BoostType.VALUE, 0.22F, 90),
            Slot.item(3, FCItems.GROUNDBAIT_RICH, 3, 6, Rarity.UNCOMMON),
            Slot.item(2, FCItems.ABYSSAL_ESSENCE, 1, 1, Rarity.EPIC),
            // --- enchanted books -----------------------------------------------------
            Slot.book(5, Enchantments.f_44965_, 3),
            Slot.book(2, Enchantments.f_44965_, 4),
            Slot.book(4, Enchantments.f_44977_, 3),
            Slot.book(3, Enchantments.f_44986_, 3),
            Slot.book(2, Enchantments.f_44973_, 3),
            Slot.book(2, Enchantments.f_44988_, 3),
            Slot.book(1, Enchantments.f_44962_, 1),
            // --- gear ----------------------------------------------------------------
            Slot.gear(3, Items.f_42472_, Rarity.RARE),
            Slot.gear(3, Items.f_42475_, Rarity.RARE),
            Slot.gear(2, Items.f_42474_, Rarity.EPIC),
            Slot.gear(2, Items.f_42473_, Rarity.EPIC),
            Slot.gear(2, Items.f_42388_, Rarity.EPIC),
            Slot.enchanted(1, Items.f_42469_, Enchantments.f_44965_, 4, Rarity.EPIC),
            Slot.stack(3, () -> new ItemStack(Items.f_42612_), 16, 32, Rarity.RARE),
            Slot.stack(2, () -> new ItemStack(Items.f_42436_), 2, 4, Rarity.RARE),
            Slot.pearls(6, 80, 150),
            Slot.pearls(2, 300, 300),
            Slot.voucher(3, 2),
            Slot.voucher(1, 3),
            Slot.cosmetic(2, Rarity.LEGENDARY),
            Slot.item(3, FCItems.BACKPACK_MEDIUM, 1, 1, Rarity.RARE),
            Slot.item(1, FCItems.BACKPACK_LARGE,  1, 1, Rarity.EPIC),
            // --- charmed gear --------------------------------------------------------
            Slot.charmed(2, Items.f_42472_, Rarity.EPIC,
                    Enchantments.f_44965_, 4, Enchantments.f_44986_, 3),
            Slot.charmed(2, Items.f_42474_, Rarity.EPIC,
                    Enchantments.f_44965_, 4, Enchantments.f_44986_, 3),
            Slot.charmed(1, Items.f_42388_, Rarity.LEGENDARY,
                    Enchantments.f_44977_, 5, Enchantments.f_44981_, 2,
                    Enchantments.f_44982_, 3,
                    Enchantments.f_44986_, 3),
            Slot.stack(2, () -> new ItemStack(Items.f_42418_), 1, 2, Rarity.EPIC),
            Slot.gear(2, Items.f_42747_, Rarity.EPIC),
            Slot.stack(2, () -> new ItemStack(Items.f_42437_), 1, 1, Rarity.EPIC),
            Slot.gear(1, Items.f_42480_, Rarity.LEGENDARY)
    )),

    TIDEFALL("tidefall", 899, Rarity.LEGENDARY, List.of(
            Slot.cosmetic(12, Rarity.EPIC),
            Slot.cosmetic(10, Rarity.LEGENDARY),
            Slot.cosmetic(4,  Rarity.MYTHIC),
            Slot.item(5, FCItems.SALVAGE, 30, 60, Rarity.UNCOMMON),
            Slot.bait(5, BaitType.ABYSSAL_LURE, 4, 8),
            Slot.hook(4, HookType.LEVIATHAN_GAFF, 1, 1),
            Slot.boost(5, BoostType.VALUE, 0.30F, 120),
            Slot.boost(4, BoostType.LUCK,  0.20F, 120),
            Slot.boost(2, BoostType.TREASURE, 0.10F, 120),
            Slot.item(4, FCItems.ABYSSAL_ESSENCE, 1, 2, Rarity.EPIC),
            Slot.item(3, FCItems.BEACON_BOURBON, 1, 1, Rarity.RARE),
            // --- enchanted books -----------------------------------------------------
            Slot.book(5, Enchantments.f_44965_, 4),
            Slot.book(3, Enchantments.f_44977_, 4),
            Slot.book(1, Enchantments.f_44977_, 5),
            Slot.book(2, Enchantments.f_44962_, 1),
            Slot.book(3, Enchantments.f_44986_, 3),
            Slot.book(2, Enchantments.f_44988_, 4),
            Slot.book(2, Enchantments.f_44972_, 3),
            // --- gear ----------------------------------------------------------------
            Slot.gear(2, Items.f_42480_, Rarity.LEGENDARY),
            Slot.gear(2, Items.f_42483_, Rarity.LEGENDARY),
            Slot.gear(1, Items.f_42482_, Rarity.LEGENDARY),
            Slot.gear(1, Items.f_42481_, Rarity.LEGENDARY),
            Slot.gear(3, Items.f_42473_, Rarity.EPIC),
            Slot.enchanted(2, Items.f_42473_, Enchantments.f_44965_, 4, Rarity.LEGENDARY),
            Slot.enchanted(1, Items.f_42388_, Enchantments.f_44977_, 5, Rarity.LEGENDARY),
            Slot.gear(1, Items.f_42393_, Rarity.LEGENDARY),
            Slot.gear(1, Items.f_42713_, Rarity.LEGENDARY),
            Slot.gear(2, Items.f_42747_, Rarity.EPIC),
            Slot.stack(2, () -> new ItemStack(Items.f_42437_), 1, 2, Rarity.EPIC),
            Slot.stack(3, () -> new ItemStack(Items.f_42612_), 32, 64, Rarity.EPIC),
            Slot.pearls(6, 200, 350),
            Slot.pearls(2, 600, 600),
            Slot.pearls(1, 1200, 1200),
            Slot.voucher(3, 2),
            Slot.voucher(2, 3),
            // --- charmed gear --------------------------------------------------------
            Slot.charmed(1, Items.f_42481_, Rarity.MYTHIC,
                    Enchantments.f_44965_, 4, Enchantments.f_44986_, 3, Enchantments.f_44962_, 1),
            Slot.charmed(1, Items.f_42482_, Rarity.MYTHIC,
                    Enchantments.f_44965_, 4, Enchantments.f_44986_, 3, Enchantments.f_44962_, 1),
            Slot.charmed(1, Items.f_42393_, Rarity.MYTHIC,
                    Enchantments.f_44977_, 5, Enchantments.f_44981_, 2,
                    Enchantments.f_44982_, 3, Enchantments.f_44986_, 3, Enchantments.f_44962_, 1),
            Slot.charmed(1, Items.f_42713_, Rarity.MYTHIC,
                    Enchantments.f_44955_, 3, Enchantments.f_44956_, 5, Enchantments.f_44958_, 1,
                    Enchantments.f_44986_, 3),
            Slot.stack(2, () -> new ItemStack(Items.f_42747_), 2, 2, Rarity.LEGENDARY)
    )),

    /** Two bundles at equal weight: the everything bundle or the other one. */
    ALL_OR_NOTHING("all_or_nothing", 5999, Rarity.MYTHIC, List.of(
            Slot.bundle(1, true),
            Slot.bundle(1, false)
    )),

    /** Cosmetics only, every rarity from common to mythic, weighted toward the low end. */
    ACCESSORIES("accessories", 249, Rarity.EPIC, List.of(
            Slot.cosmetic(300, Rarity.COMMON),
            Slot.cosmetic(280, Rarity.UNCOMMON),
            Slot.cosmetic(300, Rarity.RARE),
            Slot.cosmetic(90,  Rarity.EPIC),
            Slot.cosmetic(25,  Rarity.LEGENDARY),
            Slot.cosmetic(5,   Rarity.MYTHIC)
    )),

    /** Pets only, every rarity from common to mythic, weighted toward the low end. */
    PETS("pets", 249, Rarity.EPIC, List.of(
            Slot.pet(600, Rarity.COMMON),
            Slot.pet(260, Rarity.UNCOMMON),
            Slot.pet(105, Rarity.RARE),
            Slot.pet(28,  Rarity.EPIC),
            Slot.pet(6,   Rarity.LEGENDARY),
            Slot.pet(1,   Rarity.MYTHIC)
    )),

    /** Stacks of scrolls; the rarest slot hands out the epic kind. */
    SCROLLS("scrolls", 129, Rarity.RARE, List.of(
            Slot.scrolls(45, 3,  false),
            Slot.scrolls(30, 5,  false),
            Slot.scrolls(15, 8,  false),
            Slot.scrolls(8,  10, false),
            Slot.scrolls(2,  10, true)
    ));

    /** Exchange rate between coins and pearls. */
    private static final int COINS_PER_PEARL = 145;

    /**
     * One row in the table.
     *
     * @param kind   what the slot hands out
     * @param weight odds weight
     * @param min    amount lower bound (boost minutes / pearls / voucher multiplier / scroll count)
     * @param max    amount upper bound (== min for fixed-size drops)
     * @param item   for ITEM slots: what to hand over
     * @param boost  for BOOST slots: which multiplier
     */
    public record Slot(Slot.Kind kind, int weight, int min, int max,
                        Supplier<ItemStack> item, BoostType boost, float magnitude, Rarity rarity) {

        public enum Kind {
            COINS,
            ITEM,
            BOOST,
            COSMETIC,
            PEARLS,
            VOUCHER,
            BUNDLE,
            PET,
            SCROLLS
        }

        static Slot pet(int weight, Rarity rarity) {
            return new Slot(Kind.PET, weight, 1, 1, null, null, 0, rarity);
        }

        static Slot scrolls(int weight, int count, boolean epic) {
            // An epic flag always gives LEGENDARY, whatever the count. Otherwise rarity follows
            // the count: 10 and up is EPIC, 8 is RARE, 5 is UNCOMMON, and 3 is COMMON.
            Rarity r = epic ? Rarity.LEGENDARY : count >= 10 ? Rarity.EPIC
                    : count >= 8 ? Rarity.RARE : count >= 5 ? Rarity.UNCOMMON : Rarity.COMMON;
            // The record has no boolean field, so magnitude carries the epic flag (1.0 for epic, 0
            // for plain). epicScrolls() and pearlValue() both read it back as magnitude > 0.
            return new Slot(Kind.SCROLLS, weight, count, count, null, null, epic ? 1.0F : 0, r);
        }

        /** An epic scroll drop vs a plain one. */
        public boolean epicScrolls() {
            // This depends on scrolls() putting 1.0F in magnitude for epic drops and 0 otherwise.
            return kind == Kind.SCROLLS && magnitude > 0F;
        }

        /** A bundle slot; {@code all} marks the everything bundle, which is stored as min/max 1. */
        static Slot bundle(int weight, boolean all) {
            // The bundle kind is encoded in min/max, 1 for the everything bundle and 0 for the
            // other. everything() tests min == 1, so these two values must stay in step.
            return new Slot(Kind.BUNDLE, weight, all ? 1 : 0, all ? 1 : 0,
                    null, null, 0, all ? Rarity.MYTHIC : Rarity.COMMON);
        }

        /** Tag a stack as belonging to the sea realm. */
        static ItemStack sea(ItemStack stack) {
            return Realm.stamp(stack, Realm.SEA);
        }

        /** Marker: the bundle roller treats this as the everything box. */
        public boolean everything() {
            // This relies on bundle() storing min as exactly 1 for the everything bundle.
            return kind == Kind.BUNDLE && min == 1;
        }

        /** A realm-tagged piece of gear carrying the given (Enchantment, level) pairs. */
        static Slot charmed(int weight, Item what, Rarity rarity, Object... pairs) {
            // The supplier builds and enchants a new stack on every call, so two draws from the
            // same slot never share one mutable ItemStack.
            return new Slot(Kind.ITEM, weight, 1, 1, () -> sea(Crate.charm(new ItemStack(what), pairs)),
                    null, 0, rarity);
        }

        // --- factories: keep the table above readable as data, not as setup code --------

        static Slot coins(int weight, int min, int max) {
            return new Slot(Kind.COINS, weight, min, max, null, null, 0, Rarity.COMMON);
        }

        static Slot item(int weight, RegistryObject<Item> what, int min, int max) {
            return item(weight, what, min, max, Rarity.COMMON);
        }

        static Slot item(int weight, RegistryObject<Item> what, int min, int max, Rarity rarity) {
            // The registry lookup is deferred until the supplier runs, not done when the enum
            // constant is built. The table is created during class initialisation.
            return new Slot(Kind.ITEM, weight, min, max, () -> new ItemStack((ItemLike) what.get()),
                    null, 0, rarity);
        }

        /** A slot for a stack the caller already builds. */
        static Slot stack(int weight, Supplier<ItemStack> what,
                           int min, int max, Rarity rarity) {
            return new Slot(Kind.ITEM, weight, min, max, what, null, 0, rarity);
        }

        /** A single piece of gear, realm-tagged for the sea. */
        static Slot gear(int weight, Item what, Rarity rarity) {
            // Gear stacks are stamped with the sea realm on every call, after the stack is made.
            return new Slot(Kind.ITEM, weight, 1, 1, () -> sea(new ItemStack(what)), null, 0, rarity);
        }

        /** A single piece of gear already carrying one enchantment. */
        static Slot enchanted(int weight, Item what, Enchantment enchantment, int level, Rarity rarity) {
            return new Slot(Kind.ITEM, weight, 1, 1, () -> {
                ItemStack stack = new ItemStack(what);
                // The single (enchantment, level) map is applied to the fresh stack before it is
                // realm-tagged.
                EnchantmentHelper.m_44865_(Map.of(enchantment, level), stack);
                return sea(stack);
            }, null, 0, rarity);
        }

        /** An enchanted book.  Rarity is derived from the level: 5 and up is legendary,
         *  4 is epic, 3 rare, below that uncommon; one enchantment is always at least epic. */
        static Slot book(int weight, Enchantment enchantment, int level) {
            // The level is checked before the enchantment, so a level-5 book is LEGENDARY even for
            // the enchantment that is otherwise forced to EPIC. That enchantment at level 1 still
            // comes out EPIC.
            Rarity rarity = level >= 5 ? Rarity.LEGENDARY
                    : enchantment == Enchantments.f_44962_ || level >= 4 ? Rarity.EPIC
                    : level >= 3 ? Rarity.RARE
                    : Rarity.UNCOMMON;
            return new Slot(Kind.ITEM, weight, 1, 1,
                    () -> DropLoot.book(enchantment, level), null, 0, rarity);
        }

        static Slot bait(int weight, BaitType type, int min, int max) {
            // The bait, hook and line factories resolve their item through the type-keyed map each
            // time the supplier runs.
            return new Slot(Kind.ITEM, weight, min, max,
                    () -> new ItemStack((ItemLike) FCItems.BAITS.get(type).get()), null, 0, Rarity.UNCOMMON);
        }

        static Slot hook(int weight, HookType type, int min, int max) {
            return new Slot(Kind.ITEM, weight, min, max,
                    () -> new ItemStack((ItemLike) FCItems.HOOKS.get(type).get()), null, 0, Rarity.RARE);
        }

        static Slot line(int weight, LineType type, int min, int max) {
            return new Slot(Kind.ITEM, weight, min, max,
                    () -> new ItemStack((ItemLike) FCItems.LINES.get(type).get()), null, 0, Rarity.RARE);
        }

        static Slot boost(int weight, BoostType type, float magnitude, int minutes) {
            // For boosts, min and max both hold the duration in minutes, and magnitude holds the
            // multiplier.
            return new Slot(Kind.BOOST, weight, minutes, minutes, null, type, magnitude, Rarity.RARE);
        }

        static Slot cosmetic(int weight, Rarity rarity) {
            return new Slot(Kind.COSMETIC, weight, 1, 1, null, null, 0, rarity);
        }

        /**
         * A pearl payout for the given rarity, sized at a tenth of the rarity's average
         * catalogue worth and never less than 10.
         */
        static Slot pearlsBack(Rarity rarity) {
            // Worth below 100 falls to the floor of 10; for example, a worth of 250 pays 25. The
            // weight is fixed at 1 because this slot is built on its own, not placed in a crate
            // table.
            int pearls = (int) Math.max(10, Catalogue.averageWorth(rarity) / 10);
            return new Slot(Kind.PEARLS, 1, pearls, pearls, null, null, 0, rarity);
        }

        static Slot pearls(int weight, int min, int max) {
            // Rarity is chosen by the top of the range alone. pearls(6, 80, 150) is EPIC,
            // pearls(2, 120, 120) is RARE, and pearls(2, 600, 600) is LEGENDARY.
            Rarity rarity = max >= 500 ? Rarity.LEGENDARY : max >= 150 ? Rarity.EPIC : Rarity.RARE;
            return new Slot(Kind.PEARLS, weight, min, max, null, null, 0, rarity);
        }

        static Slot voucher(int weight, int times) {
            // A 3x voucher or higher is LEGENDARY; anything lower is EPIC.
            return new Slot(Kind.VOUCHER, weight, times, times, null, null, 0,
                    times >= 3 ? Rarity.LEGENDARY : Rarity.EPIC);
        }

        /** True for an item slot whose stack is an enchanted book. */
        public boolean isBook() {
            // Each call runs the supplier and builds a fresh stack just to test its item type.
            return kind == Kind.ITEM && item != null && item.get().m_41720_() instanceof EnchantedBookItem;
        }

        /**
         * What this slot is worth in pearls, at the midpoint of its range.
         *
         * <p>A boost is valued by its magnitude and duration, cosmetics and pets by their
         * rarity's worth, and items and bundles by nothing at all.
         */
        long pearlValue() {
            // Integer division truncates the midpoint, so pearls(7, 30, 60) counts as 45 and an
            // odd span like 3..8 counts as 5. Fixed-size slots (min == max) value at exactly that
            // amount.
            int mid = (min + max) / 2;
            return switch (kind) {
                case COINS      -> 0;
                case PEARLS     -> mid;
                // For a boost, mid is the duration in minutes. The product is computed in float
                // and truncated, so boost(5, LUCK, 0.10F, 60) is worth 60 * 0.10 * 2.2 = 13.2,
                // which becomes 13 pearls.
                case BOOST      -> (long) (mid * magnitude * 2.2F);
                // Only the multiplier above 1 is valued. A 2x voucher is worth 60 pearls, a 3x
                // voucher 120, and a 1x voucher nothing.
                case VOUCHER    -> 60L * (mid - 1);
                // Cosmetics take the average worth of their rarity, not the worth of the one
                // actually drawn.
                case COSMETIC   -> Catalogue.averageWorth(rarity);
                case PET        -> Crates.petWorth(rarity);
                // Epic scrolls are worth 25 pearls each, plain ones 10.
                case SCROLLS    -> mid * (magnitude > 0F ? 25L : 10L);
                // An item's worth is unknowable, so it counts as nothing.
                case ITEM, BUNDLE -> 0;
            };
        }
    }

    private final String id;
    /**
     * Prices are in pearls and are compared against expectedValue(), which uses the same unit.
     */
    private final long price;
    private final Rarity tier;
    private final List<Slot> slots;

    Crate(String id, long price, Rarity tier, List<Slot> slots) {
        this.id = id;
        this.price = price;
        this.tier = tier;
        this.slots = slots;
    }

    public String id() { return id; }
    public long price() { return price; }
    public Rarity tier() { return tier; }
    public List<Slot> slots() { return slots; }

    /**
     * The key is built from the id, so renaming an id also changes its translation key and the key
     * ending in .desc.
     */
    public String translationKey() { return "crate.velvarix." + id; }
    public String descriptionKey() { return "crate.velvarix." + id + ".desc"; }

    /** Apply (Enchantment, level) pairs to the stack and return it. */
    public static ItemStack charm(ItemStack stack, Object... pairs) {
        Map<Enchantment, Integer> map = new LinkedHashMap<>();
        // Arguments are read as (Enchantment, Integer) pairs. A trailing odd argument is skipped,
        // and a value of the wrong type throws ClassCastException. If the same enchantment appears
        // twice, the later level replaces the earlier one. The LinkedHashMap keeps the order in
        // which the pairs were given.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            map.put((Enchantment) pairs[i], (Integer) pairs[i + 1]);
        }
        // The map is applied to the stack passed in, and that same stack is returned.
        EnchantmentHelper.m_44865_(map, stack);
        return stack;
    }

    /** Total weight — the denominator under every percentage. */
    public int totalWeight() {
        int total = 0;
        // All the tables shown have positive weights. ACCESSORIES and PETS each sum to 1000,
        // SCROLLS to 100, and ALL_OR_NOTHING to 2, which gives 50% per bundle.
        for (Slot slot : slots) total += slot.weight();
        return total;
    }

    /** This slot's share of the table, rounded for display. */
    public int percent(Slot slot) {
        // Rounding is per slot, so the shown percentages need not add up to 100. In PETS (total
        // 1000) the mythic slot at weight 1 is 0.1% and displays as 0. Use share() where the exact
        // figure matters.
        return Math.round(slot.weight() * 100.0F / totalWeight());
    }

    /** This slot's share of the table, unrounded. */
    public float share(Slot slot) {
        // The result is a percentage, not a fraction: weight 300 of 1000 gives 30.0.
        return slot.weight() * 100.0F / totalWeight();
    }

    /**
     * Expected pearl value of one open: each slot's pearl value weighted by its odds.
     */
    public long expectedValue() {
        long total = 0;
        for (Slot slot : slots) {
            total += slot.pearlValue() * slot.weight();
        }
        // The weighted sum is taken before the single division so fractions from each slot are not
        // lost. The final division still truncates toward zero. A table whose weights sum to 0
        // would divide by zero here.
        return total / totalWeight();
    }

    public static Crate byId(String id) {
        for (Crate crate : values()) {
            // Ids are compared exactly, with case mattering, and the first match in declaration
            // order wins.
            if (crate.id.equals(id)) return crate;
        }
        // Returns null for an unknown or null-free mismatched id, so callers must check the
        // result.
        return null;
    }

    /** The crate with the lowest price. */
    public static Crate cheapest() {
        // The loop uses a strict comparison, so on equal prices the crate declared first is kept.
        // ACCESSORIES and PETS both cost 249.
        Crate best = values()[0];
        for (Crate crate : values()) {
            if (crate.price() < best.price()) best = crate;
        }
        return best;
    }

    /** Clamp an ordinal into range, so a bad index never throws. */
    public static Crate byOrdinal(int ordinal) {
        Crate[] all = values();
        // Out-of-range values are pinned to the ends: -1 gives DRIFT and any index past the end
        // gives SCROLLS. Reordering the constants changes which crate each ordinal maps to.
        return all[Math.max(0, Math.min(ordinal, all.length - 1))];
    }
}
