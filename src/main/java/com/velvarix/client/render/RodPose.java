package com.velvarix.client.render;

import com.velvarix.client.FishingHudState;
import com.velvarix.fishing.FishingSession;
import com.velvarix.item.FishingRodItem;
import com.velvarix.item.RodTier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Two-handed arm poses for a humanoid holding a rod, chosen from the rod's
 * animation state and, for the local player, the fishing HUD phase.
 */
@OnlyIn(Dist.CLIENT)
public final class RodPose {

    /** Idle hold with a slow breathing bob. */
    public static final HumanoidModel.ArmPose CARRY = HumanoidModel.ArmPose.create(
            "velvarix_rod_carry", true, RodPose::carry);
    /** Drawing the rod back, driven by how long the item has been in use. */
    public static final HumanoidModel.ArmPose LOAD = HumanoidModel.ArmPose.create(
            "velvarix_rod_load", true, RodPose::load);
    /** In the water, nothing on: rod down, calm bob. */
    public static final HumanoidModel.ArmPose SOAK = HumanoidModel.ArmPose.create(
            "velvarix_rod_soak", true, RodPose::soak);
    /** Reeling a fish in: pumping rod plus the local strike recoil. */
    public static final HumanoidModel.ArmPose FIGHT = HumanoidModel.ArmPose.create(
            "velvarix_rod_fight", true, RodPose::fight);
    /** Casting: windup, snap and settle, plus the local landing recoil. */
    public static final HumanoidModel.ArmPose CAST = HumanoidModel.ArmPose.create(
            "velvarix_rod_cast", true, RodPose::cast);

    /** Waiting with a spinning rod: the off hand turns the reel while the
     *  local player holds the use key. */
    public static final HumanoidModel.ArmPose SPIN = HumanoidModel.ArmPose.create(
            "velvarix_rod_spin", true, RodPose::spin);

    /** Keyed to the rod tier's style rather than the item itself. */
    private static boolean spinningRod(LivingEntity entity) {
        // Checks the main hand only; a rod in the off hand never counts as spinning.
        return entity.m_21205_().m_41720_() instanceof FishingRodItem rod
                && rod.tier().style() == RodTier.Style.SPINNING;
    }

    private RodPose() {}

    public static HumanoidModel.ArmPose of(LivingEntity entity) {
        // Observed before any check so animation state stays current even when an early return
        // fires.
        RodAnimation.observe(entity);
        // Using the item wins over every other state, including an active cast.
        if (entity.m_6117_()) return LOAD;
        // The throw animates for every angler, not only the local one.
        if (RodAnimation.castProgress(entity) > 0f) return CAST;
        // The local landing recoil keeps the cast pose after the throw ends.
        if (isLocal(entity) && RodAnimation.landProgress() > 0f) return CAST;
        // HUD state belongs to the local player only, so other anglers fall through to the plain
        // item pose.
        if (isLocal(entity) && FishingHudState.isActive()) {
            if (FishingHudState.phase() == FishingSession.Phase.REELING) return FIGHT;
            return FishingHudState.phase() == FishingSession.Phase.WAITING && spinningRod(entity)
                    ? SPIN : SOAK;
        }
        return HumanoidModel.ArmPose.ITEM;
    }

    private static boolean isLocal(LivingEntity entity) {
        return entity == Minecraft.m_91087_().f_91074_;
    }

    /**
     * Lead is the arm given, support the other; yaw is mirrored by side so a left-handed grip is
     * the right-handed one reflected. Roll is always zeroed.
     */
    private static void grip(HumanoidModel<?> model, HumanoidArm arm,
                             float lead, float leadOut, float support, float supportOut) {
        boolean right = arm == HumanoidArm.RIGHT;
        ModelPart leadPart = right ? model.f_102811_ : model.f_102812_;
        ModelPart supportPart = right ? model.f_102812_ : model.f_102811_;
        float side = right ? 1f : -1f;
        leadPart.f_104203_ = lead;
        leadPart.f_104204_ = leadOut * side;
        leadPart.f_104205_ = 0f;
        supportPart.f_104203_ = support;
        supportPart.f_104204_ = supportOut * side;
        supportPart.f_104205_ = 0f;
    }

    private static void carry(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm) {
        // Period 2π/0.06 ≈ 105 ticks, amplitude ±0.03 rad.
        float bob = Mth.m_14031_(entity.f_19797_ * 0.06f) * 0.030f;
        grip(model, arm, -1.00f + bob, -0.32f,   // dominant hand on the butt
                         -0.80f + bob * 0.6f,     // support hand, modest trail back
                         1.20f);
    }

