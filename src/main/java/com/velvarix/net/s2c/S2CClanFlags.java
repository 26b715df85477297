/*
 * Ships a batch of clan flag images, keyed by clan name, to the client along with a replace flag.
 * Encoding writes the flag, then the entry count, then each name followed by its bytes. The buffer
 * constructor reads them back in that order into a LinkedHashMap, so entries keep the sender's
 * iteration order. handle hands the decoded message to ClientClanFlags.accept on the client's work
 * queue.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientClanFlags;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Clan flag images keyed by clan name, sent in one packet.
 */
public class S2CClanFlags {

    private final Map<String, byte[]> flags;

    /**
     * Passed to ClientClanFlags unchanged; this class attaches no meaning to it.
     */
    private final boolean replace;

    public S2CClanFlags(Map<String, byte[]> flags, boolean replace) {
        this.flags = flags;
        this.replace = replace;
    }

    public S2CClanFlags(FriendlyByteBuf buf) {
        replace = buf.readBoolean();
        int n = buf.m_130242_();
        // The entry count read just before sizes the map; a count of 0 gives an empty map.
        flags = new LinkedHashMap<>(n);
        for (int i = 0; i < n; i++) {
            // The name comes before the bytes, matching the order encode writes each entry.
            flags.put(buf.m_130136_(64), buf.m_130101_(256));
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(replace);
        buf.m_130130_(flags.size());
        flags.forEach((name, png) -> {
            buf.m_130072_(name, 64);
            buf.m_130087_(png);
        });
    }

    public Map<String, byte[]> flags() { return flags; }

    public boolean replace() { return replace; }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> ClientClanFlags.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
