package com.velvarix.client;

import com.velvarix.VelvaRix;
import com.velvarix.net.s2c.S2CSeaFog;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.BitSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The part of the sea you have been to.
 *
 * Holds the explored-cell mask sent by the server and can turn it into a fog
 * texture for the sea map.
 */
@OnlyIn(Dist.CLIENT)
public final class SeaFogMap {

    private SeaFogMap() {}

    private static final ResourceLocation ID = VelvaRix.id("dynamic/sea_fog");

    /** The map we are turning into a texture. */
    private static int size, cell;
    private static double radius;
    private static BitSet bits = new BitSet();

    private static DynamicTexture texture;
    private static boolean dirty;

    public static void accept(S2CSeaFog packet) {
        size = packet.size;
        cell = packet.cell;
        radius = packet.radius;
        // Bits are row-major, one per cell: index z * size + x. A set bit means explored.
        bits = BitSet.valueOf(packet.bits);
        dirty = true;
    }

    /** Always false. */
    public static boolean known() { return false; }

    /** Whether this point has been seen: always true, so everything is shown. */
    public static boolean revealed(double x, double z) {
        return true;
    }

    /** Subdivisions per WATER CELL in the shown texture. */
    private static int sub = 8;

    /**
     * Fog colours: the paper, a diagonal hatching, rare specks of grain, and
     * the line drawn along the edge of the fog.
     */
    private static final int FOG_PAPER = 0xCDB892;
    private static final int FOG_HATCH = 0xAE925F;
    private static final int FOG_SPECK = 0xB9A177;
    private static final int FOG_EDGE = 0x7A5A36;

    /** 1 for an unexplored cell inside the radius, 0 otherwise (and off the map). */
    private static float fogAt(int x, int z, double r2) {
        if (x < 0 || z < 0 || x >= size || z >= size) return 0f;
        // Cells beyond the radius carry no fog.
        double wx = x * cell + cell / 2.0 - radius;
        double wz = z * cell + cell / 2.0 - radius;
        if (wx * wx + wz * wz > r2) return 0f;
        return bits.get(z * size + x) ? 0f : 1f;
    }

    /** 0xRRGGBB + alpha -> NativeImage's little-endian ABGR. */
    private static int abgr(int rgb, int a) {
        int b = rgb & 0xFF, g = (rgb >> 8) & 0xFF, r = (rgb >> 16) & 0xFF;
        // For example, abgr(0x112233, 255) gives 0xFF332211.
        return (a << 24) | (b << 16) | (g << 8) | r;
    }

    private static void upload() {
        // Fewer subdivisions for a big board: the texture must stay affordable.
        sub = Math.max(2, Math.min(8, 1024 / Math.max(1, size)));
        int side = size * sub;
        // The texture is rebuilt only when its side changes. Otherwise the same image is rewritten
        // in place.
        if (texture == null || texture.m_117991_() == null || texture.m_117991_().m_84982_() != side) {
            if (texture != null) texture.close();
            texture = new DynamicTexture(side, side, false);
            Minecraft.m_91087_().m_91097_().m_118495_(ID, texture);
        }
        NativeImage img = texture.m_117991_();
        // Padding by one cell keeps fog on cells that are only partly inside the radius.
        double r2 = (radius + cell) * (radius + cell);

        // Fog per cell with a one-cell border, so interpolation at the map's
        // edge has neighbours; cells off the map read as clear.
        float[] g = new float[(size + 2) * (size + 2)];
        for (int cz = -1; cz <= size; cz++) for (int cx = -1; cx <= size; cx++) {
            g[(cz + 1) * (size + 2) + cx + 1] = fogAt(cx, cz, r2);
        }

        for (int py = 0; py < side; py++) {
            for (int px = 0; px < side; px++) {
                // Bilinear across the cell centres.
                float gx = (px + 0.5f) / sub - 0.5f; // in cells, -0.5 .. size-0.5
                float gz = (py + 0.5f) / sub - 0.5f;
                int ix = (int) Math.floor(gx), iz = (int) Math.floor(gz);
                float fx = gx - ix, fz = gz - iz;
                float a = g[(iz + 1) * (size + 2) + ix + 1];
                float b = g[(iz + 1) * (size + 2) + ix + 2];
                float c = g[(iz + 2) * (size + 2) + ix + 1];
                float d = g[(iz + 2) * (size + 2) + ix + 2];
                float f = (a * (1 - fx) + b * fx) * (1 - fz) + (c * (1 - fx) + d * fx) * fz;
                // Fog levels: up to 0.3 is clear, 0.3 to 0.42 fades in, 0.42 to 0.52 is the drawn
                // edge, and anything above is full paper.
                if (f <= 0.3f) { // seen water
                    img.m_84988_(px, py, 0);
                    continue;
                }

                // Per-pixel noise: a hash of the texel position.
                int h = px * 73856093 ^ py * 19349663;
                h = (h ^ (h >>> 13)) * 0x5bd1e995;
                int rgb = FOG_PAPER, a8 = 255;
                // The remainder is 0 on every seventh diagonal, negative differences included.
                if ((px - py) % 7 == 0) rgb = FOG_HATCH;  // hatching, one diagonal way
                else if ((h & 63) == 0) rgb = FOG_SPECK;  // rare specks of grain
                if (f < 0.42f) {
                    // Thin fog fades out towards the seen water.
                    a8 = Math.round((f - 0.3f) / 0.12f * 170f);
                } else if (f < 0.52f) {
                    rgb = FOG_EDGE; // the drawn edge of the fog
                    a8 = 230;
                }
                img.m_84988_(px, py, abgr(rgb, a8));
            }
        }
        texture.m_117985_();
        texture.m_117960_(true, false); // bilinear, no mipmaps
        dirty = false;
    }

    /** Whether the fog overlay is drawn; it is switched off. */
    private static final boolean FOG = false;

    /** Draws nothing while the fog overlay is off. */
    public static void draw(GuiGraphics g, float left, float top, double scale) {}

    public static double radius() { return radius; }

    public static void forget() {
        // Size 0 leaves an empty map and empty fog grid until the next packet.
        size = 0;
        bits = new BitSet();
        dirty = true;
    }
}
