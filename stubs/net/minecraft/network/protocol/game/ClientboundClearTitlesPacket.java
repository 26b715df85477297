// Stand-in for the host: net.minecraft.network.protocol.game.ClientboundClearTitlesPacket, clears (and optionally resets) the titles.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundClearTitlesPacket implements Packet<ClientGamePacketListener> {
    private final boolean resetTimes;

    public ClientboundClearTitlesPacket(boolean resetTimes) {
        this.resetTimes = resetTimes;
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) { listener.handleClearTitles(this); }
}
