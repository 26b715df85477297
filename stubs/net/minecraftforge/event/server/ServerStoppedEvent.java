// Stand-in for the host: net.minecraftforge.event.server.ServerStoppedEvent.
package net.minecraftforge.event.server;

public class ServerStoppedEvent {
}
