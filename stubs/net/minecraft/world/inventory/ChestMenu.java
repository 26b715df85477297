// Stand-in for the host: net.minecraft.world.inventory.ChestMenu.
package net.minecraft.world.inventory;

public class ChestMenu {
}
