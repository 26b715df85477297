/*
 * Runs a fixed-price shop of boosts and emote packs, registered once into an ordered table when
 * the class loads. purchase looks up an offer and applies the discount. For emote packs it first
 * refuses owned or unavailable packs. It then takes pearls or coins, hands the goods over through
 * grant according to the offer's kind, sends a success packet with the amount paid, and syncs the
 * player's capability. Each refusal goes through deny, which shows a red message and records the
 * reason, and no money is taken on any refusal path.
 */
package com.velvarix.economy;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.feed.FeedKind;
import com.velvarix.net.s2c.S2CSuccess;
import com.velvarix.server.Explain;
import com.velvarix.server.db.Database;
import com.velvarix.server.db.Stats;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * The pearl shop: timed boosts and emote packs, each a fixed offer with a known price.
 */
public final class Store {

    private Store() {}

    /** Which purse an offer draws from. */
    public enum Currency { COINS, PEARLS }

    /**
     * grant handles each kind in its own branch: a timed boost, a coin deposit, an emote unlock or
     * item stacks.
     */
    public enum Kind {
        /** A timed multiplier. */
        BOOST,
        /** Coins added to the player's balance. */
        COINS,
        /** Item stacks handed to the player. */
        ITEM,
        /** An account-level emote unlock. */
        EMOTES
    }

    /**
     * {@code items} are handed out on purchase; a supplier so the stacks are built only when needed.
     */
    public record Offer(
        String id, Kind kind,
        BoostType boost, float magnitude, int minutes,
        int amount,
        Currency currency, long price,
        Supplier<List<ItemStack>> items) {

        /**
         * Offers built with this constructor have no item supplier, so icon() falls back to the
         * empty stack.
         */
        public Offer(String id, Kind kind, BoostType boost, float magnitude, int minutes,
              int amount, Currency currency, long price) {
            this(id, kind, boost, magnitude, minutes, amount, currency, price, null);
        }

        /** What to put on this offer's button. */
        public ItemStack icon() {
            if (items == null) return ItemStack.f_41583_;
            // The supplier runs on every call, so each icon is a newly built stack list and only
            // its first stack is shown.
            List<ItemStack> made = items.get();
            return made.isEmpty() ? ItemStack.f_41583_ : made.get(0);
        }

        public String translationKey() { return "store.velvarix." + id; }
        public String descriptionKey() { return "store." + "velvarix." + id + ".desc"; }
    }

    public static final int PEARLS_PER_HOUR_SAVED = 100;

    /**
     * Insertion order is kept, so all() lists emote packs first and then boosts in the order they
     * are registered here. Re-registering an id replaces the offer but keeps its original
     * position.
     */
    private static final Map<String, Offer> OFFERS = new LinkedHashMap<>();

    static {
        // Emote packs
        emotes("emotes_social", 500L, Items.f_42777_);
        emotes("emotes_taunt",  1500L, Items.f_220219_);
        emotes("emotes_dance",  3000L, Items.f_42701_);

        // Boosts, sold by duration
        boost("luck_2h",     BoostType.LUCK, 0.15f, 120, 45L);
        // Eight-hour boosts cost less than four two-hour ones: luck is 160 pearls against 4 × 45 =
        // 180, and value is 195 against 220.
        boost("luck_8h",     BoostType.LUCK, 0.15f, 480, 160L);
        boost("value_2h",    BoostType.VALUE, 0.25f, 120, 55L);
        boost("value_8h",    BoostType.VALUE, 0.25f, 480, 195L);
        boost("bite_2h",     BoostType.BITE_SPEED, 0.20f, 120, 50L);
        boost("bite_8h",     BoostType.BITE_SPEED, 0.20f, 480, 175L);
        boost("line_2h",     BoostType.LINE_STRENGTH, 0.30f, 120, 35L);
        boost("treasure_2h", BoostType.TREASURE, 0.05f, 120, 60L);
        boost("trap_4h",     BoostType.TRAP_SPEED, 0.35f, 240, 70L);
    }

    private static void boost(String id, BoostType type, float magnitude, int minutes, long price) {
        // Boost offers always charge pearls and carry no coin amount or items.
        OFFERS.put(id, new Offer(id, Kind.BOOST, type, magnitude, minutes, 0, Currency.PEARLS, price));
    }

    private static void emotes(String id, long price, Item icon) {
        // The emote icon is wrapped in a supplier, so a new stack is built each time the offer's
        // items are asked for.
        OFFERS.put(id, new Offer(id, Kind.EMOTES, null, 0, 0, 0, Currency.PEARLS, price,
            () -> List.of(new ItemStack(icon))));
    }

    /**
     * Register a coin offer; {@code amount} is the number of coins granted.
     */
    private static void coins(String id, int amount, long price) {
        OFFERS.put(id, new Offer(id, Kind.COINS, null, 0f, 0, amount, Currency.PEARLS, price));
    }

    /**
     * A copy of the offers is returned, so callers can't change the registered table.
     */
    public static List<Offer> all() { return new ArrayList<>(OFFERS.values()); }

    public static Offer byId(String id) { return OFFERS.get(id); }

