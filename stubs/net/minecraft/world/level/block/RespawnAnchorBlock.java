// Stand-in for the host: net.minecraft.world.level.block.RespawnAnchorBlock, a respawn anchor.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class RespawnAnchorBlock extends Block {
    public RespawnAnchorBlock(BlockBehaviour.Properties properties) { super(properties); }
}
