// Stand-in for the host: net.minecraft.network.protocol.game.ClientboundSetExperiencePacket.
package net.minecraft.network.protocol.game;

public class ClientboundSetExperiencePacket {
}
