package com.velvarix.net.s2c;

import com.velvarix.client.screen.GearRepairScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: open the gear repair window of the master with this ordinal. The screen
 * ignores an ordinal out of range.
 */
public class S2COpenGearRepair {

    public final int master;

    public S2COpenGearRepair(int master) {
        this.master = master;
    }

    public S2COpenGearRepair(FriendlyByteBuf buf) {
        // This must read exactly what encode writes. No range check happens here, so any int the
        // wire carries reaches the screen.
        this.master = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(this.master);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The open is queued onto the main thread and runs only on the client dist. The screen
        // class stays unloaded on a server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> GearRepairScreen.open(this.master)));
        ctx.get().setPacketHandled(true);
    }
}
