/*
 * Builds a scripted sea from the active script's "ocean" effect and an optional "rogue" effect.
 * surface sums seven travelling sine waves, fades them out towards the effect's radius and adds a
 * travelling hump; when asked, it also reports a horizontal crest shift and a foam amount. lift
 * exposes just the height to other code. tick, called with the film time, keeps one rig entity
 * placed at the effect's position, drops it through clear when no ocean plays, and scatters spray
 * near the camera. render samples surface over a world-snapped grid around the rig it is given,
 * derives normals and emits one coloured quad per cell.
 */
package com.velvarix.client.cinema;

import com.velvarix.VelvaRix;
import com.velvarix.entity.CinemaRigEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * The ocean: a swell of travelling waves, whitecaps and an optional rogue wave. Drives the
 * stage mesh that draws it and the surface height others can sample.
 */
@OnlyIn(Dist.CLIENT)
public final class CinemaOcean {

    /** Wave length scale, direction off the swell heading, relative amplitude. */
    private static final float[][] WAVES = {
            {1.00f, 0f, 1.00f}, {0.63f, 23f, 0.55f}, {0.41f, -31f, 0.38f},
            {0.27f, 52f, 0.30f}, {1.55f, -14f, 0.50f}, {0.18f, 77f, 0.15f}, {0.12f, -58f, 0.09f}};

    private static final ResourceLocation TEX = VelvaRix.id("textures/cinema/ocean.png");
    /**
     * Grid spacing in blocks for the mesh; a radius of 64 gives ceil(128 / 1.25) = 103 cells per
     * side.
     */
    private static final float CELL = 1.25f;
    /**
     * The single rig entity that tick places for the ocean; it is null until the first tick with
     * an ocean effect, and again after clear.
     */
    private static CinemaRigEntity entity;

    private CinemaOcean() {
    }

    /**
     * Returns the first effect of the given kind whose window [t0, t1] contains time, with both
     * ends inclusive. Earlier entries win when windows overlap, and the result is null when no
     * script is loaded or nothing matches.
     */
    private static CinemaScript.Fx find(String kind, float time) {
        CinemaScript script = Cinema.script();
        if (script == null) {
            return null;
        }
        for (CinemaScript.Fx fx : script.fx) {
            if (fx.kind().equals(kind) && time >= fx.t0() && time <= fx.t1()) {
                return fx;
            }
        }
        return null;
    }

    /**
     * Reads optional argument i, falling back to def when the script gave fewer arguments, so
     * trailing arguments can be left out.
     */
    private static double arg(CinemaScript.Fx fx, int i, double def) {
        return fx.args().length > i ? fx.args()[i] : def;
    }

    /** 0..1 gather-and-roll envelope over the effect window. */
    private static float grown(CinemaScript.Fx fx, float time) {
        // Rises over the first 3 seconds and falls over the last 1. With t0 = 10 and t1 = 20, time
        // 11.5 gives min(0.5, 8.5) = 0.5 and time 19.5 gives min(3.17, 0.5) = 0.5; mid-window both
        // exceed 1 and clamp to full strength.
        float up = (time - fx.t0()) / 3f;
        float down = (fx.t1() - time) / 1f;
        return Mth.m_14036_(Math.min(up, down), 0f, 1f);
    }

    /** Surface height at world x,z. 0 when there is no ocean playing. */
    public static double lift(double wx, double wz, float time) {
        // Passes no shift array, so surface skips the crest-shift and foam work and returns only
        // the height above the effect's calm level.
        CinemaScript.Fx fx = find("ocean", time);
        if (fx == null) {
            return 0;
        }
        return surface(fx, wx, wz, time, null);
    }

