package com.velvarix.client;

import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SAct;
import com.velvarix.net.s2c.S2CAct;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client side of the generic {@link C2SAct}/{@link S2CAct} channel: sends acts to the
 * server and dispatches received acts to the handler registered for their kind.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientActs {
    /**
     * Keyed by act kind; concurrent because registration and dispatch may come from different
     * threads.
     */
    private static final Map<String, Consumer<CompoundTag>> HANDLERS = new ConcurrentHashMap<>();

    private ClientActs() {
    }

    /**
     * Run {@code handler} whenever the server sends acts of {@code kind}. A later
     * registration for the same kind replaces the earlier one.
     */
    public static void on(String kind, Consumer<CompoundTag> handler) {
        HANDLERS.put(kind, handler);
    }

    /** Called by the packet handler for a received act. Unknown kinds are ignored. */
    public static void handle(S2CAct act) {
        Consumer<CompoundTag> handler = HANDLERS.get(act.kind());
        // An act with no registered handler is dropped silently, so a typo in a kind fails
        // quietly.
        if (handler != null) handler.accept(act.data());
    }

    /** Send an act of {@code kind} to the server. */
    public static void send(String kind, CompoundTag data) {
        // The data tag is passed as is; callers should not reuse it after sending.
        FCNetwork.toServer(new C2SAct(kind, data));
    }
}
