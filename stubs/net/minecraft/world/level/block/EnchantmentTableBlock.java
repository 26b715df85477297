// Stand-in for the host: net.minecraft.world.level.block.EnchantmentTableBlock, an enchanting table.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class EnchantmentTableBlock extends Block {
    public EnchantmentTableBlock(BlockBehaviour.Properties properties) { super(properties); }
}
