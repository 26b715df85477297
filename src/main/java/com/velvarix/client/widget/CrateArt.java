package com.velvarix.client.widget;

import com.velvarix.economy.Crate;
import com.velvarix.registry.FCItems;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Drawing for {@link Crate}: the item icon, a drawn chest that can open, and
 * the shaft of light, motes and glow around a reward.
 */
@OnlyIn(Dist.CLIENT)
public final class CrateArt
{
    private CrateArt()
    {
    }

    @SuppressWarnings("deprecation")
    public static void block(GuiGraphics g, Crate crate,
                             int x, int y, int size)
    {
        // A new stack every call; the item depends only on the crate.
        ItemStack stack = new ItemStack(chestFor(crate));
        float scale = size / 16.0f;
        // The push must be matched by the pop below, or the translate and scale would leak into
        // everything drawn later.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0f);
        // Item icons are 16px, so scale = size / 16, e.g. size 32 draws at 2x; Z is left at 1.
        g.m_280168_().m_85841_(scale, scale, 1.0f);
        g.m_280480_(stack, 0, 0);
        g.m_280168_().m_85849_();
    }

    /** The icon item for a crate: the rainbow chest for all-or-nothing, otherwise by tier. */
    private static Item chestFor(
            Crate crate)
    {
        if (crate == Crate.ALL_OR_NOTHING)
        {
            return FCItems.RAINBOW_CHEST_ITEM.get();
        }

        return switch (crate.tier())
        {
            // LEGENDARY and MYTHIC share one icon; every tier not named falls to the default.
            case LEGENDARY, MYTHIC -> Items.f_42108_;
            case EPIC -> Items.f_42149_;
            default -> Items.f_42009_;
        };
    }

    /**
     * A chest drawn from rectangles in shades of the crate's own tint.
     *
     * <p>{@code open}: how far the lid has lifted, 0 shut to 1 fully open.
     */
    public static void chest(GuiGraphics g, int x, int y, int s, int tint, float open)
    {
        // open is clamped to [0, 1] here so draw can assume the range.
        Batch.draw(g, () -> draw(g, x, y, s, tint, Mth.m_14036_(open, 0.0f, 1.0f), false));
    }

    /**
     * Identical geometry with the lit variant: a brighter lid crown and a
     * stronger rim.
     */
    public static void chestLit(GuiGraphics g, int x, int y, int s, int tint, float open)
    {
        Batch.draw(g, () -> draw(g, x, y, s, tint, Mth.m_14036_(open, 0.0f, 1.0f), true));
    }

