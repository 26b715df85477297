// Stand-in for the host: net.minecraft.world.level.block.BarrelBlock.
package net.minecraft.world.level.block;

public class BarrelBlock {
}
