// Stand-in for the host: net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket.
package net.minecraft.network.protocol.game;

public class ClientboundUpdateMobEffectPacket {
}
