package com.velvarix.client.widget;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A compass rose: a dark disc with two rings, sixteen ticks that lengthen on
 * the cardinals, a two-ended needle that tapers from the pivot, and the four
 * cardinal letters around the outside.
 *
 * <p>Also holds the bearing and compass-point helpers used with it.
 */
@OnlyIn(Dist.CLIENT)
public final class CompassRose
{
    /** Half-width of the drawn rose. Callers lay out around {@link #footprint(int)}. */
    public static final int RADIUS = 17;

    private static final String[] CARDINALS = {"n", "e", "s", "w"};

    private static final String[] POINTS = {"n", "ne", "e", "se", "s", "sw", "w", "nw"};

    /** Colours of the north and south ends of the needle. */
    private static final int NORTH = 0xFFE2727C;
    private static final int SOUTH = 0xFFCFE8F2;

    private CompassRose()
    {
    }

    /** One letter of the rose, as a translatable {@code compass.velvarix.short.*} key. */
    public static Component letter(String point)
    {
        return Component.m_237115_("compass.velvarix.short." + point);
    }

    /** The named point for a bearing in degrees (north up), e.g. "ne". */
    public static String point(double degrees)
    {
        // Double modulo keeps negatives in [0, 360), e.g. -30 becomes 330.
        double wrapped = ((degrees % 360.0) + 360.0) % 360.0;
        // Rounds to the nearest 45° sector; the % 8 folds 337.5° and above back to "n" instead of
        // running past the array.
        return POINTS[(int) Math.round(wrapped / 45.0) % 8];
    }

    /** The localised point name for a bearing. */
    public static Component pointName(double degrees)
    {
        return letter(point(degrees));
    }

    /**
     * Bearing to a horizontal offset as compass degrees: due north (-Z) is 0 and
     * east (+X) is 90.
     */
    public static double bearing(double dx, double dz)
    {
        // atan2 takes (dx, -dz) so that -Z maps to 0 and +X to 90, e.g. dx 1, dz 0 gives 90.
        return (Math.toDegrees(Math.atan2(dx, -dz)) + 360.0) % 360.0;
    }

    /** The rose at its default size. */
    public static void draw(GuiGraphics g, Font font, int cx, int cy, float north)
    {
        draw(g, font, cx, cy, RADIUS, north);
    }

    /**
     * The rose, centred on ({@code cx},{@code cy}), rotated so {@code north} is at the top of it.
     *
     * @param g       graphics
     * @param font    font to letter it with
     * @param cx      centre
     * @param cy      centre
     * @param radius  outer edge of the ring
     * @param north   compass degrees drawn straight up (0 = facing north: north up, east right)
     */
    public static void draw(GuiGraphics g, Font font, int cx, int cy, int radius, float north)
    {
        Batch.draw(g, () ->
        {
            /* The card: a dark rim disc under the face disc. */
            disc(g, cx, cy, radius + 1, Ink.alpha(0xFF04070A, 0.9f));
            disc(g, cx, cy, radius, Ink.alpha(0xFF0A1017, 0.94f));

            ring(g, cx, cy, radius, 0xFF24303F);
            ring(g, cx, cy, radius - 7, Ink.alpha(0xFF24303F, 0.55f));

            /* Sixteen ticks: longest on the cardinals, and the north one in red. */
            for (int p = 0; p < 16; p++)
            {
                double angle = Math.toRadians(north + p * 22.5);
                // Cardinal ticks are 4px long, intercardinals 3px and the rest 2px, all ending at
                // the outer ring.
                int inner = p % 4 == 0 ? radius - 4 : (p % 2 == 0 ? radius - 3 : radius - 2);
                // Only p == 0 is red, and p == 0 sits at the angle north itself, so the red tick
                // always follows the needle.
                int tone = p == 0 ? NORTH : (p % 4 == 0 ? 0xFF9DB0C0 : Ink.alpha(0xFF6C7F91, 0.8f));
                for (int d = inner; d < radius; d++)
                {
                    int x = cx + (int) Math.round(Math.sin(angle) * d);
                    // Y is subtracted because screen Y grows downward, so angle 0 points up.
                    int y = cy - (int) Math.round(Math.cos(angle) * d);
                    g.m_280509_(x, y, x + 1, y + 1, tone);
                }
            }

            /* The needle: north end and south end. */
            int len = radius - 8;
            needle(g, cx, cy, north, len, NORTH);
            needle(g, cx, cy, north + 180.0f, len, SOUTH);

            /* Hub: a fat dot so the needles have somewhere to pivot from. */
            g.m_280509_(cx - 1, cy - 1, cx + 2, cy + 2, 0xFF04070A);
            g.m_280509_(cx, cy, cx + 1, cy + 1, 0xFFFFE39B);
        });

        /* The cardinal letters, each on a dark backing, drawn outside the batch. */
        for (int i = 0; i < CARDINALS.length; i++)
        {
            double a = Math.toRadians(north + i * 90.0);
            Component text = letter(CARDINALS[i]);
            // Letters sit 6px outside the ring; footprint's radius + 11 leaves room for that
            // offset plus half a letter and its backing.
            int lx = cx + (int) Math.round(Math.sin(a) * (radius + 6));
            int ly = cy - (int) Math.round(Math.cos(a) * (radius + 6));
            int w = font.m_92852_(text);
            int colour = i == 0 ? NORTH : 0xFFE9F1F6;
            g.m_280509_(lx - w / 2 - 1, ly - 4, lx - w / 2 + w + 1, ly + 5,
                    Ink.alpha(0xFF04070A, 0.75f));
            g.m_280614_(font, text, lx - w / 2, ly - 3, colour, false);
        }
    }

