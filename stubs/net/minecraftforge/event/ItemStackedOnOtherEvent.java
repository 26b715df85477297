// Stand-in for the host: net.minecraftforge.event.ItemStackedOnOtherEvent.
package net.minecraftforge.event;

public class ItemStackedOnOtherEvent {
}
