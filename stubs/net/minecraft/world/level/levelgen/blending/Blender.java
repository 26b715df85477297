// Stand-in for the host: net.minecraft.world.level.levelgen.blending.Blender.
package net.minecraft.world.level.levelgen.blending;

public class Blender {
}
