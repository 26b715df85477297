// Stand-in for the host: asks a server for its status; only the in-process server can answer here.
package net.minecraft.client.multiplayer;

import java.net.UnknownHostException;
import java.util.List;
import net.minecraft.client.ClientStart;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.server.MinecraftServer;

/**
 * Answers at once from the in-process server, and only for a local address, where Minecraft
 * queries over the network; any other address just gets the cannot-connect status.
 */
public class ServerStatusPinger {
    public void m_105459_(ServerData data, Runnable onChange) throws UnknownHostException {
        ServerAddress address = ServerAddress.m_171864_(data.f_105363_);
        if (address.m_171863_().equals("server.invalid")) throw new UnknownHostException(data.f_105363_);
        MinecraftServer server = ClientStart.server();
        if (server != null && ClientStart.isLocalAddress(address.m_171863_())) {
            var players = server.m_6846_();
            data.f_263840_ = new ServerStatus.Players(players.m_11310_(), players.m_11314_().size(), List.of());
            data.f_105366_ = 0L;
            data.f_105364_ = Component.m_237113_(players.m_11314_().size() + "/" + players.m_11310_());
            onChange.run();
        } else {
            data.f_105365_ = Component.m_237115_("multiplayer.status.cannot_connect");
            data.f_105366_ = -1L;
            data.f_263840_ = null;
        }
    }

    public void m_105453_() {}
    public void m_105465_() {}
}
