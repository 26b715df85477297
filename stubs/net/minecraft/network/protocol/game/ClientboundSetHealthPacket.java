// Stand-in for the host: net.minecraft.network.protocol.game.ClientboundSetHealthPacket, health, food and saturation.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetHealthPacket implements Packet<ClientGamePacketListener> {
    private final float health;
    private final int food;
    private final float saturation;

    public ClientboundSetHealthPacket(float health, int food, float saturation) {
        this.health = health;
        this.food = food;
        this.saturation = saturation;
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) { listener.handleSetHealth(this); }
}
