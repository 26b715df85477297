/*
 * Sends one feed line, a kind plus a chat component, from server to client, where handle queues it
 * onto FeedOverlay.push.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.FeedOverlay;
import com.velvarix.feed.FeedKind;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to client: one feed line, pushed to the client's {@link FeedOverlay}.
 */
public class S2CFeed {

    public final FeedKind kind;
    public final Component message;

    public S2CFeed(FeedKind kind, Component message) {
        this.kind = kind;
        this.message = message;
    }

    public S2CFeed(FriendlyByteBuf buf) {
        // kind travels as its ordinal, so both sides must declare the FeedKind constants in the
        // same order; byOrdinal turns the number back into a constant.
        this.kind = FeedKind.byOrdinal(buf.m_130242_());
        this.message = buf.m_130238_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(kind.ordinal());
        buf.m_130083_(message);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Only the two fields are handed on, not the packet itself.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> FeedOverlay.push(kind, message)));
        ctx.get().setPacketHandled(true);
    }
}
