package com.velvarix.client.widget;

import com.velvarix.Units;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Pixel icons laid out in a uniform 11px slot, so mixed glyphs line up in one row. The coin
 * and the pearl are round minted discs with a letter struck into them.
 */
@OnlyIn(Dist.CLIENT)
public final class Icons {
    public static final int WIDTH = 11;
    private static final int SIZE = 7;

    private Icons() {}

    /** The coin disc at ({@code x}, {@code y}). */
    public static void coin(GuiGraphics g, int x, int y) {
        minted(g, x, y, LETTER_M, Ink.COIN);
    }

    /** The coin, dimmed toward the border colour. */
    public static void coinDim(GuiGraphics g, int x, int y) {
        minted(g, x, y, LETTER_M, Ink.mix(Ink.COIN, Ink.INK_500, 0.65f));
    }

    /** The round disc the letter is struck into. */
    private static final String[] DISC = {
            "..#####..",
            ".#######.",
            "#########",
            "#########",
            "#########",
            "#########",
            "#########",
            ".#######.",
            "..#####.."};

    /** The coin's letter: five rows tall, five wide, centred in the disc. */
    private static final String[] LETTER_M = {
            "#...#",
            "##.##",
            "#.#.#",
            "#...#",
            "#...#"};

    /** The pearl's mark, same footprint as M. */
    private static final String[] LETTER_F = {
            "..#..",
            ".###.",
            "#.#.#",
            ".###.",
            "..#.."};

    /** Draws the disc (rim, face, highlight and shade) and engraves the letter into it. */
    private static void minted(GuiGraphics g, int x, int y, String[] letter, int tint) {
        // DISC is 9 rows over a 7px SIZE, so the disc spills one pixel above y and one below y +
        // 7.
        int top = y - 1; // the 9px disc starts one pixel above y
        int edge = Ink.darken(tint, 0.55f);
        int face = Ink.solid(tint);
        int shine = Ink.lighten(tint, 0.45f);
        int shade = Ink.darken(tint, 0.2f);
        int ink = Ink.darken(tint, 0.62f);
        for (int py = 0; py < 9; py++) {
            for (int px = 0; px < 9; px++) {
                if (DISC[py].charAt(px) != '#') continue;
                // The row and column bounds are tested first so the neighbour lookups never index
                // outside the 9x9 grid.
                boolean rim = py == 0 || py == 8 || px == 0 || px == 8
                        || DISC[py - 1].charAt(px) != '#' || DISC[py + 1].charAt(px) != '#'
                        || DISC[py].charAt(px - 1) != '#' || DISC[py].charAt(px + 1) != '#';
                // Rim wins over every other shade, then the top-left highlight, then face, leaving
                // the bottom and right interior in shade.
                int colour = rim ? edge
                        // highlight at the top left, shade toward the bottom right
                        : (py <= 2 && px <= 3 || py == 3 && px == 1) ? shine
                        : (py < 6 && px < 7) ? face : shade;
                g.m_280509_(x + px, top + py, x + px + 1, top + py + 1, colour);
            }
        }
        // For a 5x5 letter the offset is (9 - 5) / 2 = 2 on each axis, centring it in the disc.
        int ox = (9 - letter[0].length()) / 2;
        int oy = (9 - letter.length) / 2;
        for (int py = 0; py < letter.length; py++) {
            for (int px = 0; px < letter[py].length(); px++) {
                if (letter[py].charAt(px) == '#') {
                    g.m_280509_(x + ox + px, top + oy + py, x + ox + px + 1, top + oy + py + 1, ink);
                }
            }
        }
    }

    /** Two stacked coins. */
    private static final String[] COINS = {
            "...#####...", "..#######..", ".##.###.##.", ".##.###.##.",
            "..#######..", "...#####...",
            "..#######..", ".##.###.##.", ".##.###.##.",
            "..#######..", "...#####..."};

    /** A pair of wings. */
    private static final String[] WINGS = {
            "..#.....#..",
            ".###...###.",
            "#####.#####",
            "###########",
            "###########",
            ".#########.",
            "..#######..",
            "...#####...",
            "....###....",
            ".....#.....",
            "..........."};

    /** A closed chest with a clasp. */
    private static final String[] CHEST = {
            "...........",
            ".#########.",
            ".#########.",
            "##########.",
            "#####.#####",
            "#####.#####",
            "###########",
            "#####.#####",
            "###########",
            ".#########.",
            "..........."};

    public static void coins(GuiGraphics g, int x, int y, int size) {
        glyph(g, COINS, x, y, size, 0xFF8A6412, 0xFFE8B93C, 0xFFFFF0B8);
    }

