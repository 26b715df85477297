// Stand-in for the host: net.minecraft.world.level.block.SmithingTableBlock, a smithing table.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class SmithingTableBlock extends Block {
    public SmithingTableBlock(BlockBehaviour.Properties properties) { super(properties); }
}
