// Stand-in for the host: net.minecraft.world.level.block.BellBlock, a bell.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * No facing, attachment or powered states, unlike vanilla.
 */
public class BellBlock extends Block {
    public BellBlock(BlockBehaviour.Properties properties) { super(properties); }
}
