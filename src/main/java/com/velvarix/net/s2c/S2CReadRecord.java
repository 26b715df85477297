/*
 * Opens the lore book on the client at one record of a zone. encode and the buffer constructor
 * move zone, index, found, total and clue in that order. On the client's main thread, handle calls
 * LoreBookScreen.openRead with zone, index, total and clue.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.screen.LoreBookScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: open the lore book to read record {@code index} of
 * {@code zone}, with {@code found} of {@code total} records found and
 * {@code clue} as the hint text.
 */
public class S2CReadRecord {

    public final String zone;
    public final int index;
    public final int found;
    public final int total;
    public final String clue;

    public S2CReadRecord(String zone, int index, int found, int total,
            String clue) {
        this.zone = zone;
        this.index = index;
        this.found = found;
        this.total = total;
        this.clue = clue;
    }

    public S2CReadRecord(FriendlyByteBuf buf) {
        // Each string is read with the same bound passed to its write, 64 for zone and 128 for
        // clue, so each pair must change together.
        this.zone = buf.m_130136_(64);
        this.index = buf.m_130242_();
        this.found = buf.m_130242_();
        this.total = buf.m_130242_();
        this.clue = buf.m_130136_(128);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(this.zone, 64);
        buf.m_130130_(this.index);
        buf.m_130130_(this.found);
        buf.m_130130_(this.total);
        buf.m_130072_(this.clue, 128);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT, () -> () -> LoreBookScreen.openRead(
                this.zone, this.index, this.total, this.clue)));
        ctx.get().setPacketHandled(true);
    }
}
