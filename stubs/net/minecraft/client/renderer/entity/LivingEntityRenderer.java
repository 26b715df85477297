// Stand-in for the host: net.minecraft.client.renderer.entity.LivingEntityRenderer, poses a living entity's model and runs its layers.
package net.minecraft.client.renderer.entity;

import com.google.common.collect.Lists;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M f_115290_;
    protected final List<RenderLayer<T, M>> f_115291_ = Lists.newArrayList();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    public final boolean m_115326_(RenderLayer<T, M> layer) {
        return f_115291_.add(layer);
    }

    @Override
    public M m_7200_() {
        return f_115290_;
    }

    @Override
    public void m_7392_(T entity, float yaw, float partialTicks, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        f_115290_.f_102608_ = entity.m_21324_(partialTicks);
        // young is never set here, unlike the real renderer, which copies the baby flag into the
        // model and triples the walk position for babies.
        f_115290_.f_102609_ = entity.m_20159_();
        float bodyRot = lerpDegrees(partialTicks, entity.f_20884_, entity.f_20883_);
        float headRot = lerpDegrees(partialTicks, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = headRot - bodyRot;
        float headPitch = entity.m_5686_(partialTicks);
        float bob = m_6930_(entity, partialTicks);
        m_7523_(entity, pose, bob, bodyRot, partialTicks);
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        m_7546_(entity, pose, partialTicks);
        pose.m_252880_(0.0F, -1.501F, 0.0F);
        float walkSpeed = 0.0F;
        float walkPos = 0.0F;
        if (entity.m_6084_()) {
            walkSpeed = Math.min(1.0F, entity.f_267362_.m_267711_(partialTicks));
            walkPos = entity.f_267362_.m_267590_(partialTicks);
        }
        f_115290_.m_6839_(entity, walkPos, walkSpeed, partialTicks);
        f_115290_.m_6973_(entity, walkPos, walkSpeed, bob, netHeadYaw, headPitch);
        boolean visible = !entity.m_20145_();
        // Translucent and glowing are always false here, so an invisible entity gets no body; the
        // real renderer draws it translucent when the local player can still see it and uses an
        // outline type when it glows.
        RenderType type = m_7225_(entity, visible, false, false);
        if (type != null) {
            f_115290_.m_7695_(pose, buffers.m_6299_(type), light, m_115338_(entity, 0.0F), 1.0F, 1.0F, 1.0F, visible ? 1.0F : 0.15F);
        }
        if (!entity.m_5833_()) {
            for (RenderLayer<T, M> layer : f_115291_) {
                layer.m_6494_(pose, buffers, light, entity, walkPos, walkSpeed, partialTicks, bob, netHeadYaw, headPitch);
            }
        }
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTicks, pose, buffers, light);
    }

    private static float lerpDegrees(float t, float from, float to) {
        float d = to - from;
        while (d < -180.0F) d += 360.0F;
        while (d >= 180.0F) d -= 360.0F;
        return from + t * d;
    }

    protected RenderType m_7225_(T entity, boolean visible, boolean translucent, boolean glowing) {
        ResourceLocation texture = m_5478_(entity);
        if (translucent) return RenderType.m_110473_(texture);
        return visible ? f_115290_.m_103119_(texture) : null;
    }

    public static int m_115338_(LivingEntity entity, float whiteness) {
        return OverlayTexture.m_118093_(OverlayTexture.m_118088_(whiteness), entity.f_20916_ > 0 || entity.f_20919_ > 0 ? 3 : 10);
    }

    /**
     * Only body yaw and the death fall are applied here; the real method also handles sleeping,
     * spin attacks, freezing shake and upside-down names.
     */
    protected void m_7523_(T entity, PoseStack pose, float bob, float bodyRot, float partialTicks) {
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyRot));
        if (entity.f_20919_ > 0) {
            float fall = Math.min(1.0F, (float) Math.sqrt((entity.f_20919_ + partialTicks - 1.0F) / 20.0F * 1.6F));
            pose.m_252781_(Axis.f_252403_.m_252977_(fall * m_6441_(entity)));
        }
    }

    protected float m_6441_(T entity) {
        return 90.0F;
    }

    protected float m_6930_(T entity, float partialTicks) {
        return entity.f_19797_ + partialTicks;
    }

    protected void m_7546_(T entity, PoseStack pose, float partialTicks) {
    }

    @Override
    protected boolean m_6512_(T entity) {
        return entity.m_8077_() && !entity.m_20145_();
    }
}
