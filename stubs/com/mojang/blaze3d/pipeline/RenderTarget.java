// Stand-in for the host: com.mojang.blaze3d.pipeline.RenderTarget, a framebuffer keeping its size, ids and clear colour.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.TextureUtil;

public abstract class RenderTarget {
    public int f_83915_;
    public int f_83916_;
    public int f_83917_;
    public int f_83918_;
    public final boolean f_83919_;
    public int f_83920_ = -1;
    protected int f_83923_ = -1;
    protected int f_83921_ = -1;
    protected int f_83924_;
    private final float[] clearChannels = {1.0F, 1.0F, 1.0F, 0.0F};

    protected RenderTarget(boolean useDepth) {
        this.f_83919_ = useDepth;
    }

    public void m_83941_(int width, int height, boolean clearError) {
        m_83930_();
        f_83917_ = f_83915_ = width;
        f_83918_ = f_83916_ = height;
        f_83920_ = TextureUtil.generateTextureId();
        f_83923_ = TextureUtil.generateTextureId();
        f_83921_ = f_83919_ ? TextureUtil.generateTextureId() : -1;
    }

    public void m_83930_() {
        if (f_83923_ > -1) TextureUtil.releaseTextureId(f_83923_);
        if (f_83921_ > -1) TextureUtil.releaseTextureId(f_83921_);
        f_83920_ = f_83923_ = f_83921_ = -1;
    }

    public void m_83936_(int filterMode) {
        f_83924_ = filterMode;
    }

    public void m_83931_(float r, float g, float b, float a) {
        clearChannels[0] = r;
        clearChannels[1] = g;
        clearChannels[2] = b;
        clearChannels[3] = a;
    }

    /**
     * Empty, like the next two methods, where the real class issues GL calls in each of them.
     */
    public void m_83945_(RenderTarget other) {
    }

    public void m_83947_(boolean setViewport) {
    }

    public void m_83954_(boolean clearError) {
    }

    public int m_83975_() {
        return f_83923_;
    }

    public int m_83980_() {
        return f_83921_;
    }
}
