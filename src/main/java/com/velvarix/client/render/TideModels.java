package com.velvarix.client.render;

import com.velvarix.entity.tide.TidespawnEntity;

import net.minecraft.client.model.AnimationUtils;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.SpiderModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The models behind the tidespawn breeds and the Tide Warden. */
@OnlyIn(Dist.CLIENT)
public final class TideModels {

    /**
     * Holds only nested model classes; never instantiated.
     */
    private TideModels() {}

    /** {@link HumanoidModel} already runs the arm and leg swing. */
    public static final class Lurker extends HumanoidModel<TidespawnEntity> {
        public Lurker(ModelPart root) { super(root); }

        @Override
        public void m_6973_(TidespawnEntity entity, float walk, float walkAmount, float tick,
                            float yaw, float pitch) {
            // The humanoid base pose is applied first so the zombie arms and the raised-arms pose
            // below overwrite its arm angles instead of being overwritten.
            super.m_6973_(entity, walk, walkAmount, tick, yaw, pitch);
            // raised zombie arms while attacking, winding up or moving quickly
            boolean active = entity.flag((byte) 2) || entity.flag((byte) 1)
                    || this.f_102608_ > 0.0F || walkAmount > 0.3F;
            // Attack progress is passed through so the arms still follow the swing while held out.
            AnimationUtils.m_102102_(this.f_102812_, this.f_102811_, active,
                    this.f_102608_, tick);
            // both arms up over the head, head tipped back
            if (entity.flag((byte) 4)) {
                // Runs after the zombie-arm call, so this pose wins over it whenever flag 4 is
                // set.
                this.f_102808_.f_104203_ = -0.7F;
                this.f_102811_.f_104203_ = -2.6F;
                this.f_102812_.f_104203_ = -2.6F;
            }
        }
    }

    /** Spider geometry, unchanged. */
    public static final class Crawler extends SpiderModel<TidespawnEntity> {
        public Crawler(ModelPart root) { super(root); }
    }

    /**
     * A four-legged hulk: striding legs, a neck that rears up and sways while winding up,
     * and a jaw that opens on every attack swing.
     */
    public static final class Brute<T extends LivingEntity> extends HierarchicalModel<T> {
        private final ModelPart root;
        private final ModelPart neck;
        private final ModelPart head;
        private final ModelPart mouth;
        private final ModelPart rightHindLeg;
        private final ModelPart leftHindLeg;
        private final ModelPart rightFrontLeg;
        private final ModelPart leftFrontLeg;

        /**
         * Part names must match the layer's children; a missing name fails here at construction,
         * not at render time.
         */
        public Brute(ModelPart root) {
            this.root = root;
            this.neck = root.m_171324_("neck");
            this.head = this.neck.m_171324_("head");
            this.mouth = this.head.m_171324_("mouth");
            this.rightHindLeg = root.m_171324_("right_hind_leg");
            this.leftHindLeg = root.m_171324_("left_hind_leg");
            this.rightFrontLeg = root.m_171324_("right_front_leg");
            this.leftFrontLeg = root.m_171324_("left_front_leg");
        }

        @Override
        public ModelPart m_142109_() { return this.root; }

