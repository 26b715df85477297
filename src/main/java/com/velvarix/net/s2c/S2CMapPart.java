/*
 * Carries one numbered slice of map bytes together with the map version and the slice count.
 * encode and the buffer constructor keep the order version, index, total, bytes, and handle passes
 * all four to MapCache.accept on the client's main thread.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.map.MapCache;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: one slice of the map data ({@code version} for
 * staleness checks; {@code index} of {@code total} the slice).
 */
public class S2CMapPart {

    public final int version;
    public final int index;
    public final int total;
    public final byte[] bytes;

    /**
     * The byte array is stored as given, not copied, so the caller should not reuse it before the
     * packet is encoded.
     */
    public S2CMapPart(int version, int index, int total, byte[] bytes) {
        this.version = version;
        this.index = index;
        this.total = total;
        this.bytes = bytes;
    }

    public S2CMapPart(FriendlyByteBuf buf) {
        this.version = buf.m_130242_();
        this.index = buf.m_130242_();
        this.total = buf.m_130242_();
        this.bytes = buf.m_130101_(700_064);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(this.version);
        buf.m_130130_(this.index);
        buf.m_130130_(this.total);
        buf.m_130087_(this.bytes);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> MapCache.accept(
                        this.version, this.index, this.total, this.bytes)));
        ctx.get().setPacketHandled(true);
    }
}
