// Stand-in for the host: net.minecraft.world.level.levelgen.blending.Blender, old/new terrain blending (none here).
package net.minecraft.world.level.levelgen.blending;

public class Blender {
}