        @Override
        public void m_6973_(T entity, float walk, float walkAmount, float tick,
                            float yaw, float pitch) {
            // Yaw and pitch arrive in degrees and parts take radians.
            this.head.f_104203_ = pitch * ((float) Math.PI / 180F);
            this.head.f_104204_ = yaw * ((float) Math.PI / 180F);
            // the classic quadruped stride, each stride-leg swinging against its diagonal
            float stride = 0.4F * walkAmount;
            // Right hind and left front share a phase, the other two are offset by pi, so diagonal
            // pairs move together; at walkAmount 1 each leg swings up to 0.4 radians.
            this.rightHindLeg.f_104203_ = Mth.m_14089_(walk * 0.6662F) * stride;
            this.leftHindLeg.f_104203_ = Mth.m_14089_(walk * 0.6662F + (float) Math.PI) * stride;
            this.rightFrontLeg.f_104203_ =
                    Mth.m_14089_(walk * 0.6662F + (float) Math.PI) * stride;
            this.leftFrontLeg.f_104203_ = Mth.m_14089_(walk * 0.6662F) * stride;
            // winding up rears the neck with a slight bob; charging dips it
            boolean bellowing = entity instanceof TidespawnEntity te
                    && te.flag((byte) 1);
            boolean goring = entity instanceof TidespawnEntity te
                    && te.flag((byte) 2);
            // Winding up wins over charging when both flags are set; with neither the neck returns
            // to level.
            this.neck.f_104203_ = bellowing ? 0.35F + Mth.m_14031_(tick * 0.9F) * 0.05F
                    : goring ? -0.15F : 0.0F;
            // the neck sways sideways while winding up
            this.neck.f_104200_ = 0.0F;
            this.neck.f_104201_ = -7.0F;
            this.neck.f_104202_ = 5.5F;
            if (bellowing) this.neck.f_104200_ = Mth.m_14031_(tick * 1.3F) * 1.5F;
            // Attack progress 0..1 maps through sin(pi*p), so the jaw opens fully at mid-swing
            // (p=0.5 gives 0.9 extra radians) and shuts at both ends.
            float bite = this.f_102608_ > 0.0F
                    ? Mth.m_14031_(this.f_102608_ * (float) Math.PI) : 0.0F;
            // A charging brute holds its jaw wider at rest: 0.12 pi is about 0.38 radians against
            // about 0.06.
            this.mouth.f_104203_ = (float) Math.PI * (goring ? 0.12F : 0.02F) + bite * 0.9F;
        }
    }

    /**
     * A floating dome with a ring of twelve spikes that splay out while calling,
     * a drifting eye and a three-segment tail.
     */
    public static final class Howler<T extends LivingEntity> extends HierarchicalModel<T> {
        private final ModelPart root;
        private final ModelPart head;
        private final ModelPart eye;
        private final ModelPart[] spikes = new ModelPart[12];
        private final float[] baseX = new float[12];
        private final float[] baseY = new float[12];
        private final float[] baseZ = new float[12];
        private final ModelPart[] tail = new ModelPart[3];

        /**
         * The spikes' authored positions are captured once; splaying always scales from these,
         * never from the previous frame's value.
         */
        public Howler(ModelPart root) {
            this.root = root;
            this.head = root.m_171324_("head");
            this.eye = this.head.m_171324_("eye");
            for (int i = 0; i < 12; i++) {
                this.spikes[i] = this.head.m_171324_("spike" + i);
                this.baseX[i] = this.spikes[i].f_104200_;
                this.baseY[i] = this.spikes[i].f_104201_;
                this.baseZ[i] = this.spikes[i].f_104202_;
            }
            this.tail[0] = this.head.m_171324_("tail0");
            this.tail[1] = this.tail[0].m_171324_("tail1");
            this.tail[2] = this.tail[1].m_171324_("tail2");
        }

        @Override
        public ModelPart m_142109_() { return this.root; }

        @Override
        public void m_6973_(T entity, float walk, float walkAmount, float tick,
                            float yaw, float pitch) {
            this.head.f_104204_ = yaw * ((float) Math.PI / 180F);
            this.head.f_104203_ = pitch * ((float) Math.PI / 180F);
            // splay / tuck: the ring swings out while calling and breathes gently otherwise
            boolean summoning = entity instanceof TidespawnEntity te
                    && (te.flag((byte) 4) || te.flag((byte) 1));
            // Calling splays to about 1.15..1.35 of the base distance; at rest it breathes between
            // 0.96 and 1.04.
            float splay =
                    summoning ? 1.25F + Mth.m_14031_(tick * 0.8F) * 0.1F
                            : 1.0F + Mth.m_14089_(tick * 0.15F) * 0.04F;
            for (int i = 0; i < 12; i++) {
                this.spikes[i].f_104200_ = this.baseX[i] * splay;
                // Y scales about 16 rather than 0, so the ring spreads around that height; a spike
                // with base Y 10 at splay 1.25 ends at 8.5.
                this.spikes[i].f_104201_ = 16.0F + (this.baseY[i] - 16.0F) * splay;
                this.spikes[i].f_104202_ = this.baseZ[i] * splay;
            }
            // the eye drifts from side to side
            this.eye.f_104200_ = Mth.m_14031_(tick * 0.07F) * 1.5F;
            // the tail undulates, each segment swinging wider than the last
            float phase = tick * 0.35F + walk * 0.6F;
            // All segments share one phase, so the tail bends as a whole; deeper segments add a
            // larger angle, up to 0.15 pi at the tip.
            this.tail[0].f_104204_ = Mth.m_14031_(phase) * (float) Math.PI * 0.05F;
            this.tail[1].f_104204_ = Mth.m_14031_(phase) * (float) Math.PI * 0.1F;
            this.tail[2].f_104204_ = Mth.m_14031_(phase) * (float) Math.PI * 0.15F;
        }
    }

