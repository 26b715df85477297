package com.velvarix.client.widget;

import com.velvarix.VelvaRix;
import com.velvarix.sea.IsleMeta;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Paints {@link IsleMeta.Entry island art}: the top-down texture over the sea map and the isometric card art,
 * the latter through a cached chain of downscaled copies.
 */
@OnlyIn(Dist.CLIENT)
public final class IsleArt {
    private IsleArt() {}

    /**
     * Paints the top-down art centred on {@code (cx, cy)}, sized so the isle's radius covers {@code radius} GUI
     * pixels, tinted by {@code (r, gr, b, alpha)}. Returns false when there is nothing to draw.
     */
    public static boolean draw(GuiGraphics g, IsleMeta.Entry e, float cx, float cy, float radius, float r, float gr,
            float b, float alpha) {
        // Requires a positive isle radius to divide by, and a target radius above half a pixel;
        // NaN also fails the check.
        if (e != null && e.radius() > 0 && !(radius <= 0.5f)) {
            // GUI pixels per block
            float perBlock = radius / e.radius();
            float w = e.w() * e.scale() * perBlock;
            float h = e.l() * e.scale() * perBlock;
            // The anchor (ax, az) in blocks is placed at the centre point.
            float x = cx - e.ax() * perBlock;
            float y = cy - e.az() * perBlock;
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(r, gr, b, alpha);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x, y, 0.0f);
            // Maps the texture's w by l pixels onto the computed size; w / e.w() equals scale
            // times perBlock.
            g.m_280168_().m_85841_(w / e.w(), h / e.l(), 1.0f);
            g.m_280163_(e.texture(), 0, 0, 0.0f, 0.0f, e.w(), e.l(), e.w(), e.l());
            g.m_280168_().m_85849_();
            // Shader colour is global state, so it is reset to white for whatever draws next.
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            return true;
        }
        return false;
    }

    public static boolean draw(GuiGraphics g, IsleMeta.Entry e, float cx, float cy, float radius) {
        return draw(g, e, cx, cy, radius, 1.0f, 1.0f, 1.0f, 1.0f);
    }

    /** Draws the isometric art fitted into the box, darkened (and slightly blued) by {@code dim} in 0..1. */
    public static boolean iso(GuiGraphics g, IsleMeta.Entry e, int x, int y, int w, int h, float dim) {
        if (e != null && e.hasIso() && w > 0 && h > 0) {
            // At dim 1 the shade is 0.45, blue 0.486 and alpha 0.75; at dim 0 the art is
            // untouched.
            float shade = 1.0f - 0.55f * dim;
            return blitIso(g, e, x, y, w, h, shade, shade, shade * (1.0f + 0.08f * dim), 1.0f - 0.25f * dim);
        }
        return false;
    }

    /** Draws the isometric art fitted into the box at the given opacity. */
    public static boolean isoFade(GuiGraphics g, IsleMeta.Entry e, int x, int y, int w, int h, float alpha) {
        if (e != null && e.hasIso() && w > 0 && h > 0 && !(alpha <= 0.0f)) {
            // Alpha above 1 is clamped; zero, negative or NaN draws nothing.
            return blitIso(g, e, x, y, w, h, 1.0f, 1.0f, 1.0f, Math.min(1.0f, alpha));
        }
        return false;
    }

    private static boolean blitIso(GuiGraphics g, IsleMeta.Entry e, int x, int y, int w, int h, float r, float gr,
            float b, float a) {
        // Uniform fit: the smaller ratio keeps the aspect; a 300x200 art in a 150x150 box gives k
        // = 0.5, drawn 150x100 and centred vertically.
        float k = Math.min((float) w / e.iw(), (float) h / e.ih());
        float dw = e.iw() * k;
        float dh = e.ih() * k;
        double gui = Minecraft.m_91087_().m_91268_().m_85449_();
        // The mip is chosen by the on-screen width in real pixels, not GUI pixels.
        Mip mip = pick(e, (float) (dw * gui));
        if (mip == null) {
            return false;
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(r, gr, b, a);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + (w - dw) / 2.0f, y + (h - dh) / 2.0f, 0.0f);
        // Scales the mip's own size to the fitted size, so any chosen level fills the same box.
        g.m_280168_().m_85841_(dw / mip.w(), dh / mip.h(), 1.0f);
        g.m_280163_(mip.id(), 0, 0, 0.0f, 0.0f, mip.w(), mip.h(), mip.w(), mip.h());
        g.m_280168_().m_85849_();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        return true;
    }

    /** One level of an isle's downscaled iso art, registered as a dynamic texture. */
    private record Mip(ResourceLocation id, int w, int h) {}

    /** Mip chains by isle name, largest first; an empty chain marks art that could not be loaded. */
    private static final Map<String, Mip[]> MIPS = new HashMap<>();

    /** The smallest mip still (nearly) as wide as the target, or the largest when none is. */
    private static Mip pick(IsleMeta.Entry e, float realW) {
        // The chain is built once per isle name and kept, empty or not, so a failed load is not
        // retried every frame; forget() is the only way to rebuild.
        Mip[] chain = MIPS.computeIfAbsent(e.name(), n -> build(e));
        if (chain.length == 0) {
            return null;
        }
        Mip best = chain[0];
        for (Mip m : chain) {
            // Chains run largest first, so the last match is the smallest mip still within 2% of
            // the target width; e.g. a 200px target accepts a 196px mip.
            if (m.w() >= realW * 0.98f) {
                best = m;
            }
        }
        return best;
    }

    /** Loads the iso art and halves it repeatedly, at most four times, while it stays at least 48x32. */
    private static Mip[] build(IsleMeta.Entry e) {
        Minecraft mc = Minecraft.m_91087_();
        List<Mip> out = new ArrayList<>();
        try {
            Optional<Resource> resource = mc.m_91098_().m_213713_(e.iso());
            if (resource.isEmpty()) {
                return new Mip[0];
            }
            NativeImage image;
            try (InputStream in = resource.get().m_215507_()) {
                image = NativeImage.m_85058_(in);
            }
            int level = 0;
            while (true) {
                DynamicTexture texture = new DynamicTexture(image);
                // Level is part of the texture name so every mip of an isle registers under its
                // own id.
                ResourceLocation id = mc.m_91097_().m_118490_("velvarix_iso_" + e.name() + "_" + level, texture);
                texture.m_117960_(true, false);
                out.add(new Mip(id, image.m_84982_(), image.m_85084_()));
                // Stops once the image is under 48x32 or after level 4, so a chain holds at most
                // five mips.
                if (image.m_84982_() < 48 || image.m_85084_() < 32 || level >= 4) {
                    break;
                }
                image = half(image);
                level++;
            }
        } catch (IOException | RuntimeException failure) {
            VelvaRix.LOGGER.warn("[VelvaRix] island card {} could not be prepared: {}", e.name(), failure.toString());
        }
        return out.toArray(new Mip[0]);
    }

    /** A 2x2 box downscale with alpha-weighted colour, so transparent pixels don't darken the edges. */
    private static NativeImage half(NativeImage src) {
        int w = Math.max(1, src.m_84982_() / 2);
        int h = Math.max(1, src.m_85084_() / 2);
        NativeImage out = new NativeImage(w, h, true);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                long r = 0L;
                long g = 0L;
                long b = 0L;
                long a = 0L;
                for (int dy = 0; dy < 2; dy++) {
                    for (int dx = 0; dx < 2; dx++) {
                        // Clamping repeats the last row or column when a side is odd, keeping
                        // reads inside the source.
                        int sx = Math.min(src.m_84982_() - 1, x * 2 + dx);
                        int sy = Math.min(src.m_85084_() - 1, y * 2 + dy);
                        // ABGR pixel
                        int p = src.m_84985_(sx, sy);
                        int pa = p >>> 24 & 0xff;
                        a += pa;
                        // Colour is weighted by alpha so fully transparent pixels add nothing;
                        // dividing by the alpha sum below undoes the weighting.
                        r += (long) (p & 0xff) * pa;
                        g += (long) (p >> 8 & 0xff) * pa;
                        b += (long) (p >> 16 & 0xff) * pa;
                    }
                }
                // Alpha is the plain mean of four samples, so one opaque pixel of four gives about
                // a quarter of its alpha.
                int oa = (int) (a / 4L);
                // With all four samples transparent the colour has no weight and is set to zero.
                int or = a > 0L ? (int) (r / a) : 0;
                int og = a > 0L ? (int) (g / a) : 0;
                int ob = a > 0L ? (int) (b / a) : 0;
                // Packed back in the same ABGR order it was read in.
                out.m_84988_(x, y, oa << 24 | ob << 16 | og << 8 | or);
            }
        }
        return out;
    }

    /** Releases every cached mip texture. */
    public static void forget() {
        Minecraft mc = Minecraft.m_91087_();
        for (Mip[] chain : MIPS.values()) {
            for (Mip m : chain) {
                // Releases each registered texture before the cache is cleared, so a rebuilt chain
                // starts from fresh ids.
                mc.m_91097_().m_118513_(m.id());
            }
        }
        MIPS.clear();
    }

    /** Two pixel circles around an isle: a strong inner one and a faint outer one. */
    public static void ring(GuiGraphics g, float cx, float cy, float radius, int colour) {
        Lines.pixelCircle(g, cx, cy, radius + 2.0f, Ink.alpha(colour, 0.95f), 0, 0, 1);
        Lines.pixelCircle(g, cx, cy, radius + 4.0f, Ink.alpha(colour, 0.35f), 0, 0, 1);
    }
}
