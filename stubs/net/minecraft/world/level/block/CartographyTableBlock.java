// Stand-in for the host: net.minecraft.world.level.block.CartographyTableBlock, a cartography table.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CartographyTableBlock extends Block {
    public CartographyTableBlock(BlockBehaviour.Properties properties) { super(properties); }
}
