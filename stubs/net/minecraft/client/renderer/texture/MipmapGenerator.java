// Stand-in for the host: net.minecraft.client.renderer.texture.MipmapGenerator, halves an image per level by averaging 2x2 pixels.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class MipmapGenerator {
    public static NativeImage[] m_246246_(NativeImage[] images, int levels) {
        if (levels + 1 <= images.length) return images;
        NativeImage[] out = new NativeImage[levels + 1];
        System.arraycopy(images, 0, out, 0, images.length);
        for (int level = images.length; level <= levels; level++) {
            NativeImage prev = out[level - 1];
            int w = Math.max(1, prev.m_84982_() >> 1);
            int h = Math.max(1, prev.m_85084_() >> 1);
            NativeImage next = new NativeImage(w, h, false);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int[] sum = new int[4];
                    for (int dy = 0; dy < 2; dy++) {
                        for (int dx = 0; dx < 2; dx++) {
                            int c = prev.m_84985_(Math.min(x * 2 + dx, prev.m_84982_() - 1), Math.min(y * 2 + dy, prev.m_85084_() - 1));
                            // Channels are averaged linearly here, whereas the game blends mip
                            // levels in gamma space.
                            for (int ch = 0; ch < 4; ch++) sum[ch] += c >>> (ch * 8) & 0xFF;
                        }
                    }
                    int c = 0;
                    for (int ch = 0; ch < 4; ch++) c |= (sum[ch] / 4) << (ch * 8);
                    next.m_84988_(x, y, c);
                }
            }
            out[level] = next;
        }
        return out;
    }
}
