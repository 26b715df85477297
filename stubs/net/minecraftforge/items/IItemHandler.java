// Stand-in for the host: net.minecraftforge.items.IItemHandler.
package net.minecraftforge.items;

public class IItemHandler {
}
