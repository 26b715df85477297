// Stand-in for the host: net.minecraft.world.level.block.TallSeagrassBlock, tall seagrass.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Not a liquid container here, unlike the game's tall seagrass.
 */
public class TallSeagrassBlock extends DoublePlantBlock {
    public static final EnumProperty<DoubleBlockHalf> f_154740_ = DoublePlantBlock.f_52858_;

    public TallSeagrassBlock(BlockBehaviour.Properties properties) { super(properties); }
}
