/*
 * Draws client-side ambient effects in a few of the mod's levels. A client tick handler ages,
 * spawns and removes meteors, water glints and fireflies held in three static lists. Two
 * render-stage handlers read those same lists each frame and interpolate them with the partial
 * tick. Halos, the horizon band and meteors are built on a dome of radius 100 around the camera
 * after the sky stage. Glints and fireflies are drawn in camera-relative world coordinates after
 * particles. Both renderers share the vertex, put, halo and mix helpers, and both cancel the
 * model-view matrix before drawing.
 */
package com.velvarix.client.weather;

import com.velvarix.VelvaRix;
import com.velvarix.VelvaRixConfig;
import com.velvarix.client.Shaders;
import com.velvarix.client.cinema.Cinema;
import com.velvarix.location.LocationManager;
import com.velvarix.location.SpawnZone;
import com.velvarix.sea.OpenSea;
import com.velvarix.weather.Season;
import com.velvarix.weather.WeatherType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

/**
 * Client-side ambient effects for the mod's own levels.
 *
 * <p>Sun glints on water, fireflies at night, occasional meteors, halos around
 * the sun and moon, and a warm band along the horizon around sunrise and
 * sunset.</p>
 *
 * <p>While a shader pack is in use the sky effects and the water glints are
 * skipped; fireflies are still drawn.</p>
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class AtmosphereFx {

    private AtmosphereFx() {
    }

    /**
     * One generator serves every spawn roll, placement and firefly jitter; it is only used from
     * the tick handler.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /** Set by the VELVARIX_SCRIPT environment variable: logs effect counts and makes meteors frequent and in view. */
    private static final boolean SCRIPTED = System.getenv("VELVARIX_SCRIPT") != null;

    /**
     * Holds the two render types. GLOW and SKY use the same position-colour quad format and state
     * builder calls, except that SKY sets one more state (m_110663_ with f_110111_).
     */
    private static final class Types extends RenderType {
        private Types() {
            // Never instantiated; subclassing only gives access to RenderType's protected states.
            super("velvarix_atmosphere_types", DefaultVertexFormat.f_85814_,
                VertexFormat.Mode.QUADS, 256, false, false, () -> {
            }, () -> {
            });
        }

        static final RenderType GLOW = m_173215_("velvarix_atmosphere_glow",
            DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 65536, false, true,
            RenderType.CompositeState.m_110628_()
                .m_173292_(f_173104_)
                .m_110685_(f_110136_)
                .m_110661_(f_110110_)
                .m_110687_(f_110115_)
                .m_110691_(false));

        static final RenderType SKY = m_173215_("velvarix_atmosphere_sky",
            DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 65536, false, true,
            RenderType.CompositeState.m_110628_()
                .m_173292_(f_173104_)
                .m_110685_(f_110136_)
                .m_110663_(f_110111_)
                .m_110661_(f_110110_)
                .m_110687_(f_110115_)
                .m_110691_(false));
    }

    /**
     * Position is in world coordinates; age counts ticks up to life, and the tick handler drops
     * the glint once age reaches life.
     */
    private static final class Glint {
        double x, y, z;
        int age, life;
        float size;
    }

    /**
     * Velocity is in blocks per tick and is also used by the renderer to extrapolate between
     * ticks; phase offsets the blink so nearby flies do not pulse together.
     */
    private static final class Fly {
        double x, y, z, vx, vy, vz;
        int age, life;
        float phase;
    }

    private static final class Meteor {
        Vec3 from, to;   // unit directions; scaled onto the sky dome when drawn
        int age, life;
    }

    /**
     * Only onTick adds or removes entries; the render handlers only iterate them, so all three
     * lists stay on the client thread.
     */
    private static final List<Meteor> METEORS = new ArrayList<>();
    private static final List<Glint> GLINTS = new ArrayList<>();
    private static final List<Fly> FLIES = new ArrayList<>();

    /**
     * True for the three fixed level keys, or for any level that OpenSea.isSea accepts.
     */
    private static boolean ours(ClientLevel level) {
        ResourceKey<Level> key = level.m_46472_();
        return key.equals(LocationManager.OCEAN) || key.equals(LocationManager.ISLANDS)
            || key.equals(SpawnZone.SPAWN) || OpenSea.isSea(level);
    }

    /**
     * True when no effects should run: no level or player, not one of the mod's levels,
     * a cinematic playing, low detail enabled, or the player's eyes underwater.
     */
    private static boolean quiet(Minecraft mc) {
        return mc.f_91073_ == null || mc.f_91074_ == null
            || !ours(mc.f_91073_) || Cinema.active()
            || VelvaRixConfig.lowDetail()
            || mc.f_91074_.m_204029_(FluidTags.f_13131_);
    }

    /**
     * Callers compare this against small thresholds (0.1, 0.2, 0.25) and onSky subtracts it from 1
     * to get a clear-sky factor.
     */
    private static float wet(ClientLevel level) {
        return WeatherType.of(level).rain();
    }

    /** Whether a shader pack is active. */
    private static boolean pack() {
        return Shaders.packInUse();
    }

    /** Unit vector towards the sun; its path lies in the x/y plane. */
    private static Vec3 sun(ClientLevel level, float partial) {
        // The fraction from m_46942_ is turned into a full turn. For example, 0 gives (0, 1, 0),
        // straight up; 0.25 gives (-1, 0, 0), on the horizon; 0.5 gives (0, -1, 0).
        double a = level.m_46942_(partial) * Math.PI * 2.0;
        return new Vec3(-Math.sin(a), Math.cos(a), 0.0);
    }

    // === Simulation ===

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // The tick event fires in two phases; filtering to END keeps the simulation at one step
        // per game tick.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        if (quiet(mc) || mc.m_91104_()) {
            // Glints and flies hold world positions, so they are dropped when no level is loaded.
            // While paused or quiet they are kept and simply stop ageing.
            if (mc.f_91073_ == null) {
                GLINTS.clear();
                FLIES.clear();
            }
            return;
        }
        ClientLevel level = mc.f_91073_;

        // The age increment sits inside the predicate, so ageing and expiry happen in one pass. A
        // glint with life 5 is drawn at ages 0 to 4 and removed on the fifth tick.
        GLINTS.removeIf(glint -> ++glint.age >= glint.life);
        // In scripted mode the counts are logged once every 100 ticks of the game-time counter.
        if (SCRIPTED && level.m_46467_() % 100L == 0L) {
            VelvaRix.LOGGER.info("[VelvaRix] atmosphere: {} fireflies, {} glints, {} meteors",
                FLIES.size(), GLINTS.size(), METEORS.size());
        }
        METEORS.removeIf(meteor -> ++meteor.age >= meteor.life);

        // Meteors only at night and in clear weather.
        if (sun(level, 1f).f_82480_ < -0.2 && wet(level) < 0.1f && METEORS.size() < 2
            && RANDOM.m_188503_(SCRIPTED ? 30 : 1700) == 0) {
            // At most two meteors exist at once, with a 1-in-1700 chance per qualifying tick (1 in
            // 30 when scripted). A scripted meteor starts in the player's look azimuth; atan2(z,
            // x) matches the cos/sin layout used for from.
            Vec3 look = mc.f_91074_.m_20154_();
            double az = SCRIPTED ? Math.atan2(look.f_82481_, look.f_82479_) : RANDOM.m_188500_() * Math.PI * 2.0;
            // The start sits 30 to 65 degrees above the horizon. The end swings 14 to 30 degrees
            // sideways in either direction and drops a further 8 to 18 degrees.
            double el = Math.toRadians(30 + RANDOM.m_188500_() * 35);
            double turn = Math.toRadians(14 + RANDOM.m_188500_() * 16) * (RANDOM.m_188499_() ? 1 : -1);
            double drop = Math.toRadians(8 + RANDOM.m_188500_() * 10);
            Meteor mt = new Meteor();
            mt.from = new Vec3(Math.cos(az) * Math.cos(el), Math.sin(el), Math.sin(az) * Math.cos(el));
            mt.to = new Vec3(Math.cos(az + turn) * Math.cos(el - drop), Math.sin(el - drop),
                Math.sin(az + turn) * Math.cos(el - drop));
            // Each meteor lives 16 to 27 ticks.
            mt.life = 16 + RANDOM.m_188503_(12);
            METEORS.add(mt);
        }

        // Flies follow a damped random walk: each tick adds up to ±0.003 horizontally and ±0.002
        // vertically, then damps the velocity. Vertical damping is stronger, so flies drift mostly
        // sideways.
        for (Fly f : FLIES) {
            f.age++;
            f.vx += (RANDOM.m_188500_() - 0.5) * 0.006;
            f.vy += (RANDOM.m_188500_() - 0.5) * 0.004;
            f.vz += (RANDOM.m_188500_() - 0.5) * 0.006;
            f.vx *= 0.96;
            f.vy *= 0.94;
            f.vz *= 0.96;
            f.x += f.vx;
            f.y += f.vy;
            f.z += f.vz;
        }
        // The range test is a square of ±32 blocks on x and z around the player; height is not
        // checked.
        FLIES.removeIf(f -> f.age >= f.life
            || f.x - mc.f_91074_.m_20185_() > 32 || mc.f_91074_.m_20185_() - f.x > 32
            || f.z - mc.f_91074_.m_20189_() > 32 || mc.f_91074_.m_20189_() - f.z > 32);

        float rain = wet(level);
        Vec3 sun = sun(level, 1f);

        // Sun glints on water while the sun is up but not high, in clear weather.
        if (!pack() && sun.f_82480_ > 0.12 && sun.f_82480_ < 0.75 && rain < 0.25f
            && GLINTS.size() < 60) {
            // The horizontal sun direction points the glint path at the sun, and side is
            // perpendicular to it in the horizontal plane.
            Vec3 flat = new Vec3(sun.f_82479_, 0, sun.f_82481_);
            // Guards against normalising a near-zero vector when the sun has almost no horizontal
            // component.
            if (flat.m_82556_() > 1.0E-4) {
                flat = flat.m_82541_();
                Vec3 side = new Vec3(-flat.f_82481_, 0, flat.f_82479_);
                Vec3 eye = mc.f_91074_.m_146892_();
                for (int i = 0; i < 6; i++) {
                    // Glints are scattered 6 to 58 blocks toward the sun, and lower suns widen the
                    // lateral spread. For example, at sun height 0.5 the factor is 0.18 + 0.25 *
                    // 0.25 = 0.2425, so at d = 40 the offset w lies within ±4.85 blocks.
                    double d = 6 + RANDOM.m_188500_() * 52;
                    double w = (RANDOM.m_188500_() - 0.5) * d * (0.18 + (0.75 - sun.f_82480_) * 0.25);
                    double x = eye.f_82479_ + flat.f_82479_ * d + side.f_82479_ * w;
                    double z = eye.f_82481_ + flat.f_82481_ * d + side.f_82481_ * w;
                    int bx = Mth.m_14107_(x), bz = Mth.m_14107_(z);
                    // The chunk test uses the column's chunk coordinates (block coordinates
                    // shifted right by 4) before the heightmap is read.
                    if (!level.m_7232_(bx >> 4, bz >> 4)) continue;
                    // Each of the six tries is skipped unless the top motion-blocking block holds
                    // water, so fewer than six may be added. The cap of 60 is checked only before
                    // the loop, so the list can briefly reach 65.
                    int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx, bz) - 1;
                    if (!level.m_6425_(new BlockPos(bx, top, bz)).m_205070_(FluidTags.f_13131_)) continue;
                    Glint g = new Glint();
                    g.x = x;
                    g.y = top + 0.92; // near the water surface
                    g.z = z;
                    g.life = 5 + RANDOM.m_188503_(10);
                    // Size is 0.07 to 0.17 plus a distance term; at d = 52 that term adds 0.12.
                    g.size = 0.07f + RANDOM.m_188501_() * 0.1f + (float) (d / 52) * 0.12f;
                    GLINTS.add(g);
                }
            }
        }

        // Fireflies: outside winter, on clear nights, above suitable ground.
        long time = level.m_46468_() % 24000L;
        // Night is game-time 13400 to 22600 within each 24000-tick day.
        boolean night = time > 13400 && time < 22600;
        // On qualifying ticks one spawn is tried with a 1-in-3 chance, up to 34 flies.
        if (night && rain < 0.2f && Season.of(level) != Season.WINTER && FLIES.size() < 34
            && RANDOM.m_188503_(3) == 0) {
            // The candidate column lies within ±20 blocks of the player on each axis.
            int bx = Mth.m_14107_(mc.f_91074_.m_20185_()) + RANDOM.m_188503_(41) - 20;
            int bz = Mth.m_14107_(mc.f_91074_.m_20189_()) + RANDOM.m_188503_(41) - 20;
            if (level.m_7232_(bx >> 4, bz >> 4)) {
                int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, bx, bz);
                BlockPos ground = new BlockPos(bx, top - 1, bz);
                BlockState state = level.m_8055_(ground);
                // The ground block must match one of four tags, or a fifth tag that only counts
                // one time in three.
                boolean green = state.m_204336_(BlockTags.f_144274_)
                    || state.m_204336_(BlockTags.f_13041_)
                    || state.m_204336_(BlockTags.f_13035_)
                    || state.m_204336_(BlockTags.f_278411_)
                    || (state.m_204336_(BlockTags.f_13029_) && RANDOM.m_188503_(3) == 0);
                // The ground's fluid state must pass m_76178_ and the block above must pass
                // m_45527_. The surface must also be within 12 blocks of the player's height, so
                // flies do not appear far above or below.
                if (green && level.m_6425_(ground).m_76178_() && level.m_45527_(ground.m_7494_())
                    && Math.abs(top - mc.f_91074_.m_20186_()) < 12) {
                    Fly f = new Fly();
                    f.x = bx + RANDOM.m_188500_();
                    // Flies start 0.4 to 2.6 blocks above the surface, live 140 to 339 ticks, and
                    // take a blink phase of 0 to about 2π.
                    f.y = top + 0.4 + RANDOM.m_188500_() * 2.2;
                    f.z = bz + RANDOM.m_188500_();
                    f.life = 140 + RANDOM.m_188503_(200);
                    f.phase = RANDOM.m_188501_() * 6.28f;
                    FLIES.add(f);
                }
            }
        }
    }

    // === Halos, horizon and meteors (sky stage) ===

    @SubscribeEvent
    public static void onSky(RenderLevelStageEvent event) {
        // Drawing after the sky stage puts these quads over the vanilla sky but under terrain.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        Minecraft mc = Minecraft.m_91087_();
        if (quiet(mc) || pack()) return;
        ClientLevel level = mc.f_91073_;
        float partial = event.getPartialTick();

        // Everything below multiplies through weather: a storm erases it.
        float clear = 1f - wet(level);
        // With almost no clear sky every effect below would be invisible, so the whole pass is
        // skipped.
        if (clear <= 0.02f) return;
        Vec3 sun = sun(level, partial);
        Camera camera = event.getCamera();
        PoseStack ps = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // Push the fog out of range while the sky effects are drawn.
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        // These values push the fog beyond the dome's radius of 100, so the sky quads are not
        // fogged out. The saved values are restored at the end of the method.
        RenderSystem.setShaderFogStart(1.0E6f);
        RenderSystem.setShaderFogEnd(2.0E6f);
        // Paired with the pop after the flush, so the model-view cancellation does not leak to
        // later renderers.
        ps.m_85836_();
        undoModelView(ps);
        VertexConsumer vc = buffers.m_6299_(Types.SKY);
        Matrix4f m = ps.m_85850_().m_252922_();
        Vector3f left = camera.m_252775_(), up = camera.m_253028_();

        // For example, a sun height of 0.45 or more gives 0, 0.225 gives 0.5, and 0 or below gives
        // 1.
        float low = (float) Mth.m_14008_(1.0 - sun.f_82480_ / 0.45, 0, 1); // 0 at noon → 1 at the horizon

        // A halo around the sun, larger and warmer near the horizon.
        float near = (float) Mth.m_14008_((sun.f_82480_ + 0.08) / 0.16, 0, 1);
        // near rises from 0 at sun height -0.08 to 1 at 0.08, so the halos fade out just after
        // sunset rather than popping.
        if (near > 0) {
            // Colour follows low squared, so it stays pale until near the horizon; low 0.5 mixes
            // only 25% of the orange.
            int halo = mix(0xFFF2D2, 0xFF9A55, low * low);
            // The outer halo grows from radius 26 at noon to 56 at the horizon, with alpha 0.16 to
            // 0.40. The inner core grows from 8 to 14.
            halo(vc, m, sun.m_82490_(100), left, up, 26 + low * 30, halo, (0.16f + low * 0.24f) * near * clear);
            halo(vc, m, sun.m_82490_(100), left, up, 8 + low * 6, mix(0xFFFFFF, 0xFFD9A0, low), 0.22f * near * clear);
        }

        // A warm band along the horizon around sunrise and sunset.
        float band = (float) Math.pow(Mth.m_14008_(1.0 - Math.abs(sun.f_82480_) / 0.32, 0, 1), 1.6) * clear;
        // For example, a sun height of 0 gives full strength and ±0.16 gives 0.5^1.6, about 0.33.
        // At ±0.32 or beyond the band vanishes; the abs lets it persist just after sunset.
        if (band > 0.01f) {
            horizon(vc, m, sun, band);
        }

        // A faint halo around the moon.
        Vec3 moon = sun.m_82490_(-1);
        // The moon is taken as exactly opposite the sun. It is drawn from just below the horizon,
        // reaching full strength at height 0.15.
        if (moon.f_82480_ > -0.05) {
            float night = (float) Mth.m_14008_((moon.f_82480_ + 0.05) / 0.2, 0, 1);
            halo(vc, m, moon.m_82490_(100), left, up, 18, 0xB8CCFF, 0.09f * night * clear);
        }

        for (Meteor mt : METEORS) {
            meteor(vc, m, mt, partial, clear);
        }

        // The SKY batch is flushed here, while the fog override and pose are still in effect,
        // before both are restored.
        buffers.m_109912_(Types.SKY);
        ps.m_85849_();
        RenderSystem.setShaderFogStart(fogStart);
        RenderSystem.setShaderFogEnd(fogEnd);
    }

    private static void meteor(VertexConsumer vc, Matrix4f m, Meteor mt, float partial, float clear) {
        // Progress is clamped to 0..1, and fade follows sin(πt), peaking at mid-life.
        float t = Mth.m_14036_((mt.age + partial) / mt.life, 0, 1);
        float fade = Mth.m_14031_(t * 3.1415927f) * clear;
        Vec3 head = slerp(mt.from, mt.to, t).m_82490_(100);
        // The tail trails the head by 35% of the path and stays at from until t reaches 0.35. At t
        // = 0 head and tail coincide, so the zero-length check below skips drawing.
        Vec3 tail = slerp(mt.from, mt.to, Math.max(0, t - 0.35f)).m_82490_(100);
        // Billboard the streak perpendicular to itself, as seen from the dome's centre.
        Vec3 dir = head.m_82546_(tail);
        if (dir.m_82556_() < 1.0E-4) return;
        // Crossing the streak with the head direction gives a width vector facing the dome centre,
        // with a half-width of 0.45.
        Vec3 side = dir.m_82537_(head).m_82541_().m_82490_(0.45);
        // The tail vertex is emitted twice, so the quad collapses into a transparent-tipped
        // triangle that brightens toward the head.
        vertex(vc, m, tail.f_82479_, tail.f_82480_, tail.f_82481_, 0xBFD8FF, 0f);
        vertex(vc, m, head.f_82479_ - side.f_82479_, head.f_82480_ - side.f_82480_, head.f_82481_ - side.f_82481_, 0xFFFFFF, fade);
        vertex(vc, m, head.f_82479_ + side.f_82479_, head.f_82480_ + side.f_82480_, head.f_82481_ + side.f_82481_, 0xFFFFFF, fade);
        vertex(vc, m, tail.f_82479_, tail.f_82480_, tail.f_82481_, 0xBFD8FF, 0f);
        Vector3f l = new Vector3f((float) side.f_82479_, (float) side.f_82480_, (float) side.f_82481_).normalize();
        Vector3f u = new Vector3f((float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_).normalize();
        halo(vc, m, head, l, u, 1.6f, 0xE8F0FF, 0.55f * fade);
    }

    private static Vec3 slerp(Vec3 a, Vec3 b, float t) {
        // Interpolates linearly and renormalises, so the result stays on the unit sphere. Meteor
        // endpoints are at most about 35 degrees apart, so the sum never nears zero.
        return a.m_82490_(1 - t).m_82549_(b.m_82490_(t)).m_82541_();
    }

    /** A soft billboard disc. Fans out from the centre; alpha 0 at the rim. */
    private static void halo(VertexConsumer vc, Matrix4f m, Vec3 c, Vector3f left, Vector3f up,
                             float r, int rgb, float alpha) {
        // 24 segments of 3 rings each give 72 quads. The innermost ring starts at radius 0, so its
        // quads are triangles.
        if (alpha <= 0.003f) return;
        int seg = 24;
        for (int k = 0; k < seg; k++) {
            double a0 = k * Math.PI * 2 / seg, a1 = (k + 1) * Math.PI * 2 / seg;
            for (int ring = 0; ring < 3; ring++) { // three falloff rings, inner bright
                float r0 = r * ring / 3f, r1 = r * (ring + 1) / 3f;
                // Ring alphas fall off as (1 - fraction)^2.2: 1 at the centre, about 0.41 at one
                // third, about 0.089 at two thirds, and 0 at the rim.
                float al0 = alpha * (float) Math.pow(1 - ring / 3f, 2.2);
                float al1 = alpha * (float) Math.pow(1 - (ring + 1) / 3f, 2.2);
                put(vc, m, c, left, up, r0, a0, rgb, al0);
                put(vc, m, c, left, up, r0, a1, rgb, al0);
                put(vc, m, c, left, up, r1, a1, rgb, al1);
                put(vc, m, c, left, up, r1, a0, rgb, al1);
            }
        }
    }

    private static void put(VertexConsumer vc, Matrix4f m, Vec3 c, Vector3f left, Vector3f up,
                            float r, double angle, int rgb, float alpha) {
        // The point lies on a circle of radius r in the plane spanned by left and up, so the disc
        // always faces the camera.
        double x = c.f_82479_ + (left.x() * Math.cos(angle) + up.x() * Math.sin(angle)) * r;
        double y = c.f_82480_ + (left.y() * Math.cos(angle) + up.y() * Math.sin(angle)) * r;
        double z = c.f_82481_ + (left.z() * Math.cos(angle) + up.z() * Math.sin(angle)) * r;
        vertex(vc, m, x, y, z, rgb, alpha);
    }

    // === The burning horizon ===

    private static void horizon(VertexConsumer vc, Matrix4f m, Vec3 sun, float strength) {
        // The band spans ±110 degrees of azimuth around the sun in 36 slices and three stacked
        // layers.
        double az = Math.atan2(sun.f_82481_, sun.f_82479_); // band centred on the sun
        int seg = 36;
        double span = Math.toRadians(110);
        int[] colours = {0xFF7A40, 0xFFB070, 0xFFD9A8};
        // Heights are y on the unit dome; sky turns each into a point at that height on the
        // radius-100 dome.
        double[] heights = {-0.04, 0.08, 0.22, 0.36}; // dome lift above the horizon
        for (int k = 0; k < seg; k++) {
            double t0 = -span + 2 * span * k / seg, t1 = -span + 2 * span * (k + 1) / seg;
            // A cos² weight fades each slice from 1 at the sun's azimuth to 0 at ±110 degrees.
            float f0 = (float) Math.pow(Math.cos(t0 / span * Math.PI / 2), 2);
            float f1 = (float) Math.pow(Math.cos(t1 / span * Math.PI / 2), 2);
            for (int layer = 0; layer < 3; layer++) {
                double h0 = heights[layer], h1 = heights[layer + 1];
                // Alpha runs continuously up the layers: 0.34 to 0.187, then 0.187 to 0.061, then
                // 0.061 to 0 (times strength), so the layer edges match and the top is
                // transparent.
                float a0 = strength * 0.34f * (layer == 0 ? 1 : layer == 1 ? 0.55f : 0.18f);
                float a1 = strength * 0.34f * (layer == 0 ? 0.55f : layer == 1 ? 0.18f : 0f);
                int rgb = colours[layer];
                sky(vc, m, az + t0, h0, rgb, a0 * f0);
                sky(vc, m, az + t1, h0, rgb, a0 * f1);
                sky(vc, m, az + t1, h1, rgb, a1 * f1);
                sky(vc, m, az + t0, h1, rgb, a1 * f0);
            }
        }
    }

    private static void sky(VertexConsumer vc, Matrix4f m, double az, double h, int rgb, float alpha) {
        // flat is the horizontal radius at height h. The max(0, ...) keeps it real if |h| ever
        // exceeds 1.
        double r = 100, flat = Math.sqrt(Math.max(0, 1 - h * h));
        vertex(vc, m, Math.cos(az) * flat * r, h * r, Math.sin(az) * flat * r, rgb, alpha);
    }

    // === Glints and fireflies (world stage) ===

    @SubscribeEvent
    public static void onWorld(RenderLevelStageEvent event) {
        // Drawing after particles makes glints and flies blend over the terrain and water already
        // drawn.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (quiet(mc) || (GLINTS.isEmpty() && FLIES.isEmpty())) return;

        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        float partial = event.getPartialTick();
        PoseStack ps = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        ps.m_85836_();
        undoModelView(ps);
        VertexConsumer vc = buffers.m_6299_(Types.GLOW);
        Matrix4f m = ps.m_85850_().m_252922_();
        Vector3f left = camera.m_252775_(), up = camera.m_253028_();
        // clock is the tick within the day plus partial, so the blink advances smoothly between
        // ticks.
        float clock = mc.f_91073_.m_46467_() % 24000L + partial;
        Vec3 sunDir = sun(mc.f_91073_, partial);
        // For example, a sun height of 0.12 gives full warm tint and 0.52 or more gives none, so
        // glints at a low sun look amber.
        float warmth = (float) Mth.m_14008_(1 - (sunDir.f_82480_ - 0.12) / 0.4, 0, 1);
        int tint = mix(0xFFF8E8, 0xFFD090, warmth);

        // Glints are flat dashes lying across the horizontal view direction.
        double vx = camera.m_253058_().x(), vz = camera.m_253058_().z();
        // Looking straight up or down leaves no horizontal direction, so the dash falls back to +x
        // to avoid dividing by zero.
        double vl = Math.sqrt(vx * vx + vz * vz);
        if (vl < 1.0E-3) {
            vx = 1;
            vz = 0;
            vl = 1;
        }
        vx /= vl;
        vz /= vl;
        for (Glint g : GLINTS) {
            float t = (g.age + partial) / g.life;
            // Brightness follows sin(πt) up to 0.75, and the width swells from 0.8 to 1.3 times
            // the glint's size.
            float alpha = Mth.m_14031_(t * 3.1415927f) * 0.75f;
            float w = g.size * (0.8f + 0.5f * Mth.m_14031_(t * 3.1415927f));
            // The dash is given camera-relative coordinates, matching the pose that undoModelView
            // produced.
            dash(vc, m, g.x - cam.f_82479_, g.y - cam.f_82480_, g.z - cam.f_82481_, vx, vz, w * 2.4f, w * 0.35f, tint, alpha);
        }

        for (Fly f : FLIES) {
            // At 0.09 radians per tick one blink cycle takes about 70 ticks. Squaring lengthens
            // the dim part.
            float blink = 0.5f + 0.5f * Mth.m_14031_(clock * 0.09f + f.phase);
            blink *= blink; // sharper on-time
            // The fly fades in over its first 20 ticks and out over its last 20.
            float life = Mth.m_14036_(Math.min(f.age / 20f, (f.life - f.age) / 20f), 0, 1);
            // Extrapolating by velocity times partial smooths movement between ticks.
            double x = f.x + f.vx * partial - cam.f_82479_;
            double y = f.y + f.vy * partial - cam.f_82480_;
            double z = f.z + f.vz * partial - cam.f_82481_;
            // A large faint halo and a small bright core are drawn at the same point.
            glow(vc, m, x, y, z, left, up, 0.45f, 0xB8FF6A, 0.28f * blink * life);
            glow(vc, m, x, y, z, left, up, 0.09f, 0xF4FFB0, blink * life);
        }

        buffers.m_109912_(Types.GLOW);
        ps.m_85849_();
    }

    /** A horizontal light dash, tapered to nothing at the length tips. */
    private static void dash(VertexConsumer vc, Matrix4f m, double x, double y, double z,
                             double vx, double vz, float across, float along, int rgb, float alpha) {
        // The diamond's long axis runs across the view direction with transparent tips. The two
        // ends along the view carry the full alpha.
        double sx = -vz, sz = vx; // across
        vertex(vc, m, x - sx * across, y, z - sz * across, rgb, 0f);
        vertex(vc, m, x - vx * along, y, z - vz * along, rgb, alpha);
        vertex(vc, m, x + sx * across, y, z + sz * across, rgb, 0f);
        vertex(vc, m, x + vx * along, y, z + vz * along, rgb, alpha);
    }

    /** A four-pointed sparkle plus a small billboard disc at its heart. */
    private static void star(VertexConsumer vc, Matrix4f m, double x, double y, double z,
                             Vector3f left, Vector3f up, float size, int rgb, float alpha) {
        float t = size * 0.12f;
        quad(vc, m, x, y, z, left, up, size, t, rgb, alpha);
        quad(vc, m, x, y, z, left, up, t, size, rgb, alpha);
        glow(vc, m, x, y, z, left, up, size * 0.35f, rgb, alpha * 0.6f);
    }

    /** A radial gradient disc: bright heart, transparent rim. */
    private static void glow(VertexConsumer vc, Matrix4f m, double x, double y, double z,
                             Vector3f left, Vector3f up, float size, int rgb, float alpha) {
        // Ten wedges fan out from the centre; each wedge's two centre vertices coincide, so each
        // quad is a triangle from the opaque centre to the transparent rim.
        if (alpha <= 0.004f) return;
        final int seg = 10;
        for (int k = 0; k < seg; k++) {
            double a0 = k * Math.PI * 2 / seg, a1 = (k + 1) * Math.PI * 2 / seg;
            Vec3 c = new Vec3(x, y, z);
            put(vc, m, c, left, up, 0f, a0, rgb, alpha);
            put(vc, m, c, left, up, 0f, a1, rgb, alpha);
            put(vc, m, c, left, up, size, a1, rgb, 0f);
            put(vc, m, c, left, up, size, a0, rgb, 0f);
        }
    }

    /** A camera-facing rectangle with half-extents w along left and h along up. */
    private static void quad(VertexConsumer vc, Matrix4f m, double x, double y, double z,
                             Vector3f left, Vector3f up, float w, float h, int rgb, float alpha) {
        // Corners are emitted in order around the rectangle, as the quad mode expects.
        vertex(vc, m, x - left.x() * w - up.x() * h, y - left.y() * w - up.y() * h, z - left.z() * w - up.z() * h, rgb, alpha);
        vertex(vc, m, x + left.x() * w - up.x() * h, y + left.y() * w - up.y() * h, z + left.z() * w - up.z() * h, rgb, alpha);
        vertex(vc, m, x + left.x() * w + up.x() * h, y + left.y() * w + up.y() * h, z + left.z() * w + up.z() * h, rgb, alpha);
        vertex(vc, m, x - left.x() * w + up.x() * h, y - left.y() * w + up.y() * h, z - left.z() * w + up.z() * h, rgb, alpha);
    }

    /**
     * The position is transformed by m. Colour channels come from a packed 0xRRGGBB value, and
     * alpha is clamped to 0..1 before scaling to 0..255.
     */
    private static void vertex(VertexConsumer vc, Matrix4f m, double x, double y, double z, int rgb, float alpha) {
        vc.m_252986_(m, (float) x, (float) y, (float) z)
            .m_6122_(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, (int) (Mth.m_14036_(alpha, 0, 1) * 255))
            .m_5752_();
    }

    private static int mix(int a, int b, float t) {
        // Channels are blended separately and rounded. For example, mix(0xFFFFFF, 0xFFD9A0, 0.5)
        // gives red 255, green 236 and blue 207.5 rounded to 208, that is 0xFFECD0.
        int r = Math.round((a >> 16 & 255) * (1 - t) + (b >> 16 & 255) * t);
        int g = Math.round((a >> 8 & 255) * (1 - t) + (b >> 8 & 255) * t);
        int blue = Math.round((a & 255) * (1 - t) + (b & 255) * t);
        return r << 16 | g << 8 | blue;
    }

    /** Cancels the current model-view matrix on the pose, unless it is the identity. */
    private static void undoModelView(PoseStack ps) {
        // The matrix is copied first, so that invert() changes only the copy and not the matrix
        // held by RenderSystem.
        Matrix4f mv = new Matrix4f(RenderSystem.getModelViewMatrix());
        if ((mv.properties() & Matrix4fc.PROPERTY_IDENTITY) != 0) return;
        // Pre-multiplying by the inverse means the model-view applied later by the pipeline
        // cancels out, so vertices are given in camera-relative space.
        ps.m_85850_().m_252922_().mulLocal(mv.invert());
    }
}
