// Stand-in for the host: net.minecraft.server.ServerAdvancementManager.
package net.minecraft.server;

public class ServerAdvancementManager {
}
