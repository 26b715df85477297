/*
 * Carries a crate choice and a block spot from the client and hands them to one of two server
 * routines. When buyKey is set it calls Crates.buyKey; otherwise it calls CrateZone.openFromScreen
 * with the spot. The spot is sent in both cases, but only the open path uses it.
 */
package com.velvarix.net.c2s;

import com.velvarix.economy.Crate;
import com.velvarix.economy.CrateZone;
import com.velvarix.economy.Crates;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: the player picked a crate and pressed Open — or, buyKey = true, asked to
 * buy one key of that crate.
 */
public class C2SCrateOpen {
    private final BlockPos spot;
    private final Crate crate;
    private final boolean buyKey;

    /**
     * Open request; buyKey defaults to false.
     */
    public C2SCrateOpen(BlockPos spot, Crate crate) {
        this(spot, crate, false);
    }

    public C2SCrateOpen(BlockPos spot, Crate crate, boolean buyKey) {
        this.spot = spot;
        this.crate = crate;
        this.buyKey = buyKey;
    }

    public C2SCrateOpen(FriendlyByteBuf buf) {
        this.spot = buf.m_130135_();
        // The crate travels as its ordinal and is rebuilt through Crate.byOrdinal, so client and
        // server need the same enum order.
        this.crate = Crate.byOrdinal(buf.m_130242_());
        this.buyKey = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(spot);
        buf.m_130130_(crate.ordinal());
        buf.writeBoolean(buyKey);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Queued so the crate routines run on the server thread.
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            if (buyKey) Crates.buyKey(sp, crate);
            else CrateZone.openFromScreen(sp, spot, crate);
        });
        ctx.get().setPacketHandled(true);
    }
}
