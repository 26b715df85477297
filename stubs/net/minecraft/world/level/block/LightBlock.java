// Stand-in for the host: net.minecraft.world.level.block.LightBlock.
package net.minecraft.world.level.block;

public class LightBlock {
}
