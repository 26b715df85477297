package com.velvarix.client;

import com.velvarix.net.s2c.S2CAfk;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * AFK bookkeeping and drawing, client-side. The server tells us who is idle
 * ({@link S2CAfk}); everyone else stays out of the set.
 *
 * <p>Idle players get a glowing rune circle under their feet and an "AFK" tag with
 * a clock; the local player also gets a HUD chip.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class ClientAfk {
    // We store when the counter was received rather than a precomputed time, and
    // count up from there.
    private record Idle(int seconds, long at) {
        /** How long you have been idle, counted to right now. */
        int now() {
            // Elapsed wall time since arrival is added to the server's count, so the clock keeps
            // running between packets.
            int idle = seconds + (int) ((Util.m_137550_() - at) / 1000L);
            // Counted from the sixty-second AFK threshold.
            return Math.max(0, idle - 60);
        }
    }

    /** player → idle counter as the server reported it. */
    private static final Map<UUID, Idle> IDLE = new HashMap<>();

    private ClientAfk() {
    }

    public static void accept(S2CAfk packet) {
        // A replacing packet is a full snapshot, so players missing from it stop being idle.
        if (packet.replace()) IDLE.clear();
        // Stamp each counter with its arrival time; Idle.now() counts up from it.
        long now = Util.m_137550_();
        packet.idle().forEach((uuid, seconds) -> {
            // A zero or negative count removes the player, which is how a partial update ends
            // someone's idle state.
            if (seconds <= 0) IDLE.remove(uuid);
            else IDLE.put(uuid, new Idle(seconds, now));
        });
    }

    public static void clear() {
        IDLE.clear();
    }

    public static boolean afk(UUID player) {
        return IDLE.containsKey(player);
    }

    /**
     * Seconds, then minutes and seconds, then hours and minutes, so the
     * minutes part stays below sixty.
     */
    private static Component clock(int seconds) {
        if (seconds < 60) return Component.m_237110_("hud.velvarix.afk_seconds", seconds);
        if (seconds < 3600) return Component.m_237110_("hud.velvarix.afk_minutes", seconds / 60, seconds % 60);
        // Hours use minutes modulo sixty; 3725 seconds shows as 1 hour 2 minutes, dropping the 5
        // seconds.
        return Component.m_237110_("hud.velvarix.afk_hours", seconds / 3600, (seconds / 60) % 60);
    }

    /** White version of the circle. */
    private static ResourceLocation runes;

    static ResourceLocation runes() {
        // Built once on first use and kept for the whole session; never released.
        if (runes == null) runes = make(0xFFFFFFFF, "velvarix_runes");
        return runes;
    }

    private static ResourceLocation texture;

    private static ResourceLocation texture() {
        if (texture == null) texture = make(0xFFDDD06F, "velvarix_afk");
        return texture;
    }

    /** Magic circle: rings, a star inside, runes between the rings. */
    private static ResourceLocation make(int c, String name) {
        NativeImage image = new NativeImage(64, 64, true);
        // Start fully transparent.
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.m_84988_(x, y, 0);
        // Centre at 31.5 so the circle is symmetric across the 64 pixel grid, whose pixel centres
        // run from 0 to 63.
        double cx = 31.5, cy = 31.5;
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) {
            double d = Math.hypot(x - cx, y - cy);
            double a = Math.atan2(y - cy, x - cx);
            int alpha = 0;
            // Outer ring at radius 30 and inner ring at 22; rune band lies between them, star
            // inside 21.
            if (Math.abs(d - 30) < 1.2 || Math.abs(d - 22) < 0.8) alpha = 230;
            else if (d > 23 && d < 29) {
                // runes: strokes in twelve sectors, pattern seeded by sector
                double sector = (a + Math.PI) / (Math.PI * 2) * 12;
                int rune = (int) sector;
                double in = sector - rune;
                // Deterministic per sector, so the runes look the same every time the texture is
                // rebuilt.
                int pattern = (rune * 7 + 3) % 5;
                boolean stroke = in > 0.3 && in < 0.36
                        || pattern > 1 && Math.abs(d - 26) < 0.6 && in > 0.3 && in < 0.7
                        || pattern % 2 == 0 && in > 0.6 && in < 0.66 && d > 25;
                if (stroke) alpha = 210;
            } else if (d < 21) {
                // inner five-pointed star
                for (int k = 0; k < 5; k++) {
                    double r0 = (k * Math.PI * 2 / 5) - Math.PI / 2;
                    // Joining point k to k+2 draws the five lines of a pentagram.
                    double r1 = ((k + 2) * Math.PI * 2 / 5) - Math.PI / 2;
                    double ax = cx + Math.cos(r0) * 20, ay = cy + Math.sin(r0) * 20;
                    double bx = cx + Math.cos(r1) * 20, by = cy + Math.sin(r1) * 20;
                    // Projection of the pixel onto the segment, clamped so distance is measured to
                    // the segment, not the infinite line.
                    double t = Mth.m_14008_(((x - ax) * (bx - ax) + (y - ay) * (by - ay))
                            / ((bx - ax) * (bx - ax) + (by - ay) * (by - ay)), 0, 1);
                    if (Math.hypot(x - (ax + (bx - ax) * t), y - (ay + (by - ay) * t)) < 0.7) alpha = 190;
                }
                // Faint fill inside the star, only where no line was drawn.
                if (alpha == 0 && d < 20) alpha = 28;
            }
            // Colour is given as ARGB; only its RGB is kept and the computed alpha replaces the
            // top byte.
            if (alpha > 0) image.m_84988_(x, y, (alpha << 24) | (c & 0xFFFFFF));
        }
        return Minecraft.m_91087_().m_91097_().m_118490_(name, new DynamicTexture(image));
    }

    /** Full-bright packed light. */
    private static final int LIGHT = 0x00F000F0;

    /** Colour of the "AFK" label. */
    private static final int TINT = 0x6FD0DD;

    private static void vertex(VertexConsumer c, Matrix4f m, Matrix3f n, float x, float y, float z, float u, float v, int alpha) {
        c.m_252986_(m, x, y, z)
                .m_6122_(0xFF, 0xFF, 0xFF, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(LIGHT)
                .m_252939_(n, 0, 1, 0)
                .m_5752_();
    }

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Post event) {
        Player player = event.getEntity();
        // Skip invisible players, and our own circle when the HUD is clean.
        if (!IDLE.containsKey(player.m_20148_()) || player.m_20145_()) return;
        if (ClientScript.cleanHud && player == Minecraft.m_91087_().f_91074_) return;

        MultiBufferSource buffers = event.getMultiBufferSource();
        PoseStack pose = event.getPoseStack();
        // Partial tick keeps spin and pulse smooth between game ticks.
        float time = player.f_19797_ + event.getPartialTick();
        // Emissive, so it stays visible in the dark.
        VertexConsumer glow = buffers.m_6299_(RenderType.m_234338_(texture()));

        pose.m_85836_();
        // A few centimetres above the floor, lifted by whatever block it is
        // standing on, so it doesn't sink into slabs.
        pose.m_85837_(0, 0.06D + floorLift(player), 0);
        pose.m_252781_(Axis.f_252436_.m_252977_(time * 0.6F));
        // Pulse the alpha while it spins.
        int alpha = Math.round(200 + Mth.m_14031_(time * 0.07F) * 45);
        PoseStack.Pose last = pose.m_85850_();
        quadFlat(glow, last.m_252922_(), last.m_252943_(), 0.8F, alpha);
        // Must pair with the push above, or the transform leaks into later player rendering.
        pose.m_85849_();
    }

    /** "AFK" plus the clock. Null when the player is not idle or is invisible. */
    public static Component tag(Player player) {
        Idle idle = IDLE.get(player.m_20148_());
        if (idle == null || player.m_20145_()) return null;
        return Component.m_237113_("AFK ").m_130938_(s -> s.m_178520_(TINT))
                .m_7220_(clock(idle.now()).m_6881_().m_130938_(s -> s.m_178520_(0xE6F2FF)));
    }

    /** How much to lift the circle: the tallest collision top within half a block above the feet, minus the feet. */
    private static double floorLift(Player player) {
        Level level = player.m_9236_();
        // Only blocks within half a block above the feet count, so the circle sits on slabs or
        // carpets but not on walls.
        double feet = player.m_20186_();
        double lift = 0;
        BlockPos base = BlockPos.m_274561_(player.m_20185_(), feet + 0.01, player.m_20189_());
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) for (int dy = -1; dy <= 0; dy++) {
            BlockPos at = base.m_7918_(dx, dy, dz);
            VoxelShape shape = level.m_8055_(at).m_60812_(level, at);
            if (shape.m_83281_()) continue;
            double top = at.m_123342_() + shape.m_83297_(Direction.Axis.Y);
            // Tops at or below the feet are ignored, so standing on a full block gives no lift.
            if (top > feet && top - feet <= 0.5) lift = Math.max(lift, top - feet);
        }
        return lift;
    }

    /** A horizontal quad, drawn from both sides. */
    private static void quadFlat(VertexConsumer c, Matrix4f m, Matrix3f n, float r, int alpha) {
        vertex(c, m, n, -r, 0, -r, 0, 0, alpha);
        vertex(c, m, n, -r, 0, r, 0, 1, alpha);
        vertex(c, m, n, r, 0, r, 1, 1, alpha);
        vertex(c, m, n, r, 0, -r, 1, 0, alpha);
        // Second winding in reverse order so the quad is visible from below as well, with
        // back-face culling on.
        vertex(c, m, n, r, 0, -r, 1, 0, alpha);
        vertex(c, m, n, r, 0, r, 1, 1, alpha);
        vertex(c, m, n, -r, 0, r, 0, 1, alpha);
        vertex(c, m, n, -r, 0, -r, 0, 0, alpha);
    }

    /**
     * The local player's AFK clock as a centred chip, in a row reserved
     * from {@link TopStack}.
     */
    @SubscribeEvent
    public static void onHud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // Hidden when there is no player, the GUI is hidden, or any screen is open.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91080_ != null) return;
        Idle idle = IDLE.get(mc.f_91074_.m_20148_());
        if (idle == null) return;

        Component line = Component.m_237110_("hud.velvarix.afk_self", clock(idle.now()));
        GuiGraphics g = event.getGuiGraphics();
        // Reserves its row every frame it draws, so chips from other overlays stack instead of
        // overlapping.
        HudStyle.chipCentered(g, g.m_280182_() / 2,
                TopStack.reserve(HudStyle.chipHeight()),
                line, 0xFF6FD0DD, 0xFFE9EEF1);
    }
}
