/*
 * Tells the client which harbour event is running, how long until the current hour ends, and the
 * player's active boosts with their remaining time. The server-side constructor samples the clock
 * and the Boosts registry. encode and the buffer constructor share the order event, millis left,
 * boost count, then type, magnitude and millis for each boost, and handle passes the result to
 * BoostOverlay on the client main thread.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.BoostOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: the current harbour event with the time left in its
 * hour, plus the player's active boosts.
 */
public class S2CBoostBar {

    public final int event;
    public final long eventMillisLeft;
    public final java.util.List<Boost> boosts;

    public record Boost(com.velvarix.economy.BoostType type, float magnitude,
                        long millisLeft) { }

    public S2CBoostBar(ServerPlayer player) {
        // The event is sent as its ordinal, so client and server must share the same HarbourEvent
        // constant order.
        this.event = com.velvarix.location.HarbourEvent.current().ordinal();
        // Time left runs to the next full hour of epoch time: 2,700,000 ms into an hour gives
        // eventMillisLeft of 900,000 ms, or 15 minutes.
        long into = System.currentTimeMillis() % 3_600_000L;
        this.eventMillisLeft = 3_600_000L - into;
        java.util.List<Boost> list = new java.util.ArrayList<>();
        long now = System.currentTimeMillis();
        com.velvarix.economy.Boosts.active(player.m_20148_()).forEach((t, b) ->
                list.add(new Boost(t, b.magnitude(),
                        Math.max(0, b.expiresAt() - now))));
        this.boosts = list;
    }

    public S2CBoostBar(FriendlyByteBuf buf) {
        this.event = buf.m_130242_();
        this.eventMillisLeft = buf.m_130258_();
        int n = buf.m_130242_();
        java.util.List<Boost> list = new java.util.ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(new Boost(buf.m_130066_(com.velvarix.economy.BoostType.class),
                    buf.readFloat(), buf.m_130258_()));
        }
        this.boosts = list;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(event);
        buf.m_130103_(eventMillisLeft);
        buf.m_130130_(boosts.size());
        for (Boost b : boosts) {
            buf.m_130068_(b.type());
            buf.writeFloat(b.magnitude());
            buf.m_130103_(b.millisLeft());
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> BoostOverlay.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
