/*
 * Sends a list of hologram boards plus one flag from server to client. encode writes a count, then
 * each board through Hologram.toNetwork, then the flag; the buffer constructor reads the same
 * layout using Hologram.fromNetwork, and handle passes the result to ClientHolograms.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientHolograms;
import com.velvarix.location.Hologram;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Hologram boards, server to client, handed to {@link ClientHolograms}
 * together with the {@link #openPanel} flag.
 */
public class S2CHolograms {

    public final List<Hologram> boards;
    public final boolean openPanel;

    public S2CHolograms(List<Hologram> boards, boolean openPanel) {
        this.boards = boards;
        this.openPanel = openPanel;
    }

    public S2CHolograms(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        List<Hologram> read = new ArrayList<>(count);
        // Each board reads its own fields, so this loop depends on fromNetwork consuming exactly
        // what toNetwork writes.
        for (int index = 0; index < count; index++) read.add(Hologram.fromNetwork(buf));
        // List.copyOf gives an unmodifiable list, so the client cannot add or remove boards on the
        // received packet.
        this.boards = List.copyOf(read);
        // The flag follows the boards, so it can only be read after every board has been consumed.
        this.openPanel = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(boards.size());
        // Boards are written in list order, after the count they must match.
        for (Hologram board : boards) board.toNetwork(buf);
        buf.writeBoolean(openPanel);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientHolograms.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
