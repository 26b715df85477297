// Stand-in for the host: net.minecraft.client.renderer.block.BlockModelShaper, the baked model per block state.
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {
    /**
     * This map is never filled in this stub, unlike the real class, so every state falls through
     * to the model manager's fallback.
     */
    private final Map<BlockState, BakedModel> modelByStateCache = new HashMap<>();

    public BakedModel m_110893_(BlockState state) {
        BakedModel model = modelByStateCache.get(state);
        return model != null ? model : net.minecraft.client.Minecraft.m_91087_().m_91304_().m_119409_();
    }

    public TextureAtlasSprite m_110882_(BlockState state) {
        return m_110893_(state).m_6160_();
    }
}
