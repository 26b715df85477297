// Stand-in for the host: net.minecraftforge.event.CommandEvent.
package net.minecraftforge.event;

public class CommandEvent {
}