    /** The cheapest offer for this boost type, or {@code null} if there is none. */
    public static Offer boostFor(BoostType type) {
        Offer best = null;
        for (Offer o : OFFERS.values()) {
            // The comparison is strict, so on equal prices the earlier-registered offer wins. For
            // LUCK, luck_2h at 45 beats luck_8h at 160.
            if (o.kind() == Kind.BOOST && o.boost() == type && (best == null || o.price() < best.price())) {
                best = o;
            }
        }
        return best;
    }

    /** Buy {@code id}. Returns false (and says why) when the offer can't be had.
     *  Deducts the price from the player's balance.
     *  Insufficient balance is a normal answer.
     * */
    public static boolean purchase(ServerPlayer who, String id) {
        Offer offer = OFFERS.get(id);
        // An unknown id is refused silently, with no message and no recorded reason.
        if (offer == null) return false;

        // This discounted price is what both purses are charged and what the success packet
        // reports.
        long price = Discount.price(who, offer.price());

        // Unlocks are refused before any money is taken.
        if (offer.kind() == Kind.EMOTES) {
            // Ownership and availability are checked before payment, so a refused unlock never
            // costs anything.
            if (EmotePacks.owns(who.m_20148_(), offer.id())) {
                deny(who, "message.velvarix.store_owned");
                return false;
            }
            if (!EmotePacks.available(who.f_8924_)) {
                deny(who, "message.velvarix.store_emotes_off");
                return false;
            }
        }

        // Spend
        if (offer.currency() == Currency.PEARLS) {
            // Pearl purchases need the database open, and this is checked before any attempt to
            // spend.
            if (!Database.isOpen()) {
                deny(who, "message.velvarix.store_offline");
                return false;
            }
            if (!Premium.spend(who, price, "store", offer.id())) {
                deny(who, "message.velvarix.store_no_pearls");
                return false;
            }
        } else {
            PlayerProgress progress = FCCapabilities.get(who);
            // For coins the balance is checked first and only then deducted, so a short balance
            // leaves it untouched.
            if (progress.coins() < price) {
                deny(who, "message.velvarix.store_no_coins");
                return false;
            }
            progress.spendCoins(price);
        }

        // Goods are handed over only after payment has gone through.
        grant(who, offer);

        // Price by currency
        boolean inPearls = offer.currency() == Currency.PEARLS;
        // Only the purse that was used gets a non-zero amount. A 45-pearl boost reports 0 coins
        // and 45 pearls.
        S2CSuccess.bought(who, Component.m_237115_(offer.translationKey()), inPearls ? 0L : price, inPearls ? price : 0L);

        // Syncing comes after grant, so any coin change from payment or a coin offer is already
        // applied.
        FCCapabilities.sync(who);

        return true;
    }

    private static void grant(ServerPlayer who, Offer offer) {
        switch (offer.kind()) {
            case BOOST -> {
                // The long multiplier keeps the millisecond value from overflowing an int, and 480
                // minutes gives 28,800,000 ms.
                Boosts.grant(who.m_20148_(), offer.boost(), offer.magnitude(),
                    offer.minutes() * 60_000L, "store");
                Stats.increment(who, Stats.Key.BOOSTS_BOUGHT);
                who.m_5661_(Component.m_237110_("message.velvarix.boost_started",
                    Component.m_237115_(offer.boost().translationKey()).m_130940_(offer.boost().color()),
                    offer.minutes()), true);
            }
            case COINS -> {
                FCCapabilities.get(who).addCoins(offer.amount());
                who.m_5661_(Component.m_237110_("message.velvarix.store_coins", offer.amount())
                    .m_130940_(ChatFormatting.GOLD), true);
            }
            case EMOTES -> {
                EmotePacks.grant(who, offer.id());

                who.m_5661_(Component.m_237110_("message.velvarix.store_emotes",
                    Component.m_237115_(offer.translationKey())).m_130940_(ChatFormatting.GOLD), true);

                // A purchase goes to the feed as a trade line.
                FeedKind.TRADE.send(who, Component.m_237110_("feed.velvarix.bought",
                    Component.m_237115_(offer.translationKey()), offer.price()));
            }
            case ITEM -> {
                // The supplier is called again here, so the stacks handed out are fresh and
                // separate from any icon stack.
                List<ItemStack> bought = offer.items().get();
                for (ItemStack stack : bought) ItemHandlerHelper.giveItemToPlayer(who, stack);

                // A single stack is named by its own hover name, and a bundle by the offer's
                // translated name.
                Component what = bought.size() == 1 ? bought.get(0).m_41786_()
                    : Component.m_237115_(offer.translationKey());
                who.m_5661_(Component.m_237110_("message.velvarix.store_item", what)
                    .m_130940_(ChatFormatting.GOLD), true);

                FeedKind.TRADE.send(who, Component.m_237110_("feed.velvarix.bought", what, offer.price()));
            }
        }
    }

    /**
     * The reason appears on the action bar in red and is also stored through Explain for the
     * player.
     */
    private static void deny(ServerPlayer who, String key) {
        who.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.RED), true);
        Explain.record(who, Component.m_237115_(key));
    }
}
