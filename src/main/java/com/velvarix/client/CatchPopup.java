/*
 * Shows a timed card on the client for the latest catch. show copies the fields of an
 * S2CCatchResult into static state, builds the item stack, plays a sound and starts a 110-tick
 * countdown. tick must run once per client tick to count down. render draws the card on every
 * frame while the countdown is above zero, sizing it to its text and sliding and fading it by the
 * countdown plus partial tick. Only one catch is held at a time, so a new show replaces the
 * previous card, and clear hides it at once.
 */
package com.velvarix.client;

import com.velvarix.Units;
import com.velvarix.client.sound.UiSound;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.Surface;
import com.velvarix.data.VelvaRixData;
import com.velvarix.fish.FishGrade;
import com.velvarix.fish.FishSpecies;
import com.velvarix.fish.FishStack;
import com.velvarix.fish.Rarity;
import com.velvarix.net.s2c.S2CCatchResult;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The small receipt card shown when a fish is caught.
 */
@OnlyIn(Dist.CLIENT)
public final class CatchPopup {

    /**
     * Lifetime in ticks: show sets the countdown to this, and render measures the slide and fade
     * timing against it.
     */
    private static final int LIFE = 110;

    private static final int MIN_WIDTH = 150;
    private static final int MAX_WIDTH = 210;
    private static final int TEXT_X = 28;
    private static final int PAD = 5;
    /**
     * Card height without badges; cardHeight adds BADGE_H when any badge flag is set, giving 32 or
     * 45.
     */
    private static final int BODY_H = 32;
    private static final int BADGE_H = 13;
    private static final float NAME_SCALE = 1.0F;

    /**
     * Empty until show builds a stack; clear puts it back to empty.
     */
    private static ItemStack stack = ItemStack.f_41583_;
    private static FishSpecies species;
    private static float weight;
    private static int quality;
    private static int value;
    private static boolean newSpecies;
    private static boolean newRecord;
    private static boolean treasure;
    /**
     * Multiplies value in the coin label.
     */
    private static int copies = 1;
    /**
     * Remaining lifetime in ticks; at zero render draws nothing.
     */
    private static int ticks;

    private CatchPopup() {}

    public static void show(S2CCatchResult packet) {
        // An unknown species id sets species to null and returns before the countdown is reset, so
        // render stops drawing whatever card was up.
        var found = VelvaRixData.species(packet.species);
        species = found.orElse(null);
        if (species == null) {
            return;
        }

        weight = packet.weight;
        quality = packet.quality;
        value = packet.value;
        newSpecies = packet.newSpecies;
        newRecord = packet.newRecord;
        treasure = packet.treasure;
        copies = packet.copies;
        ticks = LIFE;

        stack = FishStack.create(species, weight, quality, value, "", null);

        // Compares by ordinal, so this follows the Rarity declaration order: EPIC and anything
        // declared after it, or any new species or record, plays RARE.
        boolean big = species.rarity().ordinal() >= Rarity.EPIC.ordinal()
                || newSpecies || newRecord;
        UiSound.play(big ? UiSound.RARE : UiSound.CATCH);
    }

    public static void tick() {
        // Stops at zero, so ticks never goes negative.
        if (ticks > 0) {
            ticks--;
        }
    }

    public static void clear() {
        // species is kept, but render returns early once ticks is 0.
        ticks = 0;
        stack = ItemStack.f_41583_;
    }

    private static boolean hasBadges() {
        return newSpecies || newRecord || treasure;
    }

    private static int cardHeight() {
        return BODY_H + (hasBadges() ? BADGE_H : 0);
    }

    /**
     * Always 0: the popup reserves its space through {@link RightColumn} while rendering.
     */
    public static int occupiedBottom() {
        return 0;
    }

    /**
     * Returns the screen width; the popup reports no left edge of its own.
     */
    public static int leftEdge(int screenWidth) {
        return screenWidth;
    }