    /** Height plus horizontal shift in shift[0..1], foam in shift[2]. */
    private static double surface(CinemaScript.Fx fx, double wx, double wz, float time, double[] shift) {
        BlockPos origin = Cinema.origin();
        // Argument layout shared with tick and spray: 0 and 2 are x and z offsets from the cinema
        // origin, 1 is the vertical offset (read only by tick and spray), 3 the radius, 4 the
        // amplitude, 5 the heading in degrees and 6 the base wavelength.
        double cx = origin.m_123341_() + arg(fx, 0, 0);
        double cz = origin.m_123343_() + arg(fx, 2, 0);
        double radius = arg(fx, 3, 64);
        // Amplitude is scaled by the envelope, so the sea builds up from flat at the start of the
        // window and settles back at its end.
        double amp = arg(fx, 4, 1.0) * grown(fx, time);
        double heading = Math.toRadians(arg(fx, 5, 0));
        double length = arg(fx, 6, 40);

        // Distance from the effect centre drives the fade: with radius 64 the sea is at full
        // strength out to 37.12 blocks, half strength at about 50.6 and flat from 64 on.
        double r = Math.hypot(wx - cx, wz - cz);
        // Flat again towards the edge of the radius.
        double fade = 1 - smooth(radius * 0.58, radius, r);
        double y = 0;
        double sx = 0;
        double sz = 0;
        for (int i = 0; i < WAVES.length; i++) {
            // Each of the seven components scales the base wavelength. With length 40 the first
            // has wl = 40, k = 2π/40 ≈ 0.157 and w ≈ sqrt(9.8 × 0.157) × 0.8 ≈ 0.99 rad/s.
            double wl = length * WAVES[i][0];
            double k = 2 * Math.PI / wl;
            double ang = heading + Math.toRadians(WAVES[i][1]);
            double dx = Math.cos(ang);
            double dz = Math.sin(ang);
            double a = amp * WAVES[i][2];
            double w = Math.sqrt(9.8 * k) * 0.8; // deep-water frequency, slowed for the scene
            // Phase advances along the wave's direction and falls back with time, so crests travel
            // along the heading; the i * 1.7 offset keeps the components out of step with one
            // another.
            double phase = k * (dx * wx + dz * wz) - w * time + i * 1.7;
            y += a * Math.sin(phase);
            if (shift != null) {
                // Steepness per wave, capped so the summed sea stays just under a full roll.
                double q = Math.min(0.9, 1.0 / (k * Math.max(0.0001, a) * WAVES.length)) * 0.75;
                // With amp 1, the first wave gives 1 / (0.157 × 1 × 7) ≈ 0.91, capped to 0.9 and
                // scaled to q = 0.675. The shift follows cos(phase), a quarter cycle from the
                // height term, so grid points gather under crests and spread through troughs.
                sx += q * a * dx * Math.cos(phase);
                sz += q * a * dz * Math.cos(phase);
            }
        }
        // The seven relative amplitudes sum to 2.97, so y spans ±2.97 × amp. Raising it by 1.15 ×
        // amp makes lifted run from about −1.82 × amp to 4.12 × amp.
        double base = amp * 1.15;
        double lifted = base + y; // 0 in settled water, the swell when it runs
        // Fades to a thin floor at the edge, never below it.
        double height = fade * lifted + 0.04 * (1 - fade);
        height = Math.max(0.04, height);
        // Foam starts once lifted passes 1.75 × amp and is full at 2.5 × amp. An amp of 0.05 or
        // less, as in the first moments of the window, gives no foam at all.
        double foam = amp > 0.05 ? smooth(amp * 1.75, amp * 2.5, lifted) * fade : 0;

        // The rogue: a travelling sech hump standing over moving broken water.
        CinemaScript.Fx rogue = find("rogue", time);
        if (rogue != null) {
            // Rogue arguments: 0 and 1 are x and z offsets from the origin, 2 the heading in
            // degrees, 3 the speed, 4 the height, 5 the half-width across and 6 the length scale
            // along.
            double rx = origin.m_123341_() + arg(rogue, 0, 0);
            double rz = origin.m_123343_() + arg(rogue, 1, 0);
            double rh = Math.toRadians(arg(rogue, 2, 0));
            double speed = arg(rogue, 3, 8);
            double roll = arg(rogue, 4, 6);
            double halfWidth = arg(rogue, 5, 30);
            double la = arg(rogue, 6, 9);
            // Grows to full height over the first 2 seconds of its window. Its height is added
            // after the radius fade, so only its shift is faded.
            double grow = Mth.m_14008_((time - rogue.t0()) / 2.0, 0.0, 1.0);
            // u is distance along the rogue's heading from a centre that has moved speed × elapsed
            // seconds, and v is distance across it. At speed 8, three seconds in, the crest stands
            // 24 blocks down-heading from its start.
            double u = (wx - rx) * Math.cos(rh) + (wz - rz) * Math.sin(rh) - speed * (time - rogue.t0());
            double v = -(wx - rx) * Math.sin(rh) + (wz - rz) * Math.cos(rh);
            double hump = hump(u, v, la, halfWidth);
            double rogueY = roll * grow * hump;
            height += rogueY;
            if (shift != null) {
                // The hump carries mass forward down its leeward slope.
                double s = 0.5 * roll * grow * Math.pow(1.0 / (Math.cosh(u / la) * Math.cosh(u / la)), 1.5)
                        * Math.exp(-(v / halfWidth) * (v / halfWidth));
                // The push is sech³(u / la) along the heading and Gaussian across it, so it peaks
                // under the crest at half the rogue's height; it is scaled by fade together with
                // the wave shift below.
                sx += Math.cos(rh) * s;
                sz += Math.sin(rh) * s;
                // Rogue foam ramps in between 55% and 90% of the rogue's full height and replaces
                // weaker wave foam.
                foam = Math.max(foam, smooth(roll * 0.55, roll * 0.9, rogueY));
            }
        }
        if (shift != null) {
            shift[0] = sx * fade;
            shift[1] = sz * fade;
            shift[2] = foam;
        }
        return height;
    }

