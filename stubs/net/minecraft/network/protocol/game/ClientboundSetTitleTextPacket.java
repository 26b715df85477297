// Stand-in for the host: net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket, the title shown on screen.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetTitleTextPacket implements Packet<ClientGamePacketListener> {
    private final Component text;

    public ClientboundSetTitleTextPacket(Component text) {
        this.text = text;
    }

    public ClientboundSetTitleTextPacket(FriendlyByteBuf buf) {
        this.text = buf.m_130238_();
    }

    public Component text() { return text; }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130083_(text);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) { listener.handleSetTitleText(this); }
}
