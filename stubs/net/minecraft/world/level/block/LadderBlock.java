// Stand-in for the host: net.minecraft.world.level.block.LadderBlock.
package net.minecraft.world.level.block;

public class LadderBlock {
}
