/*
 * Carries one board slot's placement and its titled ranking tables to the client. encode writes
 * the slot as a single byte, then the position and yaw, then a board count and, for each board, a
 * title and a counted list of rows. The buffer constructor reads the same layout back into
 * unmodifiable lists. handle queues ClientSpawnBoards.accept on the client thread.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientSpawnBoards;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Spawn boards for a client, keyed by slot ({@link #TOPS} or {@link #DONORS}), with their position and
 *  rows. The server builds and ships the rows; the client renders. */
public class S2CSpawnBoards {

    public static final int TOPS = 0;
    public static final int DONORS = 1;

    public record Row(int rank, String name, long value, String uuid) {}

    public record Board(String titleKey, List<Row> rows) {}

    public final int slot;
    public final double x, y, z;
    public final float yaw;
    public final List<Board> boards;

    public S2CSpawnBoards(int slot, double x, double y, double z, float yaw, List<Board> boards) {
        this.slot = slot; this.x = x; this.y = y; this.z = z; this.yaw = yaw;
        // List.copyOf rejects a null list or null elements, so every board must be present.
        this.boards = List.copyOf(boards);
    }

    public S2CSpawnBoards(FriendlyByteBuf buf) {
        // The slot goes over the wire as one byte, so only values that fit a signed byte read back
        // unchanged; TOPS and DONORS do.
        this.slot = buf.readByte();
        this.x = buf.readDouble(); this.y = buf.readDouble(); this.z = buf.readDouble();
        this.yaw = buf.readFloat();
        int nb = buf.m_130242_();
        List<Board> bs = new ArrayList<>(nb);
        for (int i = 0; i < nb; i++) {
            String title = buf.m_130136_(96);
            int nr = buf.m_130242_();
            List<Row> rs = new ArrayList<>(nr);
            for (int j = 0; j < nr; j++)
                rs.add(new Row(buf.m_130242_(), buf.m_130136_(32), buf.m_130258_(), buf.m_130136_(40)));
            bs.add(new Board(title, List.copyOf(rs)));
        }
        this.boards = List.copyOf(bs);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(slot);
        buf.writeDouble(x); buf.writeDouble(y); buf.writeDouble(z);
        buf.writeFloat(yaw);
        buf.m_130130_(boards.size());
        for (Board b : boards) {
            buf.m_130072_(b.titleKey(), 96);
            buf.m_130130_(b.rows().size());
            for (Row r : b.rows()) {
                buf.m_130130_(r.rank());
                // A null name goes out as ?, and a longer name is cut to its first 32 characters;
                // for example, a 40-character name sends characters 0 to 31.
                String n = r.name() == null ? "?" : r.name();
                buf.m_130072_(n.length() > 32 ? n.substring(0, 32) : n, 32);
                buf.m_130103_(r.value());
                buf.m_130072_(r.uuid() == null ? "" : r.uuid(), 40);
            }
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientSpawnBoards.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
