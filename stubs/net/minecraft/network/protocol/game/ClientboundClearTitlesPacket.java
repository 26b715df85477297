// Stand-in for the host: net.minecraft.network.protocol.game.ClientboundClearTitlesPacket.
package net.minecraft.network.protocol.game;

public class ClientboundClearTitlesPacket {
}
