package com.velvarix.net.s2c;

import com.velvarix.client.ClientRanks;
import com.velvarix.social.Rank;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: the public rank badges of some players, a map from
 * player to a rank def id. Entries are additive, except when the packet is
 * flagged {@code replace}, where the set is exact and replaces what the
 * client had.
 */
public class S2CRanks {

    /** A badge: the rank def id, and whether the player holds a pass. */
    public record Entry(String rank, boolean pass) {}

    /**
     * Insertion-ordered map, so encode sends entries in the order they were added.
     */
    private final Map<UUID, Entry> entries;
    private final boolean replace;

    public S2CRanks(Map<UUID, Entry> entries, boolean replace) {
        this.entries = entries;
        this.replace = replace;
    }

    /**
     * A single-player update is always additive, never a replace.
     */
    public static S2CRanks single(UUID player, Rank rank, boolean pass) {
        Map<UUID, Entry> one = new LinkedHashMap<>();
        one.put(player, new Entry(rank.id(), pass));
        return new S2CRanks(one, false);
    }

    public S2CRanks(FriendlyByteBuf buf) {
        // The replace flag comes first on the wire, before the count.
        this.replace = buf.readBoolean();
        int count = buf.m_130242_();
        // Duplicate players on the wire collapse to the last entry read.
        this.entries = new LinkedHashMap<>(count);
        for (int i = 0; i < count; i++) {
            UUID player = buf.m_130259_();
            // Rank ids are limited to 32 characters, matching encode.
            String rank = buf.m_130136_(32);
            boolean pass = buf.readBoolean();
            this.entries.put(player, new Entry(rank, pass));
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(this.replace);
        buf.m_130130_(this.entries.size());
        this.entries.forEach((player, entry) -> {
            buf.m_130077_(player);
            buf.m_130072_(entry.rank(), 32);
            buf.writeBoolean(entry.pass());
        });
    }

    public Map<UUID, Entry> entries() {
        return this.entries;
    }

    public boolean replace() {
        return this.replace;
    }

    /**
     * ClientRanks decides how replace is applied; this packet only carries the flag.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT, () -> () -> ClientRanks.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
