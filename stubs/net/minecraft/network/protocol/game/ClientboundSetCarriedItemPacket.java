// Stand-in for the host: net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket.
package net.minecraft.network.protocol.game;

public class ClientboundSetCarriedItemPacket {
}
