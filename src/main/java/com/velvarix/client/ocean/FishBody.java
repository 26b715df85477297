/*
 * Writes a small box-built sea-creature model into the vertex consumer that buffers gives for the
 * SKIN texture. render sizes the model from the species: length comes from weight, and height and
 * width are ratios of it, with fixed defaults when species is null. It builds accent colours from
 * the base tint with shade and picks a shape by category: crustacean, shrimp, mollusc or a generic
 * fish. Every shape is made of box calls. Each box writes six faces through quad and vertex using
 * the pose's matrices at the moment of the call, so pose calls made before a box affect it. time
 * feeds the moving parts.
 */
package com.velvarix.client.ocean;

import com.velvarix.VelvaRix;
import com.velvarix.fish.Category;
import com.velvarix.fish.FishSpecies;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Animated, shape-varied fish model built from coloured boxes. */
@OnlyIn(Dist.CLIENT)
public final class FishBody {
  private static final ResourceLocation SKIN =
      VelvaRix.id("textures/entity/fish_body.png");

  private FishBody() {}

  public static void render(
      PoseStack pose, MultiBufferSource buffers, int light, FishSpecies species, float time) {
    VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(SKIN));
    // Colours are 24-bit 0xRRGGBB values without alpha; box reads only the low 24 bits, and vertex
    // always writes alpha 1F.
    int base = species == null ? 0xB6C4CC : species.effectiveTint();
    int darkAcc = shade(base, 0.62F);
    int lightAcc = shade(base, 1.35F);
    int fin = shade(base, 0.82F);
    int outline = 0x101418;
    float length = length(species);
    float h = length * heightRatio(species);
    float t = length * widthRatio(species);
    // l and s are half the length and half the width. In the generic fish, x runs from -l at the
    // tail-fin tip (-0.15l minus 0.85l) to l at the head front, so the model spans exactly length.
    float l = length / 2F;
    float s = t / 2F;
    Category cat = species == null ? Category.FISH : species.category();
    switch (cat) {
      // The shape methods get the full length, not l; inside them, half plays the part l plays
      // here.
      case CRUSTACEAN -> crustacean(pose, vc, light, length, h, t, base, darkAcc, outline, time);
      case SHRIMP -> shrimp(pose, vc, light, length, h, t, base, lightAcc, outline, time);
      case MOLLUSC -> mollusc(pose, vc, light, length, h, t, base, darkAcc, outline, time);
      default -> {
        // The body runs from -0.15l to 0.75l. The two colour bands over its y ends are narrowed to
        // 0.98 of its width in z.
        box(pose, vc, light, -l * 0.15F, -h * 0.5F, -s, l * 0.75F, h * 0.5F, s, base);
        box(pose, vc, light, -l * 0.15F, -h * 0.5F, -s * 0.98F, l * 0.75F, -h * 0.12F, s * 0.98F, lightAcc);
        box(pose, vc, light, -l * 0.15F, h * 0.16F, -s * 0.98F, l * 0.55F, h * 0.5F, s * 0.98F, darkAcc);
        // The head spans 0.75l to l at 0.7 of the width. The outline boxes sit at |z| 0.55s to
        // 0.75s, so they stand 0.05s out from the head's sides.
        box(pose, vc, light, l * 0.75F, -h * 0.32F, -s * 0.7F, l * 1.00F, h * 0.34F, s * 0.7F, base);
        box(pose, vc, light, l * 0.86F, -h * 0.16F, s * 0.55F, l * 0.96F, h * 0.12F, s * 0.75F, outline);
        box(pose, vc, light, l * 0.86F, -h * 0.16F, -s * 0.75F, l * 0.96F, h * 0.12F, -s * 0.55F, outline);
        // The tail-fin box is given relative to (-0.15l, 0, 0), the body's rear edge, with time as
        // the angle, and reaches 0.85l back from there.
        pose.m_85836_();
        pose.m_252880_(-l * 0.15F, 0F, 0F);
        pose.m_252781_(Axis.f_252436_.m_252961_(time));
        box(pose, vc, light, -l * 0.85F, -h * 0.62F, -s * 0.16F, 0F, h * 0.62F, s * 0.16F, fin);
        pose.m_85849_();
        box(pose, vc, light, -l * 0.02F, h * 0.50F, -s * 0.14F, l * 0.42F, h * 0.92F, s * 0.14F, fin);
        box(pose, vc, light, l * 0.10F, -h * 0.72F, -s * 0.12F, l * 0.34F, -h * 0.50F, s * 0.12F, fin);
        // splay is Mth.m_14031_ of twice time, scaled by 0.25. The two side fins use it with
        // opposite signs so they mirror each other; each starts at z = ±s, the body's side, and
        // reaches 0.42t outward.
        float splay = Mth.m_14031_(time * 2F) * 0.25F;
        pose.m_85836_();
        pose.m_252880_(l * 0.40F, -h * 0.10F, s);
        pose.m_252781_(Axis.f_252436_.m_252961_(splay));
        box(pose, vc, light, -l * 0.16F, -h * 0.10F, 0F, l * 0.16F, h * 0.10F, t * 0.42F, fin);
        pose.m_85849_();
        pose.m_85836_();
        pose.m_252880_(l * 0.40F, -h * 0.10F, -s);
        pose.m_252781_(Axis.f_252436_.m_252961_(-splay));
        box(pose, vc, light, -l * 0.16F, -h * 0.10F, -t * 0.42F, l * 0.16F, h * 0.10F, 0F, fin);
        pose.m_85849_();
      }
    }
  }

  private static void crustacean(PoseStack pose, VertexConsumer vc, int light,
      float l, float h, float t, int shell, int darkAcc, int outline, float time) {
    float half = l / 2F;
    float s = t / 2F;
    // Two claws are mounted at the shell front (0.7 half) at z = ±0.7s, with side * claw as the
    // angle so the pair mirrors. Three legs at x = -0.4, 0 and 0.4 half, each 0.06 length thick,
    // span ±1.35s and so stick out past the shell.
    box(pose, vc, light, -half * 0.70F, -h * 0.35F, -s, half * 0.70F, h * 0.35F, s, shell);
    box(pose, vc, light, -half * 0.60F, h * 0.30F, -s * 0.80F, half * 0.60F, h * 0.50F, s * 0.80F, darkAcc);
    box(pose, vc, light, half * 0.55F, h * 0.30F, -s * 0.60F, half * 0.72F, h * 0.60F, -s * 0.35F, outline);
    box(pose, vc, light, half * 0.55F, h * 0.30F, s * 0.35F, half * 0.72F, h * 0.60F, s * 0.60F, outline);
    float claw = Mth.m_14031_(time) * 0.20F;
    for (int side = -1; side <= 1; side += 2) {
      pose.m_85836_();
      pose.m_252880_(half * 0.70F, -h * 0.10F, side * s * 0.70F);
      pose.m_252781_(Axis.f_252436_.m_252961_(side * claw));
      box(pose, vc, light, 0F, -h * 0.20F, -t * 0.20F, half * 0.55F, h * 0.20F, t * 0.20F, darkAcc);
      pose.m_85849_();
    }
    for (int leg = 0; leg < 3; leg++) {
      float lx = -half * 0.40F + leg * half * 0.40F;
      box(pose, vc, light, lx, -h * 0.55F, -s * 1.35F, lx + l * 0.06F, -h * 0.30F, s * 1.35F, darkAcc);
    }
  }

  private static void shrimp(PoseStack pose, VertexConsumer vc, int light,
      float l, float h, float t, int shell, int lightAcc, int outline, float time) {
    float half = l / 2F;
    float s = t / 2F;
    // The same curl is applied twice: the middle segment gets it once, and the last two boxes get
    // it compounded on top of the first.
    float curl = Mth.m_14031_(time) * 0.18F;
    box(pose, vc, light, half * 0.20F, -h * 0.30F, -s, half * 0.90F, h * 0.40F, s, shell);
    pose.m_85836_();
    pose.m_252880_(half * 0.20F, 0F, 0F);
    pose.m_252781_(Axis.f_252403_.m_252961_(curl));
    box(pose, vc, light, -half * 0.50F, -h * 0.28F, -s * 0.90F, 0F, h * 0.34F, s * 0.90F, shell);
    pose.m_252781_(Axis.f_252403_.m_252961_(curl));
    box(pose, vc, light, -half * 0.95F, -h * 0.22F, -s * 0.70F, -half * 0.50F, h * 0.26F, s * 0.70F, lightAcc);
    box(pose, vc, light, -half * 1.20F, -h * 0.40F, -s * 0.90F, -half * 0.95F, h * 0.40F, s * 0.90F, lightAcc);
    pose.m_85849_();
    // A thin outline box runs forward from 0.9 half to 1.5 half, and two small outline boxes are
    // mirrored in z.
    box(pose, vc, light, half * 0.90F, -h * 0.05F, -s * 0.20F, half * 1.50F, h * 0.05F, s * 0.20F, outline);
    box(pose, vc, light, half * 0.75F, h * 0.05F, s * 0.35F, half * 0.85F, h * 0.25F, s * 0.55F, outline);
    box(pose, vc, light, half * 0.75F, h * 0.05F, -s * 0.55F, half * 0.85F, h * 0.25F, -s * 0.35F, outline);
  }

  private static void mollusc(PoseStack pose, VertexConsumer vc, int light,
      float l, float h, float t, int skin, int darkAcc, int outline, float time) {
    float half = l / 2F;
    float s = t / 2F;
    box(pose, vc, light, -half * 0.10F, -h * 0.40F, -s, half * 0.80F, h * 0.50F, s, skin);
    box(pose, vc, light, half * 0.30F, h * 0.20F, -s * 0.70F, half * 0.75F, h * 0.62F, s * 0.70F, darkAcc);
    box(pose, vc, light, half * 0.50F, h * 0.05F, s * 0.40F, half * 0.68F, h * 0.25F, s * 0.62F, outline);
    box(pose, vc, light, half * 0.50F, h * 0.05F, -s * 0.62F, half * 0.68F, h * 0.25F, -s * 0.40F, outline);
    for (int arm = 0; arm < 4; arm++) {
      float sway = Mth.m_14031_(time + arm) * 0.22F;
      // The arms step 0.9s in z from -0.7s, giving -0.7s, 0.2s, 1.1s and 2.0s. Each arm's sway
      // phase is offset by its index.
      float az = -s * 0.70F + arm * (t * 0.45F);
      pose.m_85836_();
      pose.m_252880_(-half * 0.10F, -h * 0.10F, az);
      pose.m_252781_(Axis.f_252436_.m_252961_(sway));
      box(pose, vc, light, -half * 0.90F, -h * 0.12F, -t * 0.10F, 0F, h * 0.12F, t * 0.10F, darkAcc);
      pose.m_85849_();
    }
  }

  static float length(FishSpecies species) {
    if (species == null) {
      return 0.42F;
    }
    float weight = species.averageWeight();
    // Length grows with the cube root of weight and is bounded to 0.22..1.60 through Mth.m_14036_.
    // Weight 8 gives 0.26 + 2 * 0.20 = 0.66. Weight 1000 gives 2.26, which is held at 1.60. Weight
    // 0 gives 0.26.
    return Mth.m_14036_(0.26F + (float) Math.cbrt(weight) * 0.20F, 0.22F, 1.60F);
  }

  private static float heightRatio(FishSpecies species) {
    if (species == null) return 0.42F;
    return switch (species.category()) {
      case CRUSTACEAN -> 0.55F;
      case SHRIMP -> 0.34F;
      case MOLLUSC -> 0.62F;
      // The height ratio comes from the id's hashCode, so a species always gets the same height
      // ratio, in 0.30..0.51.
      default ->
          0.30F + (Math.floorMod(species.id().hashCode(), 22) / 100F);
    };
  }

  private static float widthRatio(FishSpecies species) {
    if (species == null) return 0.16F;
    return switch (species.category()) {
      case CRUSTACEAN -> 0.46F;
      case SHRIMP -> 0.22F;
      case MOLLUSC -> 0.50F;
      default ->
          0.12F + (Math.floorMod(species.id().hashCode() / 7, 10) / 100F);
    };
  }

  private static int shade(int rgb, float factor) {
    // Each channel is scaled by factor and passed through Mth.m_14045_ with bounds 0 and 255.
    // Factor 0.62 on 0x80 gives 79 (0x4F), and 1.35 gives 173 (0xAD).
    int r = Mth.m_14045_(Math.round(((rgb >> 16) & 0xFF) * factor), 0, 255);
    int g = Mth.m_14045_(Math.round(((rgb >> 8) & 0xFF) * factor), 0, 255);
    int b = Mth.m_14045_(Math.round((rgb & 0xFF) * factor), 0, 255);
    return (r << 16) | (g << 8) | b;
  }

  private static void box(PoseStack pose, VertexConsumer vc, int light,
      float x0, float y0, float z0, float x1, float y1, float z1, int rgb) {
    // Both matrices are read once per box, so all six faces share the pose in effect at the call.
    Matrix4f m = pose.m_85850_().m_252922_();
    Matrix3f n = pose.m_85850_().m_252943_();
    float r = ((rgb >> 16) & 0xFF) / 255F;
    float g = ((rgb >> 8) & 0xFF) / 255F;
    float b = (rgb & 0xFF) / 255F;
    // Callers pass the low corner first (x0 < x1 and so on), so each face's normal, the axis it
    // faces, points outward.
    quad(vc, m, n, light, r, g, b, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 0, 0, 1);
    quad(vc, m, n, light, r, g, b, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, 0, 0, -1);
    quad(vc, m, n, light, r, g, b, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 0, 1, 0);
    quad(vc, m, n, light, r, g, b, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0, -1, 0);
    quad(vc, m, n, light, r, g, b, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, 1, 0, 0);
    quad(vc, m, n, light, r, g, b, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, -1, 0, 0);
  }

  private static void quad(VertexConsumer vc, Matrix4f m, Matrix3f n, int light,
      float r, float g, float b, float ax, float ay, float az, float bx, float by, float bz,
      float cx, float cy, float cz, float dx, float dy, float dz, float nx, float ny, float nz) {
    // The first corner gets uv (0,1), then (1,1), (1,0) and (0,0), so the whole texture is
    // stretched over every face.
    vertex(vc, m, n, light, r, g, b, ax, ay, az, 0F, 1F, nx, ny, nz);
    vertex(vc, m, n, light, r, g, b, bx, by, bz, 1F, 1F, nx, ny, nz);
    vertex(vc, m, n, light, r, g, b, cx, cy, cz, 1F, 0F, nx, ny, nz);
    vertex(vc, m, n, light, r, g, b, dx, dy, dz, 0F, 0F, nx, ny, nz);
  }

  private static void vertex(VertexConsumer vc, Matrix4f m, Matrix3f n, int light,
      float r, float g, float b, float x, float y, float z, float u, float v,
      float nx, float ny, float nz) {
    // The chained calls take, in order: the pose matrix with the position, the colour with alpha
    // 1F, the uv pair, OverlayTexture.f_118083_, the light value, and the normal matrix with the
    // normal.
    vc.m_252986_(m, x, y, z).m_85950_(r, g, b, 1F).m_7421_(u, v)
        .m_86008_(OverlayTexture.f_118083_)
        .m_85969_(light).m_252939_(n, nx, ny, nz).m_5752_();
  }
}
