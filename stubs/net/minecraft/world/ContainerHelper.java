// Stand-in for the host: net.minecraft.world.ContainerHelper.
package net.minecraft.world;

public class ContainerHelper {
}
