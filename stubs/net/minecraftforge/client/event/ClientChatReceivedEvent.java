// Stand-in for the host: net.minecraftforge.client.event.ClientChatReceivedEvent.
package net.minecraftforge.client.event;

public class ClientChatReceivedEvent {
}
