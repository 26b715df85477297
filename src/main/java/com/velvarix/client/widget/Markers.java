package com.velvarix.client.widget;

import com.mojang.math.Axis;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Map markers: a pin, a teardrop, a disc and the course arrow. All rasterised
 * row by row, so they keep identical proportions at every GUI scale.
 */
@OnlyIn(Dist.CLIENT)
public final class Markers {

    private Markers() {}

    /**
     * Shared dark rim used by the pin, the shaded pin body and the arrow's outline pass.
     */
    private static final int OUTLINE = 0xE604070A;

    /** Navigation mark colours: arrow body and bright variant. */
    public static final int COURSE = 0xFFF2C75C;
    public static final int COURSE_BRIGHT = 0xFFFFE39B;

    /** Drop-point colour. */
    public static final int DROP = 0xFFF29A4A;

    /**
     * Map pin: {@code O} outline, {@code C} body, {@code D} body shaded,
     * {@code S} shadow (drawn in translucent black so it darkens whatever is
     * underneath), {@code .} nothing.
     */
    private static final String[] PIN = {
            "..OOOOO..",
            ".OCCCCCO.",
            "OCCOOOCCO",
            "OCO...OCO",
            "OCCOOOCCO",
            ".OCCCCCO.",
            "..OCCCO..",
            "...OCO...",
            "...ODO...",
            "....O....",
            "...SSS..."};
    /**
     * Must match the PIN art: 9 columns per row and 11 rows.
     */
    public static final int PIN_W = 9;
    public static final int PIN_H = 11;

    /** Draw the pin anchored at {@code (x, y)} in whatever scale is current. */
    public static void pin(GuiGraphics g, float x, float y, float size, int body) {
        int px = Math.round(x), py = Math.round(y);
        int dark = Ink.mix(body, OUTLINE, 0.45f);
        // Centres the pin horizontally and puts its last row, the shadow, on the anchor row.
        int left = px - PIN_W / 2, top = py - (PIN_H - 1);
        for (int row = 0; row < PIN.length; row++) {
            String line = PIN[row];
            for (int col = 0; col < line.length(); col++) {
                int c = switch (line.charAt(col)) {
                    case 'O' -> OUTLINE;
                    case 'C' -> body;
                    case 'D' -> dark;
                    // Translucent black, so the shadow darkens what lies beneath instead of
                    // covering it.
                    case 'S' -> 0x50000000;
                    default -> 0;
                };
                // Zero marks an empty cell and is skipped, so no colour with all bits clear can be
                // drawn here.
                if (c != 0) {
                    g.m_280509_(left + col, top + row, left + col + 1, top + row + 1, c);
                }
            }
        }
    }

    /** Tapered teardrop: round top, point at the bottom ({@code tip} y is the point). */
    private static void drop(GuiGraphics g, float r, float tip, int colour) {
        // Above the tangent row the half-width follows the circle; below it a
        // straight taper runs down to the tip.
        float cy = r * r / tip;               // tangent row where circle meets taper
        float tx = (float) Math.sqrt(Math.max(0f, r * r - cy * cy));
        int top = Math.round(-r), bottom = Math.round(tip);
        for (int yy = top; yy < bottom; yy++) {
            float y = yy + 0.5f;
            float half = y <= cy
                    ? (float) Math.sqrt(Math.max(0f, r * r - y * y))
                    : tx * (tip - y) / (tip - cy);
            int h = Math.round(half);
            if (h > 0) {
                g.m_280509_(-h, yy, h, yy + 1, colour);
            }
        }
    }

    /** A filled disc of radius {@code r}. */
    private static void disc(GuiGraphics g, float r, int colour) {
        int top = Math.round(-r), bottom = Math.round(r);
        for (int yy = top; yy < bottom; yy++) {
            float y = yy + 0.5f;
            // Sampling at the row centre (yy + 0.5) keeps the disc symmetric top to bottom.
            int h = Math.round((float) Math.sqrt(Math.max(0f, r * r - y * y)));
            if (h > 0) {
                g.m_280509_(-h, yy, h, yy + 1, colour);
            }
        }
    }

    /**
     * Navigation arrow: swept wings and a notched tail, drawn on a dark
     * outline. Points up; turned by {@code angle} (radians).
     */
    public static void arrow(GuiGraphics g, float x, float y, float angle, float size, int colour) {
        // The push here must pair with the pop at the end so the rotation and half scale do not
        // leak into later drawing.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252961_(angle));
        // Geometry is built at double size and halved, so with size 4 the length is 8 and the
        // visible arrow about 4 pixels.
        g.m_280168_().m_85841_(0.5f, 0.5f, 1f);
        float length = size * 2f;
        // The outline is the same wedge 3 units longer, drawn first so the body covers all but a
        // rim.
        wedge(g, length + 3f, OUTLINE);
        wedge(g, length, colour);
        g.m_280168_().m_85849_();
    }

    private static void wedge(GuiGraphics g, float length, int colour) {
        float tip = -length * 0.55f;          // point this far above the centre
        float base = length * 0.45f;          // tail end
        float notch = length * 0.12f;         // where the wings meet the tail
        float wing = length * 0.42f;
        int top = Math.round(tip), bottom = Math.round(base);
        for (int yy = top; yy < bottom; yy++) {
            float y = yy + 0.5f;
            // The outer half-width grows linearly from 0 at the point to wing at the tail end.
            float outer = wing * (y - tip) / (base - tip);
            if (outer <= 0f) {
                continue;                      // above the point
            }
            if (y <= notch) {
                int h = Math.round(outer);
                if (h > 0) {
                    g.m_280509_(-h, yy, h, yy + 1, colour); // wings
                }
            } else {
                // Below the notch row an inner edge grows from 0 to wing, cutting a V into the
                // tail between two spans.
                float inner = wing * (y - notch) / (base - notch);
                int o = Math.round(outer), i = Math.round(inner);
                // Once the inner edge catches the outer one, the row is left empty.
                if (o > i) {
                    g.m_280509_(-o, yy, -i, yy + 1, colour); // the notch in the tail
                    g.m_280509_(i, yy, o, yy + 1, colour);
                }
            }
        }
    }
}
