package com.velvarix.net.c2s;

import com.velvarix.economy.Store;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: buy the store offer with this id. {@link Store#purchase} checks and charges. */
public class C2SBuyOffer {

    /** Longest offer id accepted on the wire. */
    private static final int MAX_ID = 64;

    private final String id;

    public C2SBuyOffer(String id) {
        this.id = id;
    }

    public C2SBuyOffer(FriendlyByteBuf buf) {
        // The limit matches encode; a longer id fails the decode before any purchase is tried.
        this.id = buf.m_130136_(MAX_ID);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(this.id, MAX_ID);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // A packet with no sending player buys nothing.
            ServerPlayer player = ctx.get().getSender();
            // An unknown id is refused inside purchase.
            if (player != null) Store.purchase(player, this.id);
        });
        ctx.get().setPacketHandled(true);
    }
}
