package com.velvarix.net.s2c;

import com.velvarix.client.Onboarding;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the player was wiped, so the guide starts over: the course and every tutorial the client keeps are reset. */
public class S2CResetCourse {

    public S2CResetCourse() {
    }

    public S2CResetCourse(FriendlyByteBuf buf) {
    }

    public void encode(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The reset is queued onto the main thread and runs only on the client dist, so a
        // dedicated server never loads Onboarding.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> Onboarding.resetEverything()));
        ctx.get().setPacketHandled(true);
    }
}
