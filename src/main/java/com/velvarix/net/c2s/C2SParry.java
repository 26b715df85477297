package com.velvarix.net.c2s;

import com.velvarix.combat.Parry;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: the guard is raised or lowered. {@link Parry#set} checks the blade and the
 * stamina and tells the client when a raise is refused.
 */
public class C2SParry {

    private final boolean up;

    public C2SParry(boolean up) {
        this.up = up;
    }

    public C2SParry(FriendlyByteBuf buf) {
        // The client sends the new guard state, not a toggle, so a repeated packet sets the same
        // state again.
        this.up = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(this.up);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A refused raise is reported back by set itself; this handler sends nothing.
            if (player != null) Parry.set(player, this.up);
        });
        ctx.get().setPacketHandled(true);
    }
}
