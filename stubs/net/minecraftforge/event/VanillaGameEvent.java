// Stand-in for the host: net.minecraftforge.event.VanillaGameEvent.
package net.minecraftforge.event;

public class VanillaGameEvent {
}
