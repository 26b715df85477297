package com.velvarix.net.c2s;

import com.velvarix.progression.CourseReward;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: the first-steps course is finished. The course lives on the client, so
 * {@link CourseReward#claim} checks the player's own progress before paying, once.
 */
public class C2SCourseDone {

    public C2SCourseDone() {
    }

    /**
     * No fields: the client only reports the course is finished, and the server checks the
     * player's own progress.
     */
    public C2SCourseDone(FriendlyByteBuf buf) {
    }

    public void encode(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A repeated packet pays nothing more, because claim pays once.
            if (player != null) CourseReward.claim(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
