package com.velvarix.client.cinema;

import com.velvarix.client.Shaders;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Draws the scripted cinematic effects: light beams, warm/cold/green glows, heartbeat
 * pulses, flames, drifting gulls, light shafts, the storm funnel, cloud curtains,
 * glowing water, breaking waves and the moon.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class CinemaFx {

    private CinemaFx() {}

    // ===== Flash amount (lightning / script flashes) ===================================
    // Fast decay plus a small rebound, scaled by the flash intensity.
    public static float flash(float t) {
        CinemaScript s = Cinema.script();
        if (s == null) return 0F;
        float best = 0F;
        for (var f : s.fx) {
            if (!f.kind().equals("lightning") && !f.kind().equals("flash")) continue;
            float d = t - f.t0();
            // Entries more than 1.2 s old are skipped. By then both terms are below about 1e-4.
            if (d < 0 || d > 1.2F) continue;
            // Main flash decays with e^(-9d) and a rebound of 0.55 peaks 0.18 s later. Example: at
            // d = 0.18 the main term is e^-1.62 ≈ 0.20 and the rebound 0.55, so k ≈ 0.75.
            float k = (float) Math.exp(-d * 9.0F) + 0.55F * (float) Math.exp(-Math.abs(d - 0.18F) * 22.0F);
            // Only "flash" entries read a custom amplitude from args[0]. Lightning always uses
            // 0.75, as does a flash with no args.
            float amp = f.kind().equals("flash") && f.args().length > 0 ? (float) f.args()[0] : 0.75F;
            // Overlapping flashes take the brightest, not the sum, so the result stays within
            // 0..1.
            best = Math.max(best, Mth.m_14036_(k * amp, 0F, 1F));
        }
        return best;
    }

    // ===== SKY stage: moon, placed at a fixed distance from the camera ================

    @SubscribeEvent
    public static void onSky(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        var s = Cinema.script();
        if (s == null || Cinema.loading()) return;
        float t = Cinema.time(e.getPartialTick());
        Vec3 cam = e.getCamera().m_90583_();
        PoseStack ps = e.getPoseStack();
        var buffers = Minecraft.m_91087_().m_91269_().m_110104_();

        // Push the fog far out for this pass so the distant moon is not fogged away.
        float fogStart = RenderSystem.getShaderFogStart(), fogEnd = RenderSystem.getShaderFogEnd();
        RenderSystem.setShaderFogStart(1.0e6F);
        RenderSystem.setShaderFogEnd(2.0e6F);
        ps.m_85836_();
        ps.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        undoModelView(ps);
        for (var f : s.fx) {
            if (!f.kind().equals("moon")) continue;
            if (t < f.t0() || t > f.t1()) continue;
            // Fades in over the first 1.2 s and out over the last 1.2 s. An effect shorter than
            // 2.4 s never reaches full strength: a 2 s effect peaks at 1 / 1.2 ≈ 0.83.
            float in = Mth.m_14036_(Math.min((t - f.t0()) / 1.2F, (f.t1() - t) / 1.2F), 0F, 1F);
            moon(ps, buffers, cam, f.args(), in);
        }
        ps.m_85849_();
        // Flush while the pushed-out fog is still set. Restoring the fog first would draw the moon
        // with the normal fog.
        buffers.m_109911_();
        RenderSystem.setShaderFogStart(fogStart);
        RenderSystem.setShaderFogEnd(fogEnd);
    }

    // ===== WORLD stage (after weather) =================================================

    // Multiplies the inverse of the current model-view matrix into the pose, so the
    // camera-relative translation below places effects in world space. Skipped when the
    // model-view is the identity.
    private static void undoModelView(PoseStack ps) {
        Matrix4f mv = new Matrix4f(RenderSystem.getModelViewMatrix());
        // The identity check skips an inverse and a multiply that would change nothing.
        if ((mv.properties() & Matrix4f.PROPERTY_IDENTITY) != 0) return;
        // mulLocal applies the inverse on the left, after the camera translation, cancelling the
        // camera rotation that RenderSystem will still apply.
        ps.m_85850_().m_252922_().mulLocal(mv.invert());
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        CinemaScript s = Cinema.script();
        if (s == null || Cinema.loading()) return;
        float t = Cinema.time(e.getPartialTick());
        float clock = Cinema.clock(e.getPartialTick());
        var o = Cinema.origin();
        Vec3 cam = e.getCamera().m_90583_();
        PoseStack ps = e.getPoseStack();
        var buffers = Minecraft.m_91087_().m_91269_().m_110104_();

        ps.m_85836_();
        ps.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        undoModelView(ps);
        for (var f : s.fx) {
            // Inactive entries are skipped before fxArgs is called, so it only runs for times
            // inside [t0, t1].
            if (t < f.t0() || t > f.t1()) continue;
            double[] a = Cinema.fxArgs(f, t);
            float in = Mth.m_14036_(Math.min((t - f.t0()) / 1.2F, (f.t1() - t) / 1.2F), 0F, 1F);
            // Missing position args default to the script origin itself.
            double x = o.m_123341_() + (a.length > 0 ? a[0] : 0);
            double y = o.m_123342_() + (a.length > 1 ? a[1] : 0);
            double z = o.m_123343_() + (a.length > 2 ? a[2] : 0);
            // With a shader pack active the synthetic light glows are skipped.
            boolean pack = Shaders.packInUse();
            if (pack && (f.kind().equals("warmlight") || f.kind().equals("coldlight")
                    || f.kind().equals("greenlight") || f.kind().equals("pulse"))) continue;
            switch (f.kind()) {
                case "beam" -> beam(ps, buffers, cam, x, y, z, clock, in, a.length > 3 ? a[3] : 0.9);
                case "greenlight" -> glow(ps, buffers, cam, x, y, z, a.length > 3 ? (float) a[3] : 3F,
                        0x5CFF9A, in * (0.8F + 0.2F * Mth.m_14031_(clock * 2.2F)));
                case "warmlight" -> glow(ps, buffers, cam, x, y, z, a.length > 3 ? (float) a[3] : 1.5F,
                        0xFFC46A, in * (a.length > 4 ? (float) a[4] : 1F)
                                * (0.86F + 0.08F * Mth.m_14031_(clock * 7F) + 0.06F * Mth.m_14031_(clock * 13F)));
                case "pulse" -> {
                    // Heartbeat (lub-dub) glow repeating every period.
                    double period = a.length > 4 ? a[4] : 1.6;
                    // Phase within the current beat, 0 at the start of each beat and just under 1
                    // at its end. Java's % keeps the sign of t - t0, which is never negative here
                    // because the loop skips times before t0.
                    double ph = ((t - f.t0()) % period) / period; // 0..1 per beat
                    // Two Gaussian bumps of width 0.07 make the beat: the lub at ph 0 with height
                    // 1, then the dub at ph 0.27 with height 0.65. Example: at ph = 0.27 the beat
                    // is 0.65, giving a size factor of 0.75 + 0.3 * 0.65 ≈ 0.95 and alpha 0.35 +
                    // 0.65 * 0.65 ≈ 0.77.
                    double beat = Math.exp(-Math.pow(ph / 0.07, 2)) + 0.65 * Math.exp(-Math.pow((ph - 0.27) / 0.07, 2));
                    // A third bump centred at ph = 1.0 makes the first thump begin rising just
                    // before the wrap. Without it the glow would jump back to full brightness at
                    // the start of every beat.
                    beat += Math.exp(-Math.pow((ph - 1.0) / 0.07, 2)) * 1.0;
                    glow(ps, buffers, cam, x, y, z,
                            (float) ((a.length > 3 ? a[3] : 6.0) * (0.75 + 0.3 * beat)),
                            0x5CFFB0, in * (float) (0.35 + 0.65 * beat));
                }
                case "coldlight" -> glow(ps, buffers, cam, x, y, z, a.length > 3 ? (float) a[3] : 2F,
                        0xA8C8FF, in * (a.length > 4 ? (float) a[4] : 1F));
                case "gulls" -> gulls(ps, buffers, x, y, z, a, clock);
                case "shaft" -> shaft(ps, buffers, cam, x, y, z, a, in, clock);
                case "flame" -> flame(ps, buffers, cam, x, y, z, a.length > 3 ? (float) a[3] : 1F,
                        Mth.m_14036_((t - f.t0()) / 0.15F, 0F, 1F) * Mth.m_14036_((f.t1() - t) / 0.3F, 0F, 1F), clock);
                case "funnel" -> funnel(ps, buffers, cam, x, y, z, a, in, clock);
                case "glowwater" -> glowWater(ps, buffers, x, y, z, a, in, clock);
                case "curtain" -> { } // drawn in the pass below, with the fog pushed out
                case "wave" -> wave(ps, buffers, x, y, z, a, t - f.t0(), f.t1() - f.t0(), clock);
                default -> {}
            }
        }
        ps.m_85849_();
        // Flushing here ends the main batch under normal fog before the curtain pass changes it.
        buffers.m_109911_();

        // Curtain pass: fog pushed far out so the distant walls are not fogged away.
        float fogStart = RenderSystem.getShaderFogStart(), fogEnd = RenderSystem.getShaderFogEnd();
        RenderSystem.setShaderFogStart(1.0e6F);
        RenderSystem.setShaderFogEnd(2.0e6F);
        ps.m_85836_();
        ps.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        undoModelView(ps);
        for (var f : s.fx) {
            if (!f.kind().equals("curtain")) continue;
            if (t < f.t0() || t > f.t1()) continue;
            double[] a = Cinema.fxArgs(f, t);
            float in = Mth.m_14036_(Math.min((t - f.t0()) / 1.2F, (f.t1() - t) / 1.2F), 0F, 1F);
            // Curtains read a[0..2] directly, so a curtain entry needs at least three args.
            curtain(ps, buffers, o.m_123341_() + a[0], o.m_123342_() + a[1], o.m_123343_() + a[2], a, in, clock);
        }
        ps.m_85849_();
        buffers.m_109911_();
        RenderSystem.setShaderFogStart(fogStart);
        RenderSystem.setShaderFogEnd(fogEnd);
    }

    // ----- types -------------------------------------------------------------------

    // Nested in a RenderType subclass to reach the protected render state shards.
    private static final class Types extends RenderType {
        private Types() {
            // The constructor only exists to make the nested type legal. The name and shards
            // passed to it are placeholders and are never drawn.
            super("velvarix_cinema_types", DefaultVertexFormat.f_85814_, VertexFormat.Mode.QUADS, 256, false, false,
                    () -> {}, () -> {});
        }

        /**
         * SOFT and GLOW share the same vertex format and shards except for the transparency shard.
         * GLOW uses a different blend, which the beam, glow and shaft layers rely on to stack.
         */
        static final RenderType SOFT = m_173215_("velvarix_cinema_soft", DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.QUADS, 256 << 10, false, true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(Types.f_173104_)
                        .m_110685_(Types.f_110139_)
                        .m_110661_(Types.f_110110_)
                        .m_110687_(Types.f_110115_)
                        .m_110691_(false));

        static final RenderType CLOUD = m_173215_("velvarix_cinema_cloud", DefaultVertexFormat.f_85818_,
                VertexFormat.Mode.QUADS, 64 << 10, false, true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(Types.f_173101_)
                        .m_173290_(new RenderStateShard.TextureStateShard(CinemaFx.STORM, false, false))
                        .m_110685_(Types.f_110139_)
                        .m_110661_(Types.f_110110_)
                        .m_110687_(Types.f_110115_)
                        .m_110691_(false));

        /**
         * WAVE differs from SOFT only in the sort-on-upload flag, which is false here.
         */
        static final RenderType WAVE = m_173215_("velvarix_cinema_wave", DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.QUADS, 256 << 10, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(Types.f_173104_)
                        .m_110685_(Types.f_110139_)
                        .m_110661_(Types.f_110110_)
                        .m_110687_(Types.f_110115_)
                        .m_110691_(false));

        static final RenderType GLOW = m_173215_("velvarix_cinema_glow", DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.QUADS, 256 << 10, false, true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(Types.f_173104_)
                        .m_110685_(Types.f_110136_)
                        .m_110661_(Types.f_110110_)
                        .m_110687_(Types.f_110115_)
                        .m_110691_(false));
    }

    private static final ResourceLocation STORM = new ResourceLocation("velvarix", "textures/environment/storm_cloud.png");
    // moon_phases is a 4x2 grid; top-left = full moon.
    private static final ResourceLocation MOON = new ResourceLocation("textures/environment/moon_phases.png");
    private static final ResourceLocation CURTAIN = new ResourceLocation("textures/misc/white.png");

    private static final int SEGMENTS = 28;

    /**
     * All storm-cloud drawing goes through this accessor, so changing the texture means editing
     * STORM alone.
     */
    private static ResourceLocation stormCloud() { return STORM; }

    // ----- light beam---------------------------------------------------------

    private static void beam(PoseStack ps, MultiBufferSource buffers, Vec3 cam,
            double x, double y, double z, float t, float in, double speed) {
        VertexConsumer vc = buffers.m_6299_(Types.GLOW);
        Matrix4f m = ps.m_85850_().m_252922_();
        Vec3 lamp = new Vec3(x, y, z);
        double len = 90.0;
        int segs = 16;

        for (int side = 0; side < 2; side++) {
            // The second side is offset by π, so the lamp throws two opposite beams.
            double ang = t * speed + side * Math.PI;
            // Nearly level beam with a slight downward tilt, sweeping around the lamp.
            Vec3 dir = new Vec3(Math.cos(ang), -0.03, Math.sin(ang)).m_82541_();

            for (int k = 0; k < segs; k++) {
                double d0 = len * k / segs, d1 = len * (k + 1) / segs;
                Vec3 p0 = lamp.m_82549_(dir.m_82490_(d0)), p1 = lamp.m_82549_(dir.m_82490_(d1));
                Vec3 view = p0.m_82549_(p1).m_82490_(0.5).m_82546_(cam).m_82541_();
                // The quad is widened perpendicular to both the beam and the line of sight, so it
                // always faces the camera. When those two are parallel the cross product vanishes,
                // and that segment is dropped to avoid normalising a zero vector.
                Vec3 across = dir.m_82537_(view);
                if (across.m_82556_() < 1.0e-6) continue;
                across = across.m_82541_();
                // Width grows from 0.45 at the lamp to 0.45 + 90 * 0.09 = 8.55 blocks at the far
                // end of the 90-block beam.
                double w0 = 0.45 + d0 * 0.09, w1 = 0.45 + d1 * 0.09;
                float a0f = (float) Math.pow(1.0 - d0 / len, 1.4), a1f = (float) Math.pow(1.0 - d1 / len, 1.4);
                // Brighter when the beam points toward the camera...
                float facing = (float) Math.max(0, -dir.m_82526_(lamp.m_82546_(cam).m_82541_()));
                float boost = 1F + facing * 0.4F;
                // ...but faded back when looking almost straight down it.
                if (facing > 0.75F) boost *= Math.max(0.15F, 1F - (facing - 0.75F) * 3.4F);
                // Three nested layers: narrow and bright to wide and faint.
                float[][] layers = { {0.30F, 0.30F}, {0.65F, 0.13F}, {1.00F, 0.05F} }; // scale, peak alpha
                for (float[] L : layers) {
                    double a0w = w0 * L[0], a1w = w1 * L[0];
                    float a0 = in * L[1] * a0f * boost, a1 = in * L[1] * a1f * boost;
                    vertex(vc, m, p0.m_82546_(across.m_82490_(a0w)), 0xFFF0C8, a0);
                    vertex(vc, m, p0.m_82549_(across.m_82490_(a0w)), 0xFFF0C8, a0);
                    vertex(vc, m, p1.m_82549_(across.m_82490_(a1w)), 0xFFF0C8, a1);
                    vertex(vc, m, p1.m_82546_(across.m_82490_(a1w)), 0xFFF0C8, a1);
                }
            }
        }
        glow(ps, buffers, cam, x, y, z, 2.6F, 0xFFF0C8, in);
    }

    /** A camera-facing soft light: three nested discs fading to their rims, pulled a
     *  little toward the camera, and faded out when the camera gets close. */
    static void glow(PoseStack ps, MultiBufferSource buffers, Vec3 cam,
            double x, double y, double z, float size, int rgb, float a) {
        VertexConsumer vc = buffers.m_6299_(Types.GLOW);
        Matrix4f m = ps.m_85850_().m_252922_();
        Vec3 centre = new Vec3(x, y, z);
        Vec3 to = centre.m_82546_(cam).m_82541_();      // toward the glow
        Vec3 right = to.m_82537_(new Vec3(0, 1, 0));
        // A glow straight above or below the camera has no horizontal cross product, so a fixed X
        // axis is used instead.
        if (right.m_82556_() < 1.0e-6) right = new Vec3(1, 0, 0);
        right = right.m_82541_();
        Vec3 up = right.m_82537_(to).m_82541_();
        double dist = centre.m_82554_(cam);

        // Smooth fade-out as the camera comes within a few sizes of the light.
        float close = Mth.m_14036_((float) (dist / (size * 3F) - 0.35F) / 0.65F, 0F, 1F);
        a *= close * close * (3F - 2F * close);
        if (a <= 0.002F) return;

        // Pulled toward the camera by at most half the distance, so the disc never passes the
        // camera.
        Vec3 near = centre.m_82546_(to.m_82490_(Math.min(size * 0.8, dist * 0.5)));

        // Wide faint halo and a tighter brighter bloom...
        disc(vc, m, near, right, up, size * 1.7F, rgb, a * 0.09F);
        disc(vc, m, near, right, up, size * 0.75F, rgb, a * 0.20F);
        // ...around a small white core.
        disc(vc, m, near, right, up, size * 0.2F, 0xFFFFFF, a * 0.40F);
    }

    private static void disc(VertexConsumer vc, Matrix4f m, Vec3 c, Vec3 right, Vec3 up,
            double r, int rgb, float a) {
        int segs = 28;
        for (int i = 0; i < segs; i++) {
            double a0 = Math.PI * 2 * i / segs, a1 = Math.PI * 2 * (i + 1) / segs;
            Vec3 e0 = c.m_82549_(right.m_82490_(Math.cos(a0) * r)).m_82549_(up.m_82490_(Math.sin(a0) * r));
            Vec3 e1 = c.m_82549_(right.m_82490_(Math.cos(a1) * r)).m_82549_(up.m_82490_(Math.sin(a1) * r));
            // Each wedge is a quad with the centre repeated. Only one triangle of it has area, and
            // the rim vertices get alpha 0 so the disc fades outward.
            vertex(vc, m, c, rgb, a);
            vertex(vc, m, c, rgb, a);
            vertex(vc, m, e1, rgb, 0);
            vertex(vc, m, e0, rgb, 0);
        }
    }

    /** The moon: a textured quad at a fixed distance in direction (a[0], a[1], a[2]),
     *  a[3] degrees across, with a soft halo when no shader pack is active. */
    private static void moon(PoseStack ps, MultiBufferSource buffers, Vec3 cam, double[] a, float in) {
        Vec3 dir = new Vec3(a[0], a[1], a[2]).m_82541_();
        double dist = 150.0;
        // a[3] is treated as an angle and turned into a half-width at 150 blocks. The default 9°
        // gives tan(9°) * 150 ≈ 23.8 blocks.
        double size = Math.tan(Math.toRadians(a.length > 3 ? a[3] : 9.0)) * dist;
        float bright = a.length > 4 ? (float) a[4] : 1F;
        Vec3 c = cam.m_82549_(dir.m_82490_(dist));
        // Crossing with world up fails for a moon straight overhead, because dir and up are
        // parallel and there is no fallback here.
        Vec3 right = dir.m_82537_(new Vec3(0, 1, 0)).m_82541_();
        Vec3 up = right.m_82537_(dir).m_82541_();
        Matrix4f m = ps.m_85850_().m_252922_();
        if (!Shaders.packInUse()) {
            VertexConsumer glowVc = buffers.m_6299_(Types.GLOW);
            disc(glowVc, m, c.m_82546_(dir.m_82490_(2.0)), right, up, size * 3.2, 0xB8D4FF, in * 0.16F * bright);
            disc(glowVc, m, c.m_82546_(dir.m_82490_(2.0)), right, up, size * 1.5, 0xDDE8FF, in * 0.22F * bright);
        }
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110488_(MOON));
        Matrix3f n = ps.m_85850_().m_252943_();
        // Brightness is baked into the vertex colour. A bright value above 1 pushes it past 255.
        int lv = (int) (255F * in * bright);
        Vec3[] corners = {
                c.m_82546_(right.m_82490_(size)).m_82546_(up.m_82490_(size)),
                c.m_82549_(right.m_82490_(size)).m_82546_(up.m_82490_(size)),
                c.m_82549_(right.m_82490_(size)).m_82549_(up.m_82490_(size)),
                c.m_82546_(right.m_82490_(size)).m_82549_(up.m_82490_(size)) };
        // These UVs pick the top-left quarter-by-half cell of the texture. The U values run from
        // 0.25 down to 0, which mirrors the cell horizontally.
        float[][] uv = { {0.25F, 0.5F}, {0F, 0.5F}, {0F, 0F}, {0.25F, 0F} };
        for (int i = 0; i < 4; i++) {
            vc.m_252986_(m, (float) corners[i].f_82479_, (float) corners[i].f_82480_, (float) corners[i].f_82481_)
                    .m_6122_(lv, lv, lv, 255).m_7421_(uv[i][0], uv[i][1]).m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(15728880).m_252939_(n, 0, 0, 1).m_5752_();
        }
    }

    /** A candle/lantern flame: teardrop silhouette that flickers (two-frequency size
     *  jitter + slight sway), an orange body, pale inner core, small blue base, and
     *  a faint halo. */
    private static void flame(PoseStack ps, MultiBufferSource buffers, Vec3 cam,
            double x, double y, double z, float size, float in, float clock) {
        VertexConsumer vc = buffers.m_6299_(Types.GLOW);
        Matrix4f m = ps.m_85850_().m_252922_();
        Vec3 base = new Vec3(x, y, z);
        Vec3 to = base.m_82546_(cam);
        // Horizontal perpendicular to the view line, so flames stay upright while turning to face
        // the camera.
        Vec3 right = new Vec3(-to.f_82481_, 0, to.f_82479_);
        if (right.m_82556_() < 1.0e-6) right = new Vec3(1, 0, 0);
        right = right.m_82541_();

        // Per-position phase, so flames at different spots flicker out of step. Java's % can
        // return a negative here, which only shifts the phase.
        float seed = (float) ((x * 13.1 + z * 7.7) % 6.283);
        float flick = 0.86F + 0.10F * Mth.m_14031_(clock * 17F + seed) + 0.06F * Mth.m_14031_(clock * 31F + seed * 2F);
        float sway = 0.006F * Mth.m_14031_(clock * 9F + seed) * size;
        float h = 0.105F * size * flick, w = 0.026F * size;

        // wide orange-red outer body, then the orange body
        teardrop(vc, m, base.m_82520_(0, -0.012 * size, 0), right, w * 1.25F, h * 1.08F, sway, 0xFF7A22, 0.55F * in);
        teardrop(vc, m, base, right, w, h, sway, 0xFFB648, 0.85F * in);
        // pale core + small blue base
        teardrop(vc, m, base.m_82520_(0, 0.006 * size, 0), right, w * 0.50F, h * 0.55F, sway * 0.6F, 0xFFF6D8, 0.95F * in);
        teardrop(vc, m, base.m_82520_(0, -0.006 * size, 0), right, w * 0.60F, h * 0.22F, 0F, 0x6A8CFF, 0.35F * in);
        // faint halo around the flame
        Vec3 up = new Vec3(0, 1, 0);
        disc(vc, m, base.m_82520_(0, h * 0.45, 0).m_82546_(to.m_82541_().m_82490_(0.02)),
                right, up, 0.16F * size, 0xFFB050, 0.12F * in);
    }

    /** One flame silhouette: rounded base, pointed tip that leans `sway` sideways.
     *  Fan from the centre, fading to transparent at the outline. */
    private static void teardrop(VertexConsumer vc, Matrix4f m, Vec3 base, Vec3 right,
            float w, float h, float sway, int rgb, float a) {
        int n = 10;
        Vec3 up = new Vec3(0, 1, 0);
        Vec3 c = base.m_82549_(up.m_82490_(h * 0.32)); // centre sits just above the base
        Vec3 prev = null;
        for (int i = 0; i <= n; i++) {
            double ang = Math.PI * 2 * i / n;
            double sx = Math.sin(ang), cy = Math.cos(ang);
            // Upper half narrows toward a point as cy approaches 1, while the lower half keeps the
            // full width for a rounded base.
            double r = cy > 0 ? w * (1 - Math.pow(cy, 1.6)) : w;
            double yy = cy > 0 ? h * cy * 0.68 : h * cy * 0.32;
            // The sway scales with cy², so the tip leans and the base stays put.
            double tipShift = cy > 0 ? sway * cy * cy : 0;
            Vec3 p = c.m_82549_(right.m_82490_(sx * r + tipShift)).m_82549_(up.m_82490_(yy));
            if (prev != null) {
                vertex(vc, m, c, rgb, a);
                vertex(vc, m, c, rgb, a);
                vertex(vc, m, p, rgb, 0);
                vertex(vc, m, prev, rgb, 0);
            }
            prev = p;
        }
    }

    // ----- seagulls ----------------------------------------------------------------

    /** Gulls circling the given point at varying heights: mostly gliding, now and
     *  then flapping, with radius/altitude/speed jittered per bird so the flock
     *  never moves as one. */
    private static void gulls(PoseStack ps, MultiBufferSource buffers,
            double cx, double cy, double cz, double[] a, float clock) {
        VertexConsumer vc = buffers.m_6299_(Types.SOFT);
        Matrix4f m = ps.m_85850_().m_252922_();
        double radius = a.length > 3 ? a[3] : 20;
        int count = a.length > 4 ? (int) a[4] : 8;
        double span = a.length > 5 ? a[5] : 0.9; // wing length
        for (int i = 0; i < count; i++) {
            // The seed depends only on the index, so each bird keeps the same path every frame.
            double seed = i * 12.9898;
            double speed = 0.12 + (0.5 + 0.5 * Math.sin(seed)) * 0.08;    // per-bird gait
            double r = radius * (0.45 + 0.55 * (0.5 + 0.5 * Math.sin(seed * 1.7)));
            // Even and odd birds circle in opposite directions. The heading on the next line flips
            // with them so wings stay aligned with the flight.
            double ang = clock * speed * (i % 2 == 0 ? 1 : -1) + seed;
            double h = cy + Math.sin(seed * 2.3) * radius * 0.18 + Math.sin(clock * 0.4 + seed) * 1.2;
            double x = cx + Math.cos(ang) * r, z = cz + Math.sin(ang) * r;
            double hx = -Math.sin(ang) * (i % 2 == 0 ? 1 : -1), hz = Math.cos(ang) * (i % 2 == 0 ? 1 : -1); // heading
            double sx = -hz, sz = hx; // right wing axis
            float flap = (float) Math.sin(clock * (5.5 + (i % 3)) + seed);
            // mostly gliding (wings held slightly raised), flapping the rest of the time
            boolean glide = Math.sin(clock * 0.7 + seed) > 0.35;
            // Gliding about 31% of the time, since sin exceeds 0.35 on roughly that share of its
            // cycle. A raised wing then holds at 0.12 spans.
            double lift = (glide ? 0.12 : flap * 0.45) * span; // wing-tip rise
            // wings: light inner part + dark tip
            int body = 0xF2F2EE, tip = 0x2E3236;
            double half = span * 0.5;
            vertex(vc, m, x, h, z, body, 0.95F);
            vertex(vc, m, x + hx * 0.18, h, z + hz * 0.18, body, 0.95F);
            vertex(vc, m, x + sx * half + hx * 0.05, h + lift, z + sz * half + hz * 0.05, body, 0.95F);
            vertex(vc, m, x + sx * half * 1.8, h + lift * 1.6 - 0.05, z + sz * half * 1.8, tip, 0.95F);
            vertex(vc, m, x, h, z, body, 0.95F);
            vertex(vc, m, x + hx * 0.18, h, z + hz * 0.18, body, 0.95F);
            vertex(vc, m, x - sx * half + hx * 0.05, h + lift, z - sz * half + hz * 0.05, body, 0.95F);
            vertex(vc, m, x - sx * half * 1.8, h + lift * 1.6 - 0.05, z - sz * half * 1.8, tip, 0.95F);
            // body: small needle quad
            vertex(vc, m, x - hx * 0.25, h - 0.04, z - hz * 0.25, body, 0.95F);
            vertex(vc, m, x + hx * 0.30, h - 0.02, z + hz * 0.30, body, 0.95F);
            vertex(vc, m, x + hx * 0.30, h + 0.05, z + hz * 0.30, body, 0.95F);
            vertex(vc, m, x - hx * 0.25, h + 0.04, z - hz * 0.25, body, 0.95F);
        }
    }

    /** A light shaft: five stacked additive ribbons along `dir`, brightest in the
     *  middle, widening and fading to nothing at the far end. */
    private static void shaft(PoseStack ps, MultiBufferSource buffers, Vec3 cam,
            double x, double y, double z, double[] a, float in, float clock) {
        VertexConsumer vc = buffers.m_6299_(Types.GLOW);
        Matrix4f m = ps.m_85850_().m_252922_();
        // A shaft needs at least 11 args: a[3..5] direction, a[6] width, a[7] height, a[8] length,
        // a[9] packed RGB, a[10] strength.
        Vec3 dir = new Vec3(a[3], a[4], a[5]).m_82541_();
        double w = a[6], h = a[7], len = a[8];
        int rgb = (int) a[9];
        float strength = (float) a[10] * in * (0.85F + 0.15F * Mth.m_14031_(clock * 0.9F));
        // Ribbons lie across `side` and are stacked along `up`.
        Vec3 side = dir.m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() < 1.0e-6) side = new Vec3(1, 0, 0);
        side = side.m_82541_();
        Vec3 up = side.m_82537_(dir).m_82541_();
        Vec3 c = new Vec3(x, y, z);
        for (int layer = 0; layer < 5; layer++) {     // 5 stacked ribs, bright middle
            // k runs -1, -0.5, 0, 0.5, 1. The middle ribbon gets full alpha and the outer two 40%.
            double k = (layer - 2) / 2.0;
            Vec3 off = up.m_82490_(k * h * 0.5);
            Vec3 p0 = c.m_82549_(off), p1 = c.m_82549_(off).m_82549_(dir.m_82490_(len));
            float al = strength * (1F - (float) Math.abs(k) * 0.6F) * 0.16F;
            vertex(vc, m, p0.m_82546_(side.m_82490_(w * 0.5)), rgb, al);
            vertex(vc, m, p0.m_82549_(side.m_82490_(w * 0.5)), rgb, al);
            // Far end is 1.5 times wider and fully transparent.
            vertex(vc, m, p1.m_82549_(side.m_82490_(w * 0.75)), rgb, 0);
            vertex(vc, m, p1.m_82546_(side.m_82490_(w * 0.75)), rgb, 0);
        }
    }

    // ----- storm funnel ------------------------------------------------------------

    /** Storm funnel: three spinning storm-cloud walls, narrow at the base and widening
     *  upward with a twist, brightened by lightning flashes. */
    private static void funnel(PoseStack ps, MultiBufferSource buffers, Vec3 cam,
            double x, double y, double z, double[] a, float in, float clock) {
        double radius = a.length > 3 ? a[3] : 50, height = a.length > 4 ? a[4] : 70;
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110473_(stormCloud()));
        Matrix4f m = ps.m_85850_().m_252922_();
        Matrix3f n = ps.m_85850_().m_252943_();
        int rings = 10, around = 40;
        for (int layer = 0; layer < 3; layer++) {    // 3 concentric wall layers
            double spin = clock * (0.05 + layer * 0.03); // each layer its own rate
            // Reads the flash at the current tick without partial-tick smoothing, while the layer
            // draws with the smoothed clock.
            float shade = 0.46F + layer * 0.08F + flash(Cinema.time(0)) * 0.5F;
            for (int i = 0; i < rings; i++) {
                double h0 = (double) i / rings, h1 = (double) (i + 1) / rings;
                // 8% of the radius at the base, growing with h^1.6. Outer layers flare 12% wider
                // per layer.
                double r0 = radius * (0.08 + Math.pow(h0, 1.6) * (1 + layer * 0.12));
                double r1 = radius * (0.08 + Math.pow(h1, 1.6) * (1 + layer * 0.12));
                double y0 = y + h0 * height, y1 = y + h1 * height;
                // fades in at the base and out at the top
                float al0 = in * (float) (0.85 * Math.sin(h0 * Math.PI * 0.95 + 0.1)) * (0.75F - layer * 0.15F);
                float al1 = in * (float) (0.85 * Math.sin(h1 * Math.PI * 0.95 + 0.1)) * (0.75F - layer * 0.15F);
                for (int j = 0; j < around; j++) {
                    // about 1.4 rad of twist over the height: the funnel spirals
                    double t0 = Math.PI * 2 * j / around + spin + h0 * 1.4;
                    double t1 = Math.PI * 2 * (j + 1) / around + spin + h0 * 1.4;
                    // The top edge gets the twist of the next ring, so quads join between rings
                    // with no gap.
                    double t0b = t0 + (h1 - h0) * 1.4, t1b = t1 + (h1 - h0) * 1.4;
                    float u0 = (float) j / around * 3F, u1 = (float) (j + 1) / around * 3F;
                    float vv0 = (float) (h0 * 1.5 + clock * 0.01), vv1 = (float) (h1 * 1.5 + clock * 0.01);
                    cloud(vc, m, n, x + Math.cos(t0) * r0, y0, z + Math.sin(t0) * r0, u0, vv0, shade, al0);
                    cloud(vc, m, n, x + Math.cos(t1) * r0, y0, z + Math.sin(t1) * r0, u1, vv0, shade, al0);
                    cloud(vc, m, n, x + Math.cos(t1b) * r1, y1, z + Math.sin(t1b) * r1, u1, vv1, shade, al1);
                    cloud(vc, m, n, x + Math.cos(t0b) * r1, y1, z + Math.sin(t0b) * r1, u0, vv1, shade, al1);
                }
            }
        }
    }

    /** An open cylinder of cloud around (x, y, z), or only an arc of it when a[7] and
     *  a[8] give start and end angles. The inner wall is plain white tinted by shade,
     *  the outer wall uses the storm texture; both scroll with the clock, brighten with
     *  lightning and fade toward the top. */
    private static void curtain(PoseStack ps, MultiBufferSource buffers,
            double x, double y, double z, double[] a, float in, float clock) {
        double radius = a.length > 3 ? a[3] : 80;
        double height = a.length > 4 ? a[4] : 70;
        float shade = (a.length > 5 ? (float) a[5] : 0.16F) + flash(Cinema.time(0)) * 0.55F;
        float alpha = (a.length > 6 ? (float) a[6] : 0.94F) * in;
        Matrix4f m = ps.m_85850_().m_252922_();
        Matrix3f n = ps.m_85850_().m_252943_();
        int rings = 9, around = 64;
        // optional arc in degrees; otherwise the full circle
        double a0 = a.length > 8 ? Math.toRadians(a[7]) : 0.0;
        double a1 = a.length > 8 ? Math.toRadians(a[8]) : Math.PI * 2;
        for (int layer = 0; layer < 2; layer++) {
            VertexConsumer vc = buffers.m_6299_(RenderType.m_234338_(layer == 0 ? CURTAIN : stormCloud()));
            double r = radius * (1 + layer * 0.12);
            float fall = clock * (0.35F + layer * 0.20F); // outer wall streams faster
            for (int i = 0; i < rings; i++) {
                double h0 = (double) i / rings, h1 = (double) (i + 1) / rings;
                // opaque low down, fading out toward the top; the outer wall fainter
                float al0 = alpha * (float) Math.min(1, Math.max(0, 1.6 - h0 * 1.7)) * (layer == 0 ? 1 : 0.6F);
                float al1 = alpha * (float) Math.min(1, Math.max(0, 1.6 - h1 * 1.7)) * (layer == 0 ? 1 : 0.6F);
                double y0 = y - 3 + h0 * height, y1 = y - 3 + h1 * height;
                for (int j = 0; j < around; j++) {
                    double t0 = a0 + (a1 - a0) * j / around;
                    double t1 = a0 + (a1 - a0) * (j + 1) / around;
                    float u0 = (float) j / around * 12, u1 = (float) (j + 1) / around * 12;
                    float v0 = (float) (h0 * 2) + fall, v1 = (float) (h1 * 2) + fall;
                    // an arc fades out over the last six columns at each end
                    float edge = a.length > 8 ? (float) Math.min(1, Math.min(j, around - 1 - j) / 6.0) : 1f;
                    cloud(vc, m, n, x + Math.cos(t0) * r, y0, z + Math.sin(t0) * r, u0, v0, shade, al0 * edge);
                    cloud(vc, m, n, x + Math.cos(t1) * r, y0, z + Math.sin(t1) * r, u1, v0, shade, al0 * edge);
                    cloud(vc, m, n, x + Math.cos(t1) * r, y1, z + Math.sin(t1) * r, u1, v1, shade, al1 * edge);
                    cloud(vc, m, n, x + Math.cos(t0) * r, y1, z + Math.sin(t0) * r, u0, v1, shade, al1 * edge);
                }
            }
        }
    }

    /** A glowing patch of water: a flat disc at height y with a tinted, drifting storm
     *  texture, brightest in the centre and gently pulsing. */
    private static void glowWater(PoseStack ps, MultiBufferSource buffers,
            double x, double y, double z, double[] a, float in, float clock) {
        double radius = a.length > 3 ? a[3] : 20;
        // a[4] is a packed 0xRRGGBB colour given as a number.
        int colour = a.length > 4 ? (int) a[4] : 0x2FE6C4;
        float strength = (a.length > 5 ? (float) a[5] : 0.55F) * in;
        int cr = (colour >> 16) & 0xFF, cg = (colour >> 8) & 0xFF, cb = colour & 0xFF;
        // drifting storm texture, translucent
        VertexConsumer vc = buffers.m_6299_(RenderType.m_234338_(stormCloud()));
        Matrix4f m = ps.m_85850_().m_252922_();
        Matrix3f n = ps.m_85850_().m_252943_();
        int rings = 10, around = 48;
        float pulse = 0.85F + 0.15F * Mth.m_14031_(clock * 1.3F);
        for (int i = 0; i < rings; i++) {
            double r0 = radius * i / rings, r1 = radius * (i + 1) / rings;
            // strongest in the centre, fading to the rim
            float al0 = strength * pulse * (float) Math.pow(1.0 - (double) i / rings, 1.6);
            float al1 = strength * pulse * (float) Math.pow(1.0 - (double) (i + 1) / rings, 1.6);
            for (int j = 0; j < around; j++) {
                double t0 = Math.PI * 2 * j / around, t1 = Math.PI * 2 * (j + 1) / around;
                double[][] pts = { {r0, t0, al0}, {r0, t1, al0}, {r1, t1, al1}, {r1, t0, al1} };
                for (double[] q : pts) {
                    double px = x + Math.cos(q[1]) * q[0], pz = z + Math.sin(q[1]) * q[0];
                    // whole patch shares one height + one upward normal
                    vc.m_252986_(m, (float) px, (float) y, (float) pz)
                            .m_6122_(cr, cg, cb, (int) (Mth.m_14036_((float) q[2], 0F, 1F) * 255))
                            .m_7421_((float) (px * 0.05 + clock * 0.02), (float) (pz * 0.05 - clock * 0.015))
                            .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                            .m_252939_(n, 0, 1, 0).m_5752_();
                }
            }
        }
    }

    private static void cloud(VertexConsumer vc, Matrix4f m, Matrix3f n,
            double x, double y, double z, float u, float v, float shade, float a) {
        // Shade is clamped because flash brightening can push it past 1. Blue is boosted by 8% for
        // a cold tint.
        int c = Mth.m_14045_((int) (shade * 255), 0, 255);
        vc.m_252986_(m, (float) x, (float) y, (float) z)
                .m_6122_(c, c, Math.min(255, (int) (c * 1.08F)), (int) (Mth.m_14036_(a, 0F, 1F) * 255))
                .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(n, 0, 1, 0).m_5752_();
    }

    // ----- sea wave ----------------------------------------------------------------

    /** A travelling breaking wave: a grid of water-textured quads that rises, then
     *  leans and curls forward as it travels, crowned by a foam strip along the crest. */
    private static void wave(PoseStack ps, MultiBufferSource buffers,
            double x, double y, double z, double[] a, float local, float span, float clock) {
        double width = a.length > 3 ? a[3] : 60, height = a.length > 4 ? a[4] : 26;
        double dx = a.length > 5 ? a[5] : 0, dz = a.length > 6 ? a[6] : -1;
        double len = Math.sqrt(dx * dx + dz * dz);
        // A zero direction vector would divide by zero and give NaN positions.
        dx /= len; dz /= len;       // travel direction (-z by default)
        double sx = -dz, sz = dx;   // lateral axis
        // rise first, then lean over into the curl
        float rise = Mth.m_14036_(local / Math.max(0.3F, span * 0.45F), 0F, 1F);
        rise = rise * rise * (3F - 2F * rise);
        float lean = Mth.m_14036_((local - span * 0.35F) / Math.max(0.2F, span * 0.65F), 0F, 1F);
        double travel = local * 2.5;
        // The per-column flush only works on a BufferSource. Any other source is drawn in one
        // batch.
        MultiBufferSource.BufferSource batch = buffers instanceof MultiBufferSource.BufferSource b ? b : null;
        TextureAtlasSprite water = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_)
                .apply(new ResourceLocation("block/water_still"));
        RenderType waveType = RenderType.m_110473_(InventoryMenu.f_39692_);
        VertexConsumer vc = buffers.m_6299_(waveType);
        Matrix4f m = ps.m_85850_().m_252922_();
        Matrix3f n = ps.m_85850_().m_252943_();
        int cols = 24, rows = 12;
        for (int i = 0; i < cols; i++) {
            double u0 = (double) i / cols - 0.5, u1 = (double) (i + 1) / cols - 0.5;
            for (int j = 0; j < rows; j++) {
                double h0 = (double) j / rows, h1 = (double) (j + 1) / rows;
                double[] p00 = wavePoint(x, y, z, dx, dz, sx, sz, width, height, u0, h0, rise, lean, travel, clock);
                double[] p10 = wavePoint(x, y, z, dx, dz, sx, sz, width, height, u1, h0, rise, lean, travel, clock);
                double[] p11 = wavePoint(x, y, z, dx, dz, sx, sz, width, height, u1, h1, rise, lean, travel, clock);
                double[] p01 = wavePoint(x, y, z, dx, dz, sx, sz, width, height, u0, h1, rise, lean, travel, clock);
                // darker at the base, brighter toward the crest; lightning lights it up
                float lit = flash(Cinema.time(0)) * 0.9F;
                float shade0 = (float) (0.22 + h0 * h0 * 0.85) + lit;
                float shade1 = (float) (0.22 + h1 * h1 * 0.85) + lit;
                float tu0 = (float) (u0 * width / 3), tu1 = (float) (u1 * width / 3);
                // one texture tile per 3 blocks, scrolling up the face
                float tv0 = (float) (h0 * height / 3 - clock * 0.6);
                float tv1 = (float) (h1 * height / 3 - clock * 0.6);
                waterT(vc, m, n, p00, water, tu0, tv0, shade0, 0.90F);
                waterT(vc, m, n, p10, water, tu1, tv0, shade0, 0.90F);
                waterT(vc, m, n, p11, water, tu1, tv1, shade1, 0.90F);
                waterT(vc, m, n, p01, water, tu0, tv1, shade1, 0.90F);
            }
            // foam strip along the crest, leaning forward
            double[] c0 = wavePoint(x, y, z, dx, dz, sx, sz, width, height, u0, 1.0, rise, lean, travel, clock);
            double[] c1 = wavePoint(x, y, z, dx, dz, sx, sz, width, height, u1, 1.0, rise, lean, travel, clock);
            double fh = 2.2;
            double[] f0 = { c0[0], c0[1] - fh * 0.35, c0[2] };   // hugs the wall below
            double[] f1 = { c1[0], c1[1] - fh * 0.35, c1[2] };
            double[] f2 = { c1[0] + dx * fh, c1[1] + fh * 0.45, c1[2] + dz * fh };
            double[] f3 = { c0[0] + dx * fh, c0[1] + fh * 0.45, c0[2] + dz * fh };
            // transparent at the bottom edge, visible at the leading edge
            foamT(vc, m, n, f0, water, 0, 0, 0.0F);
            foamT(vc, m, n, f1, water, 1, 0, 0.0F);
            foamT(vc, m, n, f2, water, 1, 1, 0.8F * rise);
            foamT(vc, m, n, f3, water, 0, 1, 0.8F * rise);
            // flush each column before starting the next
            if (batch != null) { batch.m_109912_(waveType); vc = buffers.m_6299_(waveType); }
        }
    }

    /** Wave surface point: slightly arched across the front, a cubic curl forward
     *  (the crest leans over the travel direction) plus a small ripple; `lean` grows
     *  with time so the curl develops. */
    private static double[] wavePoint(double x, double y, double z, double dx, double dz,
            double sx, double sz, double width, double height, double u, double h,
            float rise, float lean, double travel, float clock) {
        double ripple = Math.sin(u * 9 + clock * 1.3) * 0.8 + Math.sin(u * 23 - clock * 2.1) * 0.3;
        double hh = h * height * rise * (0.92 + 0.08 * Math.cos(u * Math.PI * 2));
        // Curl and drop grow with h³ and h⁴, so only the upper face moves forward and sinks.
        double curl = Math.pow(h, 3) * height * (0.10 + 0.30 * lean);
        // the lip sinks as the wave leans over
        double drop = Math.pow(h, 4) * height * 0.25 * lean;
        double along = travel + curl + ripple * 0.2 * h;
        return new double[] { x + sx * u * width + dx * along,
                y + hh - drop + ripple * 0.35 * h,
                z + sz * u * width + dz * along };
    }

    /** A water vertex: the tiling uv is wrapped into the water sprite's atlas region. */
    private static void waterT(VertexConsumer vc, Matrix4f m, Matrix3f n, double[] p,
            TextureAtlasSprite s, float tu, float tv, float shade, float a) {
        // Tiling is done by hand, because atlas UVs cannot repeat. The fractional part picks the
        // spot inside the sprite.
        float fu = tu - (float) Math.floor(tu), fv = tv - (float) Math.floor(tv); // wrap into the atlas tile
        float u = s.m_118409_() + (s.m_118410_() - s.m_118409_()) * fu;
        float v = s.m_118411_() + (s.m_118412_() - s.m_118411_()) * fv;
        // deep teal, brightened by shade
        int r = Mth.m_14045_((int) (30 * shade + 10), 0, 255);
        int g = Mth.m_14045_((int) (70 * shade + 20), 0, 255);
        int b = Mth.m_14045_((int) (86 * shade + 26), 0, 255);
        vc.m_252986_(m, (float) p[0], (float) p[1], (float) p[2])
                .m_6122_(r, g, b, (int) (a * 255))
                .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(n, 0, 0.6F, 0.8F).m_5752_(); // light from above-front
    }

    /** A foam vertex: pale white, uv given as a 0..1 fraction of the water sprite. */
    private static void foamT(VertexConsumer vc, Matrix4f m, Matrix3f n, double[] p,
            TextureAtlasSprite s, float fu, float fv, float a) {
        float u = s.m_118409_() + (s.m_118410_() - s.m_118409_()) * fu;
        float v = s.m_118411_() + (s.m_118412_() - s.m_118411_()) * fv;
        // pale foam
        vc.m_252986_(m, (float) p[0], (float) p[1], (float) p[2])
                .m_6122_(235, 244, 250, (int) (Mth.m_14036_(a, 0F, 1F) * 255))
                .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                .m_252939_(n, 0, 1, 0).m_5752_();
    }

    private static void waterV(VertexConsumer vc, Matrix4f m, double[] p, float shade, float a) {
        // blue-teal water colour
        int r = (int) (52 * shade + 6), g = (int) (128 * shade + 16), b = (int) (150 * shade + 22);
        vc.m_252986_(m, (float) p[0], (float) p[1], (float) p[2])
                .m_6122_(Math.min(255, r), Math.min(255, g), Math.min(255, b), (int) (a * 255)).m_5752_();
    }
    private static void vertex(VertexConsumer vc, Matrix4f m, Vec3 p, int rgb, float a) {
        vc.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_6122_((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, (int) (Mth.m_14036_(a, 0F, 1F) * 255))
                .m_5752_();
    }
    private static void vertex(VertexConsumer vc, Matrix4f m, double x, double y, double z, int rgb, float a) {
        vc.m_252986_(m, (float) x, (float) y, (float) z)
                .m_6122_((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, (int) (Mth.m_14036_(a, 0F, 1F) * 255))
                .m_5752_();
    }
}
