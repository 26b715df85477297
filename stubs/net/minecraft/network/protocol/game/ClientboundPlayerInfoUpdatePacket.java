// Stand-in for the host: net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket.
package net.minecraft.network.protocol.game;

public class ClientboundPlayerInfoUpdatePacket {
}
