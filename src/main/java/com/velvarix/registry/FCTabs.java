/*
 * Builds three creative tabs whose display generators list mod items, blocks, fish stacks and
 * vanilla items in a fixed order. Each generator first clears the shared SEEN set, then feeds
 * entries through add. add drops stacks flagged by m_41619_, repeats within the current tab, and
 * stacks whose m_41613_ is not 1. An item named twice in one tab therefore shows once, yet can
 * still show in several tabs. Because SEEN is a single static set, a generator depends on no other
 * tab's generator running while it is filling the set. DECOR and BUILDER each name the previous
 * tab in withTabsBefore, fixing the order MAIN, DECOR, BUILDER.
 */
package com.velvarix.registry;

import com.velvarix.VelvaRix;
import com.velvarix.block.DecorBlock;
import com.velvarix.data.VelvaRixData;
import com.velvarix.fish.FishSpecies;
import com.velvarix.fish.FishStack;
import com.velvarix.item.RodTier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/** Creative tabs: main, decor and builder. */
public final class FCTabs {
    /**
     * This register is created from a key in Registries rather than ForgeRegistries, unlike the
     * other registers in this package.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "velvarix");

    /** Vanilla items listed at the end of the builder tab. */
    private static final Item[] VANILLA = {
            Items.f_42276_, Items.f_42329_, Items.f_42382_, Items.f_151064_,
            Items.f_42435_, Items.f_220216_, Items.f_41983_,
            Items.f_41830_, Items.f_41831_, Items.f_41832_, Items.f_41856_, Items.f_41993_,
            Items.f_41858_, Items.f_41905_, Items.f_42594_, Items.f_41998_, Items.f_42018_,
            Items.f_42019_, Items.f_42020_, Items.f_42170_, Items.f_42064_, Items.f_41958_,
            Items.f_151048_, Items.f_151047_, Items.f_151034_, Items.f_151035_,
            Items.f_42051_, Items.f_42755_, Items.f_151054_, Items.f_151087_,
            Items.f_151016_, Items.f_151015_,
            Items.f_42192_, Items.f_42193_, Items.f_42194_, Items.f_42251_,
            Items.f_42285_, Items.f_42286_, Items.f_42287_, Items.f_42288_,
            Items.f_42289_, Items.f_42290_, Items.f_42291_, Items.f_42292_,
            Items.f_42293_, Items.f_42294_, Items.f_42300_, Items.f_42301_,
            Items.f_42302_, Items.f_42356_, Items.f_42357_,
            Items.f_41910_, Items.f_41867_, Items.f_41868_, Items.f_42094_,
            Items.f_41837_, Items.f_41838_, Items.f_41839_, Items.f_41840_,
            Items.f_41841_, Items.f_41842_, Items.f_220179_, Items.f_220180_,
            Items.f_41896_, Items.f_41897_, Items.f_41898_, Items.f_41899_,
            Items.f_41900_, Items.f_41901_, Items.f_220178_, Items.f_151009_,
            Items.f_186362_, Items.f_42799_, Items.f_42800_, Items.f_42801_,
            Items.f_41826_, Items.f_41827_, Items.f_41828_, Items.f_220175_,
            Items.f_151012_, Items.f_151013_,
            Items.f_42647_, Items.f_42700_, Items.f_42753_,
            Items.f_42794_, Items.f_42795_, Items.f_42796_, Items.f_220174_,
            Items.f_42008_, Items.f_42111_,
            Items.f_41914_, Items.f_41915_, Items.f_42038_, Items.f_42039_,
            Items.f_42030_, Items.f_42031_, Items.f_42342_, Items.f_42343_,
            Items.f_42056_, Items.f_42057_,
            Items.f_41965_, Items.f_41927_, Items.f_42066_, Items.f_42092_,
            Items.f_41929_, Items.f_42073_, Items.f_42106_, Items.f_41924_, Items.f_42077_,
            Items.f_41864_, Items.f_42210_, Items.f_41865_, Items.f_42211_,
            Items.f_41866_, Items.f_41909_, Items.f_41911_, Items.f_41982_,
            Items.f_42029_, Items.f_151025_, Items.f_151017_,
            Items.f_41939_, Items.f_41940_, Items.f_41941_, Items.f_41942_,
            Items.f_41943_, Items.f_41948_, Items.f_41949_, Items.f_41950_,
            Items.f_42206_, Items.f_42207_, Items.f_42208_, Items.f_42209_,
            Items.f_271209_, Items.f_41952_, Items.f_41953_,
            Items.f_42046_, Items.f_42028_, Items.f_42129_, Items.f_41979_,
            Items.f_41981_, Items.f_41980_, Items.f_42201_, Items.f_42363_,
            Items.f_42000_, Items.f_42778_, Items.f_42779_, Items.f_42781_, Items.f_42026_,
            Items.f_42768_, Items.f_42009_, Items.f_41960_, Items.f_41963_,
            Items.f_42340_, Items.f_42262_, Items.f_41863_, Items.f_42447_,
            Items.f_42448_, Items.f_151033_, Items.f_42127_
    };

