// Stand-in for the host: net.minecraftforge.event.TickEvent.
package net.minecraftforge.event;

public class TickEvent {
}
