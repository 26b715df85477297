// Stand-in for the host: net.minecraft.world.level.block.DaylightDetectorBlock, a daylight detector.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DaylightDetectorBlock extends Block {
    public DaylightDetectorBlock(BlockBehaviour.Properties properties) { super(properties); }
}
