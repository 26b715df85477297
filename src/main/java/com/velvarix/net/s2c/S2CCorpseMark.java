/*
 * Sends a corpse location to the client: a dimension id, exact double coordinates and a seconds
 * value. encode writes them in that order and the buffer constructor reads them back the same way.
 * handle then runs ClientCorpse.accept with the message on the client's main thread.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientCorpse;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells the client where a corpse lies: its dimension and position, plus a time
 * in seconds.
 */
public class S2CCorpseMark {

    public final ResourceLocation dimension;
    /**
     * These stay doubles rather than a block position, so the mark keeps sub-block precision.
     */
    public final double x, y, z;
    public final int seconds;

    public S2CCorpseMark(ResourceLocation dimension, double x, double y, double z, int seconds) {
        this.dimension = dimension;
        this.x = x;
        this.y = y;
        this.z = z;
        this.seconds = seconds;
    }

    public S2CCorpseMark(FriendlyByteBuf buf) {
        this.dimension = buf.m_130281_();
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        // seconds is the last field read, matching its place in encode.
        this.seconds = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130085_(dimension);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.m_130130_(seconds);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // On a dedicated server the accept call is skipped entirely.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> ClientCorpse.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
