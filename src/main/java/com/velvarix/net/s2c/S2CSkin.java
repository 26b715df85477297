package com.velvarix.net.s2c;

import com.velvarix.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server tells the client a player's custom skin or cape as PNG bytes, with a hash and an HD flag.
 */
public class S2CSkin {

    /**
     * 512 * 1024 = 524288 bytes, the largest PNG the decoder accepts.
     */
    public static final int MAX_BYTES = 512 * 1024;

    public final UUID player;
    public final String hash;
    public final boolean hd;
    public final byte[] png;
    /** True when the png is a cape rather than a skin; the 4-arg constructor sends false. */
    public final boolean cape;

    public S2CSkin(UUID player, String hash, boolean hd, byte[] png) {
        this(player, hash, hd, png, false);
    }

    public S2CSkin(UUID player, String hash, boolean hd, byte[] png, boolean cape) {
        this.player = player;
        // Null hash and png become empty values so encode never writes null.
        this.hash = hash == null ? "" : hash;
        this.hd = hd;
        this.png = png == null ? new byte[0] : png;
        this.cape = cape;
    }

    public S2CSkin(FriendlyByteBuf buf) {
        this.player = buf.m_130259_();
        // Hashes longer than 64 characters cannot be encoded.
        this.hash = buf.m_130136_(64);
        this.hd = buf.readBoolean();
        this.png = buf.m_130101_(MAX_BYTES);
        // The cape flag follows the PNG bytes, so it is read last.
        this.cape = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(player);
        buf.m_130072_(hash, 64);
        buf.writeBoolean(hd);
        buf.m_130087_(png);
        buf.writeBoolean(cape);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.skinOrCape(this)));
        ctx.get().setPacketHandled(true);
    }
}
