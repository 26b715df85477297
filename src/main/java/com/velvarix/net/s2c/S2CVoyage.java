package com.velvarix.net.s2c;

import com.velvarix.client.VoyageCutscene;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Tells the client to play the voyage cutscene. The destination is named by
 *  key so the client can localise it, and carries a tint colour. */
public class S2CVoyage {

    public final String nameKey;
    public final int tint;
    public final boolean firstVisit;
    /** How long the trip runs, in ticks. */
    public final int ticks;

    /** Lengths of the two trips, in ticks. */
    public static final int CROSSING = 120;
    public static final int DESCENT = 130;

    public S2CVoyage(String nameKey, int tint, boolean firstVisit) {
        // Ticks default to the crossing length; a descent has to pass DESCENT explicitly.
        this(nameKey, tint, firstVisit, CROSSING);
    }

    public S2CVoyage(String nameKey, int tint, boolean firstVisit, int ticks) {
        this.nameKey = nameKey;
        this.tint = tint;
        this.firstVisit = firstVisit;
        this.ticks = ticks;
    }

    /**
     * The name key has no length cap here, unlike the bounded names in the other packets.
     */
    public S2CVoyage(FriendlyByteBuf buf) {
        this.nameKey = buf.m_130277_();
        // The tint is a full four-byte int, so any alpha bits come through unchanged.
        this.tint = buf.readInt();
        this.firstVisit = buf.readBoolean();
        this.ticks = buf.m_130242_();
    }

    /**
     * Writes in the same order the buffer constructor reads.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(nameKey);
        buf.writeInt(tint);
        buf.writeBoolean(firstVisit);
        buf.m_130130_(ticks);
    }

    /**
     * The cutscene starts on the client's main thread, and never on a server.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> VoyageCutscene.begin(this)));
        ctx.get().setPacketHandled(true);
    }
}
