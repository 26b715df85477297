// Stand-in for the host: a glyph placed on the font atlas; draws nothing.
package net.minecraft.client.gui.font.glyphs;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.gui.font.GlyphRenderTypes;
import org.joml.Matrix4f;

public class BakedGlyph {
    private final GlyphRenderTypes renderTypes;
    private final float u0, u1, v0, v1, left, right, up, down;

    public BakedGlyph(GlyphRenderTypes renderTypes, float u0, float u1, float v0, float v1,
                      float left, float right, float up, float down) {
        this.renderTypes = renderTypes;
        this.u0 = u0; this.u1 = u1; this.v0 = v0; this.v1 = v1;
        this.left = left; this.right = right; this.up = up; this.down = down;
    }

    /**
     * Empty body: this stub writes no vertices, unlike the game's glyph, which emits a textured
     * quad into the buffer.
     */
    public void m_5626_(boolean italic, float x, float y, Matrix4f pose, VertexConsumer buffer,
                        float r, float g, float b, float a, int light) {}
}
