// Stand-in for the host: net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket, players removed from the tab list.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;
import net.minecraft.network.protocol.Packet;

public class ClientboundPlayerInfoRemovePacket implements Packet<ClientGamePacketListener> {
    private final List<UUID> profileIds;

    public ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) {
        this.profileIds = profileIds;
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) { listener.handlePlayerInfoRemove(this); }
}
