/*
 * Carries a signature byte array from server to client. encode writes the array, and the buffer
 * constructor reads it back with 128 as its limit. handle queues ClientSeal.accept with the raw
 * bytes, not the packet, on the client thread.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientSeal;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server sends the client a signature. */
public class S2CSeal {

    private final byte[] signature;

    public S2CSeal(byte[] signature) {
        this.signature = signature;
    }

    public S2CSeal(FriendlyByteBuf buf) {
        this.signature = buf.m_130101_(128);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130087_(signature);
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] signature() {
        return signature;
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientSeal.accept(signature)));
        ctx.get().setPacketHandled(true);
    }
}
