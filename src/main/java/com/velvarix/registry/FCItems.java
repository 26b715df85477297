/*
 * Declares the mod's items on one Forge DeferredRegister, ITEMS, as static fields. Their suppliers
 * build the Item objects only when Forge fires the item registry event. Static initializers run in
 * textual order, so maps such as RODS, LINES and DIVE_SUITS exist before the static blocks and
 * helper calls that fill them. Whole families of items are generated by looping over enums or a
 * key table. Block items reach their blocks through FCBlocks inside the suppliers, so those blocks
 * are resolved only at registration time. register(bus) initializes this class and hands ITEMS to
 * the mod event bus.
 */
package com.velvarix.registry;

import com.velvarix.item.CompassItem;
import com.velvarix.item.DrinkItem;
import com.velvarix.item.ExpeditionToolItem;
import com.velvarix.item.FishItem;
import com.velvarix.item.GroundbaitItem;
import com.velvarix.item.HarpoonItem;
import com.velvarix.item.HintItem;
import com.velvarix.item.IceAugerItem;
import com.velvarix.item.JournalItem;
import com.velvarix.item.NpcWandItem;
import com.velvarix.item.OxygenTankItem;
import com.velvarix.item.SaberItem;
import com.velvarix.item.TrapBlockItem;
import com.velvarix.item.TreasureItem;
import com.velvarix.item.WhetstoneItem;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * All VelvaRix items.
 */
public final class FCItems {

    /**
     * Every entry below is queued on this register under the "velvarix" namespace, so a registry
     * name such as "fish" becomes velvarix:fish. The register rejects the same name queued twice,
     * which is why the loops below skip members that already have a dedicated field.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "velvarix");

    /**
     * The pattern every field shares: ITEMS.register stores the supplier and returns a
     * RegistryObject handle at once. The FishItem itself is built later, during the registry
     * event, so get() on the handle is usable only after that.
     */
    public static final RegistryObject<Item> FISH = ITEMS.register("fish",
            () -> new FishItem(new Item.Properties().m_41487_(1)));

