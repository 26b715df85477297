package com.velvarix.net.c2s;

import com.velvarix.fishing.FishingManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * A hit on the mark at the given index, with the position the player
 * saw, or {@link #UNSEEN}. {@link FishingManager#onMarkHit} checks it.
 */
public class C2SFishingHit {

    /** No seen position sent. */
    public static final float UNSEEN = -1F;

    private final int index;
    /**
     * Holds UNSEEN (-1) when no position was given. Any other float is passed through unchanged.
     */
    private final float seen;

    public C2SFishingHit(int index) {
        this(index, UNSEEN);
    }

    public C2SFishingHit(int index, float seen) {
        this.index = index;
        this.seen = seen;
    }

    public C2SFishingHit(FriendlyByteBuf buf) {
        this.index = buf.m_130242_();
        // The full float is sent, with no clamping on either side.
        this.seen = buf.readFloat();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(this.index);
        buf.writeFloat(this.seen);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // The index and seen position go on as received. Range checks are left to onMarkHit.
            if (player != null) FishingManager.onMarkHit(player, this.index, this.seen);
        });
        ctx.get().setPacketHandled(true);
    }
}
