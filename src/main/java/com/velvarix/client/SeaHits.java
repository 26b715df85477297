package com.velvarix.client;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Feedback for shell hits at sea.
 *
 * A shell you landed: a marker around the crosshair, a line with the damage,
 * the target's hull as a bar, and a sound.
 *
 * A shell your ship took: a red edge round the screen, a camera shake, and a
 * line with the damage.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class SeaHits {

    private SeaHits() {}

    // ── on their ship ────────────────────────────────────────────────────
    /** The last hit we landed. */
    private static long hitAt;
    private static int hitDamage, hitHull;
    private static boolean hitLow, hitSunk;

    private static final long MARK_MS = 650L;

    // ── on your ship ─────────────────────────────────────────────────────
    private static long takenAt;
    private static int takenDamage, takenHull;
    private static boolean takenLow;
    private static final long TAKEN_MS = 900L;

    static {
        ClientActs.on("shell_hit", tag -> {
            hitAt = Util.m_137550_();
            hitDamage = tag.m_128451_("d");
            hitHull = tag.m_128451_("k");
            hitLow = tag.m_128471_("w");
            hitSunk = tag.m_128471_("s");
            Minecraft mc = Minecraft.m_91087_();
            mc.m_91106_().m_120367_(SimpleSoundInstance
                    .m_119755_(SoundEvents.f_11686_, hitLow ? 0.75f : 0.95f, 0.9f));
            if (hitLow) mc.m_91106_().m_120367_(SimpleSoundInstance
                    .m_119755_(SoundEvents.f_12601_, 1.2f, 0.35f));
        });
        ClientActs.on("shell_taken", tag -> {
            takenAt = Util.m_137550_();
            takenDamage = tag.m_128451_("d");
            takenHull = tag.m_128451_("k");
            takenLow = tag.m_128471_("w");
        });
    }

    /** The shake. Added to the camera, so it costs nothing to draw. */
    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        long dt = Util.m_137550_() - takenAt;
        // takenAt of 0 means no hit has been taken yet. The shake lasts 420 ms.
        if (takenAt == 0 || dt > 420) return;
        // Ease out.
        float k = 1f - dt / 420f;
        float roll = k * k * (takenLow ? 1.6f : 1.0f);
        event.setRoll(event.getRoll() + Mth.m_14031_(dt * 0.11f) * roll * 2.6f);
        event.setPitch(event.getPitch() + Mth.m_14031_(dt * 0.17f) * roll * 1.2f);
    }

    @SubscribeEvent
    public static void onHud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91080_ != null) return;
        long now = Util.m_137550_();
        // Each notice stays for its marker time plus a fade of the text: 900 ms for hits and 1200
        // ms for hits taken.
        boolean hitting = hitAt != 0 && now - hitAt < MARK_MS + 900;
        boolean taking = takenAt != 0 && now - takenAt < TAKEN_MS + 1200;
        if (!hitting && !taking) return;

        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.f_91062_;
        int w = g.m_280182_(), h = g.m_280206_();

        if (taking) drawTaken(g, font, w, h, now - takenAt);
        if (hitting) drawHit(g, font, w, h, now - hitAt);
    }

    private static void drawHit(GuiGraphics g, Font font, int w, int h, long age) {
        int cx = w / 2, cy = h / 2;

        // Four diagonal ticks around the crosshair, opening as they fade;
        // longer when hitLow is set.
        if (age < MARK_MS) {
            float p = age / (float) MARK_MS;          // 0..1
            // Fades as 1 - p². For example, at p = 0.5 the alpha is 191.
            int a = Math.round(255 * (1 - p * p));
            int col = (a << 24) | (hitLow ? 0xFF5A3C : 0xFFE08A);
            // The ticks move out from 3 to 6 pixels from the centre.
            int gap = 3 + Math.round(p * 3);
            int len = hitLow ? 6 : 4;
            for (int i = 0; i < len; i++) {
                int o = gap + i;
                g.m_280509_(cx + o, cy + o, cx + o + 1, cy + o + 1, col);
                g.m_280509_(cx - o - 1, cy + o, cx - o, cy + o + 1, col);
                g.m_280509_(cx + o, cy - o - 1, cx + o + 1, cy - o, col);
                g.m_280509_(cx - o - 1, cy - o - 1, cx - o, cy - o, col);
            }
        }

        // After the marker ends, rise falls over 900 ms. For example, at age 1100 it is 0.5.
        float rise = age < MARK_MS ? 1f : 1f - (age - MARK_MS) / (float) 900;
        if (rise <= 0.02f) return;
        Component msg = hitSunk
            ? Component.m_237115_("seaclash.velvarix.hit_sunk")
            : Component.m_237110_(hitLow ? "seaclash.velvarix.hit_low" : "seaclash.velvarix.hit",
                hitDamage, hitHull);
        // Alpha is kept within 4..255, so the packed colour never carries alpha 0.
        int a = Mth.m_14045_(Math.round(rise * 255), 4, 255);
        int tw = font.m_92852_(msg);
        // Just under the crosshair, drifting up as it fades in.
        int y = cy + 14 - Math.round((1 - rise) * 6);
        // A dark translucent chip behind the line.
        g.m_280509_(cx - tw / 2 - 4, y - 2, cx + tw / 2 + 4, y + 10, (Math.round(a * 0.55f) << 24));
        g.m_280614_(font, msg, cx - tw / 2, y,
            (a << 24) | (hitLow || hitSunk ? 0xFF8A6A : 0xFFE6A8), false);

        // The target's remaining hull as a coloured bar.
        if (!hitSunk) {
            int bw = Math.max(40, tw);
            int bx = cx - bw / 2, by = y + 11;
            g.m_280509_(bx, by, bx + bw, by + 2, Math.round(a * 0.5f) << 24);
            // Hull is read as a percentage. Above 60, 26 to 60, and 25 or below each get their own
            // colour.
            int hp = hitHull > 60 ? 0xFF74D69A : hitHull > 25 ? 0xFFF2C75C : 0xFFF2B457;
            // The fill is clamped to 0..100 %. For example, hull 50 on a 40-pixel bar fills 20
            // pixels.
            g.m_280509_(bx, by, bx + Math.round(bw * Mth.m_14036_(hitHull / 100f, 0f, 1f)), by + 2,
                (a << 24) | (hp & 0xffffff));
        }
    }

    private static void drawTaken(GuiGraphics g, Font font, int w, int h, long age) {
        // A red edge that fades out: gradients along the top and bottom,
        // strips down the left and right.
        if (age < TAKEN_MS) {
            float k = 1f - age / (float) TAKEN_MS;
            // The edge fades as k². A low hit starts stronger, at 150 instead of 110.
            int alpha = Math.round((takenLow ? 150 : 110) * k * k);
            // The band is at least 18 pixels, otherwise a sixth of the shorter side. For example,
            // a height of 1080 gives 180.
            int band = Math.max(18, Math.min(w, h) / 6);
            int col = 0xB0141A;
            g.m_280024_(0, 0, w, band, (alpha << 24) | col, col);
            g.m_280024_(0, h - band, w, h, col, (alpha << 24) | col);
            // 2-pixel strips whose alpha falls towards the middle of the screen.
            for (int i = 0; i < band; i += 2) {
                int a2 = Math.round(alpha * (1f - i / (float) band));
                g.m_280509_(i, 0, i + 2, h, (a2 << 24) | col);
                g.m_280509_(w - i - 2, 0, w - i, h, (a2 << 24) | col);
            }
        }
        float rise = age < TAKEN_MS ? 1f : 1f - (age - TAKEN_MS) / 1200f;
        if (rise <= 0.02f) return;
        Component msg = Component.m_237110_(
            takenLow ? "seaclash.velvarix.taken_low" : "seaclash.velvarix.taken",
            takenDamage, takenHull);
        int a = Mth.m_14045_(Math.round(rise * 255), 4, 255);
        int tw = font.m_92852_(msg);
        int y = h / 2 - 34;
        // A dark translucent chip behind the line.
        g.m_280509_(w / 2 - tw / 2 - 4, y - 2, w / 2 + tw / 2 + 4, y + 10, Math.round(a * 0.55f) << 24);
        g.m_280614_(font, msg, w / 2 - tw / 2, y, (a << 24) | 0xFF7A6A, false);
    }
}
