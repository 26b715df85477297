// Stand-in for the host: net.minecraft.world.level.block.AnvilBlock, an anvil.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * No facing property here, unlike Minecraft's anvil.
 */
public class AnvilBlock extends Block {
    public AnvilBlock(BlockBehaviour.Properties properties) { super(properties); }
}
