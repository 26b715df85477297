// Stand-in for the host: net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket, players added to the tab list.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ClientboundPlayerInfoUpdatePacket implements Packet<ClientGamePacketListener> {
    private final List<UUID> profileIds;

    public ClientboundPlayerInfoUpdatePacket(List<UUID> profileIds) {
        this.profileIds = profileIds;
    }

    /**
     * Only UUIDs are kept here, while the game also sends the profiles and actions.
     */
    public static ClientboundPlayerInfoUpdatePacket m_247122_(Collection<ServerPlayer> players) {
        return new ClientboundPlayerInfoUpdatePacket(players.stream().map(ServerPlayer::m_20148_).toList());
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) { listener.handlePlayerInfoUpdate(this); }
}
