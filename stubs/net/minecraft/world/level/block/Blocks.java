// Stand-in for the host: net.minecraft.world.level.block.Blocks.
package net.minecraft.world.level.block;

public class Blocks {
}
