/*
 * Renders a backpack model behind a client player, chosen by the size that ClientBackpacks reports
 * for that player. The model and texture location for each size are made on first use and cached
 * in two static maps that every layer instance shares, so model calls build at most once per size.
 * On each frame the layer skips players that fail either of two checks and players with no size.
 * Otherwise it follows a part of the parent model, moves the pack further out when the chest slot
 * holds an item, and draws the cached model with that size's texture.
 */
package com.velvarix.client.render;

import com.velvarix.VelvaRix;
import com.velvarix.client.ClientBackpacks;
import com.velvarix.item.BackpackItem.Size;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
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

/**
 * Draws the backpack on the player's back.
 */
@OnlyIn(Dist.CLIENT)
public class BackpackLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * Filled lazily by model, with at most one baked part per Size constant.
     */
    private static final Map<Size, ModelPart> MODELS = new EnumMap<>(Size.class);
    /**
     * Each path is built from the size's id, so an id of small becomes
     * textures/entity/backpack/small.png, passed through VelvaRix.id.
     */
    private static final Map<Size, ResourceLocation> TEXTURES = new EnumMap<>(Size.class);

    public BackpackLayer(
            RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    /**
     * Bakes the definition from build on the first request and reuses the part afterwards. A size
     * that the switch in build does not list still gets a part, but it has no cubes.
     */
    private static ModelPart model(Size size) {
        return MODELS.computeIfAbsent(size, s -> build(s).m_171564_());
    }

    private static ResourceLocation texture(Size size) {
        return TEXTURES.computeIfAbsent(size,
                s -> VelvaRix.id("textures/entity/backpack/" + s.id() + ".png"));
    }

    /**
     * Each size is a list of boxes, each with a texture offset, a corner (x, y, z) and extents
     * (width, height, depth) in model pixels. Bag pieces start at z=2 or beyond, while every strap
     * pair reaches to negative z, down to -2 and -3.
     */
    public static LayerDefinition build(Size size) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Most boxes are inflated by 0.01 so they sit just outside the surface they follow. The
        // flap boxes use 0.15 so their faces stay clear of the bag body they overlap.
        CubeDeformation snug = new CubeDeformation(0.01F);
        CubeListBuilder b = CubeListBuilder.m_171558_();

        switch (size) {
            case SMALL -> {
                b.m_171514_(0, 0).m_171488_(-3.0F, 1.0F, 2.0F, 6.0F, 8.0F, 3.0F, snug);        // main bag
                b.m_171514_(0, 11).m_171488_(-3.0F, 0.0F, 2.0F, 6.0F, 2.0F, 4.0F, new CubeDeformation(0.15F));      // top flap, overlaps the body
                b.m_171514_(20, 11).m_171488_(-2.0F, 5.0F, 5.0F, 4.0F, 3.0F, 1.0F, snug);      // pocket
                b.m_171514_(32, 0).m_171488_(-3.0F, -1.0F, -2.0F, 1.0F, 1.0F, 4.0F, snug);     // left strap
                b.m_171514_(32, 0).m_171488_(2.0F, -1.0F, -2.0F, 1.0F, 1.0F, 4.0F, snug);      // right strap
                b.m_171514_(42, 0).m_171488_(-3.0F, 0.0F, -3.0F, 1.0F, 8.0F, 1.0F, snug);      // left strap to belt
                // Right-hand twin of the belt strap above it. It uses the same texture offset, as
                // every strap pair does, so both straps show the same pixels.
                b.m_171514_(42, 0).m_171488_(2.0F, 0.0F, -3.0F, 1.0F, 8.0F, 1.0F, snug);
            }
            case MEDIUM -> {
                b.m_171514_(0, 0).m_171488_(-4.0F, 0.0F, 2.0F, 8.0F, 10.0F, 4.0F, snug);
                b.m_171514_(0, 14).m_171488_(-4.0F, -1.0F, 2.0F, 8.0F, 3.0F, 5.0F, new CubeDeformation(0.15F));
                b.m_171514_(26, 14).m_171488_(-6.0F, 3.0F, 3.0F, 2.0F, 5.0F, 3.0F, snug);
                b.m_171514_(26, 22).m_171488_(4.0F, 3.0F, 3.0F, 2.0F, 5.0F, 3.0F, snug);
                b.m_171514_(26, 0).m_171488_(-3.0F, 5.0F, 6.0F, 6.0F, 4.0F, 1.0F, snug);
                b.m_171514_(44, 0).m_171488_(-3.0F, -1.0F, -2.0F, 1.0F, 1.0F, 4.0F, snug);
                b.m_171514_(44, 0).m_171488_(2.0F, -1.0F, -2.0F, 1.0F, 1.0F, 4.0F, snug);
                b.m_171514_(54, 0).m_171488_(-3.0F, 0.0F, -3.0F, 1.0F, 9.0F, 1.0F, snug);
                b.m_171514_(54, 0).m_171488_(2.0F, 0.0F, -3.0F, 1.0F, 9.0F, 1.0F, snug);
            }
            case LARGE -> {
                b.m_171514_(0, 0).m_171488_(-5.0F, -1.0F, 2.0F, 10.0F, 13.0F, 5.0F, snug);
                b.m_171514_(0, 18).m_171488_(-6.0F, -4.0F, 3.0F, 12.0F, 3.0F, 3.0F, snug);
                b.m_171514_(30, 18).m_171488_(-5.0F, -2.0F, 2.0F, 10.0F, 2.0F, 6.0F, new CubeDeformation(0.15F));
                b.m_171514_(30, 0).m_171488_(-7.0F, 4.0F, 3.0F, 2.0F, 6.0F, 3.0F, snug);
                b.m_171514_(30, 9).m_171488_(5.0F, 4.0F, 3.0F, 2.0F, 6.0F, 3.0F, snug);
                b.m_171514_(0, 26).m_171488_(-4.0F, 6.0F, 7.0F, 8.0F, 5.0F, 1.0F, snug);
                b.m_171514_(40, 0).m_171488_(7.0F, 6.0F, 4.0F, 2.0F, 3.0F, 2.0F, snug);
                b.m_171514_(48, 0).m_171488_(-3.0F, -1.0F, -2.0F, 1.0F, 1.0F, 4.0F, snug);
                b.m_171514_(48, 0).m_171488_(2.0F, -1.0F, -2.0F, 1.0F, 1.0F, 4.0F, snug);
                b.m_171514_(58, 0).m_171488_(-3.0F, 0.0F, -3.0F, 1.0F, 10.0F, 1.0F, snug);
                b.m_171514_(58, 0).m_171488_(2.0F, 0.0F, -3.0F, 1.0F, 10.0F, 1.0F, snug);
            }
        }

        root.m_171599_("pack", b, PartPose.f_171404_);
        // Texture coordinates are scaled against a 64x64 texture for LARGE and 64x32 for every
        // other size.
        return LayerDefinition.m_171565_(mesh, 64, size == Size.LARGE ? 64 : 32);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                        float limbSwing, float limbSwingAmount, float partialTick, float age,
                        float netHeadYaw, float headPitch) {
        // Either player check ends the frame before any backpack lookup happens.
        if (player.m_20145_() || player.m_5833_()) {
            return;
        }
        // A null size is treated as no backpack, and nothing is drawn.
        Size size = ClientBackpacks.of(player);
        if (size == null) {
            return;
        }
        // The pose is saved here and restored after drawing so the offsets below do not reach
        // later layers.
        pose.m_85836_();
        /* Follow the body part so the pack moves with the torso. */
        ((PlayerModel<?>) m_117386_()).f_102810_.m_104299_(pose);
        // Offsets are in model pixels over 16. With any item in the chest slot the pack moves
        // 1.15/16 ≈ 0.072 blocks along z, and without one it moves 0.35/16 ≈ 0.022.
        boolean armoured = !player.m_6844_(EquipmentSlot.CHEST).m_41619_();
        float lift = armoured ? 1.15F / 16.0F : 0.35F / 16.0F;
        pose.m_252880_(0.0F, 0.0F, lift);
        // SMALL alone gets a small shift and a non-uniform enlargement: 15% wider, 10% taller and
        // 20% deeper. These come after the lift, so the lift itself is not scaled.
        if (size == Size.SMALL) {
            pose.m_252880_(0.0F, 0.02F, 0.0F);
            pose.m_85841_(1.15F, 1.10F, 1.20F);
        }
        // The render type is asked for each frame with the size's cached texture location.
        model(size).m_104301_(pose,
                buffers.m_6299_(RenderType.m_110458_(texture(size))),
                light, OverlayTexture.f_118083_);
        pose.m_85849_();
    }
}
