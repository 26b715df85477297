// Stand-in for the host: net.minecraft.client.model.geom.EntityModelSet, bakes model layers by id.
package net.minecraft.client.model.geom;

import java.util.Map;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public class EntityModelSet implements ResourceManagerReloadListener {
    private Map<ModelLayerLocation, LayerDefinition> roots;

    public ModelPart m_171103_(ModelLayerLocation location) {
        // Layers are loaded on first use here; the real class starts empty and throws until
        // reloaded.
        if (roots == null) m_6213_(null); // not reloaded yet: take the layers registered so far
        LayerDefinition definition = roots.get(location);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + location);
        return definition.m_171564_();
    }

    @Override
    public void m_6213_(ResourceManager manager) {
        roots = LayerDefinitions.m_171110_();
    }
}
