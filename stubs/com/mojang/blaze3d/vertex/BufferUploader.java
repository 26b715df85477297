// Stand-in for the host: com.mojang.blaze3d.vertex.BufferUploader; the draw is a no-op.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
        buffer.m_231200_();
    }
}