    private static void load(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm) {
        // Full draw after 22 ticks of use; later ticks stay at 1.
        float windup = Mth.m_14036_(entity.m_21252_() / 22f, 0f, 1f);
        // Smoothstep 3w²−2w³: w=0.5 gives 0.5, with zero slope at both ends so the draw eases in
        // and out.
        float smooth = windup * windup * (3f - 2f * windup);
        // Spinning rods draw further back than the others.
        float draw = spinningRod(entity) ? 1.70f : 1.25f;
        grip(model, arm,
                -2.24f - smooth * draw, -0.30f - smooth * 0.28f,
                -1.94f - smooth * (spinningRod(entity) ? 1.45f : 1.05f), 1.10f - smooth * 0.45f);
    }

    private static void soak(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm) {
        float bob = Mth.m_14031_(entity.f_19797_ * 0.045f) * 0.05f;
        grip(model, arm, -0.18f + bob, -0.16f, -0.10f + 0.8f * bob, 1.10f);
    }

    private static void spin(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm) {
        // Only the local player's held use key turns the reel; otherwise the
        // arms stay still.
        boolean cranking = isLocal(entity)
                && Minecraft.m_91087_().f_91066_.f_92095_.m_90857_();
        // Angle 0 when idle puts the support hand at a fixed point of its circle (sin 0, cos 1).
        float t = cranking ? entity.f_19797_ * 0.7f : 0f;
        float chatter = cranking ? Mth.m_14031_(entity.f_19797_ * 0.5f) * 0.08f : 0f;
        // The support hand circles around the reel.
        grip(model, arm, -0.42f + chatter, -0.14f,
                         -0.30f + Mth.m_14031_(t) * 0.16f,
                         1.12f + Mth.m_14089_(t) * 0.12f);
    }

    private static void fight(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm) {
        float pump = Mth.m_14031_(entity.f_19797_ * 0.22f);
        float spook = Mth.m_14031_(entity.f_19797_ * 0.9f) * 0.035f;
        // Non-local anglers get land = 0, so only pump and flicker drive their arms.
        float land = RodAnimation.strikeSwing()
                * (isLocal(entity) ? 1f : 0f); // caster-only recoil
        float tw = entity.f_19797_ * 0.45f;
        // Both hands pump together while the support hand also circles the reel.
        grip(model, arm,
                -0.32f + 0.14f * pump + spook - land * 0.4f, -0.12f,
                -0.22f + 0.12f * pump + spook - land * 0.32f + 0.11f * Mth.m_14031_(tw),
                1.15f + 0.09f * Mth.m_14089_(tw));
    }

    private static void cast(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm) {
        float t = RodAnimation.castProgress(entity);
        float land = isLocal(entity) ? RodAnimation.landSwing() : 0f; // caster-only recoil
        float swing;
        // swing = 1 lerps to the rest ends (-0.18, -0.10); a landing recoil then pulls down from
        // there.
        if (t <= 0f) {
            // Not throwing: rest pose, with any landing recoil subtracted below.
            swing = 1f;
        } else if (t < 0.18f) {
            // Windup over t in (0, 0.18): a quarter sine dips swing to -0.12, tipping the rod
            // slightly past full back.
            swing = -0.12f * Mth.m_14031_(t / 0.18f * ((float) Math.PI * 0.5f));
        } else {
            // Snap spans t 0.18 to 0.42; s runs 0 to 1, and the -0.12·(1−s) term starts at -0.12
            // so the windup joins without a jump.
            float s = Mth.m_14036_((t - 0.18f) / 0.24f, 0f, 1f);
            swing = s * s * (3f - 2f * s) - 0.12f * (1f - s);
        }
        // Recoil after the snap, decaying to nothing as the cast completes.
        float recoil = t > 0.42f
                ? Mth.m_14031_((t - 0.42f) * (float) Math.PI * 5f) * (1f - t) * (1f - t) * 0.35f
                : 0f;
        // swing 0 gives -2.94 (rod over the shoulder), swing 1 gives -0.18.
        float jx = Mth.m_14179_(swing, -2.94f, -0.18f) + recoil - land * 0.55f;
        float jy = -0.28f + swing * 0.12f;
        float sx = Mth.m_14179_(swing, -2.49f, -0.10f) + recoil * 0.8f - land * 0.45f;
        float sy = Mth.m_14179_(swing, 0.95f, 1.10f);
        grip(model, arm, jx, jy, sx, sy);
    }
}
