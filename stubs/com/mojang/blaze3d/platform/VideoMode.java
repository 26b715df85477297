// Stand-in for the host: com.mojang.blaze3d.platform.VideoMode, one monitor mode.
package com.mojang.blaze3d.platform;

public final class VideoMode {
    private final int width;
    private final int height;
    private final int refreshRate;

    public VideoMode(int width, int height, int refreshRate) {
        this.width = width;
        this.height = height;
        this.refreshRate = refreshRate;
    }

    public int m_85332_() {
        return width;
    }

    public int m_85335_() {
        return height;
    }

    public int m_85341_() {
        return refreshRate;
    }

    /**
     * Colour depth is fixed at 24; the real class appends the sum of the mode's red, green and
     * blue bit counts.
     */
    public String m_85342_() {
        return width + "x" + height + "@" + refreshRate + ":24";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VideoMode v && v.width == width && v.height == height && v.refreshRate == refreshRate;
    }

    @Override
    public int hashCode() {
        return (width * 31 + height) * 31 + refreshRate;
    }
}
