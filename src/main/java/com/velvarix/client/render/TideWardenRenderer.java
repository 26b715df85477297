/*
 * Draws the Tide Warden in one of two ways. When the "hide_behind" rig is loaded and
 * entity.m_20145_() is false, it is drawn through RigDraw with breed skins. Otherwise the regular
 * mob path runs, using TideModels.Warden, the scale hook and a texture that TideSkins recolours
 * from the vanilla warden.
 */
package com.velvarix.client.render;

import com.velvarix.entity.tide.TideWardenEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Renders the Tide Warden from its rig when one is loaded, else from a recoloured warden. */
@OnlyIn(Dist.CLIENT)
public class TideWardenRenderer extends MobRenderer<TideWardenEntity, TideModels.Warden<TideWardenEntity>> {

    private static final ResourceLocation VANILLA =
            new ResourceLocation("textures/entity/warden/warden.png");

    /**
     * The stops are in Palette order: dark, mid, light, glow, shell.
     */
    private static final TideSkins.Palette PALETTE = new TideSkins.Palette(
            0x06131B, 0x1B5566, 0x7FD6D0, 0x8FFFF2, 0xD9F2EC);

    public TideWardenRenderer(EntityRendererProvider.Context context) {
        super(context, new TideModels.Warden<>(context.m_174023_(ModelLayers.f_233548_)), 1.0F);
    }

    @Override
    public void m_7392_(TideWardenEntity entity, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        // prefer the authored rig when it is available and the entity is visible
        Rig rig = Rig.get("hide_behind");
        if (rig != null && !entity.m_20145_()) {
            this.f_114477_ = 1.2F;
            // The rig is sized to the entity's height times 1.1. Returning early skips the super
            // call, so the model, its texture and the scale hook below play no part in this path.
            RigDraw.draw(entity, rig, RigDraw.Clips.STANDARD, entity.m_20206_() * 1.1F,
                    partialTick, pose, buffers, light, -1,
                    BreedSkins.skin("hide_behind", entity.breed()),
                    BreedSkins.glow("hide_behind", entity.breed()));
            return;
        }
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    protected void m_7546_(TideWardenEntity entity, PoseStack pose, float partialTick) {
        // For example, sizeScale 2 gives 0.9 + 0.24 = 1.14. The 1.5 cap is reached at sizeScale 5.
        float scale = Math.min(1.5F, 0.9F + entity.sizeScale() * 0.12F);
        pose.m_85841_(scale, scale, scale);
    }

    @Override
    public boolean m_6512_(TideWardenEntity entity) {
        return false;
    }

    @Override
    public ResourceLocation m_5478_(TideWardenEntity entity) {
        // The "warden" key makes TideSkins build this texture on the first call and cache it. If
        // building fails, the vanilla texture is cached and returned instead.
        return TideSkins.get("warden", VANILLA, PALETTE);
    }
}
