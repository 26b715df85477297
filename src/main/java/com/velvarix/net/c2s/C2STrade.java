/*
 * Carries a trade action with a slot and an amount to the server. There, the work is queued onto
 * the server thread and passed with the sending player to Trades.handle, which owns the trade
 * session logic.
 */
package com.velvarix.net.c2s;

import com.velvarix.trade.Trades;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: a trade session action with its arguments, handled by {@link Trades}.
 */
public class C2STrade {

    public enum Action { REQUEST, DECLINE, OFFER, UNOFFER, COINS, PEARLS, READY, CANCEL }

    private final Action action;
    private final int slot;
    private final long amount;

    public C2STrade(Action action, int slot, long amount) {
        this.action = action;
        this.slot = slot;
        this.amount = amount;
    }

    /**
     * Sets slot and amount to 0 for actions sent without arguments.
     */
    public static C2STrade of(Action action) {
        return new C2STrade(action, 0, 0L);
    }

    public C2STrade(FriendlyByteBuf buf) {
        this.action = buf.m_130066_(Action.class);
        this.slot = buf.m_130242_();
        // Fields are read in the order encode writes them: action, then slot, then amount.
        this.amount = buf.m_130258_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(action);
        buf.m_130130_(slot);
        buf.m_130103_(amount);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A packet with no sender player is ignored, and slot and amount reach Trades exactly
            // as received.
            if (player != null) Trades.handle(player, action, slot, amount);
        });
        ctx.get().setPacketHandled(true);
    }
}
