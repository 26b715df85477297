package com.velvarix.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * A gradient frame drawn around the screen edge out of colour quads: full
 * alpha at the rim, fading to nothing toward the middle.
 */
@OnlyIn(Dist.CLIENT)
public final class Vignette {

    private Vignette() {}

    /**
     * Paint a ring of {@code rgb} around the screen edge, {@code alpha} at
     * the rim, fading to nothing {@code reach} pixels in.
     */
    public static void ring(GuiGraphics g, int width, int height, int reach, int alpha, int rgb) {
        // A zero or negative alpha or reach draws nothing and leaves the render state untouched.
        if (alpha <= 0 || reach <= 0) return;
        // Two bands: the outer one fades from full alpha to 38%, the inner
        // one from there to nothing.
        float split = reach * 0.45F;
        // Unpacks 0xRRGGBB into 0..1 floats; any bits above 24 are ignored.
        float r = ((rgb >> 16) & 0xFF) / 255.0F;
        float gr = ((rgb >> 8) & 0xFF) / 255.0F;
        float b = (rgb & 0xFF) / 255.0F;
        float a = alpha / 255.0F;

        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Culling is disabled because the quad windings differ between sides.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);

        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        // Both bands go into one buffer and are uploaded in a single draw.
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // With reach 100, the outer band covers 0 to 45 px, fading from a to 0.38a, and the inner
        // band covers 45 to 100 px.
        frame(buf, m, width, height, 0, split, r, gr, b, a, a * 0.38F);
        frame(buf, m, width, height, split, reach, r, gr, b, a * 0.38F, 0);
        BufferUploader.m_231202_(buf.m_231175_());

        // Leaves cull on and blend off regardless of their state on entry.
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /** The four quads of one frame band between two insets. */
    private static void frame(BufferBuilder buf, Matrix4f m, int w, int h, float from, float to,
                              float r, float g, float b, float aOut, float aIn) {
        // Outer and inner rectangles are inset by from and to; each side is a trapezoid between
        // them, so corners meet without overlap.
        float ox0 = from, oy0 = from, ox1 = w - from, oy1 = h - from;
        float ix0 = to, iy0 = to, ix1 = w - to, iy1 = h - to;
        quad(buf, m, ox0, oy0, aOut, ix0, iy0, aIn, ix1, iy0, aIn, ox1, oy0, aOut, r, g, b); // top
        quad(buf, m, ix0, iy1, aIn, ox0, oy1, aOut, ox1, oy1, aOut, ix1, iy1, aIn, r, g, b); // bottom
        quad(buf, m, ox0, oy0, aOut, ox0, oy1, aOut, ix0, iy1, aIn, ix0, iy0, aIn, r, g, b); // left
        quad(buf, m, ix1, iy0, aIn, ix1, iy1, aIn, ox1, oy1, aOut, ox1, oy0, aOut, r, g, b); // right
    }

    private static void quad(BufferBuilder buf, Matrix4f m,
                             float x0, float y0, float a0, float x1, float y1, float a1,
                             float x2, float y2, float a2, float x3, float y3, float a3,
                             float r, float g, float b) {
        // Positions pass through the gui pose matrix, so the current gui transforms apply.
        buf.m_252986_(m, x0, y0, 0).m_85950_(r, g, b, a0).m_5752_();
        buf.m_252986_(m, x1, y1, 0).m_85950_(r, g, b, a1).m_5752_();
        buf.m_252986_(m, x2, y2, 0).m_85950_(r, g, b, a2).m_5752_();
        buf.m_252986_(m, x3, y3, 0).m_85950_(r, g, b, a3).m_5752_();
    }
}
