// Stand-in for the host: a message channel; each message is encoded, decoded and handled on the other side in this process.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger("SimpleChannel");

    private record Handler<M>(Class<M> type, int index, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
    }

    private final ResourceLocation name;
    private final boolean accepted;
    private final Map<Class<?>, Handler<?>> byClass = new HashMap<>();
    private final Map<Integer, Handler<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name, String version, Predicate<String> clientAcceptedVersions,
                         Predicate<String> serverAcceptedVersions) {
        this.name = name;
        // client and server of this process speak the same version; it must be one both sides accept
        this.accepted = clientAcceptedVersions.test(version) && serverAcceptedVersions.test(version);
        if (!accepted) LOGGER.error("Channel {} refuses its own version {}: its messages are dropped", name, version);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    private synchronized void add(Handler<?> handler) {
        if (handler.index < 0 || handler.index > 255) throw new IllegalArgumentException("Invalid discriminator " + handler.index + " on " + name);
        if (byIndex.containsKey(handler.index)) throw new IllegalArgumentException("Duplicate discriminator " + handler.index + " on " + name);
        byIndex.put(handler.index, handler);
        byClass.put(handler.type, handler);
    }

    /** Sends a client-bound message to the target's players. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        if (target.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
            sendToServer(message);
            return;
        }
        for (ServerPlayer player : target.players()) {
            if (player.f_8906_ == null) continue;
            deliver(message, NetworkDirection.PLAY_TO_CLIENT, player);
        }
    }

    /** Sends a server-bound message from this process's client, with its ServerPlayer as the sender. */
    public <M> void sendToServer(M message) {
        ServerPlayer sender = null;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        UUID client = clientPlayer();
        if (server != null && client != null) sender = server.m_6846_().m_11259_(client);
        // A client joined to a server in another process has no current server here, so its
        // messages are dropped where Forge would send them over the connection.
        if (sender == null) {
            LOGGER.debug("Dropped {}: no connection to a server", message.getClass().getSimpleName());
            return;
        }
        deliver(message, NetworkDirection.PLAY_TO_SERVER, sender);
    }

    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer player) {
        // Forge checks versions against the remote side when the connection is made; here a
        // refused version silently drops every message.
        if (!accepted) return;
        Handler<?> handler = byClass.get(message.getClass());
        if (handler == null) throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " on channel " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            buf.writeByte(handler.index);
            encode(handler, message, buf);
            receive(buf, direction, player);
        } finally {
            buf.release();
        }
    }

    @SuppressWarnings("unchecked")
    private static <M> void encode(Handler<M> handler, Object message, FriendlyByteBuf buf) {
        handler.encoder.accept((M) message, buf);
    }

    private void receive(FriendlyByteBuf buf, NetworkDirection direction, ServerPlayer player) {
        Handler<?> handler = byIndex.get(buf.readUnsignedByte() & 0xFF);
        if (handler == null) return;
        if (handler.direction != null && handler.direction != direction) {
            LOGGER.error("Received invalid message {} on channel {}: it is {} only", handler.type.getName(), name, handler.direction);
            return;
        }
        handle(handler, buf, direction, player);
    }

    /** Server-bound: handled now, with the player as sender. Client-bound: handled on the client's thread, if this process's client is that player. */
    private static <M> void handle(Handler<M> handler, FriendlyByteBuf buf, NetworkDirection direction, ServerPlayer player) {
        M decoded = handler.decoder.apply(buf);
        // Server-bound consumers run at once on the caller's thread, not on a network thread as in
        // Forge.
        if (direction == NetworkDirection.PLAY_TO_SERVER) {
            NetworkEvent.Context ctx = new NetworkEvent.Context(direction, player);
            handler.consumer.accept(decoded, () -> ctx);
            return;
        }
        // A message for any other player is dropped, while Forge would deliver it to that player's
        // own client.
        if (!player.m_20148_().equals(clientUser())) return;
        NetworkEvent.Context ctx = new NetworkEvent.Context(direction, null);
        // The consumer itself runs on the client thread, where Forge calls it on the network
        // thread.
        Minecraft.m_91087_().m_6937_(() -> handler.consumer.accept(decoded, () -> ctx));
    }

    /** The UUID of this process's client user (its player once joined), or null on a dedicated server. */
    private static UUID clientUser() {
        if (FMLEnvironment.dist != Dist.CLIENT) return null;
        Minecraft mc = Minecraft.m_91087_();
        return mc == null ? null : mc.m_91094_().m_92548_().getId();
    }

    /** The UUID of this process's client player, or null on a dedicated server or before the client joined. */
    private static UUID clientPlayer() {
        if (FMLEnvironment.dist != Dist.CLIENT) return null;
        Minecraft mc = Minecraft.m_91087_();
        return mc == null || mc.f_91074_ == null ? null : mc.f_91074_.m_20148_();
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        private MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler runs on the game thread and the message counts as handled. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (msg, ctx) -> {
                ctx.get().enqueueWork(() -> handler.accept(msg, ctx));
                ctx.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            // Forge keeps the encoder and decoder optional; this stub refuses a message lacking
            // either.
            if (encoder == null || decoder == null || consumer == null) {
                throw new IllegalStateException("Message " + type.getName() + " needs an encoder, a decoder and a consumer");
            }
            channel.add(new Handler<>(type, id, direction, encoder, decoder, consumer));
        }
    }
}
