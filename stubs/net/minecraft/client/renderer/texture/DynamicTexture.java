// Stand-in for the host: net.minecraft.client.renderer.texture.DynamicTexture, a texture that holds its own NativeImage.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.server.packs.resources.ResourceManager;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    /**
     * Neither constructor here prepares GPU storage with TextureUtil.prepareImage, as the real
     * constructors do.
     */
    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        m_117985_();
    }

    public DynamicTexture(int width, int height, boolean zero) {
        this.pixels = new NativeImage(width, height, zero);
    }

    @Override
    public void m_6704_(ResourceManager manager) {
    }

    public void m_117985_() {
        if (pixels != null) {
            m_117966_();
            pixels.m_85013_(0, 0, 0, 0, 0, pixels.m_84982_(), pixels.m_85084_(), f_117951_, false, f_117952_, false);
        }
    }

    public NativeImage m_117991_() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            m_117964_();
            pixels = null;
        }
    }
}