    /**
     * Journal, compass and abyssal essence pass Rarity.UNCOMMON to their properties; the sunken
     * treasure passes RARE.
     */
    public static final RegistryObject<Item> JOURNAL = ITEMS.register("journal",
            () -> new JournalItem(new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    public static final RegistryObject<Item> COMPASS = ITEMS.register("harbour_compass",
            () -> new CompassItem(new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    /**
     * HintItem takes a translation key as its second argument; the salvage item at the end of the
     * class builds the same class with a different key.
     */
    public static final RegistryObject<Item> ABYSSAL_ESSENCE = ITEMS.register("abyssal_essence",
            () -> new HintItem(new Item.Properties().m_41497_(Rarity.UNCOMMON),
                    "tooltip.velvarix.essence_hint"));

    public static final RegistryObject<Item> SUNKEN_TREASURE = ITEMS.register("sunken_treasure",
            () -> new TreasureItem(new Item.Properties().m_41497_(Rarity.RARE)));

    // Fishing rods, one per RodTier; driftwood is registered first.
    public static final Map<com.velvarix.item.RodTier, RegistryObject<Item>> RODS
            = new EnumMap<>(com.velvarix.item.RodTier.class);

    /**
     * RODS is declared above this line on purpose. rod() writes into it, and static fields are
     * initialized top to bottom, so moving the map below would leave it null when rod() runs and
     * would fail class initialization. Driftwood gets its own field and is queued before the other
     * tiers.
     */
    public static final RegistryObject<Item> ROD_DRIFTWOOD = rod(com.velvarix.item.RodTier.DRIFTWOOD);

    static {
        // Queues the remaining tiers in enum order. Driftwood is skipped because an entry named
        // rod_ plus its name is already queued, and queuing it again would be a duplicate
        // registration.
        for (com.velvarix.item.RodTier tier : com.velvarix.item.RodTier.values()) {
            if (tier != com.velvarix.item.RodTier.DRIFTWOOD) rod(tier);
        }
    }

    /**
     * The block is fetched with FCBlocks.SHIPYARD.get() inside the supplier. The block exists only
     * once Forge has filled the block registry, which happens before the item registry event, so
     * calling get() while this class initializes would fail.
     */
    public static final RegistryObject<Item> SHIPYARD_ITEM = ITEMS.register("shipyard",
            () -> new BlockItem(FCBlocks.SHIPYARD.get(), new Item.Properties()));
    public static final RegistryObject<Item> HELM_ITEM = ITEMS.register("helm",
            () -> new BlockItem(FCBlocks.HELM.get(), new Item.Properties()));
    public static final RegistryObject<Item> CARGO_HOLD_ITEM = ITEMS.register("cargo_hold",
            () -> new BlockItem(FCBlocks.CARGO_HOLD.get(), new Item.Properties()));

    public static final RegistryObject<Item> ISLAND_CORE_ITEM = ITEMS.register("island_core",
            () -> new BlockItem(FCBlocks.ISLAND_CORE.get(), new Item.Properties()));
    /**
     * Of the block items in this group, only the altar item is given Rarity.EPIC.
     */
    public static final RegistryObject<Item> ALTAR_ITEM = ITEMS.register("altar",
            () -> new BlockItem(FCBlocks.ALTAR.get(), new Item.Properties().m_41497_(Rarity.EPIC)));

    /**
     * The four tackle maps are EnumMaps, so they iterate in the enum's declaration order. Each
     * holds one handle for every constant except NONE.
     */
    public static final java.util.Map<com.velvarix.tackle.LineType, RegistryObject<Item>> LINES
            = new java.util.EnumMap<>(com.velvarix.tackle.LineType.class);
    public static final java.util.Map<com.velvarix.tackle.HookType, RegistryObject<Item>> HOOKS
            = new java.util.EnumMap<>(com.velvarix.tackle.HookType.class);
    public static final java.util.Map<com.velvarix.tackle.BaitType, RegistryObject<Item>> BAITS
            = new java.util.EnumMap<>(com.velvarix.tackle.BaitType.class);
    public static final java.util.Map<com.velvarix.tackle.FeederType, RegistryObject<Item>> FEEDERS
            = new java.util.EnumMap<>(com.velvarix.tackle.FeederType.class);
    static {
        // NONE is skipped in each of the four loops, so a lookup such as LINES.get(LineType.NONE)
        // returns null. Each registry name is a prefix plus the constant's id(); for example, an
        // id of "x" gives line_x. The enhanced-for variable is a fresh, effectively final variable
        // on every pass, so each supplier captures its own t.
        for (var t : com.velvarix.tackle.LineType.values())
            if (t != com.velvarix.tackle.LineType.NONE)
                LINES.put(t, ITEMS.register("line_" + t.id(),
                        () -> new com.velvarix.item.TackleItem.Line(t, new Item.Properties().m_41487_(16))));
        for (var t : com.velvarix.tackle.HookType.values())
            if (t != com.velvarix.tackle.HookType.NONE)
                HOOKS.put(t, ITEMS.register("hook_" + t.id(),
                        () -> new com.velvarix.item.TackleItem.Hook(t, new Item.Properties().m_41487_(16))));
        for (var t : com.velvarix.tackle.FeederType.values())
            if (t != com.velvarix.tackle.FeederType.NONE)
                FEEDERS.put(t, ITEMS.register("feeder_" + t.id(),
                        () -> new com.velvarix.item.TackleItem.Feeder(t, new Item.Properties().m_41487_(16))));
        // Bait items are the only tackle items built with a bare Item.Properties, without the 16
        // passed for lines, hooks and feeders.
        for (var t : com.velvarix.tackle.BaitType.values())
            if (t != com.velvarix.tackle.BaitType.NONE)
                BAITS.put(t, ITEMS.register("bait_" + t.id(),
                        () -> new com.velvarix.item.TackleItem.Bait(t, new Item.Properties())));
    }

    /**
     * The tablet passes 1 and Rarity.UNCOMMON; the placement tools below chain the same 1 with
     * EPIC instead.
     */
    public static final RegistryObject<Item> TABLET = ITEMS.register("tablet",
            () -> new com.velvarix.item.TabletItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));

    // --- Placement tools ---
    public static final RegistryObject<Item> CRATE_CHEST = ITEMS.register("crate_chest",
            () -> new com.velvarix.item.CrateChestItem(
                    new Item.Properties().m_41487_(16).m_41497_(Rarity.EPIC)));
    public static final RegistryObject<Item> NPC_MOVER = ITEMS.register("npc_mover",
            () -> new com.velvarix.item.NpcMoverItem(
                    new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));
    /**
     * The two spawn placers share one class and differ only in the SpawnPlacerItem.Kind constant,
     * HUNT_FISH or DEER.
     */
    public static final RegistryObject<Item> HUNT_FISH_PLACER = ITEMS.register("hunt_fish_placer",
            () -> new com.velvarix.item.SpawnPlacerItem(
                    com.velvarix.item.SpawnPlacerItem.Kind.HUNT_FISH,
                    new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));
    public static final RegistryObject<Item> DEER_PLACER = ITEMS.register("deer_placer",
            () -> new com.velvarix.item.SpawnPlacerItem(
                    com.velvarix.item.SpawnPlacerItem.Kind.DEER,
                    new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));
    /**
     * The three hologram placers are the same HologramPlacerItem class, told apart by Kind: TOPS,
     * DONORS or TEXT.
     */
    public static final RegistryObject<Item> HOLOGRAM_TOPS = ITEMS.register("hologram_tops",
            () -> new com.velvarix.item.HologramPlacerItem(
                    com.velvarix.item.HologramPlacerItem.Kind.TOPS,
                    new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));
    public static final RegistryObject<Item> HOLOGRAM_DONORS = ITEMS.register("hologram_donors",
            () -> new com.velvarix.item.HologramPlacerItem(
                    com.velvarix.item.HologramPlacerItem.Kind.DONORS,
                    new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));
    public static final RegistryObject<Item> HOLOGRAM_TEXT = ITEMS.register("hologram_text",
            () -> new com.velvarix.item.HologramPlacerItem(
                    com.velvarix.item.HologramPlacerItem.Kind.TEXT,
                    new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));

    // Active-effect charms: one item per BoostType at its default magnitude.
    public static final java.util.Map<com.velvarix.economy.BoostType, RegistryObject<Item>> BOOSTS
            = new java.util.EnumMap<>(com.velvarix.economy.BoostType.class);
    static {
        // Unlike the tackle loops, this loop skips nothing. Each BoostType gets a charm_ item
        // built with its defaultMagnitude() and the fixed argument 30, and every charm is
        // Rarity.RARE.
        for (var t : com.velvarix.economy.BoostType.values())
            BOOSTS.put(t, ITEMS.register("charm_" + t.id(),
                    () -> new com.velvarix.item.BoostItem(t, t.defaultMagnitude(), 30,
                            new Item.Properties().m_41497_(Rarity.RARE))));
    }

    // --- Backpacks ---
    public static final RegistryObject<Item> BACKPACK_SMALL = ITEMS.register("backpack_small",
            () -> new com.velvarix.item.BackpackItem(
                    com.velvarix.item.BackpackItem.Size.SMALL,
                    new Item.Properties().m_41487_(1)));
    /**
     * The three backpack sizes step up in rarity: SMALL passes no rarity, MEDIUM passes UNCOMMON
     * and LARGE passes RARE, while all three pass 1.
     */
    public static final RegistryObject<Item> BACKPACK_MEDIUM = ITEMS.register("backpack_medium",
            () -> new com.velvarix.item.BackpackItem(
                    com.velvarix.item.BackpackItem.Size.MEDIUM,
                    new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<Item> BACKPACK_LARGE = ITEMS.register("backpack_large",
            () -> new com.velvarix.item.BackpackItem(
                    com.velvarix.item.BackpackItem.Size.LARGE,
                    new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));

    // --- Expedition Kit (survival & resources) ---
    public static final RegistryObject<Item> DRIFTWOOD = ITEMS.register("driftwood",
            () -> new Item(new Item.Properties()));
    /**
     * Plain crafting materials are bare vanilla Item instances with no behaviour of their own; of
     * this group, only tide glass is given a rarity.
     */
    public static final RegistryObject<Item> PLANT_FIBER = ITEMS.register("plant_fiber",
            () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SEASHELL = ITEMS.register("seashell",
            () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> TIDE_RESIN = ITEMS.register("tide_resin",
            () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> IRON_SCRAP = ITEMS.register("iron_scrap",
            () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> TIDE_GLASS = ITEMS.register("tide_glass",
            () -> new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    /**
     * The effect is wrapped in a supplier with a chance of 1f, so it applies every time the herb
     * is eaten. MobEffectInstance takes a duration in ticks and an amplifier: 5 * 20 is 100 ticks,
     * five seconds at twenty ticks per second, and amplifier 0 is level I.
     */
    public static final RegistryObject<Item> SEA_HERB = ITEMS.register("sea_herb",
            () -> new Item(new Item.Properties()
                    .m_41489_(new FoodProperties.Builder().m_38760_(2).m_38758_(0.4f).m_38765_()
                            .effect(() -> new MobEffectInstance(MobEffects.f_19605_, 5 * 20, 0), 1f)
                            .m_38767_())));
    /**
     * Both effects use chance 1f. The first lasts 10 * 20 = 200 ticks at amplifier 1, which is
     * level II; the second lasts 30 * 20 = 600 ticks at amplifier 0.
     */
    public static final RegistryObject<Item> SEA_CHOWDER = ITEMS.register("sea_chowder",
            () -> new Item(new Item.Properties().m_41487_(16)
                    .m_41489_(new FoodProperties.Builder().m_38760_(9).m_38758_(0.9f)
                            .effect(() -> new MobEffectInstance(MobEffects.f_19605_, 10 * 20, 1), 1f)
                            .effect(() -> new MobEffectInstance(MobEffects.f_19606_, 30 * 20, 0), 1f)
                            .m_38767_())));
    /**
     * The string given to ExpeditionToolItem does not always equal the registry name: flint_knife
     * passes "knife", driftwood_trowel "trowel" and resin_torch "torch", while only pry_bar passes
     * its own name.
     */
    public static final RegistryObject<Item> FLINT_KNIFE = ITEMS.register("flint_knife",
            () -> new ExpeditionToolItem("knife", new Item.Properties().m_41503_(64)));
    public static final RegistryObject<Item> DRIFTWOOD_TROWEL = ITEMS.register("driftwood_trowel",
            () -> new ExpeditionToolItem("trowel", new Item.Properties().m_41503_(32)));
    public static final RegistryObject<Item> PRY_BAR = ITEMS.register("pry_bar",
            () -> new ExpeditionToolItem("pry_bar", new Item.Properties().m_41503_(24)));
    public static final RegistryObject<Item> RESIN_TORCH = ITEMS.register("resin_torch",
            () -> new ExpeditionToolItem("torch", new Item.Properties().m_41487_(16)));

    // --- Breath ---
    public static final RegistryObject<Item> OXYGEN_TANK_SMALL = ITEMS.register("oxygen_tank_small",
            () -> new OxygenTankItem(90, new Item.Properties()));
    /**
     * Tank capacities double at each step: the small tank passes 90, this one 180 and the big one
     * 360.
     */
    public static final RegistryObject<Item> OXYGEN_TANK = ITEMS.register("oxygen_tank",
            () -> new OxygenTankItem(180, new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<Item> OXYGEN_TANK_BIG = ITEMS.register("oxygen_tank_big",
            () -> new OxygenTankItem(360, new Item.Properties().m_41497_(Rarity.RARE)));
    /**
     * -1 sets this tank apart from the three sized tanks above, which pass positive values.
     */
    public static final RegistryObject<Item> OXYGEN_TANK_ETERNAL = ITEMS.register("oxygen_tank_eternal",
            () -> new OxygenTankItem(-1, new Item.Properties().m_41497_(Rarity.EPIC)));
    /**
     * Like the other block items, the compressor resolves its block through FCBlocks only inside
     * the supplier.
     */
    public static final RegistryObject<Item> OXYGEN_COMPRESSOR = ITEMS.register("oxygen_compressor",
            () -> new BlockItem(FCBlocks.OXYGEN_COMPRESSOR.get(), new Item.Properties()));

    // --- Relics and maps ---
    public static final RegistryObject<Item> TIDE_SPYGLASS = ITEMS.register("tide_spyglass",
            () -> new com.velvarix.item.TideSpyglassItem(
                    new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
    /**
     * RELIC and SHIP_LOG are both RelicItem instances; they differ only in registry name and
     * rarity, RARE versus UNCOMMON.
     */
    public static final RegistryObject<Item> RELIC = ITEMS.register("relic",
            () -> new com.velvarix.item.RelicItem(
                    new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    public static final RegistryObject<Item> SHIP_LOG = ITEMS.register("ship_log",
            () -> new com.velvarix.item.RelicItem(
                    new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<Item> TREASURE_MAP = ITEMS.register("treasure_map",
            () -> new com.velvarix.item.TreasureMapItem(
                    new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));

    // --- Diving suits: the basic set, then every armor part for each other suit ---
    public static final RegistryObject<Item> DIVING_MASK = diveSuit(
            "diving_mask", com.velvarix.item.DiveSuit.BASIC, net.minecraft.world.item.ArmorItem.Type.HELMET);
    /**
     * The basic set is registered under its own names, diving_mask, diving_suit and diving_fins,
     * and has no leggings piece. diveSuit gives these pieces Rarity.COMMON.
     */
    public static final RegistryObject<Item> DIVING_SUIT = diveSuit(
            "diving_suit", com.velvarix.item.DiveSuit.BASIC, net.minecraft.world.item.ArmorItem.Type.CHESTPLATE);
    public static final RegistryObject<Item> DIVING_FINS = diveSuit(
            "diving_fins", com.velvarix.item.DiveSuit.BASIC, net.minecraft.world.item.ArmorItem.Type.BOOTS);
    /**
     * Keys are the suit id and the part text without the diving_ prefix. The LinkedHashMap keeps
     * entries in the order they were queued: suit by suit, then part by part in ArmorItem.Type
     * order.
     */
    public static final java.util.Map<String, RegistryObject<Item>> DIVE_SUITS = new java.util.LinkedHashMap<>();
    static {
        for (var suit : com.velvarix.item.DiveSuit.values()) {
            // BASIC is skipped because its pieces already have the fields above; looping over it
            // would queue a second set of basic pieces under other names.
            if (suit == com.velvarix.item.DiveSuit.BASIC) continue;
            for (var part : net.minecraft.world.item.ArmorItem.Type.values()) {
                // For a suit whose id() is "s" and a part whose m_266355_() is "p", the registry
                // name is diving_s_p and the map key on the next line is s_p.
                String id = "diving_" + suit.id() + "_" + part.m_266355_();
                DIVE_SUITS.put(suit.id() + "_" + part.m_266355_(),
                        diveSuit(id, suit, part));
            }
        }
    }

    /**
     * Shared by the three fields and the loop above. Rarity depends on the suit alone: COMBAT
     * gives RARE, BASIC gives COMMON and every other suit UNCOMMON, so all pieces of one suit
     * share a rarity.
     */
    private static RegistryObject<Item> diveSuit(String id,
                                                 com.velvarix.item.DiveSuit suit,
                                                 net.minecraft.world.item.ArmorItem.Type part) {
        // suit and part are parameters captured by the supplier, so each queued entry keeps its
        // own pair.
        return ITEMS.register(id, () -> new com.velvarix.item.DiveSuitItem(suit, part,
                new Item.Properties().m_41487_(1).m_41497_(
                        suit == com.velvarix.item.DiveSuit.COMBAT ? Rarity.RARE
                                : suit == com.velvarix.item.DiveSuit.BASIC ? Rarity.COMMON
                                : Rarity.UNCOMMON)));
    }

    // --- Battle Pass ---
    public static final RegistryObject<Item> PASS_VOUCHER = ITEMS.register("pass_voucher",
            () -> new com.velvarix.item.PassVoucherItem(
                    new Item.Properties().m_41487_(16).m_41497_(Rarity.EPIC)));
    public static final RegistryObject<Item> PET_TOKEN = ITEMS.register("pet_token",
            () -> new com.velvarix.item.PetTokenItem(new Item.Properties().m_41487_(16)));
    /**
     * The two CaseItem entries differ in Kind, PETS or SCROLLS, and in rarity, RARE or UNCOMMON.
     */
    public static final RegistryObject<Item> PET_CASE = ITEMS.register("pet_case",
            () -> new com.velvarix.item.CaseItem(com.velvarix.item.CaseItem.Kind.PETS,
                    new Item.Properties().m_41487_(16).m_41497_(Rarity.RARE)));
    public static final RegistryObject<Item> SCROLL_CASE = ITEMS.register("scroll_case",
            () -> new com.velvarix.item.CaseItem(com.velvarix.item.CaseItem.Kind.SCROLLS,
                    new Item.Properties().m_41487_(16).m_41497_(Rarity.UNCOMMON)));

    // --- Supply crate keys: id and rarity ---
    public static final Map<String, RegistryObject<Item>> CRATE_KEYS = new java.util.LinkedHashMap<>();
    static {
        // Each row is {id, rarity name}. The second string goes through Rarity.valueOf, so it must
        // match a constant exactly, case included. A mismatch throws IllegalArgumentException and
        // fails the initialization of this whole class.
        String[][] keys = {
                {"drift", "UNCOMMON"}, {"deep", "RARE"}, {"tidefall", "EPIC"},
                {"all_or_nothing", "EPIC"}, {"accessories", "RARE"},
                {"pets", "EPIC"}, {"scrolls", "UNCOMMON"},
        };
        for (String[] k : keys) {
            String id = k[0];
            Rarity rarity = Rarity.valueOf(k[1]);
            // For example, the row {"deep", "RARE"} queues crate_key_deep with Rarity.RARE and
            // stores it under the key "deep". id and rarity are new locals on each pass, so each
            // supplier keeps its own row's values.
            CRATE_KEYS.put(id, ITEMS.register("crate_key_" + id,
                    () -> new com.velvarix.item.CrateKeyItem(id,
                            new Item.Properties().m_41487_(64).m_41497_(rarity))));
        }
    }

    /**
     * The harpoon and the toolkit further down both pass a number through m_41503_, 200 and 256.
     */
    public static final RegistryObject<Item> HARPOON = ITEMS.register("harpoon",
            () -> new HarpoonItem(new Item.Properties()
                    .m_41503_(200).m_41497_(Rarity.UNCOMMON)));

    public static final RegistryObject<Item> NPC_WAND = ITEMS.register("npc_wand",
            () -> new NpcWandItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));

    /**
     * The two talent scrolls are plain items that share the number 64; the epic one adds only
     * Rarity.EPIC.
     */
    public static final RegistryObject<Item> TALENT_SCROLL = ITEMS.register("talent_scroll",
            () -> new Item(new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> TALENT_SCROLL_EPIC = ITEMS.register("talent_scroll_epic",
            () -> new Item(new Item.Properties().m_41487_(64).m_41497_(Rarity.EPIC)));

    public static final RegistryObject<Item> ICE_AUGER = ITEMS.register("ice_auger",
            () -> new IceAugerItem(new Item.Properties().m_41487_(1)));

    /**
     * The cannonball is a plain item, and the whetstone has its own class with default properties.
     */
    public static final RegistryObject<Item> CANNONBALL = ITEMS.register("cannonball",
            () -> new Item(new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> WHETSTONE = ITEMS.register("whetstone",
            () -> new WhetstoneItem(new Item.Properties()));
    public static final RegistryObject<Item> TOOLKIT = ITEMS.register("toolkit",
            () -> new Item(new Item.Properties().m_41503_(256)));

    // --- Sabers: one per grade, rare from step 4 upwards ---
    public static final java.util.Map<SaberItem.Grade, RegistryObject<Item>> SABERS
            = new java.util.EnumMap<>(SaberItem.Grade.class);
    static {
        // SABER, below this block, reads IRON out of this map, so it has to stay after the block.
        // Because every grade is put, that lookup finds an entry.
        for (var grade : SaberItem.Grade.values()) {
            // props is built once per grade, outside the supplier, and that one instance is
            // captured by it. A step() of 4 or more gives RARE, so step 3 gives UNCOMMON and step
            // 4 gives RARE.
            Item.Properties props = new Item.Properties()
                    .m_41497_(grade.step() >= 4 ? Rarity.RARE : Rarity.UNCOMMON);
            // Sabers use grade.id() as the whole registry name, with no prefix, unlike the other
            // generated families.
            SABERS.put(grade, ITEMS.register(grade.id(), () -> new SaberItem(grade, props)));
        }
    }
    /** The iron-grade saber. */
    public static final RegistryObject<Item> SABER
            = SABERS.get(SaberItem.Grade.IRON);

    /**
     * Both groundbaits are GroundbaitItem tied to a BaitType: WORM for the plain one, and
     * SQUID_STRIP for the rich one, which also carries UNCOMMON.
     */
    public static final RegistryObject<Item> GROUNDBAIT = ITEMS.register("groundbait",
            () -> new GroundbaitItem(com.velvarix.tackle.BaitType.WORM,
                    new Item.Properties()));
    public static final RegistryObject<Item> GROUNDBAIT_RICH = ITEMS.register("groundbait_rich",
            () -> new GroundbaitItem(com.velvarix.tackle.BaitType.SQUID_STRIP,
                    new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    /**
     * The three traps use TrapBlockItem in place of BlockItem and still resolve their blocks only
     * inside the supplier.
     */
    public static final RegistryObject<Item> CRAB_POT_ITEM = ITEMS.register("crab_pot",
            () -> new TrapBlockItem(FCBlocks.CRAB_POT.get(), new Item.Properties()));
    public static final RegistryObject<Item> SHRIMP_NET_ITEM = ITEMS.register("shrimp_net",
            () -> new TrapBlockItem(FCBlocks.SHRIMP_NET.get(), new Item.Properties()));
    public static final RegistryObject<Item> DREDGE_NET_ITEM = ITEMS.register("dredge_net",
            () -> new TrapBlockItem(FCBlocks.DREDGE_NET.get(), new Item.Properties()));

    public static final RegistryObject<Item> ROD_STAND_ITEM = ITEMS.register("rod_stand",
            () -> new BlockItem(FCBlocks.ROD_STAND.get(), new Item.Properties()));
    /**
     * An anonymous BlockItem subclass that overrides initializeClient. Forge calls that hook to
     * collect client extensions, and the extension given here returns
     * RainbowChestItemRenderer.INSTANCE as the item's custom renderer. The renderer class is named
     * only inside that client hook.
     */
    public static final RegistryObject<Item> RAINBOW_CHEST_ITEM = ITEMS.register("rainbow_chest",
            () -> new BlockItem(FCBlocks.RAINBOW_CHEST.get(), new Item.Properties().m_41497_(Rarity.EPIC)) {
                @Override
                public void initializeClient(java.util.function.Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> consumer) {
                    consumer.accept(new net.minecraftforge.client.extensions.common.IClientItemExtensions() {
                        @Override
                        public net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer getCustomRenderer() {
                            return com.velvarix.client.render.RainbowChestItemRenderer.INSTANCE;
                        }
                    });
                }
            });
    /**
     * Uses the same renderer hook as the rainbow chest, with StorageChestItemRenderer, and adds a
     * tooltip override that reports the chest's capacity.
     */
    public static final RegistryObject<Item> STORAGE_CHEST_ITEM = ITEMS.register("storage_chest",
            () -> new BlockItem(FCBlocks.STORAGE_CHEST.get(), new Item.Properties()) {
                @Override
                public void initializeClient(java.util.function.Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> consumer) {
                    consumer.accept(new net.minecraftforge.client.extensions.common.IClientItemExtensions() {
                        @Override
                        public net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer getCustomRenderer() {
                            return com.velvarix.client.render.StorageChestItemRenderer.INSTANCE;
                        }
                    });
                }
                @Override
                public void m_7373_(ItemStack stack, @org.jetbrains.annotations.Nullable Level level,
                                    java.util.List<net.minecraft.network.chat.Component> tooltip,
                                    net.minecraft.world.item.TooltipFlag flag) {
                    // The tier falls back to 0 when stack.m_41783_() is null. Otherwise it is the
                    // "Tier" value read from the "BlockEntityTag" compound.
                    int tier = stack.m_41783_() == null ? 0
                            : stack.m_41783_().m_128469_("BlockEntityTag").m_128451_("Tier");
                    // StorageChestBlockEntity.capacity(tier) becomes the argument of the
                    // storage.velvarix.tooltip translation. The line is appended after the entries
                    // already in the list and coloured ChatFormatting.GRAY.
                    tooltip.add(net.minecraft.network.chat.Component
                            .m_237110_("storage.velvarix.tooltip",
                                    com.velvarix.block.entity.StorageChestBlockEntity.capacity(tier))
                            .m_130940_(net.minecraft.ChatFormatting.GRAY));
                }
            });
    public static final RegistryObject<Item> FISH_TANK_ITEM = ITEMS.register("fish_tank",
            () -> new BlockItem(FCBlocks.FISH_TANK.get(), new Item.Properties()));
    public static final RegistryObject<Item> TROPHY_STAND_ITEM = ITEMS.register("trophy_stand",
            () -> new BlockItem(FCBlocks.TROPHY_STAND.get(), new Item.Properties()));
    public static final RegistryObject<Item> LEADERBOARD_ITEM = ITEMS.register("leaderboard",
            () -> new BlockItem(FCBlocks.LEADERBOARD.get(), new Item.Properties()));

    // --- Ambience & decor kits ---
    public static final java.util.Map<com.velvarix.block.DecorBlock.Kind, RegistryObject<Item>> DECOR_ITEMS
            = new java.util.EnumMap<>(com.velvarix.block.DecorBlock.Kind.class);
    static {
        // The registry name is k.id() directly, with no prefix. FCBlocks.DECOR.get(k).get() runs
        // only inside the supplier, so both the map lookup and the block fetch wait for the item
        // registry event.
        for (var k : com.velvarix.block.DecorBlock.Kind.values())
            DECOR_ITEMS.put(k, ITEMS.register(k.id(),
                    () -> new com.velvarix.item.DecorItem(
                            FCBlocks.DECOR.get(k).get(), new Item.Properties())));
    }
    /**
     * List.of yields an unmodifiable list whose index i holds the item for FCBlocks.NESTS.get(i).
     */
    public static final java.util.List<RegistryObject<Item>> NEST_ITEMS = java.util.List.of(
            nestItem(0), nestItem(1), nestItem(2));
    private static RegistryObject<Item> nestItem(int i) {
        // Names are one-based while indices are zero-based: nestItem(0) queues monster_nest_1 over
        // NESTS.get(0), and nestItem(2) queues monster_nest_3 over NESTS.get(2).
        return ITEMS.register("monster_nest_" + (i + 1),
                () -> new BlockItem(FCBlocks.NESTS.get(i).get(), new Item.Properties()));
    }
    public static final RegistryObject<Item> TIDE_CAIRN_ITEM = ITEMS.register("tide_cairn",
            () -> new BlockItem(FCBlocks.TIDE_CAIRN.get(), new Item.Properties()));
    /**
     * The cleanser has its own item class and passes 1.
     */
    public static final RegistryObject<Item> ISLAND_CLEANSER = ITEMS.register("island_cleanser",
            () -> new com.velvarix.item.IslandCleanserItem(new Item.Properties().m_41487_(1)));

    // --- Seats ---
    public static final RegistryObject<Item> FISHING_SEAT_ITEM = ITEMS.register("fishing_seat",
            () -> new BlockItem(FCBlocks.FISHING_SEAT.get(), new Item.Properties()));
    /**
     * The seat items are plain BlockItems whose blocks, like the others, are fetched inside their
     * suppliers.
     */
    public static final RegistryObject<Item> CRATE_STOOL_ITEM = ITEMS.register("crate_stool",
            () -> new BlockItem(FCBlocks.CRATE_STOOL.get(), new Item.Properties()));
    public static final RegistryObject<Item> BARREL_SEAT_ITEM = ITEMS.register("barrel_seat",
            () -> new BlockItem(FCBlocks.BARREL_SEAT.get(), new Item.Properties()));
    public static final RegistryObject<Item> FOLDING_STOOL_ITEM = ITEMS.register("folding_stool",
            () -> new BlockItem(FCBlocks.FOLDING_STOOL.get(), new Item.Properties()));
    public static final RegistryObject<Item> DRIFTWOOD_BENCH_ITEM = ITEMS.register("driftwood_bench",
            () -> new BlockItem(FCBlocks.DRIFTWOOD_BENCH.get(), new Item.Properties()));
    public static final RegistryObject<Item> CAPTAINS_CHAIR_ITEM = ITEMS.register("captains_chair",
            () -> new BlockItem(FCBlocks.CAPTAINS_CHAIR.get(), new Item.Properties()));

    // --- Edibles: cooking & brewing ---
    public static final RegistryObject<Item> GRILLED_FISH = ITEMS.register("grilled_fish",
            () -> new Item(new Item.Properties().m_41487_(16)
                    .m_41489_(new FoodProperties.Builder().m_38760_(8).m_38758_(0.8f).m_38767_())));
    /**
     * Grilled fish, smoked fish and the skewer all pass 16 and build food properties with
     * FoodProperties.Builder, but unlike the sea herb and chowder they add no effects. The skewer
     * chains one extra builder call.
     */
    public static final RegistryObject<Item> SMOKED_FISH = ITEMS.register("smoked_fish",
            () -> new Item(new Item.Properties().m_41487_(16)
                    .m_41489_(new FoodProperties.Builder().m_38760_(9).m_38758_(1.0f).m_38767_())));
    public static final RegistryObject<Item> FISH_SKEWER = ITEMS.register("fish_skewer",
            () -> new Item(new Item.Properties().m_41487_(16)
                    .m_41489_(new FoodProperties.Builder().m_38760_(6).m_38758_(0.7f)
                            .m_38766_().m_38767_())));
    /**
     * DrinkItem takes the properties, a number (22 here) and then Dose entries, each an effect
     * followed by two numbers. This drink passes one dose, while the ale and grog below pass two.
     */
    public static final RegistryObject<Item> RUM = ITEMS.register("fishermans_rum",
            () -> new DrinkItem(new Item.Properties().m_41497_(Rarity.UNCOMMON), 22,
                    new DrinkItem.Dose(MobEffects.f_19621_, 300, 1)));
    public static final RegistryObject<Item> KELP_ALE = ITEMS.register("kelp_ale",
            () -> new DrinkItem(new Item.Properties(), 12,
                    new DrinkItem.Dose(MobEffects.f_19608_, 240, 0),
                    new DrinkItem.Dose(MobEffects.f_19593_, 150, 0)));
    /**
     * The grog is the only drink in this group with Rarity.RARE, and it passes the largest number
     * of the three, 40.
     */
    public static final RegistryObject<Item> STORM_GROG = ITEMS.register("storm_grog",
            () -> new DrinkItem(new Item.Properties().m_41497_(Rarity.RARE), 40,
                    new DrinkItem.Dose(MobEffects.f_19611_, 420, 0),
                    new DrinkItem.Dose(MobEffects.f_19606_, 180, 0)));

    // --- Spirits ---
    public static final RegistryObject<Item> BEACON_BOURBON = ITEMS.register("beacon_bourbon",
            () -> new DrinkItem(new Item.Properties().m_41497_(Rarity.UNCOMMON), 30,
                    new DrinkItem.Dose(MobEffects.f_19611_, 360, 0)));
    public static final RegistryObject<Item> CROSSING_WHISKEY = ITEMS.register("crossing_whiskey",
            () -> new DrinkItem(new Item.Properties().m_41497_(Rarity.UNCOMMON), 26,
                    new DrinkItem.Dose(MobEffects.f_19621_, 600, 0)));
    /**
     * Of all the drinks, the rum from this section passes the largest number, 50, and it is the
     * only spirit with two doses.
     */
    public static final RegistryObject<Item> MARLOW_RUM = ITEMS.register("marlow_rum",
            () -> new DrinkItem(new Item.Properties().m_41497_(Rarity.RARE), 50,
                    new DrinkItem.Dose(MobEffects.f_19621_, 240, 1),
                    new DrinkItem.Dose(MobEffects.f_19592_, 240, 0)));

    /**
     * Reuses HintItem, the class of the abyssal essence, with the salvage hint key and default
     * properties.
     */
    public static final RegistryObject<Item> SALVAGE = ITEMS.register("salvage",
            () -> new HintItem(new Item.Properties(),
                    "tooltip.velvarix.salvage_hint"));

    /**
     * The private constructor means the class only holds static registrations and is never
     * instantiated.
     */
    private FCItems() {}

    /**
     * Queues rod_ plus tier.getName() and records the handle in RODS before returning it, so both
     * the ROD_DRIFTWOOD field and the static loop leave their tiers in the map.
     */
    private static RegistryObject<Item> rod(com.velvarix.item.RodTier tier) {
        RegistryObject<Item> ro = ITEMS.register("rod_" + tier.getName(),
                () -> new com.velvarix.item.FishingRodItem(
                        tier, new Item.Properties()));
        RODS.put(tier, ro);
        return ro;
    }

    /**
     * Calling this static method first runs FCItems' static initializers, so every field and
     * static block above has queued its entry before ITEMS is attached to the bus. The suppliers
     * then run when Forge fires the item registry event, after the blocks they reference have been
     * registered.
     */
    public static void register(net.minecraftforge.eventbus.api.IEventBus bus) {
        com.velvarix.battlepass.PassItems.init();
        ITEMS.register(bus);
    }
}
