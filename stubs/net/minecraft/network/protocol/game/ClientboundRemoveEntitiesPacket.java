// Stand-in for the host: net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket.
package net.minecraft.network.protocol.game;

public class ClientboundRemoveEntitiesPacket {
}
