// Stand-in for the host: a player's connection: packets to its client, disconnect, teleport, chat and commands from it.
package net.minecraft.server.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerGamePacketListenerImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger("ServerGamePacketListenerImpl");

    public ServerPlayer f_9743_;
    private final MinecraftServer server;
    private boolean disconnected;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.f_9743_ = player;
    }

    /** send: to this process's client (handled on its thread) when it is this player's, else dropped. */
    @SuppressWarnings("unchecked")
    public void m_9829_(Packet<?> packet) {
        if (disconnected || FMLEnvironment.dist != Dist.CLIENT) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || !mc.m_91094_().m_92548_().getId().equals(f_9743_.m_20148_())) return;
        mc.m_6937_(() -> {
            Object listener = mc.m_91403_();
            if (listener instanceof PacketListener client) ((Packet<PacketListener>) packet).m_5797_(client);
        });
    }

    /** disconnect: the player leaves the server. */
    public void m_9942_(Component reason) {
        if (disconnected) return;
        disconnected = true;
        // The real disconnect also sends the reason to the client and closes the connection; here
        // the client is told nothing.
        LOGGER.info("{} lost connection: {}", f_9743_.m_36316_().getName(), reason.getString());
        f_9743_.m_9230_();
        server.m_6846_().m_11286_(f_9743_);
    }

    /** teleport */
    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        f_9743_.m_19890_(x, y, z, yRot, xRot);
    }

    /** A line the player typed: a /command runs through the server's commands, other text is chat. */
    public void handleChat(String text) {
        if (disconnected) return; // a closed connection brings nothing in
        if (text.startsWith("/")) {
            server.m_129892_().performPrefixedCommand(f_9743_.m_20203_(), text);
            return;
        }
        ServerChatEvent event = new ServerChatEvent(f_9743_, text, Component.m_237113_(text));
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        server.m_6846_().broadcastChatMessage(Component.m_264642_("chat.type.text", "<%s> %s", f_9743_.m_5446_(), event.getMessage()));
    }
}
