package com.velvarix.net.c2s;

import com.velvarix.menu.CargoMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: open the ship's cargo hold from the inventory. {@link CargoMenu#openAnywhere}
 * refuses without a ship or in PvP.
 */
public class C2SOpenCargo {

    public C2SOpenCargo() {
    }

    public C2SOpenCargo(FriendlyByteBuf buf) {
    }

    public void encode(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // The checks for a ship and for PvP are made on the server in openAnywhere; the client
            // only asks.
            if (player != null) CargoMenu.openAnywhere(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
