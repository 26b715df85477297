/*
 * Sends heart updates from server to client in one of three modes, with every field always on the
 * wire. The state, scene and record factories set mode and fill only the fields that mode uses,
 * leaving the rest as an empty id or zeros. encode writes all seven fields in order and the buffer
 * constructor reads them back the same way; ClientHeart then acts on the packet based on mode.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientHeart;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The shard's heart, server to client.
 *
 * {@link #STATE} carries the stage and counters, {@link #SCENE} names a scene
 * with an argument, and {@link #RECORD} names a record.
 */
public class S2CHeart {

    /**
     * Mode values, written as plain ints; both sides must agree on these numbers.
     */
    public static final int STATE = 0;
    public static final int SCENE = 1;
    public static final int RECORD = 2;

    public final int mode;

    public final String id;
    /** Scene argument; zero for the other modes. */
    public final int arg;
    public final int stage;
    public final int records;
    public final int parts;
    public final int scenes;

    private S2CHeart(int mode, String id, int arg, int stage, int records, int parts, int scenes) {
        this.mode = mode;
        this.id = id;
        this.arg = arg;
        this.stage = stage;
        this.records = records;
        this.parts = parts;
        this.scenes = scenes;
    }

    public static S2CHeart state(int stage, int records, int parts, int scenes) {
        // A state packet has no id, so it sends an empty string and a zero argument.
        return new S2CHeart(STATE, "", 0, stage, records, parts, scenes);
    }

    public static S2CHeart scene(String id, int emission) {
        // The emission value is stored in arg; the four counters stay at zero.
        return new S2CHeart(SCENE, id, emission, 0, 0, 0, 0);
    }

    public static S2CHeart record(String id) {
        return new S2CHeart(RECORD, id, 0, 0, 0, 0, 0);
    }

    public S2CHeart(FriendlyByteBuf buf) {
        // All fields are read regardless of mode, because encode always writes all of them.
        this.mode = buf.m_130242_();
        this.id = buf.m_130136_(64);
        this.arg = buf.m_130242_();
        this.stage = buf.m_130242_();
        this.records = buf.m_130242_();
        this.parts = buf.m_130242_();
        this.scenes = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(mode);
        // The id uses a limit of 64, the same as the read.
        buf.m_130072_(id, 64);
        buf.m_130130_(arg);
        buf.m_130130_(stage);
        buf.m_130130_(records);
        buf.m_130130_(parts);
        buf.m_130130_(scenes);
    }

    /**
     * Run on the client's work queue, and only on the client.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientHeart.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
