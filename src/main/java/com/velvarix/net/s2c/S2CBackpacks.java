/*
 * Syncs equipped backpack sizes to the client as a map from player uuid to Size ordinal. all
 * builds a complete map over the server's player list and marks it as a replacement, while single
 * builds a one-entry partial update. encode writes the flag, the count and each uuid/size pair,
 * the buffer constructor reads them in the same order, and handle passes the packet to
 * ClientBackpacks on the client main thread.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientBackpacks;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: each player's equipped backpack size as an ordinal.
 * A size of {@code -1} means "no backpack equipped".
 */
public class S2CBackpacks {

    private final java.util.Map<UUID, Integer> sizes;
    /** True when this packet carries the complete map; single-player
     *  updates are partial. */
    private final boolean replace;

    public S2CBackpacks(java.util.Map<UUID, Integer> sizes, boolean replace) {
        this.sizes = sizes;
        this.replace = replace;
    }

    /**
     * Marked partial (replace false), so the packet carries only this one player's entry.
     */
    public static S2CBackpacks single(UUID player, int size) {
        java.util.Map<UUID, Integer> one = new java.util.LinkedHashMap<>();
        one.put(player, size);
        return new S2CBackpacks(one, false);
    }

    /** Every online player's equipped backpack size. */
    public static S2CBackpacks all(net.minecraft.server.MinecraftServer server) {
        java.util.Map<UUID, Integer> map = new java.util.LinkedHashMap<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            com.velvarix.item.BackpackItem.Size size = com.velvarix.inventory.Backpacks.size(p);
            // No backpack maps to -1, otherwise to the enum ordinal, so reordering the
            // BackpackItem.Size constants changes what every client decodes.
            map.put(p.m_20148_(), size == null ? -1 : size.ordinal());
        }
        return new S2CBackpacks(map, true);
    }

    public S2CBackpacks(FriendlyByteBuf buf) {
        this.replace = buf.readBoolean();
        int n = buf.m_130242_();
        this.sizes = new java.util.LinkedHashMap<>(n);
        for (int i = 0; i < n; i++) {
            // sizes travel shifted by one so -1 fits an unsigned varint
            sizes.put(buf.m_130259_(), buf.m_130242_() - 1);
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(replace);
        buf.m_130130_(sizes.size());
        sizes.forEach((id, size) -> {
            buf.m_130077_(id);
            // For example, no backpack (-1) is written as 0 and ordinal 2 as 3; the reader
            // subtracts one and gets back -1 and 2.
            buf.m_130130_(size + 1);
        });
    }

    public java.util.Map<UUID, Integer> sizes() { return sizes; }

    public boolean replace() { return replace; }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientBackpacks.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
