// Stand-in for the host: net.minecraft.world.level.block.AbstractCauldronBlock, a cauldron.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class AbstractCauldronBlock extends Block {
    public AbstractCauldronBlock(BlockBehaviour.Properties properties) { super(properties); }
}
