// Stand-in for the host: net.minecraft.world.level.material.FluidState.
package net.minecraft.world.level.material;

public class FluidState {
}