    /** Half the axis-aligned extent of a rose at {@code radius} once its letters are counted. */
    public static int footprint(int radius)
    {
        return radius + 11;
    }

    private static void needle(GuiGraphics g, int cx, int cy, float degrees, int length, int colour)
    {
        double a = Math.toRadians(degrees);
        double fx = Math.sin(a);
        double fy = -Math.cos(a);
        for (int i = 1; i <= length; i++)
        {
            float k = 1.0f - i / (float) length;
            // The half-width tapers from 2 near the pivot to 0 at the tip, so the needle narrows
            // to a point.
            int half = Math.round(k * 2.0f);
            for (int s = -half; s <= half; s++)
            {
                // (-fy, fx) is perpendicular to the needle's direction, so s steps across it.
                int x = cx + (int) Math.round(fx * i - fy * s);
                int y = cy + (int) Math.round(fy * i + fx * s);
                /* The centre line in the full colour, the sides one shade darker. */
                g.m_280509_(x, y, x + 1, y + 1,
                        s == 0 ? colour : Ink.darken(colour, 0.25f));
            }
        }
    }

    /** A filled disc, drawn by scanline. */
    private static void disc(GuiGraphics g, int cx, int cy, int r, int colour)
    {
        for (int dy = -r; dy <= r; dy++)
        {
            // The +0.25 widens each scanline slightly so the disc's top and bottom rows are not
            // single lone pixels.
            int half = (int) Math.floor(Math.sqrt(r * r - dy * dy + 0.25));
            g.m_280509_(cx - half, cy + dy, cx + half + 1, cy + dy + 1, colour);
        }
    }

    /** A one-pixel ring, stepped densely enough that no quadrant thins out. */
    private static void ring(GuiGraphics g, int cx, int cy, int r, int colour)
    {
        // About 8 samples per pixel of radius, with at least 32, so small rings stay closed too.
        int steps = Math.max(32, r * 8);
        int lastX = Integer.MIN_VALUE;
        int lastY = Integer.MIN_VALUE;
        for (int i = 0; i < steps; i++)
        {
            double a = (i * Math.PI * 2.0) / steps;
            int x = cx + (int) Math.round(Math.cos(a) * r);
            int y = cy + (int) Math.round(Math.sin(a) * r);
            // Repeated pixels are skipped so translucent ring colours do not stack up darker.
            if (x == lastX && y == lastY)
            {
                continue;
            }
            lastX = x;
            lastY = y;
            g.m_280509_(x, y, x + 1, y + 1, colour);
        }
    }

    /** Wrap an angle to {@code [-180, 180)}. */
    public static float wrap(float degrees)
    {
        return Mth.m_14177_(degrees);
    }
}
