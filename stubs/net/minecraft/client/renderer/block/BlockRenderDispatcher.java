// Stand-in for the host: net.minecraft.client.renderer.block.BlockRenderDispatcher, sends a block state's model quads to a buffer.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    private final BlockModelShaper blockModelShaper = new BlockModelShaper();
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public BlockModelShaper m_110907_() {
        return blockModelShaper;
    }

    public ModelBlockRenderer m_110937_() {
        return modelRenderer;
    }

    public void m_110912_(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        renderSingleBlock(state, pose, buffers, light, overlay, ModelData.EMPTY, null);
    }

    public BakedModel m_110910_(BlockState state) {
        return blockModelShaper.m_110893_(state);
    }

    /** Forge: draws a block state on its own, in each of its model's layers (or the one given). */
    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                                  ModelData data, RenderType renderType) {
        // Non-model shapes draw nothing here; the real dispatcher also draws animated entity-block
        // shapes through the item-style renderer.
        if (state.m_60799_() != RenderShape.MODEL) return;
        BakedModel model = m_110910_(state);
        RandomSource random = RandomSource.m_216327_();
        if (renderType != null) {
            quads(model, state, pose, buffers.m_6299_(renderType), random, light, overlay);
            return;
        }
        random.m_188584_(42L);
        for (RenderType type : model.getRenderTypes(state, random, data)) {
            quads(model, state, pose, buffers.m_6299_(type), random, light, overlay);
        }
    }

    /** Forge: draws a placed block state into a chunk-layer buffer. */
    public void renderBatched(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack pose,
                              VertexConsumer out, boolean checkSides, RandomSource random, ModelData data,
                              RenderType renderType) {
        // This ignores the level, position, side culling, model data and render type, and always
        // uses full brightness; the real method uses the level's light, ambient occlusion and face
        // culling.
        quads(m_110910_(state), state, pose, out, random, 0xF000F0, net.minecraft.client.renderer.texture.OverlayTexture.f_118083_);
    }

    /** Fluids have no quads of their own here: nothing is tessellated. */
    public void m_234363_(BlockPos pos, BlockAndTintGetter level, VertexConsumer out, BlockState state, FluidState fluid) {
    }

    private static void quads(BakedModel model, BlockState state, PoseStack pose, VertexConsumer out, RandomSource random,
                              int light, int overlay) {
        for (Direction side : Direction.values()) {
            random.m_188584_(42L);
            for (BakedQuad quad : model.m_213637_(state, side, random)) {
                // Quads are always drawn untinted white here; the real renderer applies block
                // colours to tinted quads.
                out.m_85987_(pose.m_85850_(), quad, 1.0F, 1.0F, 1.0F, light, overlay);
            }
        }
        random.m_188584_(42L);
        for (BakedQuad quad : model.m_213637_(state, null, random)) {
            out.m_85987_(pose.m_85850_(), quad, 1.0F, 1.0F, 1.0F, light, overlay);
        }
    }
}
