// Stand-in for the host: net.minecraft.client.renderer.texture.TextureAtlas, sprites by name on one atlas; unknown names give the missing sprite.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation f_118259_ = new ResourceLocation("minecraft", "textures/atlas/blocks.png");
    public static final ResourceLocation f_118260_ = new ResourceLocation("minecraft", "textures/atlas/particles.png");
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> texturesByName = new HashMap<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    @Override
    public void m_6704_(ResourceManager manager) {
    }

    public TextureAtlasSprite m_118316_(ResourceLocation name) {
        TextureAtlasSprite sprite = texturesByName.get(name);
        // Nothing fills the map, so a shared missing sprite is returned, not one on this atlas.
        return sprite != null ? sprite : MissingTextureAtlasSprite.sprite();
    }
}
