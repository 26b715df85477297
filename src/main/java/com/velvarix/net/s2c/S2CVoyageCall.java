package com.velvarix.net.s2c;

import com.velvarix.client.screen.VoyageCallScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: a company voyage call from this captain, or an empty name to clear the pending
 * call once it is answered.
 */
public class S2CVoyageCall {

    public final String leader;

    public S2CVoyageCall(String leader) {
        this.leader = leader;
    }

    public S2CVoyageCall(FriendlyByteBuf buf) {
        // Player names are at most 16 characters.
        this.leader = buf.m_130136_(16);
    }

    public void encode(FriendlyByteBuf buf) {
        // The write bound matches the read bound of 16, so both must change together. An empty
        // name, the clear signal, passes through as it is.
        buf.m_130072_(this.leader, 16);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> VoyageCallScreen.accept(this.leader)));
        ctx.get().setPacketHandled(true);
    }
}
