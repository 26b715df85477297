package com.velvarix.net.c2s;

import com.velvarix.fishing.FishingManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client → server: whether the player holds use while a line is out. */
public class C2SFishingInput {

    private final boolean holding;

    public C2SFishingInput(boolean holding) {
        this.holding = holding;
    }

    public C2SFishingInput(FriendlyByteBuf buf) {
        // The client sends the state itself, not a toggle, so a repeated packet sets the same
        // state again.
        this.holding = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(this.holding);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Without a session on the server the input is dropped there.
            if (player != null) FishingManager.onInput(player, this.holding);
        });
        ctx.get().setPacketHandled(true);
    }
}