    public static void wings(GuiGraphics g, int x, int y, int size, int tint) {
        glyph(g, WINGS, x, y, size, shade(tint, 0.45f), tint, shade(tint, 1.45f));
    }

    public static void chest(GuiGraphics g, int x, int y, int size, int tint) {
        glyph(g, CHEST, x, y, size, shade(tint, 0.45f), tint, shade(tint, 1.4f));
    }

    /** Rasters a silhouette glyph row by row, centred to {@code size}. */
    private static void glyph(GuiGraphics g, String[] shape, int x, int y, int size, int edge, int face, int shine) {
        int rows = shape.length, cols = shape[0].length();
        // Cells are whole pixels from size / rows, at least 1; with size 22 and 11 rows each cell
        // is 2px.
        int cell = Math.max(1, size / rows);
        // The leftover from integer cell sizing is split on both sides; if size is smaller than
        // the glyph the offset goes negative.
        int ox = x + (size - cell * cols) / 2, oy = y + (size - cell * rows) / 2;
        for (int py = 0; py < rows; py++) {
            String line = shape[py];
            // Row 0 and rows 1..rows/3-1 take shine, the last two rows take edge, the rest face;
            // for 11 rows that is rows 0-2 shine and 9-10 edge.
            int colour = py == 0 ? shine : py >= rows - 2 ? edge : face;
            if (py > 0 && py < rows / 3) colour = shine; // bright top third, edge on the last two rows
            int run = -1;
            // The loop runs one past the end so a run reaching the last column is still closed and
            // painted.
            for (int px = 0; px <= line.length(); px++) {
                boolean solid = px < line.length() && line.charAt(px) == '#';
                if (solid && run < 0) run = px;
                else if (!solid && run >= 0) {
                    // Each horizontal run of '#' is one rectangle rather than one per pixel.
                    g.m_280509_(ox + run * cell, oy + py * cell, ox + px * cell, oy + (py + 1) * cell, colour);
                    run = -1;
                }
            }
        }
    }

    /** Scales the RGB channels by {@code factor}; a zero alpha is treated as opaque. */
    private static int shade(int colour, float factor) {
        int a = colour >>> 24 & 0xFF;
        // Factors above 1 brighten and are capped at 255 per channel so a channel never spills
        // into its neighbour.
        int r = Math.min(255, Math.round((colour >> 16 & 0xFF) * factor));
        int g = Math.min(255, Math.round((colour >> 8 & 0xFF) * factor));
        int b = Math.min(255, Math.round((colour & 0xFF) * factor));
        // With a zero alpha the result is opaque, so a tint passed as plain 0xRRGGBB still draws.
        return (a == 0 ? 255 : a) << 24 | r << 16 | g << 8 | b;
    }

    public static void pearl(GuiGraphics g, int x, int y) {
        minted(g, x, y, LETTER_F, Ink.FISHER);
    }

    /** Draws a price — coin or pearl (by {@code premium}) + formatted number — returns its width. */
    public static int price(GuiGraphics g, Font font, long amount, boolean premium, int x, int y, int color) {
        if (premium) pearl(g, x, y); else coin(g, x, y);
        Component text = Component.m_237113_(Units.grouped(amount));
        g.m_280614_(font, text, x + WIDTH, y, color, false);
        return WIDTH + font.m_92852_(text);
    }

    /** Right-aligned variant: paints the price so it ends at {@code right} — returns its width. */
    public static int priceRight(GuiGraphics g, Font font, long amount, boolean premium, int right, int y, int color) {
        // Width comes from priceWidth, which adds the icon slot to the number width, the same sum
        // price returns.
        int w = priceWidth(font, amount);
        price(g, font, amount, premium, right - w, y, color);
        return w;
    }

    /** The wallet readout — icon + balance, returns the painted pixel width. */
    public static int wallet(GuiGraphics g, Font font, long amount, boolean premium, int x, int y, int color) {
        if (premium) pearl(g, x, y); else coin(g, x, y);
        Component text = Component.m_237113_(Units.grouped(amount));
        g.m_280614_(font, text, x + WIDTH, y, color, false);
        return WIDTH + font.m_92852_(text);
    }

    public static int walletWidth(Font font, long amount, boolean premium) {
        return WIDTH + font.m_92895_(Units.grouped(amount));
    }

    public static int priceWidth(Font font, long amount) {
        // one icon slot, then the formatted number
        return WIDTH + font.m_92895_(Units.grouped(amount));
    }
}
