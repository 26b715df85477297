package com.velvarix.client.render;

import com.velvarix.VelvaRix;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Skins derived from vanilla textures: keep the luminance structure of the vanilla
 * texture, strip the hue, and recolour into a palette.
 * Shared with the Tide Warden via {@link #get(String, ResourceLocation, Palette)}.
 */
@OnlyIn(Dist.CLIENT)
public final class TideSkins {

    /** dark / mid / light shading stops, a glow colour and a shell accent. */
    public record Palette(int dark, int mid, int light, int glow, int shell) {}

    /**
     * Cache keyed by the skin key, client-side and unsynchronised; a failed key caches the vanilla
     * location so loading is not retried every frame.
     */
    private static final Map<String, ResourceLocation> MADE = new HashMap<>();

    private TideSkins() {}

    /** The recoloured texture for {@code key}, generating (and registering) it once. */
    public static ResourceLocation get(String key, ResourceLocation vanilla, Palette palette) {
        ResourceLocation done = MADE.get(key);
        if (done != null) return done;
        ResourceLocation id = VelvaRix.id("dynamic/tide_" + key);
        try {
            Resource res = Minecraft.m_91087_().m_91098_()
                    .m_213713_(vanilla).orElseThrow(() ->
                            new IllegalStateException("no " + vanilla));
            NativeImage image;
            try (InputStream in = res.m_215507_()) {
                image = NativeImage.m_85058_(in);
            }
            // Seeding by the key's hash keeps the speckle pattern the same each time the same key
            // is generated.
            recolour(image, palette, key.hashCode());
            Minecraft.m_91087_().m_91097_().m_118495_(id, new DynamicTexture(image));
            MADE.put(key, id);
            return id;
        } catch (Exception failed) {
            // a failed skin falls back to the vanilla texture
            VelvaRix.LOGGER.warn("[VelvaRix] tide skin {} fell back to vanilla: {}",
                    key, failed.toString());
            // Caching the fallback means later calls return vanilla without logging again.
            MADE.put(key, vanilla);
            return vanilla;
        }
    }

    /**
     * Maps luminance onto the palette, keeps bright saturated pixels as glow, then adds
     * deterministic shell and dark speckles seeded by the key.
     */
    private static void recolour(NativeImage image, Palette palette, int seed) {
        // Pixels are read as ABGR ints: red in the low byte, alpha in the top byte.
        int w = image.m_84982_();
        int h = image.m_85084_();
        // pass 1: the source's own luminance range, visible pixels only (alpha >= 16)
        float lo = 1.0F;
        float hi = 0.0F;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = image.m_84985_(x, y);
                // Nearly transparent pixels are skipped here and below so they neither stretch the
                // range nor get recoloured.
                if ((c >>> 24) < 16) continue;
                float l = luma(c);
                lo = Math.min(lo, l);
                hi = Math.max(hi, l);
            }
        }
        // A minimum span of 0.08 stops near-flat or fully transparent images from dividing by zero
        // or blowing tiny differences up to full contrast; if nothing is visible, lo=1 and hi=0
        // still give 0.08.
        float span = Math.max(0.08F, hi - lo);
        // pass 2: remap + markings
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = image.m_84985_(x, y);
                int a = c >>> 24;
                if (a < 16) continue;
                int r = c & 0xff;
                int g = c >> 8 & 0xff;
                int b = c >> 16 & 0xff;
                int max = Math.max(r, Math.max(g, b));
                int min = Math.min(r, Math.min(g, b));
                float sat = max == 0 ? 0.0F : (max - min) / (float) max;
                int out;
                if (sat > 0.5F && max > 170) {
                    // bright saturated pixels (eyes and the like) take the glow colour
                    float k = 0.75F + 0.25F * max / 255.0F;
                    out = scale(palette.glow(), k);
                } else {
                    float l = Mth.m_14036_((luma(c) - lo) / span, 0.0F, 1.0F);
                    out = l < 0.5F
                            ? mix(palette.dark(), palette.mid(), l / 0.5F)
                            : mix(palette.mid(), palette.light(), (l - 0.5F) / 0.5F);
                    // Per-pixel hash: about 1 in 29 mid-tone pixels become shell and about 1 in 17
                    // of the rest darken by 35%; floorMod keeps negative hashes in range.
                    int hash = x * 73856093 ^ y * 19349663 ^ seed;
                    if (Math.floorMod(hash, 29) == 0 && l > 0.25F && l < 0.8F) {
                        out = palette.shell();
                    } else if (Math.floorMod(hash, 17) == 0) {
                        out = mix(out, palette.dark(), 0.35F);
                    }
                }
                // Palette colours are 0xRRGGBB, so red and blue are swapped back into ABGR order
                // and the source alpha is kept.
                image.m_84988_(x, y, (a << 24)
                        | ((out & 0xff) << 16) | (((out >> 8) & 0xff) << 8)
                        | ((out >> 16) & 0xff));
            }
        }
    }

    /** ABGR → perceptual luminance in 0..1. */
    private static float luma(int abgr) {
        int r = abgr & 0xff;
        int g = abgr >> 8 & 0xff;
        int b = abgr >> 16 & 0xff;
        return (0.299F * r + 0.587F * g + 0.114F * b) / 255.0F;
    }

    /**
     * Works on 0xRRGGBB ints with t in 0..1 and drops any alpha.
     */
    private static int mix(int from, int to, float t) {
        int r = Math.round(Mth.m_14179_(t, from >> 16 & 0xff, to >> 16 & 0xff));
        int g = Math.round(Mth.m_14179_(t, from >> 8 & 0xff, to >> 8 & 0xff));
        int b = Math.round(Mth.m_14179_(t, from & 0xff, to & 0xff));
        return r << 16 | g << 8 | b;
    }

    private static int scale(int rgb, float k) {
        // Each channel is clamped because k may push it past 255.
        int r = Mth.m_14045_(Math.round((rgb >> 16 & 0xff) * k), 0, 255);
        int g = Mth.m_14045_(Math.round((rgb >> 8 & 0xff) * k), 0, 255);
        int b = Mth.m_14045_(Math.round((rgb & 0xff) * k), 0, 255);
        return r << 16 | g << 8 | b;
    }
}
