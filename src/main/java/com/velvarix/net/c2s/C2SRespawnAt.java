package com.velvarix.net.c2s;

import com.velvarix.combat.DeathTracker;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: the death screen's answer, the island ({@code true}) or the harbour.
 * {@link DeathTracker#choose} sends a held player at once and keeps the choice for a dead one.
 */
public class C2SRespawnAt {

    private final boolean toIsland;

    public C2SRespawnAt(boolean toIsland) {
        this.toIsland = toIsland;
    }

    public C2SRespawnAt(FriendlyByteBuf buf) {
        // true picks the island, false the harbour.
        this.toIsland = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(this.toIsland);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // The answer may arrive while the player is held or still dead. choose acts on it at
            // once or keeps it for later.
            if (player != null) DeathTracker.choose(player, this.toIsland);
        });
        ctx.get().setPacketHandled(true);
    }
}
