package com.velvarix.net.c2s;

import com.velvarix.block.DecorBlock;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: the size chosen for the next decor piece, as an index into
 * {@link DecorBlock#SCALES}. {@link DecorBlock#choose} holds it within range.
 */
public class C2SDecorScale {

    private final int index;

    public C2SDecorScale(int index) {
        this.index = index;
    }

    public C2SDecorScale(FriendlyByteBuf buf) {
        // The index arrives unchecked, negatives included; DecorBlock.choose keeps it within
        // SCALES.
        this.index = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(this.index);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // The choice is keyed to this player, so it applies to the next piece that player
            // places.
            if (player != null) DecorBlock.choose(player.m_20148_(), this.index);
        });
        ctx.get().setPacketHandled(true);
    }
}
