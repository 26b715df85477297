package com.velvarix.net.s2c;

import com.velvarix.client.ClientStore;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: offer this store item; the client asks the player to confirm before anything
 * is bought.
 */
public class S2COffer {

    /** Longest offer id accepted on the wire. */
    private static final int MAX_ID = 64;

    public final String offerId;

    public S2COffer(String offerId) {
        this.offerId = offerId;
    }

    public S2COffer(FriendlyByteBuf buf) {
        // Reading and writing use the same MAX_ID, so changing it changes both sides of the wire
        // together.
        this.offerId = buf.m_130136_(MAX_ID);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(this.offerId, MAX_ID);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The work is queued onto the main thread, and the nested supplier runs only on the client
        // dist, so a dedicated server never loads ClientStore.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientStore.ask(this.offerId)));
        ctx.get().setPacketHandled(true);
    }
}
