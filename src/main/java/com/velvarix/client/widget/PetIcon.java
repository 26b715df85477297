/*
 * Each portrait is a 10x10 grid of characters, picked by the pet's build through a switch. The
 * natural-scale draw walks that grid, turns each letter into a colour, and fills a 1x1 rectangle
 * per cell. Those colours come from the pet's primary and accent colours plus two fixed ones. The
 * sized draw pushes the pose, translates, scales, calls the natural draw at the origin and pops
 * the pose again.
 */
package com.velvarix.client.widget;

import com.velvarix.cosmetic.PetType;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * 10x10 pixel portraits, each a string pattern over {@link PetType.Build}:
 *
 * <pre>
 *   . transparent    B primary body    L lighter top/edge
 *   D darker under   T trim/feet       E eye (always near black)
 *   W white           (belly, shell spots, mushroom specks)
 * </pre>
 *
 * The eye is always the same near-black, whatever the palette.
 */
@OnlyIn(Dist.CLIENT)
public final class PetIcon {

    private PetIcon() {}

    /** Near-white for bellies and spots on every body colour. */
    private static final int WHITE   = 0xFFF3F6F8;
    private static final int EYE     = 0xFF10161C;

    /**
     * Every pattern here is 10 rows of 10 characters. Draw clips any extra rows or columns at
     * GRID. Characters outside the legend fall to the transparent default.
     */
    private static final String[] BIRD = {
        "..........",
        "...LLL....",
        "..LBBBL...",
        ".TLBEBBL..",
        "..LBBBBBD.",
        "..WWWBBBD.",
        "...WWWBB..",
        "...T.T....",
        "..........",
        "..........",
    };

    private static final String[] CRAB = {
        "..........",
        "..D....D..",
        "..E....E..",
        ".TBBBBBBT.",
        "TTBLBBLBTT",
        "TTBBBBBBTT",
        ".TBBBBBBT.",
        ".D.D..D.D.",
        "..........",
        "..........",
    };

    private static final String[] OTTER = {
        "..........",
        "..BB......",
        ".BEBB.....",
        ".BWBBBBB..",
        "..BBBBBBBT",
        "..BBBBBBT.",
        "..D.D.D...",
        "..........",
        "..........",
        "..........",
    };

    private static final String[] CAT = {
        "..........",
        "..B.B.....",
        ".BBBBB....",
        ".BEBBB...T",
        "..BBBBBBT.",
        "..BBBBBBT.",
        "..D.D.D...",
        "..........",
        "..........",
        "..........",
    };

    private static final String[] TURTLE = {
        "..........",
        "...LLLL...",
        "..LTBBTL..",
        ".BBBBBBBB.",
        "BEBBBBBBBB",
        ".TT....TT.",
        "..........",
        "..........",
        "..........",
        "..........",
    };

    private static final String[] PUFFER = {
        "....T.....",
        "..T.BB.T..",
        ".TBBBBBBT.",
        "T.BEBBEB.T",
        ".TBBBBBBT.",
        "..TBBBBT..",
        "...T..T...",
        "..........",
        "..........",
        "..........",
    };

    private static final String[] AXOLOTL = {
        "..........",
        "..T...T...",
        ".TBBBB....",      // external gills
        "TBEBBBBB..",
        ".TBBBBBBBT",
        "..TBBBBBT.",
        "..T...T...",
        "..........",
        "..........",
        "..........",
    };

    private static final String[] OCTOPUS = {
        "..........",
        "...LLL....",
        "..LBBBL...",
        ".LBBBBBL..",
        ".BEBBBEB..",
        ".BBBBBBB..",
        ".T.T.T.T..",
        "T.T.T.T.T.",
        "..........",
        "..........",
    };

    private static final String[] HUMMINGBIRD = {
        "..........",
        "....LL.L..",
        "...LBBLB..",
        "D..BEBBB..",
        "DDDWBBBBB.",
        "...WBBBBBT",
        "....BBBTT.",
        ".....BT.T.",
        "..........",
        "..........",
    };

    private static final String[] MUSHROOM = {
        "..........",
        "...BBBB...",
        "..BWBBWB..",
        ".BBBBWBBB.",
        ".DDDDDDDD.",
        "...TTTT...",
        "...TETE...",
        "...TTTT...",
        "...T..T...",
        "..........",
    };

