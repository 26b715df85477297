// Stand-in for the host: net.minecraft.client.model.AnimationUtils, shared limb poses.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public class AnimationUtils {
    /** Both arms held out in front, swaying with age and lifting on attack. */
    public static void m_102102_(ModelPart leftArm, ModelPart rightArm, boolean aggressive, float attackTime,
                                 float ageInTicks) {
        float swing = (float) Math.sin(attackTime * (float) Math.PI);
        float lift = (float) Math.sin((1.0F - (1.0F - attackTime) * (1.0F - attackTime)) * (float) Math.PI);
        rightArm.f_104205_ = 0.0F;
        leftArm.f_104205_ = 0.0F;
        rightArm.f_104204_ = -(0.1F - swing * 0.6F);
        leftArm.f_104204_ = 0.1F - swing * 0.6F;
        float reach = -(float) Math.PI / (aggressive ? 1.5F : 2.25F);
        rightArm.f_104203_ = reach + swing * 1.2F - lift * 0.4F;
        leftArm.f_104203_ = reach + swing * 1.2F - lift * 0.4F;
        float sway = (float) Math.cos(ageInTicks * 0.09F) * 0.05F + 0.05F;
        float bob = (float) Math.sin(ageInTicks * 0.067F) * 0.05F;
        rightArm.f_104205_ += sway;
        leftArm.f_104205_ -= sway;
        rightArm.f_104203_ += bob;
        leftArm.f_104203_ -= bob;
    }
}
