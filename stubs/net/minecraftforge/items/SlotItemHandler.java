// Stand-in for the host: net.minecraftforge.items.SlotItemHandler.
package net.minecraftforge.items;

public class SlotItemHandler {
}
