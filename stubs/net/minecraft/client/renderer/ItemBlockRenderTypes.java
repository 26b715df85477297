// Stand-in for the host: net.minecraft.client.renderer.ItemBlockRenderTypes, which chunk layer a fluid is drawn in.
package net.minecraft.client.renderer;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraft.world.level.material.FluidState;

public class ItemBlockRenderTypes {
    public static RenderType m_109287_(FluidState fluid) {
        return fluid.m_205070_(FluidTags.f_13131_) ? RenderType.m_110466_() : RenderType.m_110451_();
    }

    /** Forge: the chunk layers a block state is drawn in; all blocks here draw solid. */
    public static ChunkRenderTypeSet getRenderLayers(BlockState state) {
        // The game puts glass and leaves in cutout layers.
        return ChunkRenderTypeSet.of(RenderType.m_110451_());
    }
}
