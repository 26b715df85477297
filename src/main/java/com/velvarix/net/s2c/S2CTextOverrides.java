/*
 * Sends a map from translation keys to replacement text to the client, where
 * ClientTextOverrides.accept receives it on the main thread. Keys and texts are cut to their
 * limits before writing, then read back under the same limits into an insertion-ordered map.
 */
package com.velvarix.net.s2c;

import com.velvarix.client.ClientTextOverrides;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Text overrides for the client: translation key → the text to show
 * (see {@code ClientTextOverrides}).
 */
public class S2CTextOverrides {

    /** Length limits for a key and its text. */
    private static final int MAX_KEY = 128;
    private static final int MAX_TEXT = 2048;

    public final Map<String, String> words;

    public S2CTextOverrides(Map<String, String> words) {
        this.words = words;
    }

    public S2CTextOverrides(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        // The LinkedHashMap keeps the sender's order. If two keys become the same after cutting,
        // the later text replaces the earlier one and the key keeps its first position.
        Map<String, String> read = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) read.put(buf.m_130136_(MAX_KEY), buf.m_130136_(MAX_TEXT));
        this.words = read;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(words.size());
        words.forEach((k, v) -> {
            // Cutting first means a 200-character key is sent as its first 128 characters, so the
            // write stays within the cap.
            buf.m_130072_(k.length() > MAX_KEY ? k.substring(0, MAX_KEY) : k, MAX_KEY);
            buf.m_130072_(v.length() > MAX_TEXT ? v.substring(0, MAX_TEXT) : v, MAX_TEXT);
        });
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientTextOverrides.accept(this)));
        ctx.get().setPacketHandled(true);
    }
}