    private static double hump(double u, double v, double la, double halfWidth) {
        // sech² along the heading times a Gaussian across it: at u = la the profile is about 0.42
        // of the peak, and at v = halfWidth it is e^-1 ≈ 0.37.
        double along = 1.0 / Math.cosh(u / la);
        return along * along * Math.exp(-(v / halfWidth) * (v / halfWidth));
    }

    private static double smooth(double edge0, double edge1, double x) {
        // Cubic smoothstep: 0 at or below edge0, 1 at or above edge1, and 0.5 exactly midway.
        double t = Mth.m_14008_((x - edge0) / (edge1 - edge0), 0.0, 1.0);
        return t * t * (3 - 2 * t);
    }

    // ---------------------------------------------------------------- runtime

    static void tick(Minecraft mc, float time) {
        // Does nothing without a loaded level. Outside any ocean window the rig is removed, so a
        // later window builds a fresh one.
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            return;
        }
        CinemaScript.Fx fx = find("ocean", time);
        if (fx == null) {
            clear(mc);
            return;
        }
        BlockPos origin = Cinema.origin();
        double x = origin.m_123341_() + arg(fx, 0, 0);
        double y = origin.m_123342_() + arg(fx, 1, 64);
        double z = origin.m_123343_() + arg(fx, 2, 0);
        // The entity is made once with a cinema-assigned id and registered with the client level.
        // Later ticks only move it, so offset changes take effect on each tick.
        if (entity == null) {
            entity = new CinemaRigEntity(level, "");
            entity.special = "ocean";
            entity.m_20234_(Cinema.nextEntityId());
            entity.m_6034_(x, y, z);
            level.m_104627_(entity.m_19879_(), entity);
        }
        entity.m_6034_(x, y, z);
        spray(mc, fx, time);
    }

    static void clear(Minecraft mc) {
        // Removal needs a level, but the field is nulled either way so the next ocean tick creates
        // a new rig.
        if (entity != null && mc.f_91073_ != null) {
            mc.f_91073_.m_171642_(entity.m_19879_(), Entity.RemovalReason.DISCARDED);
        }
        entity = null;
    }

    private static void spray(Minecraft mc, CinemaScript.Fx fx, float time) {
        if (mc.f_91073_ == null || mc.f_91063_ == null) {
            return;
        }
        // Each tick makes 24 attempts at random points in a 48 by 48 block square centred on the
        // camera.
        RandomSource random = mc.f_91073_.m_213780_();
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        // Uses the raw amplitude argument, without the envelope, for the upward kick of the spray.
        double amp = arg(fx, 4, 1.0);
        double calm = Cinema.origin().m_123342_() + arg(fx, 1, 64);
        double heading = Math.toRadians(arg(fx, 5, 0));
        for (int n = 0; n < 24; n++) {
            double x = cam.f_82479_ + (random.m_188500_() - 0.5) * 48;
            double z = cam.f_82481_ + (random.m_188500_() - 0.5) * 48;
            double[] shift = new double[3];
            double y = calm + surface(fx, x, z, time, shift);
            // Points with foam under 0.35 never spray. Above that, a point sprays with probability
            // equal to its foam, so a foam of 1 always does.
            if (shift[2] < 0.35 || random.m_188500_() > shift[2]) {
                continue;
            }
            // Keep spray out of the camera's face.
            double dx = x + shift[0] - cam.f_82479_;
            double dy = y - cam.f_82480_;
            double dz = z + shift[1] - cam.f_82481_;
            // 64 is 8 squared, so no spray spawns within 8 blocks of the camera.
            if (dx * dx + dy * dy + dz * dz < 64) {
                continue;
            }
            double vx = Math.cos(heading) * 0.25;
            double vz = Math.sin(heading) * 0.25;
            mc.f_91073_.m_7106_(ParticleTypes.f_123769_, x + shift[0], y + 0.1, z + shift[1],
                    vx, 0.25 + amp * 0.08, vz);
            // About one sprayed point in three also gets a second, slower particle 0.3 above the
            // surface.
            if (random.m_188503_(3) == 0) {
                mc.f_91073_.m_7106_(ParticleTypes.f_123796_, x + shift[0], y + 0.3, z + shift[1],
                        vx * 0.6, 0.02, vz * 0.6);
            }
        }
    }

    // ----------------------------------------------------------------- mesh

    private static float[] grid = new float[0]; // xyz relative to the rig
    /**
     * Unit normals per grid vertex, three floats each, indexed the same way as grid.
     */
    private static float[] norm = new float[0];
    /**
     * Foam per grid vertex, one float each, at index i * cols + j.
     */
    private static float[] foam = new float[0];

    static void render(CinemaRigEntity rig, PoseStack poseStack, MultiBufferSource buffers,
                       float time) {
        CinemaScript.Fx fx = find("ocean", time);
        if (fx == null || rig.m_9236_() == null) {
            return;
        }
        double radius = arg(fx, 3, 64);
        // Radius 64 gives ceil(102.4) = 103 cells per side and 104 × 104 vertices, which is 32,448
        // floats in grid.
        int n = (int) Math.ceil(radius * 2 / CELL);
        int cols = n + 1;
        // Buffers only grow; a smaller radius reuses the larger arrays and touches only the first
        // cols × cols entries.
        if (grid.length < cols * cols * 3) {
            grid = new float[cols * cols * 3];
            norm = new float[cols * cols * 3];
            foam = new float[cols * cols];
        }
        double ex = rig.m_20185_();
        double ez = rig.m_20189_();
        // Snap the patch to the grid so crests stay put as the circle sweeps past them.
        double x0 = Math.floor((ex - radius) / CELL) * CELL;
        double z0 = Math.floor((ez - radius) / CELL) * CELL;
        double[] shift = new double[3];
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < cols; j++) {
                double wx = x0 + i * CELL;
                double wz = z0 + j * CELL;
                double y = surface(fx, wx, wz, time, shift);
                int at = (i * cols + j) * 3;
                // Horizontal shift leaned into the drawn surface to sharpen the crests.
                grid[at] = (float) (wx + shift[0] - ex);
                grid[at + 1] = (float) y;
                grid[at + 2] = (float) (wz + shift[1] - ez);
                foam[i * cols + j] = (float) shift[2];
            }
        }
        // Vertex normals from central differences.
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < cols; j++) {
                // Neighbours are clamped to the grid, so border vertices use one-sided
                // differences.
                int i0 = Math.max(0, i - 1), i1 = Math.min(n, i + 1);
                int j0 = Math.max(0, j - 1), j1 = Math.min(n, j + 1);
                float ax = grid[(i1 * cols + j) * 3] - grid[(i0 * cols + j) * 3];
                float ay = grid[(i1 * cols + j) * 3 + 1] - grid[(i0 * cols + j) * 3 + 1];
                float az = grid[(i1 * cols + j) * 3 + 2] - grid[(i0 * cols + j) * 3 + 2];
                float bx = grid[(i * cols + j1) * 3] - grid[(i * cols + j0) * 3];
                float by = grid[(i * cols + j1) * 3 + 1] - grid[(i * cols + j0) * 3 + 1];
                float bz = grid[(i * cols + j1) * 3 + 2] - grid[(i * cols + j0) * 3 + 2];
                // Cross product of the i (x) and j (z) tangents. For a flat interior patch this
                // points down, at (0, −4·CELL², 0), so the flip below turns every normal upward.
                float nx = ay * bz - az * by;
                float ny = az * bx - ax * bz;
                float nz = ax * by - ay * bx;
                if (ny < 0) {
                    nx = -nx;
                    ny = -ny;
                    nz = -nz;
                }
                float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                int at = (i * cols + j) * 3;
                norm[at] = nx / len;
                norm[at + 1] = ny / len;
                norm[at + 2] = nz / len;
            }
        }
        // Light is sampled once for the whole mesh, three blocks above the rig.
        int light = LevelRenderer.m_109541_(rig.m_9236_(),
                BlockPos.m_274561_(ex, rig.m_20186_() + 3, ez));
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(TEX));
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f nm = poseStack.m_85850_().m_252943_();
        // Corners are emitted in the order a, d, c, b, walking +z, then +x, then back, one quad
        // per cell from the shared vertex arrays.
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                // One quad per cell.
                int a = (i * cols + j);
                int b = ((i + 1) * cols + j);
                int c = ((i + 1) * cols + j + 1);
                int d = (i * cols + j + 1);
                vertex(vc, pose, nm, a, x0 + i * CELL, z0 + j * CELL, light);
                vertex(vc, pose, nm, d, x0 + i * CELL, z0 + (j + 1) * CELL, light);
                vertex(vc, pose, nm, c, x0 + (i + 1) * CELL, z0 + (j + 1) * CELL, light);
                vertex(vc, pose, nm, b, x0 + (i + 1) * CELL, z0 + j * CELL, light);
            }
        }
    }

    private static void vertex(VertexConsumer vc, Matrix4f pose, Matrix3f nm, int idx,
                               double wx, double wz, int light) {
        // wx and wz are world positions of the unshifted grid point; they drive the shimmer and
        // texture coordinates, so both stay anchored to the world as the rig moves.
        float x = grid[idx * 3];
        float y = grid[idx * 3 + 1];
        float z = grid[idx * 3 + 2];
        float w = foam[idx];
        // Higher water reads lighter.
        float blend = Mth.m_14036_(y / 3.5f, 0f, 1f);
        // A finer chop over the crests breaks the lattice into drifting sheen.
        float shimmer = (float) (Math.max(0, Math.sin(wx * 0.9 + wz * 0.21 + y * 2.1)
                * Math.sin(wz * 0.37 - wx * 0.05)) * 0.22 * blend);
        // Shimmer adds to foam, clamped to 1, so crests pick up flecks of the foam colour.
        w = Math.min(1f, w + shimmer);
        // Colour mixes from a dark sea tone that lightens with height (20–38, 31–53, 37–57)
        // towards a near-white 214, 222, 226 as w reaches 1.
        int r = (int) Mth.m_14179_(w, 20 + 18 * blend, 214);
        int g = (int) Mth.m_14179_(w, 31 + 22 * blend, 222);
        int b = (int) Mth.m_14179_(w, 37 + 20 * blend, 226);
        // UVs are world x and z divided by 7, so the texture repeats every 7 blocks.
        vc.m_252986_(pose, x, y, z)
                .m_6122_(r, g, b, 255)
                .m_7421_((float) (wx / 7.0), (float) (wz / 7.0))
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light)
                .m_252939_(nm, norm[idx * 3], norm[idx * 3 + 1], norm[idx * 3 + 2])
                .m_5752_();
    }
}
