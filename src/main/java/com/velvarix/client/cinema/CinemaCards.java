/*
 * Draws the film's screen-space overlays: interstitial cards picked by a script card's kind, a
 * loading line, a deep-water wash with shafts, a lantern and motes, lens flares projected from
 * world points, drops on the lens and a segmented progress ring. Most of them build coloured
 * triangles through begin, fill them with quad, rect or disc, and hand them to end, which sets the
 * blend for that batch and then puts the default blend back. Each method finishes a batch with end
 * before it starts the next one. Timing comes in as seconds: local is the time into a card or
 * effect, span is its length, and a free-running clock drives sways and pulses. Fixed-seed tables
 * of motes and drops keep the particle layout the same on every frame.
 */
package com.velvarix.client.cinema;

import com.velvarix.client.widget.Marked;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Interstitial cards and screen effects for the film: the studio and title cards, the story
 * chapters, lens flares, the abyss wash, lens rain, and the loading mark and progress ring.
 */
@OnlyIn(Dist.CLIENT)
final class CinemaCards {

    /**
     * Plate for the studio card. studio draws its whole 512 by 147 region and sets the height to
     * width times 147/512, so the aspect holds.
     */
    private static final ResourceLocation LOGO = new ResourceLocation("velvarix", "textures/gui/logo.png");
    /**
     * Passed into the style of every spaced, upper-cased label here: the loading word, the
     * presents line, text cards and taglines.
     */
    private static final ResourceLocation SMALLCAPS = new ResourceLocation("velvarix", "smallcaps");

    // Dust motes / suspended glimmer, and rain drops, with fixed seeds so the screen is stable.
    private static final float[][] MOTE = new float[110][5]; // x,y,speed,phase,size
    /**
     * Rows are filled by the same generator right after MOTE, so changing the size of MOTE shifts
     * every drop's values.
     */
    private static final float[][] DROP = new float[70][5];  // x,y,size,speed,phase
    static {
        // A single fixed seed fills both tables in order, so the layout only changes if the seed,
        // the table sizes or the order of draws changes.
        Random r = new Random(1514L);
        // Speed lands between 0.012 and 0.042 screen heights per unit of now, and the phase covers
        // about one full turn (6.28). The last field is only compared against thresholds later,
        // for size and colour.
        for (float[] m : MOTE) { m[0] = r.nextFloat(); m[1] = r.nextFloat(); m[2] = 0.012f + r.nextFloat() * 0.03f; m[3] = r.nextFloat() * 6.28f; m[4] = r.nextFloat(); }
        // Size is 0.6 plus 2.6 times the product of two draws, so small drops are far more common.
        // About three in ten draws give a speed of 0.02 to 0.07, and the rest stay at 0 and never
        // move. The speed value is only drawn for moving drops, so the number of draws per drop
        // varies.
        for (float[] d : DROP) { d[0] = r.nextFloat(); d[1] = r.nextFloat(); d[2] = 0.6f + r.nextFloat() * r.nextFloat() * 2.6f; d[3] = (r.nextFloat() < 0.3f ? 0.02f + r.nextFloat() * 0.05f : 0.0f); d[4] = r.nextFloat(); }
    }

    /** Block-letter glyphs for the cyrillic title: one string per row, '#' marks a filled cell. */
    private static final Map<Character, String[]> GLYPHS = new HashMap<>();
    static {
        glyph('С', ".###.", "#...#", "#....", "#....", "#....", "#...#", ".###.");
        glyph('Е', "#####", "#....", "#....", "####.", "#....", "#....", "#####");
        glyph('Р', "####.", "#...#", "#...#", "####.", "#....", "#....", "#....");
        // Д, Ц and Щ are six columns wide and eight rows tall. title reads a glyph's width from
        // its first row, so every row of a glyph must have the same length.
        glyph('Д', ".####.", ".#..#.", ".#..#.", ".#..#.", ".#..#.", ".#..#.", "######", "#....#");
        glyph('Ц', "#...#.", "#...#.", "#...#.", "#...#.", "#...#.", "#...#.", "######", ".....#");
        glyph('П', "#####", "#...#", "#...#", "#...#", "#...#", "#...#", "#...#");
        glyph('И', "#...#", "#...#", "#..##", "#.#.#", "##..#", "#...#", "#...#");
        glyph('Л', "..###", ".#..#", ".#..#", ".#..#", ".#..#", ".#..#", "#...#");
        glyph('В', "####.", "#...#", "#...#", "####.", "#...#", "#...#", "####.");
        glyph('А', ".###.", "#...#", "#...#", "#####", "#...#", "#...#", "#...#");
        glyph('О', ".###.", "#...#", "#...#", "#...#", "#...#", "#...#", ".###.");
        glyph('Г', "#####", "#....", "#....", "#....", "#....", "#....", "#....");
        glyph('Т', "#####", "..#..", "..#..", "..#..", "..#..", "..#..", "..#..");
        glyph('Н', "#...#", "#...#", "#...#", "#####", "#...#", "#...#", "#...#");
        glyph('Ь', "#....", "#....", "#....", "####.", "#...#", "#...#", "####.");
        glyph('Ы', "#....#", "#....#", "#....#", "###..#", "#..#.#", "#..#.#", "###..#");
        glyph('К', "#...#", "#..#.", "#.#..", "##...", "#.#..", "#..#.", "#...#");
        glyph('М', "#...#", "##.##", "#.#.#", "#.#.#", "#...#", "#...#", "#...#");
        glyph('У', "#...#", "#...#", "#...#", ".####", "....#", "#...#", ".###.");
        glyph('Я', ".####", "#...#", "#...#", ".####", "..#.#", ".#..#", "#...#");
        glyph('Ш', "#.#.#", "#.#.#", "#.#.#", "#.#.#", "#.#.#", "#.#.#", "#####");
        glyph('Б', "#####", "#....", "#....", "####.", "#...#", "#...#", "####.");
        glyph('З', ".###.", "#...#", "....#", "..##.", "....#", "#...#", ".###.");
        glyph('Ж', "#.#.#", "#.#.#", ".###.", "..#..", ".###.", "#.#.#", "#.#.#");
        glyph('Х', "#...#", "#...#", ".#.#.", "..#..", ".#.#.", "#...#", "#...#");
        glyph('Ч', "#...#", "#...#", "#...#", ".####", "....#", "....#", "....#");
        glyph('Э', ".###.", "#...#", "....#", ".####", "....#", "#...#", ".###.");
        glyph('Ю', "#..##.", "#.#..#", "#.#..#", "###..#", "#.#..#", "#.#..#", "#..##.");
        glyph('Й', "#.#.#", "#...#", "#..##", "#.#.#", "##..#", "#...#", "#...#");
        glyph('Ф', ".###.", "#.#.#", "#.#.#", "#.#.#", ".###.", "..#..", "..#..");
        glyph('Щ', "#.#.#.", "#.#.#.", "#.#.#.", "#.#.#.", "#.#.#.", "#.#.#.", "######", ".....#");
        glyph('Ё', "#####", "#....", "#....", "####.", "#....", "#....", "#####");
        glyph('Ъ', "##...", ".#...", ".#...", ".###.", ".#..#", ".#..#", ".###.");
    }

