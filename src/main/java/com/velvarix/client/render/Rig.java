/*
 * Loads an animated node skeleton from a JSON resource, caches it by id, poses it from keyframed
 * clips and draws its textured quads. A static cache maps each id to a parsed instance. Callers
 * first ask pose for one world matrix per node, then pass that array to render, which transforms
 * each node's quads by the pose-stack matrix times that node's world matrix. Clip sampling writes
 * into copies of the rest transforms, so a shared Rig holds no per-frame state.
 */
package com.velvarix.client.render;

import com.velvarix.VelvaRix;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * A rig is a node tree with per-face UVs, parsed once from
 * {@code rigs/<id>.json}. Rendering is a single quad pass with
 * flat per-face normals.
 *
 * Node rest transforms are read as translation, quaternion and scale,
 * so this class never converts rotation conventions.
 */
@OnlyIn(Dist.CLIENT)
public final class Rig {

    /** Rigs by id, loaded lazily and cached. */
    private static final Map<String, Rig> LOADED = new HashMap<>();

    public static Rig get(String id) {
        // When load returns null, HashMap.computeIfAbsent stores nothing, so a rig that failed to
        // load is read again and logged again on every call, and the caller gets null.
        return LOADED.computeIfAbsent(id, Rig::load);
    }

    /**
     * After this, each id is parsed again on its next get.
     */
    public static void clear() { LOADED.clear(); }

    private static Rig load(String id) {
        ResourceLocation json = VelvaRix.id("rigs/" + id + ".json");
        // The resource opened by the chained call is read as UTF-8, and try-with-resources closes
        // the reader whether parsing succeeds or not.
        try (Reader reader = new InputStreamReader(
                Minecraft.m_91087_().m_91098_().m_215593_(json).m_215507_(),
                StandardCharsets.UTF_8)) {
            return new Rig(id, JsonParser.parseReader(reader).getAsJsonObject());
        } catch (Exception e) {
            VelvaRix.LOGGER.error("[VelvaRix] rig {} could not be read", id, e);
            return null;
        }
    }

    public final String id;
    public final ResourceLocation texture;
    public final float width;
    public final float height;
    public final float depth;
    private final Matrix4f root;
    private final String[] names;
    private final int[] parents;
    /**
     * Ten floats per node: translation at 0..2, quaternion x,y,z,w at 3..6, scale at 7..9; pose
     * and sampleInto rely on these offsets.
     */
    private final float[][] rest;      // {tx,ty,tz, qx,qy,qz,qw, sx,sy,sz}
    /**
     * One stream per node index, or null for nodes without geometry. Each quad takes 20 floats:
     * four corners of x, y, z, u, v.
     */
    private final float[][] quads;     // packed per-face vertex streams
    private final Map<String, Clip> clips = new HashMap<>();

    public record Clip(float length, Channel[] channels) {}

    /** One animated property of a node; path is t, r or s. */
    private record Channel(int node, char path, boolean step, float[] times, float[] values) {}

    private Rig(String id, JsonObject json) {
        this.id = id;
        this.texture = VelvaRix.id("textures/entity/rig/" + id + ".png");

        JsonArray size = json.getAsJsonArray("size");
        this.width = size.get(0).getAsFloat();
        this.height = size.get(1).getAsFloat();
        this.depth = size.get(2).getAsFloat();

        float[] m = floats(json.getAsJsonArray("root"));
        // JOML reads the 16 floats in column-major order.
        this.root = new Matrix4f().set(m);

        JsonArray nodes = json.getAsJsonArray("nodes");
        this.names = new String[nodes.size()];
        this.parents = new int[nodes.size()];
        this.rest = new float[nodes.size()][];
        this.quads = new float[nodes.size()][];
        for (int i = 0; i < nodes.size(); i++) {
            JsonObject n = nodes.get(i).getAsJsonObject();
            // Names are lower-cased here, so any name-based matching by callers should use
            // lower-case text.
            names[i] = n.get("n").getAsString().toLowerCase(Locale.ROOT);
            // A negative parent marks a node that hangs off the root matrix.
            parents[i] = n.get("p").getAsInt();
            float[] t = floats(n.getAsJsonArray("t"));
            float[] r = floats(n.getAsJsonArray("r"));
            float[] s = floats(n.getAsJsonArray("s"));
            rest[i] = new float[]{t[0], t[1], t[2], r[0], r[1], r[2], r[3], s[0], s[1], s[2]};
        }
        JsonObject q = json.getAsJsonObject("quads");
        for (Map.Entry<String, JsonElement> e : q.entrySet()) {
            // Keys are node indices as decimal strings; a key outside 0..nodes-1 throws, and load
            // turns that into a null rig.
            quads[Integer.parseInt(e.getKey())] = floats(e.getValue().getAsJsonArray());
        }
        JsonObject cl = json.getAsJsonObject("clips");
        for (Map.Entry<String, JsonElement> e : cl.entrySet()) {
            JsonObject c = e.getValue().getAsJsonObject();
            JsonArray ch = c.getAsJsonArray("ch");
            Channel[] channels = new Channel[ch.size()];
            for (int i = 0; i < ch.size(); i++) {
                JsonObject o = ch.get(i).getAsJsonObject();
                // A flag "i" equal to 1 makes the channel step-held instead of interpolated.
                channels[i] = new Channel(o.get("n").getAsInt(), o.get("p").getAsString().charAt(0),
                        o.get("i").getAsInt() == 1, floats(o.getAsJsonArray("t")), floats(o.getAsJsonArray("v")));
            }
            String name = e.getKey();
            int dot = name.lastIndexOf('.');
            // Only the text after the last dot is kept, so "armature.walk" is stored as "walk".
            // Two clips with the same suffix overwrite each other, and the later entry wins.
            clips.put(dot >= 0 ? name.substring(dot + 1) : name,
                    new Clip(c.get("len").getAsFloat(), channels));
        }
    }

