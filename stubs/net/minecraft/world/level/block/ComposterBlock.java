// Stand-in for the host: net.minecraft.world.level.block.ComposterBlock, a composter.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ComposterBlock extends Block {
    public ComposterBlock(BlockBehaviour.Properties properties) { super(properties); }
}
