package com.velvarix.net.c2s;

import com.velvarix.guard.FishGuard;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: the hardware id the client's guard reports, handed to {@link FishGuard#onHwid},
 * which closes the session of a banned one.
 */
public class C2SGuardHwid {

    /** Longest id accepted on the wire. */
    private static final int MAX_HWID = 128;

    private final String hwid;

    public C2SGuardHwid(String hwid) {
        this.hwid = hwid;
    }

    public C2SGuardHwid(FriendlyByteBuf buf) {
        // An id longer than 128 characters fails the decode and never reaches onHwid.
        this.hwid = buf.m_130136_(MAX_HWID);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(this.hwid, MAX_HWID);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // The id is whatever the client reports. It reaches onHwid together with the sender,
            // so a ban closes that player's session.
            if (player != null) FishGuard.onHwid(player, this.hwid);
        });
        ctx.get().setPacketHandled(true);
    }
}
