// Stand-in for the host: net.minecraftforge.network.NetworkDirection.
package net.minecraftforge.network;

public class NetworkDirection {
}