    public static void render(GuiGraphics g, int screenWidth, float partialTick) {
        if (ticks <= 0 || species == null) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;

        // Slide in from the right, hold, then fade out. Frames that are still nearly
        // invisible are skipped.
        float age = LIFE - (ticks - partialTick);
        // With LIFE 110, in reaches 1 once 6 ticks have passed since show, and out drops below 1
        // only in the last 12 ticks. fade takes the smaller of the two, so mid-life frames draw at
        // full opacity.
        float in = Ink.easeOut(Mth.m_14036_(age / 6f, 0f, 1f));
        float out = Mth.m_14036_((ticks - partialTick) / 12f, 0f, 1f);
        float fade = Math.min(in, out);
        if (fade <= 0.01f) {
            return;
        }

        Rarity rarity = species.rarity();
        int accent = Ink.solid(rarity.tint());
        boolean loud = rarity.ordinal() >= Rarity.RARE.ordinal();
        boolean brilliant = rarity.ordinal() >= Rarity.LEGENDARY.ordinal();

        Component name = Component.m_237115_(species.nameKey());
        Component tier = FishGrade.of(species, weight).label();
        Component size = Units.kg(weight, 2);
        // Payout is value times copies, e.g. 12 and 3 give +36.
        Component coins = Component.m_237113_("+" + (value * copies));

        // How wide the card needs to be - simply what the text asks for.
        int tierW = Layout.widthOf(font, tier, 90);
        int sizeW = Layout.widthOf(font, size, 90);
        int coinsW = Layout.widthOf(font, coins, 90);
        float scale = NAME_SCALE;
        int nameW = Layout.displayWidth(font, name, scale);

        int widest = Math.max(Math.max(nameW + STARS_W + 12, tierW + 8 + sizeW + 12 + coinsW),
                badgesWidth(font));
        // The width is what the widest row needs plus the text inset and padding, clamped to
        // 150..210; e.g. widest 100 gives 28 + 100 + 5 = 133, raised to 150.
        int cardW = Mth.m_14045_(TEXT_X + widest + PAD, MIN_WIDTH, MAX_WIDTH);
        int cardH = cardHeight();

        // Room for the name between the text inset and the stars, cardW - 76, so 74 px on a
        // 150-wide card.
        int nameRoom = cardW - TEXT_X - PAD - STARS_W - 8;

        // Long names shrink rather than colliding with the stars.
        if (nameW > nameRoom) {
            // Room over the unscaled width, kept within 0.85..1; e.g. 74 / 80 = 0.925. Math.max(1,
            // ...) avoids dividing by zero for an empty name.
            scale = Mth.m_14036_((float) nameRoom / Math.max(1, font.m_92852_(name)), 0.85f, NAME_SCALE);
        }

        // Reached only on frames that actually draw, so skipped frames reserve no space.
        int y = RightColumn.reserve(cardH);
        // Rests 6 px from the right edge, and sits up to 30 px further right while entering and up
        // to 20 px while leaving.
        int x = Math.round(screenWidth - 6 - cardW
                + (1f - in) * 30f + (1f - out) * 20f);

        plate(g, x, y, cardW, cardH, accent, fade, loud);

        // The caught fish as an item on the left edge of the card.
        g.m_280480_(stack, x + PAD + 2, y + (BODY_H - 16) / 2);

        int textRoom = cardW - TEXT_X - PAD;

        // Line 1 - the fish and how it rates.
        Layout.display(g, font, name, x + TEXT_X, y + PAD, scale,
                Ink.fade(accent, fade), Ink.fade(0xFF04070A, fade * 0.8f));

        drawStars(g, x + cardW - PAD - STARS_W, y + PAD + 1, quality, fade);

        // Line 2 - tier, weight, payout.
        int row = y + PAD + 12;
        // Tier gets at most half the text room; its returned drawn width places the size text 6 px
        // after it.
        int tierDrawn = Layout.drawLeft(g, font, tier, x + TEXT_X, row, textRoom / 2,
                Ink.fade(accent, fade));
        Layout.drawRight(g, font, coins, x + cardW - PAD, row, coinsW,
                Ink.fade(0xFFF2C75C, fade) | 0xFF000000);
        // Size gets what is left after tier and coins, minus 10.
        int sizeRoom = textRoom - tierDrawn - coinsW - 10;
        Layout.drawLeft(g, font, size, x + TEXT_X + tierDrawn + 6, row, sizeRoom, 0xFF9DB0C0);

        if (!hasBadges()) {
            return;
        }

        int bx = x + TEXT_X;
        int by = y + BODY_H - 4;

        // At most one of new-species and new-record is shown, with new-species winning; the chip's
        // returned width plus a 4 px gap moves bx on for the treasure chip.
        if (newSpecies) {
            bx += Surface.chip(g, font, Component.m_237115_("hud.velvarix.new_species"),
                    bx, by, 0xFF74D69A) + 4;
        } else if (newRecord) {
            bx += Surface.chip(g, font, Component.m_237115_("hud.velvarix.new_record"),
                    bx, by, 0xFFF2C75C) + 4;
        }
        if (treasure) {
            Surface.chip(g, font, Component.m_237115_("hud.velvarix.treasure"),
                    bx, by, 0xFFF2B457);
        }
    }

