// Stand-in for the host: net.minecraft.client.renderer.block.model.ItemTransform, a display rotation, translation and scale.
package net.minecraft.client.renderer.block.model;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class ItemTransform {
    public static final ItemTransform f_111754_ = new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1.0F, 1.0F, 1.0F));
    private final Vector3f rotation;
    private final Vector3f translation;
    private final Vector3f scale;

    public ItemTransform(Vector3f rotation, Vector3f translation, Vector3f scale) {
        this.rotation = new Vector3f(rotation);
        this.translation = new Vector3f(translation);
        this.scale = new Vector3f(scale);
    }

    /** Translates, turns (degrees, X then Y then Z) and scales the pose; the left hand mirrors X. */
    public void m_111763_(boolean leftHand, PoseStack pose) {
        if (this == f_111754_) return;
        float sign = leftHand ? -1.0F : 1.0F;
        pose.m_252880_(sign * translation.x(), translation.y(), translation.z());
        float deg = (float) Math.PI / 180F;
        pose.m_252781_(new Quaternionf().rotationXYZ(rotation.x() * deg, sign * rotation.y() * deg, sign * rotation.z() * deg));
        pose.m_85841_(scale.x(), scale.y(), scale.z());
    }
}
