/*
 * Draws a flat tinted glass pane with a brighter strip over a player's head when the HEAD slot
 * holds a DiveSuitItem. The pose is first set by the model's f_102808_ part. quad then writes each
 * rectangle of the white texture twice, and vertex writes each corner with its colour, light and
 * one shared normal.
 */
package com.velvarix.client.render;

import com.velvarix.item.DiveSuitItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@OnlyIn(Dist.CLIENT)
public class SuitGlassLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * The texture is plain white, so the colour each vertex carries is what shows.
     */
    private static final ResourceLocation WHITE = new ResourceLocation("minecraft", "textures/misc/white.png");
    /**
     * Pane bounds in the part's space: 0.575 wide, from -0.2875 to 0.2875, and 0.575 tall, from
     * -0.5375 to 0.0375.
     */
    private static final float X0 = -0.2875F;
    private static final float X1 = 0.2875F;
    private static final float Y0 = -0.5375F;
    private static final float Y1 = 0.0375F;
    /**
     * The whole pane uses this one depth; the highlight sits at -0.31725, 0.001 further along
     * negative z.
     */
    private static final float Z = -0.31625F;

    public SuitGlassLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick, float age, float yaw, float pitch) {
        if (player.m_20145_() || !(player.m_6844_(EquipmentSlot.HEAD).m_41720_() instanceof DiveSuitItem)) return;
        // Skips drawing when neither f_102808_ nor f_102809_ has its f_104207_ flag set.
        if (!this.m_117386_().f_102808_.f_104207_ && !this.m_117386_().f_102809_.f_104207_) return;
        pose.m_85836_();
        // This call changes the pose, so every coordinate below is relative to the f_102808_ part.
        this.m_117386_().f_102808_.m_104299_(pose);
        VertexConsumer c = buffers.m_6299_(RenderType.m_110473_(WHITE));
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        // The pane tint is 150, 205, 225 at alpha 70 out of 255.
        quad(c, m, n, X0, Y0, X1, Y1, Z, 150, 205, 225, 70, light);
        // brighter highlight strip just in front of the glass
        quad(c, m, n, -0.26749998F, -0.51750004F, 0.16749999F, -0.46750003F, -0.31724998F, 235, 250, 255, 90, light);
        pose.m_85849_();
    }

    // emits both windings so the quad is visible from either side
    private static void quad(VertexConsumer c, Matrix4f m, Matrix3f n, float x0, float y0, float x1, float y1, float z, int r, int g, int b, int a, int light) {
        // The corners run (x0,y0), (x0,y1), (x1,y1), (x1,y0), with UVs of 0 or 1 to match, then
        // the same four in reverse; all eight share one colour and light.
        vertex(c, m, n, x0, y0, z, 0, 0, r, g, b, a, light);
        vertex(c, m, n, x0, y1, z, 0, 1, r, g, b, a, light);
        vertex(c, m, n, x1, y1, z, 1, 1, r, g, b, a, light);
        vertex(c, m, n, x1, y0, z, 1, 0, r, g, b, a, light);
        vertex(c, m, n, x1, y0, z, 1, 0, r, g, b, a, light);
        vertex(c, m, n, x1, y1, z, 1, 1, r, g, b, a, light);
        vertex(c, m, n, x0, y1, z, 0, 1, r, g, b, a, light);
        vertex(c, m, n, x0, y0, z, 0, 0, r, g, b, a, light);
    }

    private static void vertex(VertexConsumer c, Matrix4f m, Matrix3f n, float x, float y, float z, float u, float v, int r, int g, int b, int a, int light) {
        // Position goes through m and the normal (0,0,-1) goes through n, so both windings share
        // one normal. The overlay is always OverlayTexture.f_118083_.
        c.m_252986_(m, x, y, z).m_6122_(r, g, b, a).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(n, 0, 0, -1).m_5752_();
    }
}
