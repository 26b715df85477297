/*
 * Parses the battle pass reward table once, in the static initializer, from an embedded text
 * block. The table fills two arrays indexed by level, one for the free column and one for the
 * premium column, and loading fails if any level from 1 to LEVELS is left unset. Each cell becomes
 * a Reward holding one or more Parts, split on '+'; each Part is a coin amount, a title key, or an
 * item supplier with a count. Item suppliers are called again for each icon, name and drop, so
 * item lookups happen at use time rather than while the class loads. Callers read rewards through
 * base, paid or of, which index the arrays directly.
 */
package com.velvarix.battlepass;

import com.velvarix.Units;
import com.velvarix.economy.BoostType;
import com.velvarix.item.PassVoucherItem;
import com.velvarix.registry.FCItems;
import com.velvarix.tackle.BaitType;
import com.velvarix.tackle.FeederType;
import com.velvarix.tackle.HookType;
import com.velvarix.tackle.LineType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * The whole battle pass as data: a free and a premium reward for every level,
 * parsed from a text table when the class loads.
 */
public final class PassRewards {

    /**
     * Highest level. The arrays below are sized LEVELS + 1 so a level number is its own index, and
     * the static check requires both rewards for every level from 1 through this value.
     */
    public static final int LEVELS = 200;

    /** One piece of a reward: coins, an item drop with its count, or a title. */
    public record Part(long coins, Supplier<ItemStack> stack, int count, String title) {
        /**
         * Coin parts are recognised only by a positive amount; parse builds item and title parts
         * with coins 0, so those fall through to the other branches.
         */
        public boolean isCoins() {
            return coins > 0;
        }

        /**
         * The coin check runs first, then the title check, and only item parts call their
         * supplier, building a new stack just for display.
         */
        public ItemStack icon() {
            if (isCoins()) {
                // Every coin part shows the same fixed vanilla item, whatever the amount.
                return new ItemStack(Items.f_42587_);
            }
            if (title != null) {
                // Every title part likewise shows one fixed vanilla item.
                return new ItemStack(Items.f_42656_);
            }
            return stack.get();
        }

        /** Fresh stacks for the drop — a supplier hands out one itemstack per call, and a drop above one stack needs several. */
        public List<ItemStack> stacks() {
            List<ItemStack> out = new ArrayList<>();
            // Coin and title parts carry no supplier, so they yield an empty list instead of
            // failing.
            if (stack == null) {
                return out;
            }
            // The loop splits count into stacks no larger than each fresh stack's own limit; with
            // a limit of 64, for example, whetstone*100 yields stacks of 64 and 36.
            for (int left = count; left > 0; ) {
                ItemStack one = stack.get();
                // Math.max(1, ...) keeps take at least 1, so a reported limit of zero cannot stop
                // left from shrinking and loop forever.
                int take = Math.min(left, Math.max(1, one.m_41741_()));
                // The chosen amount is written onto the stack just built, and left drops by the
                // same amount.
                one.m_41764_(take);
                out.add(one);
                left -= take;
            }
            return out;
        }

        public Component name() {
            if (isCoins()) {
                // The amount goes through Units.grouped before filling the coins translation.
                return Component.m_237110_("pass.velvarix.coins",
                        Units.grouped(coins));
            }
            if (title != null) {
                // The stored title key is translated first and then wrapped in the title template.
                return Component.m_237110_("pass.velvarix.title", Component.m_237115_(title));
            }
            // A new stack is built only to read its display name. Count 1 shows the bare name,
            // while essence*5 goes through the count key with the name and 5.
            ItemStack made = stack.get();
            return count > 1 ? Component.m_237110_("pass.velvarix.count", made.m_41786_(), count)
                    : made.m_41786_();
        }
    }

    /** A row is one or more parts; rows are authored as {@code a+b}. */
    public record Reward(List<Part> parts) {
        public Part first() {
            // Every Reward built by parse has at least one part: splitting any string on '+'
            // yields at least one token, and an empty token is rejected by item, so index 0 is
            // present.
            return parts.get(0);
        }

