// Stand-in for the host: net.minecraft.network.PacketListener, what handles the packets of a connection.
package net.minecraft.network;

public interface PacketListener {
}
