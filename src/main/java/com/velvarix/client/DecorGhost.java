/*
 * Draws a see-through preview of the held DecorItem's block where a click would place it, once per
 * frame after translucent blocks, tinted green when the placement checks pass and red otherwise.
 * building() stores a position, state, yaw and start time in static fields. While those are set,
 * onRender shows that piece fading in and skips the normal preview. draw() moves to the
 * camera-relative spot, applies DecorScale's size and the yaw about the block's base centre, and
 * sends the model through Tinted before flushing the batch.
 */
package com.velvarix.client;

import com.velvarix.block.DecorBlock;
import com.velvarix.item.DecorItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A faint ghost of the piece you are holding, drawn where it would go.
 *
 * Tinted green if it can be put there, red if it cannot.
 */
@net.minecraftforge.api.distmarker.OnlyIn(net.minecraftforge.api.distmarker.Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class DecorGhost {

    private DecorGhost() {}

    /**
     * Shared by building() and onRender; a null buildAt means no piece is fading in, and onRender
     * sets it back to null to end that phase.
     */
    private static BlockPos buildAt;
    private static BlockState buildState;
    private static float buildYaw;
    /**
     * Counter value read from m_46467_ when building() ran; onRender subtracts it to get the age.
     */
    private static long buildStarted;

    /** Shows the piece being built at pos for a moment. */
    public static void building(BlockPos pos, DecorItem item) {
        var mc = Minecraft.m_91087_();
        // Returns without touching the fields when either client field is null, so any earlier
        // piece stays recorded.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        buildAt = pos.m_7949_();
        buildState = stateFor(mc, item, pos);
        // The yaw is fixed here, so the fading piece keeps the facing it had when placed even if
        // the player turns afterwards.
        buildYaw = DecorBlock.placementYaw(mc.f_91074_.m_146908_());
        buildStarted = mc.f_91073_.m_46467_();
    }

    public static boolean isBuilding() {
        return buildAt != null;
    }

    /** The piece as it will stand, exactly as a click on that face would put it. */
    private static BlockState stateFor(Minecraft mc, DecorItem item, BlockPos pos) {
        var hit = mc.f_91077_;
        // Without a block hit the block's default state is used; otherwise the same placement
        // context a click would build goes to m_5573_, falling back to the default state if that
        // returns null.
        if (!(hit instanceof BlockHitResult bhr)) return item.m_40614_().m_49966_();
        var ctx = new net.minecraft.world.item.context.BlockPlaceContext(
                new net.minecraft.world.item.context.UseOnContext(
                        mc.f_91074_, net.minecraft.world.InteractionHand.MAIN_HAND, bhr));
        var state = item.m_40614_().m_5573_(ctx);
        return state != null ? state : item.m_40614_().m_49966_();
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Only this one stage draws, so the ghost is drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        var held = mc.f_91074_.m_21205_();

        // the piece just placed, fading in while it is built
        if (buildAt != null) {
            // Age is measured in units of 50 ticks, with the partial tick added for smooth motion:
            // after 25 ticks age is 0.5, and the piece is dropped once age passes 1.3, that is
            // after 65 ticks.
            float age = (mc.f_91073_.m_46467_() - buildStarted + event.getPartialTick()) / 50.0f;
            boolean stillHolding = held.m_41720_() instanceof DecorItem;
            // Also dropped when the held item stops being a DecorItem, when m_20238_ to the
            // block's centre exceeds 49, or when the state at buildAt fails m_247087_.
            if (age > 1.3f || !stillHolding || mc.f_91074_.m_20238_(Vec3.m_82512_(buildAt)) > 49
                    || !mc.f_91073_.m_8055_(buildAt).m_247087_()) {
                buildAt = null;
            } else {
                // opacity grows with age
                float lift = 0.25f + 0.55f * Math.min(1f, age);
                // a quiet pulse
                float glow = 0.85f + 0.15f * ((float) Math.sin((mc.f_91073_.m_46467_() % 24000L + event.getPartialTick()) * 0.6f) * 0.5f + 0.5f);
                draw(event, buildState, buildAt, buildYaw, 1.0f, glow, 0.55f, lift);
                // Returning here hides the placement preview while a piece is fading in.
                return;
            }
        }

        if (!(held.m_41720_() instanceof DecorItem item)) return;
        if (!(mc.f_91077_ instanceof BlockHitResult hit) || hit.m_6662_() != HitResult.Type.BLOCK) return;

        var ctx = new net.minecraft.world.item.context.BlockPlaceContext(
                new net.minecraft.world.item.context.UseOnContext(mc.f_91074_, net.minecraft.world.InteractionHand.MAIN_HAND, hit));
        // The position comes from the placement context, so it is the cell a click would fill,
        // which may be next to the block that was hit.
        BlockPos pos = ctx.m_8083_();

        BlockState state = stateFor(mc, item, pos);
        // Green only when the context's m_7059_ is true, the level's m_45752_ check with the
        // player's collision context passes, and the block below is not in tag f_13047_.
        boolean ok = ctx.m_7059_()
                && mc.f_91073_.m_45752_(state, pos, net.minecraft.world.phys.shapes.CollisionContext.m_82750_(mc.f_91074_))
                && !mc.f_91073_.m_8055_(pos.m_7495_()).m_204336_(net.minecraft.tags.BlockTags.f_13047_);

        float facing = DecorBlock.placementYaw(mc.f_91074_.m_146908_());
        // Green (0.75, 1, 0.85) or red (1, 0.35, 0.3), both at alpha 0.45.
        if (ok) draw(event, state, pos, facing, 0.75f, 1.0f, 0.85f, 0.45f);
        else draw(event, state, pos, facing, 1.0f, 0.35f, 0.3f, 0.45f);
    }

    private static void draw(RenderLevelStageEvent event, BlockState state, BlockPos pos,
                             float yaw, float r, float g, float b, float alpha) {
        var mc = Minecraft.m_91087_();
        PoseStack pose = event.getPoseStack();
        Vec3 cam = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer inner = buffers.m_6299_(RenderType.m_110466_());
        VertexConsumer tint = new Tinted(inner, r, g, b, alpha);

        // The push and pop pair keeps these translations and the rotation from leaking into the
        // event's pose stack.
        pose.m_85836_();
        // The pose is relative to the camera, so the block corner is offset by the camera
        // position.
        pose.m_85837_(pos.m_123341_() - cam.f_82479_, pos.m_123342_() - cam.f_82480_, pos.m_123343_() - cam.f_82481_);
        // draw it facing where you stand, the way it will rest
        if (state.m_60734_() instanceof DecorBlock) {
            // FREE is forced false and the facing is set to NORTH so the unrotated model is drawn;
            // the real facing comes from the yaw rotation below.
            state = state.m_61124_(DecorBlock.FREE, false)
                    .m_61124_(DecorBlock.f_54117_, net.minecraft.core.Direction.NORTH);
            // Scale and rotation work about the centre of the block's floor: move there, scale,
            // rotate by -yaw, then move back. For example, scale 0.5 shrinks the model toward that
            // point, not toward the corner.
            pose.m_85837_(0.5, 0, 0.5);
            float s = DecorScale.current();
            if (s != 1.0f) pose.m_85841_(s, s, s);
            pose.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(-yaw));
            pose.m_85837_(-0.5, 0, -0.5);
        }
        var dispatcher = mc.m_91289_();
        // Full-bright light and the no-overlay value leave the tint as the only colour change; the
        // 1, 1, 1 colour feeds Tinted's multiplication.
        dispatcher.m_110937_().renderModel(
                pose.m_85850_(), tint, state, dispatcher.m_110910_(state),
                1, 1, 1, 0xF000F0, OverlayTexture.f_118083_, net.minecraftforge.client.model.data.ModelData.EMPTY,
                RenderType.m_110466_());
        pose.m_85849_();

        // flush the translucent batch now
        buffers.m_109912_(RenderType.m_110466_());
    }

    /** Scales the model's own colours by the ghost tint so its texture still reads. */
    private record Tinted(VertexConsumer inner, float r, float g, float b, float a) implements VertexConsumer {
        /**
         * Position, texture, light, overlay and normal calls pass straight through and return
         * this, so chained calls keep going through the wrapper.
         */
        @Override public VertexConsumer m_5483_(double x, double y, double z) { inner.m_5483_(x, y, z); return this; }
        @Override public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            // Integer channels are scaled, then rounded; for example, red 200 under green tint r
            // 0.75 becomes 150.
            inner.m_6122_(Math.round(red * r), Math.round(green * g), Math.round(blue * b), Math.round(alpha * a));
            return this;
        }
        @Override public VertexConsumer m_7421_(float u, float v) { inner.m_7421_(u, v); return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { inner.m_7122_(u, v); return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { inner.m_7120_(u, v); return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { inner.m_5601_(x, y, z); return this; }
        @Override public void m_5752_() { inner.m_5752_(); }
        @Override public void m_7404_(int red, int green, int blue, int alpha) { inner.m_7404_(red, green, blue, alpha); }
        @Override public void m_141991_() { inner.m_141991_(); }
        /**
         * The packed-vertex path is scaled the same way but left as floats.
         */
        @Override public void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha,
                                      float u, float v, int olay, int light, float nx, float ny, float nz) {
            inner.m_5954_(x, y, z, red * r, green * g, blue * b, alpha * a, u, v, olay, light, nx, ny, nz);
        }
    }
}
