package com.velvarix.client.render;

import com.velvarix.block.entity.RodStandBlockEntity;
import com.velvarix.tackle.Rig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Draws a {@link RodStandBlockEntity}: the held rod, its line and float, a
 * small bell that rocks on a bite, and a status board above the stand.
 *
 * <p>The rod is rendered with the vanilla item renderer, so it looks the same
 * on the stand as it does in hand.
 */
@OnlyIn(Dist.CLIENT)
public class RodStandRenderer implements BlockEntityRenderer<RodStandBlockEntity> {

    /** Squared range beyond which the stand simply stops being drawn. */
    private static final double RENDER_DISTANCE_SQ = 48.0 * 48.0;

    private static final ResourceLocation WHITE =
            new ResourceLocation("textures/misc/white.png");
    private static final float ROD_SCALE = 1.15F;
    /** Height at which the rod rests on the cradle. */
    private static final float CRADLE_Y = 0.58F;
    /** The rod stands tilted up from horizontal, butt low, tip high. */
    private static final float ROD_TILT = 10.0F;
    /** How far the rod is pushed along its own length after tilting. */
    private static final float ROD_SLIDE = 0.04F;

    /** Where the rod model's own tip sits along its length, measured from grip. */
    private static final float MODEL_TIP = 1.5F;

    private static final int LINE_SEGMENTS = 6;

    private static boolean drawingStand;

    /** True while the stand rod is being rendered; the rod model reads this. */
    public static boolean drawingStand() { return drawingStand; }

    private final ItemRenderer items;

    public RodStandRenderer(BlockEntityRendererProvider.Context context) {
        this.items = context.m_234447_();
    }

    @Override
    public void m_6922_(RodStandBlockEntity stand, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light, int overlay) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // The squared distance between the player's block and the stand is compared against 48 *
        // 48 = 2304, so stands more than 48 blocks away are skipped. This cut-off comes before the
        // 64-block view distance at the bottom of the class.
        if (mc.f_91074_.m_20183_().m_123331_(stand.m_58899_()) > RENDER_DISTANCE_SQ) return;

        // Time is world ticks within the current day plus the partial tick, so every animation
        // moves smoothly between ticks. With no level, time is only the partial tick, which keeps
        // all the waves near their start.
        float time = (stand.m_58904_() == null ? 0 : stand.m_58904_().m_46467_() % 24000L) + partialTick;
        boolean hooked = stand.hooked();
        float aim = aimDegrees(stand.facing());

        // The bell is part of the stand itself, so it is drawn whether or not
        // there is a rod.
        renderBell(stand, aim, time, hooked, pose, buffers, light);

        // A status board floats above the stand.
        renderState(stand, mc, time, pose, buffers, light);

        ItemStack rod = stand.rod();
        // An empty rod stack stops here, so the line, tip and float are never drawn without a rod,
        // while the bell and board above are still drawn.
        if (rod.m_41619_()) return;

