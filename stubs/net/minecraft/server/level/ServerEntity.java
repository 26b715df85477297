// Stand-in for the host: net.minecraft.server.level.ServerEntity, sends an entity's packets to the players tracking it.
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;

public class ServerEntity {
    private final Entity entity;

    public ServerEntity(ServerLevel level, Entity entity, int updateInterval, boolean trackDelta, Consumer<Packet<?>> broadcast) {
        this.entity = entity;
    }

    /** Sends the packets that make the entity appear for one player. */
    public void m_289200_(ServerPlayer player, Consumer<Packet<ClientGamePacketListener>> sender) {
        // Only the spawn packet is sent; the game also sends the entity's data and equipment.
        Packet<ClientGamePacketListener> spawn = entity.m_5654_();
        if (spawn != null) sender.accept(spawn);
    }
}
