package com.velvarix.client.render;

import com.velvarix.VelvaRix;
import com.velvarix.entity.tide.TideKind;
import com.velvarix.entity.tide.TidespawnEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * One box model that serves every tidespawn kind.
 * <p>
 * Every kind shares a single skeleton — a torso, a head and four limbs — and differs only in
 * proportions and extras (a crawler's crest and clawed limbs, a lurker's tendrils, a brute's
 * hunched armour, a howler's fins and crest).
 * <p>
 * Poses live in {@link #m_6973_}: a shared idle/walk motion plus small behaviour flags and
 * stagger from the tide entity's synced state.
 */
@OnlyIn(Dist.CLIENT)
public class TideModel<T extends TidespawnEntity> extends EntityModel<T> {

    /** Layer per kind. */
    public static final Map<TideKind, ModelLayerLocation> LAYERS = new EnumMap<>(TideKind.class);

    /** The warden gets its own layer. */
    public static final ModelLayerLocation WARDEN_LAYER =
            new ModelLayerLocation(VelvaRix.id("tide_warden"), "main");

    static {
        // Every kind gets one layer, named "tidespawn_" plus the kind's id. Each of these must
        // have a definition registered from create before a model can be baked for it.
        for (TideKind kind : TideKind.values()) {
            LAYERS.put(kind, new ModelLayerLocation(VelvaRix.id("tidespawn_" + kind.id()), "main"));
        }
    }

    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart head;
    private final ModelPart armRight;
    private final ModelPart armLeft;
    private final ModelPart legRight;
    private final ModelPart legLeft;
    private final boolean quadruped;

    /**
     * The baked root must have a "body" child holding "head", "arm_right" and "arm_left", with
     * "leg_right" and "leg_left" directly under the root. Every builder in this class produces
     * that layout. The quadruped flag is what selects the diagonal gait and the inverted head
     * pitch.
     */
    public TideModel(ModelPart root, boolean quadruped) {
        this.root = root;
        this.body = root.m_171324_("body");
        this.head = body.m_171324_("head");
        this.armRight = body.m_171324_("arm_right");
        this.armLeft = body.m_171324_("arm_left");
        this.legRight = root.m_171324_("leg_right");
        this.legLeft = root.m_171324_("leg_left");
        this.quadruped = quadruped;
    }

    /** The 64×64 texture the layer definitions are authored against. */
    private static final int TEX = 64;

    /** Builds the {@link LayerDefinition} for {@code kind}. */
    public static LayerDefinition create(TideKind kind) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The switch covers every kind, so adding a kind without a case here will not compile.
        return switch (kind) {
            case CRAWLER -> crawler(mesh, root);
            case LURKER -> lurker(mesh, root);
            case BRUTE -> brute(mesh, root, 1.0F);
            case HOWLER -> howler(mesh, root);
        };
    }

    /** The warden's layer, on a 128×128 texture. */
    public static LayerDefinition createWarden() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-8, -18, -5, 16, 18, 10)
                        .m_171514_(0, 0).m_171481_(-8, -21, -5, 16, 5, 10) // shoulders
                        .m_171514_(0, 0).m_171481_(-6, -14, -6, 12, 6, 2) // ribs facing us
                        .m_171514_(0, 0).m_171481_(-2, -8, -6, 4, 6, 2), // the gut
                PartPose.m_171419_(0, 8, 0));

        PartDefinition head = body.m_171599_("head", CubeListBuilder.m_171558_()
                        .m_171514_(0, 30).m_171481_(-5, -7, -5, 10, 7, 10)
                        .m_171514_(40, 50).m_171481_(-4, -11, -4, 8, 6, 8) // brow ridge
                        .m_171514_(0, 30).m_171481_(-4, -2, -7, 8, 2, 7), // jaw
                PartPose.m_171419_(0, -18, 0));
        // A crown of four spikes fanned over the warden's head.
        crown(head);

        body.m_171599_("arm_right", CubeListBuilder.m_171558_()
                .m_171514_(56, 0).m_171481_(-10, -3, -5, 10, 22, 10)
                .m_171514_(56, 0).m_171481_(-11, -6, -6, 10, 5, 10) // shoulder plate
                .m_171514_(56, 0).m_171481_(-11, 17, -6, 11, 5, 11), PartPose.m_171419_(-8, -16, 0));
        // The left arm mirrors its texture, while the right arm's builder does not, so one UV
        // region serves both sides.
        body.m_171599_("arm_left", CubeListBuilder.m_171558_().m_171480_()
                .m_171514_(56, 0).m_171481_(0, -3, -5, 10, 22, 10)
                .m_171514_(56, 0).m_171481_(1, -6, -6, 10, 5, 10)
                .m_171514_(56, 0).m_171481_(0, 17, -6, 11, 5, 11), PartPose.m_171419_(8, -16, 0));
        root.m_171599_("leg_right", CubeListBuilder.m_171558_()
                .m_171514_(0, 50).m_171481_(-4, 0, -4, 8, 14, 8)
                .m_171514_(0, 50).m_171481_(-4, 12, -5, 8, 2, 8), PartPose.m_171419_(-4.5F, 10, 0));
        root.m_171599_("leg_left", CubeListBuilder.m_171558_().m_171480_()
                .m_171514_(0, 50).m_171481_(-4, 0, -4, 8, 14, 8)
                .m_171514_(0, 50).m_171481_(-4, 12, -5, 8, 2, 8), PartPose.m_171419_(4.5F, 10, 0));

        // The warden uses a 128×128 texture because its UVs run past 64. For example, the arm
        // boxes start at u = 56 and are 10 wide plus their depth.
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    /** The warden's crown: four spikes fanned over the head. */
    private static void crown(PartDefinition head) {
        for (int i = 0; i < 4; i++) {
            // The spikes sit at x = -3, -1, 1 and 3, two units apart and centred on the head. Lean
            // alternates between -0.18 and 0.18, and the roll is 0.6 of the lean (±0.108), so
            // neighbouring spikes splay in opposite directions.
            float x = -3 + i * 2.0F;
            float lean = (i % 2 == 0) ? -0.18F : 0.18F;
            // Spike names must be unique under the head, so the index goes into each name.
            head.m_171599_("spike_" + i, CubeListBuilder.m_171558_()
                            .m_171514_(40, 50).m_171481_(-1, -5, -1, 2, 5, 2),
                    PartPose.m_171423_(x, -11, 0, lean, 0, lean * 0.6F));
        }
    }

    /** A long tendril limb of the lurker. */
    private static CubeListBuilder tendril(float mirror) {
        CubeListBuilder b = CubeListBuilder.m_171558_();
        // Only a positive mirror flips the texture. Zero or a negative value gives the unmirrored
        // right-hand limb.
        if (mirror > 0) {
            b = b.m_171480_();
        }
        return b.m_171514_(30, 18).m_171481_(-1.5F, 0, -1.5F, 3, 14, 3)
                .m_171514_(30, 18).m_171481_(-1, 13, -2.5F, 2, 3, 2);
    }

    private static LayerDefinition crawler(MeshDefinition mesh, PartDefinition root) {
        // The crawler is quadruped-ish: a long low body, a head forward, four clawed limbs.
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-5, -6, -7, 10, 6, 14)
                        .m_171514_(0, 0).m_171481_(-3, -8, -5, 6, 2, 10)   // crest
                        .m_171514_(0, 0).m_171481_(-1.5F, -5, 6, 3, 3, 5)  // tail stub
                        .m_171514_(0, 0).m_171481_(-1, -4, 10, 2, 2, 4),    // tail tip
                PartPose.m_171419_(0, 18, 0));

        // The head pivots at z = -7, which is the front face of the 14-deep body.
        body.m_171599_("head", CubeListBuilder.m_171558_()
                        .m_171514_(0, 22).m_171481_(-4, -4, -5, 8, 5, 5)   // jaw block
                        .m_171514_(0, 22).m_171481_(-3, 0, -4, 6, 2, 4)     // under-jaw
                        .m_171514_(0, 22).m_171481_(-3.5F, -6, -3, 1, 3, 1)  // right eye stalk
                        .m_171514_(0, 22).m_171481_(2.5F, -6, -3, 1, 3, 1),   // left eye stalk
                PartPose.m_171419_(0, -2, -7));

        // The crawler's front limbs are children of the body, so they follow the body's breathing
        // and flag pitch. The rear legs hang from the root and do not.
        body.m_171599_("arm_right", claw(-1), PartPose.m_171419_(-4, 0, -4.5F));
        body.m_171599_("arm_left", claw(1), PartPose.m_171419_(4, 0, -4.5F));
        // The same claw builder is used for the arms and the legs. Each rear leg pivots at y = 18,
        // level with the body's pivot, and 4.5 units behind it.
        root.m_171599_("leg_right", claw(-1), PartPose.m_171419_(-4, 18, 4.5F));
        root.m_171599_("leg_left", claw(1), PartPose.m_171419_(4, 18, 4.5F));

        return LayerDefinition.m_171565_(mesh, TEX, TEX);
    }

    /** A clawed limb hanging from its pivot. */
    private static CubeListBuilder claw(float mirror) {
        CubeListBuilder b = CubeListBuilder.m_171558_();
        if (mirror > 0) {
            b = b.m_171480_();
        }
        return b.m_171514_(28, 22).m_171481_(-1.5F, 0, -1.5F, 3, 6, 3)
                .m_171514_(28, 22).m_171481_(-1, 5, -2.5F, 2, 2, 2);
    }

    private static LayerDefinition lurker(MeshDefinition mesh, PartDefinition root) {
        // A long thin thing: tall body, neck and head, two slender legs, and
        // tendrils hanging from the sides.
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-3, -12, -2, 6, 12, 4)
                        .m_171514_(0, 0).m_171481_(-2, -11, 2, 4, 5, 3) // neck
                        .m_171514_(0, 0).m_171481_(-1, -4, 2, 2, 6, 2), // tail root
                PartPose.m_171419_(0, 12, 0));

        body.m_171599_("head", CubeListBuilder.m_171558_()
                        .m_171514_(44, 0).m_171481_(-1.5F, -5, -1.5F, 3, 5, 3)   // snout
                        .m_171514_(0, 18).m_171481_(-3, -10, -8, 6, 5, 8)        // skull
                        .m_171514_(0, 18).m_171481_(-3, -11, -6, 6, 1, 6)        // crown
                        .m_171514_(44, 0).m_171481_(-2.5F, -5, -8, 1, 4, 1)      // right lure
                        .m_171514_(44, 0).m_171481_(1.5F, -5, -8, 1, 4, 1),       // left lure
                PartPose.m_171419_(0, -12, 0));

        // The tendrils are attached as the arms, so they swing and take the flag poses like any
        // other arm.
        body.m_171599_("arm_right", tendril(-1), PartPose.m_171419_(-4, -11, 0));
        body.m_171599_("arm_left", tendril(1), PartPose.m_171419_(4, -11, 0));
        root.m_171599_("leg_right", CubeListBuilder.m_171558_()
                .m_171514_(44, 18).m_171481_(-1.5F, 0, -1.5F, 3, 12, 3)
                .m_171514_(44, 18).m_171481_(-1.5F, 11, -2.5F, 3, 1, 3), PartPose.m_171419_(-2, 12, 0));
        root.m_171599_("leg_left", CubeListBuilder.m_171558_().m_171480_()
                .m_171514_(44, 18).m_171481_(-1.5F, 0, -1.5F, 3, 12, 3)
                .m_171514_(44, 18).m_171481_(-1.5F, 11, -2.5F, 3, 1, 3), PartPose.m_171419_(2, 12, 0));

        return LayerDefinition.m_171565_(mesh, TEX, TEX);
    }

    private static LayerDefinition brute(MeshDefinition mesh, PartDefinition root, float height) {
        // A pair of stout legs and a hunched upright torso with armour plating.
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-7, -14, -4, 14, 14, 8)
                        .m_171514_(0, 0).m_171481_(-2, -17, -4, 4, 3, 8) // the hump
                        .m_171514_(0, 0).m_171481_(-6, -12, -5, 12, 5, 2) // plate of armour
                        .m_171514_(0, 0).m_171481_(-4, -6, 3, 8, 4, 2), // belt
                PartPose.m_171419_(0, 10, 0));

        body.m_171599_("head", CubeListBuilder.m_171558_()
                        .m_171514_(0, 24).m_171481_(-4, -6, -4, 8, 6, 8)
                        .m_171514_(0, 24).m_171481_(-3, -1, -5, 6, 2, 5)     // jaw
                        .m_171514_(0, 24).m_171481_(-5, -8, -2, 2, 4, 2)     // right horn
                        .m_171514_(0, 24).m_171481_(3, -8, -2, 2, 4, 2),      // left horn
                PartPose.m_171419_(0, -13, 0));

        body.m_171599_("arm_right", CubeListBuilder.m_171558_()
                .m_171514_(32, 24).m_171481_(-8, -2, -4, 8, 18, 8)
                .m_171514_(32, 24).m_171481_(-9, 14, -5, 8, 3, 8), PartPose.m_171419_(-7, -12, 0));
        body.m_171599_("arm_left", CubeListBuilder.m_171558_().m_171480_()
                .m_171514_(32, 24).m_171481_(0, -2, -4, 8, 18, 8)
                .m_171514_(32, 24).m_171481_(1, 14, -5, 8, 3, 8), PartPose.m_171419_(7, -12, 0));
        root.m_171599_("leg_right", CubeListBuilder.m_171558_()
                .m_171514_(0, 40).m_171481_(-3, 0, -3, 6, 10, 6)
                .m_171514_(0, 40).m_171481_(-3, 8, -4, 6, 2, 6), PartPose.m_171419_(-3.5F, 14, 0));
        root.m_171599_("leg_left", CubeListBuilder.m_171558_().m_171480_()
                .m_171514_(0, 40).m_171481_(-3, 0, -3, 6, 10, 6)
                .m_171514_(0, 40).m_171481_(-3, 8, -4, 6, 2, 6), PartPose.m_171419_(3.5F, 14, 0));

        return LayerDefinition.m_171565_(mesh, TEX, TEX);
    }

    private static LayerDefinition howler(MeshDefinition mesh, PartDefinition root) {
        // Tall and slender, finned of back, with a crest on the head.
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171481_(-3, -13, -2, 6, 13, 4)
                        .m_171514_(0, 0).m_171481_(-3.5F, -11, -2.5F, 7, 1, 1) // fins
                        .m_171514_(0, 0).m_171481_(-3.5F, -8, -2.5F, 7, 1, 1)
                        .m_171514_(0, 0).m_171481_(-3.5F, -5, -2.5F, 7, 1, 1),
                PartPose.m_171419_(0, 11, 0));

        body.m_171599_("head", CubeListBuilder.m_171558_()
                        .m_171514_(0, 18).m_171481_(-4, -8, -5, 8, 8, 7)     // bulbous head
                        .m_171514_(0, 18).m_171481_(-3, -2, -7, 6, 2, 5)      // long jaw
                        .m_171514_(0, 18).m_171481_(-2.5F, -12, -3, 5, 5, 5) // crest
                        .m_171514_(0, 18).m_171481_(-5, -6, 1, 10, 5, 1),      // neck fans
                PartPose.m_171419_(0, -13, 0));

        body.m_171599_("arm_right", CubeListBuilder.m_171558_()
                .m_171514_(32, 18).m_171481_(-1.5F, 0, -1.5F, 3, 16, 3)
                .m_171514_(32, 18).m_171481_(-1, 15, -2.5F, 2, 3, 2), PartPose.m_171419_(-4, -12, 0));
        body.m_171599_("arm_left", CubeListBuilder.m_171558_().m_171480_()
                .m_171514_(32, 18).m_171481_(-1.5F, 0, -1.5F, 3, 16, 3)
                .m_171514_(32, 18).m_171481_(-1, 15, -2.5F, 2, 3, 2), PartPose.m_171419_(4, -12, 0));
        root.m_171599_("leg_right", CubeListBuilder.m_171558_()
                .m_171514_(46, 18).m_171481_(-1.5F, 0, -1.5F, 3, 13, 3)
                .m_171514_(46, 18).m_171481_(-1.5F, 12, -2.5F, 3, 1, 3), PartPose.m_171419_(-2, 11, 0));
        root.m_171599_("leg_left", CubeListBuilder.m_171558_().m_171480_()
                .m_171514_(46, 18).m_171481_(-1.5F, 0, -1.5F, 3, 13, 3)
                .m_171514_(46, 18).m_171481_(-1.5F, 12, -2.5F, 3, 1, 3), PartPose.m_171419_(2, 11, 0));

        return LayerDefinition.m_171565_(mesh, TEX, TEX);
    }

    @Override
    public void m_6973_(T tide, float limbSwing, float limbSwingAmount,
                        float ageInTicks, float netHeadYaw, float headPitch) {
        // The flags are tested as the separate bits 1, 2 and 4, so any combination can be active
        // at once.
        boolean winding = tide.flag((byte) 1);
        boolean charging = tide.flag((byte) 2);
        boolean calling = tide.flag((byte) 4);
        // Any positive stagger counts as staggered. Zero or a negative value leaves the normal
        // pose.
        boolean staggered = tide.stagger() > 0;

        // Converts degrees to radians (0.017453292 is pi / 180), so a 90 degree head yaw becomes
        // about 1.571 radians.
        head.f_104204_ = netHeadYaw * 0.017453292F;
        // Quadrupeds pitch the head at half strength and in the opposite direction. A 40 degree
        // head pitch gives about -0.349 radians instead of 0.698.
        head.f_104203_ = headPitch * 0.017453292F * (quadruped ? -0.5F : 1.0F);

        // Walk cycle: opposite limbs half a turn apart, scaled by how fast the limbs swing.
        float legSwing = Mth.m_14089_(limbSwing * 0.7F) * 1.35F * limbSwingAmount;
        // Adding pi puts this swing half a cycle behind legSwing, so the two values are always
        // equal and opposite. With limbSwingAmount at 0 both are 0 and the limbs hang still.
        float armSwing = Mth.m_14089_(limbSwing * 0.7F + (float) Math.PI) * 1.35F * limbSwingAmount;
        legRight.f_104203_ = legSwing;
        // The left leg takes the opposite-phase value, so the two legs always move against each
        // other.
        legLeft.f_104203_ = armSwing;
        if (quadruped) {
            // Quadrupeds move arms and legs as diagonal pairs — the front arms swing against the
            // rear legs, not against each other.
            armRight.f_104203_ = armSwing;
            // The left arm follows the right leg, which makes the diagonal pairs
            // right-arm/left-leg and left-arm/right-leg.
            armLeft.f_104203_ = legSwing;
        } else {
            // Bipeds swing each arm against the leg on the same side, at 80% of the leg's
            // amplitude.
            armRight.f_104203_ = armSwing * 0.8F;
            armLeft.f_104203_ = legSwing * 0.8F;
        }
        // Roll is reset every frame because the calling pose sets it. The parts keep their
        // rotations between calls, so without the reset the spread arms would persist after
        // calling ends.
        armRight.f_104205_ = 0.0F;
        armLeft.f_104205_ = 0.0F;

        // Idle breathing, added so the flag poses below stack on top of it.
        body.f_104203_ = 0.0F;
        body.f_104205_ = 0.0F;
        // Breathing rocks the body by at most 0.04 radians. At 0.09 per tick one cycle takes about
        // 70 ticks.
        float breathe = Mth.m_14031_(ageInTicks * 0.09F) * 0.04F;
        body.f_104203_ += breathe;
        // Head roll uses a different rate from breathing, so the sway never lines up with the
        // body's rhythm.
        head.f_104205_ = Mth.m_14031_(ageInTicks * 0.055F) * 0.05F;

        // -- Telegraphed behaviour flags ---------------------------------------------------

        if (winding) {
            // Winding up: leaning back with the arms raised.
            body.f_104203_ -= 0.42F;
            armRight.f_104203_ = -1.5F;
            armLeft.f_104203_ = -1.5F;
            head.f_104203_ -= 0.25F;
        }
        if (charging) {
            body.f_104203_ += 0.55F;
            armRight.f_104203_ = 1.1F;
            armLeft.f_104203_ = 1.1F;
        }
        if (calling) {
            // Calling: arms spread up and the head thrown back.
            armRight.f_104203_ = -2.5F;
            armLeft.f_104203_ = -2.5F;
            armRight.f_104205_ = -0.55F;
            armLeft.f_104205_ = 0.55F;
            // The head pitch is set here rather than added, which discards both the look pitch and
            // the winding offset while calling.
            head.f_104203_ = -0.7F;
        }
        if (staggered) {
            // Staggered: drooping forward on unsteady limbs.
            body.f_104203_ += 0.7F;
            armRight.f_104203_ = 0.3F;
            armLeft.f_104203_ = 0.3F;
            head.f_104203_ = 0.6F;
            // The legs are set to a fixed splay, which replaces the walk cycle for as long as the
            // stagger lasts.
            legRight.f_104203_ = 0.2F;
            legLeft.f_104203_ = -0.2F;
        }
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer buffer, int packedLight, int packedOverlay,
                        float red, float green, float blue, float alpha) {
        // Only the root is drawn, and its children are drawn through it. Every part must therefore
        // be attached somewhere under the root to appear at all.
        root.m_104306_(pose, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
