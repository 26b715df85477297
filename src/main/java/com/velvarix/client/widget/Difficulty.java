package com.velvarix.client.widget;

import com.velvarix.location.FishingLocation;
import com.velvarix.sea.SeaSpot;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A fishing location's difficulty as one of three tiers: a badge with a wave
 * glyph and a label, or the glyph alone.
 *
 * <p>The glyph shows one wave row per tier, so it reads without relying on the
 * colour.
 */
@OnlyIn(Dist.CLIENT)
public final class Difficulty
{
    public static final int H = 12;

    private Difficulty()
    {
    }

    /** The tier, 1 to 3, that a location's {@code baseDifficulty} falls in. */
    public static int tier(FishingLocation zone)
    {
        // baseDifficulty is scaled by 6 and rounded plus one, then clamped; e.g. 0.2 gives tier 2,
        // 0.4 and above tier 3.
        return Math.max(1, Math.min(3, Math.round(zone.baseDifficulty() * 6.0f) + 1));
    }

    /** The tier's colour, taken from {@code SeaSpot.tierColour}. */
    public static int colour(int tier)
    {
        // Out-of-range tiers are clamped so the lookup only ever sees 1 to 3.
        return SeaSpot.tierColour(Math.max(1, Math.min(3, tier)));
    }

    public static Component label(int tier)
    {
        return Component.m_237115_("difficulty.velvarix."
                + Math.max(1, Math.min(3, tier)));
    }

    /** Pixels {@link #badge} takes for {@code tier} — so a row can lay out around it. */
    public static int width(Font font, int tier)
    {
        // 5px left pad, 9px glyph, 1px gap, the label, then 6px right pad; badge's own offsets
        // must stay in step with this.
        return 5 + 9 + 1 + font.m_92852_(label(tier)) + 6;
    }

    /**
     * The badge: a plate in the tier's colour, the wave glyph and the label.
     *
     * @return the width the badge took, so rows can lay out around it.
     */
    @SuppressWarnings("resource")
    public static int badge(GuiGraphics g, Font font, int x, int y, int tier)
    {
        int colour = colour(tier);
        int w = width(font, tier);
        Surface.plate(g, x, y, w, H, Ink.deep(colour));
        Surface.keyline(g, x, y, w, H, Ink.alpha(colour, 0.55f));
        wave(g, x + 5, y + 3, tier, colour);
        g.m_280614_(font, label(tier), x + 5 + 9 + 1, y + 2, Ink.solid(colour), false);
        return w;
    }

    /** The badge, right-aligned to {@code right}. */
    public static int badgeRight(GuiGraphics g, Font font, int right, int y, int tier)
    {
        int w = width(font, tier);
        // The same width is measured again inside badge, so both calls must agree for the right
        // edge to land exactly.
        return badge(g, font, right - w, y, tier);
    }

    /** The badge, centred on {@code centreX}. */
    public static int badgeCentred(GuiGraphics g, Font font, int centreX, int y, int tier)
    {
        int w = width(font, tier);
        return badge(g, font, centreX - w / 2, y, tier);
    }

    /**
     * Just the glyph, without the label.
     * <p>
     * With a non-zero {@code backing} the glyph first paints its own outlined
     * square behind itself, so the waves stay readable on a light ground.
     *
     * @param colour the {@code 0xAARRGGBB} the waves paint with
     * @param backing the {@code 0xAARRGGBB} behind them, or 0 for a ground that needs none
     */
    public static void glyph(GuiGraphics g, int x, int y, int tier, int colour, int backing)
    {
        // A backing of exactly 0 means none, so fully transparent black can't be used as a backing
        // colour.
        if (backing != 0)
        {
            /* A dark outline, the backing fill, and a shaded bottom and lit top edge. */
            int plate = Ink.solid(backing);
            int x0 = x - 2;
            int y0 = y - 2;
            int x1 = x + 9;
            int y1 = y + 8;
            // Two overlapping rectangles with the corners left out give the outline rounded
            // corners.
            g.m_280509_(x0 - 1, y0, x1 + 1, y1, 0xFF0A0D12);
            g.m_280509_(x0, y0 - 1, x1, y1 + 1, 0xFF0A0D12);
            g.m_280509_(x0 + 1, y0, x1 - 1, y1, plate);
            g.m_280509_(x0, y0 + 1, x1, y1 - 1, plate);
            g.m_280509_(x0 + 1, y1 - 1, x1 - 1, y1, Ink.darken(plate, 0.30f));
            g.m_280509_(x0 + 1, y0, x1 - 1, y0 + 1, Ink.lighten(plate, 0.30f));
            wave(g, x, y, tier, colour);
            return;
        }
        wave(g, x, y, tier, colour);
    }

    /**
     * The glyph itself: one small wave per tier, stacked upwards two pixels apart.
     */
    private static void wave(GuiGraphics g, int x, int y, int tier, int colour)
    {
        int c = Ink.solid(colour);
        int rows = Math.max(1, Math.min(3, tier));
        for (int r = 0; r < rows; r++)
        {
            // Row 0 is lowest, and each extra tier adds a wave 2px above the last.
            int yy = y + 5 - r * 2;
            g.m_280509_(x, yy, x + 2, yy + 1, c);
            g.m_280509_(x + 2, yy - 1, x + 4, yy, c);
            g.m_280509_(x + 4, yy, x + 7, yy + 1, c);
        }
    }
}
