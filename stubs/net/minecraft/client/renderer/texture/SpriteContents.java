// Stand-in for the host: net.minecraft.client.renderer.texture.SpriteContents, a sprite's name and pixels.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.resources.ResourceLocation;

public class SpriteContents implements AutoCloseable {
    private final ResourceLocation name;
    private final NativeImage originalImage;

    public SpriteContents(ResourceLocation name, NativeImage image) {
        this.name = name;
        this.originalImage = image;
    }

    public ResourceLocation m_246162_() {
        return name;
    }

    public int m_246492_() {
        return originalImage.m_84982_();
    }

    public int m_245330_() {
        return originalImage.m_85084_();
    }

    public NativeImage getOriginalImage() {
        return originalImage;
    }

    @Override
    public void close() {
        // With no mip levels here, only the source image is closed.
        originalImage.close();
    }
}
