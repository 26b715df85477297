package com.velvarix.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Draws a living entity with a rig: hand it a rig and a few clip names,
 * it picks the clips from the entity's motion.
 *
 * Animation selection:
 *   1. while attacking, the attack clip plays once from head to tail;
 *   2. otherwise idle blends into walk by movement amount - walk keyed by the
 *      distance walked, not the clock, so stride follows speed;
 *   3. a procedural overlay (Rig.Extra) adds leg swing and tail wag when no
 *      walk clip drives them, and head tracking always.
 *
 * Clips the rig does not have are simply skipped.
 */
@OnlyIn(Dist.CLIENT)
public final class RigDraw {

    private RigDraw() {}

    public record Clips(String idle, String walk, String attack, String hurt) {
        /** The default clip names. */
        public static final Clips STANDARD = new Clips("idle", "walk", "attack", "hurt");
    }

    public static void draw(LivingEntity entity, Rig rig, Clips clips, float heightBlocks,
                            float partialTick, PoseStack pose, MultiBufferSource buffers,
                            int light, int argb) {
        draw(entity, rig, clips, heightBlocks, partialTick, pose, buffers, light, argb, null, null);
    }

    public static void draw(LivingEntity entity, Rig rig, Clips clips, float heightBlocks,
                            float partialTick, PoseStack pose, MultiBufferSource buffers,
                            int light, int argb, ResourceLocation skin,
                            ResourceLocation emissive) {
        if (rig == null) return;

        // Head yaw is made relative to the body, since the body turn is already applied to the
        // whole model.
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = ((Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_) - bodyYaw)
                % 360f + 540f) % 360f - 180f;
        float pitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
        float clock = entity.f_19797_ + partialTick;
        float walkPos = entity.f_267362_.m_267590_(partialTick);
        float walkSpeed = Math.min(1f, entity.f_267362_.m_267711_(partialTick));
        float swing = entity.m_21324_(partialTick);

        pose.m_85836_();
        // Turn the model with the body.
        pose.m_252781_(Axis.f_252436_.m_252977_(-bodyYaw));

