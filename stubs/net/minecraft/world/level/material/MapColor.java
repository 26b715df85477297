// Stand-in for the host: net.minecraft.world.level.material.MapColor.
package net.minecraft.world.level.material;

public class MapColor {
}