    private CinemaCards() { }

    /**
     * A second call for the same character replaces the rows stored earlier.
     */
    private static void glyph(char c, String... rows) { GLYPHS.put(c, rows); }

    // ---------------------------------------------------------------------------
    // Easing
    // ---------------------------------------------------------------------------

    private static float ease(float u) {
        u = Mth.m_14036_(u, 0.0f, 1.0f);
        // For example, u = 0.25 gives 0.0625 * 2.5 = 0.15625 and u = 0.5 gives 0.5. The slope is
        // zero at both ends, so fades start and stop without a jolt.
        return u * u * (3.0f - 2.0f * u); // smoothstep
    }

    /** Fast-in, heavy overshoot settle. */
    private static float back(float u) {
        u = Mth.m_14036_(u, 0.0f, 1.0f);
        float c1 = 1.70158f, c3 = c1 + 1.0f;
        // At u = 0 this is 1 - 2.70158 + 1.70158 = 0, and at u = 1 it is 1. In between it rises
        // past 1, to about 1.099 at u = 0.6, before it comes back, and that produces the
        // overshoot.
        return 1.0f + c3 * (float) Math.pow(u - 1.0f, 3) + c1 * (float) Math.pow(u - 1.0f, 2);
    }

    static int argb(float alpha, int rgb) {
        // Alpha is scaled to 255 and rounded before it goes into the top byte: 0.5 gives
        // Math.round(127.5) = 128, which is 0x80. rgb is masked to 24 bits, so any top byte in it
        // is dropped.
        return Mth.m_14045_(Math.round(alpha * 255.0f), 0, 255) << 24 | (rgb & 0xFFFFFF);
    }

