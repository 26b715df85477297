package com.velvarix.net.c2s;

import com.velvarix.fishing.FishingManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: the attack click that locks the cast's charge while the rod is wound up. It
 * carries nothing; {@link FishingManager#lockCast} reads the use ticks on the server.
 */
public class C2SCastLock {

    public C2SCastLock() {
    }

    /**
     * The packet has no body: nothing is read or written, and its arrival alone triggers the lock.
     */
    public C2SCastLock(FriendlyByteBuf buf) {
    }

    public void encode(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // The charge comes from the server's own use ticks, so the client cannot set it.
            if (player != null) FishingManager.lockCast(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
