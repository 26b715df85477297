// Stand-in for the host: net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket, an effect on an entity.
package net.minecraft.network.protocol.game;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.effect.MobEffectInstance;

public class ClientboundUpdateMobEffectPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final MobEffectInstance effect;

    public ClientboundUpdateMobEffectPacket(int entityId, MobEffectInstance effect) {
        this.entityId = entityId;
        this.effect = effect;
    }

    public int entityId() { return entityId; }

    public MobEffectInstance effect() { return effect; }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.m_130079_(effect.m_19555_(new CompoundTag()));
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) { listener.handleUpdateMobEffect(this); }
}
