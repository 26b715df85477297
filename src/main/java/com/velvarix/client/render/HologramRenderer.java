package com.velvarix.client.render;

import com.velvarix.client.ClientHolograms;
import com.velvarix.client.screen.OceanLogo;
import com.velvarix.location.Hologram;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Draws wordmark holograms into the world: the logo glyphs built from
 * block cells, turned to face the camera, with a shadow layer and lit and
 * shaded edges.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class HologramRenderer {

    private static final float PIXEL = 0.025f;
    /** Draw distance for holograms other than the wordmark. */
    private static final double RANGE = 64.0;
    /** Draw distance for the wordmark. */
    private static final double LOGO_RANGE = 192.0;
    /** Block size of one logo silhouette pixel. */
    private static final float LOGO_CELL = 0.1f;
    /** Depth step between stacked layers so they do not Z-fight. */
    private static final float LIFT = 0.0008f;

    private HologramRenderer() {}

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Only one stage is drawn, since this event fires once per stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        List<Hologram> list = ClientHolograms.all();
        if (list.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        // The f_92062_ option flag gates the whole pass; while it is set, nothing is drawn.
        if (mc.f_91073_ == null || mc.f_91066_.f_92062_) return;
        ResourceLocation dim = mc.f_91073_.m_46472_().m_135782_();
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        Font font = mc.f_91062_;
        for (Hologram h : list) {
            if (!dim.equals(h.dimension())) continue;
            double dx = h.x() - cam.f_82479_, dy = h.y() - cam.f_82480_, dz = h.z() - cam.f_82481_;
            // Range checks compare squared distances so no square root is needed. For example, a
            // wordmark is kept out to 192 blocks, which is a squared distance of 36864.
            double range = h.style() == Hologram.Style.WORDMARK ? LOGO_RANGE : RANGE;
            if (dx * dx + dy * dy + dz * dz > range * range) continue;
            if (h.style() == Hologram.Style.WORDMARK) {
                wordmark(buffers, pose, h, dx, dy, dz, event.getCamera());
            }
        }
        // Flushes the batched quads from this stage right away.
        buffers.m_109911_();
    }

    /**
     * Lays the logo glyphs out side by side, centred on the hologram, turned
     * to face the camera and mirrored on X so the word reads left to right.
     */
    private static void wordmark(MultiBufferSource buffers, PoseStack pose,
                                 Hologram h, double dx, double dy, double dz, Camera camera) {
        float cell = LOGO_CELL * h.scale();
        float depth = cell / 3f;
        int rows = OceanLogo.rows();
        String[][] glyphs = OceanLogo.glyphs();
        float width = OceanLogo.cells() * cell;
        pose.m_85836_();
        pose.m_85837_(dx, dy, dz);
        // Turning with the camera rotation makes the word face the viewer, and the -1 X scale then
        // undoes the resulting mirror.
        pose.m_252781_(camera.m_253121_());
        pose.m_85841_(-1.0F, 1.0F, 1.0F);
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110475_());
        Matrix4f mat = pose.m_85850_().m_252922_();
        float left = -width / 2f;
        float top = rows * cell / 2f;
        float x = left;
        for (int g = 0; g < glyphs.length; g++) {
            glyph(vc, mat, glyphs[g], x, top, cell, depth, OceanLogo.palette(g), rows);
            // Advances by the glyph width in cells plus the shared gap. The width comes from row
            // 0, so every row is taken to be that long.
            x += (glyphs[g][0].length() + OceanLogo.gapCells()) * cell;
        }
        // The hook glyph gets an extra gap and the palette entry just after the last letter.
        x += OceanLogo.hookGapCells() * cell;
        glyph(vc, mat, OceanLogo.hookGlyph(), x, top, cell, depth, OceanLogo.palette(glyphs.length), rows);
        pose.m_85849_();
    }

    /** One glyph: an offset shadow layer, then the face with lit and shaded edges. */
    private static void glyph(VertexConsumer vc, Matrix4f m, String[] a,
                              float x, float top, float cell, float depth, int[] colors, int rows) {
        int gw = a[0].length();
        final int fill = colors[0], rim = colors[1], side = colors[2], inner = colors[3];
        // Shadow layer first, shifted by the depth and drawn behind the face.
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < gw; c++) {
                if (a[r].charAt(c) != '#') continue;
                // The shadow is shifted right and down by one depth, a third of a cell, and drawn
                // at zo 0, behind the face.
                float px = x + c * cell + depth, py = top - r * cell - depth;
                rect(vc, m, px, py - cell, cell, cell, inner, 0f);
            }
        // The edge width is a fifth of a cell, with a floor of 0.001 for very small scales.
        float t = Math.max(cell / 5f, 0.001f);
        for (int r = 0; r < rows; r++) for (int c = 0; c < gw; c++) {
            if (a[r].charAt(c) != '#') continue;
            float px = x + c * cell, py = top - r * cell;
            // Edges are drawn only where a neighbour is empty or off the grid; out-of-range rows
            // and columns count as empty through short-circuiting.
            boolean nt = r == 0 || a[r - 1].charAt(c) != '#';
            boolean nb = r == rows - 1 || a[r + 1].charAt(c) != '#';
            boolean nl = c == 0 || a[r].charAt(c - 1) != '#';
            boolean nr = c == gw - 1 || a[r].charAt(c + 1) != '#';
            rect(vc, m, px, py - cell, cell, cell, gradient(fill, r, rows), LIFT);
            if (nt) rect(vc, m, px, py - t, cell, t, rim, LIFT * 2);
            if (nl) rect(vc, m, px, py - cell, t, cell, gradient(rim, r, rows), LIFT * 2);
            if (nb) rect(vc, m, px, py - cell, cell, t, side, LIFT * 2);
            if (nr) rect(vc, m, px + cell - t, py - cell, t, cell, side, LIFT * 2);
        }
    }

    private static void rect(VertexConsumer vc, Matrix4f m,
                             float px, float py, float w, float h, int argb, float zo) {
        int a = (argb >>> 24) & 0xFF, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        // An alpha of 0 is treated as opaque, so fully transparent colours cannot be drawn.
        if (a == 0) a = 255; // colours without alpha are opaque
        // Full-bright vertices.
        vc.m_252986_(m, px, py, zo).m_6122_(r, g, b, a).m_85969_(15728880).m_5752_();
        vc.m_252986_(m, px + w, py, zo).m_6122_(r, g, b, a).m_85969_(15728880).m_5752_();
        vc.m_252986_(m, px + w, py + h, zo).m_6122_(r, g, b, a).m_85969_(15728880).m_5752_();
        vc.m_252986_(m, px, py + h, zo).m_6122_(r, g, b, a).m_85969_(15728880).m_5752_();
    }

    /** Darkens a colour slightly from the top row to the bottom one. */
    private static int gradient(int argb, int row, int rows) {
        // Scales from 1.06 on the top row to 0.90 on the bottom. With only one row, the divisor is
        // 0 and the float division yields NaN.
        float s = 1.06f - row / (float) (rows - 1) * 0.16f;
        int r = Mth.m_14045_(Math.round(((argb >> 16) & 0xFF) * s), 0, 255);
        int g = Mth.m_14045_(Math.round(((argb >> 8) & 0xFF) * s), 0, 255);
        int b = Mth.m_14045_(Math.round((argb & 0xFF) * s), 0, 255);
        // The input alpha is dropped; the result is always opaque.
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

}
