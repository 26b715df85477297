package com.velvarix.net.c2s;

import com.velvarix.economy.GearRepair;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * "Repair my gear" with the chosen master. Only the master index and the
 * slot range are checked here; GearRepair re-checks everything else.
 */
public class C2SGearRepair {

    private final int master;
    private final int slot;
    private final int part;

    public C2SGearRepair(int master, int slot, int part) {
        this.master = master;
        this.slot = slot;
        this.part = part;
    }

    public C2SGearRepair(FriendlyByteBuf buf) {
        this.master = buf.m_130242_();
        this.slot = buf.m_130242_();
        this.part = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(this.master);
        buf.m_130130_(this.slot);
        buf.m_130130_(this.part);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // The bounds check guards the values() lookup below against a bad ordinal.
            if (this.master < 0 || this.master >= GearRepair.Master.values().length) return;
            // slot -1 is accepted in addition to the inventory slots.
            if (this.slot < -1 || this.slot >= player.m_150109_().m_6643_()) return;
            // The part index is forwarded as received, without a check here.
            GearRepair.repair(player, GearRepair.Master.values()[this.master],
                    this.slot, this.part);
        });
        ctx.get().setPacketHandled(true);
    }
}
