/*
 * Humanoid model that runs the default animation, then lets PuppetPose overwrite the parts with
 * the puppet's pose, and adds the arm's bend when moving the pose stack to a hand.
 */
package com.velvarix.client.anim;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** A HumanoidModel whose parts are posed by the entity's puppet after the default animation. */
@OnlyIn(Dist.CLIENT)
public class PuppetModel<T extends LivingEntity> extends HumanoidModel<T> {
    public PuppetModel(ModelPart root) { super(root); }

    @Override
    public void m_6973_(T e, float ws, float wa, float t, float yh, float xr) {
        // Runs first so the puppet's pose lands on top; the other order would lose it.
        super.m_6973_(e, ws, wa, t, yh, xr);
        // Poses only the entity that PuppetPose.rotations last sampled; any other gets its bends
        // cleared.
        PuppetPose.parts(this, e);
    }

    @Override
    public void m_6002_(HumanoidArm arm, PoseStack ps) {
        super.m_6002_(arm, ps);
        // Uses the arm part for that side, so the hand follows its bend.
        Bends.hand((arm == HumanoidArm.RIGHT ? this.f_102811_ : this.f_102812_), ps);
    }
}
