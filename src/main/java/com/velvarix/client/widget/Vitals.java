package com.velvarix.client.widget;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The status icons, redrawn in the GUI's own visual language.
 *
 * <p>
 * The shapes are small hand-drawn pixel masks painted in the instrument palette, with the fill and
 * highlight shades chosen by the caller.
 */
@OnlyIn(Dist.CLIENT)
public final class Vitals {
    /**
     * Static helpers only; never instantiated.
     */
    private Vitals() {}

    /** Width and height of every icon, in pixels. */
    public static final int ICON = 9;

    // 9 rows of 9 columns. O = outline, C = fill, L = bright, B = bone, '.' = empty.
    public static final String[] HEART = {
            ".OOO.OOO.",
            "OCCCOCCCO",
            "OCLCCCCCO",
            "OCCCCCCCO",
            ".OCCCCCO.",
            "..OCCCO..",
            "...OCO...",
            "....O....",
            "........."
    };

    public static final String[] SHIELD = {
            "OOOOOOOOO",
            "OCCCCCCCO",
            "OCLCCCCCO",
            "OCCCCCCCO",
            ".OCCCCCO.",
            ".OCCCCCO.",
            "..OCCCO..",
            "...OCO...",
            "....O...."
    };

    public static final String[] MEAT = {
            "..OOOO...",
            ".OCCCCO..",
            "OCLCCCCO.",
            "OCLCCCCO.",
            "OCCCCCCOO",
            ".OCCCCBBO",
            "..OOCBBBO",
            "....OBBO.",
            ".....OO.."
    };

    // Air: a single round bubble with a highlight.
    public static final String[] BUBBLE = {
            "...OOO...",
            ".OOCCCOO.",
            ".OCLCCCO.",
            "OCCLCCCCO",
            "OCCCCCCCO",
            ".OCCCCCO.",
            ".OOCCCOO.",
            "...OOO...",
            "........."
    };

    // Pop: the same bubble shrunk to a small one.
    public static final String[] BUBBLE_POP = {
            ".........",
            ".........",
            "...OOO...",
            "..OCLCO..",
            "..OCCCO..",
            "..OCCCO..",
            "...OOO...",
            ".........",
            "........."
    };

    // Heart shades, outline and bone colours.
    public static final int HEART_BODY = 0xFFE4566B;
    public static final int HEART_LIT = 0xFFFFA8B6;
    private static final int OUTLINE = 0xFF04070A;
    private static final int BONE = 0xFFF0E4C8;

    /**
     * Paints columns {@code from} (inclusive) to {@code to} (exclusive) of a mask, with C pixels in
     * {@code body} and L pixels in {@code lit}. Neighbouring pixels of the same colour in a row are drawn
     * as one fill.
     */
    public static void draw(GuiGraphics g, String[] art, int x, int y, int body, int lit, int from, int to) {
        draw(g, art, x, y, body, lit, from, to, 1.0F);
    }

    /**
     * As above, but every painted pixel is faded by {@code alpha} (1 solid, 0 gone).
     */
    public static void draw(GuiGraphics g, String[] art, int x, int y, int body, int lit, int from, int to,
            float alpha) {
        // Each row is painted as runs of one colour. A colour of 0 means empty, and a run is drawn
        // only when the colour changes.
        for (int row = 0; row < art.length; row++) {
            String line = art[row];
            int runStart = from;
            int runColour = 0;
            // Looping up to and including to forces one extra step with colour 0. That step
            // flushes the last run in the row.
            for (int col = from; col <= to; col++) {
                int colour = 0;
                // Columns beyond the end of the line are treated as empty, so a short row is
                // allowed.
                if (col < to && col < line.length()) {
                    colour = switch (line.charAt(col)) {
                        case 'O' -> OUTLINE;
                        case 'C' -> body;
                        case 'L' -> lit;
                        case 'B' -> BONE;
                        default -> 0;
                    };
                }
                if (colour != runColour) {
                    if (runColour != 0) {
                        g.m_280509_(x + runStart, y + row, x + col, y + row + 1,
                                alpha >= 1.0F ? runColour : Ink.fade(runColour, alpha));
                    }
                    runStart = col;
                    runColour = colour;
                }
            }
        }
    }

    /** A heart icon at {@code alpha}: 1 solid, 0 vanished. */
    public static void heart(GuiGraphics g, int x, int y, float alpha) {
        // A heart always covers all 9 columns.
        draw(g, HEART, x, y, HEART_BODY, HEART_LIT, 0, ICON, alpha);
    }

}
