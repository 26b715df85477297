// Stand-in for the host: net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket.
package net.minecraft.network.protocol.game;

public class ClientboundLevelChunkWithLightPacket {
}
