// Stand-in for the host: net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket, an entity's visible equipment.
package net.minecraft.network.protocol.game;

import com.mojang.datafixers.util.Pair;
import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class ClientboundSetEquipmentPacket implements Packet<ClientGamePacketListener> {
    private final int entity;
    private final List<Pair<EquipmentSlot, ItemStack>> slots;

    public ClientboundSetEquipmentPacket(int entity, List<Pair<EquipmentSlot, ItemStack>> slots) {
        this.entity = entity;
        this.slots = slots;
    }

    public int entity() { return entity; }

    public List<Pair<EquipmentSlot, ItemStack>> slots() { return slots; }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(entity);
        buf.m_130130_(slots.size()); slots.forEach(p -> { buf.m_130068_(p.getFirst()); buf.m_130055_(p.getSecond()); });
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) { listener.handleSetEquipment(this); }
}
