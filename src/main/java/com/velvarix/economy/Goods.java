/*
 * Holds the shop's catalogue of offers and carries out purchases. build() fills one static list
 * the first time all() is called, in a fixed order, so an offer's position in that list is the
 * index passed to byIndex and buy. Each Offer keeps a supplier, so a new ItemStack is built for
 * each sale. buy looks up the offer and sends the ship cannon to buyCannon. Otherwise it checks
 * the hull tier that epic and legendary tackle need, takes coins (or pearls through Premium, when
 * chosen and offered), hands the item over and syncs the player's progress. sellsBlock and
 * harbourOnly answer catalogue questions from the same list.
 */
package com.velvarix.economy;

import com.velvarix.block.DecorBlock;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.entity.ShipEntity;
import com.velvarix.fish.Rarity;
import com.velvarix.item.RodTier;
import com.velvarix.net.s2c.S2CSuccess;
import com.velvarix.registry.FCItems;
import com.velvarix.server.ItemGuard;
import com.velvarix.ship.ShipData;
import com.velvarix.tackle.BaitType;
import com.velvarix.tackle.FeederType;
import com.velvarix.tackle.HookType;
import com.velvarix.tackle.LineType;
import com.velvarix.tackle.Rig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class Goods {

    /**
     * id is the key that harbourOnly and tackleHull parse by prefix. stack is a supplier that is
     * called on each sale or sample. price is in coins, and pearls is the optional premium price.
     */
    public record Offer(String id, Supplier<ItemStack> stack, long price, Shelf shelf,
                        long pearls) {
        public Offer {
            // Both prices are converted here, in the compact constructor, before the fields are
            // set, so every Offer carries converted values whichever constructor made it.
            price = Prices.coins(price);
            // A pearl price of 0 or less stays 0, which is what premium() tests. A positive one is
            // scaled by 800 before Prices.pearlsFor, so 3 becomes pearlsFor(2400).
            pearls = pearls > 0 ? Prices.pearlsFor(Math.round(pearls * 100L * 8.0)) : 0;
        }

        /**
         * Coin-only form: pearls is 0, so premium() is false and buy charges coins for this offer.
         */
        public Offer(String id, Supplier<ItemStack> stack, long price, Shelf shelf) {
            this(id, stack, price, shelf, 0);
        }

        /**
         * Calls the supplier again on every use; the suppliers in build() create their stack
         * inside the lambda.
         */
        public ItemStack sample() {
            return stack.get();
        }

        public boolean premium() {
            return pearls > 0;
        }
    }

    /**
     * Shop categories. Each constant's lower-case name forms its translation key, and item() uses
     * the shelf to decide whether a price is marked up.
     */
    public enum Shelf {
        GEAR("gear"),
        FURNITURE("furniture"),
        USEFUL("useful"),
        DECOR("decor"),
        DRINK("drink"),
        TACKLE("tackle"),
        DIVE("dive"),
        BUILD("build");

        private final String name;

        Shelf(String name) {
            this.name = name;
        }

        public String translationKey() {
            // For example, DRINK gives shop.velvarix.shelf.drink.
            return "shop.velvarix.shelf." + name;
        }
    }

    /**
     * Filled by build() and never cleared. A list position is the offer index used by byIndex and
     * buy, so inserting or reordering entries in build() shifts the index of every later offer.
     */
    private static final List<Offer> OFFERS = new ArrayList<>();
    /**
     * Null until sellsBlock first runs. After that it holds the block of every offer whose stack
     * is a BlockItem.
     */
    private static Set<Block> soldBlocks;

    private Goods() {
    }

    // is this block part of anything the shop stocks?
    public static boolean sellsBlock(Block block) {
        // The cache is built lazily from all() at the first call, which fills the offer list if it
        // is still empty.
        if (soldBlocks == null) {
            Set<Block> sold = new HashSet<>();
            for (Offer offer : all()) {
                try {
                    // Only BlockItem stacks contribute; the pattern variable gives access to the
                    // block added to the set.
                    if (offer.stack().get().m_41720_()
                            instanceof net.minecraft.world.item.BlockItem item) {
                        sold.add(item.m_40614_());
                    }
                } catch (RuntimeException ignored) {
                    // skip offers whose stack cannot be built
                }
            }
            soldBlocks = sold; // computed once and cached
        }
        // A block counts only if some offer's stack was a BlockItem for it when the cache was
        // first built.
        return soldBlocks.contains(block);
    }

    /**
     * Ids of drink offers that harbourOnly reserves for the harbour; golden_carrot is matched by
     * its id like the others.
     */
    private static final Set<String> HARBOUR_DRINKS = Set.of(
            "rum", "kelp_ale", "storm_grog", "beacon_bourbon",
            "crossing_whiskey", "marlow_rum", "golden_carrot");

    /**
     * Same text as the literal that buy compares against to send cannon purchases to buyCannon.
     */
    public static final String SHIP_CANNON = "ship_cannon";

    // offers only the harbour sells: gear, harbour drinks and tackle of rare tier or better
    public static boolean harbourOnly(Offer offer) {
        // Every GEAR offer is harbour-only, whatever its id.
        if (offer.shelf() == Shelf.GEAR) return true;
        String id = offer.id();
        if (HARBOUR_DRINKS.contains(id)) return true;
        try {
            // The suffix is everything after the first underscore, upper-cased to match an enum
            // constant, so hook_x gives X. An id with no underscore gives indexOf -1, so the whole
            // id is used.
            String suffix = id.substring(id.indexOf('_') + 1)
                    .toUpperCase(Locale.ROOT);
            Rarity tier = null;
            // Only the four tackle prefixes set a tier; any other id leaves it null, which yields
            // false. valueOf throws IllegalArgumentException for a suffix that names no constant,
            // and that is caught below.
            if (id.startsWith("hook_")) tier = HookType.valueOf(suffix).tier();
            else if (id.startsWith("line_")) tier = LineType.valueOf(suffix).tier();
            else if (id.startsWith("feeder_")) tier = FeederType.valueOf(suffix).tier();
            else if (id.startsWith("bait_")) tier = BaitType.valueOf(suffix).tier();
            // Compares ordinals, so RARE and every Rarity constant declared after it count as rare
            // or better.
            return tier != null && tier.ordinal() >= Rarity.RARE.ordinal();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static List<Offer> all() {
        // Builds the catalogue on the first call, while the list is still empty, and returns the
        // same list object every time.
        if (OFFERS.isEmpty()) {
            build();
        }
        return OFFERS;
    }

    public static Offer byIndex(int index) {
        List<Offer> offers = all();
        // Indices out of range, including negative ones, return null instead of throwing; buy
        // treats null as a failed purchase.
        return index >= 0 && index < offers.size() ? offers.get(index) : null;
    }

    private static void build() {
        // GEAR offers are built directly with new Offer, and harbourOnly treats every one of them
        // as harbour-only.
        OFFERS.add(new Offer("lapis_lazuli", () -> new ItemStack(Items.f_42534_, 8), 240, Shelf.GEAR));
        OFFERS.add(new Offer("lapis_lazuli_stack", () -> new ItemStack(Items.f_42534_, 32), 900, Shelf.GEAR));
        OFFERS.add(new Offer("lapis_block", () -> new ItemStack(Items.f_41854_), 2100, Shelf.GEAR));
        OFFERS.add(new Offer("experience_bottle", () -> new ItemStack(Items.f_42612_, 6), 700, Shelf.GEAR));
        OFFERS.add(new Offer("book", () -> new ItemStack(Items.f_42517_, 4), 140, Shelf.GEAR));
        OFFERS.add(new Offer("bookshelf", () -> new ItemStack(Items.f_41997_, 3), 420, Shelf.GEAR));
        OFFERS.add(new Offer("enchanting_table", () -> new ItemStack(Items.f_42100_), 4500, Shelf.GEAR));

        // Furniture goes through item(), which applies the markup; crate_stool's 45 becomes 112
        // because 225 / 2 is truncated.
        item("crate_stool", FCItems.CRATE_STOOL_ITEM, 1, 45, Shelf.FURNITURE);
        item("folding_stool", FCItems.FOLDING_STOOL_ITEM, 1, 60, Shelf.FURNITURE);
        item("fishing_seat", FCItems.FISHING_SEAT_ITEM, 1, 80, Shelf.FURNITURE);
        item("barrel_seat", FCItems.BARREL_SEAT_ITEM, 1, 110, Shelf.FURNITURE);
        item("driftwood_bench", FCItems.DRIFTWOOD_BENCH_ITEM, 1, 140, Shelf.FURNITURE);
        item("captains_chair", FCItems.CAPTAINS_CHAIR_ITEM, 1, 400, Shelf.FURNITURE);

        // USEFUL offers made through item() are marked up too: toolkit's 150 becomes 375 and
        // storage_chest's 60 becomes 150.
        item("toolkit", FCItems.TOOLKIT, 1, 150, Shelf.USEFUL);
        item("rod_stand", FCItems.ROD_STAND_ITEM, 1, 220, Shelf.USEFUL);
        item("storage_chest", FCItems.STORAGE_CHEST_ITEM, 1, 60, Shelf.USEFUL);

        // Adds one DECOR offer per entry of FCItems.DECOR_ITEMS, using the kind's own id as the
        // offer id. Each base price below is then marked up by item(), so LIFEBUOY's 120 becomes
        // 300.
        for (java.util.Map.Entry<DecorBlock.Kind, net.minecraftforge.registries.RegistryObject<Item>>
                entry : FCItems.DECOR_ITEMS.entrySet()) {
            // A switch expression over an enum with no default must cover every constant, so a new
            // DecorBlock.Kind without a price here stops compilation.
            long price = switch (entry.getKey()) {
                case LIFEBUOY -> 120;
                case LAMP_POST -> 900;
                case FISH_CRATE -> 130;
                case FISH_BARREL -> 150;
                case NET_PILE -> 90;
                case ANCHOR -> 260;
                case ROPE_COIL -> 40;
                case SHIP_LANTERN -> 180;
                case WHEEL_STAND -> 1200;
                case CANNON -> 2000;
                case NET_FRAME -> 1100;
                case BUOY -> 160;
                case BARREL_STACK -> 1000;
                case FISH_STALL -> 1600;
                case CROSSED_OARS -> 110;
                case LIGHTHOUSE -> 3500;
                case DRYING_RACK -> 200;
                case SHIP_BELL -> 340;
                case STONE_WELL -> 1400;
                case ROWBOAT -> 1200;
                case PALM_TREE -> 900;
                case PINE_TREE -> 900;
                case TIDE_LANTERN -> 400;
                case FISHER_STATUE -> 2200;
                case FLAG_POLE -> 800;
                case HARBOUR_BENCH -> 280;
                case MINI_LIGHTHOUSE -> 1300;
                case SHELL_FOUNTAIN -> 1800;
                case NOTICE_BOARD -> 500;
                case SIGNPOST -> 300;
                case HEART_LANTERN -> 260;
                case FIREWORK_CRATE -> 300;
                case LANTERN_ARCH -> 1400;
                case SAND_CASTLE -> 200;
                case BEACH_PARASOL -> 700;
                case FLOWER_PLANTER -> 150;
                case ICE_FISH -> 400;
                case GIFT_PILE -> 250;
                case FESTIVE_TREE -> 1500;
                case SNOWMAN -> 300;
                case HARVEST_BASKET -> 180;
                case PUMPKIN_LANTERN -> 220;
            };
            item(entry.getKey().id(), entry.getValue(), 1, price, Shelf.DECOR);
        }

        // These are built directly rather than through item(), so their USEFUL prices are not
        // marked up: anvil stays at 900, while rod_stand's 220 became 550.
        OFFERS.add(new Offer("anvil", () -> new ItemStack(Items.f_42146_), 900, Shelf.USEFUL));
        OFFERS.add(new Offer("grindstone", () -> new ItemStack(Items.f_42773_), 300, Shelf.USEFUL));
        OFFERS.add(new Offer("campfire", () -> new ItemStack(Items.f_42781_), 120, Shelf.USEFUL));
        OFFERS.add(new Offer("smoker", () -> new ItemStack(Items.f_42769_), 260, Shelf.USEFUL));
        item("trophy_stand", FCItems.TROPHY_STAND_ITEM, 1, 300, Shelf.USEFUL);
        // fish_tank is placed on FURNITURE and is therefore marked up to 3000.
        item("fish_tank", FCItems.FISH_TANK_ITEM, 1, 1200, Shelf.FURNITURE);
        OFFERS.add(new Offer("glass_bottle", () -> new ItemStack(Items.f_42590_, 4), 20, Shelf.USEFUL));

        // Backpacks are USEFUL and marked up, so backpack_large's 7000 becomes 17500.
        item("backpack_small", FCItems.BACKPACK_SMALL, 1, 300, Shelf.USEFUL);
        item("backpack_medium", FCItems.BACKPACK_MEDIUM, 1, 1800, Shelf.USEFUL);
        item("backpack_large", FCItems.BACKPACK_LARGE, 1, 7000, Shelf.USEFUL);

        // DRINK is not a marked-up shelf, so food and drink prices reach the Offer unchanged.
        item("grilled_fish", FCItems.GRILLED_FISH, 2, 25, Shelf.DRINK);
        item("smoked_fish", FCItems.SMOKED_FISH, 2, 32, Shelf.DRINK);
        item("fish_skewer", FCItems.FISH_SKEWER, 3, 22, Shelf.DRINK);
        OFFERS.add(new Offer("bread", () -> new ItemStack(Items.f_42406_, 2), 18, Shelf.DRINK));
        OFFERS.add(new Offer("baked_potato", () -> new ItemStack(Items.f_42674_, 3), 15, Shelf.DRINK));
        OFFERS.add(new Offer("cooked_chicken", () -> new ItemStack(Items.f_42582_, 2), 30, Shelf.DRINK));
        OFFERS.add(new Offer("cooked_mutton", () -> new ItemStack(Items.f_42659_, 2), 36, Shelf.DRINK));
        OFFERS.add(new Offer("cooked_beef", () -> new ItemStack(Items.f_42580_, 2), 48, Shelf.DRINK));
        OFFERS.add(new Offer("pumpkin_pie", () -> new ItemStack(Items.f_42687_), 40, Shelf.DRINK));
        OFFERS.add(new Offer("cookie", () -> new ItemStack(Items.f_42572_, 6), 20, Shelf.DRINK));
        OFFERS.add(new Offer("golden_carrot", () -> new ItemStack(Items.f_42677_), 120, Shelf.DRINK));

        // These six ids are listed in HARBOUR_DRINKS, so harbourOnly reserves them for the
        // harbour.
        item("rum", FCItems.RUM, 1, 90, Shelf.DRINK);
        item("kelp_ale", FCItems.KELP_ALE, 1, 70, Shelf.DRINK);
        item("storm_grog", FCItems.STORM_GROG, 1, 150, Shelf.DRINK);
        item("beacon_bourbon", FCItems.BEACON_BOURBON, 1, 130, Shelf.DRINK);
        item("crossing_whiskey", FCItems.CROSSING_WHISKEY, 1, 180, Shelf.DRINK);
        item("marlow_rum", FCItems.MARLOW_RUM, 1, 260, Shelf.DRINK);

        // Unmarked TACKLE prices. None of these ids starts with a prefix that harbourOnly or
        // tackleHull parse; groundbait does not start with bait_.
        item("groundbait", FCItems.GROUNDBAIT, 4, 60, Shelf.TACKLE);
        item("groundbait_rich", FCItems.GROUNDBAIT_RICH, 2, 120, Shelf.TACKLE);
        item("whetstone", FCItems.WHETSTONE, 1, 130, Shelf.TACKLE);

        item("cannonball", FCItems.CANNONBALL, 8, 90, Shelf.TACKLE);
        // The cannon's stack is only a named display item. buy sends this id to buyCannon, which
        // raises the ship's cannon count instead of giving the stack.
        OFFERS.add(new Offer("ship_cannon", () -> {
            ItemStack gun = new ItemStack(Items.f_41855_);
            // The stack is renamed using the shop.velvarix.ship_cannon translation key.
            gun.m_41714_(net.minecraft.network.chat.Component
                    .m_237115_("shop.velvarix.ship_cannon")
                    .m_130938_(s -> s.m_131155_(false)));
            return gun;
        }, 6000, Shelf.TACKLE));

        item("ice_auger", FCItems.ICE_AUGER, 1, 180, Shelf.TACKLE);

        // DIVE is not a marked-up shelf, so these prices reach the Offer unchanged.
        item("diving_mask", FCItems.DIVING_MASK, 1, 900, Shelf.DIVE);
        item("diving_suit", FCItems.DIVING_SUIT, 1, 2600, Shelf.DIVE);
        item("diving_fins", FCItems.DIVING_FINS, 1, 1700, Shelf.DIVE);
        item("harpoon", FCItems.HARPOON, 1, 2200, Shelf.DIVE);
        item("oxygen_tank_small", FCItems.OXYGEN_TANK_SMALL, 1, 700, Shelf.DIVE);
        item("oxygen_tank", FCItems.OXYGEN_TANK, 1, 1800, Shelf.DIVE);
        item("oxygen_tank_big", FCItems.OXYGEN_TANK_BIG, 1, 4200, Shelf.DIVE);
        item("oxygen_tank_eternal", FCItems.OXYGEN_TANK_ETERNAL, 1, 60000, Shelf.DIVE);
        item("oxygen_compressor", FCItems.OXYGEN_COMPRESSOR, 1, 3000, Shelf.DIVE);
        OFFERS.add(new Offer("dive_lapis", () -> new ItemStack(Items.f_42534_, 8), 160, Shelf.DIVE));

        // tool() builds each id from the item's registry key and creates the stack through
        // ItemGuard.buildTool.
        tool(Items.f_42426_, 60);
        tool(Items.f_42427_, 80);
        tool(Items.f_42428_, 70);
        tool(Items.f_42429_, 40);
        tool(Items.f_42384_, 200);
        tool(Items.f_42385_, 300);
        tool(Items.f_42386_, 250);
        tool(Items.f_42387_, 120);
        tool(Items.f_42389_, 900);
        tool(Items.f_42390_, 1400);
        tool(Items.f_42391_, 1200);
        // BUILD offers are never marked up.
        OFFERS.add(new Offer("build_shears", () -> new ItemStack(Items.f_42574_, 1), 100, Shelf.BUILD));

        OFFERS.add(new Offer("build_oak_planks", () -> new ItemStack(Items.f_42647_, 16), 40, Shelf.BUILD));
        OFFERS.add(new Offer("build_spruce_planks", () -> new ItemStack(Items.f_42700_, 16), 40, Shelf.BUILD));
        OFFERS.add(new Offer("build_birch_planks", () -> new ItemStack(Items.f_42753_, 16), 40, Shelf.BUILD));
        OFFERS.add(new Offer("build_dark_oak_planks", () -> new ItemStack(Items.f_42796_, 16), 40, Shelf.BUILD));
        OFFERS.add(new Offer("build_jungle_planks", () -> new ItemStack(Items.f_42794_, 16), 40, Shelf.BUILD));
        OFFERS.add(new Offer("build_acacia_planks", () -> new ItemStack(Items.f_42795_, 16), 40, Shelf.BUILD));
        OFFERS.add(new Offer("build_mangrove_planks", () -> new ItemStack(Items.f_220174_, 16), 40, Shelf.BUILD));
        OFFERS.add(new Offer("build_cherry_planks", () -> new ItemStack(Items.f_271154_, 16), 50, Shelf.BUILD));
        OFFERS.add(new Offer("build_oak_log", () -> new ItemStack(Items.f_41837_, 8), 50, Shelf.BUILD));
        OFFERS.add(new Offer("build_spruce_log", () -> new ItemStack(Items.f_41838_, 8), 50, Shelf.BUILD));
        OFFERS.add(new Offer("build_dark_oak_log", () -> new ItemStack(Items.f_41842_, 8), 50, Shelf.BUILD));
        OFFERS.add(new Offer("build_stripped_oak_log", () -> new ItemStack(Items.f_41845_, 8), 55, Shelf.BUILD));
        OFFERS.add(new Offer("build_oak_stairs", () -> new ItemStack(Items.f_42008_, 8), 40, Shelf.BUILD));
        OFFERS.add(new Offer("build_spruce_stairs", () -> new ItemStack(Items.f_42111_, 8), 40, Shelf.BUILD));
        OFFERS.add(new Offer("build_dark_oak_stairs", () -> new ItemStack(Items.f_42203_, 8), 40, Shelf.BUILD));
        OFFERS.add(new Offer("build_oak_slab", () -> new ItemStack(Items.f_41914_, 16), 30, Shelf.BUILD));
        OFFERS.add(new Offer("build_spruce_slab", () -> new ItemStack(Items.f_41915_, 16), 30, Shelf.BUILD));
        OFFERS.add(new Offer("build_dark_oak_slab", () -> new ItemStack(Items.f_41919_, 16), 30, Shelf.BUILD));
        OFFERS.add(new Offer("build_oak_fence", () -> new ItemStack(Items.f_42038_, 8), 40, Shelf.BUILD));
        OFFERS.add(new Offer("build_spruce_fence", () -> new ItemStack(Items.f_42039_, 8), 40, Shelf.BUILD));
        OFFERS.add(new Offer("build_oak_fence_gate", () -> new ItemStack(Items.f_42030_, 2), 30, Shelf.BUILD));
        OFFERS.add(new Offer("build_oak_door", () -> new ItemStack(Items.f_42342_, 1), 25, Shelf.BUILD));
        OFFERS.add(new Offer("build_spruce_door", () -> new ItemStack(Items.f_42343_, 1), 25, Shelf.BUILD));
        OFFERS.add(new Offer("build_oak_trapdoor", () -> new ItemStack(Items.f_42056_, 4), 30, Shelf.BUILD));
        OFFERS.add(new Offer("build_spruce_trapdoor", () -> new ItemStack(Items.f_42057_, 4), 30, Shelf.BUILD));
        OFFERS.add(new Offer("build_cobblestone", () -> new ItemStack(Items.f_42594_, 16), 30, Shelf.BUILD));
        OFFERS.add(new Offer("build_stone_bricks", () -> new ItemStack(Items.f_42018_, 16), 60, Shelf.BUILD));
        OFFERS.add(new Offer("build_mossy_stone_bricks", () -> new ItemStack(Items.f_42019_, 16), 70, Shelf.BUILD));
        OFFERS.add(new Offer("build_stone_brick_stairs", () -> new ItemStack(Items.f_42092_, 8), 50, Shelf.BUILD));
        OFFERS.add(new Offer("build_stone_brick_slab", () -> new ItemStack(Items.f_41929_, 16), 40, Shelf.BUILD));
        OFFERS.add(new Offer("build_stone_brick_wall", () -> new ItemStack(Items.f_42073_, 8), 50, Shelf.BUILD));
        OFFERS.add(new Offer("build_bricks", () -> new ItemStack(Items.f_41995_, 16), 70, Shelf.BUILD));
        OFFERS.add(new Offer("build_sandstone", () -> new ItemStack(Items.f_41856_, 16), 50, Shelf.BUILD));
        OFFERS.add(new Offer("build_smooth_stone", () -> new ItemStack(Items.f_41994_, 16), 50, Shelf.BUILD));
        OFFERS.add(new Offer("build_polished_andesite", () -> new ItemStack(Items.f_42223_, 16), 50, Shelf.BUILD));
        OFFERS.add(new Offer("build_deepslate_tiles", () -> new ItemStack(Items.f_151022_, 16), 80, Shelf.BUILD));
        OFFERS.add(new Offer("build_calcite", () -> new ItemStack(Items.f_151047_, 16), 60, Shelf.BUILD));
        OFFERS.add(new Offer("build_mud_bricks", () -> new ItemStack(Items.f_220186_, 16), 60, Shelf.BUILD));
        OFFERS.add(new Offer("build_glass", () -> new ItemStack(Items.f_41904_, 16), 60, Shelf.BUILD));
        OFFERS.add(new Offer("build_glass_pane", () -> new ItemStack(Items.f_42027_, 16), 40, Shelf.BUILD));
        OFFERS.add(new Offer("build_white_wool", () -> new ItemStack(Items.f_41870_, 16), 50, Shelf.BUILD));
        OFFERS.add(new Offer("build_red_wool", () -> new ItemStack(Items.f_41937_, 16), 50, Shelf.BUILD));
        OFFERS.add(new Offer("build_blue_wool", () -> new ItemStack(Items.f_41934_, 16), 50, Shelf.BUILD));
        OFFERS.add(new Offer("build_yellow_wool", () -> new ItemStack(Items.f_41874_, 16), 50, Shelf.BUILD));
        OFFERS.add(new Offer("build_green_wool", () -> new ItemStack(Items.f_41936_, 16), 50, Shelf.BUILD));
        OFFERS.add(new Offer("build_black_wool", () -> new ItemStack(Items.f_41938_, 16), 50, Shelf.BUILD));
        OFFERS.add(new Offer("build_terracotta", () -> new ItemStack(Items.f_42199_, 16), 50, Shelf.BUILD));
        OFFERS.add(new Offer("build_white_concrete", () -> new ItemStack(Items.f_42246_, 16), 60, Shelf.BUILD));
        OFFERS.add(new Offer("build_grass_block", () -> new ItemStack(Items.f_42276_, 16), 40, Shelf.BUILD));
        OFFERS.add(new Offer("build_dirt", () -> new ItemStack(Items.f_42329_, 16), 20, Shelf.BUILD));
        OFFERS.add(new Offer("build_sand", () -> new ItemStack(Items.f_41830_, 16), 20, Shelf.BUILD));
        OFFERS.add(new Offer("build_gravel", () -> new ItemStack(Items.f_41832_, 16), 20, Shelf.BUILD));
        OFFERS.add(new Offer("build_moss_block", () -> new ItemStack(Items.f_151016_, 8), 40, Shelf.BUILD));
        OFFERS.add(new Offer("build_oak_leaves", () -> new ItemStack(Items.f_41896_, 16), 30, Shelf.BUILD));
        OFFERS.add(new Offer("build_oak_sapling", () -> new ItemStack(Items.f_42799_, 1), 30, Shelf.BUILD));
        OFFERS.add(new Offer("build_cherry_sapling", () -> new ItemStack(Items.f_271375_, 1), 60, Shelf.BUILD));
        OFFERS.add(new Offer("build_poppy", () -> new ItemStack(Items.f_41940_, 4), 20, Shelf.BUILD));
        OFFERS.add(new Offer("build_dandelion", () -> new ItemStack(Items.f_41939_, 4), 20, Shelf.BUILD));
        OFFERS.add(new Offer("build_cornflower", () -> new ItemStack(Items.f_41949_, 4), 20, Shelf.BUILD));
        OFFERS.add(new Offer("build_allium", () -> new ItemStack(Items.f_41942_, 4), 20, Shelf.BUILD));
        OFFERS.add(new Offer("build_lily_pad", () -> new ItemStack(Items.f_42094_, 4), 20, Shelf.BUILD));
        OFFERS.add(new Offer("build_lantern", () -> new ItemStack(Items.f_42778_, 4), 60, Shelf.BUILD));
        OFFERS.add(new Offer("build_torch", () -> new ItemStack(Items.f_42000_, 16), 20, Shelf.BUILD));
        OFFERS.add(new Offer("build_sea_lantern", () -> new ItemStack(Items.f_42251_, 4), 80, Shelf.BUILD));
        OFFERS.add(new Offer("build_ladder", () -> new ItemStack(Items.f_41963_, 8), 30, Shelf.BUILD));
        OFFERS.add(new Offer("build_chain", () -> new ItemStack(Items.f_42026_, 8), 40, Shelf.BUILD));
        OFFERS.add(new Offer("build_barrel", () -> new ItemStack(Items.f_42768_, 1), 80, Shelf.BUILD));
        OFFERS.add(new Offer("build_bookshelf", () -> new ItemStack(Items.f_41997_, 2), 120, Shelf.BUILD));
        OFFERS.add(new Offer("build_flower_pot", () -> new ItemStack(Items.f_42618_, 4), 30, Shelf.BUILD));

        // Each blocks() call lists items that share one count and one price; every item in this
        // first group sells as 16 for 40.
        blocks(16, 40, Items.f_41839_, Items.f_41840_, Items.f_41841_, Items.f_220179_,
                Items.f_271090_, Items.f_41846_, Items.f_41847_, Items.f_41850_, Items.f_256933_, Items.f_243694_);
        blocks(8, 40, Items.f_42112_, Items.f_42113_, Items.f_42202_, Items.f_220189_,
                Items.f_271397_, Items.f_244189_, Items.f_42040_, Items.f_42041_, Items.f_42042_, Items.f_42043_,
                Items.f_220188_, Items.f_271316_, Items.f_244106_);
        blocks(16, 30, Items.f_41916_, Items.f_41917_, Items.f_41918_, Items.f_220183_,
                Items.f_271349_, Items.f_243860_);
        blocks(2, 30, Items.f_42031_, Items.f_42032_, Items.f_42035_, Items.f_271205_);
        blocks(1, 25, Items.f_42344_, Items.f_42345_, Items.f_42346_, Items.f_42347_, Items.f_220197_,
                Items.f_271459_, Items.f_243820_);
        blocks(4, 30, Items.f_42058_, Items.f_42061_, Items.f_271114_, Items.f_244311_);
        blocks(16, 30, Items.f_41905_, Items.f_42170_, Items.f_42064_, Items.f_41958_, Items.f_41998_,
                Items.f_151035_, Items.f_151048_, Items.f_220185_);
        blocks(16, 50, Items.f_42117_, Items.f_42011_, Items.f_42020_, Items.f_42021_, Items.f_41858_,
                Items.f_41993_, Items.f_42252_, Items.f_151040_, Items.f_151020_, Items.f_42755_, Items.f_42763_);
        blocks(16, 80, Items.f_42157_, Items.f_42159_, Items.f_42158_, Items.f_42192_, Items.f_42193_, Items.f_42194_);
        blocks(8, 40, Items.f_41965_, Items.f_42091_, Items.f_42106_, Items.f_220191_, Items.f_151038_,
                Items.f_42160_, Items.f_42196_, Items.f_42066_, Items.f_42068_, Items.f_42077_, Items.f_220190_,
                Items.f_151030_);
        blocks(16, 30, Items.f_41927_, Items.f_41928_, Items.f_41924_, Items.f_41923_, Items.f_220184_,
                Items.f_151045_, Items.f_41931_, Items.f_41989_);
        blocks(16, 50, Items.f_41871_, Items.f_41872_, Items.f_41873_, Items.f_41875_, Items.f_41876_,
                Items.f_41877_, Items.f_41878_, Items.f_41932_, Items.f_41933_, Items.f_41935_);
        blocks(16, 30, Items.f_42130_, Items.f_42197_, Items.f_42141_, Items.f_42143_, Items.f_42134_,
                Items.f_42198_, Items.f_42142_, Items.f_42139_, Items.f_42138_, Items.f_42140_);
        blocks(16, 60, Items.f_42314_, Items.f_42306_, Items.f_42307_, Items.f_42313_, Items.f_42247_,
                Items.f_42303_, Items.f_42304_, Items.f_42312_, Items.f_42308_, Items.f_42249_, Items.f_42310_,
                Items.f_42309_, Items.f_42305_, Items.f_42311_);
        blocks(16, 50, Items.f_42163_, Items.f_42164_, Items.f_42125_, Items.f_42123_, Items.f_42167_,
                Items.f_42120_, Items.f_42166_, Items.f_42118_);
        blocks(16, 70, Items.f_42212_, Items.f_42215_, Items.f_42221_, Items.f_42173_, Items.f_42216_,
                Items.f_42174_, Items.f_151011_);
        blocks(16, 25, Items.f_42382_, Items.f_151064_, Items.f_42435_, Items.f_220216_, Items.f_41983_,
                Items.f_41831_, Items.f_41981_);
        blocks(16, 30, Items.f_41897_, Items.f_41898_, Items.f_41899_, Items.f_41900_, Items.f_41901_,
                Items.f_220178_, Items.f_271517_, Items.f_151009_, Items.f_186362_);
        blocks(1, 30, Items.f_42800_, Items.f_42801_, Items.f_41826_, Items.f_41827_, Items.f_41828_,
                Items.f_151012_, Items.f_151013_);
        blocks(4, 20, Items.f_41948_, Items.f_41943_, Items.f_41941_, Items.f_41950_, Items.f_41944_,
                Items.f_41945_, Items.f_41946_, Items.f_41947_, Items.f_41865_, Items.f_41864_, Items.f_42780_,
                Items.f_41909_, Items.f_41911_, Items.f_42029_, Items.f_41868_);
        blocks(2, 30, Items.f_42206_, Items.f_42207_, Items.f_42208_, Items.f_42209_, Items.f_42211_,
                Items.f_42210_);
        blocks(4, 60, Items.f_42779_, Items.f_42054_, Items.f_42783_, Items.f_151066_, Items.f_42053_);
        blocks(8, 40, Items.f_42025_, Items.f_42129_, Items.f_42340_);

        // Rows follow suits and columns follow parts, so suitPrices[s][p] is the price of part
        // parts[p] of suit suits[s]; for example, the deep chestplate costs 4200.
        long[][] suitPrices = {{1800, 3200, 2600, 1600}, {2400, 4200, 3600, 2200}, {3600, 6400, 5200, 3400}};
        String[] suits = {"scout", "deep", "combat"};
        String[] parts = {"helmet", "chestplate", "leggings", "boots"};
        for (int s = 0; s < suits.length; s++) {
            for (int p = 0; p < parts.length; p++) {
                String key = suits[s] + "_" + parts[p];
                // The map key is suit_part, for example scout_helmet, and the offer id adds the
                // diving_ prefix. DIVE prices are not marked up.
                item("diving_" + key, FCItems.DIVE_SUITS.get(key), 1, suitPrices[s][p], Shelf.DIVE);
            }
        }

        // Rig.basic wraps the rod stack each time the supplier runs.
        OFFERS.add(new Offer("rod_ice_birch",
                () -> Rig.basic(new ItemStack(FCItems.RODS.get(RodTier.ICE_BIRCH).get())), 260, Shelf.TACKLE));
        for (java.util.Map.Entry<BaitType, net.minecraftforge.registries.RegistryObject<Item>>
                entry : FCItems.BAITS.entrySet()) {
            // Mythic baits are left out of the shop. Hooks and lines below skip them too, but
            // feeders do not.
            if (entry.getKey().mythic()) continue;
            // The price grows 1.7 times per enum ordinal and is scaled by topTier. Ordinal 0 at a
            // lower tier gives round(7 * 1 * 1.0) = 7; ordinal 2 at EPIC gives round(7 * 2.89 *
            // 2.4) = 49.
            long price = Math.round(7 * Math.pow(1.7, entry.getKey().ordinal())
                    * topTier(entry.getKey().tier(), 1.6, 2.2));
            // The offer id is a prefix plus the lower-case constant name. harbourOnly and
            // tackleHull turn it back into the constant by upper-casing, so both sides must agree
            // on the naming.
            OFFERS.add(new Offer("bait_" + entry.getKey().name().toLowerCase(Locale.ROOT),
                    () -> new ItemStack(entry.getValue().get(), 8), price, Shelf.TACKLE));
        }
        for (java.util.Map.Entry<HookType, net.minecraftforge.registries.RegistryObject<Item>>
                entry : FCItems.HOOKS.entrySet()) {
            if (entry.getKey().mythic()) continue;
            // Hook prices triple per ordinal: ordinal 1 at a lower tier gives 180, and ordinal 2
            // at LEGENDARY gives 60 * 9 * 5.0 = 2700.
            long price = Math.round(60 * Math.pow(3.0, entry.getKey().ordinal())
                    * topTier(entry.getKey().tier(), 1.6, 2.5));
            OFFERS.add(new Offer("hook_" + entry.getKey().name().toLowerCase(Locale.ROOT),
                    () -> new ItemStack(entry.getValue().get()), price, Shelf.TACKLE));
        }
        for (java.util.Map.Entry<FeederType, net.minecraftforge.registries.RegistryObject<Item>>
                entry : FCItems.FEEDERS.entrySet()) {
            // Ordinals 0 and 1 both cost 140 because the exponent is floored at 0; ordinal 2 gives
            // 420 and ordinal 3 gives 1260. Feeders get no topTier factor and no mythic skip.
            long price = Math.round(140 * Math.pow(3.0, Math.max(0, entry.getKey().ordinal() - 1)));
            OFFERS.add(new Offer("feeder_" + entry.getKey().name().toLowerCase(Locale.ROOT),
                    () -> new ItemStack(entry.getValue().get()), price, Shelf.TACKLE));
        }
        for (java.util.Map.Entry<LineType, net.minecraftforge.registries.RegistryObject<Item>>
                entry : FCItems.LINES.entrySet()) {
            if (entry.getKey().mythic()) continue;
            // Uses the same shifted exponent as feeders with a base of 60, times topTier; ordinal
            // 3 at EPIC gives 60 * 9 * 2.4 = 1296.
            long price = Math.round(60 * Math.pow(3.0, Math.max(0, entry.getKey().ordinal() - 1))
                    * topTier(entry.getKey().tier(), 1.6, 2.5));
            OFFERS.add(new Offer("line_" + entry.getKey().name().toLowerCase(Locale.ROOT),
                    () -> new ItemStack(entry.getValue().get()), price, Shelf.TACKLE));
        }
    }

    // price multiplier for epic and legendary tackle
    private static double topTier(Rarity tier, double epic, double legendary) {
        // The arguments are multiplied again, so topTier(t, 1.6, 2.5) returns 2.4 for EPIC and 5.0
        // for LEGENDARY, and bait's (1.6, 2.2) gives 2.4 and 4.4. Every other tier returns 1.0.
        return switch (tier) {
            case EPIC -> epic * 1.5;
            case LEGENDARY -> legendary * 2.0;
            default -> 1.0;
        };
    }

    // hull tier a tackle offer requires before it can be bought; 0 when none
    public static int tackleHull(Offer offer) {
        // Only bait_, hook_ and line_ ids are checked. Each prefix is five characters long, which
        // is why substring(5) is used. Feeders and all other offers need no hull.
        if (offer == null) return 0;
        String id = offer.id();
        Rarity tier = null;
        try {
            if (id.startsWith("bait_")) {
                tier = BaitType.valueOf(id.substring(5).toUpperCase(Locale.ROOT)).tier();
            } else if (id.startsWith("hook_")) {
                tier = HookType.valueOf(id.substring(5).toUpperCase(Locale.ROOT)).tier();
            } else if (id.startsWith("line_")) {
                tier = LineType.valueOf(id.substring(5).toUpperCase(Locale.ROOT)).tier();
            }
        } catch (IllegalArgumentException ignored) {
            // A suffix that names no enum constant means no requirement rather than an error.
            return 0;
        }
        if (tier == null) return 0;
        // LEGENDARY needs hull 6, EPIC needs hull 4, and every lower tier needs nothing.
        return tier == Rarity.LEGENDARY ? 6 : tier == Rarity.EPIC ? 4 : 0;
    }

    private static void tool(Item item, long price) {
        String id = "build_" + ForgeRegistries.ITEMS.getKey(item).m_135815_();
        // The captured item lets ItemGuard.buildTool run again for each sale.
        OFFERS.add(new Offer(id, () -> ItemGuard.buildTool(item), price, Shelf.BUILD));
    }

    /**
     * Adds one BUILD offer per listed item, in argument order, each selling count of that item for
     * price.
     */
    private static void blocks(int count, long price, Item... items) {
        for (Item block : items) {
            String id = "build_" + ForgeRegistries.ITEMS.getKey(block).m_135815_();
            OFFERS.add(new Offer(id, () -> new ItemStack(block, count), price, Shelf.BUILD));
        }
    }

    // furniture, decor and useful items are marked up by 2.5x
    private static void item(String id, RegistryObject<Item> object, int count, long price, Shelf shelf) {
        // Integer arithmetic rounds odd results down, so 45 * 5 / 2 = 112. Other shelves keep the
        // given price.
        if (shelf == Shelf.FURNITURE || shelf == Shelf.DECOR || shelf == Shelf.USEFUL) price = price * 5 / 2;
        // The RegistryObject is resolved inside the supplier, at each sale, and not when the
        // catalogue is built.
        OFFERS.add(new Offer(id, () -> new ItemStack(object.get(), count), price, shelf));
    }

    // coins is the default currency, pearls are only ever asked when you chose to pay them
    public static boolean buy(ServerPlayer player, int index) {
        // Delegates with premium set to false, so this form always charges coins.
        return buy(player, index, false);
    }

    // one cannon per purchase, up to the limit the current hull allows
    private static boolean buyCannon(ServerPlayer player, PlayerProgress progress,
                                     Offer offer) {
        // This path takes only coins; the premium flag is never consulted.
        ShipData data = progress.ship();
        // A hull below 2 carries no cannons, and the player is refused before anything is charged.
        if (data.hull() < 2) {
            player.m_5661_(Component.m_237115_("shop.velvarix.cannon_hull")
                    .m_130940_(ChatFormatting.GOLD), true);
            return false;
        }
        int max = ShipData.maxCannons(data.hull());
        if (data.cannons() >= max) {
            // Works out the hull at which the cap next rises, for the message: hull 2 or 3 points
            // to 4, hull 4 to 6 points to 7, and higher hulls get the cannon_have message, which
            // shows only the cap.
            int next = data.hull() <= 3 ? 4 : data.hull() <= 6 ? 7 : 0;
            player.m_5661_((next > 0
                    ? Component.m_237110_("shop.velvarix.cannon_more_at", max, next)
                    : Component.m_237110_("shop.velvarix.cannon_have", max))
                    .m_130940_(ChatFormatting.GOLD), true);
            return false;
        }
        // The discount is applied before spending, and the discounted amount is what the failure
        // message shows.
        long price = Discount.price(progress, offer.price());
        if (!progress.spendCoins(price)) {
            player.m_5661_(Component.m_237110_(
                    "message.velvarix.not_enough_coins", price)
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }
        // The count is raised only after spendCoins succeeds; it is then marked dirty and synced
        // so the client sees the new count.
        data.setCannons(data.cannons() + 1);
        progress.markDirty();
        FCCapabilities.sync(player, progress);
        // update the cannon count on the player's own nearby non-clan ships
        for (ShipEntity ship : player.m_284548_().m_45976_(ShipEntity.class,
                player.m_20191_().m_82400_(96))) {
            // A ship is updated only when its owner matches the player and it is not a clan ship.
            // It receives the new total rather than an increment.
            if (player.m_20148_().equals(ship.owner()) && !ship.clan()) {
                ship.setCannons(data.cannons());
            }
        }
        player.m_5661_(Component.m_237110_("shop.velvarix.cannon_bought_n",
                        data.cannons(), max)
                .m_130940_(ChatFormatting.GREEN), true);
        player.m_9236_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_11671_, SoundSource.PLAYERS, 0.6F, 0.9F);
        return true;
    }

    /**
     * Steps run in a fixed order: find the offer, build the stack, divert the cannon, check the
     * tackle hull, charge, then deliver. Every refusal before charging returns false without
     * taking anything, and the item is given only after payment succeeds.
     */
    public static boolean buy(ServerPlayer player, int index, boolean premium) {
        Offer offer = byIndex(index);
        if (offer == null) {
            return false;
        }
        // The stack is built once and reused for delivery and for every message. An empty stack
        // ends the purchase before anything is charged.
        ItemStack stack = offer.stack().get();
        if (stack.m_41619_()) {
            return false;
        }
        PlayerProgress p = FCCapabilities.get(player);
        // Cannons leave here, before the hull gate and the pricing below, and follow their own
        // hull rules.
        if ("ship_cannon".equals(offer.id())) {
            return buyCannon(player, p, offer);
        }
        int needHull = tackleHull(offer);
        // Reads the HULL upgrade tier. An epic hook needs 4, so a player at hull 3 is refused with
        // both numbers in the message.
        int hull = p.ship().tier(com.velvarix.ship.ShipUpgrade.HULL);
        if (needHull > 0 && hull < needHull) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237110_(
                    "shop.velvarix.tackle_hull", needHull, hull)
                    .m_130940_(net.minecraft.ChatFormatting.GOLD), true);
            return false;
        }
        // Both prices go through Discount.price, but only one of them is charged.
        long coins = Discount.price(p, offer.price());
        long price = Discount.price(p, offer.pearls());
        // Pearls are used only when the caller asked for premium and the offer has a pearl price;
        // asking for premium on a coin-only offer falls back to coins.
        boolean premiumPurchase = premium && offer.premium();
        if (premiumPurchase) {
            // Premium.spend receives the pearl amount together with the source tag goods and the
            // offer id.
            if (!Premium.spend(player, price, "goods", offer.id())) {
                player.m_5661_(net.minecraft.network.chat.Component
                        .m_237115_("message.velvarix.need_premium")
                        .m_130940_(net.minecraft.ChatFormatting.RED), true);
                return false;
            }
        } else if (!p.spendCoins(coins)) {
            player.m_5661_(net.minecraft.network.chat.Component
                    .m_237110_("message.velvarix.not_enough_coins", coins)
                    .m_130940_(net.minecraft.ChatFormatting.RED), true);
            return false;
        }
        boolean premiumFinal = premiumPurchase;
        // The amount actually charged, in pearls or coins, is what every message reports.
        long finalPrice = premiumFinal ? price : coins;
        // Forge's helper puts the stack into the inventory and drops whatever does not fit, so a
        // full inventory does not cancel a purchase that has already been paid.
        ItemHandlerHelper.giveItemToPlayer(player, stack);
        player.m_5661_(net.minecraft.network.chat.Component
                .m_237110_("message.velvarix.bought", stack.m_41786_(), finalPrice)
                .m_130940_(net.minecraft.ChatFormatting.GREEN), true);
        com.velvarix.feed.FeedKind.TRADE.send(player, net.minecraft.network.chat.Component
                .m_237110_("feed.velvarix.bought", stack.m_41786_(), finalPrice));
        // The client packet takes coin and pearl amounts separately, so the currency that was not
        // used is sent as 0.
        S2CSuccess.bought(player, stack.m_41786_(), premiumFinal ? 0 : finalPrice, premiumFinal ? finalPrice : 0);
        player.m_9236_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_144243_, SoundSource.PLAYERS, 0.7F, 1.1F);
        // Syncs after spending so the client's balance matches, then runs GoalTracker.check for
        // the player.
        FCCapabilities.sync(player, p);
        com.velvarix.progression.GoalTracker.check(player);
        return true;
    }
}