    private FCTabs() {}
    /** Items already added to the tab being built, so nothing is listed twice. */
    private static final Set<Item> SEEN = new HashSet<>();
    /**
     * Each call makes a fresh ItemStack from the ItemLike, so the checks see that item's default
     * stack. Blocks and items can both be passed.
     */
    private static void add(CreativeModeTab.Output output, ItemLike thing) {
        ItemStack stack = new ItemStack(thing);
        // Short-circuit order matters. When m_41619_ is true, SEEN is not touched. Otherwise
        // SEEN.add both tests and records the item, returning false on a repeat, so the second
        // call for the same item within one tab returns here.
        if (stack.m_41619_() || !SEEN.add(stack.m_41720_())) {
            return;
        }
        // Any m_41613_ value other than 1 is reported and the stack is dropped. The item was
        // already recorded in SEEN above, so it is warned about at most once per tab.
        if (stack.m_41613_() != 1) {
            VelvaRix.LOGGER.warn("[VelvaRix] creative tab skipped {}: it has no item form", thing);
            return;
        }
        // Output order follows call order, so the sequence of add calls in each generator is the
        // order players see.
        output.m_246342_(stack);
    }


    /** Gear, materials, furniture, food, blocks and one of each fish species. */
    public static final RegistryObject<CreativeModeTab> MAIN = TABS.register("main", () ->
            CreativeModeTab.builder().m_257941_(Component.m_237115_("itemGroup.velvarix"))
                    .m_257737_(() -> new ItemStack(FCItems.RODS.get(RodTier.CORAL).get()))
                    .m_257501_((params, out) -> {
                        // Clearing first makes duplicate checks per tab. Without it, items already
                        // listed by a tab generated earlier would silently vanish from this one.
                        SEEN.clear();
                        // Rods come first, in RodTier declaration order.
                        for (RodTier tier : RodTier.values()) {
                            add(out, FCItems.RODS.get(tier).get());
                        }
                        add(out, FCItems.COMPASS.get());
                        add(out, FCItems.JOURNAL.get());
                        add(out, FCItems.TABLET.get());
                        add(out, FCItems.ABYSSAL_ESSENCE.get());
                        add(out, FCItems.SUNKEN_TREASURE.get());
                        add(out, FCItems.WHETSTONE.get());
                        add(out, FCItems.CANNONBALL.get());
                        add(out, FCItems.TOOLKIT.get());
                        add(out, FCItems.BACKPACK_SMALL.get());
                        add(out, FCItems.BACKPACK_MEDIUM.get());
                        add(out, FCItems.BACKPACK_LARGE.get());
                        add(out, FCItems.DRIFTWOOD.get());
                        add(out, FCItems.PLANT_FIBER.get());
                        add(out, FCItems.SEASHELL.get());
                        add(out, FCItems.TIDE_RESIN.get());
                        add(out, FCItems.IRON_SCRAP.get());
                        add(out, FCItems.TIDE_GLASS.get());
                        add(out, FCItems.SEA_HERB.get());
                        add(out, FCItems.SEA_CHOWDER.get());
                        add(out, FCItems.FLINT_KNIFE.get());
                        add(out, FCItems.DRIFTWOOD_TROWEL.get());
                        add(out, FCItems.PRY_BAR.get());
                        add(out, FCItems.RESIN_TORCH.get());
                        add(out, FCItems.TIDE_SPYGLASS.get());
                        add(out, FCItems.TREASURE_MAP.get());
                        // These map-backed groups appear in the iteration order of each map's
                        // values().
                        FCItems.LINES.values().forEach(i -> add(out, i.get()));
                        FCItems.HOOKS.values().forEach(i -> add(out, i.get()));
                        FCItems.BAITS.values().forEach(i -> add(out, i.get()));
                        FCItems.FEEDERS.values().forEach(i -> add(out, i.get()));
                        add(out, FCItems.GROUNDBAIT.get());
                        add(out, FCItems.GROUNDBAIT_RICH.get());
                        add(out, FCBlocks.CRAB_POT.get());
                        add(out, FCBlocks.SHRIMP_NET.get());
                        add(out, FCBlocks.DREDGE_NET.get());
                        add(out, FCBlocks.ROD_STAND.get());
                        add(out, FCBlocks.TROPHY_STAND.get());
                        add(out, FCBlocks.FISH_TANK.get());
                        add(out, FCBlocks.LEADERBOARD.get());
                        add(out, FCBlocks.FISHING_SEAT.get());
                        add(out, FCBlocks.CRATE_STOOL.get());
                        add(out, FCBlocks.BARREL_SEAT.get());
                        add(out, FCBlocks.FOLDING_STOOL.get());
                        add(out, FCBlocks.DRIFTWOOD_BENCH.get());
                        add(out, FCBlocks.CAPTAINS_CHAIR.get());
                        add(out, FCItems.GRILLED_FISH.get());
                        add(out, FCItems.SMOKED_FISH.get());
                        add(out, FCItems.FISH_SKEWER.get());
                        add(out, FCItems.RUM.get());
                        add(out, FCItems.KELP_ALE.get());
                        add(out, FCItems.STORM_GROG.get());
                        FCItems.BOOSTS.values().forEach(i -> add(out, i.get()));
                        add(out, FCBlocks.SHIPYARD.get());
                        add(out, FCBlocks.CARGO_HOLD.get());
                        add(out, FCBlocks.ISLAND_CORE.get());
                        add(out, FCBlocks.ALTAR.get());
                        add(out, FCItems.SALVAGE.get());
                        add(out, FCItems.BEACON_BOURBON.get());
                        add(out, FCItems.CROSSING_WHISKEY.get());
                        add(out, FCItems.MARLOW_RUM.get());
                        // Every other registered item except the generic fish item.
                        for (RegistryObject<Item> r : FCItems.ITEMS.getEntries()) {
                            // FISH is skipped because fish are added below as per-species stacks.
                            // Every item listed above is already in SEEN, so this loop only
                            // appends items the explicit list missed, in the order getEntries
                            // returns them.
                            if (r.get() == FCItems.FISH.get()) {
                                continue;
                            }
                            add(out, r.get());
                        }
                        // Then one fish of each species at its average weight, sorted by rarity, then id.
                        List<FishSpecies> all = new ArrayList<>(VelvaRixData.allSpecies());
                        // The sort key is the rarity enum's ordinal, then the id string. For
                        // example, two species of equal rarity whose ids end in bass and cod come
                        // out bass first. A copy is sorted, so the collection returned by
                        // allSpecies is not reordered.
                        all.sort(Comparator.<FishSpecies>comparingInt(s -> s.rarity().ordinal())
                                .thenComparing(s -> s.id().toString()));
                        for (FishSpecies species : all) {
                            // Fish stacks go straight to the output, bypassing add and SEEN, so
                            // they are not deduplicated. Weight is the midpoint of the species
                            // range: min 2 and max 6 give 4.0, and the 2f divisor keeps the
                            // division fractional, so 1 and 2 give 1.5.
                            out.m_246342_(FishStack.create(species,
                                    (species.minWeight() + species.maxWeight()) / 2f, 0,
                                    species.basePrice(), "", null));
                        }
                    })
                    .m_257652_());
    /** Decor blocks. */
    public static final RegistryObject<CreativeModeTab> DECOR = TABS.register("decor", () ->
            CreativeModeTab.builder().m_257941_(Component.m_237115_("itemGroup.velvarix_decor"))
                    .m_257737_(() -> new ItemStack(FCBlocks.DECOR.get(DecorBlock.Kind.ANCHOR).get()))
                    .withTabsBefore(MAIN.getId())
                    .m_257501_((params, out) -> {
                        // Cleared so DECOR's list does not depend on what MAIN recorded.
                        SEEN.clear();
                        // Lists only the DECOR map's blocks, in its values() order. BUILDER lists
                        // the same blocks again near its end.
                        FCBlocks.DECOR.values().forEach(b -> add(out, b.get()));
                    })
                    .m_257652_());