    /**
     * The Tide Warden, on the vanilla warden geometry with its own walk, idle sway,
     * two-arm attack swing and tendril wiggle.
     */
    public static final class Warden<T extends LivingEntity> extends
            HierarchicalModel<T> {
        private final ModelPart root;
        private final ModelPart body;
        private final ModelPart head;
        private final ModelPart rightTendril;
        private final ModelPart leftTendril;
        private final ModelPart leftLeg;
        private final ModelPart rightLeg;
        private final ModelPart leftArm;
        private final ModelPart rightArm;

        public Warden(ModelPart root) {
            // This render-type factory is passed to the base model, choosing how the warden's
            // texture is drawn.
            super(RenderType::m_110458_);
            this.root = root;
            ModelPart bone = root.m_171324_("bone");
            this.body = bone.m_171324_("body");
            this.head = this.body.m_171324_("head");
            this.rightLeg = bone.m_171324_("right_leg");
            this.leftLeg = bone.m_171324_("left_leg");
            this.rightArm = this.body.m_171324_("right_arm");
            this.leftArm = this.body.m_171324_("left_arm");
            this.rightTendril = this.head.m_171324_("right_tendril");
            this.leftTendril = this.head.m_171324_("left_tendril");
        }

        @Override
        public ModelPart m_142109_() { return this.root; }

        @Override
        public void m_6973_(T entity, float walk, float walkAmount, float tick,
                            float yaw, float pitch) {
            // Every part is reset to its default pose first, because the lines below add onto the
            // head and body angles with +=.
            this.m_142109_().m_171331_().forEach(ModelPart::m_233569_);
            this.head.f_104203_ = pitch * ((float) Math.PI / 180F);
            this.head.f_104204_ = yaw * ((float) Math.PI / 180F);
            // Walk weight rises three times as fast as walkAmount and is capped at 0.5, so a slow
            // walk already gives nearly the full stride; lean is capped lower at 0.35.
            float f = Math.min(0.5F, 3.0F * walkAmount);
            float phase = walk * 0.8662F;
            float cos = Mth.m_14089_(phase);
            float sin = Mth.m_14031_(phase);
            float lean = Math.min(0.35F, f);
            // the head rolls and pitches with the stride
            this.head.f_104205_ += 0.3F * sin * f;
            this.head.f_104203_ += 1.2F * Mth.m_14089_(phase + (float) Math.PI * 0.5F) * lean;
            // the body rolls slightly and leans with the stride
            this.body.f_104205_ = 0.1F * sin * f;
            this.body.f_104203_ = cos * lean;
            // legs swing opposite each other
            this.leftLeg.f_104203_ = cos * f;
            this.rightLeg.f_104203_ = Mth.m_14089_(phase + (float) Math.PI) * f;
            // arms swing a quarter phase apart
            this.leftArm.f_104203_ = -0.8F * cos * f;
            this.rightArm.f_104203_ = -0.8F * sin * f;
            // a slow idle sway
            float tk = tick * 0.1F;
            this.head.f_104205_ += 0.06F * Mth.m_14089_(tk);
            this.head.f_104203_ += 0.06F * Mth.m_14031_(tk);
            this.body.f_104205_ += 0.025F * Mth.m_14031_(tk);
            this.body.f_104203_ += 0.025F * Mth.m_14089_(tk);
            // an attack swing raises both arms overhead, replacing the walk swing
            if (this.f_102608_ > 0.0F) {
                float slam = Mth.m_14031_(this.f_102608_ * (float) Math.PI);
                this.rightArm.f_104203_ = -2.2F * slam;
                this.leftArm.f_104203_ = -2.2F * slam;
            }
            // the tendrils wiggle, harder while moving
            float twitch = Mth.m_14089_(tick * 2.25F) * (float) Math.PI * 0.1F
                    * (1.0F + walkAmount);
            this.leftTendril.f_104203_ = twitch;
            this.rightTendril.f_104203_ = -twitch;
        }
    }
}
