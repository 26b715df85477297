package com.velvarix.client.ocean;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Draws procedural sea creatures - fish, pufferfish, jellies, squid, turtles
 * and sharks - from simple GUI-space primitives. Each shape is built from small
 * local parts (tail, fins, body, eye) composed together, with a swim / pulsing /
 * paddling motion driven by an animation time.
 */
public final class FishRenderer {
    private static int    tintColor      = 0xFF000000;
    private static float  tintAmount     = 0f;   // how far colours are washed toward tintColor
    private static float  alpha          = 1f;   // a creature's own fade-in/out

    private FishRenderer() {}

    /**
     * Draw {@code species} centred at (x,y) in GUI space at the given length (px).
     * The whole body is rotated by {@code angle} degrees; {@code flipped} negates
     * that rotation and mirrors the creature horizontally. {@code time} drives the
     * motion; {@code tint} and {@code fade} wash the colours toward a tint colour,
     * and {@code opacity} scales the creature's alpha.
     */
    public static void draw(GuiGraphics graphics, FishSpecies species, float x, float y,
                            float length, float angle, boolean flipped, float time, int tint, float fade, float opacity) {
        // Tint and alpha live in static fields so that c() can read them without passing them
        // through every shape method. draw() must set them before any shape is drawn.
        tintColor = tint;
        // Clamped to 0..1 so that c() never gets a wash or alpha outside that range. A value of 0
        // leaves colours untouched.
        tintAmount = Mth.m_14036_(fade, 0f, 1f);
        alpha = Mth.m_14036_(opacity, 0f, 1f);
        PoseStack pose = graphics.m_280168_();
        // Every push must be matched by the pop at the end of this method. Otherwise the
        // transforms would leak into whatever the GUI draws next.
        pose.m_85836_();
        pose.m_252880_(x, y, 0f);
        // The angle is negated and then mirrored in x. Together these equal mirroring the
        // unflipped, rotated creature, so a flipped fish keeps its visual tilt.
        pose.m_252781_(Axis.f_252403_.m_252977_(flipped ? -angle : angle));
        if (flipped) pose.m_85841_(-1f, 1f, 1f);
        // All shapes are built around (0,0) with +x as the head and -x as the tail. This matrix
        // places them on screen.
        Matrix4f m = pose.m_85850_().m_252922_();
        switch (species.shape) {
            case FISH   -> fish(m, species, length, time);
            case PUFFER -> puffer(m, species, length, time);
            case JELLY  -> jelly(m, species, length, time);
            case SQUID  -> squid(m, species, length, time);
            case TURTLE -> turtle(m, species, length, time);
            case SHARK  -> shark(m, species, length, time);
            // A shape with no branch draws nothing, but the pose and static state are still
            // restored below.
            default     -> { }
        }
        pose.m_85849_();
        // Reset so that a c() call outside draw() gets the colour unwashed and fully opaque.
        alpha = 1f;
        tintAmount = 0f;
    }

    /**
     * Every colour drawn by this class passes through here, so the current tint wash and fade
     * apply to it.
     */
    private static int c(int argb) {
        return RenderUtil.withAlpha(RenderUtil.tint(argb, tintColor, tintAmount), alpha);
    }

    // ===== Fish: swish tail, stripes, fins, eye =====

