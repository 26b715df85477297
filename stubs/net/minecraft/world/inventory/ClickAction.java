// Stand-in for the host: net.minecraft.world.inventory.ClickAction.
package net.minecraft.world.inventory;

public class ClickAction {
}
