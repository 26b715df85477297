// Stand-in for the host: net.minecraft.core.BlockPos.
package net.minecraft.core;

public class BlockPos {
}