        // Death = falling onto the side.
        if (entity.f_20919_ > 0) {
            // Example: death time 6 at partial tick 0 gives t = 5 / 20 * 1.6 = 0.4; the fall
            // completes after about 13.5 ticks.
            float t = Math.min(1f, (entity.f_20919_ + partialTick - 1f) / 20f * 1.6f);
            pose.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14116_(Math.max(0f, t)) * 90f));
        }

        // Scale the authored skeleton height to the requested height in blocks.
        float scale = heightBlocks / Math.max(0.1f, rig.height);
        pose.m_85841_(scale, scale, scale);

        String idle = clips != null && rig.has(clips.idle()) ? clips.idle() : null;
        String walk = clips != null && rig.has(clips.walk()) ? clips.walk() : null;
        String attack = clips != null && rig.has(clips.attack()) ? clips.attack() : null;

        String primary;
        float primaryTime;
        String blend = null;
        float blendTime = 0f, blendWeight = 0f;
        if (attack != null && swing > 0f) {
            primary = attack;
            // Swing runs 0..1, so the attack plays once; the 0.999 factor keeps it short of the
            // end, where time would wrap to the start.
            primaryTime = swing * rig.length(attack) * 0.999f;   // one-shot, head to tail
        } else {
            primary = idle;
            primaryTime = clock / 20f;
            if (walk != null) {
                // Walk time = distance walked, one cycle per stride length.
                float strideUnits = Math.max(3f, heightBlocks * 1.3f * 4f);
                float walkTime = (walkPos / strideUnits) % 1f;
                // Negative walk positions wrap into 0..1 the same way.
                if (walkTime < 0) walkTime += 1f;
                walkTime *= Math.max(0.05f, rig.length(walk)) * 0.999f;
                if (idle == null) {
                    primary = walk;
                    primaryTime = walkTime;
                } else {
                    // The whole skeleton eases between the two loops instead of
                    // snapping when motion stops.
                    blend = walk;
                    blendTime = walkTime;
                    // Example: walk speed 0.5 gives a weight of 0.8; speed 0.625 or more plays
                    // walk fully.
                    blendWeight = Mth.m_14036_(walkSpeed * 1.6f, 0f, 1f);
                }
            }
        }

        // Procedural overlay: limbs and tail only when no walk clip drives them;
        // the head always tracks.
        boolean clipDrivesLegs = walk != null;
        Rig.Extra overlay = (nodeIdx, name, q) -> {
            // Checks the rest translation only, not the animated one.
            if (rig.pivot(nodeIdx) < 0.01f) return; // nodes on their parent's pivot get no procedural motion
            procedural(name, q, walkPos, walkSpeed, headYaw, pitch, clock, swing, clipDrivesLegs);
        };
        Matrix4f[] world = rig.pose(primary, primaryTime, blend, blendTime, blendWeight, overlay);

        int overlayTexture = Rig.overlayFor(entity);
        if (skin == null) {
            rig.render(pose, buffers, world, light, overlayTexture, argb);
        } else {
            rig.render(pose, buffers.m_6299_(RenderType.m_110458_(skin)),
                    world, light, overlayTexture, argb);
        }
        // Glow layer at full brightness, skipped while dying.
        if (emissive != null && entity.f_20919_ == 0) {
            // 0xf000f0 is full block and sky light; the neutral overlay avoids the red hurt tint
            // on the glow.
            rig.render(pose, buffers.m_6299_(RenderType.m_110488_(emissive)),
                    world, 0xf000f0, OverlayTexture.f_118083_, 0xffffffff);
        }
        // Balances the push above; every return after the push would leave the stack unbalanced.
        pose.m_85849_();
    }

    /**
     * Draws a rig without an entity: idle (or pose) clip, walk blended in
     * by the stride, a gentle procedural flap for wings and sway for tails.
     */
    public static void pet(Rig rig, float clock, float scroll, float heightBlocks,
                           PoseStack pose, MultiBufferSource buffers, int light) {
        if (rig == null) return;
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(180f));  // turn to face the viewer
        float scale = heightBlocks / Math.max(0.1f, rig.height);
        pose.m_85841_(scale, scale, scale);
        String idle = rig.has("idle") ? "idle" : (rig.has("pose") ? "pose" : null);
        String walk = "walk";
        // Walk weight follows the sine of scroll, rising and falling as scroll advances.
        float walking = Math.min(1f, Math.abs(Mth.m_14031_(scroll)) * 2f);
        boolean hasWalk = rig.has(walk);
        Rig.Extra flap = (nodeIdx, name, q) -> {
            if (name.contains("wing")) {
                float f = Mth.m_14031_(clock * 0.45f) * 0.55f;
                q.rotateZ(name.contains("left") ? f : -f);
            } else if (name.startsWith("tail") || name.startsWith("segment")) {
                q.rotateY(Mth.m_14031_(clock * 0.2f) * 0.12f);
            }
        };
        // With no idle or pose clip the primary is null, and only the walk blend and the overlay
        // move the rest pose.
        Matrix4f[] world = rig.pose(idle, clock / 20f,
                hasWalk ? walk : null, scroll * 0.5f, hasWalk ? walking : 0f, flap);
        rig.render(pose, buffers, world, light, OverlayTexture.f_118083_, 0xffffffff);
        pose.m_85849_();
    }

    private static void procedural(String name, Quaternionf q, float walkPos, float walkSpeed,
                                   float headYaw, float pitch, float clock, float swing,
                                   boolean clipDrivesLegs) {
        // Vanilla quadruped gait: diagonal pairs swing together.
        float stride = Mth.m_14089_(walkPos * 0.6662f) * 0.9f * walkSpeed;
        // Limbs are left alone when a walk clip animates them, so the two motions do not add up.
        boolean legish = !clipDrivesLegs
                && (name.contains("leg") || ((name.contains("arm") || name.startsWith("hend"))));
        if (legish) {
            // Suffix _1, suffix _l and the bare "hend" count as left.
            boolean left = name.contains("left") || name.endsWith("_1") || name.equals("hend")
                    || name.endsWith("_l");
            boolean front = name.contains("front");
            // Left and right are opposite, and front legs are flipped again, so diagonal pairs
            // move together.
            float phase = (left ? 1f : -1f) * (front ? -1f : 1f);
            boolean arm = name.contains("arm") || name.startsWith("hend");
            float swingAngle = stride * phase * (arm ? 0.8f : 1f);
            if (arm && swing > 0f) {
                // The attacking arm arcs.
                swingAngle -= Mth.m_14031_(swing * 3.1415927f) * 1.4f;
            }
            q.rotateX(swingAngle);
            return;
        }
        if (name.startsWith("tail") && !clipDrivesLegs) {
            // Fish/eel tails: lateral wag.
            q.rotateY(Mth.m_14031_(clock * 0.25f) * 0.25f);
            return;
        }
        // Only nodes named head get tracking; headpiece nodes are excluded.
        if (!name.startsWith("head") || name.startsWith("headpiece")) return;
        // Yaw is clamped to ±60 degrees and pitch to ±40, then scaled down so the head does not
        // take the full turn.
        q.rotateY(-Mth.m_14036_(headYaw, -60f, 60f) * 0.017453292f * 0.8f);
        q.rotateX(-Mth.m_14036_(pitch, -40f, 40f) * 0.017453292f * 0.6f);
        if (!clipDrivesLegs) q.rotateX(Mth.m_14031_(clock * 0.08f) * 0.04f); // breathing sway
    }
}
