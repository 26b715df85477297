// Stand-in for the host: net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket, selects a hotbar slot.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetCarriedItemPacket implements Packet<ClientGamePacketListener> {
    private final int slot;

    public ClientboundSetCarriedItemPacket(int slot) {
        this.slot = slot;
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) { listener.handleSetCarriedItem(this); }
}