    private static void fish(Matrix4f m, FishSpecies s, float L, float t) {
        // Parts are drawn back to front. The tail and fins come before the body so the body covers
        // their roots. Moving a call changes what overlaps what.
        float bodyW = L * 0.50f, bodyH = L * s.height;
        float swish = Mth.m_14031_(t * 6f) * 20f;                  // tail swing (deg)
        tail(m, s, -bodyW * 0.90f, 0, L * 0.45f, L * 0.34f, swish);
        // Uses the same 6x rate as the tail, offset by 1 so the fin lags the tail. It is added to
        // the dorsal tip and subtracted at the anal tip, so the two fins lean opposite ways.
        float dorsal = Mth.m_14031_(t * 6f + 1f) * L * 0.03f;
        RenderUtil.tri(m, -bodyW * 0.35f, -bodyH * 0.85f,
                bodyW * 0.20f, -bodyH * 0.80f, -bodyW * 0.15f + dorsal, -bodyH - L * 0.26f, c(s.fin));   // dorsal
        RenderUtil.tri(m, -bodyW * 0.10f, bodyH * 0.70f,
                bodyW * 0.25f, bodyH * 0.60f, bodyW * 0.05f - dorsal, bodyH + L * 0.16f, c(s.fin));     // anal
        RenderUtil.ellipse(m, 0, 0, bodyW, bodyH, c(s.body));                                            // body
        RenderUtil.ellipse(m, -bodyW * 0.05f, bodyH * 0.42f, bodyW * 0.72f, bodyH * 0.40f,
                c(RenderUtil.brighter(s.body, 0.35f)));                                                  // lighter underbelly
        for (int i = 0; i < s.stripes; i++) {                      // accent stripes, hugged to the body outline
            // Stripes start at -0.45 bodyW and step by 0.42. For 3 stripes that gives -0.45, -0.03
            // and 0.39. A fourth stripe would sit at 0.81, near the nose.
            float centre = bodyW * (-0.45f + i * 0.42f);
            // Scaled to 98% of the outline height so that the stripe ends stay inside the body
            // ellipse.
            float edge = RenderUtil.halfHeight(bodyW, bodyH, centre) * 0.98f;
            RenderUtil.quad(m, centre - L * 0.035f, -edge, centre + L * 0.035f, -edge,
                    centre + L * 0.055f, edge, centre - L * 0.015f, edge, c(s.accent));
        }
        float pecFlap = 0.6f + 0.4f * Mth.m_14031_(t * 6f + 2f);  // pectoral flutter
        RenderUtil.ellipse(m, bodyW * 0.12f, bodyH * 0.32f, L * 0.11f, L * 0.07f * pecFlap, c(RenderUtil.withAlpha(s.fin, 0.85f)));
        eye(m, bodyW * 0.60f, -bodyH * 0.30f, L * 0.06f);          // eye, near the mouth/top
        RenderUtil.line(m, bodyW * 0.92f, bodyH * 0.08f, bodyW * 0.78f, bodyH * 0.22f, L * 0.025f,
                c(RenderUtil.darker(s.body, 0.45f)));                                                    // mouth
    }

    // ===== Shark: torso, tail, fins, pointed snout, gill slits =====

    private static void shark(Matrix4f m, FishSpecies s, float L, float t) {
        float bodyW = L * 0.50f, bodyH = L * s.height;
        // The shark swims at half the fish's tail rate with a smaller swing. Its tail is shorter
        // but spreads wider than a fish tail.
        tail(m, s, -bodyW * 0.95f, 0, L * 0.34f, L * 0.42f, Mth.m_14031_(t * 3f) * 14f);   // big lunate tail
        RenderUtil.tri(m, -bodyW * 0.25f, -bodyH * 0.9f, bodyW * 0.10f, -bodyH * 0.85f, -bodyW * 0.05f, -bodyH - L * 0.30f, c(s.fin)); // tall dorsal
        RenderUtil.tri(m, bodyW * 0.05f, bodyH * 0.7f, bodyW * 0.40f, bodyH * 0.5f, bodyW * 0.45f, bodyH + L * 0.16f, c(s.fin));     // pectoral
        RenderUtil.ellipse(m, 0, 0, bodyW, bodyH, c(s.body));                                            // torso
        // The snout tip at 1.12 bodyW reaches past the torso ellipse, which ends at 1.0.
        RenderUtil.tri(m, bodyW * 0.60f, -bodyH * 0.55f, bodyW * 1.12f, bodyH * 0.18f, bodyW * 0.60f, bodyH * 0.6f, c(s.body)); // pointed snout
        RenderUtil.ellipse(m, -bodyW * 0.05f, bodyH * 0.5f, bodyW * 0.80f, bodyH * 0.45f, c(s.accent)); // pale belly
        for (int i = 0; i < 4; i++) {                               // gill slits
            float gx = bodyW * (0.30f + i * 0.09f);
            RenderUtil.line(m, gx, -bodyH * 0.28f, gx - L * 0.01f, bodyH * 0.20f, L * 0.012f, c(RenderUtil.darker(s.body, 0.35f)));
        }
        RenderUtil.line(m, bodyW * 0.98f, bodyH * 0.22f, bodyW * 0.55f, bodyH * 0.42f, L * 0.028f,
                c(RenderUtil.darker(s.body, 0.60f)));                                                    // mouth
        eye(m, bodyW * 0.62f, -bodyH * 0.28f, L * 0.035f);          // small eye
    }

    // ===== Pufferfish: round spiny body that inflates and deflates =====

