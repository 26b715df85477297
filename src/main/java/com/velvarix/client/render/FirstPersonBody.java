package com.velvarix.client.render;

import com.velvarix.VelvaRixConfig;
import com.velvarix.client.DiveHunt;
import com.velvarix.client.ocean.WildFish;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * First-person body visibility: renders the local player's own body through
 * its {@link PlayerRenderer} while in first-person view, pushed back behind
 * the camera, with the head and arms collapsed so they don't block the view.
 * Also hosts the world render pass for wild fish and dive-hunt visuals.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class FirstPersonBody {
    /** How far behind the player's position the body is pushed (blocks). */
    private static final float CLEARANCE = 0.10F;
    /** Extra pull-back applied as the camera pitches toward looking straight down. */
    private static final float LOOK_DOWN_BACK = 0.45F;
    /** Uniform scale applied to the body. */
    private static final float BUILD = 0.9F;
    /** How much of {@link #BUILD} the scale sheds when looking straight down. */
    private static final float LOOK_DOWN_SHRINK = 0.18F;

    /** Eased landing squash in [0,1] (1 = just landed, draining back to 0). */
    private static float squash, squashO;
    /** Airborne weight in [0,1] (1 = fully airborne, easing back to 0 on landing). */
    private static float airborne, airborneO;
    private static boolean wasOnGround = true;

    private FirstPersonBody() {}

    /** Ticks the eased jump/land impulses from real ground contact, not a fixed cycle. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            // Clearing the state with no player means a new world starts upright rather than
            // replaying a stale squash.
            squashO = squash = airborneO = airborne = 0.0F;
            wasOnGround = true;
            return;
        }

        // Previous values are saved before updating so render can interpolate between the last two
        // ticks by partial tick.
        squashO = squash;
        airborneO = airborne;
        boolean onGround = player.m_20096_();
        if (onGround) {
            if (!wasOnGround) {
                // A downward speed of about 0.45 blocks per tick or more gives the full squash;
                // e.g. -0.3 gives fall = 0.66 and squash = 0.25 + 0.66 * 0.75, about 0.745.
                float fall = (float) Mth.m_14008_(-player.m_20184_().f_82480_ * 2.2, 0.0, 1.0);
                // Taking the max keeps a fresh landing from cutting short a larger squash still
                // draining.
                squash = Math.max(squash, 0.25F + fall * 0.75F);
            }
            // This decay runs on the landing tick too, so the peak seen in render is already 0.72
            // of the impulse.
            squash *= 0.72F;
            airborne *= 0.55F;  // settle back toward upright after the fall ends
        } else {
            squash *= 0.85F;    // keep draining any landing squash while airborne
            airborne = Math.min(1.0F, airborne + 0.22F);
        }
        // Tiny values snap to zero so the exponential decay ends instead of trailing forever.
        if (squash < 0.001F) squash = 0.0F;
        if (airborne < 0.001F) airborne = 0.0F;
        wasOnGround = onGround;
    }

    /** Render wild fish and dive-hunt visuals after entities. */
    @SubscribeEvent
    public static void onRenderFish(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;

        // Wild fish draw into the shared buffer source, which is flushed
        // before the dive-hunt pass.
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        WildFish.render(event.getPoseStack(),
                mc.f_91063_.m_109153_().m_90583_(), event.getPartialTick(),
                buffers, event.getFrustum());
        // Flushing here draws the fish before dive-hunt visuals are added to the same buffer
        // source.
        buffers.m_109911_();
        DiveHunt.renderWorld(event.getPoseStack(),
                mc.f_91063_.m_109153_().m_90583_(), event.getPartialTick(), buffers);
    }

    /**
     * Render the local player's own body in first person, pushed back behind
     * the camera, with the head and arms collapsed for the duration of the
     * render.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;

        if (!VelvaRixConfig.firstPersonBody()) return;

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) return;

        // Only in first-person view.
        if (!mc.f_91066_.m_92176_().m_90612_()) return;
        if (player.m_5833_() || player.m_5803_() || player.m_20145_()) return;
        // Skip riding, climbing, elytra flight and being in water.
        if (player.m_20202_() != null) return;
        if (player.m_6147_() || player.m_21255_()) return;
        if (player.m_20069_()) return;

        EntityRenderDispatcher dispatcher = mc.m_91290_();
        EntityRenderer<? super LocalPlayer> erased = dispatcher.m_114382_(player);
        // Skips any renderer that is not a PlayerRenderer, since the model parts changed below
        // exist only on it.
        if (!(erased instanceof PlayerRenderer renderer)) return;

        float partial = event.getPartialTick();
        PlayerModel<AbstractClientPlayer> model = renderer.m_7200_();

        // The model matrix sits at the shared camera-centre origin, so the
        // player's world-to-render delta is exactly relative to the camera.
        Vec3 camera = event.getCamera().m_90583_();
        double rx = Mth.m_14139_(partial, player.f_19854_, player.m_20185_()) - camera.f_82479_;
        double ry = Mth.m_14139_(partial, player.f_19855_, player.m_20186_()) - camera.f_82480_;
        double rz = Mth.m_14139_(partial, player.f_19856_, player.m_20189_()) - camera.f_82481_;

        // Landing squash + falling stretch (eased, time-exact impulses).
        float squash = Mth.m_14179_(partial, squashO, FirstPersonBody.squash);
        float fall = Mth.m_14179_(partial, airborneO, airborne);

        // Interpolated body yaw, used for rendering and the push-back direction.
        float bodyYaw = Mth.m_14189_(partial, player.f_20884_, player.f_20883_);

        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        pose.m_85836_();
        // The player's interpolated position minus the camera position is applied first, so the
        // later push-back and scale are about the feet.
        pose.m_85837_(rx, ry, rz);

        // Pull back further as the pitch goes from 20 to 80 degrees downward.
        float pitch = Mth.m_14179_(partial, player.f_19860_, player.m_146909_());
        // Maps pitch 20..80 degrees downward to 0..1; e.g. 50 degrees gives 0.5, clearance 0.10 +
        // 0.5 * 0.45 = 0.325 blocks.
        float lookDown = Mth.m_14036_((pitch - 20.0F) / 60.0F, 0.0F, 1.0F);
        float clearance = CLEARANCE + lookDown * LOOK_DOWN_BACK;

        // Push behind the body, along its facing in the horizontal plane.
        double back = Math.toRadians(bodyYaw);
        // With yaw in radians this offsets opposite the body's facing in the XZ plane; pitch is
        // ignored here.
        pose.m_85837_(Math.sin(back) * clearance, 0.0, -Math.cos(back) * clearance);

        // Uniform scale of the body, shrinking slightly when looking down.
        float build = BUILD * (1.0F - lookDown * LOOK_DOWN_SHRINK);
        pose.m_85841_(build, build, build);

        // Landing squash/stretch around the seated origin: compress + settle
        // downward, or stretch up, by the eased impulse.
        pose.m_85837_(0.0, -squash * 0.14F, 0.0);
        // Positive squash tips forward, airborne weight tips back, each by a few degrees at most.
        pose.m_252781_(Axis.f_252529_.m_252977_(squash * 6.0F - fall * 4.0F));
        pose.m_85841_(1.0F + squash * 0.04F, 1.0F - squash * 0.07F + fall * 0.02F, 1.0F + squash * 0.04F);

        // Collapse the head and arms so they don't block the view.
        shrink(model.f_102808_);
        shrink(model.f_102811_);
        shrink(model.f_102812_);

        // No shadow for the player's own body.
        dispatcher.m_114468_(false);
        try {
            // Head and arms stay zeroed only for this call; the finally block restores them even
            // if render throws, so other renders of this shared model are never left with
            // invisible parts.
            renderer.m_7392_(player, bodyYaw, partial, pose, buffers,
                    dispatcher.getPackedLightCoords(player, partial));
        } finally {
            dispatcher.m_114468_(true);
            // Restore the collapsed parts and the overlays that copy them.
            restore(model.f_102808_);
            restore(model.f_102811_);
            restore(model.f_102812_);
            // The overlays (hat, sleeves) are reset to full scale even though only head and arms
            // were zeroed here, since the player model copies part transforms onto its overlays
            // during render.
            restore(model.f_102809_);
            restore(model.f_103375_);
            restore(model.f_103374_);
            pose.m_85849_();
        }

        // Land the player's own-body batches now, inside the level pass.
        buffers.m_109911_();
    }

    private static void shrink(ModelPart part) {
        part.f_233553_ = 0.0F;
        part.f_233554_ = 0.0F;
        part.f_233555_ = 0.0F;
    }

    private static void restore(ModelPart part) {
        part.f_233553_ = 1.0F;
        part.f_233554_ = 1.0F;
        part.f_233555_ = 1.0F;
    }

}
