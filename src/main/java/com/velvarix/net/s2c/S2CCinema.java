/*
 * Carries a cinema command from server to client. The factories build a START or STOP message.
 * encode writes mode, id and origin in that order, and the buffer constructor reads them back in
 * the same order, so the two sides must stay in step. On arrival, handle queues Cinema.accept for
 * the client's main work queue and marks the packet handled.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.cinema.Cinema;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Starts a clip by id at an origin, or stops the running one. A STOP carries an
 * empty id and the zero position.
 */
public class S2CCinema {

    /**
     * Mode values, sent as the first field on the wire; changing them changes what a receiver
     * reads.
     */
    public static final int START = 0;
    public static final int STOP = 1;

    public final int mode;
    public final String id;
    public final BlockPos origin;

    /**
     * Private, so outside code builds messages only through start, stop or the buffer constructor.
     */
    private S2CCinema(int mode, String id, BlockPos origin) {
        this.mode = mode;
        this.id = id;
        this.origin = origin;
    }

    public static S2CCinema start(String id, BlockPos origin) {
        return new S2CCinema(START, id, origin);
    }

    public static S2CCinema stop() {
        return new S2CCinema(STOP, "", BlockPos.f_121853_);
    }

    public S2CCinema(FriendlyByteBuf buf) {
        mode = buf.m_130242_();
        // The 64 limit matches the one encode passes; keep the two limits equal.
        id = buf.m_130136_(64);
        origin = buf.m_130135_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(mode);
        buf.m_130072_(id, 64);
        buf.m_130064_(origin);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The work runs later on the game thread and only on a physical client; on a dedicated
        // server the inner supplier is never invoked.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> Cinema.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
