/*
 * Carries a heart scene id and the index of the chosen option to Heart.choose, which applies it on
 * the server.
 */
package com.velvarix.net.c2s;

import com.velvarix.npc.Heart;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** A heart scene's choice answered. The client only names which option
 *  was picked; {@link Heart#choose} applies it server-side. */
public class C2SHeartChoice {

    private final String scene;
    private final int choice;

    public C2SHeartChoice(String scene, int choice) {
        this.scene = scene;
        this.choice = choice;
    }

    /**
     * Scene ids are limited to 64 chars, matching encode. The choice index is sent without any
     * range check here.
     */
    public C2SHeartChoice(FriendlyByteBuf buf) {
        this.scene = buf.m_130136_(64);
        this.choice = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(this.scene, 64);
        buf.m_130130_(this.choice);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Null senders are ignored. Any other validation of the scene and choice is left to
            // Heart.choose.
            if (player != null) Heart.choose(player, this.scene, this.choice);
        });
        ctx.get().setPacketHandled(true);
    }
}
