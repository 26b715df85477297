/*
 * Carries the player's combat and departure timers, plus an optional destination key, to the
 * client HUD. The values move in the order combatTicks, departTicks, departTotal, destinationKey,
 * and handle passes the packet to ClientPvp.accept on the client's main thread.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientPvp;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client PVP timers for the local HUD. */
public class S2CPvpState {

    public final int combatTicks;
    public final int departTicks;
    public final int departTotal;
    /** Destination key, or empty when there is none. */
    public final String destinationKey;

    public S2CPvpState(int combatTicks, int departTicks, int departTotal,
            String destinationKey) {
        this.combatTicks = combatTicks;
        this.departTicks = departTicks;
        this.departTotal = departTotal;
        // A null key is stored as the empty string, so encode always has a string to write and the
        // client sees empty rather than null when there is no destination.
        this.destinationKey = destinationKey == null ? "" : destinationKey;
    }

    public S2CPvpState(FriendlyByteBuf buf) {
        this.combatTicks = buf.m_130242_();
        this.departTicks = buf.m_130242_();
        this.departTotal = buf.m_130242_();
        this.destinationKey = buf.m_130136_(128);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(this.combatTicks);
        buf.m_130130_(this.departTicks);
        buf.m_130130_(this.departTotal);
        buf.m_130072_(this.destinationKey, 128);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
            Dist.CLIENT, () -> () -> ClientPvp.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
