// Stand-in for the host: net.minecraft.world.Container.
package net.minecraft.world;

public interface Container {
}
