// Stand-in for the host: net.minecraft.world.level.block.state.pattern.BlockInWorld.
package net.minecraft.world.level.block.state.pattern;

public class BlockInWorld {
}
