package com.velvarix.net.c2s;

import com.velvarix.saga.ExpeditionRecipes;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: make this expedition recipe. {@link ExpeditionRecipes#craft} checks the parts
 * and ignores an unknown id.
 */
public class C2SExpeditionCraft {

    /** Longest recipe id accepted on the wire. */
    private static final int MAX_ID = 64;

    private final String id;

    public C2SExpeditionCraft(String id) {
        this.id = id;
    }

    public C2SExpeditionCraft(FriendlyByteBuf buf) {
        // The limit matches encode; an id longer than 64 characters fails the decode and never
        // reaches craft.
        this.id = buf.m_130136_(MAX_ID);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(this.id, MAX_ID);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // craft does every check and ignores unknown ids. This handler only drops packets with
            // no sender.
            if (player != null) ExpeditionRecipes.craft(player, this.id);
        });
        ctx.get().setPacketHandled(true);
    }
}
