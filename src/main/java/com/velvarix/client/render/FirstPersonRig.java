package com.velvarix.client.render;

import com.velvarix.VelvaRixConfig;
import com.velvarix.client.ClientAppearances;
import com.velvarix.client.ClientCast;
import com.velvarix.client.ClientSkins;
import com.velvarix.client.FishingHudState;
import com.velvarix.cosmetic.Appearance;
import com.velvarix.fishing.FishingSession;
import com.velvarix.item.FishingRodItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The rod seen from the player's own eyes, both hands on it.
 *
 * <p>The rod item that is actually held is drawn with its real model,
 * placed so that its local X axis (butt at {@link #MODEL_BUTT}, tip at
 * larger X) runs along an aim line set by a yaw and a pitch. Sway,
 * windup, cast, strike and landing motions are applied to the whole rig
 * first, so the rod and both hands move together.
 *
 * <p>Both hands are placed on that same aim line: the lead hand a fixed
 * distance from the butt, the other hand nearer the butt, or out at the
 * reel turning the crank while a fish is reeled in.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class FirstPersonRig {

    private FirstPersonRig() {}

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) {
            return;
        }

        ItemStack stack = player.m_21205_();
        boolean rod = stack.m_41720_() instanceof FishingRodItem;

        if (!rod || !VelvaRixConfig.firstPersonArms()) {
            // No rod rig: an empty main hand is still drawn with the
            // player's own skin and appearance.
            if (event.getItemStack().m_41619_()) {
                ownArm(mc, player, event);
            }
            return;
        }
        // Returning here leaves the off hand blank, because the main hand's pass already draws
        // both arms.
        if (event.getHand() == InteractionHand.OFF_HAND) {
            // The off hand is drawn on the rod by the main hand's pass.
            event.setCanceled(true);
            return;
        }

        // Cancelling the event stops the vanilla hand and held item from being drawn as well as
        // the rig.
        event.setCanceled(true); // we draw the main hand ourselves
        render(mc, player, stack, event);
    }

    /**
     * Draws the empty main hand the way the vanilla pass does, but
     * through {@link #hand} so it carries the player's skin and
     * cosmetic appearance.
     */
    private static void ownArm(Minecraft mc, LocalPlayer player, RenderHandEvent event) {
        // Only the main hand is redrawn, and an invisible player keeps the vanilla pass, which is
        // left uncancelled.
        if (event.getHand() != InteractionHand.MAIN_HAND || player.m_20145_()) {
            return;
        }
        EntityRenderer<?> base = mc.m_91290_().m_114382_(player);
        if (!(base instanceof PlayerRenderer renderer)) {
            return;
        }
        // The event is cancelled only once a PlayerRenderer has been found; otherwise the vanilla
        // hand is still drawn.
        event.setCanceled(true);

        boolean right = player.m_5737_() == HumanoidArm.RIGHT;
        float side = right ? 1F : -1F;
        float swing = event.getSwingProgress();
        float equip = event.getEquipProgress();
        float root = Mth.m_14116_(swing);

        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        pose.m_252880_(side * (-0.3F * Mth.m_14031_(root * 3.1415927F) + 0.64000005F),
            0.4F * Mth.m_14031_(root * 6.2831855F) - 0.6F + equip * -0.6F,
            -0.4F * Mth.m_14031_(swing * 3.1415927F) - 0.71999997F);
        pose.m_252781_(Axis.f_252436_.m_252977_(side * 45F));
        pose.m_252781_(Axis.f_252436_.m_252977_(side * Mth.m_14031_(root * 3.1415927F) * 70F));
        pose.m_252781_(Axis.f_252403_.m_252977_(side * Mth.m_14031_(swing * swing * 3.1415927F) * -20F));
        pose.m_252880_(side * -1F, 3.6F, 3.5F);
        pose.m_252781_(Axis.f_252403_.m_252977_(side * 120F));
        pose.m_252781_(Axis.f_252529_.m_252977_(200F));
        pose.m_252781_(Axis.f_252436_.m_252977_(side * -135F));
        pose.m_252880_(side * 5.6F, 0F, 0F);
        hand(renderer, player, pose, event.getMultiBufferSource(), event.getPackedLight(), right);
        pose.m_85849_();
    }

    /**
     * One arm with its sleeve and cosmetic appearance, drawn from the
     * player's own model and skin.
     */
    private static void hand(PlayerRenderer renderer,
        AbstractClientPlayer player,
        PoseStack pose,
        MultiBufferSource buffers,
        int light,
        boolean right) {
        PlayerModel<AbstractClientPlayer> model = renderer.m_7200_();
        ModelPart arm = right ? model.f_102811_ : model.f_102812_;
        ModelPart sleeve = right ? model.f_103375_ : model.f_103374_;

        // Every part is hidden first, then only this arm and its sleeve are shown again, so the
        // rest of the body is not drawn in view.
        model.m_8009_(false);
        arm.f_104207_ = true;
        sleeve.f_104207_ = true;
        model.f_102608_ = 0F;
        model.f_102817_ = false;
        model.f_102818_ = 0F;
        // The attack and crouch state is cleared before setupAnim, so the arm comes out in a
        // neutral rest pose.
        model.m_6973_(player, 0F, 0F, 0F, 0F, 0F);
        // Drop the pitch setupAnim gave the arm; the pose stack places it.
        arm.f_104203_ = 0F;
        sleeve.f_104203_ = 0F;
        try {
            Appearance appearance = ClientAppearances.get(player.m_20148_());
            ResourceLocation skin = ClientSkins.texture(player.m_20148_());
            arm.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(skin)), light, OverlayTexture.f_118083_);
            sleeve.m_104301_(
                pose, buffers.m_6299_(RenderType.m_110473_(skin)), light, OverlayTexture.f_118083_);
            if (appearance != null) {
                AppearanceLayer.renderAppearance(pose,
                    buffers.m_6299_(RenderType.m_110458_(WHITE)),
                    light,
                    appearance,
                    model,
                    "slim".equals(player.m_108564_()));
            }
        } finally {
            // Visibility is restored even if drawing throws, because the same model is shared by
            // the third-person player render.
            model.m_8009_(true);
        }
    }

    // ---- rod placement ------------------------------------------------------

    /** Butt of the rod relative to the camera. */
    private static final float BUTT_X = 0.46F;

    private static final float BUTT_Y = -0.58F;
    private static final float BUTT_Z = -0.66F;

    /** Yaw of the rod's aim line for a right-handed player, in degrees. */
    private static final float AXIS_YAW = 108.0F;

    /** Pitch of the rod's aim line when idle, in degrees. */
    private static final float AXIS_PITCH = 24.0F;

    /** Scale of the held rod model. */
    private static final float SCALE = 0.58F;

    /** Position of the butt along the rod model's own X axis. */
    private static final float MODEL_BUTT = 0.8375F;

    /** Roll that turns the rod model so the reel hangs below it. */
    private static final float REEL_ROLL = 90.0F;

    /** Distance from the butt along the aim line where the lead hand grips. */
    private static final float LEAD_ALONG = 0.26F;

    /** Distance from the butt where the other hand rests. */
    private static final float OFF_ALONG = 0.07F;

    /** Distance from the butt where the other hand turns the reel crank. */
    private static final float CRANK_ALONG = 0.33F;

    /** Offset from a grip point on the rod to the arm's anchor. */
    private static final float HAND_DX = 0.0955F;

    private static final float HAND_DY = 0.1210F;
    private static final float HAND_DZ = -0.4184F;

    /** Yaw of a gripping arm, in degrees, mirrored for the left arm. */
    private static final float ARM_YAW = 45F;

    static void attack(PoseStack pose, boolean right, float swing) {
        // A swing of 0 or less means no attack, so the pose is left as it is.
        if (swing <= 0F) {
            return;
        }
        int side = right ? 1 : -1;
        float shape = Mth.m_14031_(swing * swing * 3.1415927F);
        float root = Mth.m_14031_(Mth.m_14116_(swing) * 3.1415927F);
        pose.m_252781_(Axis.f_252436_.m_252977_(side * shape * -10F));
        pose.m_252781_(Axis.f_252403_.m_252977_(side * root * -10F));
        pose.m_252781_(Axis.f_252529_.m_252977_(root * -40F));
    }

    /**
     * Draw the rod and both hands.
     */
    private static void render(
        Minecraft mc, LocalPlayer player, ItemStack stack, RenderHandEvent event) {

        EntityRenderer<?> base = mc.m_91290_().m_114382_(player);
        if (!(base instanceof PlayerRenderer playerRenderer)) {
            return;
        }

        PoseStack pose = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        int light = event.getPackedLight();
        float partialTick = event.getPartialTick();

        boolean right = player.m_5737_() == HumanoidArm.RIGHT;
        float side = right ? 1F : -1F; // mirrors the rig for a left-handed player
        float equip = event.getEquipProgress(); // 0 = fully raised

        advance(player);
        RodAnimation.observe(player);
        float time = player.f_19797_ + partialTick;

        // Wind back while the cast is charged, eased in and out.
        float charge = player.m_6117_() ? Mth.m_14036_(player.m_21252_() / 22.0F, 0F, 1F) : 0F;
        // Smoothstep: a charge of 0.5 still gives a wind of 0.5, but the wind starts and ends
        // flat; charge reaches 1 after 22 ticks of use.
        float wind = charge * charge * (3F - 2F * charge);
        float castT = RodAnimation.castProgress(player);
        if (castT > 0F) {
            // The wind-back is released over the start of the cast.
            float k = Mth.m_14036_(castT / 0.28F, 0F, 1F);
            // Over the first 28% of the cast the wind falls from 1 to 0 along the same curve
            // reversed, and max keeps a charge that is still held from dropping early.
            wind = Math.max(wind, 1F - k * k * (3F - 2F * k));
        }
        float strain = ClientCast.locked() ? -3F + Mth.m_14031_(time * 1.3F) * 0.6F : 0F;

        boolean active = FishingHudState.isActive();
        boolean fighting = active && FishingHudState.phase() == FishingSession.Phase.REELING;

        // Each phase of the session moves the rod its own way.
        FishingSession.Phase phase = active ? FishingHudState.phase() : null;
        boolean bobbing = phase == FishingSession.Phase.WAITING;
        boolean closing = phase == FishingSession.Phase.APPROACH;
        boolean munching = phase == FishingSession.Phase.BITE;
        float pump = fighting ? Mth.m_14031_(time * 0.22F) : 0F;
        float tremor = fighting ? Mth.m_14031_(time * 0.9F)
            : closing ? Mth.m_14031_(time * 1.6F) * 0.6F : 0F;
        // The max with 0 keeps the slow wave from ever going negative, so the bob comes in bursts
        // and then stays still for half of each slow cycle.
        float wait = bobbing ? Math.max(0F, Mth.m_14031_(time * 0.07F)) * Mth.m_14031_(time * 0.9F) * 0.35F : 0F;
        float jerk = munching ? Math.abs(Mth.m_14031_(time * 1.3F)) * 1.0F : 0F;

        // Slow idle breathing, slower and larger while a session is active.
        float breeze = Mth.m_14031_(time * (active ? 0.045F : 0.06F)) * (active ? 0.010F : 0.006F);

        // Animation-owned progressions of the shared signals.
        float swing = RodAnimation.castSwing(player);
        float snap = RodAnimation.strikeSwing();
        float land = RodAnimation.landSwing();

        // Hand bob from the player walking.
        float walk = Mth.m_14179_(partialTick, player.f_19867_, player.f_19787_);
        float amount = Mth.m_14179_(partialTick, player.f_36099_, player.f_36100_);
        float bobX = Mth.m_14031_(walk * 3.1415927F) * amount * 0.22F;
        float bobY = -Mth.m_14154_(Mth.m_14089_(walk * 3.1415927F) * amount) * 0.18F;

        // Motion shared by the rod and both hands.
        pose.m_85836_();
        pose.m_252880_(
            side * bobX + swayYaw * 0.003F - side * swing * 0.05F,
            bobY + breeze + pump * 0.06F + snap * 0.06F + land * 0.10F,
            swayPitch * 0.0015F + swing * 0.06F + land * 0.10F);
        pose.m_252781_(Axis.f_252529_.m_252977_(-wind * 34F + strain + pump * 7F + tremor * 2F
            + (active ? 6F : 0F) + swayPitch * 0.5F + wait * 3F + jerk * 6F + swing * 40F
            - snap * 34F - land * 46F));
        pose.m_252781_(Axis.f_252436_.m_252977_(side * wind * 16F + swayYaw * 0.5F
            - side * swing * 12F)); // Cast arm swings out to the side.
        pose.m_252781_(Axis.f_252403_.m_252977_(side * wind * 10F
            - side * swing * 9F));

        float lift = equip * -0.6F;
        // Mirror the aim line for a left-handed player.
        float axisYaw = right ? AXIS_YAW : 180F - AXIS_YAW;
        float rodPitch = AXIS_PITCH;
        if (fighting) {
            rodPitch = 2.4F + pump * 2F;
        } else if (munching) {
            rodPitch = 6.7200003F - jerk * 9F;
        } else if (active) {
            rodPitch = 6.7200003F + wait * 2F;
        }
        if (active) {
            // Follow the player's look up and down while fishing.
            rodPitch += Mth.m_14036_(player.m_146909_(), -10F, 40F) * 0.85F;
        }

        // ---- the held rod ----
        pose.m_85836_();
        // This order places the pivot at the butt, then turns it onto the aim line; the hand
        // positions computed further down use the same butt point and aim angles, so any change
        // here must be made there too.
        pose.m_252880_(side * BUTT_X, BUTT_Y + lift, BUTT_Z);
        pose.m_252781_(Axis.f_252436_.m_252977_(axisYaw));
        pose.m_252781_(Axis.f_252403_.m_252977_(rodPitch));
        // The butt sits at MODEL_BUTT on the model's own X axis, so after scaling the model is
        // moved by MODEL_BUTT * SCALE (0.8375 * 0.58, about 0.486) along the aim line to line the
        // butt up with the pivot. This must come before the scale call, since the offset is given
        // already scaled.
        pose.m_252880_(MODEL_BUTT * SCALE, 0F, 0F);
        pose.m_252781_(Axis.f_252529_.m_252977_(REEL_ROLL));
        pose.m_85841_(SCALE, SCALE, SCALE);
        pose.m_252781_(Axis.f_252403_.m_252977_(-90F));
        RodTip.captureFirstPerson(pose, stack);
        mc.m_91291_()
            .m_269491_(player, stack, ItemDisplayContext.NONE, !right, pose, buffers, mc.f_91073_, light,
                OverlayTexture.f_118083_, 0);
        pose.m_85849_();

        // How firmly the other hand holds on: it lets go while winding and casting.
        float held = (1F - wind * wind) * (1F - Mth.m_14036_(Math.abs(swing), 0F, 1F) * 0.75F);
        float turn = fighting ? 1F : 0F;

        // Unit vector along the aim line, butt -> tip.
        float pitchRad = rodPitch * 0.017453292F;
        float yawRad = axisYaw * 0.017453292F;
        // This is the same direction that the yaw-about-Y then pitch-about-Z rotations above give
        // the local X axis; for a right hand at the idle angles, yaw 108 and pitch 24, it is about
        // (-0.28, 0.41, -0.87).
        float tipX = Mth.m_14089_(pitchRad) * Mth.m_14089_(yawRad);
        float tipY = Mth.m_14031_(pitchRad);
        float tipZ = -Mth.m_14089_(pitchRad) * Mth.m_14031_(yawRad);

        // ---- the lead hand ----
        grip(
            playerRenderer,
            player,
            pose,
            buffers,
            light,
            right,
            side * BUTT_X + tipX * LEAD_ALONG,
            BUTT_Y + lift + tipY * LEAD_ALONG,
            BUTT_Z + tipZ * LEAD_ALONG,
            0F);

        // ---- the other hand: near the butt, or on the reel crank while reeling ----
        float along = (OFF_ALONG + (CRANK_ALONG - OFF_ALONG) * turn) * held;
        grip(
            playerRenderer,
            player,
            pose,
            buffers,
            light,
            !right,
            side * BUTT_X + tipX * along + Mth.m_14031_(crank) * 0.025F * turn - side * 0.03F * turn,
            BUTT_Y + lift + tipY * along + Mth.m_14089_(crank) * 0.025F * turn - 0.04F * turn,
            BUTT_Z + tipZ * along,
            -14F * (1F - held));
        pose.m_85849_();
    }

    static void grip(
        PlayerRenderer renderer,
        AbstractClientPlayer player,
        PoseStack pose,
        MultiBufferSource buffers,
        int light,
        boolean right,
        float x,
        float y,
        float z,
        float pitch) {
        float side = right ? 1F : -1F;
        // From the grip point on the rod to the arm's anchor.
        arm(
            renderer,
            player,
            pose,
            buffers,
            light,
            right,
            x - side * HAND_DX,
            y - HAND_DY,
            z - HAND_DZ,
            pitch,
            ARM_YAW,
            0F);
    }

    /**
     * Place an arm at (x, y, z), turn it by pitch, yaw and roll, then
     * apply the vanilla first-person arm transform and draw it.
     */
    static void arm(
        PlayerRenderer renderer,
        AbstractClientPlayer player,
        PoseStack pose,
        MultiBufferSource buffers,
        int light,
        boolean right,
        float x,
        float y,
        float z,
        float pitch,
        float yaw,
        float roll) {

        float side = right ? 1F : -1F;
        pose.m_85836_();
        pose.m_252880_(x, y, z);
        pose.m_252781_(Axis.f_252529_.m_252977_(pitch));
        pose.m_252781_(Axis.f_252436_.m_252977_(side * yaw));
        pose.m_252781_(Axis.f_252403_.m_252977_(side * roll));
        // The vanilla first-person arm transform.
        pose.m_252880_(side * -1F, 3.6F, 3.5F);
        pose.m_252781_(Axis.f_252403_.m_252977_(side * 120F));
        pose.m_252781_(Axis.f_252529_.m_252977_(200F));
        pose.m_252781_(Axis.f_252436_.m_252977_(side * -135F));
        pose.m_252880_(side * 5.6F, 0F, 0F);

        hand(renderer, player, pose, buffers, light, right);
        pose.m_85849_();
    }

    private static final ResourceLocation WHITE = new ResourceLocation("textures/misc/white.png");

    // ---- sway + reel state ---------------------------------------------------
    //
    // Written once per rendered frame and eased by real frame time, so
    // sway feels the same at any frame rate.

    /** Look-turn sway offsets (degrees), decayed toward centre. */
    private static float swayYaw;

    private static float swayPitch;
    private static float lastYaw, lastPitch;
    private static boolean swayPrimed;
    private static long lastFrameNanos;
    /** The reel crank's angle - only turns while reeling. */
    private static float crank;

    /** Largest look sway, in degrees, so a hard flick cannot fling the rod off-screen. */
    private static final float SWAY_LIMIT = 6.0F;

    /** Share of the sway shed per tick's worth of frame time. */
    private static final float SWAY_DECAY = 0.28F;

    /** Advance the per-frame rig state from real frame time.
     * Called once at the head of {@link #render}. */
    private static void advance(LocalPlayer player) {
        long now = System.nanoTime();
        // A spike (load stutter) must not fling the sway or spin the
        // crank, so cap the integration step.
        float dt = swayPrimed ? Mth.m_14036_((now - lastFrameNanos) / 1.0e9F, 0F, 0.1F) : 0F;
        lastFrameNanos = now;

        float yaw = player.m_146908_(), pitch = player.m_146909_();
        // The first frame after a reset only records the look angles, so there is no stale
        // previous look to turn into sway.
        if (!swayPrimed) {
            swayPrimed = true;
            lastYaw = yaw;
            lastPitch = pitch;
            return;
        }
        // Opposite sign: the rod trails the turn.
        swayYaw = Mth.m_14036_(swayYaw + Mth.m_14177_(lastYaw - yaw) * 0.35F, -SWAY_LIMIT, SWAY_LIMIT);
        swayPitch = Mth.m_14036_(swayPitch + (lastPitch - pitch) * 0.35F, -SWAY_LIMIT, SWAY_LIMIT);
        lastYaw = yaw;
        lastPitch = pitch;
        // The decay is scaled to 20 ticks per second, so a 50 ms frame sheds 28% of the sway and a
        // 25 ms frame 14%; the clamp keeps the factor in 0..1 even if SWAY_DECAY were raised.
        float decay = 1.0F - Mth.m_14036_(SWAY_DECAY * dt * 20.0F, 0F, 1.0F);
        swayYaw *= decay;
        swayPitch *= decay;

        // The crank only turns while reeling, faster under more tension.
        boolean reeling = FishingHudState.isActive() && FishingHudState.phase() == FishingSession.Phase.REELING;
        crank += dt * (reeling ? 9F + FishingHudState.tension() * 8F : 0F);
        // A single subtraction is enough because dt is at most 0.1 s, and at most 17 rad/s at full
        // tension (9 + 8) gives at most 1.7 rad per frame, so crank stays below two full turns.
        if (crank > 6.2831855F) {
            crank -= 6.2831855F;
        }
    }

    /** Reset the rig state. */
    public static void clear() {
        swayPrimed = false;
        swayYaw = 0F;
        swayPitch = 0F;
        crank = 0F;
    }
}
