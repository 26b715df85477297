/*
 * Loads a JSON model into a material table, quad groups, cloth panels, lights and named anchors,
 * and draws it as textured quads into a MultiBufferSource. get parses each id once through the
 * constructor and caches the result. render walks the groups, optionally rotating each quad about
 * its pivot, then calls shape on each cloth to rebuild its grid before emitting cells. Static
 * scratch vectors, SPIN, POS and NORMAL are shared by every instance and helper. Each value in
 * them must be read before the next helper call overwrites it.
 */
package com.velvarix.client.cinema;

import com.velvarix.VelvaRix;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A baked mesh drawn as textured quads. Groups are either static or spin rigidly
 * about one pivot/axis; cloth panels are reshaped every frame.
 */
@OnlyIn(Dist.CLIENT)
public final class CinemaMesh {
    /**
     * Codes stored in Mat.mode; the constructor maps "glass" and "glow" to the last two and any
     * other mode string to SOLID.
     */
    public static final int SOLID = 0, GLASS = 1, GLOW = 2;

    /**
     * Returns the light value passed to vertices for a mesh-local point; render queries it once
     * per non-GLOW quad and once per drawn cloth cell.
     */
    public interface Light { int at(float x, float y, float z); }

    /**
     * id is the empty string when the JSON entry has no "id"; only the value "bottom" changes
     * drawing.
     */
    private record Mat(ResourceLocation tex, int mode, String id) {}

    /**
     * Indexed by Group.mat and Cloth.mat; a group index out of range throws during construction,
     * which get catches and logs.
     */
    private final Mat[] mats;

    /**
     * One material's quads. Animated groups rotate about `pivot` around `axis`.
     */
    private static final class Group {
        int mat;
        /**
         * Stride is 20 floats per quad; a trailing remainder shorter than 20 is skipped by both
         * the constructor and render loops.
         */
        float[] quads;                       // x,y,z,u,v × 4 corners × N quads
        /**
         * Left null for spinning groups, which is why render branches on spin before reading it.
         */
        float[] normals;                     // normal per quad (3 floats), for non-spinning groups
        boolean under;                       // material id "bottom" — skipped when lod > 0
        // rigid spin animation
        boolean spin;
        final Vector3f pivot = new Vector3f();
        /**
         * Stays +Y only when there is no anim block; an anim axis is normalized at load.
         */
        final Vector3f axis = new Vector3f(0, 1, 0);
        /**
         * amp is in degrees, freq in cycles per unit of t, phase in radians in both animation
         * branches of render.
         */
        float amp, freq, phase;
    }

    /**
     * One simulated cloth panel. Kind "flag" waves along the panel normal;
     * any other kind bulges along the wind vector.
     */
    private static final class Cloth {
        /**
         * nu cells run from corner a toward d, nv cells from a toward b.
         */
        int mat, nu, nv;
        /**
         * In grid terms a is (u0,v0), b is (u0,v1), c is (u1,v1), d is (u1,v0).
         */
        final float[][] corners = new float[4][3];   // a,b,c,d
        /**
         * Texture u goes from uv[0] to uv[2] along the grid u; texture v starts at uv[3] for grid
         * v=0 and reaches uv[1] at v=1.
         */
        final float[] uv = new float[4];
        /**
         * Raw "b" vector; for non-flag cloth its length scales the bulge while its direction also
         * carries the sway.
         */
        final float[] wind = new float[3];
        float flutter, phase;
        boolean flag;
        /**
         * Vertex (i,j) starts at index (i*(nv+1)+j)*3; filled only by shape, so it is zero until
         * the first render.
         */
        float[] pos;                // (nu+1)*(nv+1) vertices × 3, reshaped each frame
        float[] normals;            // same layout, 3 floats per vertex
    }

    private final List<Group> groups = new ArrayList<>();
    private final List<Cloth> cloths = new ArrayList<>();
    /** {x, y, z, strength, colour kind} per light, strongest first. */
    public final List<float[]> lights = new ArrayList<>();
    /** Named baked points ({x,y,z}). */
    public final Map<String, float[]> anchors = new HashMap<>();

