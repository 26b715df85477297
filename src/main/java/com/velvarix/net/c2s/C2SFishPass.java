/*
 * Runs FishPass actions that the client requests: showing pass state, buying or renewing passes
 * and voucher items, hauling the hold and taking the kit. The handler queues the work on the
 * server, picks the action's method, and each method reports the outcome to the player before
 * calling send. send loads up to eight history entries asynchronously, then goes back to the
 * server executor to build and send one S2CFishPass snapshot. That snapshot includes occupancy, a
 * count of online players at each premium location.
 */
package com.velvarix.net.c2s;

import com.velvarix.Units;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.data.VelvaRixData;
import com.velvarix.economy.Premium;
import com.velvarix.feed.FeedKind;
import com.velvarix.location.FishingLocation;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CFishPass;
import com.velvarix.net.s2c.S2CHoldHaul;
import com.velvarix.net.s2c.S2CSuccess;
import com.velvarix.premium.FishPass;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/** FishPass state query and purchase — server re-validates, client never decides. */
public class C2SFishPass {

    /**
     * REFRESH only resends the snapshot. Every other action first runs a server-side purchase or
     * claim and then resends the snapshot as well.
     */
    public enum Action {
        REFRESH,
        /** Buy or renew the FishPass. */
        BUY,
        /** Haul the pending hold. */
        HOLD,
        /** Take the FishPass kit. */
        KIT,
        /** Buy a Slot Pass. */
        BUY_LITE,
        /** Buy a FishPass voucher item for the given term. */
        BUY_ITEM,
        /** Buy a Slot Pass voucher item for the given term. */
        BUY_LITE_ITEM
    }

    /**
     * Set from the first enum read off the buffer, so the client can only pick one of the listed
     * actions.
     */
    private final Action action;
    /**
     * Term index, used only by BUY_ITEM and BUY_LITE_ITEM. The one-argument constructor sets it to
     * 1, and it travels as a single byte.
     */
    private final int term;

    public C2SFishPass(Action action) {
        this(action, 1);
    }

    public C2SFishPass(Action action, int term) {
        this.action = action;
        this.term = term;
    }

    /**
     * Reads in the same order encode writes: the action first, then the term byte.
     */
    public C2SFishPass(FriendlyByteBuf buf) {
        this.action = buf.m_130066_(Action.class);
        this.term = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(this.action);
        buf.writeByte(this.term);
    }

    /**
     * Null senders are skipped. The packet is marked handled straight away, while the queued work
     * runs later.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            switch (this.action) {
                case REFRESH -> send(player);
                case BUY -> buy(player);
                case HOLD -> hold(player);
                case KIT -> kit(player);
                // Java evaluates arguments left to right, so buyLite has already run before
                // liteDays and litePrice are read for the message.
                case BUY_LITE -> other(player, FishPass.buyLite(player),
                        "message.velvarix.slotpass_bought", FishPass.liteDays(),
                        FishPass.litePrice());
                // The boolean chooses between the FishPass voucher (false) and the Slot Pass
                // voucher (true). The same term is used for the purchase and for the days and
                // price in the message.
                case BUY_ITEM -> other(player, FishPass.buyVoucher(player, false, term),
                        "message.velvarix.pass_voucher_bought",
                        FishPass.termDays(false, term),
                        FishPass.termPrice(false, term));
                case BUY_LITE_ITEM -> other(player, FishPass.buyVoucher(player, true, term),
                        "message.velvarix.pass_voucher_bought",
                        FishPass.termDays(true, term),
                        FishPass.termPrice(true, term));
            }
        });
        ctx.get().setPacketHandled(true);
    }

    private static void buy(ServerPlayer player) {
        // Read before the purchase, so the success line can say "renewed" rather than "opened".
        boolean had = FishPass.active(player.m_20148_());
        FishPass.Purchase result = FishPass.buy(player);
        switch (result) {
            case OK -> {
                player.m_5661_(Component.m_237110_(
                        "message.velvarix.fishpass_bought", Units.count(FishPass.days(), "day"))
                        .m_130940_(ChatFormatting.LIGHT_PURPLE), false);
                // daysLeft is read after the purchase, so the shown count already includes the
                // days just bought.
                S2CSuccess.renewed(player, Component.m_237110_(
                        had ? "success.velvarix.fishpass_renewed"
                                : "success.velvarix.fishpass_opened",
                        Units.count(FishPass.daysLeft(player.m_20148_()), "day")), FishPass.price());
                // The same line also goes to the feed.
                FeedKind.REWARD.send(player, Component.m_237110_(
                        had ? "success.velvarix.fishpass_renewed"
                                : "success.velvarix.fishpass_opened",
                        Units.count(FishPass.daysLeft(player.m_20148_()), "day")));
            }
            case NO_FUNDS -> player.m_5661_(Component.m_237110_(
                    "message.velvarix.fishpass_no_funds", FishPass.price())
                    .m_130940_(ChatFormatting.RED), true);
            case CLOSED -> player.m_5661_(Component.m_237115_(
                    "message.velvarix.fishpass_closed").m_130940_(ChatFormatting.RED), true);
            case NO_DATABASE -> player.m_5661_(Component.m_237115_(
                    "message.velvarix.fishpass_offline").m_130940_(ChatFormatting.RED), true);
        }
        // Runs for every outcome, including failures, so the client's view always matches the
        // server afterwards.
        send(player);
    }

    /** Outcomes for the Lite pass and the voucher items — both report
     *  the same way; a success only gets a chat line. */
    private static void other(ServerPlayer player, FishPass.Purchase result, String done,
                              int days, long price) {
        // Handles the same outcomes as buy, but a success here only gets the chat line, with no
        // success toast and no feed entry.
        switch (result) {
            case OK -> player.m_5661_(Component.m_237110_(done,
                    Units.count(days, "day")).m_130940_(ChatFormatting.LIGHT_PURPLE), false);
            case NO_FUNDS -> player.m_5661_(Component.m_237110_(
                    "message.velvarix.fishpass_no_funds", price)
                    .m_130940_(ChatFormatting.RED), true);
            case CLOSED -> player.m_5661_(Component.m_237115_(
                    "message.velvarix.fishpass_closed").m_130940_(ChatFormatting.RED), true);
            case NO_DATABASE -> player.m_5661_(Component.m_237115_(
                    "message.velvarix.fishpass_offline").m_130940_(ChatFormatting.RED), true);
        }
        send(player);
    }

