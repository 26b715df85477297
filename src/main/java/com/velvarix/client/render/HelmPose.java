package com.velvarix.client.render;

import com.velvarix.entity.ShipEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Arm pose for a player steering a {@link ShipEntity}: both hands on the
 * wheel, or on the oars of a rowboat.
 */
@OnlyIn(Dist.CLIENT)
public final class HelmPose {

    /**
     * A pose built from the apply method below; the true flag is passed through to the ArmPose
     * factory unchanged.
     */
    public static final HumanoidModel.ArmPose HELM =
            HumanoidModel.ArmPose.create("velvarix_helm", true, HelmPose::apply);

    private HelmPose() {}

    /** Call from the model's {@code setupAnim}. */
    public static void pose(PlayerModel<?> model, Player player) {
        // Only the controlling passenger gets the pose; other riders keep their normal arms.
        if (!(player.m_20202_() instanceof ShipEntity ship)
                || ship.m_146895_() != player) return;
        // Both arms take the helm pose while the player controls the ship.
        model.f_102816_ = HELM;
        model.f_102815_ = HELM;
    }

    private static void apply(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm) {
        // Rowboat: both arms on the oars, stroking harder with more throttle.
        if (entity.m_20202_() instanceof ShipEntity s && s.rowboat()) {
            // The curl saturates at a throttle of 0.78 in either direction. For example, a
            // throttle of 0.39 gives a curl of 0.5.
            float curl = Mth.m_14036_(Math.abs(s.throttle()) / 0.78F, 0.0F, 1.0F);
            float c = Minecraft.m_91087_().m_91296_();
            // Below a curl of 0.05 the stroke is held at zero, so near-idle throttle does not
            // jitter the oars.
            float stroke = curl > 0.05F ? Mth.m_14031_(ShipEntity.rowPhase(s, c)) * curl : 0.0F;
            float pitch = -0.62F - stroke * 0.38F;
            model.f_102811_.f_104203_ = pitch;
            model.f_102812_.f_104203_ = pitch;
            model.f_102811_.f_104204_ = 0.0F;
            model.f_102812_.f_104204_ = 0.0F;
            model.f_102811_.f_104205_ = 0.55F;
            // The two Z rolls are mirrored so that both arms splay outward.
            model.f_102812_.f_104205_ = -0.55F;
            return;
        }
        // Without a ship the roll is 0, so both arms stay symmetric.
        float roll = entity.m_20202_() instanceof ShipEntity s
                ? s.rudder() : 0.0F;
        // Slow idle sway on the wheel.
        float wobble = Mth.m_14031_(entity.f_19797_ * 0.05F) * 0.03F;
        model.f_102811_.f_104203_ = -1.33F + roll * 0.18F + wobble;
        model.f_102811_.f_104204_ = -0.22F;
        model.f_102811_.f_104205_ = 0.0F;
        // The roll and wobble are applied with opposite signs, so one hand rises while the other
        // drops as the wheel turns.
        model.f_102812_.f_104203_ = -1.33F - roll * 0.18F - wobble;
        model.f_102812_.f_104204_ = 0.22F;
        model.f_102812_.f_104205_ = 0.0F;
    }
}
