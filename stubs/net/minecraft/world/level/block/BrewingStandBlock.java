// Stand-in for the host: net.minecraft.world.level.block.BrewingStandBlock, a brewing stand.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BrewingStandBlock extends Block {
    public BrewingStandBlock(BlockBehaviour.Properties properties) { super(properties); }
}
