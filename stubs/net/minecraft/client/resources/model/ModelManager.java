// Stand-in for the host: the baked models and texture atlases; nothing is baked without a renderer, so lookups give the missing model.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    private final Map<ResourceLocation, BakedModel> models = new HashMap<>();
    /** The missing model: a plain block model with the missing sprite, no faces, no transforms or overrides. */
    private final BakedModel missing = new BakedModel() {
        // The game's missing model is a cube of missing-texture faces; this one has no quads.
        @Override public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) { return List.of(); }
        @Override public boolean m_7541_() { return true; }
        @Override public boolean m_7539_() { return true; }
        @Override public boolean m_7547_() { return true; }
        @Override public boolean m_7521_() { return false; }
        @Override public TextureAtlasSprite m_6160_() { return MissingTextureAtlasSprite.sprite(); }
        @Override public ItemTransforms m_7442_() { return ItemTransforms.f_111786_; }
        @Override public ItemOverrides m_7343_() { return ItemOverrides.f_111734_; }
    };

    public TextureAtlas m_119428_(ResourceLocation atlas) {
        // Unknown ids give a new empty atlas here; the game throws for an atlas it has not loaded.
        return atlases.computeIfAbsent(atlas, id -> Minecraft.m_91087_().m_91097_().m_118506_(id) instanceof TextureAtlas known
                ? known : new TextureAtlas(id));
    }

    public BakedModel m_119422_(ResourceLocation id) { return models.getOrDefault(id, missing); }
    public BakedModel m_119409_() { return missing; }
}