    private static void puffer(Matrix4f m, FishSpecies s, float L, float t) {
        float breathe = 1f + 0.12f * Mth.m_14031_(t * 2f);         // inflate / deflate
        // The radius swells and shrinks around 0.42 L, with the swell amplitude set by the 0.12
        // factor.
        float r = L * 0.42f * breathe;
        tail(m, s, -r * 0.85f, 0, L * 0.30f, L * 0.24f, Mth.m_14031_(t * 5f) * 16f);
        // 18 spikes, one every 20 degrees.
        int spikes = 18;                                            // spiny surface
        for (int i = 0; i < spikes; i++) {
            float a = (float) (Math.PI * 2 * i / spikes);
            float ca = Mth.m_14089_(a), sa = Mth.m_14031_(a);
            // The spike base sits just inside the body edge, so the body drawn afterwards hides
            // it. The tips grow with breathe, so the spikes stick out further when inflated.
            float inner = r * 0.94f, outer = r * (1.0f + 0.28f * breathe);
            // The base is 0.1 L wide, offset both ways along the tangent (-sa, ca) from the base
            // point.
            RenderUtil.tri(m, ca * inner - sa * L * 0.05f, sa * inner + ca * L * 0.05f,
                    ca * inner + sa * L * 0.05f, sa * inner - ca * L * 0.05f, ca * outer, sa * outer, c(s.accent));
        }
        RenderUtil.ellipse(m, 0, 0, r, r * 0.92f, c(s.body));                       // body
        RenderUtil.ellipse(m, 0, r * 0.40f, r * 0.72f, r * 0.40f, c(RenderUtil.brighter(s.body, 0.40f))); // belly fold
        RenderUtil.ellipse(m, r * 0.35f, -r * 0.20f, L * 0.02f, L * 0.02f, c(s.accent));                   // spots
        RenderUtil.ellipse(m, -r * 0.10f, -r * 0.45f, L * 0.025f, L * 0.02f, c(s.accent));
        eye(m, r * 0.55f, -r * 0.30f, L * 0.075f);
        RenderUtil.line(m, r * 0.90f, r * 0.05f, r * 0.72f, r * 0.20f, L * 0.03f, c(RenderUtil.darker(s.body, 0.5f)));
    }

    // ===== Jellyfish: dome bell, trailing tentacles, faint core =====

    private static void jelly(Matrix4f m, FishSpecies s, float L, float t) {
        float pulse = Mth.m_14031_(t * 1.8f);                       // bell contraction cycle
        float bellW = L * 0.45f * (1.0f + 0.08f * pulse);
        float bellH = L * s.height * (1.0f - 0.12f * pulse);
        for (int i = 0; i < 7; i++) {                               // trailing tentacles
            // Seven roots from -0.80 to 0.82 of bellW, spaced 0.27 apart.
            float bx = bellW * (-0.80f + i * 0.27f);
            float px = bx, py = bellH * 0.2f;
            for (int seg = 1; seg <= 5; seg++) {
                float f = seg / 5.0f;
                // The wave scales with f, so the root barely moves and the tip swings the most.
                // The i * 0.7 offset keeps neighbouring tentacles out of step.
                float wave = Mth.m_14031_(t * 2.4f + i * 0.7f + f * 3.0f) * L * 0.09f * f;
                float nx = bx + wave, ny = bellH * 0.9f + f * L * 0.62f;
                // The width tapers from full at the root to 40% at the tip, which is 0.0112 L at f
                // = 1.
                RenderUtil.line(m, px, py, nx, ny, L * 0.028f * (1 - f * 0.6f), c(s.fin));
                px = nx; py = ny;
            }
        }
        // The bell is drawn after the tentacles so that it hides their top ends.
        RenderUtil.dome(m, 0, bellH * 0.25f, bellW, bellH, c(s.body));   // bell (dome up, mouth down)
        RenderUtil.dome(m, 0, bellH * 0.10f, bellW * 0.60f, bellH * 0.62f, c(RenderUtil.brighter(s.body, 0.45f))); // core
        RenderUtil.rect(m, -bellW, bellH * 0.20f, bellW * 2f, L * 0.03f, c(RenderUtil.withAlpha(s.accent, 0.40f)));
    }

    // ===== Squid: mantle, fin, trailing arms, two eyes =====

    private static void squid(Matrix4f m, FishSpecies s, float L, float t) {
        float mantleW = L * 0.40f, mantleH = L * s.height;
        for (int i = 0; i < 6; i++) {                               // trailing arms
            // Six arms at -0.70, -0.42, ... up to 0.70 of mantleH.
            float ay = mantleH * (-0.70f + i * 0.28f);
            float px = -mantleW * 0.80f, py = ay;
            for (int seg = 1; seg <= 4; seg++) {
                float f = seg / 4.0f;
                // Each segment steps back by 0.16 L. Four segments put the arm tip 0.64 L behind
                // its start.
                float nx = px - L * 0.16f, ny = ay + Mth.m_14031_(t * 3f + i * 0.9f + f * 2.6f) * L * 0.10f * f;
                RenderUtil.line(m, px, py, nx, ny, L * 0.05f * (1 - f * 0.7f), c(s.fin));
                px = nx; py = ny;
            }
        }
        RenderUtil.tri(m, mantleW * 0.55f, -mantleH * 0.9f, mantleW * 0.55f, mantleH * 0.9f, mantleW * 1.3f, 0, c(s.fin)); // fins
        RenderUtil.ellipse(m, 0, 0, mantleW, mantleH, c(s.body));   // mantle
        RenderUtil.ellipse(m, mantleW * 0.55f, 0, mantleW * 0.45f, mantleH * 0.8f, c(RenderUtil.brighter(s.body, 0.2f))); // head
        eye(m, mantleW * 0.70f, -mantleH * 0.30f, L * 0.08f);
        eye(m, mantleW * 0.68f,  mantleH * 0.35f, L * 0.05f);
    }

