// Stand-in for the host: net.minecraft.client.renderer.texture.MissingTextureAtlasSprite, the magenta-black checker shown for unknown textures.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.resources.ResourceLocation;

public final class MissingTextureAtlasSprite {
    private static final ResourceLocation LOCATION = new ResourceLocation("minecraft", "missingno");
    private static TextureAtlasSprite sprite;

    public static ResourceLocation m_118071_() {
        return LOCATION;
    }

    static NativeImage image() {
        NativeImage image = new NativeImage(16, 16, false);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                image.m_84988_(x, y, (y < 8) ^ (x < 8) ? 0xFFF800F8 : 0xFF000000);
            }
        }
        return image;
    }

    /** The missing sprite filling a 16x16 atlas of its own. */
    public static synchronized TextureAtlasSprite sprite() {
        if (sprite == null) {
            sprite = new TextureAtlasSprite(LOCATION, new SpriteContents(LOCATION, image()), 16, 16, 0, 0);
        }
        return sprite;
    }
}
