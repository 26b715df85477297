// Stand-in for the host: net.minecraft.client.renderer.entity.SquidRenderer, draws a squid with its body tilt.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.model.SquidModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Squid;

public class SquidRenderer<T extends Squid> extends MobRenderer<T, SquidModel<T>> {
    private static final ResourceLocation SQUID_LOCATION = new ResourceLocation("minecraft", "textures/entity/squid/squid.png");

    public SquidRenderer(EntityRendererProvider.Context context, SquidModel<T> model) {
        super(context, model, 0.7F);
    }

    @Override
    public ResourceLocation m_5478_(T squid) {
        return SQUID_LOCATION;
    }

    /**
     * Only yaw is applied here; the real squid renderer also tilts by the interpolated body pitch
     * and roll.
     */
    @Override
    protected void m_7523_(T squid, PoseStack pose, float bob, float bodyRot, float partialTicks) {
        pose.m_252880_(0.0F, 0.5F, 0.0F);
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyRot));
        pose.m_252880_(0.0F, -1.2F, 0.0F);
    }
}
