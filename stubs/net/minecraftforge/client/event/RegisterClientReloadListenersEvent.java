// Stand-in for the host: net.minecraftforge.client.event.RegisterClientReloadListenersEvent.
package net.minecraftforge.client.event;

public class RegisterClientReloadListenersEvent {
}
