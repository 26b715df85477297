// Stand-in for the host: net.minecraft.server.MinecraftServer.
package net.minecraft.server;

public class MinecraftServer {
}
