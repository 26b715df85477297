// Stand-in for the host: net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket, players removed from the tab list.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundPlayerInfoRemovePacket implements Packet<ClientGamePacketListener> {
    private final List<UUID> profileIds;

    public ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) {
        this.profileIds = profileIds;
    }

    public ClientboundPlayerInfoRemovePacket(FriendlyByteBuf buf) {
        this.profileIds = readIds(buf);
    }

    private static List<UUID> readIds(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        List<UUID> ids = new ArrayList<>(n);
        for (int k = 0; k < n; k++) ids.add(buf.m_130259_());
        return ids;
    }

    public List<UUID> profileIds() { return profileIds; }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(profileIds.size()); profileIds.forEach(buf::m_130077_);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) { listener.handlePlayerInfoRemove(this); }
}
