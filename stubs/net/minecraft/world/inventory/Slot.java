// Stand-in for the host: net.minecraft.world.inventory.Slot.
package net.minecraft.world.inventory;

public class Slot {
}
