// Stand-in for the host: the server that is running, if any.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Set by the server as it starts, cleared when it has stopped. */
    public static void setCurrentServer(MinecraftServer server) {
        // Forge has no public setter.
        currentServer = server;
    }
}
