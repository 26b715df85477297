/*
 * Carries a whole map patch and its version in a single message, written as version then bytes and
 * read back in that order. Unlike the sliced transfer, it has no index or total, and handle passes
 * both values to MapCache.acceptPatch on the client's main thread.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.map.MapCache;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: a map patch in one packet, tagged with its version.
 */
public class S2CMapPatch {

    public final int version;
    public final byte[] bytes;

    public S2CMapPatch(int version, byte[] bytes) {
        this.version = version;
        this.bytes = bytes;
    }

    public S2CMapPatch(FriendlyByteBuf buf) {
        this.version = buf.m_130242_();
        this.bytes = buf.m_130101_(2_800_000);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(this.version);
        buf.m_130087_(this.bytes);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT,
            () -> () -> MapCache.acceptPatch(this.version, this.bytes)));
        ctx.get().setPacketHandled(true);
    }
}
