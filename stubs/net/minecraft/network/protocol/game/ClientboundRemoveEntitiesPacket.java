// Stand-in for the host: net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket, entities the client drops.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundRemoveEntitiesPacket implements Packet<ClientGamePacketListener> {
    private final IntList entityIds;

    public ClientboundRemoveEntitiesPacket(IntList entityIds) {
        this.entityIds = entityIds;
    }

    public ClientboundRemoveEntitiesPacket(FriendlyByteBuf buf) {
        this.entityIds = readIds(buf);
    }

    public ClientboundRemoveEntitiesPacket(int... entityIds) { this(new IntArrayList(entityIds)); }

    private static IntList readIds(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        IntList ids = new IntArrayList(n);
        for (int k = 0; k < n; k++) ids.add(buf.m_130242_());
        return ids;
    }

    public IntList entityIds() { return entityIds; }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(entityIds.size()); entityIds.forEach(buf::m_130130_);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) { listener.handleRemoveEntities(this); }
}
