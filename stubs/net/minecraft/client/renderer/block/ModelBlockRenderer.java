// Stand-in for the host: net.minecraft.client.renderer.block.ModelBlockRenderer, sends a baked model's quads to a buffer.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public class ModelBlockRenderer {
    /** Forge: every face of the model, tinted, at the given light. */
    public void renderModel(PoseStack.Pose pose, VertexConsumer out, BlockState state, BakedModel model,
                            float r, float g, float b, int light, int overlay, ModelData data, RenderType renderType) {
        RandomSource random = RandomSource.m_216327_();
        for (Direction side : Direction.values()) {
            random.m_188584_(42L);
            // Every quad gets r, g, b here; the real renderer tints only quads that have a tint
            // index and draws the rest white.
            for (BakedQuad quad : model.m_213637_(state, side, random)) out.m_85987_(pose, quad, r, g, b, light, overlay);
        }
        random.m_188584_(42L);
        for (BakedQuad quad : model.m_213637_(state, null, random)) out.m_85987_(pose, quad, r, g, b, light, overlay);
    }
}
