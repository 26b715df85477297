// Stand-in for the host: net.minecraft.client.renderer.entity.EntityRenderer, the per-type entity drawer (name tag, light, culling).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;
    private final Font font;
    protected float f_114477_;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.m_174022_();
        this.font = context.m_174028_();
    }

    /** Block light in bits 4..7, sky light in bits 20..23, read at the entity's block. */
    public final int m_114505_(T entity, float partialTicks) {
        // The position ignores partialTicks; the real renderer reads light at the entity's
        // interpolated light-probe position.
        BlockPos pos = entity.m_20183_();
        return m_6086_(entity, pos) << 4 | m_114508_(entity, pos) << 20;
    }

    protected int m_114508_(T entity, BlockPos pos) {
        return entity.m_9236_().m_45517_(LightLayer.SKY, pos);
    }

    protected int m_6086_(T entity, BlockPos pos) {
        // Unlike the real renderer, a burning entity does not get full block light here.
        return entity.m_9236_().m_45517_(LightLayer.BLOCK, pos);
    }

    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        return frustum.m_113029_(entity.m_20191_().m_82400_(0.5));
    }

    public Vec3 m_7860_(T entity, float partialTicks) {
        return Vec3.f_82478_;
    }

    public void m_7392_(T entity, float yaw, float partialTicks, PoseStack pose, MultiBufferSource buffers, int light) {
        if (m_6512_(entity)) m_7649_(entity, entity.m_5446_(), pose, buffers, light);
    }

    protected boolean m_6512_(T entity) {
        return entity.m_8077_();
    }

    public abstract ResourceLocation m_5478_(T entity);

    public Font m_114481_() {
        return font;
    }

    protected void m_7649_(T entity, Component name, PoseStack pose, MultiBufferSource buffers, int light) {
        double distance = f_114476_.m_114471_(entity);
        if (distance > 4096.0) return;
        pose.m_85836_();
        pose.m_252880_(0.0F, entity.m_20206_() + 0.5F, 0.0F);
        pose.m_252781_(f_114476_.m_253208_());
        pose.m_85841_(-0.025F, -0.025F, 0.025F);
        float x = -font.m_92852_(name) / 2.0F;
        // The tag is drawn once, see-through with no background; the real renderer adds a
        // background and a second, normal pass when the entity is not sneaking.
        font.m_272077_(name, x, 0.0F, 0x20FFFFFF, false, pose.m_85850_().m_252922_(), buffers,
                Font.DisplayMode.SEE_THROUGH, 0, light);
        pose.m_85849_();
    }
}
