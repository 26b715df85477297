// Stand-in for the host: net.minecraft.world.inventory.ContainerData.
package net.minecraft.world.inventory;

public class ContainerData {
}