    /**
     * Puts one space between characters, with none before the first or after the last, so "ABC"
     * becomes "A B C". An empty string stays empty.
     */
    private static String spaced(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0) b.append(' ');
            b.append(s.charAt(i));
        }
        return b.toString();
    }

    // ---------------------------------------------------------------------------
    // Loading mark
    // ---------------------------------------------------------------------------

    static void loading(GuiGraphics g, Font font, int w, int h, float now) {
        // sweep wraps back to 0 every 1/0.35, about 2.86 units of now. It carries the bright point
        // of the underline from cx - half to cx + half, and the same value sets that point's
        // alpha.
        float cx = w / 2.0f, cy = h / 2.0f;
        BufferBuilder bb = begin();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        float sweep = (now * 0.35f) % 1.0f;
        // A short crystalline underline that races under the word.
        float a = Mth.m_14031_(sweep * 3.1415927f);
        float half = w * 0.18f;
        float x = cx - half + sweep * half * 2.0f;
        // Two quads meet at the moving point x. Each one grades from a zero-alpha end of the line
        // to the bright colour at x, which makes a one-pixel band between cy + 9 and cy + 10.
        quad(bb, m, cx - half, cy + 9, argb(0f, 0xC9A55A), x, cy + 9, argb(0.5f * a, 0xE8C46A),
                x, cy + 10, argb(0.5f * a, 0xE8C46A), cx - half, cy + 10, argb(0f, 0xC9A55A));
        quad(bb, m, x, cy + 9, argb(0.5f * a, 0xE8C46A), cx + half, cy + 9, argb(0f, 0xC9A55A),
                cx + half, cy + 10, argb(0f, 0xC9A55A), x, cy + 10, argb(0.5f * a, 0xE8C46A));
        end(bb, false);
        // Upper-casing uses Locale.ROOT, so the result does not depend on the player's locale. The
        // text is then letter-spaced.
        Component text = Component.m_237113_(spaced(Component.m_237115_("cinema.velvarix.loading")
                .getString().toUpperCase(Locale.ROOT))).m_130948_(Style.f_131099_.m_131150_(SMALLCAPS));
        // The x position centres the measured width of the spaced text over cx. The alpha starts
        // at 0.55 and moves with now.
        g.m_280614_(font, text, (int) (cx - font.m_92852_(text) / 2.0f), (int) cy - 4,
                argb(0.55f + 0.15f * Mth.m_14031_(now * 2.0f), 0x9AA8B4), false);
    }

    // ---------------------------------------------------------------------------
    // Cards
    // ---------------------------------------------------------------------------

    /** Renders one interstitial card. {@code local} is seconds into the card, {@code span} its length. */
    static void card(GuiGraphics g, Font font, int w, int h, CinemaScript.Card c,
                     float local, float span, float clock) {
        // Cards are dispatched on their kind string, and an unknown kind draws nothing. For title,
        // args 0 and 1 are translation keys for the heading and the tagline, with default keys
        // when they are missing. text and story read a key from arg 0 and fall back to an empty
        // key.
        switch (c.kind()) {
            case "studio" -> studio(g, font, w, h, local, span);
            case "title" -> logo(g, font, w, h, local, span, clock,
                    Component.m_237115_(c.args().length > 0 ? c.args()[0] : "scene.velvarix.title_card").getString().toUpperCase(Locale.ROOT),
                    Component.m_237115_(c.args().length > 1 ? c.args()[1] : "scene.velvarix.title_tag").getString().toUpperCase(Locale.ROOT));
            case "text" -> centred(g, font, w, h, local, span, c.args().length > 0 ? c.args()[0] : "");
            case "story" -> story(g, font, w, h, local, span, c.args().length > 0 ? c.args()[0] : "");
            default -> { }
        }
    }

    /** Line-by-line reveal under a hairline rule - the story chapters. */
    private static void story(GuiGraphics g, Font font, int w, int h, float local, float span, String key) {
        // The value found for the key is split on '|', one line per part. A value with no '|'
        // becomes a single line.
        String[] lines = Language.m_128107_().m_6834_(key).split("\\|");
        // As (span - local) / 1.1 runs from 1 down to 0 over the last 1.1 seconds, out goes from
        // full to zero, and both the rule and the lines are multiplied by it.
        float out = ease((span - local) / 1.1f);
        int gap = 16;
        // top centres the block of lines. With 3 lines, top = h/2 - 24 and the lines sit at top,
        // top + 16 and top + 32.
        int top = h / 2 - (lines.length * gap) / 2;
        // A hairline rule grows out of the centre first.
        float rule = ease((local - 0.20f) / 1.4f) * out;
        if (rule > 0.01f) {
            BufferBuilder bb = begin();
            Matrix4f m = g.m_280168_().m_85850_().m_252922_();
            // y = top - 14 puts the rule above the first line. Its half-width grows to 70 px at
            // full strength.
            float half = 70.0f * rule, cx = w / 2.0f, y = top - 14;
            int lc = argb(rule * 0.8f, 0xC9A55A);
            int clear = argb(0f, 0xC9A55A);
            // Like the loading underline, it is brightest at the centre and clear at both tips.
            quad(bb, m, cx - half, y, clear, cx, y, lc, cx, y + 1, lc, cx - half, y + 1, clear);
            quad(bb, m, cx, y, lc, cx + half, y, clear, cx + half, y + 1, clear, cx, y + 1, lc);
            end(bb, false);
        }
        for (int i = 0; i < lines.length; i++) {
            float a = ease((local - 0.60f - i * 1.7f) / 1.0f) * out;
            // Lines that are almost invisible are skipped, so they are neither measured nor drawn.
            if (a <= 0.02f) continue;
            MutableComponent text = Marked.of(lines[i], 0xE9E4D8, 0xE8C46A);
            int tw = font.m_92852_(text);
            // The offset is 3 px at a = 0, Math.round(1.5) = 2 at a = 0.5, and 0 at a = 1.
            int y = top + i * gap + Math.round((1.0f - a) * 3.0f); // each line eases up a notch as it lands
            g.m_280614_(font, text, (w - tw) / 2, y, argb(a, 0xE9E4D8), true);
        }
    }

    private static void centred(GuiGraphics g, Font font, int w, int h, float local, float span, String key) {
        // The card fades in over its first second and out over its last. Taking the smaller of the
        // two means a card shorter than two seconds never reaches full strength: with span 1.5 and
        // local 0.75, both sides give ease(0.75) = 0.84375.
        float a = Math.min(ease(local / 1.0f), ease((span - local) / 1.0f));
        if (a <= 0.01f) return;
        String text = Language.m_128107_().m_6834_(key);
        Component c = Component.m_237113_(spaced(text.toUpperCase(Locale.ROOT)))
                .m_130948_(Style.f_131099_.m_131150_(SMALLCAPS));
        // The text is centred on its measured width at h/2 - 4, with 90% of the fade as its alpha.
        g.m_280614_(font, c, (w - font.m_92852_(c)) / 2, h / 2 - 4, argb(a * 0.9f, 0xD9E2EA), false);
    }

    private static void studio(GuiGraphics g, Font font, int w, int h, float local, float span) {
        // The logo waits 0.2 s, fades in over 1.2 s and fades out over the last second.
        float a = Math.min(ease((local - 0.20f) / 1.2f), ease((span - local) / 1.0f));
        if (a <= 0.01f) return;
        // Width is 42% of the screen, capped at 300. For example, w = 900 gives 300 wide and 300 *
        // 147 / 512, about 86.1 tall.
        float lw = Math.min(w * 0.42f, 300.0f), lh = lw * 147f / 512f;
        float grow = 1.0f + local * 0.012f; // a slow Ken-Burns breath across the whole card
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(w / 2.0f, h / 2.0f - 10.0f, 0.0f);
        g.m_280168_().m_85841_(grow, grow, 1.0f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1, 1, 1, a);
        // The image is placed at (-lw/2, -lh/2), so it is centred on the point given to the pose
        // calls above and grows about its centre.
        g.m_280411_(LOGO, (int) (-lw / 2), (int) (-lh / 2), (int) lw, (int) lh, 0, 0, 512, 147, 512, 147);
        // The fade is carried in the shader colour's alpha. It is set back to opaque white right
        // after the draw, otherwise every later draw would carry the same fade.
        RenderSystem.setShaderColor(1, 1, 1, 1);
        g.m_280168_().m_85849_();
        // The presents line starts at 1.1 s, fades in over one second and shares the card's
        // one-second fade-out.
        float sub = Math.min(ease((local - 1.1f) / 1.0f), ease((span - local) / 1.0f));
        if (sub > 0.02f) {
            Component pres = Component.m_237113_(spaced(Component.m_237115_("cinema.velvarix.presents")
                    .getString().toUpperCase(Locale.ROOT))).m_130948_(Style.f_131099_.m_131150_(SMALLCAPS));
            // It sits 10 px below the logo's bottom edge: the logo centre is at h/2 - 10 and its
            // half-height is lh/2. The unscaled height is used here, so the line does not follow
            // grow.
            g.m_280614_(font, pres, (w - font.m_92852_(pres)) / 2,
                    (int) (h / 2.0f - 10.0f + lh / 2 + 10), argb(sub * 0.8f, 0xA9B6C2), false);
        }
    }

    /**
     * Plate for the title card. It is drawn from its whole 1015 by 509 region, with the height set
     * to width times 509/1015 to keep the aspect.
     */
    private static final ResourceLocation TITLE =
            new ResourceLocation("velvarix", "textures/gui/cinema/title_heart.png");

    /**
     * The title card: the title texture fades in out of a cyan bloom with a slow settle, gets a
     * brief additive flash, then a hairline rule is drawn out from the centre and the tagline
     * settles beneath it.
     */
    private static void logo(GuiGraphics g, Font font, int w, int h, float local, float span, float clock,
                     String raw, String tagline) {
        // out covers the last 1.6 s. in starts at 0.3 s and lasts 1.4 s. Because a is their
        // product, the early return skips all drawing before 0.3 s and at the very end.
        float out = ease((span - local) / 1.6f);
        float in = ease((local - 0.30f) / 1.4f);
        float a = in * out;
        if (a <= 0.001f) {
            return;
        }
        // Width is 62% of the screen, capped at 560. For example, w = 640 gives 396.8 wide and
        // about 199 tall.
        float lw = Math.min(w * 0.62f, 560.0f), lh = lw * 509f / 1015f;
        // settle is 1.08 where the ease is 0 and 1.0 where it is 1, so the plate shrinks slightly
        // over the 2.2 s after 0.3 s.
        float settle = 1.0f + (1.0f - ease((local - 0.30f) / 2.2f)) * 0.08f; // a long dolly-in
        // cy = 0.44h keeps the plate above centre, which leaves room for the rule and tagline
        // under it.
        float cx = w / 2.0f, cy = h * 0.44f;
        // The bloom behind it.
        BufferBuilder glow = begin();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        float breathe = 0.85f + 0.15f * Mth.m_14031_(clock * 1.3f);
        // The bloom has a radius of 0.62 lw and is drawn in an additive batch. Its centre alpha is
        // 0.16 of a, scaled by breathe.
        disc(glow, m, cx, cy, lw * 0.62f, argb(a * 0.16f * breathe, 0x3CE0D0),
                argb(0f, 0x3CE0D0));
        end(glow, true);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0.0f);
        g.m_280168_().m_85841_(settle, settle, 1.0f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1, 1, 1, a);
        g.m_280411_(TITLE, (int) (-lw / 2), (int) (-lh / 2), (int) lw, (int) lh, 0, 0, 1015, 509, 1015, 509);
        // The flash: the plate drawn again additively, peaking around 1.2s in.
        float flare = Mth.m_14036_(1.0f - Math.abs(local - 1.20f) / 0.6f, 0.0f, 1.0f);
        if (flare > 0.01f) {
            // The second draw adds source-alpha-weighted colour onto what is already there. The
            // default blend is restored before the colour reset, so later draws blend normally.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            RenderSystem.setShaderColor(1, 1, 1, flare * 0.5f * out);
            g.m_280411_(TITLE, (int) (-lw / 2), (int) (-lh / 2), (int) lw, (int) lh, 0, 0, 1015, 509, 1015, 509);
            RenderSystem.defaultBlendFunc();
        }
        RenderSystem.setShaderColor(1, 1, 1, 1);
        g.m_280168_().m_85849_();
        // Hairline rule drawn from the centre, then the tagline settling under it.
        BufferBuilder lines = begin();
        // The rule starts at 1.6 s and opens over 1.8 s to a half-width of lw/2, which is the
        // plate's full width. Its alpha follows out only, so it is at full strength while it
        // grows.
        float line = ease((local - 1.6f) / 1.8f);
        float half = lw * 0.5f * line;
        // ly sits 4 px under the plate's scaled bottom edge. The half-height is multiplied by
        // settle because the plate was drawn at that scale.
        float ly = cy + lh * 0.5f * settle + 4.0f;
        int lc = argb(out * 0.85f, 0xC9A55A), clear = argb(0f, 0xC9A55A);
        quad(lines, m, cx - half, ly, clear, cx, ly, lc, cx, ly + 1, lc, cx - half, ly + 1, clear);
        quad(lines, m, cx, ly, lc, cx + half, ly, clear, cx + half, ly + 1, clear, cx, ly + 1, lc);
        end(lines, false);
        // The tagline starts at 2.4 s, fades in over 1.4 s and is drawn 8 px under the rule. A
        // null or empty tagline is skipped.
        float tag = ease((local - 2.4f) / 1.4f) * out;
        if (tag > 0.03f && tagline != null && !tagline.isEmpty()) {
            Component t = Component.m_237113_(spaced(tagline))
                    .m_130948_(Style.f_131099_.m_131150_(SMALLCAPS));
            g.m_280614_(font, t, (w - font.m_92852_(t)) / 2, (int) ly + 8, argb(tag * 0.85f, 0xE8C46A), false);
        }
    }

    /** Block-letter title: prismarine blocks drop into place as extruded slabs. */
    private static void title(GuiGraphics g, Font font, int w, int h, float local, float span, float clock,
                      String raw, String tagline) {
        // Only the fade-out controls the early return. The fade-in happens per cell below, so
        // blocks appear from their own start times.
        float out = ease((span - local) / 1.6f);
        if (out <= 0.001f) {
            return;
        }
        // Lay out the word: total column span, then scale to the safe width.
        int cols = 0;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            String[] gl = GLYPHS.get(c);
            // A known glyph counts its first-row width and an unknown character counts 3. One gap
            // column follows every character except the last, so two five-wide glyphs give 5 + 1 +
            // 5 = 11 columns.
            cols += (gl == null ? 3 : gl[0].length()) + (i + 1 < raw.length() ? 1 : 0);
        }
        // p is the cell size: the word fills 80% of the width unless that makes a cell taller than
        // 8.5% of h. For example, w = 800, h = 450 and 11 columns give min(58.2, 38.25) = 38.25.
        // Math.max keeps an empty word from dividing by zero.
        float p = Math.min((w * 0.80f) / Math.max(1, cols), h * 0.085f);
        float depth = p * 1.35f;
        float x0 = (w - cols * p) / 2.0f;
        // x0 centres the cols * p span. y0 centres a seven-row glyph on 0.42h.
        float y0 = h * 0.42f - 3.5f * p;
        // These two sprites give UVs in the atlas that is bound before upload. Front faces use the
        // first one, and shadows and sides use the second.
        TextureAtlasSprite front = Minecraft.m_91087_().m_91258_(TextureAtlas.f_118259_)
                .apply(new ResourceLocation("block/prismarine"));
        TextureAtlasSprite side = Minecraft.m_91087_().m_91258_(TextureAtlas.f_118259_)
                .apply(new ResourceLocation("block/dark_prismarine"));
        // A slow tilt so the slab reads as a thing floating in space.
        float sway = Mth.m_14031_(clock * 0.35f) * 0.25f;
        // ox and oy move the slab's back edge right and up by fractions of depth, and sway shifts
        // ox a little over time.
        float ox = depth * (0.42f + sway * 0.18f), oy = -depth * 0.52f;
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        // This batch uses QUADS mode and a different vertex format from begin. It is uploaded with
        // the atlas bound before the bloom batch starts.
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        // Every cell is visited three times, in the order -1, 0, 1, so fronts are written last and
        // cover the slab and shadow.
        for (int pass = -1; pass < 2; pass++) { // shadow, slab, then the lit front
            float cx = x0;
            int letter = 0;
            for (int i = 0; i < raw.length(); i++) {
                char ch = raw.charAt(i);
                String[] gl = GLYPHS.get(ch);
                if (gl == null) {
                    // A character with no glyph leaves a four-cell gap and does not raise letter,
                    // so a space does not delay the next letter's landing.
                    cx += 4 * p;
                    continue;
                }
                // Letter n starts at 0.35 + 0.085n seconds, so the fifth letter (n = 4) starts at
                // 0.69 s.
                float start = 0.35f + letter * 0.085f; // each letter lands a beat after the last
                letter++;
                for (int row = 0; row < gl.length; row++) {
                    for (int col = 0; col < gl[row].length(); col++) {
                        if (gl[row].charAt(col) != '#') {
                            continue;
                        }
                        // Blocks settle in a scatter, not a sweep: a hashed delay per cell.
                        float jitter = ((col * 7 + row * 13 + i * 5) % 11) / 11.0f * 0.3f;
                        // jitter takes 11 steps from 0 up to 0.3 * 10/11, about 0.27 s. The cell
                        // at col 1, row 2, i 0 gives (7 + 26) % 11 = 0, so it gets no extra delay.
                        // Each cell then lands over 0.55 s.
                        float k = Mth.m_14036_((local - start - jitter) / 0.55f, 0.0f, 1.0f);
                        if (k <= 0.0f) {
                            continue;
                        }
                        float land = back(k); // overshoot, then snap home
                        // The drop starts four cells above and eases to zero. Alpha reaches full
                        // once k * 1.8 reaches 1, at k of about 0.56.
                        float drop = (1.0f - ease(k)) * -p * 4.0f;
                        float a = ease(Math.min(1.0f, k * 1.8f)) * out;
                        float bx = cx + col * p, by = y0 + row * p + drop;
                        // Blocks grow from 60% of a cell when land = 0 and briefly pass a full
                        // cell, about 1.04p, while back overshoots.
                        float s = p * (0.6f + 0.4f * land);
                        // ix and iy keep the block centred in its cell as s changes.
                        float ix = bx + (p - s) / 2.0f, iy = by + (p - s) / 2.0f;
                        if (pass == -1) {
                            // The shadow is offset 0.35p right and 0.56p down, black at 55% of the
                            // cell alpha.
                            float sh = p * 0.35f;
                            spriteQuad(bb, m, ix + sh, iy + sh * 1.6f, ix + s + sh, iy + sh * 1.6f,
                                    ix + s + sh, iy + s + sh * 1.6f, ix + sh, iy + s + sh * 1.6f, side,
                                    argb(a * 0.55f, 0x000000));
                        } else if (pass == 0) {
                            int top = argb(a, 0x9FE8DA);   // dark prismarine, seen edge-on
                            int right = argb(a, 0x245A5E); // sloped to catch no light at all
                            // Two faces join the front square to its copy shifted by (ox, oy), one
                            // along the top edge and one along the right edge.
                            spriteQuad(bb, m, ix, iy, ix + s, iy, ix + s + ox, iy + oy,
                                    ix + ox, iy + oy, side, top);
                            spriteQuad(bb, m, ix + s, iy, ix + s, iy + s,
                                    ix + s + ox, iy + s + oy, ix + s + ox, iy + oy, side, right);
                        } else {
                            // The lit face darkens slightly down the rows and brightens as a
                            // highlight sweeps across the word.
                            float glint = Mth.m_14036_(1.0f - Math.abs(
                                    ((bx - x0) / (cols * p)) - ((local - 2.6f) * 0.7f)) * 6.0f, 0.0f, 1.0f);
                            // shade falls from 1 on row 0 to 1 - 6/7 * 0.32, about 0.73, on the
                            // last row of a seven-row glyph. It is squared before mixing, which
                            // deepens the fall.
                            float shade = 1.0f - row / (float) gl.length * 0.32f;
                            int base = mix(0x6FB8B0, 0xE4FFF8, shade * shade);
                            int tint = mix(base, 0xFFFFFF, glint);
                            spriteQuad(bb, m, ix, iy, ix + s, iy, ix + s, iy + s, ix, iy + s,
                                    front, argb(a, tint));
                        }
                    }
                }
                // Advances by the glyph's first-row width plus one gap column, which matches the
                // count in the layout loop.
                cx += (gl[0].length() + 1) * p;
            }
        }
        // Blend is turned on and culling off, so faces of either winding show. The atlas is bound
        // to unit 0 for the upload, and culling is turned back on afterwards.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, TextureAtlas.f_118259_);
        BufferUploader.m_231202_(bb.m_231175_());
        RenderSystem.enableCull();
        // A cyan bloom anchored under the word, then the rule and the tagline.
        BufferBuilder glow = begin();
        // gcy = y0 + 3.5p is the vertical middle of a seven-row glyph, so the bloom centres on the
        // word.
        float gcx = w / 2.0f, gcy = y0 + 3.5f * p;
        float bloom = ease((local - 1.2f) / 2.0f) * out;
        disc(glow, m, gcx, gcy, cols * p * 0.55f, argb(bloom * 0.18f, 0x5CF2D8),
                argb(0f, 0x5CF2D8));
        float line = ease((local - 1.6f) / 1.8f);
        float half = (cols * p / 2.0f + 24.0f) * line;
        // ly = y0 + 8.4p + 6 sits below even eight-row glyphs, whose blocks end at y0 + 8p.
        float ly = y0 + 8.4f * p + 6.0f;
        int lc = argb(out * 0.85f, 0xC9A55A), clear = argb(0f, 0xC9A55A);
        quad(glow, m, gcx - half, ly, clear, gcx, ly, lc, gcx, ly + 1, lc, gcx - half, ly + 1, clear);
        quad(glow, m, gcx, ly, lc, gcx + half, ly, clear, gcx + half, ly + 1, clear, gcx, ly + 1, lc);
        // The bloom and the rule share one additive batch here, so the rule adds light onto what
        // lies behind it, unlike the rule on the logo card.
        end(glow, true);
        float tag = ease((local - 2.4f) / 1.4f) * out;
        if (tag > 0.03f && tagline != null && !tagline.isEmpty()) {
            Component t = Component.m_237113_(spaced(tagline))
                    .m_130948_(Style.f_131099_.m_131150_(SMALLCAPS));
            g.m_280614_(font, t, (w - font.m_92852_(t)) / 2, (int) ly + 8, argb(tag * 0.85f, 0xE8C46A), false);
        }
    }

    /** Integer RGB blend - used for per-row gradients and the highlight wash. */
    private static int mix(int a, int b, float k) {
        // The result has no alpha byte, so callers wrap it with argb before using it as a vertex
        // colour. The int casts drop any fraction in each channel.
        int r = (int) Mth.m_14179_(k, (a >> 16) & 255, (b >> 16) & 255);
        int gr = (int) Mth.m_14179_(k, (a >> 8) & 255, (b >> 8) & 255);
        int bl = (int) Mth.m_14179_(k, a & 255, b & 255);
        return (r << 16) | (gr << 8) | bl;
    }

    /** A quad textured with an atlas sprite's UVs, tinted by a vertex colour. */
    private static void spriteQuad(BufferBuilder bb, Matrix4f m, float x0, float y0, float x1, float y1,
                                   float x2, float y2, float x3, float y3, TextureAtlasSprite s, int c) {
        // Colour is unpacked as ARGB. Vertices are written in the order 0, 3, 2, 1, the reverse of
        // how callers list them. Corner 0 takes the u from m_118409_ and the v from m_118411_,
        // corner 2 takes the other pair, so the whole sprite spans the quad.
        int a = c >>> 24, r = (c >> 16) & 255, gr = (c >> 8) & 255, b = c & 255;
        bb.m_252986_(m, x0, y0, 0).m_7421_(s.m_118409_(), s.m_118411_()).m_6122_(r, gr, b, a).m_5752_();
        bb.m_252986_(m, x3, y3, 0).m_7421_(s.m_118409_(), s.m_118412_()).m_6122_(r, gr, b, a).m_5752_();
        bb.m_252986_(m, x2, y2, 0).m_7421_(s.m_118410_(), s.m_118412_()).m_6122_(r, gr, b, a).m_5752_();
        bb.m_252986_(m, x1, y1, 0).m_7421_(s.m_118410_(), s.m_118411_()).m_6122_(r, gr, b, a).m_5752_();
    }

    // ---------------------------------------------------------------------------
    // Effects: abyssal god-ray wash, particles, flares, lens rain
    // ---------------------------------------------------------------------------

    /** The abyssal depth wash: bioluminescent shafts, drifting motes, cold from above. */
    static void abyss(GuiGraphics g, int w, int h, float local, float span, float now, double[] beats) {
        // The wash fades in over the first 2.5 s and out over the last 2.5 s. Because these
        // multiply, a span under 5 s never reaches full strength.
        float in = Mth.m_14036_(local / 2.5f, 0, 1), out = Mth.m_14036_((span - local) / 2.5f, 0, 1);
        float a = in * out;
        if (a <= 0.001f) return;
        // A full-screen backdrop between two colours, at strength a, goes down before the shafts
        // and motes.
        g.m_280024_(0, 0, w, h, argb(a, 0x06202C), argb(a, 0x000000));
        BufferBuilder bb = begin();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        // Five slow light shafts, each a vertical sheet leaning with depth.
        for (int i = 0; i < 5; i++) {
            // Shaft i is placed at 0.12 + 0.19i of the width, from 0.12 to 0.88, and sways over
            // time by an amount scaled to 3% of w.
            float sway = Mth.m_14031_(now * 0.21f + i * 1.7f) * w * 0.03f;
            float x = w * (0.12f + i * 0.19f) + sway;
            // Each shaft is 2 * top wide at the top and 3.2 times that at 0.85h, leaning right by
            // 0.12w.
            float top = w * (0.03f + 0.01f * i), bottom = top * 3.2f, lean = w * 0.12f;
            int c0 = argb(a * 0.08f, 0x9FE8F0), c1 = argb(0f, 0x9FE8F0);
            // The top corners carry the colour and the bottom corners have zero alpha, so each
            // shaft fades downward.
            quad(bb, m, x - top, 0, c0, x + top, 0, c0, x + lean + bottom, h * 0.85f, c1,
                    x + lean - bottom, h * 0.85f, c1);
        }
        // A lantern glow at the centre: a low ambient level plus a pulse on each beat. With more
        // than two beats, the last one marks where the lantern fades out instead of pulsing.
        float pulse = 0.18f;
        // For example, beats {1, 3, 6} pulse at 1 and 3, and the lantern fades over the 1.5 s
        // before 6. With {1, 3}, both pulse and lanternEnd stays at 1e9. With no beats, only the
        // 0.18 base remains.
        float lanternEnd = beats.length > 2 ? (float) beats[beats.length - 1] : 1e9f;
        for (int i = 0; i < beats.length - (beats.length > 2 ? 1 : 0); i++) {
            float d = (float) (local - beats[i]) / 0.32f;
            // Each beat adds a Gaussian bump of height 0.82 whose width is set by 0.32 s. At 0.32
            // s from a beat d = 1, which gives 0.82 * e^-1, about 0.30.
            pulse += 0.82f * (float) Math.exp(-d * d);
        }
        // The lantern also ramps in over its first 2 s, on top of a.
        float lantern = a * pulse * Mth.m_14036_((lanternEnd - local) / 1.5f, 0, 1)
                * Mth.m_14036_(local / 2.0f, 0, 1);
        if (lantern > 0.002f) {
            float cx = w / 2.0f, cy = h * 0.58f;
            // A wide faint disc of radius 90 sits under a bright 18 px core, and both fade to zero
            // alpha at their rims.
            disc(bb, m, cx, cy, 90.0f, argb(lantern * 0.30f, 0x5CF2A0), argb(0f, 0x5CF2A0));
            disc(bb, m, cx, cy, 18.0f, argb(lantern * 0.90f, 0xC8FFD8), argb(0f, 0x7CF2A8));
        }
        for (float[] mote : MOTE) {
            // Slow upward drift.
            float y = 1.1f - (float) ((mote[1] + now * mote[2]) % 1.2);
            float x = mote[0] * w + Mth.m_14031_(now * 0.6f + mote[3]) * 7.0f;
            float twinkle = 0.45f + 0.55f * Mth.m_14031_(now * 1.9f + mote[3] * 3.0f);
            // Motes with the last field below 0.12 get both the larger size and the other colour.
            // Those from 0.12 to 0.15 get only the size.
            float size = mote[4] < 0.15f ? 1.6f : 1.0f; // the occasional nearer mote
            int rgb = mote[4] < 0.12f ? 0x8CF5B4 : 0xBFE6EE;
            // y * 3 drops below 1 once y < 1/3, so motes fade out through the top third.
            float alpha = a * (0.12f + 0.38f * twinkle) * Mth.m_14036_(y * 3.0f, 0, 1); // fade at top
            rect(bb, m, x, y * h, x + size, y * h + size, argb(alpha, rgb));
        }
        end(bb, false);
    }

    /** Lens flares projected from world positions, with a streak and ghosts over the frame. */
    static void flares(GuiGraphics g, int w, int h, CinemaScript s, float t, float clock) {
        Minecraft mc = Minecraft.m_91087_();
        // The level reference is needed for the occlusion ray. Without it, nothing is drawn.
        if (mc.f_91073_ == null) return;
        // The buffer starts only when a flare will actually draw, so frames without a visible
        // flare neither begin nor upload anything.
        BufferBuilder bb = null;
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        Vec3 eye = CinemaPost.eye();
        for (CinemaScript.Fx f : s.fx) {
            if (!f.kind().equals("flare") || t < f.t0() || t > f.t1()) continue;
            double[] a = f.args();
            // Args 0..2 are world offsets from the origin, so the same scene works anywhere.
            double wx = Cinema.origin().m_123341_() + a[0];
            double wy = Cinema.origin().m_123342_() + a[1];
            double wz = Cinema.origin().m_123343_() + a[2];
            float[] p = CinemaPost.project(wx, wy, wz, w, h);
            // A null projection skips the flare. Points more than 20% beyond any edge are skipped
            // too, while those just outside still throw ghosts inward.
            if (p == null) continue;
            if (p[0] < -w * 0.2f || p[0] > w * 1.2f || p[1] < -h * 0.2f || p[1] > h * 1.2f) continue;
            // Occlusion: a flare behind a wall does not flash through it.
            Vec3 target = new Vec3(wx, wy, wz);
            BlockHitResult hit = mc.f_91073_.m_45547_(
                    new ClipContext(eye, target,
                            ClipContext.Block.VISUAL,
                            ClipContext.Fluid.NONE, mc.f_91074_));
            // A block hit only occludes when its m_82557_ value to the target is above 2.5, so a
            // hit right at the source does not hide the flare.
            if (hit.m_6662_() == HitResult.Type.BLOCK
                    && hit.m_82450_().m_82557_(target) > 2.5) continue;
            // Optional args: 3 is the colour, 4 is a size factor (size = factor * 5% of h), and 5
            // is an intensity multiplier. a[0] also shifts the flicker phase, so flares at
            // different x flicker out of step.
            int rgb = a.length > 3 ? (int) a[3] : 0xFFE2B0;
            float size = (float) (a.length > 4 ? a[4] : 1.0) * h * 0.05f;
            // The flare fades in and out over 0.6 s at each end of its window.
            float in = Mth.m_14036_(Math.min((t - f.t0()) / 0.6f, (f.t1() - t) / 0.6f), 0, 1);
            // Fades out toward the left and right frame edges.
            float edge = 1.0f - Mth.m_14036_((Math.abs((p[0] / w) - 0.5f) * 2.0f - 0.6f) / 0.6f, 0, 1);
            float k = in * edge * (a.length > 5 ? (float) a[5] : 1.0f)
                    * (0.92f + 0.08f * Mth.m_14031_(clock * 9f + (float) a[0]));
            if (k <= 0.01f) continue;
            if (bb == null) {
                bb = begin();
            }
            // The bloom radius is 2.8 sizes and the core is 0.7. The core grades from white to the
            // flare colour at zero alpha.
            disc(bb, m, p[0], p[1], size * 2.8f, argb(k * 0.22f, rgb), argb(0f, rgb)); // wide bloom
            disc(bb, m, p[0], p[1], size * 0.70f, argb(k * 0.75f, 0xFFFFFF), argb(0f, rgb));
            // The horizontal streak - what sells "lens", not "glow".
            float sw = w * 0.16f * (float) (a.length > 4 ? Math.sqrt(a[4]) : 1.0);
            int streak = 0x8CB8FF;
            // Each half tapers from 2.4 px tall at the flare to 1.2 px at the tip, sw away, and
            // the tip has zero alpha.
            quad(bb, m, p[0] - sw, p[1] - 0.6f, argb(0f, streak), p[0], p[1] - 1.2f, argb(k * 0.28f, 0xDDEBFF),
                    p[0], p[1] + 1.2f, argb(k * 0.28f, 0xDDEBFF), p[0] - sw, p[1] + 0.6f, argb(0f, streak));
            quad(bb, m, p[0], p[1] - 1.2f, argb(k * 0.28f, 0xDDEBFF), p[0] + sw, p[1] - 0.6f, argb(0f, streak),
                    p[0] + sw, p[1] + 0.6f, argb(0f, streak), p[0], p[1] + 1.2f, argb(k * 0.28f, 0xDDEBFF));
            // Four ghosts along the flare-to-centre line - cheap glass-element impressions.
            float cx = w / 2.0f, cy = h / 2.0f;
            // Each row is {position along the line, radius factor, alpha}. Position 0 is the
            // flare, 1 is the screen centre, 1.9 lies beyond it and -0.4 lies behind the flare.
            float[][] ghosts = { {0.55f, 0.35f, 0.10f}, {1.35f, 0.60f, 0.07f}, {1.90f, 0.22f, 0.12f}, {-0.40f, 0.18f, 0.06f} };
            int[] tints = { 0x9CFFCF, 0xFFB98A, 0xA8C4FF, 0xFFE9A8 };
            for (int i = 0; i < ghosts.length; i++) {
                // For example, a flare at (100, 100) with the centre at (320, 180) puts the first
                // ghost at (221, 144).
                float gx = p[0] + (cx - p[0]) * ghosts[i][0], gy = p[1] + (cy - p[1]) * ghosts[i][0];
                disc(bb, m, gx, gy, size * ghosts[i][1] * 2.4f, argb(k * ghosts[i][2], tints[i]),
                        argb(k * ghosts[i][2] * 0.3f, tints[i]));
            }
        }
        if (bb != null) {
            end(bb, true);
        }
    }

    /** Rain drops on the lens, strength taken from the active "lensrain" effects. */
    static void lensRain(GuiGraphics g, int w, int h, CinemaScript s, float t, float clock) {
        float amount = 0.0f;
        for (CinemaScript.Fx f : s.fx) {
            if (!f.kind().equals("lensrain") || t < f.t0() || t > f.t1()) continue;
            float in = Mth.m_14036_(Math.min((t - f.t0()) / 0.8f, (f.t1() - t) / 0.8f), 0, 1);
            // Overlapping lensrain effects do not add up; the strongest one wins. Arg 0 scales the
            // strength, default 1, and each effect fades over 0.8 s at both ends.
            amount = Math.max(amount, in * (float) (f.args().length > 0 ? f.args()[0] : 1.0));
        }
        if (amount <= 0.01f) return;
        BufferBuilder bb = begin();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        // Drop sizes scale with screen height against a 270 px reference, so h = 540 doubles them.
        float scale = h / 270.0f;
        // Amount scales how many of the 70 fixed drops show; values above 1 show all of them.
        int n = Math.min(DROP.length, (int) (DROP.length * amount));
        // For example, an amount of 0.5 shows the first 35 drops.
        for (int i = 0; i < n; i++) {
            float[] d = DROP[i];
            // Drops with speed 0 stay in place. Moving drops fall and wrap from the bottom back to
            // the top.
            float y = (float) ((d[1] + clock * d[3]) % 1.0) * h;
            float x = d[0] * w;
            float r = d[2] * scale * 2.2f;
            // life depends on clock and each drop's own phase, so drops differ in strength at the
            // same moment. It is then scaled by amount.
            float life = Mth.m_14036_(Mth.m_14031_(clock * 0.3f + d[4] * 6.28f) * 2.0f + 1.0f, 0, 1) * amount;
            // Each drop: a body with a brighter rim, a small highlight up and to the left, and
            // for moving drops a trail above it.
            disc(bb, m, x, y, r, argb(life * 0.10f, 0x1A2430), argb(life * 0.38f, 0xDCE8F2));
            disc(bb, m, x - r * 0.3f, y - r * 0.35f, r * 0.28f, argb(life * 0.5f, 0xFFFFFF), argb(0f, 0xFFFFFF));
            if (d[3] > 0) {
                // The trail runs six radii up. It is narrow and clear at the top and widens to the
                // drop's width with alpha at the bottom.
                quad(bb, m, x - r * 0.25f, y - r * 6, argb(0f, 0xDCE8F2), x + r * 0.25f, y - r * 6, argb(0f, 0xDCE8F2),
                        x + r * 0.35f, y, argb(life * 0.18f, 0xDCE8F2), x - r * 0.35f, y, argb(life * 0.18f, 0xDCE8F2));
            }
        }
        end(bb, false);
    }

    // ---------------------------------------------------------------------------
    // Progress ring
    // ---------------------------------------------------------------------------

    /**
     * A ring of 36 segments starting at the top and running clockwise; segments up to
     * {@code progress} (0..1) are lit, the rest are dimmed.
     */
    static void ring(GuiGraphics g, float cx, float cy, float r, float progress, float alpha) {
        BufferBuilder bb = begin();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        int n = 36;
        for (int i = 0; i < n; i++) {
            // The -pi/2 offset puts segment 0 at the top.
            float a0 = (float) (Math.PI * 2 * i / n - Math.PI / 2);
            float a1 = (float) (Math.PI * 2 * (i + 1) / n - Math.PI / 2);
            // A segment lights only when the whole of it fits under progress, so 0.5 lights 18
            // segments and 0.49 lights 17. The 0.001 slack lets exact multiples of 1/36 light
            // despite float rounding.
            boolean filled = (i + 1) / (float) n <= progress + 0.001f;
            // Unfilled segments stay faintly visible.
            int c = filled ? argb(alpha * 0.95f, 0xE8C46A) : argb(alpha * 0.35f, 0x7B8FA2);
            // Each segment is a band 1.4 px thick between radius r - 1.4 and r, with its corners
            // ordered around the outline.
            float ri = r - 1.4f;
            quad(bb, m, cx + Mth.m_14089_(a0) * ri, cy + Mth.m_14031_(a0) * ri, c,
                    cx + Mth.m_14089_(a0) * r, cy + Mth.m_14031_(a0) * r, c,
                    cx + Mth.m_14089_(a1) * r, cy + Mth.m_14031_(a1) * r, c,
                    cx + Mth.m_14089_(a1) * ri, cy + Mth.m_14031_(a1) * ri, c);
        }
        end(bb, false);
    }

    // ---------------------------------------------------------------------------
    // Primitives
    // ---------------------------------------------------------------------------

    private static BufferBuilder begin() {
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        // Starts a TRIANGLES batch. quad writes two triangles and disc writes one per slice, so
        // every shape can share the same batch.
        bb.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        return bb;
    }

    /**
     * Sets the blend for this batch and draws with culling off, so shapes of either winding show.
     * It then restores culling and the default blend, so callers never inherit additive mode.
     */
    private static void end(BufferBuilder bb, boolean additive) {
        RenderSystem.enableBlend();
        if (additive) {
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        } else {
            RenderSystem.defaultBlendFunc();
        }
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferUploader.m_231202_(bb.m_231175_());
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
    }

    private static void vertex(BufferBuilder bb, Matrix4f m, float x, float y, int c) {
        // c >>> 24 keeps alpha non-negative even when the top bit is set.
        bb.m_252986_(m, x, y, 0).m_6122_((c >> 16) & 255, (c >> 8) & 255, c & 255, c >>> 24).m_5752_();
    }

    private static void quad(BufferBuilder bb, Matrix4f m, float x0, float y0, int c0, float x1, float y1, int c1,
                             float x2, float y2, int c2, float x3, float y3, int c3) {
        // The quad is split along the 0-2 diagonal into (0, 1, 2) and (0, 2, 3). Corners must
        // therefore go in order around the outline; a crossed order draws a bow-tie.
        vertex(bb, m, x0, y0, c0);
        vertex(bb, m, x1, y1, c1);
        vertex(bb, m, x2, y2, c2);
        vertex(bb, m, x0, y0, c0);
        vertex(bb, m, x2, y2, c2);
        vertex(bb, m, x3, y3, c3);
    }

    private static void rect(BufferBuilder bb, Matrix4f m, float x0, float y0, float x1, float y1, int c) {
        // The corners go (x0, y0), (x1, y0), (x1, y1), (x0, y1), an order around the outline as
        // quad needs.
        quad(bb, m, x0, y0, c, x1, y0, c, x1, y1, c, x0, y1, c);
    }

    private static void disc(BufferBuilder bb, Matrix4f m, float cx, float cy, float r, int centre, int edge) {
        // A fan of 40 slices of 9 degrees each. Every slice is its own triangle, with the centre
        // colour grading to the edge colour.
        int n = 40;
        for (int i = 0; i < n; i++) {
            float a0 = (float) (Math.PI * 2 * i / n), a1 = (float) (Math.PI * 2 * (i + 1) / n);
            vertex(bb, m, cx, cy, centre);
            vertex(bb, m, cx + Mth.m_14089_(a0) * r, cy + Mth.m_14031_(a0) * r, edge);
            vertex(bb, m, cx + Mth.m_14089_(a1) * r, cy + Mth.m_14031_(a1) * r, edge);
        }
    }
}
