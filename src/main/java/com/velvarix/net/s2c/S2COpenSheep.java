/*
 * With no fields, encode and the buffer constructor both leave the buffer untouched and must stay
 * matched; handle queues the sheep screen for the main thread, where it opens only on the client
 * side.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: open the kind sheep's screen. It carries nothing. */
public class S2COpenSheep {

    public S2COpenSheep() {
    }

    public S2COpenSheep(FriendlyByteBuf buf) {
    }

    public void encode(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.openSheepScreen()));
        // Marked handled at once; the queued work still runs afterwards.
        ctx.get().setPacketHandled(true);
    }
}
