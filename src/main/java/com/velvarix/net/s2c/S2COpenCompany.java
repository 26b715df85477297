package com.velvarix.net.s2c;

import com.velvarix.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: open the company window. It carries nothing; the window reads the company data the client holds. */
public class S2COpenCompany {

    public S2COpenCompany() {
    }

    public S2COpenCompany(FriendlyByteBuf buf) {
    }

    public void encode(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The work is queued onto the main thread and runs only on the client dist, so the server
        // side never touches ClientPacketHandler.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.openCompanyScreen()));
        ctx.get().setPacketHandled(true);
    }
}
