package com.velvarix.net.c2s;

import com.velvarix.location.MapSnapshot;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: send me the harbour map. {@link MapSnapshot#sendTo} answers with the archive's
 * parts and the patches since, or with nothing while no archive is built yet.
 */
public class C2SMapRequest {

    public C2SMapRequest() {
    }

    /**
     * No body: the request carries nothing.
     */
    public C2SMapRequest(FriendlyByteBuf buf) {
    }

    public void encode(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // The answer may come in several parts, or not at all while no archive is built. The
            // client cannot count on a reply.
            if (player != null) MapSnapshot.sendTo(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
