package com.velvarix.client.render;

import com.velvarix.client.cinema.CinemaMesh;
import com.velvarix.entity.GullEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Draws a gull's cinema mesh with the wings animated by the entity itself. */
@OnlyIn(Dist.CLIENT)
public class GullRenderer extends EntityRenderer<GullEntity> {

    /** Shoulder joint offset from the body origin; x is mirrored per side. */
    private static final float SHOULDER_X = 0.070F;
    /**
     * Shoulder offsets are in mesh units before the gull's scale.
     */
    private static final float SHOULDER_Y = 0.045F;
    private static final float SHOULDER_Z = 0.040F;

    /** Distance along the inner wing from the shoulder to the elbow hinge. */
    private static final float INNER = 0.42F;

    public GullRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // Zero shadow radius, so the gull casts no shadow.
        f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(GullEntity gull, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        CinemaMesh body = CinemaMesh.get("gull_body");
        CinemaMesh bl = CinemaMesh.get("gull_wing_in_l");
        CinemaMesh hl = CinemaMesh.get("gull_wing_out_l");
        CinemaMesh br = CinemaMesh.get("gull_wing_in_r");
        CinemaMesh hr = CinemaMesh.get("gull_wing_out_r");
        // Any mesh that has not loaded skips the whole gull for this frame.
        if (body == null || bl == null || hl == null || br == null || hr == null) return;

        float roll = Mth.m_14179_(partial, gull.rollO, gull.roll);
        float swoop = Mth.m_14179_(partial, gull.pitchO, gull.pitch);
        float beat = Mth.m_14179_(partial, gull.beatO, gull.beat);
        float spread = Mth.m_14179_(partial, gull.flappingO, gull.flapping);
        // Rotation lerp so the heading takes the short way across the 360 to 0 wrap.
        float heading = Mth.m_14189_(partial, gull.f_19859_, gull.m_146908_());

        // The inner wing swings with the beat; the outer wing lags a little behind it.
        float stroke = Mth.m_14031_(beat);
        // The inner wing swings from -29 to 43 degrees at full spread; folded, it rests at 7.
        float in = 7.0F + spread * 36.0F * stroke;
        // Lags the beat by 0.7 radians; at full spread it ranges from -35 to 13 degrees.
        float out = -5.0F + spread * (24.0F * Mth.m_14031_(beat - 0.7F) - 6.0F);
        // Dipping on the downstroke, tucking up on the recovery.
        float bob = -spread * 0.030F * stroke;

        // Every vertex takes the entity's packed light.
        CinemaMesh.Light lit = (x, y, z) -> light;
        // A little size variety between gulls.
        float scale = 0.92F + (Math.floorMod(gull.m_19879_() * 31, 17) / 17.0F) * 0.20F;

        pose.m_85836_();
        // Lift the body a little off the ground.
        pose.m_85837_(0.0D, 0.15D + bob, 0.0D);
        // Order matters: turn to the heading first, then pitch and roll about the turned axes.
        pose.m_252781_(Axis.f_252436_.m_252977_(-heading));
        pose.m_252781_(Axis.f_252529_.m_252977_(swoop));
        pose.m_252781_(Axis.f_252403_.m_252977_(roll));
        pose.m_85841_(scale, scale, scale);

        // Wings come after the body inside the same scaled pose, so they scale with it.
        body.render(pose, buffer, lit, 0.0F, 1.0F);
        wing(pose, buffer, lit, bl, hl, +1, in, out);
        wing(pose, buffer, lit, br, hr, -1, in, out);

        pose.m_85849_();

        // Called after the pop so the name tag and other super drawing use the unscaled pose.
        super.m_7392_(gull, yaw, partial, pose, buffer, light);
    }

    /** One wing: inner part hinged at the shoulder, outer part folded at the elbow. */
    private static void wing(PoseStack pose, MultiBufferSource buffer, CinemaMesh.Light lit,
                             CinemaMesh inner, CinemaMesh outer, int right, float inAngle, float outAngle) {
        pose.m_85836_();
        // Negating x for the right wing also flips the hinge angles, so both wings beat as mirror
        // images.
        pose.m_252880_(right * SHOULDER_X, SHOULDER_Y, SHOULDER_Z);
        pose.m_252781_(Axis.f_252403_.m_252977_(right * inAngle));
        inner.render(pose, buffer, lit, 0.0F, 1.0F);

        // Moves along the rotated inner wing, so the elbow follows the shoulder's swing.
        pose.m_85837_(right * INNER, 0.0D, 0.0D);
        pose.m_252781_(Axis.f_252403_.m_252977_(right * outAngle));
        outer.render(pose, buffer, lit, 0.0F, 1.0F);
        pose.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(GullEntity gull) {
        // A fixed texture; the meshes are drawn without it.
        return new ResourceLocation("velvarix", "textures/cinema/gull_body/white.png");
    }
}
