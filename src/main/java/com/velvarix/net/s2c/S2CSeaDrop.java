/*
 * Tells one client that a drop has fallen so a banner can show it. The spot is sent as its
 * ordinal, then the until time, then the cache position, and handle passes the packet to
 * DropBanner.show on the main thread.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.DropBanner;
import com.velvarix.sea.SeaSpot;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to a player: a drop has fallen - show the banner with its spot,
 * expiry time and cache position.
 */
public class S2CSeaDrop {

    public final SeaSpot spot;
    public final long until;
    public final BlockPos cache;

    public S2CSeaDrop(SeaSpot spot, long until, BlockPos cache) {
        this.spot = spot;
        this.until = until;
        this.cache = cache;
    }

    public S2CSeaDrop(FriendlyByteBuf buf) {
        // The spot is rebuilt with SeaSpot.byOrdinal, so server and client need the same order of
        // SeaSpot constants.
        this.spot = SeaSpot.byOrdinal(buf.m_130242_());
        this.until = buf.readLong();
        this.cache = buf.m_130135_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(this.spot.ordinal());
        buf.writeLong(this.until);
        buf.m_130064_(this.cache);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> DropBanner.show(this)));
        ctx.get().setPacketHandled(true);
    }
}
