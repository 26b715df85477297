/*
 * Sends the streams that are live and an open flag to the client, where ClientStreams.accept takes
 * the packet on the main thread. The open flag goes first. Then come the count and each stream's
 * fields in one fixed order, which the reading constructor follows.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientStreams;
import com.velvarix.social.Streams;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** The streams live right now: server → client. */
public class S2CStreams {

    private final List<Streams.Live> live;
    private final boolean open;

    public S2CStreams(List<Streams.Live> live, boolean open) {
        this.live = live;
        this.open = open;
    }

    public S2CStreams(FriendlyByteBuf buf) {
        this.open = buf.readBoolean();
        // The count is taken as sent, with no upper cap.
        int n = buf.m_130242_();
        this.live = new ArrayList<>(n);
        for (int i = 0; i < n; i++)
            live.add(new Streams.Live(buf.m_130136_(32), buf.m_130136_(64), buf.m_130136_(256), buf.m_130136_(128),
                    buf.m_130242_(), buf.readLong(), buf.readBoolean()));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(open);
        buf.m_130130_(live.size());
        for (Streams.Live l : live) {
            // Title and game are cut to their caps before writing, so long text is shortened to
            // fit. Nick and channel are written as they are.
            buf.m_130072_(l.nick(), 32); buf.m_130072_(l.channel(), 64); buf.m_130072_(cut(l.title(), 256), 256);
            buf.m_130072_(cut(l.game(), 128), 128);
            buf.m_130130_(l.viewers());
            buf.writeLong(l.since());
            buf.writeBoolean(l.manual());
        }
    }

    /**
     * Null becomes an empty string, and a 300-character title with max 256 keeps its first 256
     * characters.
     */
    private static String cut(String s, int max) { return s == null ? "" : s.length() > max ? s.substring(0, max) : s; }

    public List<Streams.Live> live() { return live; }
    public boolean open() { return open; }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientStreams.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
