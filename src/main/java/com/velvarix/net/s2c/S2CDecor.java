package com.velvarix.net.s2c;

import com.velvarix.client.ClientDecor;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: the decor kinds the player has placed, one bit per kind ordinal. Each packet
 * carries the whole set.
 */
public class S2CDecor {

    public final long mask;

    public S2CDecor(long mask) {
        this.mask = mask;
    }

    public S2CDecor(FriendlyByteBuf buf) {
        // A long holds 64 bits, so kind ordinals 0 to 63 fit; ordinal 3 is the bit 1L << 3 = 8.
        this.mask = buf.readLong();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeLong(this.mask);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientDecor.accept(this.mask)));
        ctx.get().setPacketHandled(true);
    }
}
