/*
 * Sends the player's fishing aim as one byte and passes the decoded value to FishingManager.onAim.
 */
package com.velvarix.net.c2s;

import com.velvarix.fishing.FishingManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** The player's aim position in [0, 1], sent as one byte. */
public class C2SFishingAim {

    private final float position;

    public C2SFishingAim(float position) {
        this.position = position;
    }

    public C2SFishingAim(FriendlyByteBuf buf) {
        // Unsigned byte 0–255 maps back into [0, 1].
        this.position = (buf.readByte() & 0xFF) / 255F;
    }

    public void encode(FriendlyByteBuf buf) {
        // Clamped, then scaled and rounded. For example, 0.5 becomes round(127.5) = 128, which the
        // server decodes as 128/255 ≈ 0.502.
        float clamped = Math.max(0F, Math.min(1F, this.position));
        buf.writeByte(Math.round(clamped * 255F));
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null) FishingManager.onAim(player, this.position);
        });
        ctx.get().setPacketHandled(true);
    }
}
