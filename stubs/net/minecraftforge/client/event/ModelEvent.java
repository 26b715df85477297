// Stand-in for the host: net.minecraftforge.client.event.ModelEvent.
package net.minecraftforge.client.event;

public class ModelEvent {
}
