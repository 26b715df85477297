/*
 * Carries one discovery from server to client. The server fills the seven fields through the field
 * constructor, encode writes them in a fixed order, the buffer constructor reads them back in that
 * same order, and handle passes the packet to LoreCard.show on the client. The zone and name key
 * are passed with limits of 64 and 128 on both sides, so any change to a limit must be made in
 * both places.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.LoreCard;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: a discovery was made in {@code zone}, shown on a
 * {@link LoreCard} with how many of the zone's total have been found.
 */
public class S2CDiscovery {

    /** Special {@code index} value outside the regular discoveries. */
    public static final int TALE_END = 200;

    public final String zone;
    public final String nameKey;
    public final int index;
    public final int found;
    public final int total;
    /**
     * coins goes over the wire as a plain long through writeLong and readLong, unlike the other
     * numbers here.
     */
    public final long coins;
    public final int salvage;

    public S2CDiscovery(String zone, String nameKey, int index, int found, int total,
                        long coins, int salvage) {
        this.zone = zone;
        this.nameKey = nameKey;
        this.index = index;
        this.found = found;
        this.total = total;
        this.coins = coins;
        this.salvage = salvage;
    }

    public S2CDiscovery(FriendlyByteBuf buf) {
        // Reads run in exactly the order encode writes, so moving or adding a field on one side
        // only shifts every later read.
        this.zone = buf.m_130136_(64);
        this.nameKey = buf.m_130136_(128);
        this.index = buf.m_130242_();
        this.found = buf.m_130242_();
        this.total = buf.m_130242_();
        this.coins = buf.readLong();
        this.salvage = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(zone, 64);
        buf.m_130072_(nameKey, 128);
        buf.m_130130_(index);
        buf.m_130130_(found);
        buf.m_130130_(total);
        buf.writeLong(coins);
        buf.m_130130_(salvage);
    }

    /**
     * The work is queued rather than run on the network thread, and DistExecutor runs the LoreCard
     * call only on the client, so a dedicated server never loads that class.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> LoreCard.show(this)));
        ctx.get().setPacketHandled(true);
    }
}