    private static void draw(GuiGraphics g, int x, int y, int s, int tint, float open, boolean lit)
    {
        int body = Ink.deep(tint);
        int face = Ink.mix(body, Ink.solid(tint), 0.18f);
        int metal = Ink.mix(body, Ink.solid(tint), 0.55f);
        int rim = Ink.glow(tint);

        // The lid is 36% of the height but never under 3px, e.g. s = 40 gives 14.
        int lidH = Math.max(3, Math.round(s * 0.36f));
        int over = Math.max(1, Math.round(s * 0.03f));  // the overhang that marks it a lid
        // At full open the lid rises 42% of s, e.g. s = 40 lifts it 17px.
        int lift = Math.round(open * s * 0.42f);

        /* A tinted pool under the base, fading over three rows. */
        for (int i = 0; i < 3; i++)
        {
            // Each pool row is 2px wider per side and 0.05 fainter, going from 0.16 to 0.06 alpha.
            g.m_280509_(x - over - i * 2, y + s + i, x + s + over + i * 2, y + s + i + 1,
                    Ink.alpha(tint, 0.16f - i * 0.05f));
        }

        /* The mouth first, when open: light from inside, drawn behind the lid. */
        if (open > 0.01f)
        {
            // Drawn before the base and lid so both paint over it and only the gap under the
            // raised lid shows the light.
            g.m_280509_(x + 2, y + lidH - lift, x + s - 2, y + lidH + 2,
                    Ink.mix(Ink.solid(tint), 0xFFFFFFFF, 0.5f));
        }

        /* Base: one gradient box from the face tone down into the shade. */
        g.m_280024_(x, y + lidH, x + s, y + s, face, Ink.darken(body, 0.42f));

        /* Two plank seams across the base, each with a faint light line below. */
        for (int k = 1; k <= 2; k++)
        {
            // Seams sit at one and two thirds of the base height below the lid line.
            int py = y + lidH + Math.round((s - lidH) * k / 3.0f);
            g.m_280509_(x + 1, py, x + s - 1, py + 1, 0x38000000);
            g.m_280509_(x + 1, py + 1, x + s - 1, py + 2, 0x0DFFFFFF);
        }

        // The lid moves with lift but the base does not, so opening leaves a gap between them.
        int lidBottom = y + lidH - lift;
        int lidTop = lidBottom - lidH;

        /* The lid: a lit crown over a gradient, overhanging the body. */
        int crown = Math.max(1, Math.round(lidH * 0.32f));
        g.m_280024_(x - over, lidTop + crown, x + s + over, lidBottom,
                Ink.mix(face, 0xFFFFFFFF, 0.10f), face);
        g.m_280024_(x - over, lidTop, x + s + over, lidTop + crown,
                Ink.mix(face, 0xFFFFFFFF, lit ? 0.34f : 0.20f), Ink.mix(face, 0xFFFFFFFF, 0.10f));

        /* Seam: a shade line and a tinted line under it. */
        g.m_280509_(x - over, lidBottom, x + s + over, lidBottom + 1, Ink.darken(body, 0.6f));
        g.m_280509_(x - over, lidBottom + 1, x + s + over, lidBottom + 2,
                Ink.alpha(tint, 0.45f));

        /* Metal: two straps set in from the rim, across both lid and base. */
        int bw = Math.max(2, Math.round(s * 0.075f));
        // Two straps mirrored 17% in from each side; the second is shifted by bw so its right edge
        // is the mirror of the first's left.
        for (int bx : new int[] { x + Math.round(s * 0.17f), x + s - Math.round(s * 0.17f) - bw })
        {
            g.m_280509_(bx, lidTop, bx + bw, lidBottom, Ink.alpha(metal, 0.9f)); // lid part
            g.m_280509_(bx, y + lidH, bx + bw, y + s, Ink.alpha(metal, 0.9f)); // body part
            g.m_280509_(bx, lidTop, bx + 1, lidBottom, 0x29FFFFFF);          // catch the light
            g.m_280509_(bx, y + lidH, bx + 1, y + s, 0x29FFFFFF);
            g.m_280509_(bx + bw - 1, y + lidH, bx + bw, y + s, 0x40000000);  // ...and the dark side
        }

        /* Corner brackets: an L of metal at each of the four corners. */
        int br = Math.max(2, Math.round(s * 0.12f));
        int bracket = Ink.alpha(metal, 0.85f);
        g.m_280509_(x, lidTop, x + br, lidTop + 2, bracket);
        g.m_280509_(x, lidTop, x + 2, lidTop + br, bracket);
        g.m_280509_(x + s - br, lidTop, x + s, lidTop + 2, bracket);
        g.m_280509_(x + s - 2, lidTop, x + s, lidTop + br, bracket);
        g.m_280509_(x, y + s - 2, x + br, y + s, bracket);
        g.m_280509_(x, y + s - br, x + 2, y + s, bracket);
        g.m_280509_(x + s - br, y + s - 2, x + s, y + s, bracket);
        g.m_280509_(x + s - 2, y + s - br, x + s, y + s, bracket);

        /* Clasp: the lock plate over the seam, with a light top edge, a dark
         * bottom edge and a dark keyhole. */
        int lw = Math.max(4, Math.round(s * 0.16f));
        int lh = Math.max(5, Math.round(lw * 1.25f));
        int lx = x + (s - lw) / 2;
        // The clasp straddles the lid's bottom edge, 42% of it above the seam, so it rides up with
        // the lid as it opens.
        int ly = lidBottom - Math.round(lh * 0.42f);
        g.m_280509_(lx, ly, lx + lw, ly + lh, metal);
        g.m_280509_(lx, ly, lx + lw, ly + 1, Ink.lighten(metal, 0.45f));
        g.m_280509_(lx, ly + lh - 1, lx + lw, ly + lh, Ink.darken(metal, 0.4f));
        int kx = lx + lw / 2;
        int ky = ly + Math.round(lh * 0.34f);
        g.m_280509_(kx - 1, ky, kx + 1, ky + Math.max(2, Math.round(lh * 0.4f)), 0xFF04070A);

        /* The tint's glow along the top and left rim, stronger when lit, and a
         * dark line down the right side of the base. */
        g.m_280509_(x - over, lidTop, x + s + over, lidTop + 1, Ink.alpha(rim, lit ? 0.9f : 0.5f));
        g.m_280509_(x, lidTop, x + 1, lidBottom, Ink.alpha(rim, lit ? 0.32f : 0.18f));
        g.m_280509_(x, y + lidH, x + 1, y + s, Ink.alpha(rim, lit ? 0.32f : 0.18f));
        g.m_280509_(x + s - 1, y + lidH, x + s, y + s, 0x61000000);
    }

