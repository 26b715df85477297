package com.velvarix.net.c2s;

import com.velvarix.menu.ShipyardMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sells the chosen catch slots from the open shipyard menu.
 */
public class C2SSellCatch {

    /**
     * A bit mask of chosen slots, one bit per slot, so at most 64 slots can be picked.
     */
    private final long slots;

    private final boolean hold;

    public C2SSellCatch(long slots, boolean hold) {
        this.slots = slots;
        this.hold = hold;
    }

    public C2SSellCatch(FriendlyByteBuf buf) {
        this.slots = buf.readLong();
        this.hold = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeLong(slots);
        buf.writeBoolean(hold);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // The menu is the gate: no shipyard screen open, and the packet
            // goes nowhere.
            if (player == null || !(player.f_36096_ instanceof ShipyardMenu)) return;
            // How the mask and hold flag are applied is decided by ShipyardMenu.sellChosen.
            ShipyardMenu.sellChosen(player, slots, hold);
        });
        ctx.get().setPacketHandled(true);
    }
}
