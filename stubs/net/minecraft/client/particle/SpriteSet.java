// Stand-in for the host: net.minecraft.client.particle.SpriteSet, the sprites of one particle type.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

/**
 * The game also picks sprites by age.
 */
public interface SpriteSet {
    TextureAtlasSprite m_213979_(RandomSource random);
}
