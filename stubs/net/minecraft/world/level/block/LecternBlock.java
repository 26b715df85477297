// Stand-in for the host: net.minecraft.world.level.block.LecternBlock.
package net.minecraft.world.level.block;

public class LecternBlock {
}
