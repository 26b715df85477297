// Stand-in for the host: net.minecraft.client.multiplayer.resolver.ServerAddress.
package net.minecraft.client.multiplayer.resolver;

public class ServerAddress {
}
