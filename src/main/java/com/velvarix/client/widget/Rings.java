package com.velvarix.client.widget;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Anti-aliased rings and discs as blitted textures.
 *
 * Each shape is rendered once to a white texture whose alpha carries the
 * coverage (4x4 supersampling - 16 samples per pixel), then blitted, which
 * blends and interpolates when drawn slightly larger or smaller than the
 * texture. Textures are cached per pixel-size bucket and stroke.
 *
 * Colour is applied by tinting the white mask at blit time; the shader colour
 * is reset to white afterwards.
 */
@OnlyIn(Dist.CLIENT)
public final class Rings {

    private Rings() {}

    /** Texture sizes in physical pixels; the smallest that covers the
     *  circle's diameter is used, else the largest. */
    private static final int[] SIZES = {32, 64, 128, 256};

    /** Stroke thickness as a fraction of the outer radius: thin; bold.
     *  At least one texel wide always. */
    private static final float[] STROKES = {0.045f, 0.09f};

    /**
     * Caches filled lazily per stroke and size bucket; entries are never cleared.
     */
    private static final ResourceLocation[][] RING = new ResourceLocation[STROKES.length][SIZES.length];
    private static final ResourceLocation[] DISC = new ResourceLocation[SIZES.length];

    /**
     * A circle of the given radius. Smooth at any size: the texture is picked
     * from the radius in physical pixels at call time, so a marker growing
     * with zoom upgrades its resolution as it does.
     */
    public static void ring(GuiGraphics g, float cx, float cy, float radius, int argb, boolean bold) {
        int level = level(radius);
        // Index 1 selects the bold stroke fraction in STROKES.
        int stroke = bold ? 1 : 0;
        if (RING[stroke][level] == null) RING[stroke][level] = make(SIZES[level], STROKES[stroke], false);
        blit(g, RING[stroke][level], SIZES[level], cx, cy, radius, argb);
    }

    /** A solid anti-aliased disc. */
    public static void disc(GuiGraphics g, float cx, float cy, float radius, int argb) {
        int level = level(radius);
        if (DISC[level] == null) DISC[level] = make(SIZES[level], 0f, true);
        blit(g, DISC[level], SIZES[level], cx, cy, radius, argb);
    }

    private static int level(float radius) {
        // The bucket is chosen from on-screen pixels: GUI radius times the window's GUI scale.
        // Radius 10 at scale 3 is 60px, which picks 64.
        double pixels = radius * 2.0 * Minecraft.m_91087_().m_91268_().m_85449_();
        for (int i = 0; i < SIZES.length; i++) if (SIZES[i] >= pixels) return i;
        return SIZES.length - 1;
    }

    private static void blit(GuiGraphics g, ResourceLocation tex, int size, float cx, float cy, float radius, int argb) {
        int a = argb >>> 24 & 0xFF;
        // Fully transparent calls return before any render state is touched, so nothing needs
        // resetting.
        if (a == 0) return;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor((argb >> 16 & 0xFF) / 255f, (argb >> 8 & 0xFF) / 255f,
                (argb & 0xFF) / 255f, a / 255f);
        g.m_280168_().m_85836_();
        // The texture's top-left goes to the circle's bounding corner, then it is scaled so size
        // texels span the diameter.
        g.m_280168_().m_252880_(cx - radius, cy - radius, 0);
        float k = (radius * 2f) / size;
        g.m_280168_().m_85841_(k, k, 1f);
        g.m_280163_(tex, 0, 0, 0, 0, size, size, size, size);
        g.m_280168_().m_85849_();
        // Reset so later draws are not tinted by this colour.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    private static ResourceLocation make(int size, float stroke, boolean filled) {
        NativeImage img = new NativeImage(size, size, true);
        float c = size / 2f;
        // At size 64: c = 32, outer = 31, and the thin inner radius is 31 - 1.395, about 29.6.
        float outer = c - 1f; // leave the edge transparent for the linear filter
        // A disc uses an inner radius of -1, so every distance passes the inner test.
        float inner = filled ? -1f : outer - Math.max(1f, stroke * outer);

        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int hits = 0;
                for (int sy = 0; sy < 4; sy++)
                    for (int sx = 0; sx < 4; sx++) {
                        // 4 by 4 sample points at the centres of quarter-pixel cells.
                        float dx = x + (sx + 0.5f) / 4f - c;
                        float dy = y + (sy + 0.5f) / 4f - c;
                        float d = (float) Math.sqrt(dx * dx + dy * dy);
                        if (d <= outer && d >= inner) hits++;
                    }
                // Colour is the tint's job - store pure coverage.
                img.m_84988_(x, y, (hits * 255 / 16) << 24 | 0xFFFFFF);
            }
        }
        DynamicTexture dyn = new DynamicTexture(img);
        // Linear filtering, so the scaled blit blends texels.
        dyn.m_117960_(true, false); // LINEAR: scaling is interpolation, not NN
        // The name encodes kind, stroke in thousandths and size (ring45_64, ring90_64, disc_64),
        // so each cache entry registers under its own location.
        return Minecraft.m_91087_().m_91097_()
                .m_118490_("velvarix_ring_" + (filled ? "disc" : ("ring" + Math.round(stroke * 1000))) + "_" + size, dyn);
    }
}
