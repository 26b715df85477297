package com.velvarix.client.cinema;

import com.velvarix.entity.tide.IslanderEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Renders the props an islander carries during a cinematic, at his two fists.
 * It stands in for vanilla's {@link ItemInHandLayer}, which still draws every
 * islander that is not a cinema actor.
 *
 * Hanging props swing as a damped pendulum driven by the fist's own
 * acceleration, so they lag the walk and ring down when it stops.
 */
@OnlyIn(Dist.CLIENT)
public final class CinemaHeld extends RenderLayer<IslanderEntity, HumanoidModel<IslanderEntity>> {

    private enum Mode { HANG, BODY, READ }
    private record Prop(String mesh, Mode mode, float scale,
                        float[] turn, float[] shift) {}

    /** The props, by the vanilla item they stand in for. A missing mesh is
     *  skipped silently. */
    private static final Map<String, Prop> PROPS = new HashMap<>();
    static {
        // The scale here also sets the pendulum length in hang: 0.45 * 0.55 + 0.15 = 0.3975,
        // against 0.6 for the rope at scale 1.0.
        PROPS.put("minecraft:lantern", new Prop("prop_lantern", Mode.HANG, 0.55F, null, null));
        PROPS.put("minecraft:soul_lantern", new Prop("prop_lantern_soul", Mode.HANG, 0.55F, null, null));
        PROPS.put("minecraft:lead", new Prop("prop_rope", Mode.HANG, 1.0F, null, null));
        // The book: drawn open between both hands while the actor's clip is a
        // reading one, otherwise held closed like the body props.
        PROPS.put("minecraft:writable_book",
                new Prop("prop_journal", Mode.READ, 1.0F, new float[]{0, 0, 0}, new float[]{0, -0.16f, 0.02f}));

        // Body props: the shift is applied before the turn, which is in degrees
        // about X, then Y, then Z.
        PROPS.put("minecraft:paper", new Prop("prop_note", Mode.BODY, 1.0F,
                new float[]{-14, 0, 0}, new float[]{0, -0.03f, 0.05f}));
        PROPS.put("minecraft:tripwire_hook", new Prop("prop_key", Mode.BODY, 1.0F,
                new float[]{90, 0, 0}, new float[]{0, 0, 0.02f}));
        PROPS.put("minecraft:flint_and_steel", new Prop("prop_taper", Mode.BODY, 1.0F,
                new float[]{48, 0, 0}, new float[]{0, -0.04f, 0.03f}));
        PROPS.put("minecraft:fishing_rod", new Prop("prop_rod", Mode.BODY, 1.0F,
                new float[]{52, 0, 0}, new float[]{0, 0, 0.02f}));
        PROPS.put("minecraft:compass", new Prop("prop_compass", Mode.BODY, 1.0F,
                new float[]{0, 0, 0}, new float[]{0, 0.02f, 0.06f}));
    }

    /** The skeletal root for each actor, per entity id, pushed by {@link #root}. */
    private static final Map<Integer, Matrix4f> ROOT = new HashMap<>();
    private static final Map<Integer, Matrix3f> ROOT_N = new HashMap<>();

    /** One hang state per hand: angle, velocity, and the last fist position/
     *  velocity seen, so the swing has an acceleration to drive it. */
    private static final Map<String, Swing> SWING = new HashMap<>();

    private static final class Swing {
        double ax, az;      // pendulum angles, driven along X and Z
        double vx, vz;      // ...and their angular velocity
        double px, py, pz;  // last fist position
        double ux, uy, uz;  // last fist velocity
        /**
         * NaN means this hand has never been sampled, so the first frame counts as fresh.
         */
        float t = Float.NaN;
    }

    private final ItemInHandLayer<IslanderEntity, HumanoidModel<IslanderEntity>> vanilla;

    public CinemaHeld(RenderLayerParent<IslanderEntity, HumanoidModel<IslanderEntity>> parent,
                      ItemInHandLayer<IslanderEntity, HumanoidModel<IslanderEntity>> vanilla) {
        super(parent);
        this.vanilla = vanilla;
    }

    /** Records the actor's current root transform from the given pose stack. */
    public static void root(IslanderEntity islander, PoseStack ps) {
        if (!Cinema.isActor(islander)) return;
        // The matrices are copied, so later pushes and pops on the caller's stack leave the stored
        // root unchanged.
        ROOT.put(islander.m_19879_(), new Matrix4f(ps.m_85850_().m_252922_()));
        ROOT_N.put(islander.m_19879_(), new Matrix3f(ps.m_85850_().m_252943_()));
    }

    /**
     * Dropping the swings means every hanging prop restarts from rest on its next frame.
     */
    public static void clear() {
        SWING.clear();
        ROOT.clear();
        ROOT_N.clear();
    }

