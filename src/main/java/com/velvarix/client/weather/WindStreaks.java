package com.velvarix.client.weather;

import com.velvarix.VelvaRixConfig;
import com.velvarix.entity.ShipEntity;
import com.velvarix.sea.Wind;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Thin streaks travelling downwind around the ship.
 *
 * <p>Only shown while riding a ship that is not a rowboat; otherwise all
 * streaks are cleared.  The stronger the wind, the more streaks there are and
 * the faster and longer they fly.</p>
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class WindStreaks {

    private WindStreaks() { }

    /** Most streaks alive at once, across everything. */
    private static final int MAX = 48;
    /** Spread of the spawn ring around the ship, in blocks. */
    private static final double RADIUS = 16.0D;

    private static final class Streak {
        double x;
        double y;
        double z;
        /** Position last tick, kept so the streak is interpolated. */
        double px;
        double py;
        double pz;
        int age;
        int life;
        float length;
    }

    /**
     * Only touched from client tick and render events, which both run on the render thread.
     */
    private static final List<Streak> STREAKS = new ArrayList<>();
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    private static ShipEntity ship(final Minecraft mc) {
        if (mc.f_91074_ == null) {
            return null;
        }
        // Only a non-rowboat ShipEntity that the player is riding counts.
        return mc.f_91074_.m_20202_() instanceof ShipEntity s && !s.rowboat() ? s : null;
    }

    @SubscribeEvent
    public static void onTick(final TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        final Minecraft mc = Minecraft.m_91087_();
        // Only while sailing.
        final ShipEntity ship = ship(mc);
        // Any tick without a ship clears every streak, so none are left hanging when the player
        // gets off.
        if (ship == null || mc.f_91073_ == null || mc.m_91104_()) {
            STREAKS.clear();
            return;
        }

        final float towards = Wind.towards(mc.f_91073_);
        final float strength = Wind.strength(mc.f_91073_);
        // Downwind unit vector: the way the wind is blowing, not the way it comes from.
        final double dx = -Mth.m_14031_(towards * 0.017453292F);
        final double dz = Mth.m_14089_(towards * 0.017453292F);
        // Speed per tick runs from 0.25 in calm air to 0.70 at strength 1.
        final double speed = 0.25D + 0.45D * strength;

        // March the streaks downwind.
        for (int i = STREAKS.size() - 1; i >= 0; i--) {
            final Streak s = STREAKS.get(i);
            s.px = s.x;
            s.py = s.y;
            s.pz = s.z;
            s.x += dx * speed;
            s.z += dz * speed;
            // Adding the index shifts each streak's bob phase, so they do not rise and fall
            // together.
            s.y += Math.sin((s.age + i) * 0.35D) * 0.01D;   // a slight bob up and down
            s.age++;
            if (s.age >= s.life) {
                STREAKS.remove(i);
            }
        }

        // Stronger wind, more new streaks per tick; the fraction is spawned by chance.
        final float want = strength < 0.6F ? 0.35F : strength < 0.9F ? 1.0F : strength < 1.15F ? 1.8F : 2.8F;
        int spawn = (int)want + (RANDOM.m_188501_() < want - (int)want ? 1 : 0);
        // In low detail the cap is 16 streaks.
        final int cap = VelvaRixConfig.lowDetail() ? MAX / 3 : MAX;
        for (int n = 0; n < spawn && STREAKS.size() < cap; n++) {
            final Streak s = new Streak();
            // Scattered around the ship, shifted upwind so streaks drift in past you.
            final double angle = RANDOM.m_188500_() * Math.PI * 2.0D;
            // The radius runs from 3 to 19 blocks, so nothing spawns on top of the ship.
            final double r = 3.0D + RANDOM.m_188500_() * RADIUS;
            s.x = ship.m_20185_() + Math.cos(angle) * r - dx * 6.0D;
            s.z = ship.m_20189_() + Math.sin(angle) * r - dz * 6.0D;
            s.y = ship.m_20186_() + 1.5D + RANDOM.m_188500_() * 6.0D;
            // The previous position is set equal to the current one, so the first frame does not
            // interpolate from the origin.
            s.px = s.x;
            s.py = s.y;
            s.pz = s.z;
            // Each streak lives 22 to 39 ticks.
            s.life = 22 + RANDOM.m_188503_(18);
            s.length = 1.2F + RANDOM.m_188501_() * 1.6F + strength;
            STREAKS.add(s);
        }
    }

    @SubscribeEvent
    public static void onRender(final RenderLevelStageEvent event) {
        // Draws after translucent blocks, so the streaks show over water.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || STREAKS.isEmpty()) {
            return;
        }
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        final Vec3 camera = event.getCamera().m_90583_();
        final float partial = event.getPartialTick();
        final float towards = Wind.towards(mc.f_91073_);
        // Worked out again from the current wind rather than stored per streak, so tails follow
        // the wind as it is now.
        final float dx = -Mth.m_14031_(towards * 0.017453292F);
        final float dz = Mth.m_14089_(towards * 0.017453292F);
        final PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // Vertices are given in world coordinates, so the pose is shifted by the camera position.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        final Matrix4f matrix = pose.m_85850_().m_252922_();
        final MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        final VertexConsumer out = buffers.m_6299_(RenderType.m_110502_());

        for (final Streak s : STREAKS) {
            final float x = (float)Mth.m_14139_(partial, s.px, s.x);
            final float y = (float)Mth.m_14139_(partial, s.py, s.y);
            final float z = (float)Mth.m_14139_(partial, s.pz, s.z);
            final float t = (s.age + partial) / s.life;
            // Eased both ends, max weight in the middle - no snap in, no snap out.
            final float alpha = Mth.m_14036_(Math.min(t * 4.0F, (1.0F - t) * 3.0F), 0.0F, 1.0F) * 0.32F;
            if (alpha <= 0.01F) {
                continue;
            }
            // Head at the current position, tail trailing back upwind.
            final float len = s.length;
            final float hx = x;
            final float hz = z;
            final float tx = x - dx * len;
            final float tz = z - dz * len;
            // Some width across the wind.
            final float w = 0.035F;
            // A horizontal vector perpendicular to the wind, giving the flat quad its width.
            final float sx = -dz * w;
            final float sz = dx * w;
            final int a = Math.round(alpha * 255.0F);
            final int tailA = 0;
            // Two crossed quads, flat and upright, each fading in from the tail
            // and drawn from both sides.
            quad(out, matrix, tx - sx, y, tz - sz, tx + sx, y, tz + sz, hx + sx, y, hz + sz, hx - sx, y, hz - sz, tailA, a);
            quad(out, matrix, tx, y - w, tz, tx, y + w, tz, hx, y + w, hz, hx, y - w, hz, tailA, a);
        }

        // Flushes this render type now, while the pose and camera shift still apply.
        buffers.m_109912_(RenderType.m_110502_());
        pose.m_85849_();
    }

    /** A quad fading from {@code tailAlpha} at its tail to {@code headAlpha} at its head, drawn from both sides. */
    private static void quad(final VertexConsumer out, final Matrix4f m,
                             final float x0, final float y0, final float z0,
                             final float x1, final float y1, final float z1,
                             final float x2, final float y2, final float z2,
                             final float x3, final float y3, final float z3,
                             final int tailAlpha, final int headAlpha) {
        // A fixed pale blue-white; only alpha changes along the quad.
        final int r = 223;
        final int gr = 244;
        final int b = 255;
        // Front.
        out.m_252986_(m, x0, y0, z0).m_6122_(r, gr, b, tailAlpha).m_5752_();
        out.m_252986_(m, x1, y1, z1).m_6122_(r, gr, b, tailAlpha).m_5752_();
        out.m_252986_(m, x2, y2, z2).m_6122_(r, gr, b, headAlpha).m_5752_();
        out.m_252986_(m, x3, y3, z3).m_6122_(r, gr, b, headAlpha).m_5752_();
        // Back.
        out.m_252986_(m, x3, y3, z3).m_6122_(r, gr, b, headAlpha).m_5752_();
        out.m_252986_(m, x2, y2, z2).m_6122_(r, gr, b, headAlpha).m_5752_();
        out.m_252986_(m, x1, y1, z1).m_6122_(r, gr, b, tailAlpha).m_5752_();
        out.m_252986_(m, x0, y0, z0).m_6122_(r, gr, b, tailAlpha).m_5752_();
    }
}