    /* -------------------------------------------------------------- shaft */

    /**
     * A column of light from {@code top} down to {@code floor}, widening and
     * brightening towards the floor, with a fading pool spread beneath it.
     */
    public static void shaft(GuiGraphics g, int centreX, int top, int floor,
                             int reach, int tint, float strength)
    {
        // No column when the floor is not below the top, which also keeps the division by floor -
        // top away from zero.
        if (floor <= top || strength <= 0.01f)
        {
            return;
        }

        Batch.draw(g, () ->
        {
            /* The column itself: narrow at the top, spreading towards the floor. */
            for (int y = top; y < floor; y++)
            {
                float d = (y - top) / (float) (floor - top);
                // Half-width grows from 24% of reach at the top to 100% at the floor.
                int half = Math.round(reach * (0.24f + d * 0.76f));
                g.m_280509_(centreX - half, y, centreX + half, y + 1,
                        Ink.alpha(tint, (0.015f + d * 0.055f) * strength));
            }

            /* The pool it lands in: rows narrowing and fading below the floor. */
            for (int i = 0; i < 10; i++)
            {
                // Each pool row is 3px narrower per side; the loop stops once the row would have
                // no width.
                int half = reach - i * 3;
                if (half <= 0)
                {
                    break;
                }
                g.m_280509_(centreX - half, floor + i, centreX + half, floor + i + 1,
                        Ink.alpha(tint, (0.10f - i * 0.010f) * strength));
            }
        });
    }

    /**
     * Motes drifting up from {@code floor}. The phase is a pure function of
     * {@code seconds}, so nothing is integrated between frames.
     */
    public static void motes(GuiGraphics g, int centreX, int floor, int reach,
                             int tint, float seconds)
    {
        for (int i = 0; i < 9; i++)
        {
            /* Each mote's own phase offset, so they never move in step. */
            float phase = Mth.m_14187_(seconds * 0.22f + i * 0.137f);
            int my = Math.round(floor - phase * reach);
            int mx = centreX + Math.round(Mth.m_14031_((seconds + i * 2.1f) * 1.1f)
                    * reach * 0.34f);
            /* Strongest near the floor, fading out as it rises. */
            float a = 0.6f * (1.0f - phase);
            // Motes near the top of their rise are skipped rather than drawn almost invisibly.
            if (a <= 0.02f)
            {
                continue;
            }
            g.m_280509_(mx, my, mx + 2, my + 2, Ink.alpha(Ink.glow(tint), a));
        }
    }

    /* ----------------------------------------------------------- uprising */

    /**
     * A glow rising above ({@code cx},{@code cy}): four stacked rectangles, each
     * wider, shorter and fainter than the last, scaled by {@code strength}.
     *
     * @param strength 0 for none, 1 for full
     */
    public static void glow(GuiGraphics g, int cx, int cy, int size, int tint, float strength)
    {
        if (strength <= 0.01f)
        {
            return;
        }
        // Clamped so a strength above 1 cannot grow the glow past full size.
        float k = Mth.m_14036_(strength, 0.0f, 1.0f);
        Batch.draw(g, () ->
        {
            for (int step = 0; step < 4; step++)
            {
                int spread = Math.round(size * (0.35f + step * 0.30f) * k);
                int height = Math.round(size * (0.90f - step * 0.15f) * k);
                float a = (0.31f - step * 0.07f) * k;
                // Later steps can reach zero alpha or width at low strength and are skipped.
                if (a <= 0.01f || spread <= 0)
                {
                    continue;
                }
                g.m_280509_(cx - spread, cy - height, cx + spread, cy, Ink.alpha(tint, a));
            }
        });
    }
}
