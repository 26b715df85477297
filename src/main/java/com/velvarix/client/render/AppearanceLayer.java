package com.velvarix.client.render;

import com.velvarix.VelvaRix;
import com.velvarix.client.ClientAppearances;
import com.velvarix.cosmetic.Appearance;
import com.velvarix.cosmetic.Catalogue;
import com.velvarix.cosmetic.CosmeticDef;
import com.velvarix.cosmetic.CosmeticSlot;
import com.velvarix.cosmetic.WingArt;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Draws what a fisherman wears from the wardrobe over their body: the cubes of worn cosmetics
 * (hats and the like), each on its body part and swinging from its hinge as the body moves, and
 * textured wings spread from the back, beating slowly at rest and fast in the air.
 *
 * <p>Cubes go into the white-textured consumer the caller hands over, coloured per vertex; wings
 * and their glow take their own textures from the buffer source. In first person only the
 * cubes on parts still shown (the arm) are drawn.</p>
 */
@OnlyIn(Dist.CLIENT)
public class AppearanceLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * The cubes are coloured per vertex, so they sample a plain white texture that leaves each
     * vertex colour as given.
     */
    private static final ResourceLocation WHITE = new ResourceLocation("textures/misc/white.png");
    /** Light for glowing pieces: full block and sky light. */
    private static final int FULL_BRIGHT = 0xF000F0;
    /** Depth between the stacked layers of layered wings, in model units. */
    private static final float LAYER_STEP = 0.12F;
    private static final float TWO_PI = (float) (Math.PI * 2.0);

    /**
     * How the body is moving, for what hangs and what beats.
     *
     * @param age    the entity's age in ticks, with the partial tick
     * @param sway   how far the body swings, in radians; hanging pieces take their share of it
     * @param flying whether the wearer is in the air, which makes wings beat fast
     */
    public record Motion(float age, float sway, boolean flying) {
        /** Standing still: nothing swings, wings beat at rest. */
        public static Motion still(float age) {
            return new Motion(age, 0F, false);
        }

        /** The motion of a living player from the walk animation. */
        static Motion of(AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float age) {
            // The walk swings hanging pieces back and forth with the stride, up to about 20 degrees.
            float stride = Math.min(1F, limbSwingAmount);
            // The stride term tops out at 0.18 + 0.17 = 0.35 radians, the 20 degrees above. The
            // small age term is not scaled by the stride, so pieces keep moving slightly while the
            // player stands.
            float sway = stride * (0.18F + 0.17F * Mth.m_14089_(limbSwing * 0.6662F))
                    + Mth.m_14031_(age * 0.067F) * 0.03F;
            // Any one of these three makes the wings beat at the flying period.
            boolean flying = player.m_21255_() || player.m_150110_().f_35935_ || !player.m_20096_();
            return new Motion(age, sway, flying);
        }
    }

    public AppearanceLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                        float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        if (player.m_20145_()) return;
        Appearance look = ClientAppearances.get(player.m_20148_());
        // One white consumer is taken per player and shared by every cube. The slim flag follows
        // the model name "slim".
        renderAppearance(pose, buffers, buffers.m_6299_(RenderType.m_110458_(WHITE)), light, look,
                m_117386_(), "slim".equals(player.m_108564_()),
                Motion.of(player, limbSwing, limbSwingAmount, ageInTicks));
    }

    /** First person: the worn cubes on the parts the model still shows; no wings. */
    public static void renderAppearance(PoseStack pose, VertexConsumer white, int light, Appearance look,
                                        PlayerModel<?> model, boolean slim) {
        // A still motion has zero sway, so no piece turns about its hinge. This overload never
        // reaches wings().
        pieces(pose, white, light, look, model, slim, Motion.still(0F));
    }

    /** The whole look on a posed body: worn cubes, then wings. */
    public static void renderAppearance(PoseStack pose, MultiBufferSource buffers, VertexConsumer white, int light,
                                        Appearance look, PlayerModel<?> model, boolean slim, Motion motion) {
        // A player with no known look draws nothing, wings included.
        if (look == null) return;
        pieces(pose, white, light, look, model, slim, motion);
        // Cubes come first into the caller's consumer. Wings then take their own buffers from the
        // source.
        wings(pose, buffers, light, look, model, motion);
    }

    // ---- cubes ----------------------------------------------------------------------------

    private static void pieces(PoseStack pose, VertexConsumer white, int light, Appearance look,
                               PlayerModel<?> model, boolean slim, Motion motion) {
        if (look == null) return;
        // Each slot holds at most one worn cosmetic. An empty or unknown id gives a null def and
        // is skipped.
        for (CosmeticSlot slot : CosmeticSlot.values()) {
            CosmeticDef def = Catalogue.get(look.worn(slot));
            if (def == null || def.pieces() == null) continue;
            for (CosmeticDef.Piece piece : def.pieces()) {
                ModelPart part = part(model, piece.part());
                // A hidden part takes its pieces with it (first person, a dive suit).
                if (part == null || !part.f_104207_) continue;
                // Each piece gets its own push and pop, so one piece's hinge turn never carries
                // into the next.
                pose.m_85836_();
                // From here the piece coordinates are local to the body part, in pixels divided by
                // 16.
                part.m_104299_(pose);
                if (piece.hang() != CosmeticDef.Hang.FIXED && motion.sway() != 0F) {
                    // Swings about its hinge by its share of the body's swing.
                    float hinge = piece.hang().hinge / 16F;
                    pose.m_252880_(0F, hinge, 0F);
                    pose.m_252781_(Axis.f_252529_.m_252961_(motion.sway() * piece.hang().amount));
                    pose.m_252880_(0F, -hinge, 0F);
                }
                float x = piece.x();
                float w = piece.w();
                // Only x and width shrink on slim arms. For example, x -3 and width 4 become -2.25
                // and 3.
                if (slim && (piece.part() == CosmeticDef.Part.LEFT_ARM || piece.part() == CosmeticDef.Part.RIGHT_ARM)) {
                    // Slim arms are three units wide instead of four.
                    x *= 0.75F;
                    w *= 0.75F;
                }
                // Glowing pieces ignore the scene light. Every bound is divided by 16 to turn
                // pixels into model units.
                box(white, pose, piece.glow() ? FULL_BRIGHT : light, piece.color(),
                        x / 16F, piece.y() / 16F, piece.z() / 16F,
                        (x + w) / 16F, (piece.y() + piece.h()) / 16F, (piece.z() + piece.d()) / 16F);
                pose.m_85849_();
            }
        }
    }

    private static ModelPart part(PlayerModel<?> model, CosmeticDef.Part part) {
        return switch (part) {
            case HEAD -> model.f_102808_;
            case BODY -> model.f_102810_;
            case LEFT_ARM -> model.f_102812_;
            case RIGHT_ARM -> model.f_102811_;
            case LEFT_LEG -> model.f_102814_;
            case RIGHT_LEG -> model.f_102813_;
        };
    }

    /** A shaded cube: lit top, darker sides and bottom, so it reads as solid. */
    private static void box(VertexConsumer c, PoseStack pose, int light, int rgb,
                            float x0, float y0, float z0, float x1, float y1, float z1) {
        // The matrices are read once and shared by all six faces.
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        // Only the low 24 bits of the colour are read, so cubes are always opaque.
        float r = (rgb >> 16 & 0xFF) / 255F;
        float g = (rgb >> 8 & 0xFF) / 255F;
        float b = (rgb & 0xFF) / 255F;
        // Model space has y pointing down, so the "top" face is at y0.
        quad(c, m, n, light, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, r, g, b, 1.0F, 0, -1, 0);
        quad(c, m, n, light, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, r, g, b, 0.6F, 0, 1, 0);
        quad(c, m, n, light, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, r, g, b, 0.85F, 0, 0, -1);
        quad(c, m, n, light, x1, y0, z1, x1, y1, z1, x0, y1, z1, x0, y0, z1, r, g, b, 0.85F, 0, 0, 1);
        quad(c, m, n, light, x0, y0, z1, x0, y1, z1, x0, y1, z0, x0, y0, z0, r, g, b, 0.75F, -1, 0, 0);
        quad(c, m, n, light, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, r, g, b, 0.75F, 1, 0, 0);
    }

    private static void quad(VertexConsumer c, Matrix4f m, Matrix3f n, int light,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float r, float g, float b, float shade, float nx, float ny, float nz) {
        // The four corners span the whole white texture, so every sample is white.
        vertex(c, m, n, light, ax, ay, az, r * shade, g * shade, b * shade, 1F, 0F, 0F, nx, ny, nz);
        vertex(c, m, n, light, bx, by, bz, r * shade, g * shade, b * shade, 1F, 0F, 1F, nx, ny, nz);
        vertex(c, m, n, light, cx, cy, cz, r * shade, g * shade, b * shade, 1F, 1F, 1F, nx, ny, nz);
        vertex(c, m, n, light, dx, dy, dz, r * shade, g * shade, b * shade, 1F, 1F, 0F, nx, ny, nz);
    }

    private static void vertex(VertexConsumer c, Matrix4f m, Matrix3f n, int light, float x, float y, float z,
                               float r, float g, float b, float a, float u, float v,
                               float nx, float ny, float nz) {
        // The calls run in the order of the consumer's vertex format, and the last one ends the
        // vertex.
        c.m_252986_(m, x, y, z).m_85950_(r, g, b, a).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light).m_252939_(n, nx, ny, nz).m_5752_();
    }

    // ---- wings ----------------------------------------------------------------------------

    /**
     * Both wings, hinged either side of the spine {@code back} units behind the body's centre.
     * A wing is {@code boxW} texels tall and {@code boxH} long; at 90 degrees it spreads flat to
     * the side, at 0 it folds straight back.
     */
    private static void wings(PoseStack pose, MultiBufferSource buffers, int light, Appearance look,
                              PlayerModel<?> model, Motion motion) {
        // A hidden body hides the wings too, and nothing is drawn without a buffer source.
        if (buffers == null || !model.f_102810_.f_104207_) return;
        CosmeticDef def = Catalogue.get(look.worn(CosmeticSlot.WINGS));
        // Only textured cosmetics carry wing art.
        if (def == null || !def.textured()) return;
        WingArt art = def.art();
        WingArt.Beat beat = art.beat();

        // One beat: out to rest + max and back, slow while standing, quick in the air.
        int period = Math.max(1, motion.flying() ? beat.flyingMillis() : beat.restMillis());
        // Ticks times 50 gives milliseconds at 20 ticks a second. An age of 40 ticks is 2000 ms,
        // which is two beats at a 1000 ms period.
        float millis = motion.age() * 50F;
        float wave = 0.5F - 0.5F * Mth.m_14089_(millis / period * TWO_PI);
        // The angle swings between restAngle and restAngle + maxAngle as the wave moves between 0
        // and 1.
        float angle = beat.restAngle() + beat.maxAngle() * wave;

        ResourceLocation texture = VelvaRix.id("textures/entity/wings/" + art.texture() + ".png");
        RenderType sheet = RenderType.m_110473_(texture);
        RenderType glow = null;
        float glowAlpha = 0F;
        WingArt.Overlay overlay = art.overlay();
        if (overlay != null) {
            glow = RenderType.m_110473_(VelvaRix.id("textures/entity/wings/" + overlay.texture() + ".png"));
            // A pulse period of zero or less turns the pulse off. Otherwise the pulse takes up to
            // pulse() off the alpha, so 0.8 with a pulse of 0.3 dips to 0.5. The clamp keeps the
            // result between 0 and 1.
            float pulse = overlay.pulseMillis() <= 0 ? 0F
                    : overlay.pulse() * (0.5F + 0.5F * Mth.m_14031_(millis / overlay.pulseMillis() * TWO_PI));
            glowAlpha = Mth.m_14036_(overlay.alpha() - pulse, 0F, 1F);
        }

        // The body's transform is applied once and shared by both wings and all layers.
        pose.m_85836_();
        model.f_102810_.m_104299_(pose);
        // A side of -1 is the right wing and +1 the left. The same sign mirrors the offset and
        // both side rotations.
        for (int side = -1; side <= 1; side += 2) {
            boolean left = side > 0;
            int u = left ? art.leftU() : art.rightU();
            int v = left ? art.leftV() : art.rightV();
            // Each layer is pushed and popped on its own, so offsets never add up. With zero
            // layers no wing is drawn.
            for (int layer = 0; layer < art.layers(); layer++) {
                pose.m_85836_();
                // The hinge: beside the spine, high on the back.
                pose.m_252880_(side / 16F, 1F / 16F, (art.back() + layer * LAYER_STEP) / 16F);
                // The turns are applied in order: spread about y, tilt about z, tilt about x.
                // Changing the order changes the pose.
                pose.m_252781_(Axis.f_252436_.m_252977_(side * angle));
                pose.m_252781_(Axis.f_252403_.m_252977_(side * beat.tiltZ()));
                pose.m_252781_(Axis.f_252529_.m_252977_(beat.tiltY()));
                // The base sheet takes the scene light, a white tint and full alpha.
                wing(buffers.m_6299_(sheet), pose, light, art, u, v, side, 0xFFFFFF, 1F);
                // A glow below 0.01 alpha is skipped rather than drawn almost invisible. A drawn
                // glow is always at full brightness.
                if (glow != null && glowAlpha > 0.01F) {
                    wing(buffers.m_6299_(glow), pose, FULL_BRIGHT, art, u, v, side, overlay.tint(), glowAlpha);
                }
                pose.m_85849_();
            }
        }
        pose.m_85849_();
    }

    /** One wing as a two-sided quad, reaching out along +z from the hinge, mirrored for the right. */
    private static void wing(VertexConsumer c, PoseStack pose, int light, WingArt art, int u, int v, int side,
                             int rgb, float alpha) {
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        // The wing is rise pixels tall and reaches boxH times scale pixels, both divided by 16.
        float tall = art.rise() / 16F;
        float reach = art.boxH() * art.scale() / 16F;
        // U spans boxW texels and v spans boxH texels. With texW 64, u 0 and boxW 32, u runs from
        // 0 to 0.5.
        float u0 = u / (float) art.texW();
        float u1 = (u + art.boxW()) / (float) art.texW();
        float v0 = v / (float) art.texH();
        float v1 = (v + art.boxH()) / (float) art.texH();
        if (side < 0) {
            // The right wing reads the sprite mirrored.
            float swap = u0;
            u0 = u1;
            u1 = swap;
        }
        float r = (rgb >> 16 & 0xFF) / 255F;
        float g = (rgb >> 8 & 0xFF) / 255F;
        float b = (rgb & 0xFF) / 255F;
        // Texture u runs up the wing, v out along it; the top edge sits tall above the hinge.
        float top = -tall * 0.6F;
        float bottom = tall * 0.4F;
        vertex(c, m, n, light, 0F, top, 0F, r, g, b, alpha, u0, v0, 1F, 0F, 0F);
        vertex(c, m, n, light, 0F, bottom, 0F, r, g, b, alpha, u1, v0, 1F, 0F, 0F);
        vertex(c, m, n, light, 0F, bottom, reach, r, g, b, alpha, u1, v1, 1F, 0F, 0F);
        vertex(c, m, n, light, 0F, top, reach, r, g, b, alpha, u0, v1, 1F, 0F, 0F);
        // The back face, wound the other way.
        vertex(c, m, n, light, 0F, top, reach, r, g, b, alpha, u0, v1, -1F, 0F, 0F);
        vertex(c, m, n, light, 0F, bottom, reach, r, g, b, alpha, u1, v1, -1F, 0F, 0F);
        vertex(c, m, n, light, 0F, bottom, 0F, r, g, b, alpha, u1, v0, -1F, 0F, 0F);
        vertex(c, m, n, light, 0F, top, 0F, r, g, b, alpha, u0, v0, -1F, 0F, 0F);
    }
}
