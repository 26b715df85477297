/*
 * Forwards one battle-pass UI action to Pass on the server's main thread. Every packet carries
 * action, level and paid in that order, but only CLAIM reads level and paid. REFRESH, CLAIM_ALL
 * and BUY act on the sender alone, and REFRESH sends the pass state back through Pass.send.
 */
package com.velvarix.net.c2s;

import com.velvarix.battlepass.Pass;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Battle-pass UI actions. */
public class C2SPass {

    public enum Action { REFRESH, CLAIM, CLAIM_ALL, BUY }

    private final Action action;
    private final int level;
    private final boolean paid;

    public C2SPass(Action action, int level, boolean paid) {
        this.action = action;
        this.level = level;
        this.paid = paid;
    }

    public C2SPass(FriendlyByteBuf buf) {
        this.action = buf.m_130066_(Action.class);
        this.level = buf.m_130242_();
        this.paid = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(action);
        buf.m_130130_(level);
        buf.writeBoolean(paid);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            switch (action) {
                case REFRESH -> Pass.send(player);
                // level and paid are passed to Pass.claim unchanged from the client.
                case CLAIM -> Pass.claim(player, level, paid);
                case CLAIM_ALL -> Pass.claimAll(player);
                case BUY -> Pass.buy(player);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