    /** Building tab: nests, placers, furniture, decor and vanilla items. */
    public static final RegistryObject<CreativeModeTab> BUILDER = TABS.register("builder", () ->
            CreativeModeTab.builder().m_257941_(Component.m_237115_("itemGroup.velvarix_builder"))
                    .m_257737_(() -> new ItemStack(FCItems.NEST_ITEMS.get(0).get()))
                    .withTabsBefore(DECOR.getId())
                    .m_257501_((params, out) -> {
                        SEEN.clear();
                        // NEST_ITEMS is read in index order. Its first element is also this tab's
                        // icon, so the list must not be empty or building the icon fails.
                        FCItems.NEST_ITEMS.forEach(i -> add(out, i.get()));
                        add(out, FCItems.TIDE_CAIRN_ITEM.get());
                        add(out, FCItems.ISLAND_CLEANSER.get());
                        // ISLAND_CORE, SHIPYARD, CARGO_HOLD and the seats and traps that follow
                        // also appear in MAIN. The SEEN reset lets them show in both tabs.
                        add(out, FCBlocks.ISLAND_CORE.get());
                        add(out, FCItems.HUNT_FISH_PLACER.get());
                        add(out, FCItems.DEER_PLACER.get());
                        add(out, FCBlocks.SHIPYARD.get());
                        add(out, FCBlocks.CARGO_HOLD.get());
                        add(out, FCBlocks.ROD_STAND.get());
                        add(out, FCBlocks.TROPHY_STAND.get());
                        add(out, FCBlocks.FISH_TANK.get());
                        add(out, FCBlocks.LEADERBOARD.get());
                        add(out, FCBlocks.FISHING_SEAT.get());
                        add(out, FCBlocks.CRATE_STOOL.get());
                        add(out, FCBlocks.BARREL_SEAT.get());
                        add(out, FCBlocks.FOLDING_STOOL.get());
                        add(out, FCBlocks.DRIFTWOOD_BENCH.get());
                        add(out, FCBlocks.CAPTAINS_CHAIR.get());
                        add(out, FCBlocks.CRAB_POT.get());
                        add(out, FCBlocks.SHRIMP_NET.get());
                        add(out, FCBlocks.DREDGE_NET.get());
                        // Decor blocks follow the mod entries, repeating the DECOR tab's contents.
                        FCBlocks.DECOR.values().forEach(b -> add(out, b.get()));
                        // Vanilla items come last. Any item repeated within VANILLA, or already
                        // listed above, is added only once.
                        for (Item item : VANILLA) {
                            add(out, item);
                        }
                    })
                    .m_257652_());

    /**
     * Attach to the mod event bus like the other registers. The tab fields resolve only after the
     * registry event.
     */
    public static void register(IEventBus bus) {
        TABS.register(bus);
    }
}
