package com.velvarix.client.ocean;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * The little ship in the scene's pixel art: a hull with a deck cabin, gold trim and
 * portholes, one mast with a yard, two sails bellying with time, rigging lines and a
 * waving pennant — banked by the roll and darkened by the scene's falling light.
 */
public final class Ship {
    private static final int HULL = 0xFF6B4526, HULL_DARK = 0xFF4A2E19, DECK = 0xFF9C6B3E,
            GOLD = 0xFFC9A24A, MAST = 0xFF7A5230, SAIL = 0xFFF4EAD3, SAIL_SHADE = 0xFFD9C8A6,
            FLAG = 0xFFD8452F;

    private Ship() {}

    /**
     * Draws the ship at {@code (x, y)} with its waterline at local {@code y=0}, rotated by
     * {@code roll}, scaled by the length {@code l} and faded by {@code opacity}.
     */
    public static void render(GuiGraphics gfx, float x, float y, float l, float roll, float time,
                              Sky.Palette p, float opacity) {
        // Ranges from 0 at full light to 0.55 in total darkness. That is stronger than the
        // bobber's 0.45.
        float dark = (1f - p.light) * 0.55f; // falling light darkens the timbers with the world
        PoseStack ps = gfx.m_280168_();
        // The pose is pushed here and popped at the end of render. Every early return would need
        // the same pop.
        ps.m_85836_();
        ps.m_252880_(x, y, 0f);
        // The pose is translated first and then rotated, so the roll pivots about the waterline
        // point (x, y).
        ps.m_252781_(Axis.f_252403_.m_252977_(roll));
        // All shapes below are in local units scaled by l, with negative y above the water.
        Matrix4f m = ps.m_85850_().m_252922_();

        // contact shadow under the hull
        RenderUtil.ellipse(m, 0f, l * 0.07f, l * 0.42f, l * 0.05f,
                shade(RenderUtil.withAlpha(HULL_DARK, 0.35f * opacity), p, dark));

        // two rigging lines from the masthead down to the hull
        int rig = shade(RenderUtil.withAlpha(0xFF2C2016, opacity), p, dark);
        RenderUtil.line(m, 0f, -l * 0.86f, l * 0.54f, -l * 0.11f, l * 0.006f, rig);
        RenderUtil.line(m, 0f, -l * 0.86f, -l * 0.48f, -l * 0.13f, l * 0.006f, rig);

        // mast, yard, sails and pennant, drawn before the hull so it covers their feet
        RenderUtil.rect(m, -l * 0.016f, -l * 0.88f, l * 0.032f, l * 0.78f, shade(RenderUtil.withAlpha(MAST, opacity), p, dark));
        RenderUtil.rect(m, -l * 0.05f, -l * 0.66f, l * 0.1f, l * 0.045f, shade(RenderUtil.withAlpha(DECK, opacity), p, dark));
        // The sails and the pennant come before the hull, because painter's order lets the hull
        // cover their bases.
        sails(m, l, time, p, dark, opacity);
        flag(m, l, time, p, dark, opacity);

        hull(m, l, p, dark, opacity);
        ps.m_85849_();
    }

    /** Two sails bellying with time: the large one forward of the mast and a smaller one
     *  aft of it, shaded the other way. */
    private static void sails(Matrix4f m, float l, float time, Sky.Palette p, float dark, float opacity) {
        // The belly swings between 0.035·l and 0.075·l as time advances.
        float belly = l * (0.055f + 0.02f * Mth.m_14031_(time * 1.3f));
        int white = shade(RenderUtil.withAlpha(SAIL, opacity), p, dark);
        int shade = shade(RenderUtil.withAlpha(SAIL_SHADE, opacity), p, dark);
        int steps = 12;
        float along = l * 0.44f;
        // The strip's previous edge starts at the mast, matching the t = 0 values of the loop
        // below.
        float px = 0, ptop = -l * 0.80f, pbot = -l * 0.16f;
        for (int i = 1; i <= steps; i++) {
            float t = (float) i / steps;
            // sin(πt) is 0 at the mast and at the far edge, and largest mid-sail, so the billow
            // tapers at both ends.
            float bulge = Mth.m_14031_(t * 3.1415927f) * belly;
            float x = along * t + bulge;
            float top = -l * 0.80f + l * 0.06f * t, bot = -l * 0.16f + l * 0.03f * t - bulge * 0.25f;
            // The colour peaks near white mid-sail, at 0.9 of the way from shade, and is fully
            // shade at the ends.
            int c = RenderUtil.lerpColor(shade, white, Mth.m_14031_(t * 3.1415927f) * 0.9f);
            RenderUtil.quad(m, px, pbot, x, bot, x, top, px, ptop, c);
            px = x; ptop = top; pbot = bot;
        }
        // the smaller sail aft of the mast, fading toward its shaded edge
        float gA = 0, gTop = -l * 0.62f, gBot = -l * 0.16f, gAlong = l * 0.30f;
        for (int i = 1; i <= steps; i++) {
            float t = (float) i / steps;
            float bulge = Mth.m_14031_(t * 3.1415927f) * belly * 0.6f;
            // The aft sail grows toward −x, mirroring the fore sail with 0.6 of its belly.
            float x = -gAlong * t - bulge;
            float top = -l * 0.62f + l * 0.16f * t, bot = -l * 0.16f - l * 0.01f * t + bulge * 0.2f;
            int c = RenderUtil.lerpColor(white, shade, t * 0.8f);
            RenderUtil.quad(m, gA, gBot, x, bot, x, top, gA, gTop, c);
            gA = x; gTop = top; gBot = bot;
        }
    }

