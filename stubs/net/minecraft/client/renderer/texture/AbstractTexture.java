// Stand-in for the host: net.minecraft.client.renderer.texture.AbstractTexture, a GPU texture id and its filter flags (no GL).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import java.io.IOException;
import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
    protected int f_117950_ = -1;
    protected boolean f_117951_;
    protected boolean f_117952_;

    /**
     * The flags are only stored here; the real method also sets the GL min and mag filters on the
     * bound texture.
     */
    public void m_117960_(boolean blur, boolean mipmap) {
        this.f_117951_ = blur;
        this.f_117952_ = mipmap;
    }

    public int m_117963_() {
        if (f_117950_ == -1) f_117950_ = TextureUtil.generateTextureId();
        return f_117950_;
    }

    public void m_117964_() {
        if (f_117950_ != -1) {
            TextureUtil.releaseTextureId(f_117950_);
            f_117950_ = -1;
        }
    }

    public abstract void m_6704_(ResourceManager manager) throws IOException;

    public void m_117966_() {
        RenderSystem.bindTexture(m_117963_());
    }

    @Override
    public void close() {
    }
}
