// Stand-in for the host: net.minecraftforge.client.event.ContainerScreenEvent.
package net.minecraftforge.client.event;

public class ContainerScreenEvent {
}
