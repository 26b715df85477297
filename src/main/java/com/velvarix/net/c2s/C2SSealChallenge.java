package com.velvarix.net.c2s;

import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CSeal;
import com.velvarix.security.Seal;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client → server: a fresh nonce for the server to sign. The answer is {@link S2CSeal} with
 * {@link Seal#sign} over the nonce and the sender's id; without a server key it is empty, and the
 * client refuses it.
 */
public class C2SSealChallenge {

    private final byte[] nonce;

    public C2SSealChallenge(byte[] nonce) {
        this.nonce = nonce;
    }

    public C2SSealChallenge(FriendlyByteBuf buf) {
        // A longer nonce fails the read; a shorter one reaches sign, which refuses it.
        this.nonce = buf.m_130101_(Seal.NONCE_BYTES);
    }

    public void encode(FriendlyByteBuf buf) {
        // Written with no limit; the reading side allows at most Seal.NONCE_BYTES.
        buf.m_130087_(this.nonce);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // The signature covers both the nonce and the sender's id, so it answers for this
            // player only. An empty signature is sent as it is.
            FCNetwork.toPlayer(player, new S2CSeal(Seal.sign(this.nonce, player.m_20148_())));
        });
        ctx.get().setPacketHandled(true);
    }
}
