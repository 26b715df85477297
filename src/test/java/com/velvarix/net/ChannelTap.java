package com.velvarix.net;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import com.velvarix.TestServer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Reads the messages FCNetwork registered on its channel (the stand-in's SimpleChannel keeps them
 * private), delivers server-bound ones from a player the way the channel does for its in-process
 * client, and records the client-bound messages the channel decodes while a test looks.
 */
final class ChannelTap {

    /** One registered message: what the channel holds for it. */
    record Entry(Class<?> type, int index, NetworkDirection direction, BiConsumer<Object, FriendlyByteBuf> encoder,
                 Function<FriendlyByteBuf, Object> decoder, BiConsumer<Object, Supplier<NetworkEvent.Context>> consumer) {
    }

    private static final List<Object> SEEN = new ArrayList<>();
    private static final List<Object> HANDLED = new ArrayList<>();
    /**
     * looking and both lists are guarded by the SEEN monitor; entries is built once under the
     * class lock.
     */
    private static boolean looking;
    private static List<Entry> entries;

    private ChannelTap() {
    }

    /** The registered messages by id, with their decoders and consumers tapped. */
    static synchronized List<Entry> entries() {
        // Built only once: tapping again would wrap the tapped handlers and record every message
        // twice.
        if (entries != null) return entries;
        // Starting the server registers the messages, so both maps are filled before they are
        // read.
        TestServer.server();
        try {
            Map<Object, Object> byClass = field("byClass");
            Map<Object, Object> byIndex = field("byIndex");
            List<Entry> out = new ArrayList<>();
            Constructor<?> make = null;
            for (Map.Entry<Object, Object> e : byIndex.entrySet()) {
                Object h = e.getValue();
                // Each handler is a record; indices 0 to 5 below take its components in the order
                // type, index, direction, encoder, decoder, consumer, as in Entry.
                RecordComponent[] rc = h.getClass().getRecordComponents();
                Object[] parts = new Object[rc.length];
                for (int i = 0; i < rc.length; i++) {
                    Method m = rc[i].getAccessor();
                    m.setAccessible(true);
                    parts[i] = m.invoke(h);
                }
                @SuppressWarnings("unchecked")
                Function<FriendlyByteBuf, Object> decoder = (Function<FriendlyByteBuf, Object>) parts[4];
                @SuppressWarnings("unchecked")
                BiConsumer<Object, Supplier<NetworkEvent.Context>> consumer = (BiConsumer<Object, Supplier<NetworkEvent.Context>>) parts[5];
                // Every decoded message passes through record, which keeps it only while a watch
                // runs.
                parts[4] = (Function<FriendlyByteBuf, Object>) buf -> record(SEEN, decoder.apply(buf));
                parts[5] = (BiConsumer<Object, Supplier<NetworkEvent.Context>>) (msg, ctx) -> {
                    record(HANDLED, msg);
                    consumer.accept(msg, ctx);
                };
                // All handlers share one record class, so the first one's constructor serves for
                // all.
                if (make == null) {
                    make = h.getClass().getDeclaredConstructors()[0];
                    make.setAccessible(true);
                }
                Object tapped = make.newInstance(parts);
                // Both maps point at the tapped handler, so lookups by id and by class both reach
                // the taps.
                byIndex.put(e.getKey(), tapped);
                byClass.put(parts[0], tapped);
                @SuppressWarnings("unchecked")
                BiConsumer<Object, FriendlyByteBuf> encoder = (BiConsumer<Object, FriendlyByteBuf>) parts[3];
                // Entry keeps the untapped decoder and consumer, so tests calling them directly
                // record nothing.
                out.add(new Entry((Class<?>) parts[0], (Integer) parts[1], (NetworkDirection) parts[2], encoder, decoder, consumer));
            }
            // The map gives no order by id; tests rely on position i holding id i.
            out.sort(Comparator.comparingInt(Entry::index));
            entries = List.copyOf(out);
            return entries;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object record(List<Object> into, Object msg) {
        synchronized (SEEN) {
            if (looking) into.add(msg);
        }
        return msg;
    }

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> field(String name) throws ReflectiveOperationException {
        var f = SimpleChannel.class.getDeclaredField(name);
        f.setAccessible(true);
        return (Map<Object, Object>) f.get(FCNetwork.CHANNEL);
    }

    /** Sends a server-bound message from the player as the channel does for its client: encoded, decoded and handled with the player as sender. */
    static void fromClient(ServerPlayer player, Object message) {
        entries();
        try {
            // deliver is private; invoking it runs the channel's own encode, decode and handle
            // path with the player as sender.
            Method deliver = SimpleChannel.class.getDeclaredMethod("deliver", Object.class, NetworkDirection.class, ServerPlayer.class);
            deliver.setAccessible(true);
            deliver.invoke(FCNetwork.CHANNEL, message, NetworkDirection.PLAY_TO_SERVER, player);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What happened on the channel while the action ran. */
    record Seen(List<Object> decoded, List<Object> handled) {
        <T> List<T> of(Class<T> type) {
            return decoded.stream().filter(type::isInstance).map(type::cast).toList();
        }
    }

    /** Whether a message of the type was decoded so far in the running watch. */
    static boolean seenYet(Class<?> type) {
        synchronized (SEEN) {
            return SEEN.stream().anyMatch(type::isInstance);
        }
    }

    /** Runs the action and returns the messages the channel decoded (and handed to a consumer) meanwhile. */
    static Seen watch(Runnable action) {
        entries();
        synchronized (SEEN) {
            // Clearing and switching on in one step keeps messages from an earlier watch out.
            SEEN.clear();
            HANDLED.clear();
            looking = true;
        }
        try {
            action.run();
        } finally {
            synchronized (SEEN) {
                // Recording stops even when the action throws.
                looking = false;
            }
        }
        synchronized (SEEN) {
            return new Seen(List.copyOf(SEEN), List.copyOf(HANDLED));
        }
    }

    /** Logs out the players of these tests (names starting with net): the server's slots are shared by all tests. */
    static void leave() {
        // Copied first because disconnecting removes players from the live list during the loop.
        for (ServerPlayer p : List.copyOf(TestServer.server().m_6846_().m_11314_())) {
            if (p.m_36316_().getName().startsWith("net")) p.f_8906_.m_9942_(Component.m_237113_("test over"));
        }
    }
}
