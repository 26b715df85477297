// Stand-in for the host: net.minecraft.world.level.block.HopperBlock, a hopper.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class HopperBlock extends Block {
    public HopperBlock(BlockBehaviour.Properties properties) { super(properties); }
}