    private static float[] floats(JsonArray a) {
        float[] out = new float[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsFloat();
        return out;
    }

    /** Length of the node's rest translation: a small value means it sits on its parent's pivot. */
    public float pivot(int node) {
        float[] r = rest[node];
        // For example, a rest translation of (3, 4, 0) gives 5.
        return (float) Math.sqrt(r[0] * r[0] + r[1] * r[1] + r[2] * r[2]);
    }

    public boolean has(String clip) { return clips.containsKey(clip); }

    public float length(String clip) {
        Clip c = clips.get(clip);
        // An unknown clip reports length 0 rather than throwing.
        return c == null ? 0 : c.length;
    }

    public int nodes() { return names.length; }

    public String name(int node) { return names[node]; }

    public interface Extra {
        /** Adjusts the sampled local rotation of a node (look, roll, flap). */
        void apply(int node, String name, Quaternionf q);
    }

    /**
     * Samples {@code clip} at {@code time} (linear lerp, or step), optionally
     * blending {@code blend} in by {@code blendWeight}. Returns
     * one world matrix per node.
     */
    public Matrix4f[] pose(String clip, float time, String blend, float blendTime,
                           float blendWeight, Extra extra) {
        int n = names.length;
        float[][] local = new float[n][];
        // Clones keep the shared rest arrays untouched while the clips overwrite local values.
        for (int i = 0; i < n; i++) local[i] = rest[i].clone();
        sampleInto(local, clips.get(clip), time, 1f);
        // The primary clip is sampled at full weight. The blend clip then pulls those values
        // toward its own by blendWeight, and weights at or below 0.001 skip that second pass.
        if (blend != null && blendWeight > 0.001f) {
            sampleInto(local, clips.get(blend), blendTime, blendWeight);
        }

        Matrix4f[] world = new Matrix4f[n];
        Quaternionf q = new Quaternionf();
        for (int i = 0; i < n; i++) {
            float[] l = local[i];
            q.set(l[3], l[4], l[5], l[6]);
            // The hook sees the rotation after both clips are applied, but translation and scale
            // cannot be changed here.
            if (extra != null) extra.apply(i, names[i], q);
            // The local matrix is T·R·S, so scale is applied first, then rotation, then
            // translation.
            Matrix4f local4 = new Matrix4f()
                    .translation(l[0], l[1], l[2])
                    .rotate(q)
                    .scale(l[7], l[8], l[9]);
            // A parent must come before its children in the node list, because its world matrix
            // has to exist already when a child reads it.
            world[i] = parents[i] >= 0
                    ? new Matrix4f(world[parents[i]]).mul(local4)
                    : new Matrix4f(root).mul(local4);
        }
        return world;
    }

    private static void sampleInto(float[][] local, Clip clip, float time, float weight) {
        if (clip == null) return;
        // Time wraps into the clip: with length 2, a time of 5.5 gives 1.5. Java's % keeps the
        // sign, so -0.5 becomes -0.5 + 2 = 1.5 on the next line. Clips shorter than 0.001 always
        // sample at 0.
        float t = clip.length > 0.001f ? time % clip.length : 0f;
        if (t < 0) t += clip.length;
        // Column layout: translation 0..2, rotation 3..6, scale 7..9.
        Quaternionf a = new Quaternionf(), b = new Quaternionf();
        for (Channel ch : clip.channels) {
            float[] times = ch.times;
            int width = ch.path == 'r' ? 4 : 3;
            int k = 0;
            while (k + 1 < times.length && times[k + 1] <= t) k++;
            int k2 = Math.min(times.length - 1, k + 1);
            float f = (k2 == k) || ch.step ? 0f
                    : Math.max(0f, Math.min(1f, (t - times[k]) / Math.max(1e-5f, times[k2] - times[k])));
            float[] v = ch.values;
            float[] into = local[ch.node];
            // Any path other than 't' or 'r' is written to the scale slots.
            int at = ch.path == 't' ? 0 : (ch.path == 'r' ? 3 : 7);
            if (width == 4) {
                a.set(v[k * 4], v[k * 4 + 1], v[k * 4 + 2], v[k * 4 + 3]);
                b.set(v[k2 * 4], v[k2 * 4 + 1], v[k2 * 4 + 2], v[k2 * 4 + 3]);
                // Rotation keys are slerped, not lerped component-wise, so the in-between rotation
                // stays a unit quaternion.
                a.slerp(b, f);
                if (weight < 0.999f) {
                    Quaternionf base = new Quaternionf(into[3], into[4], into[5], into[6]);
                    // For a blend, the rotation moves from the primary clip's result toward this
                    // clip's by the given weight.
                    base.slerp(a, weight);
                    a.set(base);
                }
                into[3] = a.x; into[4] = a.y; into[5] = a.z; into[6] = a.w;
            } else {
                for (int c = 0; c < 3; c++) {
                    float value = v[k * 3 + c] + (v[k2 * 3 + c] - v[k * 3 + c]) * f;
                    // At weight 1 the value is replaced. At weight 0.25, for example, it moves a
                    // quarter of the way from the current value toward the sampled one.
                    into[at + c] += (value - into[at + c]) * weight;
                }
            }
        }
    }

    /** Renders with the rig's own texture. */
    public void render(PoseStack pose, MultiBufferSource buffers, Matrix4f[] world,
                       int light, int overlay, int argb) {
        // This is the same path as the overload below, with a buffer for the rig's own texture.
        render(pose, buffers.m_6299_(RenderType.m_110458_(texture)),
                world, light, overlay, argb);
    }

    /** Renders into an explicit buffer (other skins, emissive layers etc.). */
    public void render(PoseStack pose, VertexConsumer vc,
                       Matrix4f[] world, int light, int overlay, int argb) {
        // The current pose-stack matrix is applied on top of each node's world matrix, so corners
        // and normals end up in the caller's space.
        Matrix4f base = pose.m_85850_().m_252922_();
        // For example, 0x80FF0000 unpacks to a = 128, r = 255, g = 0, b = 0; each channel is
        // divided by 255 when emitted.
        int a = (argb >>> 24) & 255, r = (argb >> 16) & 255, g = (argb >> 8) & 255, b = argb & 255;

        Matrix4f m = new Matrix4f();
        Vector4f A = new Vector4f();
        Vector3f e1 = new Vector3f(), e2 = new Vector3f(), nv = new Vector3f();
        float[] v = new float[12];

        // The world array needs an entry for every node that has quads; pose returns exactly one
        // per node.
        for (int node = 0; node < quads.length; node++) {
            float[] s = quads[node];
            if (s == null) continue;
            m.set(base).mul(world[node]);
            // The loop reads 20 floats at a time, so a trailing group shorter than 20 is never
            // drawn.
            for (int qi = 0; qi + 19 < s.length; qi += 20) {
                // w = 1 so the transform keeps the translation.
                for (int c = 0; c < 4; c++) {
                    A.set(s[qi + c * 5], s[qi + c * 5 + 1], s[qi + c * 5 + 2], 1f);
                    m.transform(A);
                    v[c * 3] = A.x; v[c * 3 + 1] = A.y; v[c * 3 + 2] = A.z;
                }
                // Flat face normal from the transformed corners.
                e1.set(v[3] - v[0], v[4] - v[1], v[5] - v[2]);
                e2.set(v[6] - v[0], v[7] - v[1], v[8] - v[2]);
                // The normal follows the winding of corners 0, 1, 2. If the fallback also gives a
                // zero-length vector, it is emitted unnormalized as zero.
                e1.cross(e2, nv);
                if (nv.lengthSquared() < 1.0e-12f) {
                    // Degenerate triangle: use the fourth corner instead.
                    e2.set(v[9] - v[0], v[10] - v[1], v[11] - v[2]);
                    e1.cross(e2, nv);
                }
                if (nv.lengthSquared() > 1.0e-12f) nv.normalize();
                for (int c = 0; c < 4; c++) {
                    vc.m_5954_(v[c * 3], v[c * 3 + 1], v[c * 3 + 2], r / 255f, g / 255f, b / 255f, a / 255f,
                            s[qi + c * 5 + 3], s[qi + c * 5 + 4], overlay, light, nv.x, nv.y, nv.z);
                }
            }
        }
    }

    /** Convenience: red flash on hurt/death overlay. */
    public static int overlayFor(LivingEntity entity) {
        // The overlay's first coordinate is fixed, and the second comes from whether either entity
        // counter, f_20916_ or f_20919_, is positive.
        return OverlayTexture.m_118093_(
                OverlayTexture.m_118088_(0f),
                OverlayTexture.m_118096_(entity.f_20916_ > 0 || entity.f_20919_ > 0));
    }
}
