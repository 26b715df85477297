/*
 * Renders the seat entity as nothing: the render method has an empty body and the visibility check
 * always returns false.
 */
package com.velvarix.client.render;

import com.velvarix.entity.SeatEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Renderer for the invisible seat entity; draws nothing. */
@OnlyIn(Dist.CLIENT)
public class SeatRenderer extends EntityRenderer<SeatEntity> {

    public SeatRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(SeatEntity entity) {
        // Returns a fixed texture location.
        return new ResourceLocation("textures/misc/white.png");
    }

    @Override
    public void m_7392_(SeatEntity entity, float yaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
    }

    @Override
    public boolean m_5523_(SeatEntity entity, Frustum frustum, double x, double y, double z) {
        // Returns false for every seat, whatever the frustum and position are.
        return false;
    }
}
