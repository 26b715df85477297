package com.velvarix.net.c2s;

import com.velvarix.location.LocationManager;
import com.velvarix.saga.Repair;
import com.velvarix.saga.Works;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The client asks: carry out this repair job. Only accepted while the
 * sender is in the islands dimension.
 */
public class C2SRepair {

    /** Longest repair id accepted on the wire. */
    private static final int MAX_ID = 32;

    private final String id;

    public C2SRepair(Repair repair) {
        this.id = repair.id();
    }

    public C2SRepair(FriendlyByteBuf buf) {
        // Reading fails for ids longer than MAX_ID, and encode will not write them either.
        this.id = buf.m_130136_(MAX_ID);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(id, MAX_ID);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // Packets sent from any other dimension are dropped.
            if (!player.m_9236_().m_46472_().equals(LocationManager.ISLANDS)) return;

            // An unknown id does nothing.
            Repair.byId(id).ifPresent(repair -> Works.repair(player, repair));
        });
        ctx.get().setPacketHandled(true);
    }
}
