// Stand-in for the host: net.minecraftforge.server.ServerLifecycleHooks.
package net.minecraftforge.server;

public class ServerLifecycleHooks {
}
