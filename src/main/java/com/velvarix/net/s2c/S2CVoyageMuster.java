/*
 * Sends the voyage muster to the client: an active flag and a list of rows, each a name and a
 * status. encode writes the flag, the row count, then name and status per row. The buffer
 * constructor reads them back in that order, and handle passes the result to VoyageScreen.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.screen.VoyageScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Tells the client who is mustered for a voyage, each with a status, and
 *  whether the muster is active, so the voyage screen can show it live. */
public class S2CVoyageMuster {

    public record Row(String name, int status) {}

    private final boolean active;
    private final List<Row> rows;

    public S2CVoyageMuster(boolean active, List<Row> rows) {
        this.active = active;
        this.rows = rows;
    }

    public S2CVoyageMuster(FriendlyByteBuf b) {
        this.active = b.readBoolean();
        int n = b.m_130242_();
        this.rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // readByte is signed, so a status only comes back unchanged within -128 to 127; 200 is
            // written as its low byte and returns as -56.
            this.rows.add(new Row(b.m_130136_(32), b.readByte()));
        }
    }

    public void encode(FriendlyByteBuf b) {
        b.writeBoolean(active);
        b.m_130130_(rows.size());
        for (Row r : rows) {
            b.m_130072_(r.name(), 32);
            b.writeByte(r.status());
        }
    }

    public boolean active() {
        return active;
    }

    public List<Row> rows() {
        return rows;
    }

    /**
     * Runs VoyageScreen.accept only on the client dist, from the context's work queue.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> VoyageScreen.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
