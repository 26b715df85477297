// Stand-in for the host: net.minecraft.world.level.block.Block.
package net.minecraft.world.level.block;

public class Block {
}
