/*
 * Draws small pixel icons for the side tabs from character grids. Each named entry pairs rows of
 * characters with a map from character to ARGB colour. The draw method looks up the entry, scales
 * each grid cell to a square block and fills it. Characters absent from the colour map, such as
 * '.', are left unpainted so the background shows through.
 */
package com.velvarix.client.widget;

import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Small procedural pixel icons for the side tabs, drawn as solid
 * {@code fill} pixels.
 */
@OnlyIn(Dist.CLIENT)
public final class SideIcons {

    /**
     * Icon edge in GUI pixels. Every grid here has ten rows, so each cell is drawn 20 / 10 = 2
     * pixels square.
     */
    public static final int SIZE = 20;

    /**
     * The rows hold the picture from top to bottom, and ink maps each character to an ARGB colour.
     * Case matters, so 'B' and 'b' are separate inks.
     */
    private record Art(String[] rows, Map<Character, Integer> ink) {}

    /**
     * Keyed by tab name. Map.of makes the table immutable and throws at class load if a key is
     * repeated.
     */
    private static final Map<String, Art> ART = Map.of(
            "journal", new Art(new String[]{
                    ".BBBBBBBB.",
                    "BbbbbbbbpB",
                    "BbGGGGbbpB",
                    "BbbbbbbbpB",
                    "BbGGGbbbpB",
                    "BbbbbbbbpB",
                    "BbbbbFbbpB",
                    "BbbbFFFbpB",
                    "BBBBBBBBpB",
                    ".pppppppp.",
            }, Map.of(
                    'B', 0xFF4A2A14,       // outline
                    'b', 0xFF8A5A2E,       // cover
                    'p', 0xFFEAD9B0,       // page edge
                    'G', 0xFFF2C75C,       // title lines
                    'F', 0xFF6FD0DD        // emblem
            )),
            "character", new Art(new String[]{
                    "...hhhh...",
                    "..hhhhhh..",
                    "..hsssss..",
                    "..sesses..",
                    "..ssssss..",
                    "...ssss...",
                    ".cccCCccc.",
                    "cccccccccc",
                    "cccccccccc",
                    "cccccccccc",
            }, Map.of(
                    'h', 0xFF5A3A22,       // hair
                    's', 0xFFE3B48F,       // skin
                    'e', 0xFF1B2A38,       // eye
                    'c', 0xFF2790B4,       // shirt
                    'C', 0xFF6FD0DD        // collar
            )),
            "rig", new Art(new String[]{
                    "....SSS...",
                    "....S.S...",
                    "....SSS...",
                    ".....L....",
                    ".....S....",
                    ".S...S....",
                    ".SS..S....",
                    "..S..S....",
                    "..SSSS....",
                    "...SS.....",
            }, Map.of(
                    'S', 0xFFCFE8F2,       // rod + line
                    'L', 0xFF6FD0DD        // accent
            )),
            "fishpass", new Art(new String[]{
                    "....GG....",
                    "....GG....",
                    "...GYYG...",
                    "GGGGYYGGGG",
                    ".GYYYYYYG.",
                    "..GYYYYG..",
                    "..GYGGYG..",
                    ".GYG..GYG.",
                    ".GG....GG.",
                    "..........",
            }, Map.of(
                    'G', 0xFFB8862E,       // bronze frame
                    'Y', 0xFFF2C75C        // gold fill
            )),
            "admin", new Art(new String[]{
                    "kkkkkkkkkk",
                    "kddddddddk",
                    "kdGddddddk",
                    "kddGdddddk",
                    "kdGddddddk",
                    "kdddGGGddk",
                    "kddddddddk",
                    "kkkkkkkkkk",
                    "....kk....",
                    "..kkkkkk..",
            }, Map.of(
                    'k', 0xFF8D939A,       // frame
                    'd', 0xFF0A1620,       // screen
                    'G', 0xFF6FC98A        // prompt
            )));

    /**
     * Holds only static members, so it is never instantiated.
     */
    private SideIcons() {}

    /** Draws the icon for {@code key}; false when no art exists for it. */
    public static boolean draw(GuiGraphics g, String key, int x, int y) {
        Art art = ART.get(key);
        if (art == null) return false;
        // The scale comes from the row count alone, so the icon stays square only while rows and
        // columns match. Integer division truncates: a 12-row grid would give scale 1 and a
        // 12-pixel icon.
        int scale = SIZE / art.rows().length;
        for (int r = 0; r < art.rows().length; r++) {
            String row = art.rows()[r];
            for (int c = 0; c < row.length(); c++) {
                // A character with no ink, like '.', gives null and is skipped, so that cell stays
                // transparent.
                Integer colour = art.ink().get(row.charAt(c));
                if (colour == null) continue;
                int px = x + c * scale;
                int py = y + r * scale;
                // Fills one scale-by-scale block. For example, row 2, column 3 at scale 2 covers
                // x+6 to x+8 and y+4 to y+6.
                g.m_280509_(px, py, px + scale, py + scale, colour);
            }
        }
        return true;
    }
}
