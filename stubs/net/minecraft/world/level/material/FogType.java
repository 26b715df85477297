// Stand-in for the host: net.minecraft.world.level.material.FogType.
package net.minecraft.world.level.material;

public class FogType {
}
