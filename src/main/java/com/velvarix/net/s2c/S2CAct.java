/*
 * Carries a string key and a tag from server to client. The buffer constructor reads the two
 * fields in the order encode writes them, and handle hands the decoded packet to ClientActs on the
 * client main thread.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientActs;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: an action keyed by {@code kind}, with a data tag that
 * is never null (an empty tag stands in for none).
 */
public class S2CAct {

    private final String kind;
    private final CompoundTag data;

    public S2CAct(String kind, CompoundTag data) {
        this.kind = kind;
        // A null tag becomes a fresh empty tag, so the handler can use data() without a null
        // check.
        this.data = data == null ? new CompoundTag() : data;
    }

    public S2CAct(FriendlyByteBuf buf) {
        // The 64 here must match the limit passed in encode.
        this.kind = buf.m_130136_(64);
        CompoundTag read = buf.m_130260_();
        // The read side also replaces a null tag with an empty one, keeping data non-null after
        // decoding.
        this.data = read == null ? new CompoundTag() : read;
    }

    public String kind() { return kind; }
    public CompoundTag data() { return data; }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(kind, 64);
        buf.m_130079_(data);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork moves the handler from the network thread onto the main thread, and
        // DistExecutor runs it only on a physical client, so a dedicated server does not load
        // ClientActs.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientActs.handle(this)));
        ctx.get().setPacketHandled(true);
    }
}
