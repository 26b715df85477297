// Stand-in for the host: net.minecraftforge.client.event.RenderLivingEvent.
package net.minecraftforge.client.event;

public class RenderLivingEvent {
}
