// Stand-in for the host: com.mojang.blaze3d.vertex.VertexConsumer, the vertex builder interface.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public interface VertexConsumer {
    VertexConsumer m_5483_(double x, double y, double z);

    VertexConsumer m_6122_(int r, int g, int b, int a);

    VertexConsumer m_7421_(float u, float v);

    VertexConsumer m_7122_(int u, int v);

    VertexConsumer m_7120_(int u, int v);

    VertexConsumer m_5601_(float x, float y, float z);

    void m_5752_();

    void m_7404_(int r, int g, int b, int a);

    void m_141991_();

    default void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v,
                         int overlay, int light, float nx, float ny, float nz) {
        m_5483_(x, y, z);
        m_85950_(r, g, b, a);
        m_7421_(u, v);
        m_86008_(overlay);
        m_85969_(light);
        m_5601_(nx, ny, nz);
        m_5752_();
    }

    default VertexConsumer m_85950_(float r, float g, float b, float a) {
        return m_6122_((int) (r * 255.0F), (int) (g * 255.0F), (int) (b * 255.0F), (int) (a * 255.0F));
    }

    default VertexConsumer m_85969_(int packedLight) {
        return m_7120_(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF);
    }

    default VertexConsumer m_86008_(int packedOverlay) {
        return m_7122_(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF);
    }

    default VertexConsumer m_252986_(Matrix4f m, float x, float y, float z) {
        Vector4f v = m.transform(new Vector4f(x, y, z, 1.0F));
        return m_5483_(v.x(), v.y(), v.z());
    }

    default VertexConsumer m_252939_(Matrix3f m, float x, float y, float z) {
        Vector3f n = m.transform(new Vector3f(x, y, z));
        return m_5601_(n.x(), n.y(), n.z());
    }

    /** Sends a baked quad's four vertices, transformed by the pose and tinted. */
    default void m_85987_(PoseStack.Pose pose, BakedQuad quad, float r, float g, float b, int light, int overlay) {
        int[] v = quad.m_111303_();
        // The stride is taken from the array length, so a short array sends nothing; the game's
        // version reads a fixed block-format stride.
        int stride = v.length / 4;
        if (stride < 6) return;
        Vector3f n = pose.m_252943_().transform(new Vector3f(quad.m_111306_().m_122429_(),
                quad.m_111306_().m_122430_(), quad.m_111306_().m_122431_()));
        for (int i = 0; i < 4; i++) {
            int o = i * stride;
            Vector4f p = pose.m_252922_().transform(new Vector4f(Float.intBitsToFloat(v[o]), Float.intBitsToFloat(v[o + 1]),
                    Float.intBitsToFloat(v[o + 2]), 1.0F));
            int abgr = v[o + 3];
            m_5954_(p.x(), p.y(), p.z(), r * (abgr & 255) / 255.0F, g * (abgr >> 8 & 255) / 255.0F, b * (abgr >> 16 & 255) / 255.0F,
                    (abgr >>> 24) / 255.0F, Float.intBitsToFloat(v[o + 4]), Float.intBitsToFloat(v[o + 5]),
                    overlay, light, n.x(), n.y(), n.z());
        }
    }
}
