// Stand-in for the host: net.minecraftforge.event.entity.item.ItemTossEvent.
package net.minecraftforge.event.entity.item;

public class ItemTossEvent {
}
