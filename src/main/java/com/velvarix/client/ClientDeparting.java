package com.velvarix.client;

import com.velvarix.net.s2c.S2CDeparting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Players leaving the island, as the server reports them: everyone around sees
 * rune circles, particles and beams grow while the countdown runs.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class ClientDeparting {

    /**
     * endsAt is wall-clock millis; totalTicks converts to millis at 50 ms per tick.
     */
    private record Countdown(long endsAt, int totalTicks) {
        /** Progress in [0, 1]: 0 - just started, 1 - done. */
        float done() {
            long left = Math.max(0L, endsAt - Util.m_137550_());
            // With 100 ticks total and 1000 ms left, left / 5000 = 0.2, so done = 0.8.
            return 1f - Mth.m_14036_(left / (totalTicks * 50f), 0f, 1f);
        }
    }

    private static final Map<UUID, Countdown> ACTIVE = new HashMap<>();

    /** After a finish: a short swelling flash of the runes. */
    private static final Map<UUID, long[]> FLASH = new HashMap<>();

    private static final int LIGHT = 0xF000F0;

    private ClientDeparting() {
    }

    public static void accept(S2CDeparting packet) {
        // A positive ticksLeft and total start or restart the countdown; anything else ends it.
        if (packet.ticksLeft > 0 && packet.total > 0) {
            ACTIVE.put(packet.player, new Countdown(
                    Util.m_137550_() + packet.ticksLeft * 50L, packet.total));
            return;
        }
        Countdown was = ACTIVE.remove(packet.player);
        // The countdown almost ran out and then cleared - that was a finish, not
        // a cancel. Only those get a flash.
        if (was != null && was.done() > 0.85f) {
            // A one-element array holding the flash start time; the flash lasts 700 ms.
            FLASH.put(packet.player, new long[]{Util.m_137550_()});
        }
    }

    public static void clear() {
        ACTIVE.clear();
        FLASH.clear();
    }

    // -- Particles: more of them and faster as the end nears --

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.m_91104_() || ACTIVE.isEmpty()) {
            return;
        }
        long now = Util.m_137550_();
        // Entries more than 1.5 s past their end are removed here.
        ACTIVE.values().removeIf(c -> now > c.endsAt() + 1500L); // stale entries go even if the end packet was lost
        for (Map.Entry<UUID, Countdown> entry : ACTIVE.entrySet()) {
            Player player = mc.f_91073_.m_46003_(entry.getKey());
            if (player == null) {
                continue;
            }
            float done = entry.getValue().done();
            // One particle at the start up to four near the end.
            int count = 1 + Math.round(done * 3f);
            for (int i = 0; i < count; i++) {
                // Random point on a ring of radius 0.75 to 0.85 around the player's feet.
                double a = mc.f_91073_.f_46441_.m_188500_() * Math.PI * 2;
                double r = 0.75 + mc.f_91073_.f_46441_.m_188500_() * 0.10;
                mc.f_91073_.m_7106_(i % 2 == 0 ? ParticleTypes.f_123810_ : ParticleTypes.f_123809_,
                        player.m_20185_() + Math.cos(a) * r,
                        player.m_20186_() + 0.1,
                        player.m_20189_() + Math.sin(a) * r,
                        0, 0.04 + done * 0.08, 0);
            }
        }
    }

    // -- The circles themselves --

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Flashes keep the pass alive even after every countdown has ended.
        if (mc.f_91073_ == null || (ACTIVE.isEmpty() && FLASH.isEmpty())) {
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // Every quad in this pass uses the one runes buffer, flushed once at the end with the same
        // render type.
        VertexConsumer glow = buffers.m_6299_(RenderType.m_234338_(ClientAfk.runes()));
        float partial = event.getPartialTick();
        long now = Util.m_137550_();

        for (Map.Entry<UUID, Countdown> entry : ACTIVE.entrySet()) {
            Player player = mc.f_91073_.m_46003_(entry.getKey());
            if (player == null || player.m_20145_()) {
                continue; // not rendered - not for us either
            }
            float done = entry.getValue().done();
            // Interpolated between last tick and this one by the partial tick so the circles move
            // smoothly with the player.
            double x = Mth.m_14139_(partial, player.f_19790_, player.m_20185_());
            double y = Mth.m_14139_(partial, player.f_19791_, player.m_20186_());
            double z = Mth.m_14139_(partial, player.f_19792_, player.m_20189_());

            pose.m_85836_();
            pose.m_85837_(x - camera.f_82479_, y - camera.f_82480_ + 0.07, z - camera.f_82481_);

            // Speed goes from 40 to 300 degrees per second as done rises; the angle is wrapped
            // at 1800 degrees to keep the float small and the derived angles below continuous.
            float spin = spin(entry.getValue(), now);
            float size = 0.7f + 0.35f * done;
            int alpha = Math.round(120 + 120 * done);

            // Two counter-rotating circles on the ground
            pose.m_85836_();
            pose.m_252781_(Axis.f_252436_.m_252977_(spin));
            quad(glow, pose.m_85850_().m_252922_(), pose.m_85850_().m_252943_(), size, alpha, 255, 214, 130);
            pose.m_85849_();

            pose.m_85836_();
            pose.m_85837_(0, 0.02, 0);
            // The inner circle sits 0.02 above the outer one and spins the other way 1.6 times as
            // fast.
            pose.m_252781_(Axis.f_252436_.m_252977_(-spin * 1.6f));
            quad(glow, pose.m_85850_().m_252922_(), pose.m_85850_().m_252943_(), size * 0.55f, Math.round(alpha * 0.8f), 140, 230, 255);
            pose.m_85849_();

            // Beams, hidden from the departing player's own first-person view
            boolean ownEyes = player == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();
            if (done > 0.15f && !ownEyes) {
                float h = 0.4f + done * 2.6f;
                // Beams fade in from alpha 0 at done 0.15 to 90 at done 1.
                int a = Math.round(90f * (done - 0.15f) / 0.85f);
                for (int k = 0; k < 3; k++) {
                    pose.m_85836_();
                    // Three bands 60 degrees apart around the player.
                    pose.m_252781_(Axis.f_252436_.m_252977_(k * 60f + spin * 0.2f));
                    beam(glow, pose.m_85850_().m_252922_(), pose.m_85850_().m_252943_(), 0.45f + 0.1f * done, h, a);
                    pose.m_85849_();
                }
            }
            pose.m_85849_();
        }

        // The flash right after the finish: a quick swelling and fading
        FLASH.entrySet().removeIf(flash -> now - flash.getValue()[0] > 700L);
        for (Map.Entry<UUID, long[]> entry : FLASH.entrySet()) {
            Player player = mc.f_91073_.m_46003_(entry.getKey());
            if (player == null) {
                continue;
            }
            float t = (now - entry.getValue()[0]) / 700f;
            pose.m_85836_();
            // Uses the current position without partial-tick interpolation.
            pose.m_85837_(player.m_20185_() - camera.f_82479_, player.m_20186_() - camera.f_82480_ + 0.08, player.m_20189_() - camera.f_82481_);
            // Over 700 ms the flash grows from radius 1 to 3.5 while alpha falls from 240 to 0.
            quad(glow, pose.m_85850_().m_252922_(), pose.m_85850_().m_252943_(), 1f + t * 2.5f, Math.round(240 * (1f - t)), 255, 240, 200);
            pose.m_85849_();
        }

        // Submits the runes batch now; without it the vertices wait for a later flush.
        buffers.m_109912_(RenderType.m_234338_(ClientAfk.runes()));
    }

    /** Angle in degrees: 40 deg/s over the clock plus the integral of 260 * done over the countdown. */
    private static float spin(Countdown c, long now) {
        double total = c.totalTicks() * 50.0 / 1000.0;
        double elapsed = Math.max(0.0, (now - c.endsAt()) / 1000.0 + total);
        double extra = elapsed <= total
                ? 130.0 * elapsed * elapsed / total
                : 130.0 * total + 260.0 * (elapsed - total);
        return (float) ((now / 1000.0 * 40.0 + extra) % 1800.0);
    }

    // -- Quads --

    /** A horizontal quad, drawn from both sides. */
    private static void quad(VertexConsumer c, Matrix4f m, Matrix3f n,
                             float r, int alpha, int red, int green, int blue) {
        vertex(c, m, n, -r, 0, -r, 0f, 0f, alpha, red, green, blue);
        vertex(c, m, n, -r, 0, r, 0f, 1f, alpha, red, green, blue);
        vertex(c, m, n, r, 0, r, 1f, 1f, alpha, red, green, blue);
        vertex(c, m, n, r, 0, -r, 1f, 0f, alpha, red, green, blue);
        // Back face: the runes stay visible from below
        vertex(c, m, n, r, 0, -r, 1f, 0f, alpha, red, green, blue);
        vertex(c, m, n, r, 0, r, 1f, 1f, alpha, red, green, blue);
        vertex(c, m, n, -r, 0, r, 0f, 1f, alpha, red, green, blue);
        vertex(c, m, n, -r, 0, -r, 0f, 0f, alpha, red, green, blue);
    }

    /** A vertical band, narrowing and fading toward the top, drawn from both sides. */
    private static void beam(VertexConsumer c, Matrix4f m, Matrix3f n,
                             float half, float h, int alpha) {
        // A thin strip from the middle of the texture
        float u0 = 0.44f;
        float u1 = 0.56f;
        vertex(c, m, n, -half, 0, 0, u0, 0.5f, alpha, 255, 226, 160);
        vertex(c, m, n, half, 0, 0, u1, 0.5f, alpha, 255, 226, 160);
        // Top vertices have alpha 0 and 30% of the base width, giving the fade and narrowing
        // toward the top.
        vertex(c, m, n, half * 0.3f, h, 0, u1, 0.5f, 0, 255, 226, 160);
        vertex(c, m, n, -half * 0.3f, h, 0, u0, 0.5f, 0, 255, 226, 160);
        // The reversed copy of the band, so it shows from both sides.
        vertex(c, m, n, -half * 0.3f, h, 0, u0, 0.5f, 0, 255, 226, 160);
        vertex(c, m, n, half * 0.3f, h, 0, u1, 0.5f, 0, 255, 226, 160);
        vertex(c, m, n, half, 0, 0, u1, 0.5f, alpha, 255, 226, 160);
        vertex(c, m, n, -half, 0, 0, u0, 0.5f, alpha, 255, 226, 160);
    }

    private static void vertex(VertexConsumer c, Matrix4f m, Matrix3f n,
                               float x, float y, float z, float u, float v,
                               int alpha, int red, int green, int blue) {
        // Full brightness light so the runes glow regardless of world light.
        c.m_252986_(m, x, y, z)
                .m_6122_(red, green, blue, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(LIGHT)
                .m_252939_(n, 0f, 1f, 0f)
                .m_5752_();
    }
}
