// Stand-in for the host: net.minecraft.world.level.block.RepeaterBlock, a repeater.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class RepeaterBlock extends DiodeBlock {
    public RepeaterBlock(BlockBehaviour.Properties properties) { super(properties); }
}
