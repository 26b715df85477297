package com.velvarix.client.widget;

import com.velvarix.VelvaRix;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Materials, for things drawn on top of the world.
 *
 * <p>
 * Plates, keylines, panels, cards, wells, meters and scrims. Each one is a small set of translucent
 * fills that stack, so it shows its layers rather than being one flat colour; most take a tint from
 * the caller.
 *
 * <p>
 * The composite surfaces draw through {@link Batch}.
 */
@OnlyIn(Dist.CLIENT)
public final class Surface {
    /**
     * Static helpers only; never instantiated.
     */
    private Surface() {}

    /**
     * A flat plate with 2px-chamfered corners: the simplest surface there is.
     */
    public static void plate(GuiGraphics g, int x, int y, int w, int h, int colour) {
        // Zero or negative sizes draw nothing, so callers can pass computed sizes without checking
        // them first.
        if (w <= 0 || h <= 0) {
            return;
        }
        // c is the chamfer. The plate is a full-height centre column plus two side strips cut c
        // short at the top and bottom, which leaves each c-by-c corner empty. For w=10 and h=6
        // that is a 6x6 centre and two 2x2 side strips.
        int c = 2;
        if (w > c * 2 && h > c * 2) {
            g.m_280509_(x + c, y, x + w - c, y + h, colour);
            g.m_280509_(x, y + c, x + c, y + h - c, colour);
            g.m_280509_(x + w - c, y + c, x + w, y + h - c, colour);
        } else {
            g.m_280509_(x, y, x + w, y + h, colour);
        }
    }

