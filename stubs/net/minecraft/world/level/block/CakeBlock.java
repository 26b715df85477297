// Stand-in for the host: net.minecraft.world.level.block.CakeBlock, a cake.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CakeBlock extends Block {
    public CakeBlock(BlockBehaviour.Properties properties) { super(properties); }
}
