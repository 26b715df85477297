/*
 * Carries a packed fog grid from server to client. encode writes size, cell, radius and the bit
 * words in that order, and the buffer constructor must read them back in the same order. handle
 * queues SeaFogMap.accept on the network context's work queue, runs it only on the client
 * distribution, and marks the packet handled at once.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.SeaFogMap;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sea fog grid for the client: {@code size*size} cells, each {@code cell} wide, packed as bits into
 * {@code bits}, plus a radius sent alongside.
 */
public class S2CSeaFog {

    public final int size;
    public final int cell;
    public final double radius;
    public final long[] bits;

    public S2CSeaFog(int size, int cell, double radius, long[] bits) {
        this.size = size;
        this.cell = cell;
        this.radius = radius;
        // The array is stored by reference, so changing it after building the packet changes what
        // gets sent.
        this.bits = bits;
    }

    public S2CSeaFog(FriendlyByteBuf buf) {
        this.size = buf.m_130242_();
        this.cell = buf.m_130242_();
        this.radius = buf.readDouble();
        this.bits = buf.m_130093_(null, 65536);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(size);
        buf.m_130130_(cell);
        buf.writeDouble(radius);
        buf.m_130091_(bits);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> SeaFogMap.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
