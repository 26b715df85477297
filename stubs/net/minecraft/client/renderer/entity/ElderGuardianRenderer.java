// Stand-in for the host: net.minecraft.client.renderer.entity.ElderGuardianRenderer, the guardian renderer scaled up.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.monster.Guardian;

public class ElderGuardianRenderer extends GuardianRenderer {
    private static final ResourceLocation GUARDIAN_ELDER_LOCATION = new ResourceLocation("minecraft", "textures/entity/guardian_elder.png");

    public ElderGuardianRenderer(EntityRendererProvider.Context context) {
        super(context, 1.2F, new ModelLayerLocation(new ResourceLocation("minecraft", "elder_guardian"), "main"));
    }

    @Override
    protected void m_7546_(Guardian guardian, PoseStack pose, float partialTicks) {
        pose.m_85841_(2.35F, 2.35F, 2.35F);
    }

    @Override
    public ResourceLocation m_5478_(Guardian guardian) {
        return GUARDIAN_ELDER_LOCATION;
    }
}
