// Stand-in for the host: com.mojang.blaze3d.vertex.VertexBuffer, a GPU buffer keeping its vertex count.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

/**
 * Keeps only the uploaded vertex count and format; binding, drawing and closing touch no GPU
 * buffer, unlike the game's VertexBuffer.
 */
public class VertexBuffer implements AutoCloseable {
    private static VertexBuffer bound;
    private final Usage usage;
    private int vertexCount;
    private VertexFormat format;
    private boolean closed;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    public void m_231221_(BufferBuilder.RenderedBuffer buffer) {
        if (closed) return;
        vertexCount = buffer.vertexCount;
        format = buffer.format;
        buffer.m_231200_();
    }

    public void m_85921_() {
        bound = this;
    }

    public static void m_85931_() {
        bound = null;
    }

    public void m_253207_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    @Override
    public void close() {
        closed = true;
        if (bound == this) bound = null;
    }

    public enum Usage {
        STATIC
    }
}
