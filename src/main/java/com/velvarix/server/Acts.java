package com.velvarix.server;

import com.velvarix.VelvaRix;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CAct;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Named actions on the mod's own channel.
 *
 * <p>Handlers are registered per word; an action that arrives under a word nobody registered
 * goes no further. Actions sent to clients go out as an {@link S2CAct}.
 */
public final class Acts {

    private Acts() {}

    private static final Map<String, BiConsumer<ServerPlayer, CompoundTag>> HANDLERS =
            new ConcurrentHashMap<>();

    public static void on(String kind, BiConsumer<ServerPlayer, CompoundTag> handler) {
        // A second registration under the same word silently replaces the first.
        HANDLERS.put(kind, handler);
    }

    /** Runs the handler registered for the word, if any. */
    public static void handle(ServerPlayer from, String kind, CompoundTag data) {
        BiConsumer<ServerPlayer, CompoundTag> handler = HANDLERS.get(kind);
        // Unknown words are dropped without a log, so stray or old actions cost nothing.
        if (handler == null) return;
        try {
            // Only RuntimeException is caught. Errors still propagate.
            handler.accept(from, data);
        } catch (RuntimeException e) {
            // A failing handler is logged rather than allowed to propagate.
            VelvaRix.LOGGER.warn("[VelvaRix] act {} from {} failed", kind,
                    from.m_36316_().getName(), e);
        }
    }

    public static void send(ServerPlayer to, String kind, CompoundTag data) {
        FCNetwork.toPlayer(to, new S2CAct(kind, data));
    }

    public static void sendAll(MinecraftServer server, String kind, CompoundTag data) {
        FCNetwork.toAll(server, new S2CAct(kind, data));
    }
}