        renderRod(stand, rod, aim, time, hooked, pose, buffers, light);
        renderLine(stand, aim, time, hooked, pose, buffers, light);
    }

    // ------------------------------------------------------------------
    // State board
    //
    // A slim bar above the cradle that fills with soak progress, or with hook
    // progress once a fish bites, plus a short line of text while the player
    // looks at the stand.
    // ------------------------------------------------------------------

    private void renderState(RodStandBlockEntity stand, Minecraft mc, float time, PoseStack pose,
                             MultiBufferSource buffers, int light) {
        RodStandBlockEntity.Status status = stand.status();
        if (status == RodStandBlockEntity.Status.NO_ROD) return;

        boolean hooked = status == RodStandBlockEntity.Status.HOOKED;
        // Hooked: how far the hook has progressed. Otherwise: time soaked.
        float fill = hooked ? stand.hookProgress() : stand.soakProgress();
        // Red on a bite, blue when the stand wants attention, green otherwise.
        int colour = hooked ? 0xFFE2727C
                : status.needsAttention() ? 0xFF79B4D8 : 0xFF6FC98A;

        VertexConsumer builder = buffers.m_6299_(RenderType.m_110458_(WHITE));
        pose.m_85836_();
        pose.m_85837_(0.5, 1.02, 0.5);
        if (hooked) {
            // The absolute value of the sine makes the board hop upward only, never dipping below
            // its resting height.
            pose.m_85837_(0, Mth.m_14154_(Mth.m_14031_(time * 0.35F)) * 0.06, 0);
        }
        pose.m_252781_(mc.m_91290_().m_253208_());
        // The negative x and y scales flip the billboarded frame so text-style coordinates, with y
        // pointing down, read the right way round. At 0.012 per unit, the 26-unit board is about
        // 0.31 blocks wide.
        pose.m_85841_(-0.012F, -0.012F, 0.012F);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();

        int w = 24;
        box(builder, matrix, normal, light, -w / 2f - 1f, -1f, 0f, w / 2f + 1f, 5f, 0.01f, 0xC00C1826);
        // Fill is clamped to 0 to 1 before sizing the bar. For example, a fill of 0.5 gives a
        // right edge of -12 + 24 * 0.5 = 0, which is half the bar. The bar spans z -0.01 to 0,
        // while the background spans 0 to 0.01, so the bar stays in front of the background.
        box(builder, matrix, normal, light, -w / 2f, 0f, -0.01f,
                -w / 2f + w * Mth.m_14036_(fill, 0f, 1f), 4f, 0f, colour);
        pose.m_85849_();

        // The text line is only shown while the player is looking at the stand.
        if (!(mc.f_91077_ instanceof BlockHitResult hit)
                || !hit.m_82425_().equals(stand.m_58899_())) return;
        Component text = Component.m_237115_(status.translationKey());
        if (status == RodStandBlockEntity.Status.SOAKING
                || status == RodStandBlockEntity.Status.HOOKED) {
            // Only the soaking and hooked states show bait count and catches against the slot
            // count. Other states show their bare message.
            text = Component.m_237110_("stand.velvarix.detail", text,
                    Rig.baitCount(stand.rod()), stand.catchCount(),
                    RodStandBlockEntity.catchSlots());
        }
        pose.m_85836_();
        pose.m_85837_(0.5, 1.18, 0.5);
        pose.m_252781_(mc.m_91290_().m_253208_());
        pose.m_85841_(-0.016F, -0.016F, 0.016F);
        int width = mc.f_91062_.m_92852_(text);
        mc.f_91062_.m_272077_(text, -width / 2f, 0, 0xFFFFFFFF, false, pose.m_85850_().m_252922_(),
                buffers, Font.DisplayMode.NORMAL, 0x40000000, light);
        pose.m_85849_();
    }

    // ------------------------------------------------------------------
    // Rod
    // ------------------------------------------------------------------

    private void renderRod(RodStandBlockEntity stand, ItemStack rod, float aim, float time,
                           boolean hooked, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        pose.m_85837_(0.5, CRADLE_Y, 0.5);
        pose.m_252781_(Axis.f_252436_.m_252977_(aim));

        // Hooked: the rod nods with short, sharp tugs.
        // Otherwise it only drifts slightly.
        float nod = hooked
                ? Mth.m_14031_(time * 0.55F) * 7.0F
                : Mth.m_14031_(time * 0.045F) * 1.4F;
        // Lay the rod down towards the water, leaving it ROD_TILT above horizontal.
        pose.m_252781_(Axis.f_252529_.m_252977_(-80.0F + nod));
        // Turn the item model so the tip leads.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        // Slide the rod along its length so the cradle carries it.
        pose.m_85837_(0, ROD_SLIDE, 0);
        pose.m_85841_(ROD_SCALE, ROD_SCALE, ROD_SCALE);

        // This flag is static, so it is shared by every stand. It is set only while the item
        // renderer draws this rod. The finally block clears it even if rendering throws, so the
        // rod model never sees it left set outside this call.
        drawingStand = true;
        try {
            items.m_269128_(rod, ItemDisplayContext.NONE, light,
                    OverlayTexture.f_118083_, pose, buffers, stand.m_58904_(), 0);
        } finally {
            drawingStand = false;
        }
        pose.m_85849_();
    }

    // ------------------------------------------------------------------
    // Line
    // ------------------------------------------------------------------

    private void renderLine(RodStandBlockEntity stand, float aim, float time, boolean hooked,
                            PoseStack pose, MultiBufferSource buffers, int light) {
        BlockPos water = stand.water();
        // The line needs both a water target and a level, and it is drawn only while the water is
        // within reach.
        if (water == null || stand.m_58904_() == null) return;
        // Only draw the line when the water is within reach of the rod.
        if (!RodStandBlockEntity.reaches(stand.m_58904_(), stand.m_58899_(), stand.facing(), water)) return;

        // The line leaves the rod tip, found from the cradle height, the tilt
        // and the rod's length, in the block-centred frame without the nod.
        float pitch = ROD_TILT * 0.017453292F;
        // The factor 0.017453292 is pi / 180, which turns degrees into radians.
        float yaw = aim * 0.017453292F;
        // This is the tip distance from the cradle: 1.5 * 1.15 + 0.04 = 1.765 blocks.
        float reach = MODEL_TIP * ROD_SCALE + ROD_SLIDE;
        // With a 10 degree tilt, the tip height is 0.58 + sin(10°) * 1.765 ≈ 0.58 + 0.306 = 0.886.
        float ty = CRADLE_Y + Mth.m_14031_(pitch) * reach;
        // The horizontal reach is cos(10°) * 1.765 ≈ 1.738. For aim = 180, sin is 0 and cos is -1,
        // so the tip sits at x 0.5 and z ≈ 2.24.
        float ahead = Mth.m_14089_(pitch) * reach;
        float tx = 0.5f - Mth.m_14031_(yaw) * ahead;
        float tz = 0.5f - Mth.m_14089_(yaw) * ahead;

        BlockPos self = stand.m_58899_();
        // Aim at the top of the water block, where the float sits.
        float wx = (float) (water.m_123341_() + 0.5 - self.m_123341_());
        // The water offsets are taken relative to the stand's own position, because the pose
        // starts at the stand block's corner. The +1.0 puts the float on the water's top face, and
        // the +0.5 on x and z centres it.
        float wy = (float) (water.m_123342_() + 1.0 - self.m_123342_());
        float wz = (float) (water.m_123343_() + 0.5 - self.m_123343_());

        // A hooked line shakes with every pull.
        float jitter = hooked ? Mth.m_14031_(time * 1.4f) * 0.05f : 0;
        wy += jitter;

        float span = Mth.m_14116_((wx - tx) * (wx - tx) + (wz - tz) * (wz - tz));
        // Sag grows with horizontal span at 0.11 per block and is capped at 0.34, which is reached
        // from about 3.1 blocks. For example, a 2 block span sags 0.22. A hooked line keeps only
        // 22% of that, so it looks pulled taut.
        float sag = Math.min(0.34f, span * 0.11f) * (hooked ? 0.22f : 1.0f);
        float drift = Mth.m_14031_(time * 0.03f) * 0.012f;

        VertexConsumer thread = buffers.m_6299_(RenderType.m_110504_());
        float px = tx, py = ty, pz = tz;
        for (int i = 1; i <= LINE_SEGMENTS; i++) {
            float t = i / (float) LINE_SEGMENTS;
            // This parabola is 0 at both ends and peaks at 1 when t = 0.5 (segment 3 of 6). Sag
            // and drift therefore never move the tip or the float, only the middle of the line.
            float belly = 4.0f * t * (1.0f - t);
            float qx = Mth.m_14179_(t, tx, wx) + drift * belly;
            float qy = Mth.m_14179_(t, ty, wy) - sag * belly;
            float qz = Mth.m_14179_(t, tz, wz) + drift * belly;
            thread(thread, pose, px, py, pz, qx, qy, qz);
            // Each segment starts where the previous one ended, so the line stays unbroken.
            px = qx; py = qy; pz = qz;
        }

        float bob = Mth.m_14031_(time * (hooked ? 0.9f : 0.12f)) * (hooked ? 0.035f : 0.012f);
        float lean = hooked ? Mth.m_14031_(time * 0.8f) * 26.0f : 0f;

        // Leader hanging below the float.
        pose.m_85836_();
        pose.m_252880_(wx, wy + bob, wz);
        if (hooked) pose.m_252781_(Axis.f_252529_.m_252977_(lean));
        // The leader is drawn in the float's own frame, so it bobs and leans along with the float.
        thread(thread, pose, 0, -0.03f, 0, 0, -0.42f, 0);
        pose.m_85849_();

        VertexConsumer boxes = buffers.m_6299_(RenderType.m_110458_(WHITE));
        // Rod tip.
        pose.m_85836_();
        pose.m_252880_(tx, ty, tz);
        box(boxes, pose.m_85850_().m_252922_(), pose.m_85850_().m_252943_(), light,
                -0.018f, -0.018f, -0.018f, 0.018f, 0.018f, 0.018f, 0xFF2A2A2A);
        box(boxes, pose.m_85850_().m_252922_(), pose.m_85850_().m_252943_(), light,
                -0.013f, -0.030f, -0.013f, 0.013f, -0.018f, 0.013f, 0xFFE8EEF2);
        pose.m_85849_();

        // Float.
        pose.m_85836_();
        pose.m_252880_(wx, wy + bob, wz);
        if (hooked) pose.m_252781_(Axis.f_252529_.m_252977_(lean));
        box(boxes, pose.m_85850_().m_252922_(), pose.m_85850_().m_252943_(), light,
                -0.035f, -0.030f, -0.035f, 0.035f, 0.030f, 0.035f, 0xFFE2727C);
        box(boxes, pose.m_85850_().m_252922_(), pose.m_85850_().m_252943_(), light,
                -0.030f, 0.030f, -0.030f, 0.030f, 0.070f, 0.030f, 0xFFF2F2F2);
        box(boxes, pose.m_85850_().m_252922_(), pose.m_85850_().m_252943_(), light,
                -0.012f, 0.070f, -0.012f, 0.012f, 0.100f, 0.012f, 0xFF2A2A2A);
        pose.m_85849_();
    }

    /**
     * A single line segment between two points, drawn into the lines buffer.
     * Zero-length segments are skipped.
     */
    private static void thread(VertexConsumer builder, PoseStack pose,
                               float x0, float y0, float z0, float x1, float y1, float z1) {
        float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        float length = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
        // Segments shorter than 1e-5 are skipped, because normalising a zero-length direction
        // would divide by zero and give NaN normals.
        if (length < 1e-5f) return;
        dx /= length; dy /= length; dz /= length;
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        builder.m_252986_(matrix, x0, y0, z0).m_6122_(232, 238, 242, 0xFF).m_252939_(normal, dx, dy, dz).m_5752_();
        builder.m_252986_(matrix, x1, y1, z1).m_6122_(232, 238, 242, 0xFF).m_252939_(normal, dx, dy, dz).m_5752_();
    }

    // ------------------------------------------------------------------
    // Bell
    //
    // A small bell hung beside the cradle that rocks when a fish bites.
    // ------------------------------------------------------------------

    private void renderBell(RodStandBlockEntity stand, float aim, float time, boolean hooked,
                            PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        pose.m_85837_(0.5, CRADLE_Y, 0.5);
        pose.m_252781_(Axis.f_252436_.m_252977_(aim));
        pose.m_85837_(0, 0, -0.21);

        // Only a bite rings it: every 25 ticks it swings, settling over 18.
        float swing = 0;
        if (hooked) {
            // The bell rings on a 25 tick cycle measured in fractional ticks. Decay drops from 1
            // to 0 over the first 18 ticks, so the bell hangs still for ticks 18 to 24 before the
            // next ring.
            float sinceRing = time % 25.0f;
            float decay = Math.max(0f, 1.0f - sinceRing / 18.0f);
            swing = Mth.m_14031_(sinceRing * 0.9f) * 38.0f * decay;
            pose.m_252781_(Axis.f_252403_.m_252977_(swing));
        }

        VertexConsumer builder = buffers.m_6299_(RenderType.m_110458_(WHITE));
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();

        int brass = 0xFFD9A441;
        int bright = 0xFFF2CE7A;
        int dark = 0xFF8C6420;

        // The arm the bell hangs from.
        box(builder, matrix, normal, light, -0.012f, -0.030f, -0.012f, 0.012f, 0.0f, 0.012f, dark);
        // The bowl, widening towards the lip.
        box(builder, matrix, normal, light, -0.030f, -0.075f, -0.030f, 0.030f, -0.030f, 0.030f, bright);
        box(builder, matrix, normal, light, -0.045f, -0.110f, -0.045f, 0.045f, -0.075f, 0.045f, brass);
        box(builder, matrix, normal, light, -0.058f, -0.135f, -0.058f, 0.058f, -0.110f, 0.058f, dark);
        // The tongue, swinging against the bowl.
        pose.m_85836_();
        pose.m_85837_(0, -0.075, 0);
        // The tongue turns against the bowl at 55% of the swing, so it lags and looks as if it
        // strikes the sides.
        if (hooked) pose.m_252781_(Axis.f_252403_.m_252977_(-swing * 0.55f));
        box(builder, pose.m_85850_().m_252922_(), pose.m_85850_().m_252943_(), light,
                -0.014f, -0.055f, -0.014f, 0.014f, 0.0f, 0.014f, dark);
        pose.m_85849_();

        pose.m_85849_();
    }

    // ------------------------------------------------------------------
    // Geometry helpers
    // ------------------------------------------------------------------

    /** Which way the rod points: the facing's yaw turned into a rotation about Y. */
    private static float aimDegrees(Direction facing) {
        // Subtracting the facing's yaw from 180 gives the Y rotation shared by the rod, the bell
        // and the line-tip math, so all three point the same way.
        return 180.0F - facing.m_122435_();
    }

    /** Six-faced box in a single colour; a colour with zero alpha is drawn opaque. */
    private static void box(VertexConsumer builder, Matrix4f matrix, Matrix3f normal, int light,
                            float x0, float y0, float z0, float x1, float y1, float z1, int color) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // A colour with zero alpha is treated as fully opaque, so 0x00RRGGBB values can be passed
        // in. Any other alpha is kept, so the 0xC0 board background is partly see-through.
        int a = (color >>> 24) == 0 ? 0xFF : (color >>> 24);

        quad(builder, matrix, normal, light, r, g, b, a, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 0, 0, 1);
        quad(builder, matrix, normal, light, r, g, b, a, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, 0, 0, -1);
        quad(builder, matrix, normal, light, r, g, b, a, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 0, 1, 0);
        quad(builder, matrix, normal, light, r, g, b, a, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0, -1, 0);
        quad(builder, matrix, normal, light, r, g, b, a, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, 1, 0, 0);
        quad(builder, matrix, normal, light, r, g, b, a, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, -1, 0, 0);
    }

    private static void quad(VertexConsumer builder, Matrix4f matrix, Matrix3f normal, int light,
                             int r, int g, int b, int a,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             float nx, float ny, float nz) {
        vertex(builder, matrix, normal, light, r, g, b, a, x0, y0, z0, 0, 0, nx, ny, nz);
        vertex(builder, matrix, normal, light, r, g, b, a, x1, y1, z1, 1, 0, nx, ny, nz);
        vertex(builder, matrix, normal, light, r, g, b, a, x2, y2, z2, 1, 1, nx, ny, nz);
        vertex(builder, matrix, normal, light, r, g, b, a, x3, y3, z3, 0, 1, nx, ny, nz);
    }

    private static void vertex(VertexConsumer builder, Matrix4f matrix, Matrix3f normal, int light,
                               int r, int g, int b, int a,
                               float x, float y, float z, float u, float v,
                               float nx, float ny, float nz) {
        builder.m_252986_(matrix, x, y, z).m_6122_(r, g, b, a).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                .m_252939_(normal, nx, ny, nz).m_5752_();
    }

    @Override
    public int m_142163_() {
        // This is the view distance used for this renderer, in blocks.
        return 64;
    }
}
