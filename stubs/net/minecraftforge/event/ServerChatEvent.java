// Stand-in for the host: net.minecraftforge.event.ServerChatEvent.
package net.minecraftforge.event;

public class ServerChatEvent {
}
