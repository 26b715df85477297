/*
 * Takes over the first-person hand render when a fish is held, drawing the fish and the player's
 * arms in a grip chosen by its hold style. `onRenderPre` stores the entity's model in the shared
 * `HeldFish.renderingModel` when it is a `HumanoidModel`, and `onRenderPost` clears it, so the
 * field is non-null only between a Pre and its Post. `render` runs once per hand pass and returns
 * true exactly when it cancelled the event. For the main hand it draws the fish, then the main
 * arm, then the off arm if the style is two-handed. These are nested inside one shared swing
 * transform, and each piece gets its own push and pop.
 */
package com.velvarix.client.render;

import com.velvarix.fish.FishStack;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** First-person rendering of a held fish together with the player's arms. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class HeldFishRig {

    /**
     * Remembers the humanoid model currently being rendered; cleared again
     * once the render is done.
     */
    @SubscribeEvent
    public static void onRenderPre(RenderLivingEvent.Pre<?, ?> event) {
        // Any other model type leaves the field unchanged; the Post handler clears it either way.
        if (event.getRenderer().m_7200_() instanceof HumanoidModel<?> model) {
            HeldFish.renderingModel = model;
        }
    }

    @SubscribeEvent
    public static void onRenderPost(RenderLivingEvent.Post<?, ?> event) {
        // Cleared whatever model was stored, so the field never carries over to the next entity's
        // render.
        HeldFish.renderingModel = null;
    }

    private HeldFishRig() {}

    /** @return true when this hand's render was taken over here. */
    static boolean render(Minecraft mc, LocalPlayer player, RenderHandEvent event) {
        ItemStack main = player.m_21205_();
        boolean mainHand = event.getHand() == InteractionHand.MAIN_HAND;
        if (!mainHand) {
            // A two-handed fish in the main hand hides the off-hand pass.
            if (FishStack.isFish(main) && HeldFish.twoHanded(main)) {
                event.setCanceled(true);
                return true;
            }
            // The off-hand pass is left to the default renderer here.
            return false;
        }

        ItemStack stack = event.getItemStack();
        // Non-fish stacks, and any player for whom `m_20145_()` is true, fall back to the default
        // render without cancelling.
        if (!FishStack.isFish(stack) || player.m_20145_()) return false;
        // Drawing the arms needs a `PlayerRenderer`; with any other renderer the event stays
        // untouched.
        if (!(mc.m_91290_().m_114382_(player) instanceof PlayerRenderer renderer)) return false;

        // Cancelling only after every check passes keeps the rule that false means the event was
        // not changed.
        event.setCanceled(true);

        HumanoidArm arm = player.m_5737_();
        boolean rightArm = (arm == HumanoidArm.RIGHT);
        float side = rightArm ? 1.0F : -1.0F;

        HeldFish.Style style = HeldFish.style(stack);
        float length = HeldFish.firstPersonLength(stack);

        PoseStack pose = event.getPoseStack();
        MultiBufferSource buffers = event.getMultiBufferSource();
        int light = event.getPackedLight();
        float equip = event.getEquipProgress();
        float swing = event.getSwingProgress();
        float pt = event.getPartialTick();
        // Tick count plus partial tick gives a smooth clock. At tick 100 and pt 0.5, breathe =
        // sin(5.5275) × 0.008 ≈ -0.0055.
        float tick = player.f_19797_ + pt;

        // Slow idle breathing.
        float breathe = Mth.m_14031_(tick * 0.055F) * 0.008F;

        // View bob while walking.
        float step = Mth.m_14179_(pt, player.f_19867_, player.f_19787_);
        float bobPitch = Mth.m_14179_(pt, player.f_36099_, player.f_36100_);
        // `step` and `bobPitch` are interpolated by `pt`. `bobX` swings both ways with the sine,
        // while `bobY` is a negated absolute value, so it only ever dips.
        float bobX = Mth.m_14031_(step * (float) Math.PI) * bobPitch * 0.18F;
        float bobY = -Mth.m_14154_(Mth.m_14089_(step * (float) Math.PI) * bobPitch) * 0.14F;

        // Grip offsets per hold style.
        float fpx = HeldFish.offset(style, "px"), fpy = HeldFish.offset(style, "py"), fpz = HeldFish.offset(style, "pz");
        float sx = HeldFish.offset(style, "h2x"), sy = HeldFish.offset(style, "h2y"), sz = HeldFish.offset(style, "h2z");
        boolean twoHanded = style.twoHanded;
        // For these three styles the second-hand X offset scales with the fish length. For
        // example, h2x 0.5 with length 1.2 gives 0.55.
        if (style == HeldFish.Style.CRADLE || style == HeldFish.Style.DRAPE || style == HeldFish.Style.HUG) sx = sx * length - 0.05F;

        // At full equip progress 1.0 the fish drops by 0.6. The arms are placed from `fpx` and
        // `fpy`, so they inherit the bob, breathing and equip drop.
        fpy += equip * -0.6F + breathe + bobY;
        fpx += side * bobX;

        // Swing offset shared by the fish and both arms.
        pose.m_85836_();
        // The square root front-loads the sideways and vertical arcs. At swing 0.25, sq is 0.5, so
        // X is -0.3·side, Y is 0.4·sin(π) = 0, and Z is -0.4·sin(π/4) ≈ -0.28.
        float sq = Mth.m_14116_(swing);
        pose.m_252880_(side * (-0.3F * Mth.m_14031_(sq * (float) Math.PI)),
                0.4F * Mth.m_14031_(sq * (float) (Math.PI * 2.0)),
                -0.4F * Mth.m_14031_(swing * (float) Math.PI));

        // ── Fish ────────────────────────────────────────────────────────────
        pose.m_85836_();
        pose.m_252880_(side * fpx, fpy, fpz);
        FirstPersonRig.attack(pose, rightArm, swing);
        mc.m_91291_().m_269491_(player, stack,
                rightArm ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                !rightArm, pose, buffers, mc.f_91073_, light, OverlayTexture.f_118083_, 0);
        // Popped before the arms so that their offsets start from the swing frame again rather
        // than from the fish's frame.
        pose.m_85849_();

        // Main arm, under the fish when it is carried in both hands.
        pose.m_85836_();
        boolean cradle = twoHanded;
        // For a two-handed hold the main arm sits at fpx − sx and the off arm at fpx + sx, so the
        // hands bracket the fish; the h1 offsets then adjust the main hand only.
        float solSx = (cradle ? fpx - sx : fpx) + HeldFish.offset(style, "h1x");
        float solSy = (cradle ? fpy + sy : fpy) + HeldFish.offset(style, "h1y");
        pose.m_252880_(side * solSx,
                solSy,
                fpz + (cradle ? sz : 0.0F) + HeldFish.offset(style, "h1z"));
        FirstPersonRig.attack(pose, rightArm, swing);
        // Only the PALM style tilts the main arm by -35.
        FirstPersonRig.arm(renderer, player, pose, buffers, light, rightArm, side * 0.08F, -0.08F, 0.0F,
                style == HeldFish.Style.PALM ? -35.0F : 0.0F, 45.0F, 0.0F);
        pose.m_85849_();

        if (twoHanded) {
            // Off arm at the fish's far end.
            pose.m_85836_();
            pose.m_252880_(side * (fpx + sx),
                           fpy + sy,
                           fpz + sz);
            // The off arm uses the opposite hand flag and a mirrored side offset.
            FirstPersonRig.arm(renderer, player, pose, buffers, light, !rightArm, -side * 0.08F, -0.08F, 0.0F,
                    0.0F, 45.0F, 0.0F);
            pose.m_85849_();
        }

        // Each push in this method has a matching pop, so the event's pose stack is back at its
        // starting depth on return.
        pose.m_85849_(); // swing
        return true;
    }
}
