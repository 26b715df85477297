// Stand-in for the host: net.minecraft.world.level.block.DispenserBlock, a dispenser.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DispenserBlock extends Block {
    public DispenserBlock(BlockBehaviour.Properties properties) { super(properties); }
}
