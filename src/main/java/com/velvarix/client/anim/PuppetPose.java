package com.velvarix.client.anim;

import com.velvarix.anim.Clip;
import com.velvarix.anim.Rig;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Quaternionf;

/**
 * Applies a puppet's sampled pose to a humanoid model: the root offset and
 * rotation on the pose stack (rotations()), then the six parts and the limb
 * bends (parts()), each blended by the puppet's weight.
 */
@OnlyIn(Dist.CLIENT)
public final class PuppetPose {
    private PuppetPose() {}

    private static LivingEntity entity;      // @Nullable: this frame's puppeted entity
    private static float weight;             // the clip's render blend weight
    /**
     * Nine floats per bone; slot 0 is the root, read as three rotations then three offsets.
     */
    private static final float[] POSE = new float[Clip.BONES.length * 9];
    private static final float[] SCRATCH = new float[Clip.BONES.length * 9];
    private static final Rig.Posed POSED = new Rig.Posed();
    private static final float[][] REST = new float[6][3];

    // Per-frame scratch. Used on the render thread only, so static reuse is safe and avoids per-frame allocation.
    private static final float[] EULER = new float[3];
    private static final float[] MAT = new float[9];
    private static final Quaternionf QA = new Quaternionf();
    private static final Quaternionf QB = new Quaternionf();

    /** Samples this frame's pose for the entity and applies the root offset and rotation to the pose stack. */
    public static void rotations(LivingEntity e, PoseStack ps, float bodyYaw, float partial) {
        // Cleared first, so parts() never applies a stale pose from an earlier entity if this one
        // has no puppet or too little weight.
        entity = null;
        Puppet p = Puppet.peek(e);
        if (p == null) return;
        float w = p.sample(POSE, SCRATCH);
        if (w <= .001f) return; // too faint to matter: leave the model alone
        entity = e;
        weight = w;
        if (p.headFree) {
            // Add the entity's live look to the clip's head: yaw relative to
            // the body and pitch, both clamped like a neck.
            float head = Mth.m_14189_(partial, e.f_20886_, e.f_20885_);
            float rel = Mth.m_14036_(Mth.m_14177_(head - bodyYaw), -60, 60);
            float pitch = Mth.m_14036_(Mth.m_14179_(partial, e.f_19860_, e.m_146909_()), -40, 40);
            // Slot 6 holds the head's rotations; the live pitch goes in at 80%, and the yaw
            // relative to the body goes in whole.
            POSE[3 * 6]     += pitch * .8f;
            POSE[3 * 6 + 1] += rel;
        }

        int r = 0;
        // The root's six values are tested for exact zero, so an idle root adds no transform.
        boolean moves = false; for (int i = 0; i < 6; i++) if (POSE[r + i] != 0) moves = true;
        if (!moves) return; // root neither turns nor shifts
        // Euler (rig degrees) → the composite quaternion the Rig builds: ZYX.
        QB.rotationZYX(POSE[r + 2] * 0.017453292F, POSE[r + 1] * 0.017453292F, POSE[r]
                * 0.017453292F);
        // Slerp from identity by the weight blends the root rotation in with the rest of the pose.
        QA.identity().slerp(QB, w);
        float px = -POSE[r + 3] * w, py = -POSE[r + 4] * w, pz = -POSE[r + 5] * w;
        // The flips on x and y take the stack into the rig frame and back out at the end; the
        // translates around the rotation set its pivot, in 1/16 model units.
        ps.m_85841_(-1, -1, 1); // into the rig frame
        ps.m_252880_(0, -1.501f, 0);
        ps.m_252880_(px / 16f, (12 + py) / 16f, pz / 16f);
        ps.m_252781_(new Quaternionf(QA));
        ps.m_252880_(0, -.75f, 0);
        ps.m_252880_(0, 1.501f, 0);
        ps.m_85841_(-1, -1, 1);
    }

