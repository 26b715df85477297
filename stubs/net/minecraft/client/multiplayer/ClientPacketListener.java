// Stand-in for the host: the client side of the connection to the in-process server (players, chat, commands).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.ClientStart;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundClearTitlesPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Unlike Minecraft's listener, whose player map starts empty and changes only through player info
 * packets, this one copies the in-process server's player list straight into the map: once from
 * the constructor and again on each m_104894_ call. Entries are keyed by UUID, keep the server's
 * order and reuse their PlayerInfo object across refreshes. Players no longer on the server are
 * dropped.
 */
public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final MinecraftServer server;
    private final GameProfile localGameProfile;
    private final ServerData serverData;
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    private CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();

    public ClientPacketListener(Minecraft minecraft, Connection connection, MinecraftServer server, GameProfile profile, ServerData serverData) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.server = server;
        this.localGameProfile = profile;
        this.serverData = serverData;
        m_104894_();
    }

    public Connection m_104910_() { return connection; }
    public ServerData m_105146_() { return serverData; }

    /** Brings the tab list up to date with the server's player list (the server sends this as player info updates). */
    public void m_104894_() {
        Map<UUID, PlayerInfo> seen = new LinkedHashMap<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            UUID id = player.m_20148_();
            PlayerInfo info = playerInfoMap.get(id);
            if (info == null) info = new PlayerInfo(player.m_36316_(), false);
            info.m_105317_(player.f_8941_.m_9290_());
            info.m_105313_(player.f_8943_);
            seen.put(id, info);
        }
        playerInfoMap.clear();
        playerInfoMap.putAll(seen);
    }

    public Collection<PlayerInfo> m_105142_() { return List.copyOf(playerInfoMap.values()); }
    public Collection<PlayerInfo> m_246170_() { return m_105142_(); }
    public PlayerInfo m_104949_(UUID id) { return playerInfoMap.get(id); }

    public PlayerInfo m_104938_(String name) {
        for (PlayerInfo info : playerInfoMap.values())
            if (info.m_105312_().getName().equals(name)) return info;
        return null;
    }

    /** A system message from the server: posts ClientChatReceivedEvent.System, then shows it unless cancelled. */
    public void receiveSystemMessage(Component message, boolean overlay) {
        ClientChatReceivedEvent.System event = new ClientChatReceivedEvent.System(message, overlay);
        if (MinecraftForge.EVENT_BUS.post(event) || event.getMessage() == null) return;
        if (overlay) minecraft.f_91065_.m_93063_(event.getMessage(), false);
        else minecraft.f_91065_.m_93076_().m_93785_(event.getMessage());
    }

    /** Sends a chat line to the server, which runs it as this player's chat. */
    public void m_246175_(String message) {
        ClientStart.sendToServer(this, message);
    }

    /** Runs a command (without the slash): the client's own commands first, else the server runs it as this player. */
    public void m_246623_(String command) {
        if (ClientStart.runClientCommand(this, command)) return;
        ClientStart.sendToServer(this, "/" + command);
    }

    @Override public void handleSetTitleText(ClientboundSetTitleTextPacket packet) { minecraft.f_91065_.m_168711_(packet.text()); }
    @Override public void handleSetSubtitleText(ClientboundSetSubtitleTextPacket packet) { minecraft.f_91065_.m_168713_(packet.text()); }
    @Override public void handleClearTitles(ClientboundClearTitlesPacket packet) { minecraft.f_91065_.m_93006_(); }

    public CommandDispatcher<CommandSourceStack> clientCommands() { return clientCommands; }
    public void setClientCommands(CommandDispatcher<CommandSourceStack> dispatcher) { this.clientCommands = dispatcher; }
}