    /**
     * Draws a keyline: a 2px-chamfered 1px rule. Knocking two pixels off each corner makes the border
     * read as a machined edge.
     */
    public static void keyline(GuiGraphics g, int x, int y, int w, int h, int colour) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int c = 2;
        // The four straight edges stop 2px short of each corner. The four single pixels below sit
        // diagonally inside those gaps, so each corner becomes a one-step bevel.
        g.m_280509_(x + c, y, x + w - c, y + 1, colour);
        g.m_280509_(x + c, y + h - 1, x + w - c, y + h, colour);
        g.m_280509_(x, y + c, x + 1, y + h - c, colour);
        g.m_280509_(x + w - 1, y + c, x + w, y + h - c, colour);
        g.m_280509_(x + 1, y + 1, x + 2, y + 2, colour);
        g.m_280509_(x + w - 2, y + 1, x + w - 1, y + 2, colour);
        g.m_280509_(x + 1, y + h - 2, x + 2, y + h - 1, colour);
        g.m_280509_(x + w - 2, y + h - 2, x + w - 1, y + h - 1, colour);
    }

    /**
     * The framed surface: a drop shadow laid underneath, a darkly-gradiented body (lighter at the top so it
     * reads like a lifted slab, not a flat void), the keyline, an inner guide, a top highlight, a bottom
     * shadow, and corner rivets when it's big enough.
     */
    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        // All layers go through one Batch call. Their order matters because each fill blends over
        // the ones before it: shadow, body, keylines, top highlight, bottom shade, then studs.
        Batch.draw(g, () -> {
            shadow(g, x, y, w, h, 4);
            gradientPlate(g, x, y, w, h, Ink.mix(0xFF131C26, 0xFF0E141D, 0.35F), 0xFF0A1017);
            keyline(g, x, y, w, h, 0xFF24303F);
            // The inner guide is inset by 1px on every side, so it is drawn only when the panel is
            // more than 8px each way.
            if (w > 8 && h > 8) {
                keyline(g, x + 1, y + 1, w - 2, h - 2, 0x12FFFFFF);
            }
            g.m_280509_(x + 2, y + 1, x + w - 2, y + 2, 0x30FFFFFF);
            g.m_280509_(x + 2, y + h - 2, x + w - 2, y + h - 1, 0x5C000000);
            // A stud is 2px wide and sits 3px in from the edge. On smaller panels the studs would
            // crowd the keylines.
            if (w >= 60 && h >= 40) {
                studs(g, x, y, w, h);
            }
        });
    }

    /** A vertical gradient plate (top to bottom), clipped to the 2px-chamfered shape of {@link #plate}. */
    public static void gradientPlate(GuiGraphics g, int x, int y, int w, int h, int top, int bottom) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int c = 2;
        if (w > c * 2 && h > c * 2) {
            g.m_280024_(x + c, y, x + w - c, y + h, top, bottom);
            // The side strips begin c below the top and end c above the bottom, so their colours
            // are sampled at c/h and 1-c/h. This makes them match the centre column on the same
            // rows. With h=20, t2 is 10% of the way toward bottom and b2 is 90%.
            int t2 = Ink.mix(top, bottom, (float) c / h);
            int b2 = Ink.mix(top, bottom, 1.0F - (float) c / h);
            g.m_280024_(x, y + c, x + c, y + h - c, t2, b2);
            g.m_280024_(x + w - c, y + c, x + w, y + h - c, t2, b2);
        } else {
            g.m_280024_(x, y, x + w, y + h, top, bottom);
        }
    }

    /** Corner studs: a 2px rivet body with a 1px highlight. */
    public static void studs(GuiGraphics g, int x, int y, int w, int h) {
        // Each stud's top-left corner is 3px in from the left or top, or 5px in from the right or
        // bottom, which is a 3px margin plus the stud's own 2px.
        int[][] at = { { x + 3, y + 3 }, { x + w - 5, y + 3 }, { x + 3, y + h - 5 }, { x + w - 5, y + h - 5 } };
        for (int[] p : at) {
            g.m_280509_(p[0], p[1], p[0] + 2, p[1] + 2, 0xFFA87A22);
            // The highlight is drawn after the body, so it overwrites the body's top-left pixel.
            g.m_280509_(p[0], p[1], p[0] + 1, p[1] + 1, 0xFFFFE39B);
        }
    }

    /**
     * A card is a layered slab: drop shadow, gradient body, a tinted wash under the top hem, a keyline
     * and a lit top hem. Lift is passed in, not derived from hover: whoever animates passes the lift.
     *
     * @param lift 0 resting to 1 fully lifted.
     * @param picked whether this is the selected card (more filled, richer glow).
     */
    public static void card(GuiGraphics g, int x, int y, int w, int h,
            int tint, float lift, boolean picked) {
        Batch.draw(g, () -> {
            // A picked card always gets depth 3. Otherwise depth is 1 at rest and becomes 2 once
            // lift reaches 0.5 and rounds up.
            shadow(g, x, y, w, h, picked ? 3 : 1 + Math.round(lift));
            int base = Ink.mix(0xFF131C26, 0xFF1A2431, lift);
            gradientPlate(g, x, y, w, h, Ink.lighten(base, 0.06F), Ink.darken(base, 0.18F));
            // Positive space first: the hem and the contents carry the card, and the border is only a
            // hairline that closes it.
            int wash = Math.min(h, 10);
            g.m_280024_(x + 2, y + 2, x + w - 2, y + 2 + wash,
                    Ink.alpha(tint, picked ? 0.20F : 0.07F + 0.10F * lift), 0);
            if (picked) {
                plate(g, x, y, w, h, Ink.alpha(tint, 0.10F));
            } else if (lift > 0.01F) {
                plate(g, x, y, w, h, Ink.alpha(tint, 0.05F * lift));
            }
            // The keyline blends from the neutral border toward the tint as lift grows. Even at
            // full lift it moves only 60% of the way.
            keyline(g, x, y, w, h,
                    picked ? Ink.alpha(tint, 0.70F)
                            : (lift > 0.01F ? Ink.mix(0xFF24303F, Ink.alpha(tint, 0.60F), lift * 0.6F)
                                    : 0xFF24303F));
            g.m_280509_(x + 2, y + 1, x + w - 2, y + 2,
                    Ink.alpha(tint, picked ? 0.95F : 0.40F + 0.45F * lift));
        });
    }

    /**
     * A well, cut INTO the panel: a recessed tray, not a light box floating on top. Shadow along the top
     * and left and a brighter bottom lip make it read as pushed in, and a hairline rim seals the join.
     */
    public static void well(GuiGraphics g, int x, int y, int w, int h) {
        // The hairline rim is drawn last so it sits over the shadow and lip strips.
        Batch.draw(g, () -> {
            plate(g, x, y, w, h, 0xFF0A1017);
            // shadow under the top lip
            g.m_280509_(x + 2, y, x + w - 2, y + 1, 0x66000000);
            // shadow down the left side
            g.m_280509_(x, y + 2, x + 1, y + h - 2, 0x40000000);
            // light catching the bottom lip
            g.m_280509_(x + 2, y + h - 1, x + w - 2, y + h, 0x1FFFFFFF);
            // hairline rim
            keyline(g, x, y, w, h, 0x33243040);
        });
    }

    /** Laid under things in space: a soft offset shadow. Depth cheap enough to use everywhere. */
    public static void shadow(GuiGraphics g, int x, int y, int w, int h, int depth) {
        // each outer ring is fainter than the one inside it
        for (int i = 1; i <= depth; i++) {
            // Alpha is 70/i, giving 70, 35, 23 and 18 for rings 1 to 4. The rings are nested, so
            // they add up toward the middle. The +1 on y drops the shadow one pixel below the
            // surface.
            int a = Math.round(70.0F / i);
            // Shifting a into the top byte gives black at that alpha. a is never above 70, so it
            // always fits the byte.
            plate(g, x - i, y - i + 1, w + i * 2, h + i * 2, a << 24);
        }
    }

    /**
     * The instrument face: a dark tinted glass plate with a top lip, a dark keyline and cut corner-ticks
     * in the control tint. It has to lift the lettering clear of a noisy world without hiding it.
     */
    public static void hud(GuiGraphics g, int x, int y, int w, int h, int tint, float opacity) {
        // A face this faint is skipped entirely, including the Batch call.
        if (opacity <= 0.01F) {
            return;
        }
        Batch.draw(g, () -> {
            plate(g, x, y, w, h, Ink.alpha(0xFF0A1017, 0.86F * opacity));
            keyline(g, x, y, w, h, Ink.alpha(0xFF04070A, 0.90F * opacity));
            g.m_280509_(x + 2, y + 1, x + w - 2, y + 2, Ink.alpha(0xFFFFFFFF, 0.11F * opacity));
            int tick = Ink.alpha(tint, 0.85F * opacity);
            // The ticks are L shapes with 4px arms, placed in the top-left and bottom-right
            // corners.
            g.m_280509_(x + 1, y + 1, x + 5, y + 2, tick);
            g.m_280509_(x + 1, y + 1, x + 2, y + 5, tick);
            g.m_280509_(x + w - 5, y + h - 2, x + w - 1, y + h - 1, tick);
            g.m_280509_(x + w - 2, y + h - 5, x + w - 1, y + h - 1, tick);
        });
    }

    /**
     * A pixel-art gem with a dark outline. Faceted, not glossy: the upper-left facets are lit, the
     * lower-right ones shaded, with a single white glint.
     */
    public static void gem(GuiGraphics g, int x, int y, int tint) {
        // The tint's alpha is replaced with fully opaque so the gem never draws see-through.
        int base = 0xFF000000 | (tint & 0x00FFFFFF);
        int lit = Ink.lighten(base, 0.35F);
        int dark = Ink.darken(base, 0.35F);
        // These are half-widths for the gem's 7 rows. Row 3 is the widest at 7px.
        final int[] half = { 0, 1, 2, 3, 2, 1, 0 };
        // The outline pass adds one pixel above and one below the gem, and makes every row 1px
        // wider on each side than the fill. The fill pass then covers its interior.
        for (int r = -1; r <= 7; r++) {
            int h = (r < 0 || r > 6) ? 0 : half[r] + 1;
            if (r < 0 || r > 6) {
                g.m_280509_(x + 3, y + r, x + 4, y + r + 1, 0xFF04070A);
            } else {
                g.m_280509_(x + 3 - h, y + r, x + 4 + h, y + r + 1, 0xFF04070A);
            }
        }
        for (int r = 0; r < 7; r++) {
            int h = half[r];
            for (int c = -h; c <= h; c++) {
                // Upper rows are lit on their left half. The middle row is base on its left half
                // and dark on its right. The rest of the upper rows are base, and everything below
                // the middle is dark.
                int colour = (r < 3 && c <= 0) ? lit : ((r <= 3 && (r != 3 || c <= 0)) ? base : dark);
                g.m_280509_(x + 3 + c, y + r, x + 4 + c, y + r + 1, colour);
            }
        }
        g.m_280509_(x + 2, y + 2, x + 3, y + 3, 0xCCFFFFFF);
    }

    /** A rule: a dark line over a faint light one, so it reads as a groove. */
    public static void rule(GuiGraphics g, int x, int y, int w) {
        g.m_280509_(x, y, x + w, y + 1, 0x59000000);
        g.m_280509_(x, y + 1, x + w, y + 2, 0x1AFFFFFF);
    }

    /** A tracked heading with a rule running off into the gutter. */
    public static void section(GuiGraphics g, Font font, Component text, int x, int y, int w, int tint) {
        // Math.min(w, w - 12) is w - 12, which caps the heading at 12px short of the width so
        // there is room for the gap and the rule.
        int used = Layout.tracked(g, font, text, x, y, Math.min(w, w - 12), tint, 1);
        // An 8px gap is left after the text. The rule is drawn only if some width remains.
        int from = x + used + 8;
        if (from < x + w) {
            rule(g, from, y + 3, x + w - from);
        }
    }

    /** A small tagged chip: a fact with its source attached. Returns its width. */
    public static int chip(GuiGraphics g, Font font, Component text, int x, int y, int tint) {
        // Text width is capped at 120, plus 5px of padding each side. chipRight uses the same
        // formula, so its right edge lands exactly on the anchor.
        int w = Layout.widthOf(font, text, 120) + 10;
        plate(g, x, y, w, 12, Ink.deep(tint));
        keyline(g, x, y, w, 12, Ink.alpha(tint, 0.45F));
        Layout.drawLeft(g, font, text, x + 5, y + 2, w - 10, Ink.solid(tint));
        return w;
    }

    /**
     * A chip anchored at its RIGHT edge: width is unknowable until the text measures, so it's measured
     * then placed, which a left-anchored {@link #chip} can't do from a right-flowing caller. Returns its
     * width.
     */
    public static int chipRight(GuiGraphics g, Font font, Component text, int right, int y, int tint) {
        int w = Layout.widthOf(font, text, 120) + 10;
        chip(g, font, text, right - w, y, tint);
        return w;
    }

    /**
     * A meter: a recessed capacity tray filled with a glowing bar. Well-shadowed dark ground, a fill
     * that glows but never clips through the tray, and its leading edge brightened so progress reads as
     * the instrument's output rather than decoration.
     *
     * @param fraction filled portion, 0 to 1.
     * @param tint the control tint the fill is drawn in.
     */
    public static void meter(GuiGraphics g, int x, int y, int w, int h, float fraction, int tint) {
        if (w <= 0 || h <= 0) {
            return;
        }
        // The fraction is clamped so the fill stays inside the tray's w-2 interior. For w=52 and
        // fraction 0.5, the fill is 25px.
        float k = Mth.m_14036_(fraction, 0.0F, 1.0F);
        int fill = Math.round((w - 2) * k);
        Batch.draw(g, () -> {
            g.m_280509_(x, y, x + w, y + h, 0xFF04070A);
            if (w > 2 && h > 2) {
                g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF1A2431);
            }
            g.m_280509_(x, y, x + w, y + 1, 0x66000000);
            g.m_280509_(x, y + h - 1, x + w, y + h, 0x1FFFFFFF);
            // This return leaves only the lambda, so the empty tray is still drawn.
            if (fill <= 0) {
                return;
            }
            g.m_280024_(x + 1, y + 1, x + 1 + fill, y + h - 1, Ink.glow(tint), Ink.solid(tint));
            // The brightened column is the last column of the fill.
            g.m_280509_(x + fill, y + 1, x + 1 + fill, y + h - 1, Ink.lighten(Ink.solid(tint), 0.55F));
        });
    }

    /**
     * The hologram sheen: a beam of light sweeping a surface over and over. The sweep position is the
     * fractional part of {@link Ink#time}, so it crosses the rect and starts again from the left.
     *
     * Drawn as diagonal columns so it slants with the light, and bounded by a scissor so nothing bleeds
     * past the rect it belongs to.
     */
    public static void sheen(GuiGraphics g, int x, int y, int w, int h, int tint, float strength) {
        if (strength <= 0.01F) {
            return;
        }
        // The time is scaled by 0.18 before the fractional part is taken, so one sweep lasts about
        // 5.6 units of Ink.time.
        float t = Mth.m_14187_(Ink.time() * 0.18F);
        // The head travels from x-h to x+w+h, so the whole slanted band enters and leaves the rect
        // before it wraps.
        int head = x - h + Math.round((w + h * 2) * t);
        // This scissor is closed below. Any return added between the two would leave the clip
        // active.
        g.m_280588_(x, y, x + w, y + h);
        for (int i = 0; i < h; i++) {
            int sx = head + i;
            g.m_280509_(sx, y + i, sx + 3, y + i + 1, Ink.alpha(Ink.glow(tint), 0.16F * strength));
            g.m_280509_(sx + 3, y + i, sx + 9, y + i + 1, Ink.alpha(Ink.glow(tint), 0.07F * strength));
        }
        g.m_280618_();
    }

    private static final ResourceLocation GLOW = VelvaRix.id("textures/gui/glow.png");

    /**
     * The one thing a rectangle can't fake: light spilling out of something and going dark around the
     * edges. One stretched radial texture, tinted, so the falloff is a real gradient rather than stacked
     * bands the eye can count.
     */
    public static void softGlow(GuiGraphics g, int cx, int cy, int rx, int ry, int tint, float alpha) {
        if (alpha <= 0.004F || rx <= 0 || ry <= 0) {
            return;
        }
        // Pending fills are flushed first, so the blend state and shader colour apply only to the
        // glow texture. The colour is reset afterwards so later draws are not tinted.
        g.m_280262_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Only the tint's RGB is used. Opacity comes from alpha instead, clamped to 0 to 1.
        RenderSystem.setShaderColor((tint >> 16 & 255) / 255.0F, (tint >> 8 & 255) / 255.0F,
                (tint & 255) / 255.0F, Mth.m_14036_(alpha, 0.0F, 1.0F));
        g.m_280411_(GLOW, cx - rx, cy - ry, rx * 2, ry * 2, 0.0F, 0.0F, 128, 128, 128, 128);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
    }

    /**
     * A vignette that darkens the live world toward the edge so the eye is pulled to the centre. Four
     * edge bands fading out toward the centre, each a stack of translucent strips so the falloff is
     * smooth instead of stepped. The bands run at most 48px deep.
     *
     * @param strength 0 none to 1 firm.
     */
    public static void vignette(GuiGraphics g, int x, int y, int w, int h, float strength) {
        // Reach is half the smaller side, capped at 48. Opposite bands can meet but never overlap.
        int reach = Math.min(Math.min(w, h) / 2, 48);
        for (int i = 0; i < reach; i++) {
            // quadratic falloff: dark at the very edge, fading out before the middle
            int a = Math.round(120.0F * strength * (1.0F - i / (float) reach) * (1.0F - i / (float) reach));
            if (a <= 0) {
                continue;
            }
            int c = a << 24;
            g.m_280509_(x + i, y, x + i + 1, y + h, c); // left
            g.m_280509_(x + w - i - 1, y, x + w - i, y + h, c); // right
            g.m_280509_(x, y + i, x + w, y + i + 1, c); // top
            g.m_280509_(x, y + h - i - 1, x + w, y + h - i, c); // bottom
        }
    }

    /**
     * The focus ring: a crisp keyline just outside the control's bounds plus a faint outer ring in the
     * tint, so it reads as the control's edge being lit rather than a box dropped beside it.
     */
    public static void focus(GuiGraphics g, int x, int y, int w, int h, int tint) {
        // Two rings are drawn, 1px and 2px outside the bounds. The inner one is much stronger.
        keyline(g, x - 1, y - 1, w + 2, h + 2, Ink.alpha(tint, 0.85F));
        keyline(g, x - 2, y - 2, w + 4, h + 4, Ink.alpha(tint, 0.20F));
    }

    /**
     * A full-screen scrim: a nearly opaque dark fill with a faint tinted wash at the top and a heavier
     * one at the bottom.
     */
    public static void scrim(GuiGraphics g, int w, int h, int tint) {
        g.m_280509_(0, 0, w, h, 0xF2050810);
        // The tinted washes each cover half the height: the top one fades downward and the bottom
        // one rises toward the lower edge.
        g.m_280024_(0, 0, w, h / 2, Ink.alpha(tint, 0.14F), 0x00000000);
        g.m_280024_(0, h / 2, w, h, 0x00000000, Ink.alpha(tint, 0.18F));
    }

    /** An inventory slot, drawn as a SLOT rather than a card: recessed well, faint tint when filled. */
    public static void slot(GuiGraphics g, int x, int y) {
        Batch.draw(g, () -> {
            // The dark border is 18x18, one pixel outside the 16x16 face.
            g.m_280509_(x - 1, y - 1, x + 17, y + 17, 0xFF04070A);
            g.m_280509_(x, y, x + 16, y + 16, 0xFF0A1017);
            g.m_280509_(x, y, x + 16, y + 1, 0x59000000);
            g.m_280509_(x, y, x + 1, y + 16, 0x3D000000);
            g.m_280509_(x, y + 15, x + 16, y + 16, 0x1FFFFFFF);
            g.m_280509_(x + 15, y, x + 16, y + 16, 0x12FFFFFF);
        });
    }

    /**
     * The tinted variant draws a plain slot, then lays the wash and a tinted keyline over its
     * border.
     */
    public static void slot(GuiGraphics g, int x, int y, int tint) {
        slot(g, x, y);
        g.m_280509_(x, y, x + 16, y + 16, Ink.alpha(tint, 0.16F));
        keyline(g, x - 1, y - 1, 18, 18, Ink.alpha(tint, 0.7F));
    }

    /** Centred empty state: dim, wrapped, never a lonely top-left line. */
    public static void empty(GuiGraphics g, Font font, Component text, int x, int y, int w, int h) {
        // The text width leaves an 8px margin each side and is capped at 220.
        int inner = Math.min(w - 16, 220);
        int left = x + (w - inner) / 2;
        int top = y + h / 2;
        // Text starts one line height above the vertical centre, so short text sits about centred.
        Layout.drawWrapped(g, font, text, left, top - font.f_92710_, inner, 3, 0xFF6C7F91);
    }
}
