package com.velvarix.client;

import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.entity.tide.IslanderEntity;
import com.velvarix.entity.tide.TideWardenEntity;
import com.velvarix.entity.tide.TidespawnEntity;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * HUD frame for the living entity under the crosshair, or the one last struck: a portrait,
 * a name plate with an optional tag, and an eased health bar.
 *
 * <p>It sits below the {@link TopStack} lines and below any boss bars drawn this frame.</p>
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class TargetFrame implements IGuiOverlay {

    public static final TargetFrame INSTANCE = new TargetFrame();

    private static final int PORTRAIT = 52;
    private static final int GAP = 3;
    private static final int PLATE_H = 18;
    private static final int BAR_H = 16;
    private static final int RIGHT_MIN = 150;
    private static final int RIGHT_MAX = 300;

    /** Maximum distance at which a target is shown. */
    private static final double REACH = 24.0;
    /** How long the last thing you struck stays on the frame after the cursor leaves it. */
    private static final int HIT_MEMORY_TICKS = 80;
    /** Fade-out once there is nothing to show. */
    private static final long FADE_MS = 400L;

    private static final int FRAME = 0xFF05080C;
    private static final int PANEL_TOP = 0xF0182230;
    private static final int PANEL_BOTTOM = 0xF00D141D;

    /** The lowest bottom edge the boss bars reached this frame. */
    private static int bossBottom;

    /** Last frame's value, read while this frame's are still arriving. */
    private static int lastBossBottom;

    private LivingEntity shown;
    private long lostAt;
    private float shownHealth = -1f;
    private float ghostHealth = -1f;

    private TargetFrame() {
    }

    /** Bottom edge of the boss strip, last frame included. */
    public static int bossBottom() {
        // The larger of this frame and last, so a frame read before this frame's boss bars are
        // reported still clears the bars that were there one frame ago.
        return Math.max(bossBottom, lastBossBottom);
    }

    @SubscribeEvent
    public static void onFrame(RenderGuiEvent.Pre event) {
        // Keeps last frame's bottom before clearing, since the boss bar events of this frame
        // arrive after the frame starts and a reader may come before them.
        lastBossBottom = bossBottom;
        bossBottom = 0;
    }

    @SubscribeEvent
    public static void onBoss(CustomizeGuiOverlayEvent.BossEventProgress event) {
        // Bottom edge is the bar's y plus its step; with bars at y 12 and 31 and a step of 19, the
        // strip ends at 50.
        bossBottom = Math.max(bossBottom, event.getY() + event.getIncrement());
    }

    /** What this frame is about: where the player is looking, else what they just struck. */
    private static LivingEntity pick(Minecraft mc) {
        Entity look = mc.f_91076_;
        if (look instanceof LivingEntity aimed && worth(mc, aimed)) {
            return aimed;
        }
        // Looking at the ground is still a fight worth following.
        LivingEntity recent = mc.f_91074_.m_21214_();
        // The last struck entity counts only while fewer than HIT_MEMORY_TICKS (80 ticks) have
        // passed since the hit, measured on the player's own tick count.
        if (recent != null && worth(mc, recent)
                && mc.f_91074_.f_19797_ - mc.f_91074_.m_21215_() < HIT_MEMORY_TICKS) {
            return recent;
        }
        return null;
    }

    private static boolean worth(Minecraft mc, LivingEntity e) {
        if (!e.m_6084_() || e.m_20145_() || e instanceof ArmorStand) {
            return false;
        }
        if (e instanceof IslanderEntity) {
            return false;
        }
        if (e instanceof Player) {
            return false;
        }
        // Compares squared distance with REACH squared (576) to avoid a square root.
        return e.m_20280_(mc.f_91074_) <= REACH * REACH;
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        HudScale.draw(g, width, height,
                (w, h) -> drawHud(gui, g, partialTick, w, h));
    }

    private void drawHud(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) {
            return;
        }
        if (mc.f_91080_ != null) {
            return; // menus own the frame
        }
        // Hidden while the fishing HUD is up.
        if (FishingHudState.isActive()) {
            return;
        }
        LivingEntity target = pick(mc);
        long now = Util.m_137550_();
        if (target != null) {
            // Reference comparison: only a different entity object resets both bars, so the same
            // entity keeps easing.
            if (target != shown) {
                // A new face in the frame settles the bar rather than sliding down to it.
                shownHealth = target.m_21223_();
                ghostHealth = shownHealth;
            }
            shown = target;
            lostAt = 0L;
        } else if (shown != null && lostAt == 0L) {
            lostAt = now;
        }
        if (shown == null) {
            return;
        }
        // Linear fade over FADE_MS: 200 ms after the target is lost, alpha is 0.5.
        float alpha = lostAt == 0L ? 1f : 1f - (now - lostAt) / (float) FADE_MS;
        // Below 0.02 the frame is dropped entirely, so the next target starts with fresh bars.
        if (alpha <= 0.02f) {
            shown = null;
            return;
        }
        // A dead entity that is still picked is drawn not at all rather than at full alpha; once
        // lost it fades like any other.
        if (!shown.m_6084_() && lostAt == 0L) {
            return;
        }

        alpha = Mth.m_14036_(alpha, 0f, 1f);
        draw(g, mc, shown, width, alpha, partialTick);
    }

    private void draw(GuiGraphics g, Minecraft mc, LivingEntity e, int width, float alpha,
                      float partialTick) {
        Font font = mc.f_91062_;
        int tint = tintOf(e);

        Component name = e.m_5446_();
        Component tag = tagOf(e);
        int tagW = tag == null ? 0 : font.m_92852_(tag) + 10;
        int nameW = font.m_92852_(name);
        // Width fits the name, its padding and the tag, held between RIGHT_MIN and the smaller of
        // RIGHT_MAX and what the screen leaves beside the portrait.
        int rightW = Mth.m_14045_(nameW + 12 + (tagW > 0 ? tagW + 6 : 0),
                RIGHT_MIN, Math.min(RIGHT_MAX, width - PORTRAIT - 40));

        int totalW = PORTRAIT + GAP + rightW;
        int x = (width - totalW) / 2;
        // Below the top stack's lines and below this frame's boss bars.
        int y = Math.max(TopStack.peek() + GAP, bossBottom + 4);

        // -- Ease the read bars toward truth; the ghost trails so a chip reads as a chip.
        float max = Math.max(1f, e.m_21233_());
        float hp = Math.max(0f, e.m_21223_());
        if (shownHealth < 0f) {
            shownHealth = hp;
        }
        if (ghostHealth < 0f) {
            ghostHealth = hp;
        }
        // Eases a quarter of the gap per frame, up to half with partialTick near 1; the factor is
        // capped at 1 so it never overshoots.
        shownHealth += (hp - shownHealth) * Math.min(1f, 0.25f * (1f + partialTick));
        // The ghost never sits below the live bar: healing pulls it up at once, damage leaves it
        // to trail down at 4% a frame.
        if (ghostHealth < shownHealth) {
            ghostHealth = shownHealth;
        } else {
            ghostHealth += (shownHealth - ghostHealth) * 0.04f;
        }

        // Lifted in z so the frame draws over the rest of the HUD.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0f, 0f, 120f);

        // ---- Portrait plate --------------------------------------------------------------
        frame(g, x, y, PORTRAIT, PORTRAIT, tint, alpha);
        portrait(g, e, x, y, alpha);

        // ---- Name plate ------------------------------------------------------------------
        int rx = x + PORTRAIT + GAP;
        frame(g, rx, y, rightW, PLATE_H, tint, alpha);
        // Text alpha is floored at 4, since a near-zero alpha byte on text can be drawn as fully
        // opaque.
        int textA = Math.max(4, Math.round(alpha * 255)) << 24;

        int tagRight = rx + rightW - 4;
        if (tag != null) {
            int cw = tagW - 2;
            int cx = tagRight - cw;
            int cy = y + 3;
            g.m_280509_(cx, cy, cx + cw, y + 18 - 3,
                    Ink.alpha(Ink.darken(tint, 0.55f), 0.95f * alpha));
            g.m_280509_(cx, cy, cx + cw, cy + 1, Ink.alpha(tint, 0.9f * alpha));
            // The mask binds before the OR, so the lighter tint's own alpha is dropped and textA
            // supplies it.
            g.m_280614_(font, tag, cx + 4, cy + 2, textA | Ink.lighten(tint, 0.55f) & 0xFFFFFF,
                    false);
            // Leaves 6 pixels between the tag chip and the name.
            tagRight = cx - 6;
        }
        int nameRoom = tagRight - (rx + 6);
        if (nameW <= nameRoom) {
            int nx = rx + 6 + (nameRoom - nameW) / 2;
            g.m_280614_(font, name, nx, y + 5, textA | 0xF2F6FA, true);
        } else {
            Layout.drawLeft(g, font, name, rx + 6, y + 5, nameRoom, textA | 0xF2F6FA);
        }

        // ---- Health plate ----------------------------------------------------------------
        int by = y + PLATE_H + GAP;
        int bh = 31;
        // Ends up PLATE_H (18), so the health plate matches the name plate's height.
        bh = Math.min(bh, PLATE_H);
        frame(g, rx, by, rightW, bh, tint, alpha);

        int ix = rx + 3;
        int iy = by + 3;
        int iw = rightW - 6;
        int ih = bh - 6;

        // The trench the level runs in.
        g.m_280509_(ix, iy, ix + iw, iy + ih, Ink.alpha(0xFF4A1218, alpha));
        g.m_280509_(ix, iy, ix + iw, iy + 1, Ink.alpha(0xFF2A080C, alpha));

        float k = Mth.m_14036_(shownHealth / max, 0f, 1f);
        float ghost = Mth.m_14036_(ghostHealth / max, 0f, 1f);
        float real = Mth.m_14036_(hp / max, 0f, 1f);

        // Fills round to whole pixels; with iw 144 and k 0.5 the bar is 72 wide.
        int fill = Math.round(iw * k);
        int ghostFill = Math.round(iw * ghost);
        if (ghostFill > fill) {
            g.m_280509_(ix + fill, iy, ix + ghostFill, iy + ih,
                    Ink.alpha(0xFFF4E6D2, 0.55f * alpha));
        }
        // Colour follows true health, not the eased bar, so it changes at once on a hit.
        int colour = barColour(real);
        if (fill > 0) {
            g.m_280024_(ix, iy, ix + fill, iy + ih, Ink.alpha(Ink.lighten(colour, 0.25f), alpha),
                    Ink.alpha(Ink.darken(colour, 0.2f), alpha));
            g.m_280509_(ix, iy, ix + fill, iy + 1, Ink.alpha(Ink.lighten(colour, 0.55f), alpha));
        }
        // Decile hatching, so a number is not the only way to see how hurt something is.
        for (int i = 1; i < 10; i++) {
            // Integer math: multiplying before dividing keeps ticks spread evenly over iw.
            int hx = ix + iw * i / 10;
            g.m_280509_(hx, iy + 1, hx + 1, iy + ih - 1, Ink.alpha(0xFF000000, 0.22f * alpha));
        }

        String hpText = format(hp) + " / " + format(max);
        Component hpLabel = Component.m_237113_(hpText);
        int hw = font.m_92852_(hpLabel);
        // Centres the 8-pixel-high font line in the trench, one pixel lower.
        g.m_280614_(font, hpLabel, ix + (iw - hw) / 2, iy + (ih - 8) / 2 + 1,
                textA | 0xFFFFFF, true);
        // Pops the z lift pushed before the portrait plate; every path after the push reaches
        // here.
        g.m_280168_().m_85849_();
    }

    private static void frame(GuiGraphics g, int x, int y, int w, int h, int tint, float alpha) {
        g.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, Ink.alpha(FRAME, 0.9f * alpha));
        g.m_280024_(x, y, x + w, y + h,
                Ink.alpha(PANEL_TOP, alpha), Ink.alpha(PANEL_BOTTOM, alpha));
        int edge = Ink.alpha(Ink.mix(tint, 0xFFB9A57A, 0.45f), 0.85f * alpha);
        g.m_280509_(x, y, x + w, y + 1, edge);
        g.m_280509_(x, y + h - 1, x + w, y + h, Ink.alpha(Ink.darken(tint, 0.5f), 0.8f * alpha));
        g.m_280509_(x, y, x + 1, y + h, Ink.alpha(Ink.darken(tint, 0.2f), 0.7f * alpha));
        g.m_280509_(x + w - 1, y, x + w, y + h, Ink.alpha(Ink.darken(tint, 0.45f), 0.7f * alpha));
        // Faint highlight along the top edge.
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 2, Ink.alpha(0xFFFFFFFF, 0.06f * alpha));
    }

    private static void portrait(GuiGraphics g, LivingEntity e, int x, int y, float alpha) {
        int inner = PORTRAIT - 6;
        g.m_280024_(x + 3, y + 3, x + PORTRAIT - 3, y + PORTRAIT - 3,
                Ink.alpha(0xFF24364A, alpha), Ink.alpha(0xFF0A1118, alpha));

        // The model is skipped below 0.6 alpha, as it is drawn at full opacity and would not fade
        // with the plate.
        if (alpha <= 0.6f) {
            return; // no model while the frame is fading out
        }
        float tall = Math.max(0.3f, e.m_20206_() * modelHeight(e));
        float wide = Math.max(0.3f, e.m_20205_() * 1.45f);
        // The scale fits whichever of height or width is tighter into the inner square less 4
        // pixels of margin.
        float scale = Math.min((inner - 4) / tall, (inner - 4) / wide);
        int s = Math.max(3, Math.round(scale));
        // Feet sit so the scaled model is centred vertically, with at least 2 pixels under them.
        int feet = y + 3 + inner - Math.max(2, Math.round((inner - tall * s) / 2f));

        // Clip the model to the portrait's inner rectangle, in screen space.
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        Vector4f a = new Vector4f(x + 3, y + 3, 0f, 1f).mul(m);
        Vector4f b = new Vector4f(x + PORTRAIT - 3, y + PORTRAIT - 3, 0f, 1f).mul(m);
        g.m_280588_((int) Math.floor(a.x()), (int) Math.floor(a.y()),
                (int) Math.ceil(b.x()), (int) Math.ceil(b.y()));
        try {
            InventoryScreen.m_274545_(g, x + PORTRAIT / 2, feet, s,
                    -22f, -4f, e);
        } catch (RuntimeException ignored) {
            // A model that fails to render leaves the plate empty; the plate still reads.
        }
        // Ends the scissor on every path, including a model that threw while rendering.
        g.m_280618_();
    }

    /** Height multiplier for the portrait scaler, for models taller than their bounding box. */
    private static float modelHeight(LivingEntity e) {
        if (e instanceof TideWardenEntity) {
            return 1.12f;
        }
        if (e instanceof com.velvarix.entity.tide.TidespawnEntity) {
            return 1.08f;
        }
        return 1.02f;
    }

    private static String format(float v) {
        // Whole numbers and anything from 100 up show no decimals; 12.96 shows as 13, 12.4 as
        // "12.4".
        if (v >= 100f || Math.abs(v - Math.round(v)) < 0.05f) {
            return Integer.toString(Math.round(v));
        }
        // Locale.ROOT keeps the decimal point a dot in every locale.
        return String.format(Locale.ROOT, "%.1f", v);
    }

    private static int barColour(float k) {
        if (k > 0.5f) {
            // Above half health the colour blends from yellow at 0.5 toward green at 1; below,
            // from red at 0 toward yellow.
            return Ink.mix(0xFFE8C547, 0xFF4FC85E, (k - 0.5f) * 2f);
        }
        return Ink.mix(0xFFE5404B, 0xFFE8C547, k * 2f);
    }

    private static int tintOf(LivingEntity e) {
        if (e instanceof TideWardenEntity) {
            return 0xFFE0B04A;
        }
        if (e instanceof TidespawnEntity tide) {
            // The breed tint carries no alpha, so it is forced opaque.
            return 0xFF000000 | tide.breed().tint();
        }
        if (e instanceof Player) {
            return 0xFF6FD0DD;
        }
        if (e instanceof net.minecraft.world.entity.monster.Enemy) {
            return 0xFFF0737F;
        }
        return 0xFF74D69A;
    }

    private static Component tagOf(LivingEntity e) {
        if (e instanceof TideWardenEntity) {
            return Component.m_237115_("target.velvarix.warden");
        }
        if (e instanceof com.velvarix.entity.tide.TidespawnEntity tide && tide.threat() > 0) {
            return Component.m_237110_("target.velvarix.threat", new Object[]{tide.threat()});
        }
        if (e instanceof Player) {
            return Component.m_237115_("target.velvarix.player");
        }
        return null;
    }
}
