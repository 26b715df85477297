// Stand-in for the host: com.mojang.blaze3d.vertex.BufferBuilder; counts vertices, draws nothing.
package com.mojang.blaze3d.vertex;

/**
 * Tracks only whether a batch is open and how many vertices it ended; the per-vertex setters drop
 * their data, unlike the game's BufferBuilder, which writes it into a byte buffer.
 */
public class BufferBuilder implements VertexConsumer {
    private boolean building;
    private VertexFormat format;
    private VertexFormat.Mode mode;
    private int vertices;

    /**
     * The capacity argument is ignored.
     */
    public BufferBuilder(int capacity) {
    }

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        this.building = true;
        this.mode = mode;
        this.format = format;
        this.vertices = 0;
    }

    public boolean m_85732_() {
        return building;
    }

    public RenderedBuffer m_231175_() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        return new RenderedBuffer(format, mode, vertices);
    }

    public RenderedBuffer m_231168_() {
        RenderedBuffer out = m_231175_();
        return out.vertexCount == 0 ? null : out;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        return this;
    }

    @Override
    public void m_5752_() {
        if (!building) throw new IllegalStateException("Not building!");
        vertices++;
    }

    @Override
    public void m_7404_(int r, int g, int b, int a) {
    }

    @Override
    public void m_141991_() {
    }

    public static final class RenderedBuffer {
        final VertexFormat format;
        final VertexFormat.Mode mode;
        final int vertexCount;
        private boolean released;

        RenderedBuffer(VertexFormat format, VertexFormat.Mode mode, int vertexCount) {
            this.format = format;
            this.mode = mode;
            this.vertexCount = vertexCount;
        }

        public void m_231200_() {
            released = true;
        }
    }
}