    @Override
    public void m_6494_(PoseStack ps, MultiBufferSource buffers, int light,
                        IslanderEntity islander, float limb, float limbAmount,
                        float partial, float age, float yaw, float pitch) {
        // With a null vanilla layer, islanders that are not actors show nothing in their hands.
        if (!Cinema.isActor(islander)) {
            // Not an actor: the vanilla layer draws it.
            if (vanilla != null) {
                vanilla.m_6494_(ps, buffers, light, islander, limb, limbAmount, partial, age, yaw, pitch);
            }
            return;
        }
        // Main hand first, then offhand, each on its own arm.
        boolean rightMain = islander.m_5737_() == HumanoidArm.RIGHT;
        hand(ps, buffers, light, islander, islander.m_21205_(),
                rightMain ? HumanoidArm.RIGHT : HumanoidArm.LEFT, partial);
        hand(ps, buffers, light, islander, islander.m_21206_(),
                rightMain ? HumanoidArm.LEFT : HumanoidArm.RIGHT, partial);
    }

    /**
     * This is scratch for fist and is overwritten on every call. FIST and OTHER are shared by all
     * instances and only hold values between a fist call and their use just after it.
     */
    private final Vector4f p = new Vector4f();
    private static final Vector3f FIST = new Vector3f();
    private static final Vector3f OTHER = new Vector3f();

    private void hand(PoseStack ps, MultiBufferSource buffers, int light,
                      IslanderEntity islander, ItemStack stack, HumanoidArm arm, float partial) {
        if (stack.m_41619_()) return;
        String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
        Prop prop = PROPS.get(id);
        CinemaMesh mesh = prop == null ? null : CinemaMesh.get(prop.mesh);
        if (mesh == null) return;

        float t = Cinema.time(partial);
        Matrix4f root = ROOT.get(islander.m_19879_());
        // The actor's root must have been recorded through root before this layer runs, or neither
        // hand is drawn.
        if (root == null) return; // no root recorded for this actor
        Matrix3f rootN = ROOT_N.get(islander.m_19879_());

        // A READ prop whose clip is not a reading one falls through and is drawn like a BODY prop,
        // using its turn and shift.
        if (prop.mode == Mode.READ && reading(islander)) {
            // The open book spans both hands, so it is drawn once, on the main
            // hand's pass.
            if (arm == islander.m_5737_()) read(islander, ps, root, rootN, buffers, light, t);
            return;
        }

        // The fist, relative to the skeletal root.
        fist(arm, ps, root, FIST, prop.mode == Mode.HANG ? 0.8125F : 0.625F);

        if (prop.mode == Mode.HANG) {
            hang(islander, arm, mesh, prop, FIST, root, rootN, buffers, light, t);
            return;
        }

        PoseStack at = new PoseStack();
        at.m_85850_().m_252922_().set(root);
        at.m_85850_().m_252943_().set(rootN);
        at.m_252880_(FIST.x, FIST.y, FIST.z);
        at.m_252781_(Axis.f_252436_.m_252977_(-bodyYaw(islander)));
        // The shift is applied after the body yaw, so it is measured in the body's facing rather
        // than in the root's axes.
        if (prop.shift != null) at.m_252880_(prop.shift[0], prop.shift[1], prop.shift[2]);
        if (prop.turn != null) {
            at.m_252781_(Axis.f_252529_.m_252977_(prop.turn[0]));
            at.m_252781_(Axis.f_252436_.m_252977_(prop.turn[1]));
            at.m_252781_(Axis.f_252403_.m_252977_(prop.turn[2]));
        }
        at.m_85841_(prop.scale, prop.scale, prop.scale);

        // Lit with the body's own light.
        mesh.render(at, buffers, (x, y, z) -> light, t, 1f);
    }

    /** The hand's position relative to the skeletal root, taken from the arm's
     *  current pose. */
    private void fist(HumanoidArm arm, PoseStack ps, Matrix4f root, Vector3f out) {
        fist(arm, ps, root, out, 0.625F);
    }

    private void fist(HumanoidArm arm, PoseStack ps, Matrix4f root, Vector3f out, float down) {
        ps.m_85836_();
        ((HumanoidModel<?>) m_117386_()).m_6002_(arm, ps);
        // From the arm's pivot down to the hand.
        ps.m_252880_((arm == HumanoidArm.LEFT ? 1 : -1) / 16.0F, down, -0.125F);
        p.set(0, 0, 0, 1);
        ps.m_85850_().m_252922_().transform(p);
        ps.m_85849_();
        // Taken back out of the root's space.
        new Matrix4f(root).invert().transform(p);
        out.set(p.x, p.y, p.z);
    }

    private static float bodyYaw(IslanderEntity islander) {
        return Mth.m_14189_(Minecraft.m_91087_().m_91296_(), islander.f_20884_, islander.f_20883_);
    }

