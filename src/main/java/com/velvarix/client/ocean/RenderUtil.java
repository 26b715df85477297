package com.velvarix.client.ocean;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Immediate-mode drawing of GUI quads snapped to a pixel grid, plus colour helpers.
 *
 * <p>The ocean is painted in pixel "micro-blocks" whose edge length in screen pixels is
 * {@link #PIXEL}, so the scene reads as block-crisp at any resolution.
 *
 * <p>Batches are delimited with {@link #begin()} / {@link #end()}; {@link #drawing()} tells
 * whether a batch is currently open.
 */
public final class RenderUtil {
    /** Edge length of a micro-block, in screen pixels — sized by {@link #updatePixelScale(int)}. */
    public static float PIXEL = 1f;

    /** Recompute {@link #PIXEL} from the GUI height: one step per 340 px, clamped to 1..4. */
    public static void updatePixelScale(int guiHeight) {
        // Examples: a GUI height of 1080 gives round(3.18) = 3, and 500 gives round(1.47) = 1.
        // Anything over 1360 is held at 4.
        PIXEL = Mth.m_14045_(Math.round(guiHeight / 340f), 1, 4);
    }

    private RenderUtil() {}

    /**
     * Null when no batch is open. vertex() writes to it directly, so drawing outside begin()/end()
     * fails.
     */
    private static BufferBuilder buffer;

    /** Opens a quad batch using the vanilla position-color shader. */
    public static void begin() {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
    }

    /** Draws the current batch and restores cull and blend state. Matches one {@link #begin()}. */
    public static void end() {
        Tesselator.m_85913_().m_85914_();
        buffer = null;
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /** True while a batch is open (between {@link #begin()} and {@link #end()}). */
    public static boolean drawing() { return buffer != null; }

    private static void vertex(Matrix4f m, float x, float y, int color) {
        buffer.m_252986_(m, x, y, 0f).m_6122_(red(color), green(color), blue(color), alpha(color)).m_5752_();
    }

    /** Snap an integer screen-space coordinate to a {@link #PIXEL} cell. */
    public static int snapInt(int v) { return (int) snap(v); }

    /** Snap a coordinate to the nearest {@link #PIXEL} cell boundary, so everything
     *  lands on the same uniform grid and equal sizes round to match. */
    public static float snap(float v) {
        // Coordinates round to the nearest multiple of PIXEL. With PIXEL = 3, 4.4 becomes 3 and
        // 4.6 becomes 6.
        return Math.round(v / PIXEL) * PIXEL;
    }

    /** A four-corner quad with per-vertex colours and no grid snap. */
    public static void smoothQuad(Matrix4f m, float x1, float y1, int c1, float x2, float y2, int c2,
                                  float x3, float y3, int c3, float x4, float y4, int c4) {
        vertex(m, x1, y1, c1);
        vertex(m, x2, y2, c2);
        vertex(m, x3, y3, c3);
        vertex(m, x4, y4, c4);
    }

    /** Smooth axis-aligned rect with one colour (no snap). */
    public static void smoothRect(Matrix4f m, float x, float y, float w, float h, int color) {
        smoothQuad(m, x, y + h, color, x + w, y + h, color, x + w, y, color, x, y, color);
    }

    /** Smooth vertical gradient rect: {@code top} colour at the top edge, {@code bottom} at the bottom. */
    public static void gradient(Matrix4f m, float x, float y, float w, float h, int top, int bottom) {
        smoothQuad(m, x, y + h, bottom, x + w, y + h, bottom, x + w, y, top, x, y, top);
    }

    /**
     * Snap-grid rectangle, each edge snapped to {@link #PIXEL} cells and at least one cell
     * wide and high. Fully transparent colours draw nothing.
     */
    public static void rect(Matrix4f m, float x, float y, float w, float h, int color) {
        // Invisible shapes are skipped before any vertices are sent.
        if (alpha(color) == 0) return;
        float x1 = snap(x);
        float y1 = snap(y);
        float x2 = snap(x + w);
        float y2 = snap(y + h);
        // Without this, a width below one cell would snap to zero and vanish. The shape is widened
        // to the right of, or below, x1/y1, not centred.
        if (x2 - x1 < PIXEL) x2 = x1 + PIXEL;
        if (y2 - y1 < PIXEL) y2 = y1 + PIXEL;
        smoothQuad(m, x1, y2, color, x2, y2, color, x2, y1, color, x1, y1, color);
    }

    /** A single {@link #PIXEL} micro-block (snapped). */
    public static void pixel(Matrix4f m, float x, float y, int color) {
        rect(m, x, y, PIXEL, PIXEL, color);
    }

    /** Draws a rectangle outline {@code thickness} px thick (four snapped edge strips). */
    public static void outline(Matrix4f m, float x, float y, float w, float h, float thickness, int color) {
        rect(m, x, y, w, thickness, color);
        rect(m, x, y + h - thickness, w, thickness, color);
        rect(m, x, y + thickness, thickness, h - thickness * 2, color);
        rect(m, x + w - thickness, y + thickness, thickness, h - thickness * 2, color);
    }

    /**
     * Solid filled triangle via horizontal scan-line fill: for each {@link #PIXEL}-row the
     * triangle's edges give the exact x-range, filled with snapped {@link #rect}s.
     */
    public static void tri(Matrix4f m, float x1, float y1, float x2, float y2, float x3, float y3, int color) {
        if (alpha(color) == 0) return;
        float minY = Math.min(y1, Math.min(y2, y3));
        float maxY = Math.max(y1, Math.max(y2, y3));
        float top = snap(minY);
        float bot = snap(maxY);
        int rows = (int) ((bot - top) / PIXEL);
        // When all three y values snap to the same row, a flat one-cell-high strip across the full
        // x-range is drawn instead.
        if (rows <= 0) { // degenerate (a line) — just a thin rect
            rect(m, Math.min(x1, Math.min(x2, x3)), top, Math.max(x1, Math.max(x2, x3)) - Math.min(x1, Math.min(x2, x3)), PIXEL, color);
            return;
        }
        // The row count is capped at 4096, so taller triangles lose their lower part.
        rows = Math.min(rows, 4096); // safety bound against a pathological triangle
        for (int i = 0; i < rows; i++) {
            float y = top + i * PIXEL;
            float ys = y + PIXEL * 0.5f; // sample at the row centre
            float xmin = Float.MAX_VALUE, xmax = -Float.MAX_VALUE;
            for (int e = 0; e < 3; e++) {
                float ax = e == 0 ? x1 : (e == 1 ? x2 : x3), ay = e == 0 ? y1 : (e == 1 ? y2 : y3);
                float bx = e == 0 ? x2 : (e == 1 ? x3 : x1), by = e == 0 ? y2 : (e == 1 ? y3 : y1);
                // The half-open test counts a vertex on the sample row for only one of its two
                // edges, so a corner does not make a spurious span. Horizontal edges never match,
                // which also avoids dividing by zero.
                if ((ay <= ys && by > ys) || (by <= ys && ay > ys)) {
                    float x = ax + (ys - ay) / (by - ay) * (bx - ax);
                    xmin = Math.min(xmin, x);
                    xmax = Math.max(xmax, x);
                }
            }
            // A row where only one edge crosses, or where the span has no width, draws nothing.
            if (xmax > xmin) rect(m, xmin, y, xmax - xmin, PIXEL, color);
        }
    }

    /**
     * Solid filled quad (vertices in order around the shape), as two {@link #tri}s.
     */
    public static void quad(Matrix4f m, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, int color) {
        // Splitting along the 1–3 diagonal is only right for convex quads given in order around
        // the shape.
        tri(m, x1, y1, x2, y2, x3, y3, color);
        tri(m, x1, y1, x3, y3, x4, y4, color);
    }

    /**
     * Solid filled ellipse via per-row centre scan-fill: for each snapped {@link #PIXEL}-row the
     * ellipse equation gives the horizontal half-span, filled with one snapped {@link #rect}.
     */
    public static void ellipse(Matrix4f m, float cx, float cy, float rx, float ry, int color) {
        if (alpha(color) == 0) return;
        float top = snap(cy - ry);
        int rows = (int) ((snap(cy + ry) - top) / PIXEL);
        // At least one row is drawn. The t <= 0 check may still leave it empty.
        rows = Math.max(1, rows);
        for (int i = 0; i < rows; i++) {
            float y = top + i * PIXEL;
            float dy = (y + PIXEL * 0.5f) - cy;
            // A zero ry gives NaN or infinity here, so t <= 0 fails and the span is not finite.
            float t = 1f - (dy * dy) / (ry * ry);
            if (t <= 0f) continue;
            float hw = rx * (float) Math.sqrt(t);
            rect(m, cx - hw, y, hw * 2, PIXEL, color);
        }
    }

    /**
     * Top half of an ellipse (a dome or cap), centre scan-filled like {@link #ellipse}.
     */
    public static void dome(Matrix4f m, float cx, float cy, float rx, float ry, int color) {
        float top = snap(cy - ry);
        // Rows stop at the snapped centre line, so only the upper half is filled.
        int rows = (int) ((snap(cy) - top) / PIXEL);
        rows = Math.max(1, rows);
        for (int i = 0; i < rows; i++) {
            float y = top + i * PIXEL;
            float dy = (y + PIXEL * 0.5f) - cy;            // negative above centre
            float t = 1f - (dy * dy) / (ry * ry);
            if (t <= 0f) continue;
            float hw = rx * (float) Math.sqrt(t);
            rect(m, cx - hw, y, hw * 2, PIXEL, color);
        }
    }

    /** Half-height of an ellipse ({@code rx} by {@code ry}) at horizontal offset {@code dx} from its centre. */
    public static float halfHeight(float rx, float ry, float dx) {
        float t = 1f - (dx * dx) / (rx * rx);
        return t <= 0f ? 0f : ry * (float) Math.sqrt(t);
    }

    /**
     * A solid line of width {@code thickness} from {@code (x1,y1)} to {@code (x2,y2)}, as a quad.
     * Nearly horizontal and vertical runs become snapped {@link #rect}s; diagonals are a quad
     * offset along their perpendicular.
     */
    public static void line(Matrix4f m, float x1, float y1, float x2, float y2, float thickness, int color) {
        float dx = x2 - x1, dy = y2 - y1;
        float len = Mth.m_14116_(dx * dx + dy * dy);
        if (len < 1e-4f) return;
        // Runs within half a pixel of level or upright are drawn as snapped rects. The thickness
        // is centred on the line, and the small offset on the other axis is dropped.
        if (Math.abs(dy) < 0.5f) { // horizontal
            rect(m, Math.min(x1, x2), y1 - thickness * 0.5f, Math.abs(dx), thickness, color);
            return;
        }
        if (Math.abs(dx) < 0.5f) { // vertical
            rect(m, x1 - thickness * 0.5f, Math.min(y1, y2), thickness, Math.abs(dy), color);
            return;
        }
        // (nx, ny) is half the thickness along the unit normal. Its sign alternates around the
        // quad, so the vertices go around the shape as quad() needs.
        float nx = -dy / len * thickness * 0.5f, ny = dx / len * thickness * 0.5f;
        quad(m, x1 + nx, y1 + ny, x2 + nx, y2 + ny, x2 - nx, y2 - ny, x1 - nx, y1 - ny, color);
    }

    public static int argb(int a, int r, int g, int b) {
        return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
    }

    /**
     * The unsigned shift keeps alpha in 0..255, even for colours with the top bit set.
     */
    public static int alpha(int color) { return (color >>> 24) & 0xFF; }
    public static int red(int color) { return (color >> 16) & 0xFF; }
    public static int green(int color) { return (color >> 8) & 0xFF; }
    public static int blue(int color) { return color & 0xFF; }

    /** {@code color} with its alpha multiplied by {@code factor} (0..1). */
    public static int withAlpha(int color, float factor) {
        // The result is truncated: 255 × 0.5 gives 127.
        return setAlpha(color, (int) (alpha(color) * factor));
    }

    /** {@code color} with alpha replaced by {@code a}. */
    public static int setAlpha(int color, int a) {
        // Alpha is clamped to 0..255, so a factor above 1 in withAlpha saturates instead of
        // spilling into other bits.
        return (Mth.m_14045_(a, 0, 255) << 24) | (color & 0x00FFFFFF);
    }

    /** Lerp two ARGB colours by {@code t} (0..1). */
    public static int lerpColor(int from, int to, float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        // Each channel is truncated after the lerp. Halfway from 0 to 255 gives 127, not 128.
        return argb((int) Mth.m_14179_(t, alpha(from), alpha(to)),
                (int) Mth.m_14179_(t, red(from), red(to)),
                (int) Mth.m_14179_(t, green(from), green(to)),
                (int) Mth.m_14179_(t, blue(from), blue(to)));
    }

    /**
     * Shifts {@code color} {@code amount} (0..1) toward {@code towards}, keeping the ORIGINAL
     * alpha on the result. {@link #lerpColor} lerps the alpha channel along with the RGB, so a
     * translucent colour would turn opaque when tinted toward an opaque colour.
     */
    public static int tint(int color, int towards, float amount) {
        // Lerping all four channels, then putting back the source alpha, keeps opacity fades
        // applied before tinting.
        return setAlpha(lerpColor(color, towards, amount), alpha(color));
    }

    /** Darken a colour toward black by a fraction. */
    public static int darker(int color, float amount) { return tint(color, 0xFF000000, amount); }

    /** Brighten a colour toward white by a fraction. */
    public static int brighter(int color, float amount) { return tint(color, 0xFFFFFFFF, amount); }
}
