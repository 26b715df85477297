// Stand-in for the host: net.minecraft.world.level.block.DoublePlantBlock.
package net.minecraft.world.level.block;

public class DoublePlantBlock {
}
