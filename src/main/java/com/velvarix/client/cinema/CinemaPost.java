/*
 * Runs a fullscreen grading shader over the main render target while a film plays. The shader is
 * registered on the mod bus and stays null if loading fails. onStage, at the end of level
 * rendering, records the projection, eye and view rotation for project and copies the frame's
 * depth. apply copies the colour into scene, binds scene, depth and the previous frame as
 * samplers, sets the grade uniforms, draws a quad back onto main and saves the result into prev.
 * Any exception sets broken, after which both steps stop, and nothing here clears it.
 */
package com.velvarix.client.cinema;

import com.velvarix.VelvaRix;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * The cinema post pass: grade, depth of field and the frame effects folded into one
 * fullscreen shader pass over the main target. Also keeps the depth copy and the camera
 * of the frame the pass works from.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class CinemaPost {

    /**
     * Null when registration failed; the depth copy in onStage and all of apply then do nothing.
     */
    private static ShaderInstance shader;
    private static TextureTarget scene;
    private static TextureTarget depth;
    private static TextureTarget prev;
    /**
     * Set only by a successful depth copy and cleared at the start of each recorded stage; it
     * gates depth of field and the depth sampler.
     */
    private static boolean depthFresh;
    private static boolean broken;

    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Matrix4f VIEW = new Matrix4f();
    private static Vec3 eye = Vec3.f_82478_;
    /**
     * eye, VIEW and PROJECTION are meaningful only once onStage has set this; project returns null
     * before that.
     */
    private static boolean viewKnown;

    private CinemaPost() {
    }

    @Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Shaders {
        private Shaders() {
        }

        @SubscribeEvent
        public static void onRegister(RegisterShadersEvent event) {
            try {
                // The same vertex format is used to build the fullscreen quad in apply; the
                // callback stores the loaded instance.
                event.registerShader(new ShaderInstance(event.getResourceProvider(),
                        new ResourceLocation("velvarix", "cinema_post"), DefaultVertexFormat.f_85817_),
                        s -> shader = s);
            } catch (Exception e) {
                VelvaRix.LOGGER.warn("[VelvaRix] the cinema post shader could not be loaded; "
                        + "the film runs ungraded", e);
                shader = null;
            }
        }
    }

    /**
     * Creates the target on first use, or resizes it when the main target's size has changed;
     * linear filtering is set on creation and set again after a resize.
     */
    private static TextureTarget fit(TextureTarget target, int w, int h, boolean depthBuffer) {
        if (target == null) {
            target = new TextureTarget(w, h, depthBuffer, Minecraft.f_91002_);
            target.m_83936_(GL11.GL_LINEAR);
        } else if (target.f_83915_ != w || target.f_83916_ != h) {
            target.m_83941_(w, h, Minecraft.f_91002_);
            target.m_83936_(GL11.GL_LINEAR);
        }
        return target;
    }

    /** Records the camera of the frame and copies its depth for the post pass. */
    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // Only the after-level stage of an active, fully loaded film is recorded.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || !Cinema.active() || Cinema.loading()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Projection, eye and view are kept even when the shader is missing, so project works
        // without the post pass.
        PROJECTION.set(event.getProjectionMatrix());
        Camera camera = event.getCamera();
        eye = camera.m_90583_();
        // Rebuild the view rotation (z, then x, then y+180) so world coordinates land on
        // screen pixels, roll included.
        VIEW.identity()
                .rotateZ((float) Math.toRadians(Cinema.viewRoll()))
                .rotateX((float) Math.toRadians(camera.m_90589_()))
                .rotateY((float) Math.toRadians(camera.m_90590_() + 180.0f));
        viewKnown = true;
        // Cleared before the checks, so a frame skipped below, or a failed copy, never reuses the
        // previous frame's depth.
        depthFresh = false;
        if (broken || shader == null) {
            return;
        }
        // No depth copy while a shader pack is in use.
        if (com.velvarix.client.Shaders.packInUse()) {
            return;
        }
        try {
            RenderTarget main = mc.m_91385_();
            depth = fit(depth, main.f_83915_, main.f_83916_, true);
            depth.m_83945_(main);
            main.m_83947_(false);
            depthFresh = true;
        } catch (Exception e) {
            broken = true;
            VelvaRix.LOGGER.warn("[VelvaRix] cinema depth copy failed; depth of field is off", e);
        }
    }

    /**
     * Shared output buffer: underPack overwrites and returns it on each call, so a caller must not
     * hold the array across calls.
     */
    private static final float[] PACKED = new float[CinemaScript.GRADE.length];

    /** A softened copy of the grade for use under a shader pack; bloom is switched off. */
    private static float[] underPack(float[] grade) {
        // Copying first lets the entries not rewritten below, depth of field (18) and sharpen
        // (19), pass through unchanged.
        System.arraycopy(grade, 0, PACKED, 0, grade.length);
        PACKED[0] = grade[0] * 0.25f;
        // Contrast and saturation are pulled towards a neutral 1: a contrast of 1.2 becomes 1 +
        // 0.2 × 0.35 = 1.07, and a saturation of 1.2 becomes 1.12.
        PACKED[1] = 1 + (grade[1] - 1) * 0.35f;
        PACKED[2] = 1 + (grade[2] - 1) * 0.6f;
        PACKED[3] = grade[3] * 0.55f;
        PACKED[4] = grade[4] * 0.55f;
        PACKED[5] = grade[5] * 0.45f;
        PACKED[6] = Math.min(grade[6], 0.012f);
        PACKED[7] = 0;                   // bloom off
        PACKED[8] = grade[8] * 0.5f;
        // Lift is halved towards 0.
        for (int i = 9; i <= 11; i++) {
            PACKED[i] = grade[i] * 0.5f;
        }
        for (int i = 12; i <= 17; i++) {
            // Gamma and gain triples are pulled halfway to 1, so 1.4 becomes 1.2.
            PACKED[i] = 1 + (grade[i] - 1) * 0.5f;
        }
        return PACKED;
    }

    /** Project a world point to GUI pixels; null behind the lens. */
    public static float[] project(double x, double y, double z, int guiW, int guiH) {
        if (!viewKnown) {
            return null;
        }
        // The point is made relative to the eye to match VIEW, which holds rotation only.
        Vector4f p = new Vector4f(
                (float) (x - eye.f_82479_), (float) (y - eye.f_82480_), (float) (z - eye.f_82481_), 1);
        VIEW.transform(p);
        PROJECTION.transform(p);
        // A clip w near zero or negative puts the point at or behind the camera plane.
        if (p.w <= 0.01f) {
            return null;
        }
        float nx = p.x / p.w;
        float ny = p.y / p.w;
        // Maps clip space to GUI pixels with y flipped: NDC (0, 0) lands at the centre and (1, 1)
        // at the top-right corner (guiW, 0). The third value returned is the clip w.
        return new float[]{(nx * 0.5f + 0.5f) * guiW, (1 - (ny * 0.5f + 0.5f)) * guiH, p.w};
    }

    /** The eye position of the last recorded frame. */
    public static Vec3 eye() {
        return eye;
    }

    private static void blit(RenderTarget from, RenderTarget to) {
        // Copies only the colour buffer with nearest filtering, stretching if the sizes differ,
        // and then leaves the default framebuffer bound.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, from.f_83920_);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, to.f_83920_);
        GlStateManager._glBlitFrameBuffer(0, 0, from.f_83915_, from.f_83916_,
                0, 0, to.f_83915_, to.f_83916_,
                GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    // ---------------------------------------------------------------- the pass

    /**
     * Run the film over the frame already on the main target (blitted out), leaving the graded
     * result back on it, then keep a copy of it for the next frame unless frozen.
     */
    static void apply(GuiGraphics gui, int w, int h, float[] grade, float focus, float dofScale,
                      float dissolve, boolean freeze, float whip, float flash, float time, float blur) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a shader, or after a failure, the frame stays ungraded.
        if (broken || shader == null) {
            return;
        }
        if (com.velvarix.client.Shaders.packInUse()) {
            grade = underPack(grade);
        }
        try {
            RenderTarget main = mc.m_91385_();
            scene = fit(scene, main.f_83915_, main.f_83916_, false);
            prev = fit(prev, main.f_83915_, main.f_83916_, false);
            // The frame is copied out first because the shader reads it from scene while drawing
            // into main.
            blit(main, scene);
            main.m_83947_(true);
            shader.m_173350_("DiffuseSampler", scene.m_83975_());
            // Without a fresh depth copy, scene's colour texture is bound in place of depth; DofOn
            // below also requires depthFresh, so that colour is never used for depth of field.
            shader.m_173350_("DepthSampler", depthFresh && depth != null ? depth.m_83980_() : scene.m_83975_());
            shader.m_173350_("PrevSampler", prev.m_83975_());
            shader.m_173356_("TexelSize").m_7971_(1f / main.f_83915_, 1f / main.f_83916_);
            shader.m_173356_("Time").m_5985_(time);
            // Grade layout: 0 exposure, 1 contrast, 2 saturation, 3 temperature, 4 tint, 5
            // vignette, 6 grain, 7 bloom, 8 aberration, 9–11 lift, 12–14 gamma, 15–17 gain, 18
            // depth-of-field strength, 19 sharpen.
            shader.m_173356_("Exposure").m_5985_(grade[0]);
            shader.m_173356_("Contrast").m_5985_(grade[1]);
            shader.m_173356_("Saturation").m_5985_(grade[2]);
            shader.m_173356_("Temperature").m_5985_(grade[3]);
            shader.m_173356_("Tint").m_5985_(grade[4]);
            shader.m_173356_("Vignette").m_5985_(grade[5]);
            shader.m_173356_("Grain").m_5985_(grade[6]);
            shader.m_173356_("Bloom").m_5985_(grade[7]);
            shader.m_173356_("Aberration").m_5985_(grade[8]);
            shader.m_173356_("Lift").m_5889_(grade[9], grade[10], grade[11]);
            shader.m_173356_("Gamma").m_5889_(grade[12], grade[13], grade[14]);
            shader.m_173356_("Gain").m_5889_(grade[15], grade[16], grade[17]);
            shader.m_173356_("Sharpen").m_5985_(grade[19]);
            // Depth of field runs only with fresh depth and an effective strength above 0.001; a
            // grade of 0.5 with a dofScale of 0.001 gives 0.0005, which leaves it off.
            boolean dof = depthFresh && grade[18] * dofScale > 0.001f;
            shader.m_173356_("DofOn").m_5985_(dof ? 1f : 0f);
            shader.m_173356_("DofScale").m_5985_(grade[18] * dofScale);
            shader.m_173356_("Focus").m_5985_(focus);
            shader.m_173356_("Near").m_5985_(0.05f);
            shader.m_173356_("Far").m_5985_(mc.f_91063_.m_172790_());
            shader.m_173356_("Dissolve").m_5985_(dissolve);
            shader.m_173356_("Whip").m_5985_(whip);
            shader.m_173356_("Flash").m_5985_(flash);
            shader.m_173356_("Blur").m_5985_(blur);
            RenderSystem.setShader(() -> shader);
            // Blending and depth testing are switched off so the quad overwrites every pixel;
            // depth test and depth writes are turned back on after the draw.
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            Matrix4f pose = gui.m_280168_().m_85850_().m_252922_();
            BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
            // The quad covers w × h GUI units; v is 0 at the bottom and 1 at the top because GUI y
            // grows downward while texture v grows upward.
            buffer.m_252986_(pose, 0, h, 0).m_7421_(0, 0).m_5752_();
            buffer.m_252986_(pose, w, h, 0).m_7421_(1, 0).m_5752_();
            buffer.m_252986_(pose, w, 0, 0).m_7421_(1, 1).m_5752_();
            buffer.m_252986_(pose, 0, 0, 0).m_7421_(0, 1).m_5752_();
            BufferUploader.m_231202_(buffer.m_231175_());
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            // When frozen, prev keeps the last saved frame, so PrevSampler goes on showing it.
            if (!freeze) {
                // Keep the graded frame for the next frame's PrevSampler.
                blit(main, prev);
                main.m_83947_(true);
            }
        } catch (Exception e) {
            // A failure here switches off both the pass and the depth copy from now on.
            broken = true;
            VelvaRix.LOGGER.warn("[VelvaRix] cinema post pass failed; the film runs ungraded", e);
        }
    }
}
