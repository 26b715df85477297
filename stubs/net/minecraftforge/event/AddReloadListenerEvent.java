// Stand-in for the host: net.minecraftforge.event.AddReloadListenerEvent.
package net.minecraftforge.event;

public class AddReloadListenerEvent {
}
