// Stand-in for the host: net.minecraft.world.level.block.BeaconBlock, a beacon.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BeaconBlock extends Block {
    public BeaconBlock(BlockBehaviour.Properties properties) { super(properties); }
}
