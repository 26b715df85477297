// Stand-in for the host: net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket.
package net.minecraft.network.protocol.game;

public class ClientboundPlayerInfoRemovePacket {
}
