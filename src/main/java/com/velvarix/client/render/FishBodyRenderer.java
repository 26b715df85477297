package com.velvarix.client.render;

import com.velvarix.VelvaRix;
import com.velvarix.fish.FishStack;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders a fish as a simple voxel body built from its own texture,
 * instead of the flat inventory sprite. This is the fallback used when the
 * species has no hand-built 3D model.
 */
@OnlyIn(Dist.CLIENT)
public final class FishBodyRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * The single shared instance; it is built once and holds no state of its own, because the
     * caches are static.
     */
    public static final FishBodyRenderer INSTANCE = new FishBodyRenderer();

    private static final ResourceLocation WHITE = new ResourceLocation("textures/misc/white.png");

    /** One model pixel, in block units. */
    private static final float PX = 1f / 16f;
    /** Body half-thickness at the thickest point, in texels. */
    private static final float MAX_HALF = 2.2f;

    /**
     * An opaque horizontal slab of the silhouette: native texel columns
     * {@code [x0, x1)} and bottom-up rows {@code [y0, y1)}, drawn with the
     * body {@code half} thickness in Z and a single flat colour.
     */
    private record Slab(float x0, float y0, float x1, float y1, float half, int colour) {
    }

    private record Body(List<Slab> slabs, int width, int height) {
    }

    /**
     * Carved bodies keyed by species plus sprite name. A null from build() is never stored, so a
     * sprite that fails to carve is tried again on every frame.
     */
    private static final Map<String, Body> BODIES = new ConcurrentHashMap<>();

    /**
     * Bumped on every invalidate(). Nothing in this class reads it back.
     */
    private static volatile int generation;

    private FishBodyRenderer() {
        super(Minecraft.m_91087_().m_167982_(),
                Minecraft.m_91087_().m_167973_());
    }

    /**
     * Drops every carved body so the next render rebuilds it from the current sprites. Call this
     * after textures reload, or stale silhouettes stay.
     */
    public static void invalidate() {
        BODIES.clear();
        generation++;
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                          MultiBufferSource buffers, int light, int overlay) {
        Minecraft mc = Minecraft.m_91087_();
        // The stack's own baked model is resolved here only to reach its particle sprite, which is
        // the texture the body is carved from.
        BakedModel base = mc.m_91291_().m_174264_(stack, null, null, 0);
        TextureAtlasSprite sprite = base.m_6160_();
        if (sprite == null) {
            return;
        }

        // Preferred path: a hand-built 3D model for this species.
        String key = FishStack.speciesKey(stack);
        // A stack with no species still gets a stable cache key, so all such stacks share the body
        // carved from their sprite.
        if (key == null || key.isEmpty()) {
            key = "fallback";
        }
        BakedModel detailed = FishModel.detailed(key);
        if (detailed != null) {
            VertexConsumer fine = ItemRenderer.m_115222_(buffers,
                    Sheets.m_110790_(), true, stack.m_41790_());
            mc.m_91291_().m_115189_(detailed, stack, light, overlay, pose, fine);
            return;
        }

        // Fallback: the voxel body carved from the sprite.
        Body body = BODIES.computeIfAbsent(key + "#" + sprite.m_245424_().m_246162_(),
                k -> build(sprite));
        // An empty list means the frame was fully transparent (alpha below 40 everywhere), so
        // there is nothing to draw.
        if (body == null || body.slabs().isEmpty()) {
            // Nothing to carve.
            return;
        }

        // An item colour of -1 means untinted, and each channel becomes 1. Otherwise 0xFF8000
        // gives r=1.0, g≈0.5, b=0, which then multiplies every slab colour.
        int tint = mc.getItemColors().m_92676_(stack, 0);
        float tr = tint == -1 ? 1f : ((tint >> 16) & 0xFF) / 255f;
        float tg = tint == -1 ? 1f : ((tint >> 8) & 0xFF) / 255f;
        float tb = tint == -1 ? 1f : (tint & 0xFF) / 255f;

        // This push is paired with the pop at the end. An early return between the two would leave
        // the pose stack unbalanced.
        pose.m_85836_();
        pose.m_252880_(0.5f, 0.5f, 0.5f);
        if (context == ItemDisplayContext.GUI) {
            // Turn the body slightly so its thickness shows.
            pose.m_85841_(1.55f, 1.55f, 1.55f);
            pose.m_252781_(Axis.f_252436_.m_252977_(-24f));
            pose.m_252781_(Axis.f_252529_.m_252977_(10f));
        } else if (context == ItemDisplayContext.GROUND) {
            pose.m_85841_(0.6f, 0.6f, 0.6f);
        } else if (context == ItemDisplayContext.FIXED) {
            pose.m_85841_(1.2f, 1.2f, 1.2f);
        }
        // Centre the silhouette on the cube.
        float w = body.width() * PX;
        float h = body.height() * PX;
        pose.m_252880_(-w / 2f, -h / 2f, 0f);

        // Flat white texture: all the colour comes from the vertex colours, so the UVs in quad()
        // only sample white.
        VertexConsumer builder = buffers.m_6299_(RenderType.m_110458_(WHITE));
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();

        for (Slab slab : body.slabs()) {
            int c = slab.colour();
            float r = ((c >> 16) & 0xFF) / 255f * tr;
            float g = ((c >> 8) & 0xFF) / 255f * tg;
            float b = (c & 0xFF) / 255f * tb;

            float z = slab.half() * PX;
            box(builder, matrix, normal, light, overlay,
                    slab.x0() * PX, slab.y0() * PX, -z,
                    slab.x1() * PX, slab.y1() * PX, z,
                    r, g, b);
        }
        pose.m_85849_();
    }

    /**
     * Scans the sprite's base frame into an opaque silhouette and coalesces it
     * into horizontal slabs: for each image row, a run of texels that share the
     * same body depth and colour. Each texel gets a body thickness from its
     * distance to the silhouette's edge, so the body is thickest in the middle
     * and thin at the edges.
     */
    private static Body build(TextureAtlasSprite sprite) {
        NativeImage image;
        try {
            image = sprite.m_245424_().getOriginalImage();
        } catch (RuntimeException ex) {
            VelvaRix.LOGGER.warn("[VelvaRix] fish body: sprite {} has no image",
                    sprite.m_245424_().m_246162_());
            return null;
        }
        int w = image.m_84982_();
        // Animated strips stack frames; only the first frame is the item.
        int frameH = sprite.m_245424_().m_245330_();
        // Only the first frame of an animated strip is used. A non-positive frame height falls
        // back to the whole image height.
        int h = Math.min(image.m_85084_(), frameH > 0 ? frameH : image.m_85084_());
        // Sprites larger than 64 texels on either side are refused. This bounds the arrays and the
        // relaxation loop below.
        if (w <= 0 || h <= 0 || w > 64 || h > 64) {
            return null;
        }

        boolean[][] solid = new boolean[h][w];
        int[][] colour = new int[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // NativeImage packs pixels as ABGR, so red sits in the low byte and blue in bits
                // 16 to 23. The colour is repacked as 0xRRGGBB to match how render() unpacks it.
                int abgr = image.m_84985_(x, y);
                int a = (abgr >>> 24) & 0xFF;
                // Texels with alpha below 40 count as holes and take no part in the silhouette.
                if (a < 40) {
                    continue;
                }
                solid[y][x] = true;
                int r = abgr & 0xFF;
                int g = (abgr >> 8) & 0xFF;
                int b = (abgr >> 16) & 0xFF;
                colour[y][x] = (r << 16) | (g << 8) | b;
            }
        }

        // Distance from transparency, in texels.
        int[][] dist = new int[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // 99 stands for "not yet known". Any real distance inside a 64×64 image is
                // smaller, so the first pass always lowers it.
                dist[y][x] = solid[y][x] ? 99 : 0;
            }
        }
        // A 4-neighbour distance transform by repeated relaxation. It stops once a full pass
        // changes nothing. Out-of-range and transparent neighbours count as 0, so edge texels get
        // 1 and the texel next inward gets 2.
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (!solid[y][x]) {
                        continue;
                    }
                    int best = 1 + Math.min(
                            Math.min(at(dist, x - 1, y), at(dist, x + 1, y)),
                            Math.min(at(dist, x, y - 1), at(dist, x, y + 1)));
                    if (best < dist[y][x]) {
                        dist[y][x] = best;
                        changed = true;
                    }
                }
            }
        }

        List<Slab> slabs = new ArrayList<>();
        for (int y = 0; y < h; y++) {
            int x = 0;
            while (x < w) {
                if (!solid[y][x]) {
                    x++;
                    continue;
                }
                float half = halfFor(dist[y][x]);
                int start = x;
                int c = colour[y][x];
                // Extend the run only while the depth band and the exact colour both match. A
                // neighbour with a different colour but the same depth still starts a new slab.
                while (x + 1 < w && solid[y][x + 1]
                        && halfFor(dist[y][x + 1]) == half
                        && colour[y][x + 1] == c) {
                    x++;
                }
                // Flip vertically: texel y=0 is the top of the fish, and the
                // cube's +Y is up, which would otherwise draw the fish upside
                // down.
                slabs.add(new Slab(start, h - 1 - y, x + 1, h - y, half, c));
                x++;
            }
        }
        return new Body(slabs, w, h);
    }

    private static int at(int[][] dist, int x, int y) {
        // Out of bounds reads as transparent. That makes the image border act as an edge. It
        // assumes every row has the same width as row 0.
        if (y < 0 || y >= dist.length || x < 0 || x >= dist[0].length) {
            return 0;
        }
        return dist[y][x];
    }

    /** Body thickness (half, in Z) for a texel {@code distance} from the edge. */
    private static float halfFor(int distance) {
        // Distances 1, 2, 3 and 4 or more give half-thicknesses 0.35, 0.9, 1.5 and 2.2 texels. The
        // full depth is twice that, so up to 4.4 texels.
        if (distance <= 1) {
            return 0.35f; // belly / back, paper thin
        }
        if (distance == 2) {
            return 0.9f;
        }
        if (distance == 3) {
            return 1.5f;
        }
        return MAX_HALF;
    }

    /** Emits a shaded axis-aligned box. */
    private static void box(VertexConsumer builder, Matrix4f matrix, Matrix3f normal, int light,
                            int overlay, float x0, float y0, float z0, float x1, float y1, float z1,
                            float r, float g, float b) {
        // Simple per-face shading so the body reads as 3D.
        quad(builder, matrix, normal, light, overlay, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, r, g, b, 0, 0, 1);   // front
        quad(builder, matrix, normal, light, overlay, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, r, g, b, 0, 0, -1);  // back
        // The top face is brightened by 5% and can exceed 1. vertex() clamps each channel to 1.
        float s = 0.78f;
        quad(builder, matrix, normal, light, overlay, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, r * 1.05f, g * 1.05f, b * 1.05f, 0, 1, 0); // top
        quad(builder, matrix, normal, light, overlay, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, r * s, g * s, b * s, 0, -1, 0);           // bottom
        s = 0.88f;
        quad(builder, matrix, normal, light, overlay, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, r * s, g * s, b * s, 1, 0, 0);            // right
        quad(builder, matrix, normal, light, overlay, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, r * s, g * s, b * s, -1, 0, 0);          // left
    }

    /**
     * Emits the four corners in the order given, with UVs running 0,0 → 1,0 → 1,1 → 0,1. Callers
     * wind each face so that its corners go anticlockwise when seen from the outside.
     */
    private static void quad(VertexConsumer builder, Matrix4f matrix, Matrix3f normal, int light,
                             int overlay, float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float r, float g, float b, float nx, float ny, float nz) {
        vertex(builder, matrix, normal, light, overlay, ax, ay, az, r, g, b, nx, ny, nz, 0f, 0f);
        vertex(builder, matrix, normal, light, overlay, bx, by, bz, r, g, b, nx, ny, nz, 1f, 0f);
        vertex(builder, matrix, normal, light, overlay, cx, cy, cz, r, g, b, nx, ny, nz, 1f, 1f);
        vertex(builder, matrix, normal, light, overlay, dx, dy, dz, r, g, b, nx, ny, nz, 0f, 1f);
    }

    private static void vertex(VertexConsumer builder, Matrix4f matrix, Matrix3f normal, int light,
                               int overlay, float x, float y, float z, float r, float g, float b,
                               float nx, float ny, float nz, float u, float v) {
        // Vertex colour channels are capped at 1, and alpha is always opaque.
        builder.m_252986_(matrix, x, y, z)
                .m_85950_(Math.min(1f, r), Math.min(1f, g), Math.min(1f, b), 1f)
                .m_7421_(u, v)
                .m_86008_(overlay)
                .m_85969_(light)
                .m_252939_(normal, nx, ny, nz)
                .m_5752_();
    }
}
