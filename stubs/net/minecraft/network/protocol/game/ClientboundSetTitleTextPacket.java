// Stand-in for the host: net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket, the title shown on screen.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetTitleTextPacket implements Packet<ClientGamePacketListener> {
    private final Component text;

    public ClientboundSetTitleTextPacket(Component text) {
        this.text = text;
    }

    public Component text() { return text; }

    @Override
    public void m_5797_(ClientGamePacketListener listener) { listener.handleSetTitleText(this); }
}
