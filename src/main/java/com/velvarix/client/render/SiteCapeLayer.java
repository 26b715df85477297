/*
 * Draws a cape for a player whose id has a texture in ClientCapes, as a layer on the player model.
 * Nothing is drawn unless the texture lookup and the player and chest-slot checks pass. It then
 * turns player fields, blended by partialTicks, into three sway angles, rotates the pose and draws
 * with the parent model's m_103411_ using that texture.
 */
package com.velvarix.client.render;

import com.velvarix.client.ClientCapes;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class SiteCapeLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public SiteCapeLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTicks, float age, float yaw, float pitch) {
        // The texture lookup comes first, so a null result ends rendering before any other check.
        ResourceLocation texture = ClientCapes.texture(player.m_20148_());
        if (texture == null || player.m_20145_() || !player.m_36170_(PlayerModelPart.CAPE)) return;
        // A chest-slot item matching Items.f_42741_ also stops the cape from being drawn.
        if (player.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42741_)) return;

        pose.m_85836_();
        pose.m_252880_(0.0F, 0.0F, 0.125F);
        // cape sway follows the lagging cloak position relative to the player
        double dx = Mth.m_14139_(partialTicks, player.f_36102_, player.f_36105_) - Mth.m_14139_(partialTicks, player.f_19854_, player.m_20185_());
        double dy = Mth.m_14139_(partialTicks, player.f_36103_, player.f_36106_) - Mth.m_14139_(partialTicks, player.f_19855_, player.m_20186_());
        double dz = Mth.m_14139_(partialTicks, player.f_36104_, player.f_36075_) - Mth.m_14139_(partialTicks, player.f_19856_, player.m_20189_());
        float body = Mth.m_14189_(partialTicks, player.f_20884_, player.f_20883_);
        // body is in degrees and converted to radians here; cos is negated, so a body of 0 gives
        // sin 0 and cos -1.
        double sin = Mth.m_14031_(body * ((float)Math.PI / 180.0F));
        double cos = -Mth.m_14089_(body * ((float)Math.PI / 180.0F));
        // dy times 10, clamped to -6..32: dy 0.5 gives 5, and dy 5 is capped at 32.
        float lift = Mth.m_14036_((float)dy * 10.0F, -6.0F, 32.0F);
        // swing projects the horizontal offset onto the body direction and side onto its
        // perpendicular, both times 100: a forward offset of 0.8 gives 80, a negative one gives 0,
        // and side stays within ±20.
        float swing = Mth.m_14036_((float)(dx * sin + dz * cos) * 100.0F, 0.0F, 150.0F);
        float side = Mth.m_14036_((float)(dx * cos - dz * sin) * 100.0F, -20.0F, 20.0F);
        float step = Mth.m_14179_(partialTicks, player.f_36099_, player.f_36100_);
        // Adds a sine bob of up to 32 scaled by step; when step is 0 nothing is added.
        lift += Mth.m_14031_(Mth.m_14179_(partialTicks, player.f_19867_, player.f_19787_) * 6.0F) * 32.0F * step;
        if (player.m_6047_()) lift += 25.0F;

        // The three rotations apply in this order and do not commute; with swing 80 and lift 5 the
        // first angle is 6 + 40 + 5 = 51, and side 20 gives 10 and 170 for the other two.
        pose.m_252781_(Axis.f_252529_.m_252977_(6.0F + swing / 2.0F + lift));
        pose.m_252781_(Axis.f_252403_.m_252977_(side / 2.0F));
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - side / 2.0F));
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110446_(texture));
        this.m_117386_().m_103411_(pose, consumer, light, OverlayTexture.f_118083_);
        pose.m_85849_();
    }
}
