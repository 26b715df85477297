// Stand-in for the host: com.mojang.blaze3d.platform.Window; no native window (handle 0), sizes and GUI scale are kept.
package com.mojang.blaze3d.platform;

import java.util.Optional;

public final class Window {
    // Declaration order of the int fields matters: the mod reads them by index (6..9).
    private int windowedX;
    private int windowedY;
    private int windowedWidth;
    private int windowedHeight;
    private int x;
    private int y;
    private int width;
    private int height;
    private int framebufferWidth;
    private int framebufferHeight;
    private int guiScaledWidth;
    private int guiScaledHeight;
    private double guiScale = 1.0;
    private boolean fullscreen;
    private boolean vsync;
    private Optional<VideoMode> preferredFullscreenVideoMode = Optional.empty();

    public Window(int width, int height) {
        this.windowedWidth = this.width = this.framebufferWidth = width;
        this.windowedHeight = this.height = this.framebufferHeight = height;
        m_85378_(1.0);
    }

    public long m_85439_() {
        return 0L;
    }

    public int m_85441_() {
        return framebufferWidth;
    }

    public int m_85442_() {
        return framebufferHeight;
    }

    public int m_85443_() {
        return width;
    }

    public int m_85444_() {
        return height;
    }

    public int m_85445_() {
        return guiScaledWidth;
    }

    public int m_85446_() {
        return guiScaledHeight;
    }

    public double m_85449_() {
        return guiScale;
    }

    public void m_85378_(double scale) {
        guiScale = scale;
        int w = (int) (framebufferWidth / scale);
        int h = (int) (framebufferHeight / scale);
        guiScaledWidth = framebufferWidth / scale > w ? w + 1 : w;
        guiScaledHeight = framebufferHeight / scale > h ? h + 1 : h;
    }

    /** The largest scale (up to guiScale, 0 = no limit) that keeps at least 320x240 GUI pixels. */
    public int m_85385_(int guiScale, boolean forceUnicode) {
        int scale = 1;
        while (scale != guiScale && scale < framebufferWidth && scale < framebufferHeight
                && framebufferWidth / (scale + 1) >= 320 && framebufferHeight / (scale + 1) >= 240) {
            scale++;
        }
        if (forceUnicode && scale % 2 != 0) scale++;
        return scale;
    }

    public Monitor m_85450_() {
        return null; // no display attached
    }

    public Optional<VideoMode> m_85436_() {
        return preferredFullscreenVideoMode;
    }

    public void m_85405_(Optional<VideoMode> mode) {
        preferredFullscreenVideoMode = mode;
    }

    public void m_85437_() {
        if (fullscreen) preferredFullscreenVideoMode.ifPresent(m -> resize(m.m_85332_(), m.m_85335_()));
    }

    public boolean m_85440_() {
        return fullscreen;
    }

    /**
     * Only swaps the stored position and size; the real class also switches the native window's
     * mode.
     */
    public void m_85438_() {
        fullscreen = !fullscreen;
        if (fullscreen) {
            windowedX = x;
            windowedY = y;
            windowedWidth = width;
            windowedHeight = height;
            m_85437_();
        } else {
            x = windowedX;
            y = windowedY;
            resize(windowedWidth, windowedHeight);
        }
    }

    public void m_166447_(int w, int h) {
        fullscreen = false;
        windowedWidth = w;
        windowedHeight = h;
        resize(w, h);
    }

    /**
     * Only stores the flag; the real class also sets the swap interval.
     */
    public void m_85409_(boolean vsync) {
        this.vsync = vsync;
    }

    private void resize(int w, int h) {
        width = framebufferWidth = w;
        height = framebufferHeight = h;
        m_85378_(guiScale);
    }
}
