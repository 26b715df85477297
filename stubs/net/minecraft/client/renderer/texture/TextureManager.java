// Stand-in for the host: net.minecraft.client.renderer.texture.TextureManager, the textures by id; loading reads resources, uploading is a no-op.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.resources.ResourceLocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextureManager implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(TextureManager.class);
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixRegister = new HashMap<>();
    private final DynamicTexture missing = new DynamicTexture(MissingTextureAtlasSprite.image());

    public TextureManager() {
        byPath.put(MissingTextureAtlasSprite.m_118071_(), missing);
        // The game's constructor registers no atlases; the model manager adds them on reload.
        for (ResourceLocation atlas : new ResourceLocation[]{TextureAtlas.f_118259_, TextureAtlas.f_118260_, Sheets.f_110740_}) {
            byPath.put(atlas, new TextureAtlas(atlas));
        }
    }

    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        texture = load(location, texture);
        AbstractTexture old = byPath.put(location, texture);
        if (old != null && old != texture && old != missing) old.close();
    }

    private AbstractTexture load(ResourceLocation location, AbstractTexture texture) {
        try {
            texture.m_6704_(net.minecraft.client.Minecraft.m_91087_().m_91098_());
            return texture;
        } catch (IOException e) {
            if (location != MissingTextureAtlasSprite.m_118071_()) {
                LOGGER.warn("Failed to load texture: {}", location, e);
            }
            return missing;
        }
    }

    public AbstractTexture m_118506_(ResourceLocation location) {
        AbstractTexture texture = byPath.get(location);
        if (texture == null) {
            texture = new SimpleTexture(location);
            m_118495_(location, texture);
            // The game returns the new SimpleTexture itself; re-reading the map here gives the
            // missing texture when loading failed.
            texture = byPath.get(location);
        }
        return texture;
    }

    public ResourceLocation m_118490_(String name, DynamicTexture texture) {
        int n = prefixRegister.merge(name, 1, Integer::sum);
        ResourceLocation location = new ResourceLocation("minecraft", String.format(java.util.Locale.ROOT, "dynamic/%s_%d", name, n));
        m_118495_(location, texture);
        return location;
    }

    public void m_118513_(ResourceLocation location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null && texture != missing) texture.close();
    }

    @Override
    public void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }
}
