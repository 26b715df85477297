/*
 * Carries one boolean from the client and, on the server's main thread, sets it as the brake of a
 * ShipEntity, but only for the sender attached to that ship.
 */
package com.velvarix.net.c2s;

import com.velvarix.entity.ShipEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sets the brake on the ship the sender is steering.
 */
public class C2SHelm {

    private final boolean brake;

    public C2SHelm(boolean brake) {
        this.brake = brake;
    }

    public C2SHelm(FriendlyByteBuf buf) {
        this.brake = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(brake);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer holder = ctx.get().getSender();
            if (holder == null) return;
            Entity mount = holder.m_20202_();
            // Both checks must pass: the entity from m_20202_ must be a ShipEntity, and that
            // ship's m_6688_ must be the sender; otherwise nothing changes and no reply is sent.
            if (mount instanceof ShipEntity boat && boat.m_6688_() == holder) {
                boat.setBrake(brake);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
