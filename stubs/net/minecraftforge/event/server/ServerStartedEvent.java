// Stand-in for the host: net.minecraftforge.event.server.ServerStartedEvent.
package net.minecraftforge.event.server;

public class ServerStartedEvent {
}
