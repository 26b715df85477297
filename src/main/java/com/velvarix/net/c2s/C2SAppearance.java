package com.velvarix.net.c2s;

import com.velvarix.cosmetic.Appearance;
import com.velvarix.cosmetic.AppearanceSync;
import com.velvarix.cosmetic.Wardrobe;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: the appearance the player saved in the character screen. {@link Wardrobe#apply}
 * keeps only what the player owns, and the result goes out to everyone.
 */
public class C2SAppearance {

    private final Appearance appearance;

    public C2SAppearance(Appearance appearance) {
        this.appearance = appearance;
    }

    public C2SAppearance(FriendlyByteBuf buf) {
        // Decoded as the client sent it; ownership is not checked here but in Wardrobe.apply.
        this.appearance = Appearance.fromNetwork(buf);
    }

    public void encode(FriendlyByteBuf buf) {
        appearance.toNetwork(buf);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The work runs on the server thread, where player data may change; the network thread
        // only queues it.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A packet with no sending player is dropped.
            if (player == null) return;
            Wardrobe.apply(player, this.appearance);
            // Everyone, the sender included, gets the look as the server now holds it.
            AppearanceSync.broadcast(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
