// Stand-in for the host: net.minecraft.world.level.block.JukeboxBlock, a jukebox.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class JukeboxBlock extends Block {
    public JukeboxBlock(BlockBehaviour.Properties properties) { super(properties); }
}
