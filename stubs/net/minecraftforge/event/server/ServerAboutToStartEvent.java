// Stand-in for the host: net.minecraftforge.event.server.ServerAboutToStartEvent.
package net.minecraftforge.event.server;

public class ServerAboutToStartEvent {
}