    private void hang(IslanderEntity islander, HumanoidArm arm, CinemaMesh mesh, Prop prop,
                      Vector3f fist, Matrix4f root, Matrix3f rootN,
                      MultiBufferSource buffers, int light, float t) {
        double hx = fist.x, hy = fist.y, hz = fist.z; // hanging point, relative to the root
        // One swing state per entity and hand.
        Swing s = SWING.computeIfAbsent(islander.m_19879_() + ":" + arm, k -> new Swing());

        // This world point is only used to difference motion and to sample light. The offset is
        // added without any rotation.
        double wx = islander.m_20185_() + hx, wy = islander.m_20186_() + hy, wz = islander.m_20189_() + hz;
        float dt = Float.isNaN(s.t) ? 0f : t - s.t;
        // A first frame, a backwards or long time gap, or a jump in position
        // resets the swing: there is no earlier motion to difference from.
        boolean fresh = Float.isNaN(s.t) || dt < 0 || dt > 0.25f
                || Math.abs(wx - s.px) + Math.abs(wy - s.py) + Math.abs(wz - s.pz) > 1.5;
        if (fresh) {
            s.ax = s.az = s.vx = s.vz = 0;
            s.ux = s.uy = s.uz = 0;
        } else if (dt > 1.0e-4f) {
            double vnx = (wx - s.px) / dt, vnz = (wz - s.pz) / dt;
            // The fist's acceleration, in the two axes the pendulum swings in.
            double bx = Math.max(-40, Math.min(40, (vnx - s.ux) / dt));
            double bz = Math.max(-40, Math.min(40, (vnz - s.uz) / dt));
            double len = 0.45 * prop.scale + 0.15;
            // Integrate in fixed sub-steps of about 5 ms; viscous damping lets
            // the swing ring down.
            int steps = Math.max(1, (int) Math.ceil(dt / 0.005f));
            double h = dt / steps;
            for (int i = 0; i < steps; i++) {
                // The terms are gravity on a pendulum of length len, a viscous damping of 2.4 per
                // second, and the fist's acceleration pushing the pivot the opposite way.
                double ax = -9.8 / len * Math.sin(s.ax) - 2.4 * s.vx - bx / len * Math.cos(s.ax);
                double az = -9.8 / len * Math.sin(s.az) - 2.4 * s.vz - bz / len * Math.cos(s.az);
                s.vx += ax * h; s.vz += az * h;
                // The angles are clamped to ±0.8 rad, but the velocity is not, so a clamped swing
                // keeps pushing until the damping and gravity reverse it.
                s.ax = Math.max(-0.8, Math.min(0.8, s.ax + s.vx * h));
                s.az = Math.max(-0.8, Math.min(0.8, s.az + s.vz * h));
            }
            // The swing uses only the horizontal velocity. The vertical velocity stays zero.
            s.ux = vnx; s.uz = vnz;
        }
        // The position and time are stored even on a fresh or very short frame, so the next frame
        // differences from here.
        s.px = wx; s.py = wy; s.pz = wz; s.t = t;

        PoseStack hangPs = new PoseStack();
        hangPs.m_85850_().m_252922_().set(root);
        hangPs.m_85850_().m_252943_().set(rootN);
        hangPs.m_85837_(hx, hy, hz);
        // The X-driven angle tilts about Z and the Z-driven angle tilts about X with its sign
        // flipped, so the prop leans away from the fist's acceleration.
        hangPs.m_252781_(Axis.f_252403_.m_252961_((float) s.ax));
        hangPs.m_252781_(Axis.f_252529_.m_252961_((float) -s.az));
        hangPs.m_85841_(prop.scale, prop.scale, prop.scale);

        // Hanging props are lit from the block at the hang point, not with the body's light, so a
        // lantern carries its own local light.
        int lit = LevelRenderer.m_109541_(islander.m_9236_(), BlockPos.m_274561_(wx, wy, wz));
        mesh.render(hangPs, buffers, (x, y, z) -> lit, t, 1f);
    }

    /** Whether the actor's current clip is a reading one. */
    private static boolean reading(IslanderEntity islander) {
        String clip = Cinema.clipOf(islander);
        // Any clip whose name contains "read" counts as a reading clip.
        return clip != null && clip.contains("read");
    }

    /** The open journal, held between both hands and tilted up toward the face. */
    private void read(IslanderEntity islander, PoseStack ps, Matrix4f root, Matrix3f rootN,
                      MultiBufferSource buffers, int light, float t) {
        CinemaMesh open = CinemaMesh.get("prop_journal_open");
        if (open == null) return;
        // Right and left are fixed here, whichever hand is main. Only the midpoint of the two is
        // used.
        fist(HumanoidArm.RIGHT, ps, root, FIST);
        fist(HumanoidArm.LEFT, ps, root, OTHER);

        PoseStack at = new PoseStack();
        at.m_85850_().m_252922_().set(root);
        at.m_85850_().m_252943_().set(rootN);
        // The book is set at the midpoint of the fists, lifted 0.03, then yawed with the body,
        // moved 0.05 forward and tilted back 48 degrees toward the face.
        at.m_85837_((FIST.x + OTHER.x) / 2, (FIST.y + OTHER.y) / 2 + 0.03, (FIST.z + OTHER.z) / 2);
        at.m_252781_(Axis.f_252436_.m_252977_(-bodyYaw(islander)));
        at.m_85837_(0, 0, 0.05);
        at.m_252781_(Axis.f_252529_.m_252977_(-48));
        at.m_85841_(0.85f, 0.85f, 0.85f);

        open.render(at, buffers, (x, y, z) -> light, t, 1f);
    }
}