        public Component name() {
            Component out = parts.get(0).name();
            // Parts are joined left to right, so three parts nest as and(and(p0, p1), p2).
            for (int i = 1; i < parts.size(); i++) {
                out = Component.m_237110_("pass.velvarix.and", out, parts.get(i).name());
            }
            return out;
        }
    }

    /**
     * Index 0 is never filled and stays null, so base(0) returns null; a level below 0 or above
     * LEVELS throws ArrayIndexOutOfBoundsException.
     */
    private static final Reward[] BASE = new Reward[LEVELS + 1];
    private static final Reward[] PAID = new Reward[LEVELS + 1];

    private PassRewards() {
    }

    /** Free column. */
    public static Reward base(int level) {
        return BASE[level];
    }

    /** Premium column. */
    public static Reward paid(int level) {
        return PAID[level];
    }

    public static Reward of(int level, boolean paid) {
        // Picks a column by flag, returning the same entries as base or paid.
        return paid ? PAID[level] : BASE[level];
    }

    private static Reward parse(String text) {
        List<Part> parts = new ArrayList<>();
        // For example, "feeder:cage+c200" splits into "feeder:cage" and "c200", giving a two-part
        // reward. Each token is stripped, so spaces around '+' are allowed.
        for (String token : text.split("\\+")) {
            parts.add(part(token.strip()));
        }
        // List.copyOf makes the stored part list unmodifiable.
        return new Reward(List.copyOf(parts));
    }

    private static Part part(String token) {
        // Coin tokens need a digit right after 'c', so item names starting with c, such as
        // crab_pot or captain, skip this branch; "c300" gives 300 coins. A non-numeric tail such
        // as "c3x" makes parseLong throw.
        if (token.startsWith("c") && token.length() > 1 && Character.isDigit(token.charAt(1))) {
            return new Part(Long.parseLong(token.substring(1)), null, 0, null);
        }
        // Only the exact token title is accepted, and it always maps to one fixed translation key.
        if (token.equals("title")) {
            return new Part(0, null, 0, "pass.velvarix.title.lord_of_depths");
        }
        // The optional '*count' suffix follows the item name; without '*' the count is 1. So
        // "essence*5" gives name essence with count 5, and "treasure" gives count 1. Everything
        // after '*' must parse as an int.
        int star = token.indexOf('*');
        String name = star < 0 ? token : token.substring(0, star);
        int count = star < 0 ? 1 : Integer.parseInt(token.substring(star + 1));
        // The supplier is chosen now, so an unknown prefix fails while the table loads, even
        // though the stack itself is built later.
        return new Part(0, item(name), count, null);
    }

