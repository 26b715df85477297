// Stand-in for the host: net.minecraftforge.client.event.ComputeFovModifierEvent.
package net.minecraftforge.client.event;

public class ComputeFovModifierEvent {
}
