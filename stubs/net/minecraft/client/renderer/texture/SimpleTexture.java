// Stand-in for the host: net.minecraft.client.renderer.texture.SimpleTexture, a texture read from a resource PNG.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation f_118129_;

    public SimpleTexture(ResourceLocation location) {
        this.f_118129_ = location;
    }

    @Override
    public void m_6704_(ResourceManager manager) throws IOException {
        Resource resource = manager.m_213713_(f_118129_).orElseThrow(() -> new FileNotFoundException(f_118129_.toString()));
        try (InputStream in = resource.m_215507_(); NativeImage image = NativeImage.m_85058_(in)) {
            m_117966_();
            // Unlike the game, no .mcmeta is read, so clamping is never enabled.
            image.m_85013_(0, 0, 0, 0, 0, image.m_84982_(), image.m_85084_(), f_117951_, false, f_117952_, false);
        }
    }
}
