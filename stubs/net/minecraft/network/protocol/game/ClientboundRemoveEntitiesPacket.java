// Stand-in for the host: net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket, entities the client drops.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import net.minecraft.network.protocol.Packet;

public class ClientboundRemoveEntitiesPacket implements Packet<ClientGamePacketListener> {
    private final IntList entityIds;

    public ClientboundRemoveEntitiesPacket(IntList entityIds) {
        this.entityIds = entityIds;
    }

    public ClientboundRemoveEntitiesPacket(int... entityIds) { this(new IntArrayList(entityIds)); }

    @Override
    public void m_5797_(ClientGamePacketListener listener) { listener.handleRemoveEntities(this); }
}
