// Stand-in for the host: net.minecraft.client.model.geom.ModelPart, a posed part with boxes and named children.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class ModelPart {
    public float f_104200_;
    public float f_104201_;
    public float f_104202_;
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    public float f_233553_ = 1.0F;
    public float f_233554_ = 1.0F;
    public float f_233555_ = 1.0F;
    public boolean f_104207_ = true;
    public boolean f_233556_;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.f_171404_;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose m_233566_() {
        return PartPose.m_171423_(f_104200_, f_104201_, f_104202_, f_104203_, f_104204_, f_104205_);
    }

    public void m_233560_(PartPose pose) {
        initialPose = pose;
    }

    public void m_233569_() {
        m_171322_(initialPose);
    }

    public void m_171322_(PartPose pose) {
        f_104200_ = pose.f_171405_;
        f_104201_ = pose.f_171406_;
        f_104202_ = pose.f_171407_;
        f_104203_ = pose.f_171408_;
        f_104204_ = pose.f_171409_;
        f_104205_ = pose.f_171410_;
        f_233553_ = f_233554_ = f_233555_ = 1.0F;
    }

    public void m_104315_(ModelPart other) {
        f_233553_ = other.f_233553_;
        f_233554_ = other.f_233554_;
        f_233555_ = other.f_233555_;
        f_104203_ = other.f_104203_;
        f_104204_ = other.f_104204_;
        f_104205_ = other.f_104205_;
        f_104200_ = other.f_104200_;
        f_104201_ = other.f_104201_;
        f_104202_ = other.f_104202_;
    }

    public ModelPart m_171324_(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public Stream<ModelPart> m_171331_() {
        return Stream.concat(Stream.of(this), children.values().stream().flatMap(ModelPart::m_171331_));
    }

    /** Moves the pose to this part's pivot (in 1/16 block), turns it Z, Y, X and scales it. */
    public void m_104299_(PoseStack pose) {
        pose.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0.0F || f_104204_ != 0.0F || f_104205_ != 0.0F) {
            pose.m_252781_(new org.joml.Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
        if (f_233553_ != 1.0F || f_233554_ != 1.0F || f_233555_ != 1.0F) {
            pose.m_85841_(f_233553_, f_233554_, f_233555_);
        }
    }

    public void m_104301_(PoseStack pose, VertexConsumer out, int light, int overlay) {
        m_104306_(pose, out, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    public void m_104306_(PoseStack pose, VertexConsumer out, int light, int overlay,
                          float r, float g, float b, float a) {
        if (!f_104207_ || (cubes.isEmpty() && children.isEmpty())) return;
        pose.m_85836_();
        m_104299_(pose);
        if (!f_233556_) {
            PoseStack.Pose last = pose.m_85850_();
            for (Cube cube : cubes) cube.emit(last.m_252922_(), last.m_252943_(), out, light, overlay, r, g, b, a);
        }
        for (ModelPart child : children.values()) child.m_104306_(pose, out, light, overlay, r, g, b, a);
        pose.m_85849_();
    }

    /** A box in part space (1/16 block); its six faces are sent to the consumer as quads. */
    public static final class Cube {
        private final float[][] faces;

        public Cube(int u, int v, float x, float y, float z, float w, float h, float d,
                    float growX, float growY, float growZ, boolean mirror, float texWidth, float texHeight) {
            float x0 = x - growX, y0 = y - growY, z0 = z - growZ;
            float x1 = x + w + growX, y1 = y + h + growY, z1 = z + d + growZ;
            // With mirror set, this stub only swaps the x bounds; the game's cubes also reverse
            // each face's vertex order and negate the x of its normal, so mirrored faces here keep
            // their unmirrored winding and normals.
            if (mirror) {
                float t = x1;
                x1 = x0;
                x0 = t;
            }
            // Box unwrap: each face takes its rectangle of the texture, starting at (u, v).
            faces = new float[][]{
                face(x1, y0, z1, x0, y0, z1, x0, y0, z0, x1, y0, z0, 0, -1, 0, u + d, v, u + d + w, v + d, texWidth, texHeight),
                face(x1, y1, z0, x0, y1, z0, x0, y1, z1, x1, y1, z1, 0, 1, 0, u + d + w, v + d, u + d + w + w, v, texWidth, texHeight),
                face(x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, -1, 0, 0, u, v + d, u + d, v + d + h, texWidth, texHeight),
                face(x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, 0, 0, -1, u + d, v + d, u + d + w, v + d + h, texWidth, texHeight),
                face(x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, 1, 0, 0, u + d + w, v + d, u + d + w + d, v + d + h, texWidth, texHeight),
                face(x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 0, 0, 1, u + d + w + d, v + d, u + d + w + d + w, v + d + h, texWidth, texHeight)
            };
        }

        private static float[] face(float ax, float ay, float az, float bx, float by, float bz,
                                    float cx, float cy, float cz, float dx, float dy, float dz,
                                    float nx, float ny, float nz, float u0, float v0, float u1, float v1,
                                    float tw, float th) {
            return new float[]{ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz, nx, ny, nz,
                    u0 / tw, v0 / th, u1 / tw, v1 / th};
        }

        void emit(Matrix4f pose, Matrix3f normal, VertexConsumer out, int light, int overlay,
                  float r, float g, float b, float a) {
            for (float[] f : faces) {
                Vector3f n = normal.transform(new Vector3f(f[12], f[13], f[14]));
                float[][] uv = {{f[17], f[16]}, {f[15], f[16]}, {f[15], f[18]}, {f[17], f[18]}};
                for (int i = 0; i < 4; i++) {
                    Vector4f p = pose.transform(new Vector4f(f[i * 3] / 16.0F, f[i * 3 + 1] / 16.0F, f[i * 3 + 2] / 16.0F, 1.0F));
                    out.m_5954_(p.x(), p.y(), p.z(), r, g, b, a, uv[i][0], uv[i][1], overlay, light, n.x(), n.y(), n.z());
                }
            }
        }
    }
}