    private static final String[] DRAGON = {
        "..........",
        ".LL....LL.",
        ".LLL..LLL.",
        "..LBBBBL..",
        "...BEBB...",
        "..TBBBBBB.",
        "...BBBBBBD",
        "...D.D..DD",
        "..........",
        "..........",
    };

    /**
     * The switch expression has no default, so each Build constant needs a case here or the code
     * will not compile.
     */
    private static String[] pattern(PetType.Build b) {
        return switch (b) {
            case BIRD        -> BIRD;
            case CRAB        -> CRAB;
            case OTTER       -> OTTER;
            case CAT         -> CAT;
            case TURTLE      -> TURTLE;
            case PUFFER      -> PUFFER;
            case AXOLOTL     -> AXOLOTL;
            case OCTOPUS     -> OCTOPUS;
            case HUMMINGBIRD -> HUMMINGBIRD;
            case MUSHROOM    -> MUSHROOM;
            case DRAGON      -> DRAGON;
        };
    }

    /** One pixel is one unit: the whole portrait is 10 units square. */
    public static final int GRID = 10;

    /**
     * Draw {@code pet} at its natural scale, one screen pixel per grid cell.
     */
    public static void draw(GuiGraphics g, PetType pet, int x, int y) {
        String[] art = pattern(pet.build());
        int body = pet.primary();
        int trim = pet.accent();
        // The light and dark shades scale every channel of the body colour. For body 0xFF4080C0,
        // hi is 64*1.25=80, 128*1.25=160, 192*1.25=240, giving 0xFF50A0F0. Lo is 40, 79 and 119,
        // giving 0xFF284F77.
        int hi = shade(body, 1.25f), lo = shade(body, 0.62f);
        // Both bounds apply, so a pattern with more than GRID rows or columns never draws outside
        // the 10x10 square.
        for (int row = 0; row < art.length && row < GRID; row++) {
            String line = art[row];
            for (int col = 0; col < line.length() && col < GRID; col++) {
                int c = switch (line.charAt(col)) {
                    case 'B' -> body;
                    case 'T' -> trim;
                    case 'L' -> hi;
                    case 'D' -> lo;
                    case 'E' -> EYE;
                    case 'W' -> WHITE;
                    // Zero means skip, so '.' and any unknown letter leave the pixel untouched. A
                    // palette colour that is exactly 0 is skipped as well.
                    default -> 0;
                };
                // Each painted cell is one screen pixel at (x+col, y+row), filled with the
                // resolved ARGB colour.
                if (c != 0) g.m_280509_(x + col, y + row, x + col + 1, y + row + 1, c);
            }
        }
    }

    /** Draws scaled to {@code size px} square via the pose stack - same pixels,
     *  bigger, for the places that give the pet room. */
    public static void draw(GuiGraphics g, PetType pet, int x, int y, int size) {
        // At size 10 the scale would be exactly 1, so the pose stack work is skipped.
        if (size == GRID) { draw(g, pet, x, y); return; }
        // The scale is size/10. For size 24 each grid cell covers 2.4 units.
        float s = size / (float) GRID;
        g.m_280168_().m_85836_();
        // The translate comes before the scale, so x and y are not multiplied by the scale factor.
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(s, s, 1f);
        // Drawing at 0,0 puts the portrait at x,y through the pose translation.
        draw(g, pet, 0, 0);
        // Popping restores the pose pushed above, so later draws are neither moved nor scaled.
        g.m_280168_().m_85849_();
    }

    private static int shade(int a, float f) {
        // An input alpha of 0 is treated as 255. A colour given without an alpha byte therefore
        // still yields an opaque shade.
        int al = a >>> 24 == 0 ? 255 : a >>> 24;
        // Masking after the shift takes out the channel byte without regard to the sign. Only the
        // upper bound of 255 is clamped, since a factor below 1 can only lower a channel.
        int r = Math.min(255, Math.round(((a >> 16) & 255) * f));
        int gC = Math.min(255, Math.round(((a >> 8) & 255) * f));
        int b = Math.min(255, Math.round((a & 255) * f));
        return (al << 24) | (r << 16) | (gC << 8) | b;
    }
}
