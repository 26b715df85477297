// Stand-in for the host: net.minecraft.client.renderer.MultiBufferSource, hands out a vertex consumer per render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.Map;

/**
 * Minecraft keeps one last render type and on a switch ends it unless it has a fixed buffer; this
 * stub keeps a type per builder and ends the one holding that builder.
 */
@FunctionalInterface
public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    static BufferSource m_109898_(BufferBuilder builder) {
        return new BufferSource(builder, Map.of());
    }

    /** Collects vertices per render type until a batch is ended; ending draws nothing. */
    class BufferSource implements MultiBufferSource {
        private final BufferBuilder shared;
        private final Map<RenderType, BufferBuilder> fixed;
        private final Map<BufferBuilder, RenderType> building = new HashMap<>();

        protected BufferSource(BufferBuilder shared, Map<RenderType, BufferBuilder> fixed) {
            this.shared = shared;
            this.fixed = fixed;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            BufferBuilder builder = fixed.getOrDefault(type, shared);
            RenderType current = building.get(builder);
            if (current != type) {
                if (current != null) m_109912_(current);
                builder.m_166779_(type.m_173186_(), type.m_110508_());
                building.put(builder, type);
            }
            return builder;
        }

        public void m_109911_() {
            for (RenderType type : new java.util.ArrayList<>(building.values())) m_109912_(type);
        }

        public void m_109912_(RenderType type) {
            BufferBuilder builder = fixed.getOrDefault(type, shared);
            if (building.get(builder) != type) return;
            building.remove(builder);
            BufferBuilder.RenderedBuffer rendered = builder.m_231168_();
            if (rendered != null) {
                type.m_110185_();
                rendered.m_231200_();
                type.m_110188_();
            }
        }
    }
}
