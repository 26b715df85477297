// Stand-in for the host: net.minecraft.world.SimpleContainer.
package net.minecraft.world;

public class SimpleContainer {
}
