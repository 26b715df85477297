// Stand-in for the host: net.minecraftforge.client.event.RenderHandEvent.
package net.minecraftforge.client.event;

public class RenderHandEvent {
}
