// Stand-in for the host: net.minecraftforge.client.event.RegisterClientCommandsEvent.
package net.minecraftforge.client.event;

public class RegisterClientCommandsEvent {
}
