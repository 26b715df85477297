// Stand-in for the host: net.minecraft.world.level.block.TallSeagrassBlock.
package net.minecraft.world.level.block;

public class TallSeagrassBlock {
}
