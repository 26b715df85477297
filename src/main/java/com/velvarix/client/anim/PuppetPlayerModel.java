package com.velvarix.client.anim;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A player's body posed by the puppet, over PlayerModel. The skin's overlay
 * parts (hat, jacket, sleeves, trousers) copy the pose of their bones, and
 * Bends.copy mirrors each limb's bend onto its overlay piece.
 */
@OnlyIn(Dist.CLIENT)
public class PuppetPlayerModel<T extends LivingEntity> extends PlayerModel<T> {
    public PuppetPlayerModel(ModelPart root, boolean slim) { super(root, slim); }

    @Override
    public void m_6973_(T e, float ws, float wa, float t, float yh, float xr) {
        super.m_6973_(e, ws, wa, t, yh, xr);
        // The overlays are copied after the puppet pose is applied; copying earlier would leave
        // them on the vanilla pose.
        PuppetPose.parts(this, e);
        // The skin's overlay layers ride along with their bones.
        this.f_102809_.m_104315_(this.f_102808_);
        // Each overlay piece copies its own bone: jacket from the body, sleeves from the arms,
        // trousers from the legs.
        this.f_103378_.m_104315_(this.f_102810_);
        this.f_103374_.m_104315_(this.f_102812_);
        this.f_103375_.m_104315_(this.f_102811_);
        this.f_103376_.m_104315_(this.f_102814_);
        this.f_103377_.m_104315_(this.f_102813_);
        // The overlays bend with their limbs.
        Bends.copy(this.f_102812_, this.f_103374_);
        Bends.copy(this.f_102811_, this.f_103375_);
        Bends.copy(this.f_102814_, this.f_103376_);
        Bends.copy(this.f_102813_, this.f_103377_);
    }

    @Override
    public void m_6002_(HumanoidArm arm, PoseStack ps) {
        super.m_6002_(arm, ps);
        // Same hand bend as PuppetModel, since PlayerModel has a separate override.
        Bends.hand((arm == HumanoidArm.RIGHT ? this.f_102811_ : this.f_102812_), ps);
    }
}
