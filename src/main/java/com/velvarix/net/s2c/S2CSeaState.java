/*
 * Bundles the sea's shared state into one client-bound packet. The sending constructor takes the
 * live values, pulls both ring radii from static getters at build time, and flattens the harbour
 * list into parallel index and name arrays. encode then writes every field in a fixed order, and
 * the buffer constructor mirrors that order read for read. handle queues ClientSea.accept for the
 * client thread and marks the packet handled.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientSea;
import com.velvarix.sea.OpenSea;
import com.velvarix.sea.PvpRules;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Snapshot of the shared sea for the client: per-biome states and their end times, the server clock, the
 * next change, an optional position ({@code cache} null when absent), the ring radii, the harbours given by
 * the server, and the capture in progress.
 */
public class S2CSeaState {

    /** The capture's wave state; {@link #NONE} when no capture is running. */
    public record Capture(int wave, int waves, boolean fighting, int left, int total, long startedAt, float health) {
        /**
         * Stands for no capture: waves is 3 and every other component is zero or false, so the
         * client sees wave 0 of 3, not fighting.
         */
        public static final Capture NONE = new Capture(0, 3, false, 0, 0, 0, 0f);
    }


    public final int[] states;
    public final long[] untils;
    public final long serverNow;
    public final long nextAt;
    public final BlockPos cache;        // null when absent
    // Read from OpenSea.radius() and PvpRules.safeRadius() when the packet is built.
    public final double radius;
    public final double safeRadius;
    public final int[] harbourIndex;     // PvpRules.Harbour indices
    public final String[] harbourName;   // their names, aligned with harbourIndex
    public final String capturer;
    public final float captureProgress;
    public final long captureEndsAt;
    public final Capture capture;

    public S2CSeaState(int[] states, long[] untils, long serverNow, long nextAt, BlockPos cache,
                       List<PvpRules.Harbour> far, String capturer,
                       float captureProgress, long captureEndsAt, Capture capture) {
        this.capture = capture;
        this.capturer = capturer;
        this.captureProgress = captureProgress;
        this.captureEndsAt = captureEndsAt;
        this.radius = OpenSea.radius();
        this.safeRadius = PvpRules.safeRadius();
        // Both arrays get the list's length, which keeps index i and name i paired; an empty list
        // gives zero-length arrays, and encode then writes a count of 0.
        this.harbourIndex = new int[far.size()];
        this.harbourName = new String[far.size()];
        for (int i = 0; i < far.size(); i++) {
            this.harbourIndex[i] = far.get(i).index();
            this.harbourName[i] = far.get(i).name();
        }
        this.states = states;
        this.untils = untils;
        this.serverNow = serverNow;
        this.nextAt = nextAt;
        this.cache = cache;
    }

    /**
     * Reads must follow the exact order of encode; a single read out of step shifts every later
     * field.
     */
    public S2CSeaState(FriendlyByteBuf buf) {
        this.states = buf.m_130100_();
        this.untils = buf.m_178381_();
        this.serverNow = buf.readLong();
        this.nextAt = buf.readLong();
        // The presence flag comes first; false leaves cache null and no position is read, matching
        // encode, which writes the position only when cache is set.
        this.cache = buf.readBoolean() ? buf.m_130135_() : null;
        this.radius = buf.readDouble();
        this.safeRadius = buf.readDouble();
        int nHarbours = buf.m_130242_();
        this.harbourIndex = new int[nHarbours];
        this.harbourName = new String[nHarbours];
        for (int i = 0; i < nHarbours; i++) {
            this.harbourIndex[i] = buf.m_130242_();
            // The limit of 32 here, and 64 for capturer, match the limits encode writes with;
            // change both sides together.
            this.harbourName[i] = buf.m_130136_(32);
        }
        this.capturer = buf.m_130136_(64);
        this.captureProgress = buf.readFloat();
        this.captureEndsAt = buf.readLong();
        // Java evaluates these arguments left to right, so the seven reads run in the record's
        // component order, which is the order encode writes them in; reordering Capture's
        // components would shift values between fields.
        this.capture = new Capture(buf.m_130242_(), buf.m_130242_(), buf.readBoolean(), buf.m_130242_(), buf.m_130242_(), buf.readLong(), buf.readFloat());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130089_(states);
        buf.m_130091_(untils);
        buf.writeLong(serverNow);
        buf.writeLong(nextAt);
        buf.writeBoolean(cache != null);
        if (cache != null) buf.m_130064_(cache);
        buf.writeDouble(radius);
        buf.writeDouble(safeRadius);
        buf.m_130130_(harbourIndex.length);
        for (int i = 0; i < harbourIndex.length; i++) {
            buf.m_130130_(harbourIndex[i]);
            buf.m_130072_(harbourName[i], 32);
        }
        buf.m_130072_(capturer, 64);
        buf.writeFloat(captureProgress);
        buf.writeLong(captureEndsAt);
        buf.m_130130_(capture.wave()); buf.m_130130_(capture.waves());
        buf.writeBoolean(capture.fighting()); buf.m_130130_(capture.left()); buf.m_130130_(capture.total()); buf.writeLong(capture.startedAt()); buf.writeFloat(capture.health());
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientSea.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
