package com.velvarix.net.s2c;

import com.velvarix.client.ClientDeparting;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: a player is departing. Carries who is leaving, the ticks
 * left and the total, so the client can show the countdown against it.
 */
public class S2CDeparting {

    public final UUID player;
    public final int ticksLeft;
    public final int total;

    public S2CDeparting(UUID player, int ticksLeft, int total) {
        this.player = player;
        this.ticksLeft = ticksLeft;
        this.total = total;
    }

    /**
     * Fields come off the wire in the same order encode writes them: player, ticks left, total.
     */
    public S2CDeparting(FriendlyByteBuf buf) {
        this.player = buf.m_130259_();
        this.ticksLeft = buf.m_130242_();
        this.total = buf.m_130242_();
    }

    /**
     * Both counts go out as varints, so small tick values cost one or two bytes.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(player);
        buf.m_130130_(ticksLeft);
        buf.m_130130_(total);
    }

    /**
     * The countdown update is queued for the client main thread rather than handled on the network
     * thread.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientDeparting.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
