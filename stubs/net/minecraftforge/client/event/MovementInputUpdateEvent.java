// Stand-in for the host: net.minecraftforge.client.event.MovementInputUpdateEvent.
package net.minecraftforge.client.event;

public class MovementInputUpdateEvent {
}
