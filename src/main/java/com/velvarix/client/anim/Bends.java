package com.velvarix.client.anim;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Quaternionf;

/**
 * The elbow and knee bends the puppet gives a limb, kept per model part.
 *
 * <p>A bend is an angle (radians, signed as {@code Rig} bakes it: arms bend forward, legs back)
 * about an axis lying flat, turned by {@code dir} (radians) from the part's x axis. It turns the
 * lower half of the limb about the joint halfway down it. {@link #hand} applies it to a pose
 * stack already placed on the limb, so what the hand holds follows the bent arm.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class Bends {
    /** The joint sits halfway down a 12-unit limb whose top is 2 units above its pivot. */
    private static final float JOINT = 4f / 16f;

    /** Weak keys: a part that is no longer used takes its bend with it. Render thread only. */
    private static final Map<ModelPart, float[]> BENDS = new WeakHashMap<>();

    private Bends() {}

    /** Sets a part's bend; a zero angle clears it. */
    public static void set(ModelPart part, float angle, float dir) {
        // Clearing instead of storing zero keeps unbent limbs out of the map, and hand does
        // nothing for them.
        if (angle == 0f) {
            BENDS.remove(part);
            return;
        }
        // The array is reused, so setting a bend each frame allocates only the first time.
        float[] bend = BENDS.computeIfAbsent(part, p -> new float[2]);
        bend[0] = angle;
        bend[1] = dir;
    }

    /** Gives {@code to} the bend of {@code from}, as an overlay piece follows its limb. */
    public static void copy(ModelPart from, ModelPart to) {
        float[] bend = BENDS.get(from);
        set(to, bend == null ? 0f : bend[0], bend == null ? 0f : bend[1]);
    }

    /** Turns the stack, placed on the limb, about its joint by the limb's bend. */
    public static void hand(ModelPart part, PoseStack ps) {
        float[] bend = BENDS.get(part);
        if (bend == null) return;
        // Axis (cos dir, 0, sin dir): dir 0 is the x axis, pi/2 the z axis.
        float ax = (float) Math.cos(bend[1]);
        float az = (float) Math.sin(bend[1]);
        // Move to the joint, turn, move back: the turn is about the joint, not the part's pivot.
        // 4/16 is six units below a top 2 above the pivot.
        ps.m_252880_(0f, JOINT, 0f);
        ps.m_252781_(new Quaternionf().rotationAxis(bend[0], ax, 0f, az));
        ps.m_252880_(0f, -JOINT, 0f);
    }
}