    /**
     * After the model's setupAnim: resets the head and body to their initial pose, then, for the
     * puppeted entity, composes the pose on the parts' rest poses and blends it in by the weight
     * along with the limb bends. Any other entity gets its bends cleared.
     */
    public static void parts(HumanoidModel<?> m, LivingEntity e) {
        settle(m);
        // Only the entity sampled this frame in rotations() is posed; any other entity on the same
        // model gets straight limbs.
        if (entity != null && e == entity) {
            rest(m.f_102808_, 0); rest(m.f_102810_, 1); rest(m.f_102811_, 2);
            rest(m.f_102812_, 3); rest(m.f_102813_, 4); rest(m.f_102814_, 5);
            Rig.compose(POSE, REST, POSED);
            float w = weight;
            put(m.f_102808_, 0, w); put(m.f_102810_, 1, w);
            put(m.f_102811_, 2, w); put(m.f_102812_, 3, w);
            put(m.f_102813_, 4, w); put(m.f_102814_, 5, w);
            bend(m.f_102811_, POSED.bendAngle[0] * w, POSED.bendDir[0]);
            bend(m.f_102812_, POSED.bendAngle[1] * w, POSED.bendDir[1]);
            bend(m.f_102813_, POSED.bendAngle[2] * w, POSED.bendDir[2]);
            bend(m.f_102814_, POSED.bendAngle[3] * w, POSED.bendDir[3]);
            // The hat follows the head only after the head has been written.
            m.f_102809_.m_104315_(m.f_102808_);
        } else unbend(m);
    }

    /** Puts the head and body back to their initial x, z and z-rotation, the legs to their initial x, and the hat onto the head. */
    private static void settle(HumanoidModel<?> m) {
        // Head and body position and roll are reset every frame, since the default animation does
        // not restore what the puppet wrote the frame before.
        for (ModelPart p : new ModelPart[] { m.f_102808_, m.f_102810_ }) {
            PartPose r = p.m_233566_();
            p.f_104200_ = r.f_171405_; p.f_104202_ = r.f_171407_; p.f_104205_ = r.f_171410_;
        }
        m.f_102813_.f_104200_ = m.f_102813_.m_233566_().f_171405_;
        m.f_102814_.f_104200_ = m.f_102814_.m_233566_().f_171405_;
        m.f_102809_.m_104315_(m.f_102808_);
    }

    /** The initial position of one part. */
    private static void rest(ModelPart part, int slot) {
        PartPose p = part.m_233566_();
        REST[slot][0] = p.f_171405_; REST[slot][1] = p.f_171406_; REST[slot][2] = p.f_171407_;
    }

    /** One part written from the composed pose, blended from its current pose by w. */
    private static void put(ModelPart part, int slot, float w) {
        float[] pivot = POSED.pivot[slot];
        Rig.toEulerZYX(POSED.rot[slot], EULER);
        // At full weight the composed pose is written directly, skipping the quaternion round
        // trip.
        if (w >= .999f) {
            part.f_104200_ = pivot[0]; part.f_104201_ = pivot[1]; part.f_104202_ = pivot[2];
            part.f_104203_ = EULER[0]; part.f_104204_ = EULER[1]; part.f_104205_ = EULER[2];
            return;
        }
        // Positions lerp; rotations slerp in quaternion space, then go back to Euler angles.
        part.f_104200_ = Mth.m_14179_(w, part.f_104200_, pivot[0]);
        part.f_104201_ = Mth.m_14179_(w, part.f_104201_, pivot[1]);
        part.f_104202_ = Mth.m_14179_(w, part.f_104202_, pivot[2]);
        // The part's current angles go through the same ZYX order the rig uses, so both ends of
        // the slerp match.
        QA.rotationZYX(part.f_104205_, part.f_104204_, part.f_104203_);
        QB.rotationZYX(EULER[2], EULER[1], EULER[0]);
        QA.slerp(QB, w);
        rows(QA, MAT);
        Rig.toEulerZYX(MAT, EULER);
        part.f_104203_ = EULER[0]; part.f_104204_ = EULER[1]; part.f_104205_ = EULER[2];
    }

    /** The normalized quaternion's rotation matrix (row-major), as Rig.toEulerZYX reads it. */
    private static void rows(Quaternionf q, float[] m) {
        float x = q.x, y = q.y, z = q.z, w = q.w;
        m[0] = 1 - 2 * (y * y + z * z); m[1] = 2 * (x * y - z * w);     m[2] = 2 * (x * z + y * w);
        m[3] = 2 * (x * y + z * w);     m[4] = 1 - 2 * (x * x + z * z); m[5] = 2 * (y * z - x * w);
        m[6] = 2 * (x * z - y * w);     m[7] = 2 * (y * z + x * w);     m[8] = 1 - 2 * (x * x + y * y);
    }

    private static void unbend(HumanoidModel<?> m) {
        bend(m.f_102811_, 0, 0); bend(m.f_102812_, 0, 0);
        bend(m.f_102813_, 0, 0); bend(m.f_102814_, 0, 0);
    }

    private static void bend(ModelPart part, float angle, float dir) { Bends.set(part, angle, dir); }
}
