/*
 * Runs in-memory player-to-player trades on the server. A request either stores an invite keyed by
 * the target, or opens a Session when the target had already invited the requester. The Session is
 * registered under both player ids. Client actions go through handle to act, which edits the
 * sender's Offer and, through changed, clears both ready flags and pushes the table with send. The
 * end-of-tick handler expires invites and closes sessions whose players left, drifted apart, died
 * or entered combat. It also prunes offers every ten ticks and, after a double ready, counts down
 * to execute, which rechecks both offers, moves the goods, records the trade and closes. Logout
 * and dimension-change events also close sessions.
 */
package com.velvarix.trade;

import com.velvarix.VelvaRix;
import com.velvarix.Units;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.combat.DeathTracker;
import com.velvarix.economy.Premium;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2STrade;
import com.velvarix.net.s2c.S2CTrade;
import com.velvarix.server.ItemGuard;
import com.velvarix.server.SurvivalRules;
import com.velvarix.server.TestEconomy;
import com.velvarix.server.db.Database;
import com.velvarix.server.site.SiteBridge;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Player-to-player trades.
 *
 * Two nearby players each offer inventory stacks, coins and pearls; once both
 * confirm, a five-second countdown runs and the exchange executes. Personal
 * items are refused outright.
 *
 * State is entirely in memory: a trade does not survive a server restart.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Trades {

    /** Maximum distance to open a trade. */
    public static final double REACH = 6.0;
    /** Distance that closes an already-open trade; looser than {@link #REACH}. */
    private static final double KEEP = 10.0;

    /** Ticks before an invite expires. */
    private static final int INVITE_TICKS = 600;
    /** Countdown both players must survive after the double confirm. */
    public static final int COUNTDOWN_TICKS = 100;

    /** Maximum number of stacks in one offer. */
    public static final int MAX_ITEMS = 12;
    /**
     * Upper bound for the inventory slot index an OFFER may name, so valid slots run from 0 to 35.
     */
    private static final int INVENTORY_SLOTS = 36;

    /**
     * from is the inviter; until is the server tick after which the invite is stale. request
     * accepts it while until >= now, and the tick handler sweeps it once until < now.
     */
    private record Invite(UUID from, long until) {}

    /**
     * entries and snapshots are parallel lists: index i in both describes the same offered stack.
     * Every add and remove touches both lists so they stay aligned, and UNOFFER addresses an entry
     * by this shared position.
     */
    private static final class Offer {
        /** {inventorySlot, countWhenOffered}; the count is what changes hands. */
        final List<int[]> entries = new ArrayList<>();
        /** The stacks shown, and the source of truth for comparison. */
        final List<ItemStack> snapshots = new ArrayList<>();
        /**
         * Clamped to the holder's balance when set, and compared with the live balance again in
         * check before execution.
         */
        long coins;
        long pearls;
        /**
         * Reset by changed whenever either offer is edited, so a player never stays ready for
         * terms they did not see.
         */
        boolean ready;
    }

    /**
     * One object is shared by both players. SESSIONS maps each id to it so either side can find
     * it. Side A is whoever sent the invite first.
     */
    private static final class Session {
        final String ref;
        final UUID idA;
        final UUID idB;
        final String aName;
        final String bName;
        final Offer offerA = new Offer();
        final Offer offerB = new Offer();
        /** -1 = forming the deal; otherwise ticks left of the countdown. */
        int countdown = -1;

        Session(ServerPlayer a, ServerPlayer b) {
            // ref is "T-" plus the current milliseconds in base 36, a dash, and a value below 1296
            // (36 squared, so at most two base-36 digits) mixed from both ids' hash codes. Since *
            // binds tighter than ^, hashes 2 and 5 give (2*31)^5 = 59, which prints as "1N". It
            // tags pearl transfers and the database row.
            this.ref = "T-" + Long.toString(System.currentTimeMillis(), 36).toUpperCase()
                + "-" + Integer.toString(Math.abs(a.m_20148_().hashCode() * 31 ^ b.m_20148_().hashCode()) % 1296, 36).toUpperCase();
            this.idA = a.m_20148_();
            this.idB = b.m_20148_();
            this.aName = a.m_36316_().getName();
            this.bName = b.m_36316_().getName();
        }

        /**
         * Any id that is not idA is treated as side B, so callers must pass one of the two session
         * members.
         */
        Offer offerOf(UUID who) { return who.equals(idA) ? offerA : offerB; }
        Offer otherOf(UUID who) { return who.equals(idA) ? offerB : offerA; }
        UUID partnerOf(UUID who) { return who.equals(idA) ? idB : idA; }
        String nameOf(UUID who) { return who.equals(idA) ? aName : bName; }
    }

    /**
     * Holds two entries per session, both pointing at the same object; close removes both.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /** target → invite (one outstanding invite per player; last one wins). */
    private static final Map<UUID, Invite> INVITES = new HashMap<>();

    private Trades() {}

    /** True if {@code player} is currently in a trade (either side). */
    public static boolean trading(ServerPlayer player) {
        // Looks up the player's id among the session keys, which covers both sides.
        return SESSIONS.containsKey(player.m_20148_());
    }

    /** True if an item may not be given away; asks {@link ItemGuard}. */
    public static boolean personal(ItemStack stack) {
        return ItemGuard.essential(stack);
    }

    // -------------------------------------------------------------- actions

    public static void handle(ServerPlayer player, C2STrade.Action action, int a, long b) {
        // The meaning of a and b depends on the action. For REQUEST and DECLINE, a is an entity
        // id. For table actions, a is a slot or entry index and b is a count, an amount or the
        // ready flag.
        switch (action) {
            case REQUEST -> request(player, a);
            case DECLINE -> decline(player, a);
            default -> {
                Session session = SESSIONS.get(player.m_20148_());
                if (session == null) return; // stale packet for a closed trade
                act(session, player, action, a, b);
            }
        }
    }

    private static void request(ServerPlayer player, int targetEntityId) {
        // Resolves the target by entity id in the requester's level; missing entities, non-players
        // and the requester themselves are silently ignored.
        Entity entity = player.m_9236_().m_6815_(targetEntityId);
        if (!(entity instanceof ServerPlayer target) || target == player) return;

        String error = cannotTrade(player, target);
        if (error != null) {
            player.m_5661_(Component.m_237110_(error, target.m_5446_())
                .m_130940_(ChatFormatting.RED), true);
            return;
        }

        // Server tick count, the clock used for invite expiry.
        long now = player.f_8924_.m_129921_();
        // Mutual request = trade: if the target already asked us, skip waiting.
        Invite theirs = INVITES.get(player.m_20148_());
        // An expired invite that has not been swept yet is ignored here, so it cannot open a
        // trade.
        if (theirs != null && theirs.from().equals(target.m_20148_()) && theirs.until() >= now) {
            INVITES.remove(player.m_20148_());
            INVITES.remove(target.m_20148_());
            open(target, player); // the one who invited first becomes side A
            return;
        }
        // A repeat request while our own invite is still live only reminds the requester; the
        // expiry is not extended.
        Invite mine = INVITES.get(target.m_20148_());
        if (mine != null && mine.from().equals(player.m_20148_()) && mine.until() >= now) {
            player.m_5661_(Component.m_237110_("trade.velvarix.already_asked", target.m_5446_())
                .m_130940_(ChatFormatting.GRAY), true);
            return;
        }

        // Replaces any other pending invite to this target (last one wins). With INVITE_TICKS at
        // 600, it lasts 30 seconds at 20 ticks per second.
        INVITES.put(target.m_20148_(), new Invite(player.m_20148_(), now + INVITE_TICKS));
        // The client receives the inviter's entity id, which it can send back with its DECLINE.
        FCNetwork.toPlayer(target, S2CTrade.invite(player.m_36316_().getName(), player.m_19879_()));
        target.m_213846_(Component.m_237110_("trade.velvarix.invited",
            player.m_5446_().m_6881_().m_130940_(ChatFormatting.WHITE),
            Component.m_237117_("key.velvarix.trade").m_130940_(ChatFormatting.YELLOW))
            .m_130940_(ChatFormatting.GOLD));
        target.m_6330_(SoundEvents.f_12216_.get(), SoundSource.PLAYERS, 0.6f, 1.6f);
        player.m_5661_(Component.m_237110_("trade.velvarix.asked", target.m_5446_())
            .m_130940_(ChatFormatting.GOLD), true);
    }

    /**
     * The entity id only filters the decline. If it resolves to someone other than the stored
     * inviter, nothing happens; if it does not resolve, the pending invite is declined anyway.
     */
    private static void decline(ServerPlayer player, int requesterEntityId) {
        Invite invite = INVITES.get(player.m_20148_());
        if (invite == null) return;
        Entity requester = player.m_9236_().m_6815_(requesterEntityId);
        if (requester != null && !requester.m_20148_().equals(invite.from())) return;
        INVITES.remove(player.m_20148_());
        // The inviter is told only if still online.
        ServerPlayer asked = player.f_8924_.m_6846_().m_11259_(invite.from());
        if (asked != null) {
            asked.m_5661_(Component.m_237110_("trade.velvarix.declined", player.m_5446_())
                .m_130940_(ChatFormatting.GRAY), true);
        }
    }

    /** Why a trade cannot start, or null if it can. */
    private static String cannotTrade(ServerPlayer a, ServerPlayer b) {
        // The order of the checks decides which message is shown; for example, a busy player
        // standing too far away gets too_far_to_ask, not busy. Argument a is the requester, which
        // is why you_busy and busy are told apart.
        if (a.m_5833_() || b.m_5833_()) return "trade.velvarix.cannot";
        if (TestEconomy.apart(a.m_20148_(), b.m_20148_())) {
            return "trade.velvarix.test_apart";
        }
        // Comparing the level objects rules out cross-dimension trades before the distance is
        // measured against REACH.
        if (a.m_9236_() != b.m_9236_() || a.m_20270_(b) > REACH) return "trade.velvarix.too_far_to_ask";
        if (trading(a)) return "trade.velvarix.you_busy";
        if (trading(b)) return "trade.velvarix.busy";
        if (!a.m_6084_() || !b.m_6084_() || DeathTracker.isHeld(a) || DeathTracker.isHeld(b)) {
            return "trade.velvarix.cannot";
        }
        if (SurvivalRules.inCombat(a) || SurvivalRules.inCombat(b)) return "trade.velvarix.in_combat";
        return null;
    }

    /**
     * first becomes side A. The session is registered under both ids before the initial state is
     * sent.
     */
    private static void open(ServerPlayer first, ServerPlayer second) {
        Session session = new Session(first, second);
        SESSIONS.put(session.idA, session);
        SESSIONS.put(session.idB, session);
        first.m_6915_();  // close any open containers for both
        second.m_6915_();
        first.m_6330_(SoundEvents.f_12508_, SoundSource.PLAYERS, 0.6f, 1.2f);
        second.m_6330_(SoundEvents.f_12508_, SoundSource.PLAYERS, 0.6f, 1.2f);
        send(session, first.f_8924_);
    }

    // ------------------------------------------------------------- the table

    private static void act(Session session, ServerPlayer who, C2STrade.Action action, int a, long b) {
        // Always the sender's own offer; a player can never edit the partner's side.
        Offer offer = session.offerOf(who.m_20148_());

        switch (action) {
            case OFFER -> {
                // Here a is an inventory slot from 0 to 35 and b is the requested count.
                if (a < 0 || a >= INVENTORY_SLOTS) return;
                ItemStack stack = who.m_150109_().m_8020_(a);
                if (stack.m_41619_()) return;
                if (personal(stack)) {
                    who.m_5661_(Component.m_237115_("trade.velvarix.personal")
                        .m_130940_(ChatFormatting.RED), true);
                    return;
                }
                // Clamps the count to between 1 and the stack size: b of 0 or a negative value
                // gives 1, and b of 100 on a 64 stack gives 64. The result therefore always fits
                // in an int.
                int count = (int) Math.max(1, Math.min(b, stack.m_41613_()));

                // re-offering a slot replaces what it carried
                for (int i = 0; i < offer.entries.size(); i++) {
                    if (offer.entries.get(i)[0] == a) {
                        offer.entries.get(i)[1] = count;
                        // The slot keeps its position in the list; only its count and snapshot are
                        // replaced.
                        offer.snapshots.set(i, stack.m_255036_(count));
                        changed(session, who.f_8924_);
                        return;
                    }
                }
                // The cap only limits new slots, so an already offered slot can still be resized
                // when the offer is full.
                if (offer.entries.size() >= MAX_ITEMS) {
                    who.m_5661_(Component.m_237110_("trade.velvarix.full",
                        Units.count(MAX_ITEMS, "item_gen")).m_130940_(ChatFormatting.RED), true);
                    return;
                }
                offer.entries.add(new int[]{a, count});
                offer.snapshots.add(stack.m_255036_(count));
                changed(session, who.f_8924_);
            }
            case UNOFFER -> {
                // Here a is a position in the offer list, not an inventory slot. With an entry of
                // 10, b of 3 leaves 7, while b of 10 or of 0 removes the entry.
                if (a < 0 || a >= offer.entries.size()) return;
                if (b > 0 && offer.entries.get(a)[1] > b) {
                    offer.entries.get(a)[1] -= (int) b;
                    // Shrinks the snapshot by the same amount so the shown stack matches the entry
                    // count.
                    offer.snapshots.get(a).m_41774_((int) b);
                } else {
                    offer.entries.remove(a);
                    offer.snapshots.remove(a);
                }
                changed(session, who.f_8924_);
            }
            case COINS -> {
                // Clamp to what the player actually holds.
                long coins = Math.max(0, Math.min(b, FCCapabilities.get(who).coins()));
                // Returning early on an unchanged amount avoids clearing both ready flags for
                // nothing.
                if (coins == offer.coins) return;
                offer.coins = coins;
                changed(session, who.f_8924_);
            }
            case PEARLS -> {
                // Pearls need the database; without it the offer stays at zero.
                long pearls = Database.isOpen()
                    ? Math.max(0, Math.min(b, Premium.balance(who.m_20148_()))) : 0;
                // The player is warned when asking for pearls without the database. If the offer
                // was already 0, the method then returns with nothing changed.
                if (b > 0 && !Database.isOpen()) {
                    who.m_5661_(Component.m_237115_("trade.velvarix.no_pearls")
                        .m_130940_(ChatFormatting.RED), true);
                }
                if (pearls == offer.pearls) return;
                offer.pearls = pearls;
                changed(session, who.f_8924_);
            }
            case READY -> {
                // Only b == 1 marks ready; any other value clears it.
                offer.ready = b == 1;
                Offer mine = session.offerOf(who.m_20148_());
                Offer theirs = session.otherOf(who.m_20148_());
                boolean both = mine.ready && theirs.ready;
                // The countdown starts only if it is not already running, so sending ready again
                // does not restart it. send is used instead of changed because readiness must not
                // reset the flags.
                if (both && session.countdown < 0) session.countdown = COUNTDOWN_TICKS;
                if (!both) session.countdown = -1;
                send(session, who.f_8924_);
            }
            // Passing the sender's id lets close tell the partner that the other side cancelled.
            case CANCEL -> close(session, who.f_8924_, "trade.velvarix.closed.cancelled", who.m_20148_());
            default -> {}
        }
    }

    /** Any change to an offer invalidates both ready flags and the countdown. */
    private static void changed(Session session, MinecraftServer server) {
        session.offerA.ready = false;
        session.offerB.ready = false;
        session.countdown = -1;
        send(session, server);
    }

    // ----------------------------------------------------------------- ticks

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        long now = server.m_129921_();

        // Drops every invite whose until tick has passed.
        if (!INVITES.isEmpty()) INVITES.values().removeIf(i -> i.until() < now);
        if (SESSIONS.isEmpty()) return;

        // The set collapses the two map entries of each session into one. The copy lets close
        // remove entries from SESSIONS during the loop.
        for (Session session : new ArrayList<>(new LinkedHashSet<>(SESSIONS.values()))) {
            // A null lookup means the player is no longer in the server's player list.
            ServerPlayer a = server.m_6846_().m_11259_(session.idA);
            ServerPlayer b = server.m_6846_().m_11259_(session.idB);
            if (a == null || b == null) {
                // partner gone without an event: close what remains
                close(session, server, "trade.velvarix.closed.left", a == null ? session.idA : session.idB);
                continue;
            }
            // An open trade survives up to KEEP blocks, not just REACH.
            if (a.m_9236_() != b.m_9236_() || a.m_20270_(b) > KEEP) {
                close(session, server, "trade.velvarix.closed.too_far", null);
                continue;
            }
            // A dead player, or one held by DeathTracker, cancels the trade for both sides.
            if (!a.m_6084_() || !b.m_6084_() || DeathTracker.isHeld(a) || DeathTracker.isHeld(b)) {
                close(session, server, "trade.velvarix.closed.cancelled", null);
                continue;
            }
            if (SurvivalRules.inCombat(a) || SurvivalRules.inCombat(b)) {
                close(session, server, "trade.velvarix.closed.combat", null);
                continue;
            }

            // Every ten ticks, drop or shrink offered stacks that changed in the inventory.
            if (now % 10 == 0 && (prune(a, session.offerA) | prune(b, session.offerB))) {
                changed(session, server);
                continue;
            }

            // -1 means the players are still forming the deal, so there is nothing to count.
            if (session.countdown < 0) continue;
            session.countdown--;
            // The counter is decremented before the test. Starting from 100, the exchange runs on
            // the hundredth tick after both confirm.
            if (session.countdown <= 0) {
                execute(session, server, a, b);
            } else if (session.countdown % 20 == 0) {
                // Integer division makes the pitch rise in steps: at countdown 80 it is 1 + 1*0.12
                // = 1.12, at 60 it is 1.24, and at 20 it is 1.48. Each beep also pushes the state
                // so clients can show the remaining time.
                float pitch = 1.0f + (COUNTDOWN_TICKS - session.countdown) / 20 * 0.12f;
                a.m_6330_(SoundEvents.f_12215_.get(), SoundSource.PLAYERS, 0.7f, pitch);
                b.m_6330_(SoundEvents.f_12215_.get(), SoundSource.PLAYERS, 0.7f, pitch);
                send(session, server);
            }
        }
    }

    /**
     * Re-reads an offer from the live inventory and CORRECTS it if something
     * changed mid-trade. Returns true if the offer had to change.
     */
    private static boolean prune(ServerPlayer who, Offer offer) {
        // Walks backwards so that removing entry i does not shift the indexes still to be visited.
        boolean changed = false;
        for (int i = offer.entries.size() - 1; i >= 0; i--) {
            int[] entry = offer.entries.get(i);
            ItemStack live = who.m_150109_().m_8020_(entry[0]);
            ItemStack offered = offer.snapshots.get(i);

            // An entry is dropped when the slot is now empty, now holds a personal item, or no
            // longer passes the item comparison with the snapshot.
            boolean gone = live.m_41619_() || personal(live)
                || !ItemStack.m_150942_(live, offered);
            if (gone) {
                offer.entries.remove(i);
                offer.snapshots.remove(i);
                changed = true;
            } else if (live.m_41613_() < entry[1]) {
                entry[1] = live.m_41613_();   // fewer left in the slot; offer what they still have
                offered.m_41764_(live.m_41613_());
                changed = true;
            }
        }
        return changed;
    }

    /**
     * The exchange. Both offers are re-validated against live inventories one
     * last time; if anything no longer matches, the trade closes un-executed.
     */
    private static void execute(Session session, MinecraftServer server,
                                ServerPlayer a, ServerPlayer b) {
        // Both offers are validated before anything moves; A is checked first, and the first
        // failure's key is what both players see.
        String problem = check(a, session.offerA);
        if (problem == null) problem = check(b, session.offerB);
        if (problem != null) {
            close(session, server, problem, null);
            return;
        }

        // ---- everything validates; move the goods ----
        List<ItemStack> fromA = take(a, session.offerA);
        List<ItemStack> fromB = take(b, session.offerB);
        PlayerProgress ca = FCCapabilities.get(a), cb = FCCapabilities.get(b);
        // The receiver is credited only after the payer's spend succeeds.
        if (session.offerA.coins > 0 && ca.spendCoins(session.offerA.coins)) {
            cb.receiveCoins(session.offerA.coins);
        }
        if (session.offerB.coins > 0 && cb.spendCoins(session.offerB.coins)) {
            ca.receiveCoins(session.offerB.coins);
        }
        Premium.transfer(session.idA, session.idB, session.offerA.pearls, session.ref);
        Premium.transfer(session.idB, session.idA, session.offerB.pearls, session.ref);
        // Forge's helper inserts into the inventory and drops at the player's feet whatever does
        // not fit.
        for (ItemStack stack : fromA) ItemHandlerHelper.giveItemToPlayer(b, stack);
        for (ItemStack stack : fromB) ItemHandlerHelper.giveItemToPlayer(a, stack);
        // Pushes the updated coin balances to each client after the transfers.
        FCCapabilities.sync(a);
        FCCapabilities.sync(b);

        // Written only after every transfer, so the archive and the log describe an executed
        // trade.
        record(session, fromA, fromB);
        VelvaRix.LOGGER.info("[VelvaRix] trade {}: {} gave {} coins, {} pearls, {} stacks; {} gave {} coins, {} pearls, {} stacks",
            session.ref, session.aName, session.offerA.coins, session.offerA.pearls, fromA.size(),
            session.bName, session.offerB.coins, session.offerB.pearls, fromB.size());

        a.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5f, 1.4f);
        b.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5f, 1.4f);
        // success is true only here; every other close path reports an un-executed trade.
        close(session, server, "trade.velvarix.closed.done", null, true);
    }

    /** Re-validates an offer against the live player; null if still valid. */
    private static String check(ServerPlayer who, Offer offer) {
        // Every kind of mismatch maps to the same closed.changed key.
        if (FCCapabilities.get(who).coins() < offer.coins) return "trade.velvarix.closed.changed";
        if (offer.pearls > 0
            && (!Database.isOpen() || Premium.balance(who.m_20148_()) < offer.pearls)) {
            return "trade.velvarix.closed.changed";
        }
        for (int i = 0; i < offer.entries.size(); i++) {
            int[] entry = offer.entries.get(i);
            ItemStack live = who.m_150109_().m_8020_(entry[0]);
            // Holding more than offered is fine; only fewer, an empty slot or a failed item
            // comparison stops the trade.
            if (live.m_41619_() || live.m_41613_() < entry[1]
                || !ItemStack.m_150942_(live, offer.snapshots.get(i))) {
                return "trade.velvarix.closed.changed";
            }
        }
        return null;
    }

    /** Removes the offered goods from a player and returns them. */
    private static List<ItemStack> take(ServerPlayer who, Offer offer) {
        // Removes exactly the offered count from each slot. Empty results are skipped, and the
        // inventory is marked changed once after all removals.
        List<ItemStack> out = new ArrayList<>();
        for (int[] entry : offer.entries) {
            ItemStack taken = who.m_150109_().m_7407_(entry[0], entry[1]);
            if (!taken.m_41619_()) out.add(taken);
        }
        who.m_150109_().m_6596_();
        return out;
    }

    /**
     * Overload for every non-executed close.
     */
    private static void close(Session session, MinecraftServer server,
                              String reasonKey, UUID who) {
        close(session, server, reasonKey, who, false);
    }

    /**
     * @param success true when the trade was executed.
     */
    private static void close(Session session, MinecraftServer server,
                              String reasonKey, UUID who, boolean success) {
        // Both map entries are removed before anyone is notified, so the players count as not
        // trading from this point on.
        SESSIONS.remove(session.idA);
        SESSIONS.remove(session.idB);
        for (UUID id : List.of(session.idA, session.idB)) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player == null) continue;
            // The other side is told that their partner cancelled.
            String reason = reasonKey;
            // Only for the cancelled key, the player who did not cause the close gets
            // partner_cancelled. If A cancels, A sees closed.cancelled and B sees
            // closed.partner_cancelled; other keys reach both sides unchanged.
            if (who != null && !who.equals(id) && reasonKey.equals("trade.velvarix.closed.cancelled")) {
                reason = "trade.velvarix.closed.partner_cancelled";
            }
            // Each side is told the partner's name, the reason key and whether the trade executed.
            FCNetwork.toPlayer(player, S2CTrade.closed(session.nameOf(session.partnerOf(id)), reason, success));
        }
    }

    // ------------------------------------------------------------ disconnects

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removes invites both to and from the leaving player before closing any session with
        // "left".
        if (!(event.getEntity() instanceof ServerPlayer gone)) return;
        INVITES.remove(gone.m_20148_());
        INVITES.values().removeIf(i -> i.from().equals(gone.m_20148_()));
        Session session = SESSIONS.get(gone.m_20148_());
        if (session != null) {
            close(session, gone.f_8924_, "trade.velvarix.closed.left", gone.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Closes at once on a dimension change instead of waiting for the tick handler's level
        // check.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Session session = SESSIONS.get(player.m_20148_());
        if (session != null) {
            close(session, player.f_8924_, "trade.velvarix.closed.too_far", null);
        }
    }

    // ------------------------------------------------------------------ feed

    /** Pushes the current table to both sides (each sees their own offer first). */
    private static void send(Session session, MinecraftServer server) {
        // Each online side receives its own offer first, then the partner's. The packet also
        // carries the partner's entity id (-1 if offline), the countdown, and the receiver's own
        // coin and pearl balances.
        for (UUID id : List.of(session.idA, session.idB)) {
            ServerPlayer self = server.m_6846_().m_11259_(id);
            if (self == null) continue;
            UUID partnerId = session.partnerOf(id);
            ServerPlayer partner = server.m_6846_().m_11259_(partnerId);
            FCNetwork.toPlayer(self, S2CTrade.state(session.nameOf(partnerId),
                partner == null ? -1 : partner.m_19879_(),
                side(session.offerOf(id)), side(session.offerOf(partnerId)),
                session.countdown,
                FCCapabilities.get(self).coins(),
                Premium.balance(id)));
        }
    }

    /**
     * Builds the packet side from the snapshots and their inventory slots, in offer order.
     */
    private static S2CTrade.Side side(Offer offer) {
        List<ItemStack> items = new ArrayList<>();
        List<Integer> slots = new ArrayList<>();
        for (int i = 0; i < offer.entries.size(); i++) {
            items.add(offer.snapshots.get(i).m_41777_());
            slots.add(offer.entries.get(i)[0]);
        }
        return new S2CTrade.Side(items, slots, offer.coins, offer.pearls, offer.ready);
    }

    // -------------------------------------------------------------- archive

    /** Writes the executed trade to the fc_trade table when the database is open. */
    private static void record(Session session, List<ItemStack> fromA, List<ItemStack> fromB) {
        // Without the database the trade still stands; it is simply not archived.
        if (!Database.isOpen()) return;
        String aItems = itemsJson(fromA);
        String bItems = itemsJson(fromB);
        long at = System.currentTimeMillis();
        // A write failure is only logged; the exchange already happened and is not undone.
        Database.get().write(connection -> {
            try (PreparedStatement ps = connection.prepareStatement("INSERT INTO fc_trade (ref, a_uuid, a_name, b_uuid, b_name, a_coins, a_pearls, a_items, b_coins, b_pearls, b_items, at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                ps.setString(1, session.ref);
                ps.setString(2, session.idA.toString());
                ps.setString(3, session.aName);
                ps.setString(4, session.idB.toString());
                ps.setString(5, session.bName);
                ps.setLong(6, session.offerA.coins);
                ps.setLong(7, session.offerA.pearls);
                ps.setString(8, aItems);
                ps.setLong(9, session.offerB.coins);
                ps.setLong(10, session.offerB.pearls);
                ps.setString(11, bItems);
                ps.setLong(12, at);
                ps.executeUpdate();
            }
            return null;
        }).exceptionally(failed -> {
            VelvaRix.LOGGER.error("[VelvaRix] could not record trade {}", session.ref, failed);
            return null;
        });
        SiteBridge.pollNow();
    }

    /** Item id, count and a sanitised display name (at most 48 chars) per stack. */
    private static String itemsJson(List<ItemStack> stacks) {
        JsonArray array = new JsonArray();
        for (ItemStack stack : stacks) {
            JsonObject row = new JsonObject();
            // Stacks whose item has no registry key are recorded as "unknown".
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            row.addProperty("id", key == null ? "unknown" : key.toString());
            row.addProperty("n", stack.m_41613_());
            // Keeps only letters, digits, spaces and . , ( ) + -, then trims; for example "Iron
            // Sword!*" becomes "Iron Sword". The result is then cut to 48 characters.
            String name = stack.m_41786_().getString().replaceAll("[^\\p{L}\\p{N} .,()+\\-]", "").trim();
            row.addProperty("name", name.length() > 48 ? name.substring(0, 48) : name);
            array.add(row);
        }
        // HTML escaping is disabled so the kept characters are written literally in the stored
        // JSON.
        return new GsonBuilder().disableHtmlEscaping().create().toJson(array);
    }
}
