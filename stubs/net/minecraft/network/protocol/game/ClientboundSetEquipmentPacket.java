// Stand-in for the host: net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket.
package net.minecraft.network.protocol.game;

public class ClientboundSetEquipmentPacket {
}
