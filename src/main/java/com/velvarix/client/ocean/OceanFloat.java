package com.velvarix.client.ocean;

import org.joml.Matrix4f;

/** The little bobber on the surface; its cap brightens and its foam line thickens on a bite. */
public final class OceanFloat {
    private OceanFloat() {}

    /**
     * Draws the bobber with its waterline at {@code cy}: a stem, a red cap over a white
     * band, and a foam line on the water that is stronger while a fish bites.
     */
    public static void draw(Matrix4f m, float cx, float cy, boolean bite, Sky.Palette p) {
        // low light pulls the colours toward the deep water tone
        float dark = (1f - p.light) * 0.45f;
        int red = RenderUtil.tint(bite ? 0xFFFF6A4A : 0xFFD8452F, p.waterDeep, dark);
        int white = RenderUtil.tint(0xFFF2F2F2, p.waterDeep, dark);
        int stem = RenderUtil.tint(0xFF7A2418, p.waterDeep, dark);
        // The offsets are in screen pixels above the waterline. rect snaps them to the PIXEL grid,
        // so at larger PIXEL scales the bands can merge or grow.
        RenderUtil.rect(m, cx - 1, cy - 8, 1, 3, stem);                          // the stem
        RenderUtil.rect(m, cx - 3, cy - 5, 6, 3, red);
        RenderUtil.rect(m, cx - 3, cy - 2, 6, 2, white);
        RenderUtil.rect(m, cx - 3, cy, 6, 1, stem);
        // foam at the waterline, stronger on a bite
        RenderUtil.rect(m, cx - 6, cy + 1, 12, 1, RenderUtil.setAlpha(p.foam, bite ? 200 : 120));
    }
}