    /** A pennant waving from the masthead, with a ball on the mast top. */
    private static void flag(Matrix4f m, float l, float time, Sky.Palette p, float dark, float opacity) {
        int flag = shade(RenderUtil.withAlpha(FLAG, opacity), p, dark);
        float px = 0, py = -l * 0.88f;
        for (int i = 1; i <= 6; i++) {
            float t = i / 6f;
            float x = l * 0.20f * t;
            // The wave phase falls along the pennant and its amplitude grows with t, so the hoist
            // stays still while the tip waves most.
            float y = -l * 0.88f + Mth.m_14031_(time * 4f - t * 3.4f) * l * 0.03f * t;
            // The height of each strip narrows toward the tip. The first strip's inner edge uses t
            // − 0.16, slightly wider than the tip side.
            RenderUtil.quad(m, px, py + l * 0.055f * (1f - (t - 0.16f)), x, y + l * 0.055f * (1f - t), x, y, px, py, flag);
            px = x; py = y;
        }
        // This colour gets opacity but no shade, so it stays bright at night.
        RenderUtil.ellipse(m, l * 0.07f, -l * 0.855f, l * 0.028f, l * 0.016f, RenderUtil.withAlpha(0xFFFFF0D8, opacity)); // mast-top ball
    }

    /** Hull, deck cabin, rail and gold trim, keel band and portholes. */
    private static void hull(Matrix4f m, float l, Sky.Palette p, float dark, float opacity) {
        int hull = shade(RenderUtil.withAlpha(HULL, opacity), p, dark);
        int hullDark = shade(RenderUtil.withAlpha(HULL_DARK, opacity), p, dark);
        int deck = shade(RenderUtil.withAlpha(DECK, opacity), p, dark);
        int gold = shade(RenderUtil.withAlpha(GOLD, opacity), p, dark);
        // deck cabin with a gold window
        RenderUtil.rect(m, -l * 0.36f, -l * 0.25f, l * 0.2f, l * 0.14f, deck);
        RenderUtil.rect(m, -l * 0.32f, -l * 0.22f, l * 0.06f, l * 0.05f, gold);
        // the hull itself, with a raised bow and stern
        RenderUtil.quad(m, -l * 0.32f, l * 0.10f, l * 0.36f, l * 0.10f, l * 0.50f, -l * 0.10f, -l * 0.46f, -l * 0.10f, hull);
        RenderUtil.tri(m, l * 0.44f, -l * 0.10f, l * 0.60f, -l * 0.19f, l * 0.50f, -l * 0.02f, hull);         // the bow
        RenderUtil.tri(m, -l * 0.44f, -l * 0.10f, -l * 0.54f, -l * 0.22f, -l * 0.46f, -l * 0.02f, hull);     // the stern
        // deck rail along the top and a gold trim strake below it
        RenderUtil.quad(m, -l * 0.46f, -l * 0.10f, l * 0.50f, -l * 0.10f, l * 0.50f, -l * 0.13f, -l * 0.47f, -l * 0.13f, deck);
        RenderUtil.quad(m, -l * 0.44f, -l * 0.055f, l * 0.46f, -l * 0.055f, l * 0.47f, -l * 0.08f, -l * 0.45f, -l * 0.08f, gold);
        // darker band along the keel, then three gold-rimmed portholes
        RenderUtil.quad(m, -l * 0.32f, l * 0.10f, l * 0.36f, l * 0.10f, l * 0.38f, l * 0.045f, -l * 0.34f, l * 0.045f, hullDark);
        // Portholes sit at −0.18·l, 0 and 0.18·l. Each is a gold disc with a smaller dark disc
        // drawn over it, leaving a rim.
        for (int i = -1; i <= 1; i++) {
            RenderUtil.ellipse(m, l * 0.18f * i, -l * 0.015f, l * 0.022f, l * 0.022f, gold);
            RenderUtil.ellipse(m, l * 0.18f * i, -l * 0.015f, l * 0.014f, l * 0.014f, hullDark);
        }
    }

    /** Pulls a colour toward the palette's deep water tone by {@code dark}. */
    private static int shade(int color, Sky.Palette p, float dark) {
        return RenderUtil.tint(color, p.waterDeep, dark);
    }
}
