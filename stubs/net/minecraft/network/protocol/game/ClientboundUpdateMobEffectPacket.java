// Stand-in for the host: net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket, an effect on an entity.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffectInstance;

public class ClientboundUpdateMobEffectPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final MobEffectInstance effect;

    public ClientboundUpdateMobEffectPacket(int entityId, MobEffectInstance effect) {
        this.entityId = entityId;
        this.effect = effect;
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) { listener.handleUpdateMobEffect(this); }
}
