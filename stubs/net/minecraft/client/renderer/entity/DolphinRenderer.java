// Stand-in for the host: net.minecraft.client.renderer.entity.DolphinRenderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.DolphinModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Dolphin;

public class DolphinRenderer extends MobRenderer<Dolphin, DolphinModel<Dolphin>> {
    private static final ResourceLocation DOLPHIN_LOCATION = new ResourceLocation("minecraft", "textures/entity/dolphin.png");

    public DolphinRenderer(EntityRendererProvider.Context context) {
        // Unlike the real renderer, this one adds no layer for the item a dolphin carries.
        super(context, new DolphinModel<>(context.m_174023_(
                new net.minecraft.client.model.geom.ModelLayerLocation(new ResourceLocation("minecraft", "dolphin"), "main"))), 0.7F);
    }

    @Override
    public ResourceLocation m_5478_(Dolphin dolphin) {
        return DOLPHIN_LOCATION;
    }
}
