package com.velvarix.net.c2s;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.progression.ContractTracker;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: cash in the finished contract in this board slot. {@link ContractTracker#claim}
 * refuses unknown, unfinished and already paid slots.
 */
public class C2SClaimContract {

    private final int slot;

    public C2SClaimContract(int slot) {
        this.slot = slot;
    }

    public C2SClaimContract(FriendlyByteBuf buf) {
        // A variable-length int, matching encode. Any value decodes, negatives included; claim
        // refuses the slots it does not know.
        this.slot = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(this.slot);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A packet with no sending player is dropped. The client is synced only after a
            // payout; a refused claim sends nothing back.
            if (player == null) return;
            // A payout changes the coins and the claimed flag the journal draws from, so the
            // client is sent the new state.
            if (ContractTracker.claim(player, this.slot)) FCCapabilities.sync(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
