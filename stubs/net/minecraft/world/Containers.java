// Stand-in for the host: net.minecraft.world.Containers.
package net.minecraft.world;

public class Containers {
}
