/*
 * Carries a skill action and a text argument to the server, which passes them with the sender to
 * Skills.act on the server thread.
 */
package com.velvarix.net.c2s;

import com.velvarix.skills.Skills;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: a skill action with an optional text argument. */
public class C2SSkills {

    private final Skills.Action action;
    private final String arg;

    public C2SSkills(Skills.Action action, String arg) {
        this.action = action;
        // A null argument is stored as an empty string.
        this.arg = arg == null ? "" : arg;
    }

    public C2SSkills(FriendlyByteBuf buf) {
        this.action = buf.m_130066_(Skills.Action.class);
        // Reads in the order encode writes, and the 48 here and in encode must stay equal.
        this.arg = buf.m_130136_(48);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(action);
        buf.m_130072_(arg, 48);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A packet without a sender player is dropped.
            if (player != null) Skills.act(player, action, arg);
        });
        ctx.get().setPacketHandled(true);
    }
}
