// Stand-in for the host: net.minecraft.world.level.material.Fluids.
package net.minecraft.world.level.material;

public class Fluids {
}
