package com.velvarix.client.render;

import com.velvarix.client.HudScale;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Projects world points onto the HUD so labels can be drawn next to them.
 *
 * The view-projection matrix and camera position are captured once per
 * frame from the render-level event; after that, a label is drawn with the
 * same GuiGraphics calls as the rest of the HUD.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class WorldLabels {

    private WorldLabels() {}

    /** A projected world point in gui coordinates, with its distance from the camera. */
    public record Spot(float x, float y, double distance) {}

    /**
     * Overwritten in place each frame, and read by project on the same thread.
     */
    private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
    private static Vec3 camera = Vec3.f_82478_;
    private static boolean ready;

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Capture the frame's matrices once particles have been drawn.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Matrix4f frustum = event.getProjectionMatrix();
        PoseStack pose = event.getPoseStack();
        // Projection times model-view; the pose is camera-relative, which is why project subtracts
        // the camera position.
        VIEW_PROJECTION.set(frustum).mul(pose.m_85850_().m_252922_());
        camera = event.getCamera().m_90583_();
        // Stays true until forget, so a stale matrix can be reused after rendering stops.
        ready = true;
    }

    public static void forget() { ready = false; }

    /** The camera position captured with the last frame's matrix. */
    public static Vec3 camera() { return camera; }

    /**
     * The HUD scale factor in effect between {@link #begin} and {@link #end}.
     * Projection divides the window size by it so labels land on their spot.
     */
    private static float unit = 1.0F;

    /** Open the gui pose at the HUD scale; pair with {@link #end}. */
    public static void begin(GuiGraphics g) {
        // unit must be set before width and height are read, or labels misplace.
        unit = HudScale.factor();
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(unit, unit, 1.0F);
    }

    public static void end(GuiGraphics g) {
        g.m_280168_().m_85849_();
        // Resets so that callers outside a begin/end pair project at scale 1.
        unit = 1.0F;
    }

    /** The width to aim at: the gui-scaled window divided by the HUD factor. */
    public static int width() { return Math.round(Minecraft.m_91087_().m_91268_().m_85445_() / unit); }

    public static int height() { return Math.round(Minecraft.m_91087_().m_91268_().m_85446_() / unit); }

    /**
     * Where a world point lands, or {@code null} when it is behind the camera,
     * too far off-screen, or no frame has been captured yet.
     */
    public static Spot project(Vec3 at) {
        if (!ready) return null;
        Minecraft mc = Minecraft.m_91087_();
        // The matrix expects a camera-relative position.
        Vector4f point = new Vector4f(
                (float) (at.f_82479_ - camera.f_82479_), (float) (at.f_82480_ - camera.f_82480_),
                (float) (at.f_82481_ - camera.f_82481_), 1.0F);
        VIEW_PROJECTION.transform(point);
        // A w near or below zero means the point is behind or at the camera, and the divide would
        // flip it.
        if (point.w() <= 0.0001F) return null;
        float ndcX = point.x() / point.w();
        float ndcY = point.y() / point.w();
        // Map NDC onto the HUD-scaled gui size.
        int gw = width();
        int gh = height();
        float px = (ndcX * 0.5F + 0.5F) * gw;
        // NDC y points up while gui y points down, hence the flip.
        float py = (1.0F - (ndcY * 0.5F + 0.5F)) * gh;
        // Accept points a margin off the edges, so labels slide out rather than pop.
        boolean inside = !(px < -240.0F) && !(px > gw + 240.0F) && !(py < -160.0F) && !(py > gh + 160.0F);
        return inside ? new Spot(px, py, at.m_82554_(camera)) : null;
    }

    /** Linear alpha from near (1.0) to far (0.0). */
    public static float fade(double distance, double nearRange, double farRange) {
        if (distance <= nearRange) return 1.0F;
        if (distance >= farRange) return 0.0F;
        // With near 8 and far 24, a distance of 16 gives 0.5.
        return (float) (1.0 - (distance - nearRange) / (farRange - nearRange));
    }

    public static int snap(float value) { return Math.round(value); }

    /** True while there is a frame to project against and the HUD is shown. */
    public static boolean available(GuiGraphics g) {
        Minecraft mc = Minecraft.m_91087_();
        // f_92062_ is the hide-gui flag; world labels vanish with the HUD.
        return ready && g != null && mc.f_91073_ != null && !mc.f_91066_.f_92062_;
    }

}
