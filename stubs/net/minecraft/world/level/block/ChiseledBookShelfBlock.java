// Stand-in for the host: net.minecraft.world.level.block.ChiseledBookShelfBlock, a chiseled bookshelf.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class ChiseledBookShelfBlock extends Block {
    public ChiseledBookShelfBlock(BlockBehaviour.Properties properties) { super(properties); }
}
