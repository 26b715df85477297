/*
 * Draws a dive guidance overlay inside the area that HudScale lays out, in one of two forms. Each
 * frame, drawHud defers to DiveHunt's own HUD, then picks either a charge panel (via drawCharge)
 * or a single hint chip (via chip). The charge panel is chosen only while a harpoon is held, the
 * diver is underwater with a suit tier above zero, and a throw charge is reported. The static
 * shownKey and shownAt fields remember which hint is showing and since when, so sticky hints stay
 * for four seconds and then fade over one.
 */
package com.velvarix.client;

import com.velvarix.client.ocean.WildFish;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.Surface;
import com.velvarix.fish.FishSpecies;
import com.velvarix.item.DiveSuit;
import com.velvarix.item.HarpoonItem;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Dive hint overlay: a single line of guidance shown while a harpoon is held, or while diving
 * with a mask, plus a charge meter while a harpoon throw is being charged underwater.
 */
@OnlyIn(Dist.CLIENT)
public final class DiveHint implements IGuiOverlay {

    public static final DiveHint INSTANCE = new DiveHint();

    private DiveHint() {}

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        // Layout below uses the width and height that HudScale hands to the lambda, not the raw
        // values passed to render.
        HudScale.draw(g, width, height, (w, h) -> drawHud(gui, g, partialTick, w, h));
    }

    private void drawHud(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns before anything reads the player when there is none, when the option flag is
        // set, or when another screen is open.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91080_ != null) return;
        Font font = mc.f_91062_;
        // When DiveHunt reports that it drew, this overlay draws nothing and leaves shownKey
        // unchanged.
        if (DiveHunt.renderHud(g, font, partialTick, width, height)) return;

        boolean armed = mc.f_91074_.m_21205_().m_41720_() instanceof HarpoonItem;
        boolean underwater = mc.f_91074_.m_5842_();
        boolean geared = underwater && DiveSuit.tier(mc.f_91074_) > 0;
        // Clearing shownKey makes the next hint count as new, so its fade timer starts over after
        // the diver puts the harpoon away and leaves the water.
        if (!armed && !(underwater && geared)) { shownKey = ""; return; }
        // A negative charge means no throw is being drawn.
        float charge = DiveHunt.charge(partialTick);
        if (armed && underwater && geared && charge >= 0.0F) {
            drawCharge(g, font, mc, charge, partialTick, width, height);
            return;
        }

        // Setup hints (dive in, put on a mask) are shown for a while and then fade out.
        boolean sticky = false;
        Component text;
        int accent;
        if (armed && !underwater) {
            sticky = true;
            text = Component.m_237115_("hud.velvarix.dive.dive_in");
            accent = 0xFF6FD0DD;
        } else if (armed && !geared) {
            sticky = true;
            text = Component.m_237115_("hud.velvarix.dive.need_mask");
            accent = 0xFFF2B457;
        } else {
            // Look range: the harpoon's reach, or arm's length when grabbing by hand.
            double reach = armed ? 4.0 : 2.0;
            FishSpecies fish = WildFish.peek(
                    mc.f_91074_.m_20299_(partialTick), mc.f_91074_.m_20252_(partialTick), reach);
            if (armed) {
                text = fish != null
                        ? Component.m_237110_("hud.velvarix.dive.aim_fish",
                                new Object[]{Component.m_237115_(fish.nameKey()).m_130948_(fish.rarity().color())})
                        : Component.m_237110_("hud.velvarix.dive.aim", new Object[]{4});
                accent = fish != null ? 0xFF74D69A : 0xFF6FD0DD;
                // The plain aim line fades like the setup hints; a targeted fish stays shown.
                sticky = fish == null;
            } else {
                // Without a harpoon, nothing shows unless a fish lies within the two-block reach.
                if (fish == null) return;
                text = Component.m_237110_("hud.velvarix.dive.grab",
                        new Object[]{Component.m_237115_(fish.nameKey()).m_130948_(fish.rarity().color())});
                accent = 0xFF74D69A;
            }
        }

        // Restart the timer when the message changes; sticky lines hold, then fade out.
        String key = (text.m_214077_() instanceof TranslatableContents t)
                ? t.m_237508_() : "";
        long now = Util.m_137550_();
        if (!key.equals(shownKey)) { shownKey = key; shownAt = now; }
        float alpha = 1.0F;
        if (sticky) {
            long age = now - shownAt;
            if (age > SHOW_MS + FADE_MS) return;
            // Example: at an age of 4500 ms, alpha is 1 - 500/1000 = 0.5. From 5000 ms on, the
            // method returns before drawing.
            if (age > SHOW_MS) alpha = 1.0F - (age - SHOW_MS) / (float) FADE_MS;
        }
        chip(g, font, text, accent, width, lowY(height), alpha);
    }

    /**
     * Static and shared by every render call, and only written by drawHud.
     */
    private static String shownKey = "";
    private static long shownAt;
    private static final long SHOW_MS = 4_000;
    private static final long FADE_MS = 1_000;

    /**
     * Fixed at 92 pixels above the bottom edge.
     */
    private static int lowY(int height) {
        // Above the hotbar.
        return height - 92;
    }

    /** Charge panel while a harpoon throw is drawn: a meter plus the fish a release would reach. */
    private static void drawCharge(GuiGraphics g, Font font, Minecraft mc, float charge,
                                   float partialTick, int width, int height) {
        double reach = DiveHunt.reach(charge);
        FishSpecies fish = WildFish.peek(
                mc.f_91074_.m_20299_(partialTick), mc.f_91074_.m_20252_(partialTick), reach);
        Component text = fish != null
                ? Component.m_237110_("hud.velvarix.dive.release_fish",
                        new Object[]{Component.m_237115_(fish.nameKey()).m_130948_(fish.rarity().color())})
                : Component.m_237110_("hud.velvarix.dive.release",
                        new Object[]{String.format(Locale.ROOT, "%.1f", reach)});
        int accent = fish != null ? 0xFF74D69A : 0xFF6FD0DD;
        // Width is the text width plus 14, at least 176 and at most width - 16. For example,
        // 100-pixel text gives 176, but a 180-wide area caps it at 164.
        int w = Math.min(width - 16, Math.max(176, font.m_92852_(text) + 14));
        int h = 30;
        int pad = 7;
        int x = (width - w) / 2;
        int y = DiveHunt.panelY(height);
        Surface.plate(g, x, y, w, h, Ink.deep(accent));
        Surface.keyline(g, x, y, w, h, Ink.alpha(accent, 0.55f));
        Layout.drawCentered(g, font, text, width / 2, y + pad - 1, w - pad * 2, 0xFFE6EEF5);
        int bx = x + pad;
        int by = y + 18;
        int bw = w - pad * 2;
        int bh = 6;
        Surface.well(g, bx, by, bw, bh);
        // Fills the meter's inner width, bw - 2, in proportion to charge. With w = 176, bw is 162,
        // so a charge of 0.5 fills 80 of 160 pixels. The fill turns green once charge reaches 1.
        int fill = Math.round((bw - 2) * charge);
        g.m_280509_(bx + 1, by + 1, bx + 1 + fill, by + bh - 1,
                charge >= 1.0F ? 0xFF74D69A : 0xFF6FD0DD);
        // Tick mark at 30% charge.
        int minX = bx + 1 + Math.round((bw - 2) * 0.3F);
        // The mark sits 0.3 × 160 = 48 pixels into a 160-pixel inner bar.
        g.m_280509_(minX, by - 1, minX + 1, by + bh + 1, 0xC0FFFFFF);
    }

    private static void chip(GuiGraphics g, Font font, Component text, int accent, int width, int y, float alpha) {
        // A chip at nearly zero alpha is skipped entirely.
        if (alpha <= 0.02F) return;
        int w = Math.min(width - 16, Math.max(176, font.m_92852_(text) + 14));
        int x = (width - w) / 2;
        // The alpha tint applies to the plate and keyline only, and is reset to opaque right after
        // so that later drawing is not dimmed.
        g.m_280246_(1, 1, 1, alpha);
        RenderSystem.enableBlend();
        Surface.plate(g, x, y, w, 13, Ink.deep(accent));
        Surface.keyline(g, x, y, w, 13, Ink.alpha(accent, 0.5f));
        g.m_280246_(1, 1, 1, 1);
        // The text fades through the alpha byte of its colour instead, so alpha 0.5 gives
        // 0x80E6EEF5. Font draws a colour whose alpha byte is below 4 as fully opaque, so the
        // floor of 4 keeps an almost faded line faint instead of solid.
        int a = Math.max(4, Math.round(alpha * 255));
        Layout.drawCentered(g, font, text, width / 2, y + 3, w - 8, (a << 24) | 0xE6EEF5);
    }
}
