// Stand-in for the host: com.mojang.blaze3d.platform.NativeImage, a real ABGR pixel array; GPU transfers are no-ops.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean zero) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        // The zero flag is ignored: a new Java array is all zero, so pixels always start at 0,
        // where the real class leaves memory uncleared when the flag is false.
        this.pixels = new int[width * height];
    }

    public static NativeImage m_85058_(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Could not load image: not a readable PNG");
        NativeImage out = new NativeImage(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < out.height; y++) {
            for (int x = 0; x < out.width; x++) {
                out.pixels[y * out.width + x] = swapRedBlue(img.getRGB(x, y));
            }
        }
        return out;
    }

    private static int swapRedBlue(int c) {
        return (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16);
    }

    private void check(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
    }

    public int m_84982_() {
        return width;
    }

    public int m_85084_() {
        return height;
    }

    public int m_84985_(int x, int y) {
        check(x, y);
        return pixels[y * width + x];
    }

    public void m_84988_(int x, int y, int abgr) {
        check(x, y);
        pixels[y * width + x] = abgr;
    }

    public void m_85054_(NativeImage from) {
        if (from.width != width || from.height != height)
            throw new IllegalArgumentException("Image size mismatch while copying");
        System.arraycopy(from.pixels, 0, pixels, 0, pixels.length);
    }

    /** The pixels as ARGB, row by row. */
    public int[] m_85118_() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        int[] out = new int[pixels.length];
        for (int i = 0; i < out.length; i++) out[i] = swapRedBlue(pixels[i]);
        return out;
    }

    public void m_85045_(int level, boolean opaque) {
    }

    public void m_85013_(int level, int xOff, int yOff, int x, int y, int w, int h,
                         boolean blur, boolean clamp, boolean mipmap, boolean autoClose) {
        if (autoClose) close();
    }

    @Override
    public void close() {
        pixels = null;
    }
}
