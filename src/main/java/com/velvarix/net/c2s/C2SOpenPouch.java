package com.velvarix.net.c2s;

import com.velvarix.inventory.PouchMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: open the large backpack's pouch. {@link PouchMenu#open} refuses without a
 * large backpack worn.
 */
public class C2SOpenPouch {

    public C2SOpenPouch() {
    }

    public C2SOpenPouch(FriendlyByteBuf buf) {
    }

    public void encode(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Whether a large backpack is worn is checked on the server in open; the client only
            // asks.
            if (player != null) PouchMenu.open(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
