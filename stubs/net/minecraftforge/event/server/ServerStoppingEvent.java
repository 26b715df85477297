// Stand-in for the host: net.minecraftforge.event.server.ServerStoppingEvent.
package net.minecraftforge.event.server;

public class ServerStoppingEvent {
}
