// Stand-in for the host: net.minecraft.world.level.block.EnderChestBlock.
package net.minecraft.world.level.block;

public class EnderChestBlock {
}
