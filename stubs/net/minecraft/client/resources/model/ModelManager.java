// Stand-in for the host: the baked models and texture atlases; nothing is baked without a renderer, so lookups give the missing model.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public class ModelManager {
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    private final Map<ResourceLocation, BakedModel> models = new HashMap<>();
    private BakedModel missing;

    public TextureAtlas m_119428_(ResourceLocation atlas) {
        return atlases.computeIfAbsent(atlas, id -> Minecraft.m_91087_().m_91097_().m_118506_(id) instanceof TextureAtlas known
                ? known : new TextureAtlas(id));
    }

    public BakedModel m_119422_(ResourceLocation id) { return models.getOrDefault(id, missing); }
    public BakedModel m_119409_() { return missing; }
}
