// Stand-in for the host: net.minecraftforge.client.event.CustomizeGuiOverlayEvent.
package net.minecraftforge.client.event;

public class CustomizeGuiOverlayEvent {
}
