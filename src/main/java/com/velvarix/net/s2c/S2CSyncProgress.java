/*
 * Sends a player's progress to the client as a block of bytes, which
 * ClientPacketHandler.handleProgress reads on the main thread. The progress is serialized into
 * bytes once, when the packet is built. Those bytes are written with a length prefix, read back,
 * and exposed through payload for decoding.
 */
package com.velvarix.net.s2c;

import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.ClientPacketHandler;

import io.netty.buffer.Unpooled;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class S2CSyncProgress {
    private final byte[] nbt;

    public S2CSyncProgress(PlayerProgress progress) {
        // A temporary buffer takes the serialized form. Its readable bytes are copied into the
        // array, and then the buffer is released.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        progress.toNetwork(buf);
        nbt = new byte[buf.readableBytes()];
        buf.readBytes(nbt);
        buf.release();
    }

    public S2CSyncProgress(FriendlyByteBuf buf) {
        // The length prefix sizes the array, and then exactly that many bytes are read.
        nbt = new byte[buf.m_130242_()];
        buf.readBytes(nbt);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(nbt.length);
        buf.writeBytes(nbt);
    }

    /**
     * Each call wraps the same array in a fresh buffer, so reading starts from the first byte
     * every time.
     */
    public FriendlyByteBuf payload() {
        return new FriendlyByteBuf(Unpooled.wrappedBuffer(nbt));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handleProgress(this)));
        ctx.get().setPacketHandled(true);
    }
}
