// Stand-in for the host: net.minecraftforge.client.event.ClientChatEvent.
package net.minecraftforge.client.event;

public class ClientChatEvent {
}