    // ===== Sea turtle: domed shell, head, two paddling flippers, tail =====

    private static void turtle(Matrix4f m, FishSpecies s, float L, float t) {
        float shellW = L * 0.42f, shellH = L * s.height;
        float paddle = Mth.m_14031_(t * 2.6f) * 18f;
        // The rear and front flippers take opposite angles, so they paddle out of phase.
        flipper(m, s, -shellW * 0.35f, shellH * 0.35f, L * 0.36f, -paddle);  // rear flipper
        flipper(m, s,  shellW * 0.40f, shellH * 0.30f, L * 0.42f,  paddle);  // front flipper
        RenderUtil.tri(m, -shellW * 0.95f, -shellH * 0.2f, -shellW * 0.95f, shellH * 0.2f, -shellW * 1.35f, 0, c(s.accent));   // tail
        RenderUtil.ellipse(m, shellW * 0.90f, -shellH * 0.1f, L * 0.11f, L * 0.09f, c(s.fin));  // head
        RenderUtil.ellipse(m, 0, 0, shellW, shellH, c(s.body));     // flat body beneath
        RenderUtil.dome(m, 0, shellH * 0.15f, shellW * 0.98f, shellH * 1.05f, c(RenderUtil.darker(s.body, 0.20f)));  // shell
        for (int i = -1; i <= 1; i++) {                             // shell scute ridges
            RenderUtil.ellipse(m, shellW * 0.42f * i, -shellH * 0.35f, L * 0.06f, L * 0.05f, c(s.accent));
        }
        eye(m, shellW * 0.98f, -shellH * 0.20f, L * 0.032f);
    }

    /** A flipper: a thick stroke from the shoulder, rocking with the stroke angle {@code angleDeg}. */
    private static void flipper(Matrix4f m, FishSpecies s, float ox, float oy, float L, float angleDeg) {
        // Degrees times pi/180 gives radians.
        float a = angleDeg * 0.017453292f;
        float tx = ox + Mth.m_14089_(a) * L * 0.5f, ty = oy + Mth.m_14031_(a + 1.2f) * L * 0.4f + L * 0.25f;
        RenderUtil.line(m, ox, oy, tx, ty, L * 0.34f, c(s.fin));
    }

    // ===== shared primitives =====

    /** Two-lobed tail: triangle lobes fanned from the tail base, swinging by {@code swingDeg}. */
    private static void tail(Matrix4f m, FishSpecies s, float baseX, float baseY, float length, float spread, float swingDeg) {
        float a = swingDeg * 0.017453292f;
        // tail points rearward (-x) then swings about the base
        float ca = Mth.m_14089_(a), sa = Mth.m_14031_(a);
        // With a zero swing the tip sits exactly length behind the base. A positive swing turns it
        // about the base.
        float tipX = baseX - length * ca, tipY = baseY - length * sa;
        // The notch lies 20% of length back toward the base from the tip, which gives the forked
        // outline.
        float notchX = tipX + length * 0.2f * ca, notchY = tipY + length * 0.2f * sa;   // notch just inside the tip
        // The two lobe tips sit half the spread either side of the tail axis, perpendicular to it.
        RenderUtil.tri(m, baseX, baseY, tipX + sa * spread * 0.5f, tipY - ca * spread * 0.5f, notchX, notchY, c(s.fin));
        RenderUtil.tri(m, baseX, baseY, tipX - sa * spread * 0.5f, tipY + ca * spread * 0.5f, notchX, notchY, c(s.fin));
    }

    /** A googly eye: white disc, dark pupil. */
    private static void eye(Matrix4f m, float x, float y, float r) {
        RenderUtil.ellipse(m, x, y, r, r, c(0xFFFFFFFF));
        // The pupil is shifted toward +x so the eye looks toward the head.
        RenderUtil.ellipse(m, x + r * 0.25f, y, r * 0.52f, r * 0.52f, c(0xFF14181F));
        RenderUtil.ellipse(m, x + r * 0.45f, y - r * 0.25f, r * 0.20f, r * 0.20f, c(0xFFFFFFFF)); // glint
    }
}