    /**
     * "mats" and "groups" are required; "cloths", "lights" and "anchors" are optional. A missing
     * key or wrong JSON type throws out of the constructor.
     */
    private CinemaMesh(JsonObject root) {
        JsonArray mats = root.getAsJsonArray("mats");
        Mat[] matArr = new Mat[mats.size()];
        this.mats = matArr;
        for (int i = 0; i < matArr.length; i++) {
            JsonObject mo = mats.get(i).getAsJsonObject();
            String mode = mo.get("mode").getAsString();
            matArr[i] = new Mat(new ResourceLocation(mo.get("tex").getAsString()),
                    mode.equals("glass") ? GLASS : mode.equals("glow") ? GLOW : SOLID,
                    mo.has("id") ? mo.get("id").getAsString() : "");
        }
        for (JsonElement e : root.getAsJsonArray("groups")) {
            JsonObject g = e.getAsJsonObject();
            Group grp = new Group();
            grp.mat = g.get("mat").getAsInt();
            JsonArray q = g.getAsJsonArray("q");
            grp.quads = new float[q.size()];
            for (int i = 0; i < grp.quads.length; i++) grp.quads[i] = q.get(i).getAsFloat();
            if (g.has("anim")) {
                JsonObject a = g.getAsJsonObject("anim");
                grp.spin = true;
                grp.pivot.set(at(a, "pivot", 0), at(a, "pivot", 1), at(a, "pivot", 2));
                grp.axis.set(at(a, "axis", 0), at(a, "axis", 1), at(a, "axis", 2)).normalize();
                grp.amp = a.get("amp").getAsFloat();
                grp.freq = a.get("freq").getAsFloat();
                grp.phase = a.get("phase").getAsFloat();
            }
            grp.under = "bottom".equals(matArr[grp.mat].id());
            if (!grp.spin) {
                // One normal per whole quad, e.g. 45 floats give 2 quads and 6 normal floats, and
                // the last 5 floats are ignored.
                grp.normals = new float[(grp.quads.length / 20) * 3];
                int vi = 0, ni = 0;
                while (vi + 20 <= grp.quads.length) {
                    for (int c = 0; c < 4; c++) {
                        // Copies only x,y,z of each corner into SCRATCH_P, skipping uv, in the
                        // layout quadNormal expects.
                        SCRATCH_P[c * 3] = grp.quads[vi + c * 5];
                        SCRATCH_P[c * 3 + 1] = grp.quads[vi + c * 5 + 1];
                        SCRATCH_P[c * 3 + 2] = grp.quads[vi + c * 5 + 2];
                    }
                    // scratchN is copied out at once because later quadNormal or shape calls reuse
                    // it.
                    quadNormal(SCRATCH_P, scratchN);
                    grp.normals[ni++] = scratchN.x;
                    grp.normals[ni++] = scratchN.y;
                    grp.normals[ni++] = scratchN.z;
                    vi += 20;
                }
            }
            groups.add(grp);
        }
        if (root.has("cloths")) for (JsonElement e : root.getAsJsonArray("cloths")) {
            JsonObject cl = e.getAsJsonObject();
            Cloth ct = new Cloth();
            ct.mat = cl.get("mat").getAsInt();
            ct.nu = cl.get("nu").getAsInt();
            ct.nv = cl.get("nv").getAsInt();
            JsonArray cc = cl.getAsJsonArray("c");
            // "c" holds four [x,y,z] arrays in a,b,c,d order.
            for (int i = 0; i < 4; i++) for (int j = 0; j < 3; j++)
                ct.corners[i][j] = cc.get(i).getAsJsonArray().get(j).getAsFloat();
            for (int i = 0; i < 4; i++) ct.uv[i] = cl.getAsJsonArray("uv").get(i).getAsFloat();
            for (int i = 0; i < 3; i++) ct.wind[i] = cl.getAsJsonArray("b").get(i).getAsFloat();
            ct.flutter = cl.get("flutter").getAsFloat();
            ct.phase = cl.get("phase").getAsFloat();
            ct.flag = cl.get("kind").getAsString().equals("flag");
            // E.g. nu=4 and nv=2 give 5*3=15 vertices and 45 floats for positions and the same
            // number for normals.
            ct.pos = new float[(ct.nu + 1) * (ct.nv + 1) * 3];
            ct.normals = new float[ct.pos.length];
            cloths.add(ct);
        }
        if (root.has("lights")) for (JsonElement e : root.getAsJsonArray("lights")) {
            JsonArray l = e.getAsJsonArray();
            String hue = l.get(4).getAsString();
            // Entry layout is [x,y,z,strength,hue]; only the first five elements are read.
            lights.add(new float[]{l.get(0).getAsFloat(), l.get(1).getAsFloat(), l.get(2).getAsFloat(),
                    l.get(3).getAsFloat(), hue.equals("green") ? 1f : hue.equals("red") ? 2f : hue.equals("cold") ? 3f : 0f});
        }
        // ArrayList.sort is stable, so lights of equal strength keep their file order.
        lights.sort((a, b) -> Float.compare(b[3], a[3])); // strongest first
        if (root.has("anchors")) for (Map.Entry<String, JsonElement> en : root.getAsJsonObject("anchors").entrySet()) {
            JsonArray a = en.getValue().getAsJsonArray();
            // Extra array elements beyond x,y,z are ignored; a repeated key keeps the last value
            // read.
            anchors.put(en.getKey(), new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()});
        }
    }

    /**
     * Reads element i of a numeric array field, used for the pivot and axis triples.
     */
    private static float at(JsonObject o, String key, int i) {
        return o.getAsJsonArray(key).get(i).getAsFloat();
    }

    /**
     * Holds Optional so failed loads are cached too: a missing or broken model is logged once and
     * not retried until clearCache.
     */
    private static final Map<String, Optional<CinemaMesh>> CACHE = new HashMap<>();

    /** Parsed mesh for a model id, or null (and logged) when absent/corrupt. */
    public static CinemaMesh get(String id) {
        // Null or empty ids return null without touching the cache.
        if (id == null || id.isEmpty()) return null;
        return CACHE.computeIfAbsent(id, rel -> {
            // The id becomes the path cinema/models/<id>.json, resolved through VelvaRix.id.
            ResourceLocation at = VelvaRix.id("cinema/models/" + rel + ".json");
            try {
                Optional<Resource> r = Minecraft.m_91087_().m_91098_().m_213713_(at);
                if (r.isEmpty()) {
                    VelvaRix.LOGGER.warn("[VelvaRix] cinema model {} not found", at);
                    return Optional.empty();
                }
                // try-with-resources closes the reader even when parsing throws.
                try (Reader in = r.get().m_215508_()) {
                    return Optional.of(new CinemaMesh(JsonParser.parseReader(in).getAsJsonObject()));
                }
            } catch (Exception e) {
                VelvaRix.LOGGER.warn("[VelvaRix] cinema model {} unreadable: {}", at, e.toString());
                return Optional.empty();
            }
        }).orElse(null);
    }

    /** Drops all cached models so they are read again on next use. */
    public static void clearCache() {
        // Only drops cached meshes; instances already handed out keep their parsed data.
        CACHE.clear();
    }

    /**
     * Chooses one of three render types from the texture; any mode besides GLASS and GLOW uses the
     * last factory.
     */
    private static RenderType type(Mat m) {
        return switch (m.mode) {
            case GLASS -> RenderType.m_110473_(m.tex);
            case GLOW -> RenderType.m_234338_(m.tex);
            default -> RenderType.m_110458_(m.tex);
        };
    }

    /**
     * Rebuilt for each spinning group in render and read for each of that group's corners.
     */
    private static final Quaternionf SPIN = new Quaternionf();
    private static final Vector3f scratchA = new Vector3f(),
            scratchB = new Vector3f(), scratchC = new Vector3f();
    private static final Vector3f scratchN = new Vector3f();
    /**
     * Four corners times x,y,z; filled by the constructor and render before quadNormal or the
     * light sample reads it.
     */
    private static final float[] SCRATCH_P = new float[12];

    /**
     * {@code tint} is a 0..1 grey factor; spin and cloth animation run on time {@code t}.
     */
    public void render(PoseStack ps, MultiBufferSource buffers, Light light, float t, float tint) {
        // White cloth colour leaves the cloth only grey-tinted.
        render(ps, buffers, light, t, tint, 0xFFFFFF);
    }

    /** {@code clothColor} tints the cloth panels only; groups stay grey. */
    public void render(PoseStack ps, MultiBufferSource buffers, Light light, float t, float tint, int clothColor) {
        // Full detail.
        render(ps, buffers, light, t, tint, clothColor, 0);
    }

    /**
     * {@code lod} 0 = full detail; above 0 the "bottom" groups are skipped and cloth is drawn
     * over every 2nd (lod 1) or 3rd (lod 2 and up) grid cell.
     */
    public void render(PoseStack ps, MultiBufferSource buffers, Light light, float t,
                       float tint, int clothColor, int lod) {
        // Both matrices come from the top of the stack once per call, so every group and cloth
        // shares one transform.
        Matrix4f pose = ps.m_85850_().m_252922_();
        Matrix3f normal = ps.m_85850_().m_252943_();
        // Clamps the grey factor, e.g. 1.4 becomes 1 and -0.2 becomes 0.
        float g = Math.min(1f, Math.max(0f, tint));
        for (Group grp : groups) {
            // Any lod above 0 drops the groups whose material id is "bottom".
            if (lod > 0 && grp.under) continue;
            Mat m = mats[grp.mat];
            VertexConsumer vc = buffers.m_6299_(type(m));
            // Example: amp 0, freq 0.5, t 2, phase 0 gives 360 degrees, a full turn; amp 30, freq
            // 0.25, t 1, phase 0 gives 30*sin(pi/2)=30 degrees.
            if (grp.spin) {
                // amp==0 -> continuous rotation; otherwise a sinusoidal swing of amp degrees.
                double ang = grp.amp == 0
                        ? 360.0 * grp.freq * t + Math.toDegrees(grp.phase)
                        : grp.amp * Math.sin(Math.PI * 2 * grp.freq * t + grp.phase);
                // Starting from identity keeps rotations from accumulating across groups or
                // frames.
                SPIN.identity().rotateAxis((float) Math.toRadians(ang),
                        grp.axis.x, grp.axis.y, grp.axis.z);
            }
            float[] q = grp.quads;
            int idx = 0, qi = 0;
            while (idx + 20 <= q.length) {
                for (int c = 0; c < 4; c++) {
                    float x = q[idx + c * 5], y = q[idx + c * 5 + 1], z = q[idx + c * 5 + 2];
                    if (grp.spin) {
                        // Moves the corner to pivot-relative space, rotates it, then moves it
                        // back.
                        scratchA.set(x - grp.pivot.x, y - grp.pivot.y, z - grp.pivot.z);
                        SPIN.transform(scratchA);
                        x = scratchA.x + grp.pivot.x;
                        y = scratchA.y + grp.pivot.y;
                        z = scratchA.z + grp.pivot.z;
                    }
                    SCRATCH_P[c * 3] = x;
                    SCRATCH_P[c * 3 + 1] = y;
                    SCRATCH_P[c * 3 + 2] = z;
                }
                // Spinning groups recompute their normal each frame; static groups use the precomputed one.
                if (grp.spin) {
                    quadNormal(SCRATCH_P, scratchN);
                    normal.transform(scratchN.x, scratchN.y, scratchN.z, NORMAL);
                } else {
                    normal.transform(grp.normals[qi * 3], grp.normals[qi * 3 + 1],
                            grp.normals[qi * 3 + 2], NORMAL);
                }
                // GLOW quads use a fixed light value; others sample once at the midpoint of
                // corners 0 and 2, e.g. (0,0,0) and (1,0,1) give (0.5,0,0.5).
                int lmBase = m.mode == GLOW ? 0xF000F0
                        : light.at((SCRATCH_P[0] + SCRATCH_P[6]) * 0.5f,
                        (SCRATCH_P[1] + SCRATCH_P[7]) * 0.5f, (SCRATCH_P[2] + SCRATCH_P[8]) * 0.5f);
                for (int c = 0; c < 4; c++) {
                    pose.transformPosition(SCRATCH_P[c * 3], SCRATCH_P[c * 3 + 1], SCRATCH_P[c * 3 + 2], POS);
                    // Vertex colour is grey g,g,g at full alpha, and the texture coordinates come
                    // straight from the quad data.
                    vc.m_5954_(POS.x, POS.y, POS.z, g, g, g, 1f,
                            q[idx + c * 5 + 3], q[idx + c * 5 + 4],
                            OverlayTexture.f_118083_, lmBase, NORMAL.x, NORMAL.y, NORMAL.z);
                }
                idx += 20;
                // qi moves with idx so qi*3 indexes that quad's entry in normals.
                qi++;
            }
        }
        // Cloth: reshape each panel in mesh-local space, then emit its grid cells.
        int sub = lod <= 0 ? 1 : lod == 1 ? 2 : 3;
        // E.g. clothColor 0xFF8000 with g 0.5 gives 0.5, about 0.25 and 0.
        float cr = g * ((clothColor >> 16) & 0xFF) / 255f;
        float cg = g * ((clothColor >> 8) & 0xFF) / 255f;
        float cb = g * (clothColor & 0xFF) / 255f;
        for (Cloth c : cloths) {
            shape(c, t);   // always full resolution; lod only skips cells when drawing
            Mat m = mats[c.mat];
            VertexConsumer vc = buffers.m_6299_(type(m));
            int row = c.nv + 1;
            // Cells span sub grid steps and clamp at the edge, e.g. nu=5 with sub=2 gives rows
            // 0-2, 2-4 and 4-5.
            for (int i = 0; i < c.nu; i += sub) {
                int i2 = Math.min(c.nu, i + sub);
                for (int j = 0; j < c.nv; j += sub) {
                    int j2 = Math.min(c.nv, j + sub);
                    // Corners are indexed with the nv+1 row stride, and the four calls below emit
                    // them in v00, v10, v11, v01 order around the cell.
                    int v00 = i * row + j, v10 = i2 * row + j, v11 = i2 * row + j2, v01 = i * row + j2;
                    // One light sample per cell.
                    int li = light.at(c.pos[v00 * 3], c.pos[v00 * 3 + 1], c.pos[v00 * 3 + 2]);
                    // All four corners share the single light value sampled at v00.
                    clothVertex(vc, pose, normal, c, v00, i, j, li, cr, cg, cb);
                    clothVertex(vc, pose, normal, c, v10, i2, j, li, cr, cg, cb);
                    clothVertex(vc, pose, normal, c, v11, i2, j2, li, cr, cg, cb);
                    clothVertex(vc, pose, normal, c, v01, i, j2, li, cr, cg, cb);
                }
            }
        }
    }

    /**
     * Output vectors reused by render and clothVertex; valid only until the next transform.
     */
    private static final Vector3f POS = new Vector3f(), NORMAL = new Vector3f();

    private static void clothVertex(VertexConsumer vc, Matrix4f pose, Matrix3f normal, Cloth c,
                                    int vtx, int i, int j, int li, float cr, float cg, float cb) {
        // Texture position comes from the grid indices, not the moved positions, so the texture
        // stays pinned to the grid as the cloth deforms.
        float u = (float) i / c.nu, v = (float) j / c.nv;
        pose.transformPosition(c.pos[vtx * 3], c.pos[vtx * 3 + 1], c.pos[vtx * 3 + 2], POS);
        normal.transform(c.normals[vtx * 3], c.normals[vtx * 3 + 1], c.normals[vtx * 3 + 2], NORMAL);
        vc.m_5954_(POS.x, POS.y, POS.z, cr, cg, cb, 1f,
                c.uv[0] + (c.uv[2] - c.uv[0]) * u,
                c.uv[3] - (c.uv[3] - c.uv[1]) * v,
                OverlayTexture.f_118083_, li, NORMAL.x, NORMAL.y, NORMAL.z);
    }

    /**
     * Recomputes the cloth's vertex positions and normals for time {@code t}.
     */
    private static void shape(Cloth c, float t) {
        // Each call overwrites every entry of pos and normals; nothing carries over between
        // frames.
        float[] a = c.corners[0], b = c.corners[1], cc = c.corners[2], d = c.corners[3];
        // Panel normal from the rest edges a->d and a->b.
        scratchA.set(d[0] - a[0], d[1] - a[1], d[2] - a[2]);
        // Length of edge a->d, used only to scale the flag droop.
        float span = scratchA.length();   // rest length along a->d, scales the droop
        scratchB.set(b[0] - a[0], b[1] - a[1], b[2] - a[2]);
        // Cross of a->d and a->b gives the panel normal; a degenerate panel falls back to +X.
        scratchA.cross(scratchB, scratchN);
        if (scratchN.lengthSquared() < 1e-12f) scratchN.set(1, 0, 0);
        scratchN.normalize();                            // flag flap axis
        float bl = (float) Math.sqrt(c.wind[0] * c.wind[0] + c.wind[1] * c.wind[1]
                + c.wind[2] * c.wind[2]);
        // Unit wind direction, or the panel normal when wind is near zero; then non-flag cloth
        // gets no bulge but still sways along the normal.
        float windX = bl > 1e-6f ? c.wind[0] / bl : scratchN.x;
        float windY = bl > 1e-6f ? c.wind[1] / bl : scratchN.y;
        float windZ = bl > 1e-6f ? c.wind[2] / bl : scratchN.z;
        int row = c.nv + 1;
        for (int i = 0; i <= c.nu; i++) {
            float u = (float) i / c.nu;
            for (int j = 0; j <= c.nv; j++) {
                float v = (float) j / c.nv;
                int k = (i * row + j) * 3;
                // bilinear rest position
                for (int p = 0; p < 3; p++) {
                    // Bilinear blend of the corners, e.g. u=0.5 and v=0 give the midpoint of a and
                    // d.
                    c.pos[k + p] = (1 - u) * (1 - v) * a[p] + (1 - u) * v * b[p]
                            + u * v * cc[p] + u * (1 - v) * d[p];
                }
                if (c.flag) {
                    // waves grow with distance from the hoist side; the free end droops.
                    float wave = (float) (c.flutter * u * Math.sin(t * 6.5 - u * 6.0f + c.phase)
                            + c.flutter * 0.45 * u * Math.sin(t * 9.7 - u * 9.0f + v * 3.0f + c.phase * 1.7));
                    // E.g. span 2 at u=1 lowers y by 0.05; it applies to y alone, in mesh-local
                    // space.
                    float droop = -0.025f * u * u * span;
                    c.pos[k]     += scratchN.x * wave;
                    c.pos[k + 1] += scratchN.y * wave + droop;
                    c.pos[k + 2] += scratchN.z * wave;
                } else {
                    // Bulge along the wind vector: grows along u, strongest in the middle of v,
                    // with a slow gust on top.
                    double reach = 0.04 + 0.92 * Math.pow(u, 0.8);
                    double reachG = Math.sin(Math.PI * Math.min(1.0, reach));
                    // vband is 0 at v=0 and v=1 and 1 at v=0.5.
                    double vband = Math.pow(Math.max(0.0, Math.sin(Math.PI * v)), 0.7);
                    // gust stays between 0.91 and 1.09.
                    double gust = 1.0 + 0.06 * Math.sin(t * 0.7 + c.phase)
                            + 0.03 * Math.sin(t * 1.9 + 2 * c.phase);
                    float drive = (float) (reachG * vband * gust);
                    // secondary flutter along the wind direction
                    float sway = (float) (c.flutter * u * u * u
                            * Math.sin(t * 9.0f + v * 7.0f - u * 3.0f + c.phase)
                            * (0.6 + 0.4 * Math.sin(t * 1.3 + c.phase)));
                    c.pos[k]     += c.wind[0] * drive + windX * sway;
                    c.pos[k + 1] += c.wind[1] * drive + windY * sway;
                    c.pos[k + 2] += c.wind[2] * drive + windZ * sway;
                }
            }
        }
        // Per-vertex normals from neighbour differences, one-sided at the borders.
        for (int i = 0; i <= c.nu; i++) {
            for (int j = 0; j <= c.nv; j++) {
                int i0 = Math.max(0, i - 1), i1 = Math.min(c.nu, i + 1);
                int j0 = Math.max(0, j - 1), j1 = Math.min(c.nv, j + 1);
                // p0/p1 step along u and q0/q1 along v, giving central differences inside the grid
                // and one-sided ones on the borders.
                int p1 = (i1 * row + j) * 3, p0 = (i0 * row + j) * 3;
                int q1 = (i * row + j1) * 3, q0 = (i * row + j0) * 3;
                scratchA.set(c.pos[p1] - c.pos[p0], c.pos[p1 + 1] - c.pos[p0 + 1], c.pos[p1 + 2] - c.pos[p0 + 2]);
                scratchB.set(c.pos[q1] - c.pos[q0], c.pos[q1 + 1] - c.pos[q0 + 1], c.pos[q1 + 2] - c.pos[q0 + 2]);
                scratchA.cross(scratchB, scratchC);
                // Falls back to the panel normal, which scratchN still holds because nothing in
                // this method overwrites it after the first step.
                if (scratchC.lengthSquared() < 1e-12f) scratchC.set(scratchN);
                scratchC.normalize();
                int k = (i * row + j) * 3;
                c.normals[k] = scratchC.x;
                c.normals[k + 1] = scratchC.y;
                c.normals[k + 2] = scratchC.z;
            }
        }
    }

    /**
     * Writes a unit normal into out and overwrites scratchA and scratchB, so callers must not keep
     * values there across the call.
     */
    private static void quadNormal(float[] p, Vector3f out) {
        // (v2-v0) x (v3-v1); falls back to the first two edges, then to +Y
        scratchA.set(p[6] - p[0], p[7] - p[1], p[8] - p[2]);
        scratchB.set(p[9] - p[3], p[10] - p[4], p[11] - p[5]);
        scratchA.cross(scratchB, out);
        if (out.lengthSquared() < 1e-12f) {
            scratchA.set(p[3] - p[0], p[4] - p[1], p[5] - p[2]);
            scratchB.set(p[6] - p[0], p[7] - p[1], p[8] - p[2]);
            scratchA.cross(scratchB, out);
        }
        if (out.lengthSquared() < 1e-12f) out.set(0, 1, 0);
        out.normalize();
    }
}