    private static void hold(ServerPlayer player) {
        // A null haul means nothing can be hauled, and the player gets only the hold_shut line.
        FishPass.Haul haul = FishPass.openHold(player);
        if (haul == null) {
            player.m_5661_(Component.m_237115_(
                    "message.velvarix.hold_shut").m_130940_(ChatFormatting.GRAY), true);
        } else {
            Component name = Component.m_237115_(haul.reward().nameKey())
                    .m_130940_(ChatFormatting.AQUA);
            // Send the haul reveal to the client and play a chime under the message.
            FCNetwork.toPlayer(player, new S2CHoldHaul(name, haul.shown(), haul.pearls()));
            player.m_9236_().m_5594_(null, player.m_20183_(),
                    SoundEvents.f_11749_,
                    SoundSource.PLAYERS, 0.8F, 0.8F);
            // When pearls is above zero, the message variant that also shows the pearl count is
            // used.
            player.m_5661_(haul.pearls() > 0
                    ? Component.m_237110_("message.velvarix.hold_hauled_pearls", name,
                            haul.pearls()).m_130940_(ChatFormatting.LIGHT_PURPLE)
                    : Component.m_237110_("message.velvarix.hold_hauled", name)
                            .m_130940_(ChatFormatting.LIGHT_PURPLE), false);
        }
        send(player);
    }

    private static void kit(ServerPlayer player) {
        // Null means the kit cannot be taken. Otherwise the list size, which is the number of
        // stacks given, is shown as the item count.
        List<ItemStack> given = FishPass.openKit(player);
        if (given == null) {
            player.m_5661_(Component.m_237115_("message.velvarix.kit_shut")
                    .m_130940_(ChatFormatting.GRAY), true);
        } else {
            // A sound, a chat line and the feed confirmation.
            player.m_9236_().m_5594_(null, player.m_20183_(),
                    SoundEvents.f_12275_,
                    SoundSource.PLAYERS, 0.7F, 1.2F);
            player.m_5661_(Component.m_237110_(
                    "message.velvarix.kit_taken", Units.count(given.size(), "item"))
                    .m_130940_(ChatFormatting.LIGHT_PURPLE), false);
            FeedKind.DROP.send(player, Component.m_237110_(
                    "message.velvarix.kit_taken", Units.count(given.size(), "item")));
        }
        send(player);
    }

    public static void send(ServerPlayer player) {
        // Asks for at most eight entries and ignores the error. If entries is null, the snapshot
        // is sent with an empty history.
        FishPass.history(player.m_20148_(), 8).whenComplete((entries, error) -> {
            List<S2CFishPass.Row> rows = new ArrayList<>();
            if (entries != null) for (FishPass.Entry entry : entries) {
                rows.add(new S2CFishPass.Row(entry.at(), entry.reward().id(), entry.pearls()));
            }
            // The history callback may finish off the server thread, so building and sending the
            // snapshot is handed back to the server executor. It is skipped when player.m_9232_()
            // is true.
            player.f_8924_.execute(() -> {
                if (player.m_9232_()) return;
                FCNetwork.toPlayer(player, new S2CFishPass(
                        FishPass.enabled(), FishPass.price(), FishPass.days(), FishPass.holdHours(),
                        FishPass.until(player.m_20148_()), FishPass.holdReadyAt(player.m_20148_()),
                        FishPass.kitReadyAt(player.m_20148_()),
                        Premium.balance(player.m_20148_()), FishPass.holders(), rows,
                        occupancy(player), FishPass.litePrice(), FishPass.liteDays(),
                        FishPass.slotUntil(player.m_20148_())));
            });
        });
    }

    /** Counts the online players currently at each premium location. */
    private static Map<ResourceLocation, Integer> occupancy(ServerPlayer viewer) {
        // LinkedHashMap keeps the order of sortedLocations. Only premium locations get a key, each
        // starting at zero.
        Map<ResourceLocation, Integer> counts = new LinkedHashMap<>();
        for (FishingLocation location : VelvaRixData.sortedLocations()) {
            if (location.premium()) counts.put(location.id(), 0);
        }
        // With no premium locations, the scan of online players is skipped.
        if (counts.isEmpty()) return counts;
        for (ServerPlayer other : viewer.f_8924_.m_6846_().m_11314_()) {
            ResourceLocation where = FCCapabilities.get(other).currentLocation();
            // computeIfPresent only counts players whose location is already a key. With premium
            // locations A and B, three players at A and one at a non-premium C, the result is
            // {A=3, B=0}.
            if (where != null) counts.computeIfPresent(where, (id, n) -> n + 1);
        }
        return counts;
    }
}
