package com.velvarix.client.cinema;

import com.velvarix.entity.CinemaRigEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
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
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Scripted rain: streaks drawn in square cells around the camera, kept out of
 * the ships' hulls, and splash particles on the ships' decks.
 */
@OnlyIn(Dist.CLIENT)
public final class CinemaRain {

    private static final ResourceLocation WHITE =
        new ResourceLocation("textures/misc/white.png");

    private static final float CELL = 1.6f;  // square around the camera
    private static final float HEIGHT = 22f; // streak height before it wraps

    private static CinemaRigEntity entity; // follows the camera and renders the streaks

    private CinemaRain() {}

    private static CinemaScript.Fx find(float t) {
        CinemaScript s = Cinema.script();
        if (s == null) return null;
        for (CinemaScript.Fx f : s.fx) {
            if (f.kind().equals("rain") && t >= f.t0() && t <= f.t1()) return f;
        }
        return null;
    }

    private static double arg(CinemaScript.Fx f, int i, double def) {
        return f.args().length > i ? f.args()[i] : def;
    }

    // Keeps the rain entity on the camera and spawns the splashes.
    static void tick(Minecraft mc, float t) {
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.f_91063_ == null) return;
        CinemaScript.Fx f = find(t);
        if (f == null) { clear(mc); return; }
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        if (entity == null) {
            // Created once and kept while rain is active; clear() removes it from the level and
            // nulls it, so the next active tick makes a new one.
            entity = new CinemaRigEntity(level, "");
            entity.special = "rain";
            entity.m_20234_(Cinema.nextEntityId());
            entity.m_6034_(cam.f_82479_, cam.f_82480_, cam.f_82481_);
            level.m_104627_(entity.m_19879_(), entity);
        }
        // Old and new positions are both set to the camera so interpolation between ticks does not
        // lag the rig behind the lens.
        entity.m_6034_(cam.f_82479_, cam.f_82480_, cam.f_82481_);
        entity.f_19854_ = entity.f_19790_ = cam.f_82479_;
        entity.f_19855_ = entity.f_19791_ = cam.f_82480_;
        entity.f_19856_ = entity.f_19792_ = cam.f_82481_;
        splashes(mc, f, t);
    }

    static void clear(Minecraft mc) {
        if (entity != null && mc.f_91073_ != null) {
            mc.f_91073_.m_171642_(entity.m_19879_(), Entity.RemovalReason.DISCARDED);
        }
        entity = null;
    }

    private static final Vector3f SPLASH_POS = new Vector3f();

    /** Splash particles at random points on each ship's deck. */
    private static void splashes(Minecraft mc, CinemaScript.Fx f, float t) {
        RandomSource r = mc.f_91073_.m_213780_();
        // Four splashes per ship per tick at strength 1; a strength below 0.25 truncates to zero
        // and spawns none.
        int n = (int) (4 * arg(f, 0, 1.0));
        BlockPos o = Cinema.origin();
        for (CinemaRigs.Lifted l : CinemaRigs.models()) {
            // A fresh Pose per ship, because the shared vector SPLASH_POS is reused for every particle.
            CinemaRigs.Pose p = CinemaRigs.pose(l.rig, t, new CinemaRigs.Pose());
            // Two deck heights follow the hull: z below -10.5 or above 8.5 lands at 4.02,
            // amidships at 3.02. The span -12.5 to 13.0 is in model units before modelToStage
            // places it on the stage.
            for (int k = 0; k < n; k++) {
                float z = -12.5f + r.m_188501_() * 25.5f;
                float y = (z < -10.5f || z > 8.5f) ? 4.02f : 3.02f; // higher deck fore and aft
                float x = (r.m_188501_() - 0.5f) * 6.0f;
                CinemaRigs.modelToStage(l.rig, p, x, y, z, SPLASH_POS);
                mc.f_91073_.m_7106_(ParticleTypes.f_123769_,
                    o.m_123341_() + SPLASH_POS.x, o.m_123342_() + SPLASH_POS.y, o.m_123343_() + SPLASH_POS.z, 0.0, 0.12, 0.0);
            }
        }
    }

    private static final Quaternionf INV = new Quaternionf();

    static void render(CinemaRigEntity e, PoseStack ps, MultiBufferSource buffers, float t) {
        CinemaScript.Fx f = find(t);
        if (f == null) return;
        Minecraft mc = Minecraft.m_91087_();
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();

        float strength = (float) arg(f, 0, 1.0);
        float wx = (float) arg(f, 1, 3.0); // wind drift, blocks per second
        float wz = (float) arg(f, 2, 0.0);
        float radius = (float) arg(f, 3, 20.0);
        // ramp in over a second, out over 0.6
        float in = Mth.m_14036_(
            Math.min((t - f.t0()) / 1.0f, (f.t1() - t) / 0.6f), 0f, 1f);
        float flash = CinemaFx.flash(t);

        VertexConsumer vc = buffers.m_6299_(RenderType.m_234338_(WHITE));
        Matrix3f nm = ps.m_85850_().m_252943_();
        Matrix4f pose = ps.m_85850_().m_252922_();
        double ex = e.m_20185_(), ey = e.m_20186_(), ez = e.m_20189_();

        // Ship poses for the deck test, computed once - they are the same for every drop.
        List<CinemaRigs.Lifted> ships = CinemaRigs.models();
        CinemaRigs.Pose[] sp = new CinemaRigs.Pose[ships.size()];
        BlockPos o = Cinema.origin();
        for (int k = 0; k < sp.length; k++) {
            sp[k] = CinemaRigs.pose(ships.get(k).rig, t, new CinemaRigs.Pose());
        }

        // Square cells around the camera, recomputed identically every frame.
        // A drop belongs to the cell it falls in; as the camera moves, cells
        // enter at one edge and leave at the other.
        int c0x = Mth.m_14107_((cam.f_82479_ - radius) / CELL);
        int c1x = Mth.m_14107_((cam.f_82479_ + radius) / CELL);
        int c0z = Mth.m_14107_((cam.f_82481_ - radius) / CELL);
        int c1z = Mth.m_14107_((cam.f_82481_ + radius) / CELL);
        // Strength 1 gives 4 drops per cell; at least one drop per cell is kept even at very low
        // strength.
        int perCell = Math.max(1, Math.round(4 * strength));

        for (int cx = c0x; cx <= c1x; cx++) {
            for (int cz = c0z; cz <= c1z; cz++) {
                for (int k = 0; k < perCell; k++) {
                    float h1 = hash(cx, cz, k * 4);
                    float h2 = hash(cx, cz, k * 4 + 1);
                    float h3 = hash(cx, cz, k * 4 + 2);
                    float h4 = hash(cx, cz, k * 4 + 3);
                    float speed = 15f + h3 * 5f; // blocks/sec
                    // Each drop loops through HEIGHT blocks at its own speed; h4 offsets its start
                    // so drops in a cell are out of step. At speed 20 one loop lasts 22/20 = 1.1
                    // s.
                    float phase = frac(h4 + t * speed / HEIGHT);
                    float fall = phase * HEIGHT / speed; // seconds to fall so far
                    // Wind drift grows with fall time, so a drop is pushed sideways more the
                    // further down it is, and the offset resets when phase wraps.
                    double x = cx * CELL + h1 * CELL + wx * fall;
                    double z = cz * CELL + h2 * CELL + wz * fall;
                    // Drops start 11 blocks above the camera and wrap 11 below it.
                    double y = cam.f_82480_ + 11.0 - phase * HEIGHT;

                    // Spherical window around the camera.
                    double dx = x - cam.f_82479_, dy = y - cam.f_82480_, dz = z - cam.f_82481_;
                    double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    if (dist > radius) continue;
                    // Too close to the lens.
                    if (dist < 0.6) continue;
                    // Sheltered by a ship's deck.
                    if (underDeck(ships, sp, o, x, y, z)) continue;

                    float len = 0.75f + h1 * 0.6f; // blocks
                    // The fall's own direction.
                    float vx = wx / speed, vz = wz / speed;
                    float vl = (float) Math.sqrt(vx * vx + 1 + vz * vz);
                    float ux = vx / vl, uy = -1f / vl, uz = vz / vl;
                    // Width runs across both the fall and the line of sight.
                    float tx = (float) dz * uy - (float) dy * uz;
                    float ty = (float) dx * uz - (float) dz * ux;
                    float tz = (float) dy * ux - (float) dx * uy;
                    float tl = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
                    if (tl < 1e-4f) continue;
                    // Wider with distance.
                    float w = 0.008f + 0.0022f * (float) dist;
                    tx = tx / tl * w;
                    ty = ty / tl * w;
                    tz = tz / tl * w;
                    // Fade in near the lens and out toward the radius.
                    float near = Mth.m_14036_(((float) dist) / 2.5f, 0f, 1f)
                        * (1.0f - Mth.m_14036_(
                            ((float) dist - radius * 0.6f) / (radius * 0.4f), 0f, 1f));
                    // Alpha is capped at 0.6 of full (153) even in a flash.
                    int alpha = (int) (255
                        * Mth.m_14036_((0.14f + 0.40f * flash) * in * near
                            * (0.6f + 0.4f * strength), 0f, 0.6f));
                    if (alpha < 3) continue;

                    // Relative to the entity's position.
                    float hx = (float) (x - ex), hy = (float) (y - ey), hz = (float) (z - ez);
                    float bx = hx - ux * len, by = hy - uy * len, bz = hz - uz * len;
                    int c = 150 + (int) (90 * flash); // cold blue-white, brighter in a flash
                    int cb = Math.min(255, c + 18);
                    vc.m_252986_(pose, hx - tx, hy - ty, hz - tz)
                        .m_6122_(c, c + 6, cb, alpha).m_7421_(0f, 0f)
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                        .m_252939_(nm, 0f, 1f, 0f).m_5752_();
                    vc.m_252986_(pose, hx + tx, hy + ty, hz + tz)
                        .m_6122_(c, c + 6, cb, alpha).m_7421_(1f, 0f)
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                        .m_252939_(nm, 0f, 1f, 0f).m_5752_();
                    // Faded tail so it's a streak, not a stick.
                    vc.m_252986_(pose, bx + tx, by + ty, bz + tz)
                        .m_6122_(c, c, c, 0).m_7421_(1f, 1f)
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                        .m_252939_(nm, 0f, 1f, 0f).m_5752_();
                    vc.m_252986_(pose, bx - tx, by - ty, bz - tz)
                        .m_6122_(c, c, c, 0).m_7421_(0f, 1f)
                        .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                        .m_252939_(nm, 0f, 1f, 0f).m_5752_();
                }
            }
        }
    }

    private static final Vector3f LOCAL = new Vector3f();

    /** True if the point lies inside a ship's hull, below its deck. */
    private static boolean underDeck(List<CinemaRigs.Lifted> ships, CinemaRigs.Pose[] sp,
                                     BlockPos o, double x, double y, double z) {
        for (int k = 0; k < sp.length; k++) {
            CinemaRigs.Pose p = sp[k];
            CinemaScript.Rig r = ships.get(k).rig;
            LOCAL.set((float) (x - o.m_123341_() - p.x), (float) (y - o.m_123342_() - p.y),
                  (float) (z - o.m_123343_() - p.z));
            // Points farther than 30 stage units from a ship's pose origin skip the rotation and
            // box test.
            if (LOCAL.lengthSquared() > 30 * 30) continue; // too far from this ship
            // Undo the ship's pose rotation and its base yaw and scale, so the bounds below are in
            // model units.
            p.rot.conjugate(INV).transform(LOCAL);
            LOCAL.rotateY((float) Math.toRadians(r.yaw0)).div(r.scale);
            if (LOCAL.z < -16 || LOCAL.z > 15.2f) continue; // off the bow or stern
            if (LOCAL.y < -3) continue;                 // under the keel
            // The deck sits higher fore and aft than amidships.
            if (LOCAL.y > ((LOCAL.z < -10.5f || LOCAL.z > 8.5f) ? 3.0f : 4.0f)) continue;
            if (Math.abs(LOCAL.x) < 4.6f) return true; // between the sides
        }
        return false;
    }

    /**
     * Hash of cell and slot so each drop's values are the same every frame; the result lies in [0,
     * 1).
     */
    private static float hash(int x, int z, int s) {
        int h = x * 374761393 + z * 668265263 + s * 1442695041;
        h = (h ^ (h >>> 13)) * 1274126177;
        return (((h ^ (h >>> 16)) >>> 1) / 2147483648f);
    }

    /**
     * Always in [0, 1), also for negative v.
     */
    private static float frac(float v) { return v - (float) Math.floor(v); }
}
