/*
 * Carries a named client action and its tag payload to the server. There, handle queues a call to
 * Acts.handle with the sending player.
 */
package com.velvarix.net.c2s;

import com.velvarix.server.Acts;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** A client action dispatched through {@link com.velvarix.server.Acts}. */
public class C2SAct {

    private final String kind;
    private final CompoundTag data;

    public C2SAct(String kind, CompoundTag data) {
        this.kind = kind;
        // Both constructors replace a missing tag with an empty one, so Acts.handle never receives
        // a null payload from this packet.
        this.data = data == null ? new CompoundTag() : data;
    }

    public C2SAct(FriendlyByteBuf buf) {
        this.kind = buf.m_130136_(64);
        CompoundTag tag = buf.m_130260_();
        this.data = tag == null ? new CompoundTag() : tag;
    }

    public void encode(FriendlyByteBuf buf) {
        // Writes kind then data, with limit 64. The buffer constructor reads them back in the same
        // order and with the same limit.
        buf.m_130072_(kind, 64);
        buf.m_130079_(data);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) Acts.handle(player, kind, data);
        });
        ctx.get().setPacketHandled(true);
    }
}
