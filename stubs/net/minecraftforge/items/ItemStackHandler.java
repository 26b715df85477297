// Stand-in for the host: net.minecraftforge.items.ItemStackHandler.
package net.minecraftforge.items;

public class ItemStackHandler {
}
