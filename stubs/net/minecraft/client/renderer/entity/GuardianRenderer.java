// Stand-in for the host: net.minecraft.client.renderer.entity.GuardianRenderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.GuardianModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Guardian;

/**
 * No guardian beam is drawn here, unlike the real renderer, which draws the attack beam toward its
 * target.
 */
public class GuardianRenderer extends MobRenderer<Guardian, GuardianModel> {
    private static final ResourceLocation GUARDIAN_LOCATION = new ResourceLocation("minecraft", "textures/entity/guardian.png");

    protected GuardianRenderer(EntityRendererProvider.Context context, float shadowRadius, ModelLayerLocation layer) {
        super(context, new GuardianModel(context.m_174023_(layer)), shadowRadius);
    }

    @Override
    public ResourceLocation m_5478_(Guardian guardian) {
        return GUARDIAN_LOCATION;
    }
}
