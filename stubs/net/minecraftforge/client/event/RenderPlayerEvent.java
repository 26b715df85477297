// Stand-in for the host: net.minecraftforge.client.event.RenderPlayerEvent.
package net.minecraftforge.client.event;

public class RenderPlayerEvent {
}
