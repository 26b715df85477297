// Stand-in for the host: net.minecraft.network.protocol.game.ClientboundSetHealthPacket.
package net.minecraft.network.protocol.game;

public class ClientboundSetHealthPacket {
}