    /**
     * Prefix → item. `prefix:id` or bare prefix; the item is only looked up
     * when the returned supplier is called.
     */
    private static Supplier<ItemStack> item(String name) {
        // The first colon splits kind from id. Without a colon the id is empty, which matters only
        // to the kinds that read id: pcharm, bait, feeder, hook, line and book.
        int colon = name.indexOf(':');
        String kind = colon < 0 ? name : name.substring(0, colon);
        String id = colon < 0 ? "" : name.substring(colon + 1);

        // The switch on kind runs immediately and picks a lambda; only the lambda body, with its
        // registry lookups, waits for the supplier call.
        return switch (kind) {
            case "groundbait" -> () -> new ItemStack(FCItems.GROUNDBAIT.get());
            case "groundbait_rich" -> () -> new ItemStack(FCItems.GROUNDBAIT_RICH.get());
            case "groundbait_trophy" -> () -> new ItemStack(PassItems.GROUNDBAIT_TROPHY.get());
            case "essence" -> () -> new ItemStack(FCItems.ABYSSAL_ESSENCE.get());
            case "whetstone" -> () -> new ItemStack(FCItems.WHETSTONE.get());
            case "treasure" -> () -> new ItemStack(FCItems.SUNKEN_TREASURE.get());
            case "relic" -> () -> new ItemStack(FCItems.RELIC.get());
            case "scrolls" -> () -> new ItemStack(FCItems.SCROLL_CASE.get());
            case "crab_pot" -> () -> new ItemStack(FCItems.CRAB_POT_ITEM.get());
            case "shrimp_net" -> () -> new ItemStack(FCItems.SHRIMP_NET_ITEM.get());
            case "iron_sword" -> () -> new ItemStack(Items.f_42383_);
            case "crossbow" -> () -> new ItemStack(Items.f_42717_);
            // The three charm kinds index the same boost map, differing only in BoostType.
            case "charm_bite" -> () -> new ItemStack(FCItems.BOOSTS.get(BoostType.BITE_SPEED).get());
            case "charm_value" -> () -> new ItemStack(FCItems.BOOSTS.get(BoostType.VALUE).get());
            case "charm_luck" -> () -> new ItemStack(FCItems.BOOSTS.get(BoostType.LUCK).get());
            // pcharm passes its id unchanged to PassCharmItem.of.
            case "pcharm" -> () -> PassCharmItem.of(id);
            // These four kinds turn the id into a type through byId and then into a registered
            // item, each time the supplier is called rather than at table load.
            case "bait" -> () -> new ItemStack(FCItems.BAITS.get(BaitType.byId(id)).get());
            case "feeder" -> () -> new ItemStack(FCItems.FEEDERS.get(FeederType.byId(id)).get());
            case "hook" -> () -> new ItemStack(FCItems.HOOKS.get(HookType.byId(id)).get());
            case "line" -> () -> new ItemStack(FCItems.LINES.get(LineType.byId(id)).get());
            // The inner switch on id is also deferred to call time. Any id other than the three
            // listed, including book:double from the table, gives the DOUBLE_CATCH_BOOK item.
            case "book" -> () -> switch (id) {
                case "mending" -> EnchantedBookItem.m_41161_(new EnchantmentInstance(Enchantments.f_44962_, 1));
                // unbreaking2 and unbreaking3 use the same enchantment and differ only in the
                // level passed, 2 or 3.
                case "unbreaking2" -> EnchantedBookItem.m_41161_(new EnchantmentInstance(Enchantments.f_44986_, 2));
                case "unbreaking3" -> EnchantedBookItem.m_41161_(new EnchantmentInstance(Enchantments.f_44986_, 3));
                default -> new ItemStack(PassItems.DOUBLE_CATCH_BOOK.get());
            };
            // The two voucher kinds both pass false and differ only in the second argument, 1 or
            // 3.
            case "pass1" -> () -> PassVoucherItem.of(false, 1);
            case "pass3" -> () -> PassVoucherItem.of(false, 3);
            case "captain" -> () -> new ItemStack(PassItems.CAPTAIN_CHEST.get());
            // The two backpack kinds pass their stack through named, so it carries a translated,
            // styled name instead of its default one.
            case "pocket" -> () -> named(new ItemStack(FCItems.BACKPACK_MEDIUM.get()), "pass.velvarix.item.pocket");
            case "pocket_forever" -> () -> named(new ItemStack(FCItems.BACKPACK_LARGE.get()), "pass.velvarix.item.pocket_forever");
            case "skin" -> () -> new ItemStack(PassItems.ROD_SKIN_GOLD.get());
            // Thrown during parse, which runs inside the static initializer, so one bad prefix
            // makes the class fail to load with ExceptionInInitializerError.
            default -> throw new IllegalArgumentException("unknown battle pass reward " + name);
        };
    }

    private static ItemStack named(ItemStack stack, String key) {
        // The translated key is restyled through two style calls before being set on the stack.
        // The stack passed in is changed and returned, not copied.
        stack.m_41714_(Component.m_237115_(key).m_130938_(s -> s.m_131155_(false).m_178520_(0xF2C75C)));
        return stack;
    }

