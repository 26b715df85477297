/*
 * Snapshots the fishing minigame for the client. The server builds it through one of two
 * factories: active for a running session with all minigame and bite fields, or finished with only
 * the outcome and fixed defaults. encode writes every field in both cases, the channel block
 * always as 24 floats, and the buffer constructor reads back the same layout. handle then passes
 * the snapshot to ClientPacketHandler.handleFishingState.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientPacketHandler;
import com.velvarix.fish.Rarity;
import com.velvarix.fishing.FishingSession;
import com.velvarix.fishing.minigame.MinigameType;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The minigame state snapshot sent server to client.
 *
 * When finished, only {@code success} matters; the other fields hold defaults.
 */
public class S2CFishingState {

    /**
     * active tells a running session apart from a finished one; success is false for every
     * snapshot built by active.
     */
    public final boolean active;
    public final boolean success;

    // Active fields; the screen reads whichever apply to the current phase.
    public final FishingSession.Phase phase;
    public final MinigameType type;

    public final float progress;
    public final float tension;
    /** Always 24 values on the wire. */
    public final float[] channels;

    // The bite.
    public final Rarity rarity;
    public final ResourceLocation species;
    public final float weight;
    public final float lineLoad;
    public final float approach;

    /**
     * Private, so new snapshots come only from the two factories or the buffer constructor.
     */
    private S2CFishingState(boolean active, boolean success, FishingSession.Phase phase,
                           MinigameType type, float progress, float tension, float[] channels,
                           Rarity rarity, ResourceLocation species, float weight,
                           float lineLoad, float approach) {
        this.active = active;
        this.success = success;
        this.phase = phase;
        this.type = type;
        this.progress = progress;
        this.tension = tension;
        this.channels = channels;
        this.rarity = rarity;
        this.species = species;
        this.weight = weight;
        this.lineLoad = lineLoad;
        this.approach = approach;
    }

    public static S2CFishingState active(FishingSession.Phase phase, MinigameType type,
                                         float progress, float tension, float[] channels,
                                         Rarity rarity, ResourceLocation species,
                                         float weight, float lineLoad, float approach) {
        // The channel array is cloned, so later writes to the caller's array do not change this
        // snapshot.
        return new S2CFishingState(true, false, phase, type, progress, tension,
                channels.clone(), rarity, species, weight, lineLoad, approach);
    }

    public static S2CFishingState finished(boolean success) {
        // Phase FINISHED, type CIRCLES, rarity COMMON, zero floats and a null species fill the
        // fields a finished session does not use.
        return new S2CFishingState(false, success, FishingSession.Phase.FINISHED,
                MinigameType.CIRCLES, 0f, 0f, new float[24],
                Rarity.COMMON, null, 0f, 0f, 0f);
    }

    public S2CFishingState(FriendlyByteBuf buf) {
        this.active = buf.readBoolean();
        this.success = buf.readBoolean();
        this.phase = buf.m_130066_(FishingSession.Phase.class);
        this.type = buf.m_130066_(MinigameType.class);
        this.progress = buf.readFloat();
        this.tension = buf.readFloat();
        // The receiver always allocates and reads 24 channels, matching the fixed count encode
        // writes.
        this.channels = new float[24];
        for (int i = 0; i < 24; i++) channels[i] = buf.readFloat();
        this.rarity = buf.m_130066_(Rarity.class);
        this.species = buf.readBoolean() ? buf.m_130281_() : null;
        this.weight = buf.readFloat();
        this.lineLoad = buf.readFloat();
        this.approach = buf.readFloat();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(active);
        buf.writeBoolean(success);
        buf.m_130068_(phase);
        buf.m_130068_(type);
        buf.writeFloat(progress);
        buf.writeFloat(tension);
        for (int i = 0; i < 24; i++) {
            // Shorter arrays are padded with zeros and longer ones cut at 24; for example, a
            // 20-entry array writes its 20 values and then four zeros.
            buf.writeFloat(i < channels.length ? channels[i] : 0f);
        }
        buf.m_130068_(rarity);
        // A presence flag comes before the species, so the null species of a finished snapshot
        // round-trips as null.
        buf.writeBoolean(species != null);
        if (species != null) buf.m_130085_(species);
        buf.writeFloat(weight);
        buf.writeFloat(lineLoad);
        buf.writeFloat(approach);
    }

    /**
     * Queued onto the client's work queue and run only on the client.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.handleFishingState(this)));
        ctx.get().setPacketHandled(true);
    }
}
