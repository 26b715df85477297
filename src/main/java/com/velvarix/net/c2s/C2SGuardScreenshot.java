package com.velvarix.net.c2s;

import com.velvarix.guard.FishGuard;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: the JPEG of the game's own frame, the answer to
 * {@link com.velvarix.net.s2c.S2CGuardScreenshot}. {@link FishGuard#onScreenshot} passes on only
 * an answer staff asked for.
 */
public class C2SGuardScreenshot {

    /**
     * Largest picture accepted; the whole packet must stay under the 32767 bytes a server-bound
     * custom payload may carry.
     */
    public static final int MAX_BYTES = 30_000;

    private final byte[] jpeg;

    public C2SGuardScreenshot(byte[] jpeg) {
        this.jpeg = jpeg;
    }

    public C2SGuardScreenshot(FriendlyByteBuf buf) {
        // A length over MAX_BYTES fails the read. encode writes with no limit, so the sender must
        // shrink the picture first.
        this.jpeg = buf.m_130101_(MAX_BYTES);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130087_(this.jpeg);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // The bytes are passed on as received; onScreenshot drops any answer staff did not ask
            // for.
            if (player != null) FishGuard.onScreenshot(player, this.jpeg);
        });
        ctx.get().setPacketHandled(true);
    }
}
