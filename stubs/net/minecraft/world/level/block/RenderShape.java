// Stand-in for the host: net.minecraft.world.level.block.RenderShape.
package net.minecraft.world.level.block;

public class RenderShape {
}
