/*
 * Sends a list of block positions from server to client as a count followed by each position, and
 * handle passes the decoded list to ClientHunt on the client.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientHunt;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class S2CHuntSpots {

    public final List<BlockPos> spots;

    public S2CHuntSpots(List<BlockPos> spots) {
        this.spots = spots;
    }

    public S2CHuntSpots(FriendlyByteBuf buf) {
        // The count sets both the list's initial capacity and how many positions follow.
        int count = buf.m_130242_();
        this.spots = new ArrayList<>(count);
        for (int i = 0; i < count; i++) spots.add(buf.m_130135_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(spots.size());
        // Positions go out in list order, so the client receives them in the same order.
        for (BlockPos spot : spots) buf.m_130064_(spot);
    }

    /**
     * Queued work, run only when on the client.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientHunt.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
