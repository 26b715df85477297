/*
 * Carries a map of player UUIDs to idle seconds to the client. The map is either a complete
 * replacement set or, when built by single, a one-entry partial update. encode writes the replace
 * flag, the count, then each uuid/seconds pair; the buffer constructor reads them back in that
 * order, and handle passes the packet to ClientAfk on the client main thread.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientAfk;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: idle seconds per player. {@code single} builds a
 * partial update for one player.
 */
public class S2CAfk {

    /** player uuid → idle seconds. */
    private final java.util.Map<UUID, Integer> idle;
    /** true = this map is the complete idle set. */
    private final boolean replace;

    public S2CAfk(java.util.Map<UUID, Integer> idle, boolean replace) {
        this.idle = idle;
        this.replace = replace;
    }

    public static S2CAfk single(UUID player, int idleSeconds) {
        java.util.Map<UUID, Integer> one = new java.util.LinkedHashMap<>();
        one.put(player, idleSeconds);
        // false marks this as a partial update rather than the complete idle set.
        return new S2CAfk(one, false);
    }

    public S2CAfk(FriendlyByteBuf buf) {
        // The flag is read before the count to match the order in encode.
        this.replace = buf.readBoolean();
        int n = buf.m_130242_();
        // LinkedHashMap keeps the entries in the order they came off the wire.
        this.idle = new java.util.LinkedHashMap<>(n);
        for (int i = 0; i < n; i++) {
            idle.put(buf.m_130259_(), buf.m_130242_());
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(replace);
        buf.m_130130_(idle.size());
        idle.forEach((id, sec) -> { buf.m_130077_(id); buf.m_130130_(sec); });
    }

    public java.util.Map<UUID, Integer> idle() { return idle; }

    public boolean replace() { return replace; }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientAfk.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
