/*
 * Runs a server-side player auction kept as saved data. The static entry points create, bid,
 * buyout, cancel and claim each fetch the shared instance through get and change its lot list or
 * claim maps. Each of them then pushes a fresh S2CAuction view to the acting player with send.
 * Each lot has one currency: charge takes a bid up front, and the currency-aware pay refunds the
 * outbid player or pays the seller. A lot ends by buyout or when the 200-tick sweep in onTick
 * finds it past endsAt, and both paths run settle, which puts the item into a claim bag that claim
 * later empties.
 */
package com.velvarix.economy;

import com.velvarix.VelvaRix;
import com.velvarix.Units;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.combat.Loadouts;
import com.velvarix.combat.Realm;
import com.velvarix.feed.FeedKind;
import com.velvarix.inventory.Backpacks;
import com.velvarix.item.BackpackItem;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CAuction;
import com.velvarix.premium.FishPass;
import com.velvarix.server.ItemGuard;
import com.velvarix.server.db.Stats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Player auction. A lot is priced either in coins or in pearls, and every bid,
 * refund and sale stays in that currency. A bid is charged when it is placed
 * and refunded when it is outbid. Items, and coins owed to offline players,
 * wait here until they are claimed.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Auction extends SavedData {

    /**
     * Key that get passes to the data storage when it looks up or creates this auction.
     */
    private static final String NAME = "velvarix_auction";

    /**
     * Listing lengths in hours. create picks one with the low four bits of packedOpts, clamped to
     * 0..3, so an index of 3 or more gives 48 hours.
     */
    public static final int[] HOURS = {6, 12, 24, 48};
    /**
     * Cap on one seller's open lots, raised to MAX_LOTS_PASS while FishPass.active holds for that
     * seller. Only lots still in the list count, so a settled or cancelled lot frees a slot.
     */
    public static final int MAX_LOTS = 10;
    public static final int MAX_LOTS_PASS = 20;

    /** Cut taken from the seller. */
    public static final float FEE = 0.05f;
    /** Minimum raise over the current bid. */
    public static final float STEP = 0.05f;

    /**
     * Lowest opening price of a coin lot.
     */
    public static final long MIN_PRICE = 10;
    /**
     * Lowest opening price of a pearl lot, and also the lowest coin listing fee a pearl lot can
     * cost.
     */
    public static final long MIN_PEARLS = 5;
    /**
     * Upper bound on the opening price, the buyout and any ordinary bid, in whichever currency the
     * lot uses.
     */
    public static final long MAX_PRICE = 100_000_000;

    /** Coin listing fee for a pearl lot, per pearl of the opening price. */
    private static final double PEARL_LISTING = 1.45;

    // =====================================================================
    //  Model
    // =====================================================================

    public static final class Lot {
        /**
         * Taken from nextId when the lot is listed, and used by find, by the Premium references
         * and by the log line.
         */
        public long id;
        public UUID seller;
        /**
         * The names are kept for display and logging, so they stay readable after their players go
         * offline.
         */
        public String sellerName = "";
        public ItemStack item = ItemStack.f_41583_;
        public long start;
        /**
         * Zero means the lot has no buyout. buyout refuses such lots, and bid never diverts to
         * buyout for them.
         */
        public long buyout;
        /**
         * Holds the controlling bid only while bidder is non-null. With no bidder it stays 0 and
         * nextBid falls back to start.
         */
        public long bid;
        public UUID bidder;
        public String bidderName = "";
        /**
         * Wall-clock end time in milliseconds. bid may push it later, and onTick settles the lot
         * once it is no longer in the future.
         */
        public long endsAt;
        /** True when start, buyout and bid are in pearls rather than coins. */
        public boolean pearls;

        /** The lowest legal next bid. No controlling bidder yet means the
         *  opening price itself. */
        public long nextBid() {
            // The raise is 5% rounded up, never less than 1. For example, a bid of 1000 gives 1000
            // + 50 = 1050, and a bid of 10 gives 10 + ceil(0.5) = 11.
            if (bidder == null) return start;
            return bid + Math.max(1, (long) Math.ceil(bid * STEP));
        }

        /**
         * Bidder is written only when someone holds the lot. Lot.load reads it back only if
         * present, so a lot without bids reloads with bidder null.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128356_("Id", id);
            tag.m_128362_("Seller", seller);
            tag.m_128359_("SellerName", sellerName);
            tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
            tag.m_128356_("Start", start);
            tag.m_128356_("Buyout", buyout);
            tag.m_128356_("Bid", bid);
            if (bidder != null) tag.m_128362_("Bidder", bidder);
            tag.m_128359_("BidderName", bidderName);
            tag.m_128356_("Ends", endsAt);
            tag.m_128379_("Pearls", pearls);
            return tag;
        }

        static Lot load(CompoundTag tag) {
            Lot lot = new Lot();
            lot.id = tag.m_128454_("Id");
            lot.seller = tag.m_128342_("Seller");
            lot.sellerName = tag.m_128461_("SellerName");
            // The stack is rebuilt from its own saved compound, which Lot.save wrote.
            lot.item = ItemStack.m_41712_(tag.m_128469_("Item"));
            lot.start = tag.m_128454_("Start");
            lot.buyout = tag.m_128454_("Buyout");
            lot.bid = tag.m_128454_("Bid");
            lot.bidder = tag.m_128403_("Bidder") ? tag.m_128342_("Bidder") : null;
            lot.bidderName = tag.m_128461_("BidderName");
            lot.endsAt = tag.m_128454_("Ends");
            lot.pearls = tag.m_128471_("Pearls");
            return lot;
        }
    }

    // =====================================================================
    //  State
    // =====================================================================

    private final List<Lot> lots = new ArrayList<>();

    /** Waiting to be claimed: won or returned items, and coin proceeds owed
     *  to players who were offline when they were paid. */
    private final Map<UUID, List<ItemStack>> items = new HashMap<>();
    /**
     * Holds only coin proceeds. Pearl payments go through Premium.grant whether or not the player
     * is online, so they never wait here.
     */
    private final Map<UUID, Long> coins = new HashMap<>();

    /**
     * Next lot id. It starts at 1, only grows, and is saved as NextId so ids are not reused after
     * a restart.
     */
    private long nextId = 1;

    // =====================================================================
    //  Access
    // =====================================================================

    public static Auction get(MinecraftServer server) {
        // Loads this data with Auction::load, or builds an empty one with Auction::new, under
        // NAME. Every static entry point goes through here and so works on the same shared state.
        return server.m_129783_().m_8895_()
                .m_164861_(Auction::load, Auction::new, NAME);
    }

    /**
     * Returns the live list itself, which send hands straight to S2CAuction.
     */
    public List<Lot> lots() { return lots; }
    /**
     * A player with nothing waiting gets an immutable empty list, so callers must not add to the
     * result.
     */
    public List<ItemStack> itemsOf(UUID id) { return items.getOrDefault(id, List.of()); }
    public long coinsOf(UUID id) { return coins.getOrDefault(id, 0L); }

    // =====================================================================
    //  Listing
    // =====================================================================

    private static void say(ServerPlayer me, String key, Object... args) {
        // Formats the translation key with args in gold and shows it to the acting player. Every
        // refusal in this class reports through here.
        me.m_5661_(Component.m_237110_(key, args)
                .m_130940_(ChatFormatting.GOLD), true);
    }

    private static boolean sellable(ItemStack stack) {
        // Empty stacks and those ItemGuard.essential flags are refused.
        if (stack.m_41619_()) return false;
        if (ItemGuard.essential(stack)) return false;
        // a backpack that still holds pouches can't be listed
        return !(stack.m_41720_() instanceof BackpackItem)
                || Backpacks.pouchCount(stack) <= 0;
    }

    public static void create(ServerPlayer me, long start, long buyout, int packedOpts) {
        Auction auction = get(me.f_8924_);
        // packedOpts bits 0–3 hold the hours index, bit 4 sets a pearl lot, and bits 8–15 hold the
        // slot plus one. For example, 0x0312 means 24 hours, pearls, slot 2.
        int hoursIndex = packedOpts & 0xF;
        boolean pearls = (packedOpts & 0x10) != 0;
        int hand = ((packedOpts >> 8) & 0xFF) - 1;

        Inventory inv = me.m_150109_();
        // A slot byte of 0, or any index outside f_35974_, falls back to the slot in f_35977_.
        if (hand < 0 || hand >= inv.f_35974_.size()) hand = inv.f_35977_;
        ItemStack item = inv.m_8020_(hand);

        if (item.m_41619_()) { say(me, "auction.velvarix.pick_item"); return; }
        if (!sellable(item)) { say(me, "auction.velvarix.not_sellable"); return; }

        long floor = pearls ? MIN_PEARLS : MIN_PRICE;
        // A buyout of 0 skips its own check. Otherwise it must lie between start and MAX_PRICE, so
        // a buyout can never undercut the opening price.
        if (start < floor || start > MAX_PRICE
                || (buyout != 0 && (buyout < start || buyout > MAX_PRICE))) {
            say(me, "auction.velvarix.bad_price", floor);
            return;
        }

        int cap = FishPass.active(me.m_20148_()) ? MAX_LOTS_PASS : MAX_LOTS;
        // Counts this seller's open lots by scanning the whole list.
        long mine = auction.lots.stream().filter(lot -> lot.seller.equals(me.m_20148_())).count();
        if (mine >= cap) { say(me, "auction.velvarix.too_many", cap); return; }

        // The listing fee is always paid in coins.
        PlayerProgress progress = FCCapabilities.get(me);
        // A coin lot costs 1% of start with a floor of 5, so a start of 1000 costs 10 and a start
        // of 200 costs 5. A pearl lot costs 1.45 coins per pearl, so 20 pearls cost 29 coins.
        long fee = pearls
                ? Math.max(MIN_PEARLS, Math.round(start * PEARL_LISTING))
                : Math.max(5, start / 100);
        // The fee is the last check and the first change. A seller who can't pay keeps the item,
        // and no lot is created.
        if (!progress.spendCoins(fee)) {
            say(me, "auction.velvarix.no_coins_fee", fee);
            return;
        }
        FCCapabilities.sync(me, progress);

        Lot lot = new Lot();
        lot.id = auction.nextId++;
        lot.seller = me.m_20148_();
        lot.sellerName = me.m_36316_().getName();
        // The lot keeps its own copy, so clearing the slot below does not touch it.
        lot.item = item.m_41777_();
        lot.start = start;
        lot.buyout = buyout;
        lot.pearls = pearls;
        // Example: index 1 gives 12 × 3,600,000 ms from now.
        lot.endsAt = System.currentTimeMillis()
                + HOURS[Math.max(0, Math.min(HOURS.length - 1, hoursIndex))] * 3_600_000L;

        // The slot is emptied only after the fee is paid and the copy is stored.
        inv.m_6836_(hand, ItemStack.f_41583_);
        me.f_36095_.m_38946_();
        auction.lots.add(lot);
        auction.m_77762_();

        me.m_9236_().m_5594_(null, me.m_20183_(), SoundEvents.f_12565_,
                SoundSource.PLAYERS, 0.7f, 1.1f);
        say(me, "auction.velvarix.listed", lot.item.m_41786_(), Units.grouped(fee));
        send(me);
    }

    // =====================================================================
    //  Bids and buyouts
    // =====================================================================

    private Lot find(long id) {
        // Linear scan. It returns null for ids that were settled, bought out or cancelled.
        for (Lot lot : lots) if (lot.id == id) return lot;
        return null;
    }

    /** Pay a player back in whatever currency the lot used. */
    private void pay(MinecraftServer server, UUID to, long amount, Lot lot, String reason) {
        // Non-positive amounts do nothing. A pearl payment is granted through Premium with the lot
        // id as its reference, and the player is synced only when online.
        if (amount <= 0) return;
        if (lot.pearls) {
            Premium.grant(to, amount, reason, Long.toString(lot.id));
            ServerPlayer ok = server.m_6846_().m_11259_(to);
            if (ok != null) FCCapabilities.sync(ok);
        } else {
            pay(server, to, amount);
        }
    }

    /** Take a bid from the bidder in the lot's currency. */
    private static boolean charge(ServerPlayer me, Lot lot, long amount) {
        // Returns false after telling the player why, and in that case takes nothing. Callers stop
        // at false before they touch the lot.
        if (lot.pearls) {
            if (!Premium.spend(me, amount, "auction_bid", Long.toString(lot.id))) {
                say(me, "auction.velvarix.no_pearls", Units.grouped(amount));
                return false;
            }
            FCCapabilities.sync(me);
            return true;
        }
        PlayerProgress progress = FCCapabilities.get(me);
        if (!progress.spendCoins(amount)) {
            say(me, "auction.velvarix.no_coins", Units.grouped(amount));
            return false;
        }
        FCCapabilities.sync(me, progress);
        return true;
    }

    private void pay(MinecraftServer server, UUID to, long amount) {
        // An online player is credited at once. An offline player's coins are summed into the
        // coins map until claim or a later payment.
        if (amount <= 0) return;
        ServerPlayer ok = server.m_6846_().m_11259_(to);
        if (ok != null) {
            PlayerProgress progress = FCCapabilities.get(ok);
            progress.addCoins(amount);
            FCCapabilities.sync(ok, progress);
        } else {
            coins.merge(to, amount, Long::sum);
        }
        m_77762_();
    }

    private void deliver(UUID to, ItemStack stack) {
        // Stores a copy, so later changes to the source stack can't alter what waits in the bag.
        // Repeated deliveries to one player add more stacks to the same list.
        items.computeIfAbsent(to, k -> new ArrayList<>()).add(stack.m_41777_());
        m_77762_();
    }

    public static void bid(ServerPlayer me, long lotId, long amount) {
        Auction auction = get(me.f_8924_);
        Lot lot = auction.find(lotId);
        // An ended lot that onTick has not swept yet is treated as gone. The fresh view drops
        // stale entries from the client.
        if (lot == null || lot.endsAt <= System.currentTimeMillis()) {
            say(me, "auction.velvarix.gone");
            send(me);
            return;
        }
        if (lot.seller.equals(me.m_20148_())) { say(me, "auction.velvarix.own"); return; }
        // The current top bidder can't raise their own bid. Doing so would refund them and charge
        // them again.
        if (me.m_20148_().equals(lot.bidder)) { say(me, "auction.velvarix.already_top"); return; }

        // Bidding at or past the buyout is just the buyout.
        if (lot.buyout > 0 && amount >= lot.buyout) { buyout(me, lotId); return; }

        // At this point the amount is below any buyout. It must still reach nextBid, so a lot at
        // 1000 needs at least 1050.
        if (amount < lot.nextBid() || amount > MAX_PRICE) {
            say(me, "auction.velvarix.min_bid", Units.grouped(lot.nextBid()));
            return;
        }

        // The new bid is collected before the old one is refunded. If the charge fails, the
        // previous bidder stays in control and the lot is unchanged.
        if (!charge(me, lot, amount)) return;

        // Return the previous top.
        if (lot.bidder != null) {
            // Refunds exactly the stored bid in the lot's currency, with reason auction_refund.
            auction.pay(me.f_8924_, lot.bidder, lot.bid, lot, "auction_refund");
            ServerPlayer outbid = me.f_8924_.m_6846_().m_11259_(lot.bidder);
            if (outbid != null) FeedKind.TRADE.send(outbid,
                    Component.m_237110_("auction.velvarix.outbid",
                            lot.item.m_41786_(), Units.grouped(amount)));
        }

        // The new bidder takes control only after both money movements are done.
        lot.bid = amount;
        lot.bidder = me.m_20148_();
        lot.bidderName = me.m_36316_().getName();

        // A bid in the last two minutes stretches the clock, so a lot can
        // never be sniped on its final tick.
        long now = System.currentTimeMillis();
        // Example: with 30 seconds left, endsAt moves to 120 seconds from now. With 5 minutes left
        // it stays as it is.
        if (lot.endsAt - now < 120_000) lot.endsAt = now + 120_000;
        auction.m_77762_();

        say(me, "auction.velvarix.bid_done", Units.grouped(amount));
        // The seller hears about the bid only if online.
        broadcastTo(me.f_8924_, lot.seller,
                Component.m_237110_("auction.velvarix.seller_bid",
                        lot.item.m_41786_(), lot.bidderName, Units.grouped(amount)));
        send(me);
    }

    public static void buyout(ServerPlayer me, long lotId) {
        Auction auction = get(me.f_8924_);
        Lot lot = auction.find(lotId);
        // Lots with no buyout are refused here as well, so a stale client request can't buy them.
        if (lot == null || lot.buyout <= 0 || lot.endsAt <= System.currentTimeMillis()) {
            say(me, "auction.velvarix.gone");
            send(me);
            return;
        }
        if (lot.seller.equals(me.m_20148_())) { say(me, "auction.velvarix.own"); return; }
        // Charges the lot's full buyout, not the amount a diverted bid offered. A larger bid
        // therefore costs no more than the buyout.
        if (!charge(me, lot, lot.buyout)) return;

        // Refund the previous top bidder, if any.
        if (lot.bidder != null) auction.pay(me.f_8924_, lot.bidder, lot.bid, lot, "auction_refund");

        // The buyer is recorded as winner at the buyout price, so settle delivers to them and pays
        // the seller from lot.bid.
        lot.bid = lot.buyout;
        lot.bidder = me.m_20148_();
        lot.bidderName = me.m_36316_().getName();
        // settle does not touch the list, so the lot is removed here right after.
        auction.settle(me.f_8924_, lot);
        auction.lots.remove(lot);
        auction.m_77762_();
        send(me);
    }

    public static void cancel(ServerPlayer me, long lotId) {
        Auction auction = get(me.f_8924_);
        Lot lot = auction.find(lotId);
        // Requests from anyone but the seller, or for unknown ids, are dropped without a message.
        if (lot == null || !lot.seller.equals(me.m_20148_())) return;
        // A lot with a bid can't be withdrawn, because the bidder's money is held against it.
        if (lot.bidder != null) { say(me, "auction.velvarix.has_bids"); return; }
        auction.lots.remove(lot);
        // The item goes to the seller's claim bag, not the inventory, and the listing fee is not
        // returned.
        auction.deliver(me.m_20148_(), lot.item);
        auction.m_77762_();
        say(me, "auction.velvarix.cancelled");
        send(me);
    }

    // =====================================================================
    //  Claiming
    // =====================================================================

    public static void claim(ServerPlayer me) {
        Auction auction = get(me.f_8924_);

        // Owed coins are removed from the map and credited together, so a second claim finds
        // nothing to pay.
        long got = auction.coins.getOrDefault(me.m_20148_(), 0L);
        if (got > 0) {
            auction.coins.remove(me.m_20148_());
            PlayerProgress progress = FCCapabilities.get(me);
            progress.addCoins(got);
            FCCapabilities.sync(me, progress);
        }

        List<ItemStack> bag = auction.items.get(me.m_20148_());
        int stuck = 0;
        if (bag != null) {
            for (var it = bag.iterator(); it.hasNext();) {
                ItemStack stack = it.next();
                // A realm-bound item goes to the loadout of its realm.
                Realm realm = Realm.of(stack);
                // A realm-tagged item whose realm differs from Loadouts.current goes straight to
                // that realm's loadout and leaves the bag in full.
                if (realm != null && Realm.tagged(stack) && realm != Loadouts.current(me)) {
                    Loadouts.giveTo(me, realm, stack.m_41777_());
                    it.remove();
                    continue;
                }
                ItemStack give = stack.m_41777_();
                // Whatever m_36054_ leaves in give did not fit. That count is written back to the
                // stored stack, so only the remainder stays claimable.
                me.m_150109_().m_36054_(give);
                if (give.m_41619_()) it.remove();
                else { stack.m_41764_(give.m_41613_()); stuck++; }
            }
            // An emptied bag is dropped from the map, so itemsOf and the login notice see nothing
            // left.
            if (bag.isEmpty()) auction.items.remove(me.m_20148_());
        }
        auction.m_77762_();
        me.f_36095_.m_38946_();

        // stuck counts stacks that did not fully fit. Those stacks stay in the bag for a later
        // claim.
        if (stuck > 0) say(me, "auction.velvarix.bag_full", stuck);
        else say(me, "auction.velvarix.claimed");
        send(me);
    }

    // =====================================================================
    //  Settlement and expiry
    // =====================================================================

    private void settle(MinecraftServer server, Lot lot) {
        // Called both for buyouts and for expired lots. It moves the item and the money, but the
        // caller must remove the lot from the list.
        if (lot.bidder == null) {
            // Nobody wanted it. The item comes home, and nothing else —
            // the listing fee is spent whether anything sold or not.
            deliver(lot.seller, lot.item);
            broadcastTo(server, lot.seller, Component.m_237110_(
                    "auction.velvarix.expired", lot.item.m_41786_()));
            return;
        }
        // The winner gets the item through the claim bag even when online.
        deliver(lot.bidder, lot.item);
        // The fee is rounded up on the winning bid. A 1000 bid leaves the seller 950, and a 30 bid
        // gives ceil(1.5) = 2, leaving 28.
        long cut = (long) Math.ceil(lot.bid * FEE);

        // The seller is paid in the lot's currency, minus the fee.
        pay(server, lot.seller, lot.bid - cut, lot, "auction_sale");

        // The suffix is added only to pearl amounts in the two messages below. Coin amounts get an
        // empty string.
        String won = lot.pearls ? " \u0444\u0438\u0448." : "";
        broadcastTo(server, lot.bidder,
                Component.m_237110_("auction.velvarix.won",
                        lot.item.m_41786_(), Units.grouped(lot.bid) + won));
        broadcastTo(server, lot.seller,
                Component.m_237110_("auction.velvarix.sold",
                        lot.item.m_41786_(), lot.bidderName, Units.grouped(lot.bid - cut) + won));

        // The seller's stats are updated only if the seller is online at settlement.
        ServerPlayer seller = server.m_6846_().m_11259_(lot.seller);
        // Only coin sales count toward coins earned.
        if (seller != null && !lot.pearls)
            Stats.add(seller, Stats.Key.COINS_EARNED, lot.bid - cut);

        // Logs the full gross bid and the currency, not the seller's net.
        VelvaRix.LOGGER.info("[VelvaRix] auction lot #{} sold: {} from {} to {} for {} {}",
                lot.id, lot.item.m_41786_().getString(), lot.sellerName, lot.bidderName,
                lot.bid, lot.pearls ? "pearls" : "coins");
    }

    private static void broadcastTo(MinecraftServer server, UUID to, Component text) {
        // Messages to offline players are dropped. Only the claim bags and coins map persist for
        // them.
        ServerPlayer ok = server.m_6846_().m_11259_(to);
        if (ok != null) FeedKind.TRADE.send(ok, text);
    }

    // =====================================================================
    //  Network
    // =====================================================================

    public static void send(ServerPlayer me) {
        // Builds the snapshot from all lots, this player's bag and owed coins, the server's
        // current time and their pearl balance.
        Auction auction = get(me.f_8924_);
        FCNetwork.toPlayer(me, new S2CAuction(auction.lots, auction.itemsOf(me.m_20148_()),
                auction.coinsOf(me.m_20148_()), System.currentTimeMillis())
                .withPearls(Premium.balance(me.m_20148_())));
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent e) {
        // Registers /ah and /auction with the same handler.
        for (String name : new String[]{"ah", "auction"}) {
            e.getDispatcher().register(Commands.m_82127_(name).executes(ctx -> {
                ServerPlayer me = ctx.getSource().m_81375_();
                Auction auction = get(me.f_8924_);
                // Sends the same snapshot as send, plus withOpen.
                FCNetwork.toPlayer(me, new S2CAuction(auction.lots, auction.itemsOf(me.m_20148_()),
                        auction.coinsOf(me.m_20148_()), System.currentTimeMillis()).withOpen()
                        .withPearls(Premium.balance(me.m_20148_())));
                return 1;
            }));
        }
    }

    // =====================================================================
    //  Ticking
    // =====================================================================

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent e) {
        // Runs only at the END phase, and only when m_129921_ is a multiple of 200. A lot may
        // therefore settle up to 200 ticks after endsAt.
        if (e.phase != TickEvent.Phase.END) return;
        if (e.getServer().m_129921_() % 200 != 0) return;

        Auction auction = get(e.getServer());
        long now = System.currentTimeMillis();
        boolean changed = false;
        // Uses the iterator's remove so lots can be dropped during the loop. settle itself does
        // not change the list.
        for (var it = auction.lots.iterator(); it.hasNext();) {
            Lot lot = it.next();
            if (lot.endsAt > now) continue;
            auction.settle(e.getServer(), lot);
            it.remove();
            changed = true;
        }
        // The sweep records a change only when at least one lot ended.
        if (changed) auction.m_77762_();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer me)) return;
        Auction auction = get(me.f_8924_);
        // Only reports what is waiting. Nothing is paid or delivered until claim runs.
        long money = auction.coinsOf(me.m_20148_());
        int stacks = auction.itemsOf(me.m_20148_()).size();
        if (money > 0 || stacks > 0) {
            FeedKind.TRADE.send(me, Component.m_237110_("auction.velvarix.waiting",
                    Units.grouped(money), stacks));
        }
    }

    // =====================================================================
    //  Persistence
    // =====================================================================

    public static Auction load(CompoundTag tag) {
        Auction auction = new Auction();
        // A missing or zero NextId still starts ids at 1.
        auction.nextId = Math.max(1, tag.m_128454_("NextId"));

        // Type 10 selects compound entries, which are what Lot.save writes.
        ListTag lots = tag.m_128437_("Lots", 10);
        for (int i = 0; i < lots.size(); i++) auction.lots.add(Lot.load(lots.m_128728_(i)));

        CompoundTag claims = tag.m_128469_("Claims");
        for (String key : claims.m_128431_()) {
            UUID id = UUID.fromString(key);
            CompoundTag entry = claims.m_128469_(key);
            // Entries with no coins or no items are left out of the maps, so empty records vanish
            // on reload.
            if (entry.m_128454_("Coins") > 0) auction.coins.put(id, entry.m_128454_("Coins"));
            ListTag list = entry.m_128437_("Items", 10);
            List<ItemStack> out = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) out.add(ItemStack.m_41712_(list.m_128728_(i)));
            if (!out.isEmpty()) auction.items.put(id, out);
        }
        return auction;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // The saved shape matches what load reads: NextId, a Lots list, and Claims keyed by UUID
        // string.
        tag.m_128356_("NextId", nextId);
        ListTag lotTags = new ListTag();
        for (Lot lot : lots) lotTags.add(lot.save());
        tag.m_128365_("Lots", lotTags);

        CompoundTag claims = new CompoundTag();
        // Iterates over a snapshot of the keys. Players with items also get their owed coins in
        // the same entry, or 0.
        for (UUID id : Set.copyOf(items.keySet())) {
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("Coins", coins.getOrDefault(id, 0L));
            ListTag list = new ListTag();
            for (ItemStack stack : items.getOrDefault(id, List.of())) list.add(stack.m_41739_(new CompoundTag()));
            entry.m_128365_("Items", list);
            claims.m_128365_(id.toString(), entry);
        }
        // Players owed only coins get an entry with an empty Items list, so load restores their
        // balance.
        for (UUID id : Set.copyOf(coins.keySet())) {
            if (items.containsKey(id)) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("Coins", coins.get(id));
            entry.m_128365_("Items", new ListTag());
            claims.m_128365_(id.toString(), entry);
        }
        tag.m_128365_("Claims", claims);
        return tag;
    }
}
