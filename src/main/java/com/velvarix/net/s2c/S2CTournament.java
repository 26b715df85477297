/*
 * Carries a snapshot of the tournament board from server to client: whether it is running, seconds
 * left, the leading rows of name and weight, and the viewer's own weight, place and the player
 * count. The server builds it with the field constructor or idle(). encode writes the fields in a
 * fixed order and the buffer constructor reads them back in that same order, so the two must
 * change together. handle passes the decoded packet to ClientTournament on the client.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientTournament;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** The tournament board: how the board stands and where the viewer sits on it. */
public class S2CTournament {

    /**
     * One leader on the board: a name and the weight in kg shown beside it.
     */
    public record Row(String name, float kg) {}

    public final boolean running;
    public final int secondsLeft;
    public final List<Row> top;     // at most three are read back
    public final float ownKg;
    public final int ownPlace;
    public final int players;

    public S2CTournament(boolean running, int secondsLeft, List<Row> top,
                         float ownKg, int ownPlace, int players) {
        this.running = running;
        this.secondsLeft = secondsLeft;
        // Stored as given, so later changes by the caller to this list would show up in what
        // encode writes.
        this.top = top;
        this.ownKg = ownKg;
        this.ownPlace = ownPlace;
        this.players = players;
    }

    /**
     * Board for when no tournament runs: not running, no rows, and every number zero.
     */
    public static S2CTournament idle() {
        return new S2CTournament(false, 0, List.of(), 0f, 0, 0);
    }

    public S2CTournament(FriendlyByteBuf buf) {
        this.running = buf.readBoolean();
        this.secondsLeft = buf.m_130242_();
        // The count read from the buffer is clamped to three, so at most three rows are read here
        // whatever the sender wrote.
        int n = Math.min(3, buf.m_130242_());
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            rows.add(new Row(buf.m_130136_(32), buf.readFloat()));
        }
        // List.copyOf gives an unmodifiable list, so client code cannot change the decoded rows.
        this.top = List.copyOf(rows);
        this.ownKg = buf.readFloat();
        this.ownPlace = buf.m_130242_();
        this.players = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(running);
        buf.m_130130_(secondsLeft);
        buf.m_130130_(top.size());
        for (Row row : top) {
            buf.m_130072_(row.name(), 32);
            buf.writeFloat(row.kg());
        }
        buf.writeFloat(ownKg);
        buf.m_130130_(ownPlace);
        buf.m_130130_(players);
    }

    /**
     * The work is queued on the network context, and DistExecutor runs it only on the client dist,
     * so ClientTournament is never reached on a dedicated server; the packet is marked handled
     * straight away.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientTournament.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