    /**
     * Follows the same choice and order as the chips in render, so the card is wide enough for
     * them: text width plus 10 per chip, plus 4 after a new-species or new-record chip.
     */
    private static int badgesWidth(Font font) {
        int w = 0;
        if (newSpecies) {
            w += font.m_92852_(Component.m_237115_("hud.velvarix.new_species")) + 10 + 4;
        } else if (newRecord) {
            w += font.m_92852_(Component.m_237115_("hud.velvarix.new_record")) + 10 + 4;
        }
        if (treasure) {
            w += font.m_92852_(Component.m_237115_("hud.velvarix.treasure")) + 10;
        }
        return w;
    }

    /**
     * The card background: shadow, dark plate, accent tint, accent rail, keyline and a
     * thin highlight along the top.
     */
    private static void plate(GuiGraphics g, int x, int y, int w, int h,
                              int accent, float fade, boolean loud) {
        // Soft drop shadow under the card.
        Surface.shadow(g, x, y, w, h, 2);

        // Drawn back to front: the dark plate, a 6% accent tint, a 3 px accent rail inset 2 px top
        // and bottom, the keyline, then a 1 px highlight.
        Surface.plate(g, x, y, w, h, Ink.fade(0xFF0E141D, fade * 0.96f));
        Surface.plate(g, x, y, w, h, Ink.alpha(accent, 0.06f * fade));
        g.m_280509_(x, y + 2, x + 3, y + h - 2, Ink.fade(accent, fade));
        // RARE rarity and above get an accent-coloured keyline.
        Surface.keyline(g, x, y, w, h, loud ? Ink.alpha(accent, 0.55f * fade) : Ink.fade(0xFF24303F, fade));
        g.m_280509_(x + 2, y + 1, x + w - 2, y + 2, Ink.alpha(0xFFFFFFFF, 0.12f * fade));
    }

    private static void drawStars(GuiGraphics g, int x, int y, int quality, float fade) {
        // Rounds up in steps of 20: quality 0 gives 0, clamped to 1; 41 gives 60 / 20 = 3; 100 and
        // anything above give 5.
        int filled = Mth.m_14045_((quality + 19) / 20, 1, 5);

        for (int i = 0; i < 5; i++) {
            int sx = x + i * STAR;
            // Filled stars get body, waist and spark; the rest are drawn as outlines.
            boolean on = i < filled;
            int colour = on ? Ink.fade(0xFFF2C75C, fade) : Ink.alpha(0xFF34455A, 0.75f * fade);

            // A small star drawn row by row: point, shoulders, body.
            g.m_280509_(sx + 1, y + 1, sx + 6, y + 2, colour);            // upper point
            g.m_280509_(sx,     y + 2, sx + 7, y + 3, colour);            // shoulders
            if (on) {
                g.m_280509_(sx,     y + 3, sx + 7, y + 5, colour);        // body
                g.m_280509_(sx + 1, y + 5, sx + 4 + 2, y + 6, colour);    // waist
                g.m_280509_(sx + 2, y + 2, sx + 4, y + 3, Ink.fade(0xFFFFE39B, fade)); // spark
            } else {
                // Hollow star: just the outline reads as "empty" without competing.
                g.m_280509_(sx,     y + 3, sx + 1, y + 5, colour);
                g.m_280509_(sx + 6, y + 3, sx + 7, y + 5, colour);
                g.m_280509_(sx + 1, y + 5, sx + 6, y + 6, colour);
            }
        }
    }

    // Five stars, each seven pixels wide including the gap.
    private static final int STAR = 7;
    /**
     * Reserved at the right of the name line, both when sizing the card and when placing the
     * stars.
     */
    private static final int STARS_W = STAR * 5;
}
