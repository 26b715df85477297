// Stand-in for the host: com.mojang.blaze3d.platform.Monitor, a display with its modes.
package com.mojang.blaze3d.platform;

import java.util.List;

public final class Monitor {
    private final List<VideoMode> modes;
    private final VideoMode current;

    /**
     * Modes are fixed at construction; the real class reads them from the platform.
     */
    public Monitor(List<VideoMode> modes, VideoMode current) {
        this.modes = List.copyOf(modes);
        this.current = current;
    }

    public VideoMode m_84944_(int index) {
        return modes.get(index);
    }

    public int m_84953_() {
        return modes.size();
    }

    public VideoMode m_84950_() {
        return current;
    }
}