    static {
        // level | base | premium; a cell may join several parts with '+'
        String table = """
                1|c300|c350
                2|groundbait*4|groundbait_rich*6
                3|c300|c400
                4|charm_bite|charm_value
                5|essence*5|essence*8
                6|c400|c600
                7|c900|c1200
                8|whetstone*2|whetstone*4
                9|c1300|c1400
                10|bait:shrimp_bait*6|bait:carrion*6
                11|c1300|c1400
                12|c1300|c1400
                13|treasure|treasure*3
                14|whetstone*2|whetstone*4
                15|c1400|c1550
                16|feeder:cage|feeder:cage+c200
                17|essence*10|essence*16
                18|c1400|c1550
                19|c1400|whetstone*6
                20|c1400|essence*16
                21|groundbait_rich*3|bait:squid_strip*8
                22|charm_luck|charm_value
                23|whetstone*2|c2000
                24|iron_sword|crossbow
                25|essence*12|essence*20
                26|c1700|c2000
                27|c1700|c2000
                28|charm_luck|charm_value
                29|bait:shrimp_bait*8|bait:roe*12
                30|essence*12|essence*20
                31|feeder:method|feeder:method+c300
                32|whetstone*3|c2400
                33|book:mending|pass1
                34|essence*12|essence*20
                35|charm_luck|charm_value
                36|groundbait_rich*6|groundbait_rich*9
                37|treasure*3|treasure*5
                38|crab_pot*2|shrimp_net*3
                39|c2000|essence*24
                40|whetstone*5|whetstone*10
                41|c2000|c2400
                42|c2000|c2400
                43|essence*14|essence*25
                44|treasure*3|treasure*5
                45|line:wire_leader|hook:circle
                46|charm_luck|book:mending
                47|c2500|c2900
                48|groundbait_rich*10|groundbait_rich*16
                49|scrolls|essence*25
                50|book:mending|pass3
                51|c2500|c3000
                52|groundbait_rich*15|groundbait_rich*15
                53|whetstone*4|whetstone*8
                54|charm_bite|pcharm:bite_gold
                55|essence*15|essence*28
                56|c2600|c3200
                57|treasure*2|captain
                58|feeder:spring|feeder:spring+bait:livebait*5
                59|c2700|c3400
                60|essence*15|essence*28
                61|c2800|c3500
                62|groundbait_rich*4|essence*28
                63|book:unbreaking2|book:unbreaking2+whetstone*2
                64|essence*16|essence*30
                65|c3000|c3800
                66|bait:roe*10|bait:glowworm*8
                67|charm_luck|pcharm:deep_call
                68|whetstone*5|whetstone*12
                69|c3200|c4000
                70|essence*18|essence*32
                71|c3300|c4200
                72|essence*18|essence*32
                73|treasure*3|treasure*6
                74|c3400|c4400
                75|hook:circle|hook:treble
                76|charm_bite|charm_value
                77|c3500|c4600
                78|groundbait_rich*12|groundbait_rich*20
                79|whetstone*6|whetstone*15
                80|c3400|c4400
                81|c3800|c4800
                82|essence*20|essence*35
                83|bait:bloodworm*20|bait:glow_squid*10
                84|c4000|c5000
                85|essence*20|essence*35
                86|charm_luck|charm_value
                87|c4200|c5200
                88|feeder:rocket|feeder:rocket+essence*5
                89|whetstone*8|whetstone*20
                90|c4200|c5200
                91|c4500|c5500
                92|essence*22|essence*40
                93|treasure*4|relic
                94|c4700|c5800
                95|bait:shrimp_bait*12|bait:carrion*15
                96|charm_bite|pcharm:bite_epic
                97|c5000|c6000
                98|groundbait_rich*6|groundbait_rich*10
                99|scrolls|scrolls*2
                100|essence*22|pass3
                101|c5200|c6200
                102|essence*25|essence*45
                103|whetstone*10|whetstone*25
                104|c5400|c6500
                105|book:mending|book:unbreaking3
                106|charm_luck|pcharm:deep_call
                107|c5600|c6800
                108|bait:livebait*10|bait:golden_fly*5
                109|c5800|c7000
                110|essence*25|essence*45
                111|c6000|c7200
                112|essence*28|essence*50
                113|treasure*5|captain
                114|c6200|c7500
                115|essence*25|essence*45
                116|charm_value|pcharm:value_3h
                117|c6500|c7800
                118|groundbait_rich*15|groundbait_rich*25
                119|whetstone*12|whetstone*30
                120|essence*25|essence*45
                121|c6800|c8000
                122|essence*30|essence*55
                123|c7000|c8200
                124|bait:glowworm*15|bait:abyssal_lure*15
                125|book:double|book:unbreaking3
                126|pcharm:deep_call|pcharm:breath
                127|c7500|c8500
                128|whetstone*15|whetstone*40
                129|c7800|c8800
                130|essence*35|essence*60
                131|c8000|c9000
                132|essence*35|essence*60
                133|treasure*6|treasure*8
                134|c8200|c9200
                135|groundbait_rich*8|groundbait_rich*20
                136|pcharm:bite_epic|pcharm:bite_legend
                137|c8500|c9500
                138|groundbait_rich*8|groundbait_rich*20
                139|whetstone*20|whetstone*50
                140|groundbait_rich*8|groundbait_rich*20
                141|c9000|c10000
                142|essence*40|essence*70
                143|c9200|c10200
                144|scrolls*2|scrolls*3
                145|c9200|c10200
                146|charm_value|pocket
                147|c9500|c10500
                148|groundbait_rich*8|groundbait_rich*20
                149|c9800|c10800
                150|essence*40|pass3
                151|c10000|c11000
                152|essence*45|essence*80
                153|whetstone*25|whetstone*60
                154|c10200|c11200
                155|book:mending|whetstone*60
                156|charm_value|pocket
                157|c10500|c11500
                158|groundbait_rich*20|groundbait_rich*30
                159|c10800|c11800
                160|groundbait_rich*20|groundbait_rich*30
                161|c11000|c12000
                162|essence*50|essence*90
                163|treasure*8|treasure*10
                164|c11200|c12200
                165|groundbait_rich*20|groundbait_rich*30
                166|pcharm:bite_legend|pcharm:bite_myth
                167|c11500|c12500
                168|whetstone*30|whetstone*70
                169|c11800|c12800
                170|essence*45|essence*80
                171|c12000|c13000
                172|essence*55|essence*100
                173|c12200|c13200
                174|scrolls*3|scrolls*5
                175|essence*45|essence*80
                176|pocket|pocket_forever
                177|c12500|c13500
                178|essence*45|essence*80
                179|c12800|c13800
                180|essence*45|essence*80
                181|c13000|c14000
                182|essence*60|essence*110
                183|whetstone*40|whetstone*80
                184|c13200|c14200
                185|scrolls*3|scrolls*5
                186|groundbait_rich*20|groundbait_rich*30
                187|c13500|c14500
                188|groundbait_trophy*12|groundbait_trophy*20
                189|c13800|c14800
                190|groundbait_rich*20|groundbait_rich*30
                191|c14000|c15000
                192|essence*70|essence*120
                193|c14200|c15200
                194|treasure*10|treasure*14
                195|groundbait_rich*20|groundbait_rich*30
                196|pcharm:bite_myth|title
                197|c14500|c15500
                198|whetstone*50|whetstone*100
                199|c14800|c15800
                200|skin|skin""";

        // Stripping the whole block first drops its leading and trailing whitespace, so splitting
        // on newlines yields only table rows.
        for (String line : table.strip().split("\n")) {
            // Every row needs at least three '|' columns; with fewer, cols[2] throws and class
            // loading fails.
            String[] cols = line.strip().split("\\|");
            // The level column must be an int from 0 to LEVELS. A repeated level silently
            // overwrites the earlier row.
            int level = Integer.parseInt(cols[0]);
            BASE[level] = parse(cols[1]);
            PAID[level] = parse(cols[2]);
        }
        // Rows may appear in any order, but after parsing every level from 1 to LEVELS must hold
        // both columns. Otherwise class loading fails with an IllegalStateException naming the
        // first missing level.
        for (int level = 1; level <= LEVELS; level++) {
            if (BASE[level] == null || PAID[level] == null) {
                throw new IllegalStateException("battle pass level " + level + " is missing");
            }
        }
    }
}
