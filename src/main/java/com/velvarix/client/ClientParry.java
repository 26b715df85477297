package com.velvarix.client;

import com.velvarix.combat.Parry;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SParry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * <p>Client side of the sword parry. Holding the use key with a sword, aimed at nothing,
 * raises the guard; letting go or attacking lowers it.
 *
 * <p>The guard runs on stamina synced from the server. The bar shows how much is left,
 * its colour whether the guard is raised, resting or exhausted, and while exhausted a
 * mark shows the level it has to refill to.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class ClientParry {

    /**
     * Ids of other players whose guard the server reports raised; the local player is tracked in
     * OWN instead and never enters this set.
     */
    private static final Set<Integer> RAISED = new HashSet<>();
    /**
     * The local player's guard, kept here so the client can raise and lower at once without
     * waiting for the server's reply.
     */
    private static final Parry.Guard OWN = new Parry.Guard();

    /** Last observed state of the raise key, for edge detection. */
    private static boolean wasDown;
    /** The current press began aimed at a block or entity; ignored until it is let go. */
    private static boolean pressedOnTarget;
    /** Set once this press can no longer raise; cleared when the key is let go. */
    private static boolean needRelease;
    /** Arm pose that holds the blade across the body. */
    public static final HumanoidModel.ArmPose GUARD = HumanoidModel.ArmPose.create(
            "velvarix_parry", false, (model, entity, arm) -> {
                boolean right = arm == net.minecraft.world.entity.HumanoidArm.RIGHT;
                ModelPart part = right ? model.f_102811_ : model.f_102812_;
                // Arm pitch follows 30% of the head pitch, so looking down by 1 radian tilts the
                // blade by a further 0.3.
                part.f_104203_ = -1.05F + model.f_102808_.f_104203_ * 0.30F;
                part.f_104204_ = right ? -0.62F : 0.62F;
                part.f_104205_ = right ? 0.18F : -0.18F;
            });

    private ClientParry() {
    }

    // ---------------------------------------------------------------------
    // The synced flag
    // ---------------------------------------------------------------------

    /** Apply a {@code S2CParry} update. */
    public static void receive(int entityId, boolean raised, float stamina, boolean exhausted) {
        Minecraft mc = Minecraft.m_91087_();
        // Updates about the local player go to OWN and return early, so RAISED only ever holds
        // other players.
        if (mc.f_91074_ != null && mc.f_91074_.m_19879_() == entityId) {
            boolean wasRaised = OWN.raised;
            OWN.raised = raised;
            OWN.stamina = stamina;
            OWN.exhausted = exhausted;
            if (!raised) {
                // A server-side lower leaves no positive lowered countdown behind; a value already
                // at or below zero is kept.
                OWN.lowered = Math.min(OWN.lowered, 0);
            }
            // Lowered by the server while the key is still down: wait for a release
            // before raising again.
            if (wasRaised && !raised && wasDown) {
                // Without this, a key still held down would raise the guard again on the very next
                // tick after the server dropped it.
                needRelease = true;
            }
            return;
        }
        if (raised) {
            RAISED.add(entityId);
        } else {
            RAISED.remove(entityId);
        }
    }

    private static boolean blade(Player player) {
        return player.m_21205_().m_41720_() instanceof SwordItem;
    }

    // ---------------------------------------------------------------------
    // Driving it
    // ---------------------------------------------------------------------

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // With no player or level, all parry state returns to its defaults so nothing carries over
        // into the next world.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            RAISED.clear();
            OWN.raised = false;
            // Full stamina here also hides the bar, because left() returns -1 when the guard is
            // down at 100.
            OWN.stamina = 100.0F;
            OWN.exhausted = false;
            wasDown = false;
            needRelease = false;
            return;
        }
        // A key held while a screen is open counts as released, so opening a menu lowers the
        // guard.
        boolean down = mc.f_91066_.f_92095_.m_90857_() && mc.f_91080_ == null;
        if (down && !wasDown) {
            HitResult hit = mc.f_91077_;
            // Only the first tick of a press samples the aim, so turning onto empty air while the
            // key stays down does not raise.
            pressedOnTarget = hit != null && hit.m_6662_() != HitResult.Type.MISS;
        }
        if (!down) {
            pressedOnTarget = false;
            // Letting go of the key is the only thing that clears both latches.
            needRelease = false;
        }
        wasDown = down;

        // Raise only for a press that started on empty air, with a sword in hand.
        boolean want = down && !pressedOnTarget && !needRelease
                && blade(mc.f_91074_) && !mc.f_91074_.m_5833_();
        // The packet is sent only on a change of state, not on every tick the key is held.
        if (want && !OWN.raised && OWN.canRaise()) {
            OWN.raise();
            FCNetwork.toServer(new C2SParry(true));
        } else if (!want && OWN.raised) {
            OWN.lower(8);
            FCNetwork.toServer(new C2SParry(false));
        }

        // This runs after the raise and lower step every tick, so a break found here blocks the
        // next tick's raise.
        if (OWN.tick()) {
            // Guard just broke; the key must be let go before raising again.
            needRelease = true;
        }
    }

    /** Lower the guard when attacking with a blade. */
    @SubscribeEvent
    public static void onAttackKey(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !blade(mc.f_91074_)) {
            return;
        }
        // The server is told only when the guard was up, but the local lower and the release latch
        // apply in every case.
        if (OWN.raised) {
            FCNetwork.toServer(new C2SParry(false));
        }
        // Attacking drops the guard until the key is pressed again.
        OWN.lower(12);
        // The attack can come mid-press, so the key must be let go before the guard can rise
        // again.
        needRelease = true;
    }

    // ---------------------------------------------------------------------
    // The bar
    // ---------------------------------------------------------------------

    /** Guard left, 0–1, or negative when there is no bar to show. */
    public static float left(Player player, float partialTick) {
        if (!blade(player)) {
            return -1F;
        }
        // A full, lowered guard shows no bar. While the guard refills, the bar stays until stamina
        // reaches 100.
        if (!OWN.raised && OWN.stamina >= 100.0F) {
            return -1F;
        }
        return OWN.fraction();
    }

    public static boolean raised(Player player) {
        if (!blade(player)) {
            return false;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The local player reads OWN and anyone else reads the synced set. Both need a sword in
        // the main hand.
        return mc.f_91074_ != null && player.m_19879_() == mc.f_91074_.m_19879_()
                ? OWN.raised : RAISED.contains(player.m_19879_());
    }

    // ---------------------------------------------------------------------
    // Rendering
    // ---------------------------------------------------------------------

    /** Cancel the use action of a sword aimed at nothing, so the guard takes the key. */
    @SubscribeEvent
    public static void onUse(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) {
            return;
        }
        ItemStack stack = mc.f_91074_.m_21205_();
        if (!(stack.m_41720_() instanceof SwordItem)) {
            return;
        }
        // Aimed at a block or entity: let the normal interaction through.
        if (mc.f_91077_ != null && mc.f_91077_.m_6662_() != HitResult.Type.MISS) {
            return;
        }
        event.setCanceled(true);
        // Cancelling alone would still swing the arm; this keeps the hand still while guarding.
        event.setSwingHand(false);
    }

    /** Puts the main arm in the guard pose while raised and not swinging. */
    public static void pose(PlayerModel<?> model, Player player) {
        // Swinging or being hurt keeps the vanilla pose, so attacks and hit reactions still
        // animate.
        if (!raised(player) || player.f_20911_ || player.f_20921_ > 0.0F) {
            return;
        }
        // The main arm's pose slot depends on handedness, so a left-handed player gets the pose on
        // the left arm.
        if (player.m_5737_() == HumanoidArm.RIGHT) {
            model.f_102816_ = GUARD;
        } else {
            model.f_102815_ = GUARD;
        }
    }

    /** Draws the raised blade in first person. */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !raised(mc.f_91074_)) {
            return;
        }
        ItemStack stack = event.getItemStack();
        if (!(stack.m_41720_() instanceof SwordItem) || event.getSwingProgress() > 0.0F) {
            return;
        }
        // The vanilla hand render is cancelled only after every check has passed, so in all other
        // cases the normal item drawing stays.
        event.setCanceled(true);
        boolean right = mc.f_91074_.m_5737_() == net.minecraft.world.entity.HumanoidArm.RIGHT;
        float side = right ? 1F : -1F;
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // Equip progress sinks the blade by up to 0.60 while switching items, as the vanilla hand
        // drawing does.
        pose.m_252880_(side * 0.56F, -0.52F + event.getEquipProgress() * -0.60F, -0.72F);
        // The x and z shifts are the same size but opposite in sign, so together they give one
        // diagonal offset.
        pose.m_252880_(side * -0.14142136F, 0.08F, 0.14142136F);
        // The two angles add to -102.25 degrees about X.
        pose.m_252781_(Axis.f_252529_.m_252977_(-58.0F - 44.25F));
        pose.m_252781_(Axis.f_252436_.m_252977_(side * 13.365F));
        pose.m_252781_(Axis.f_252403_.m_252977_(side * 78.05F));
        // The last flag is true for left-handed players so the item renders mirrored.
        mc.m_91290_().m_234586_().m_269530_(mc.f_91074_, stack,
                right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                        : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                !right, pose, event.getMultiBufferSource(), event.getPackedLight());
        // This pop matches the push above, so the pose stack is left as it was found.
        pose.m_85849_();
    }

    /** The guard bar above the hotbar. */
    @SubscribeEvent
    public static void onHud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || mc.f_91080_ != null) {
            return;
        }
        float left = left(mc.f_91074_, event.getPartialTick());
        if (left < 0F) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        Component label = Component
                .m_237115_(OWN.exhausted ? "hud.velvarix.parry_tired" : "hud.velvarix.parry");
        int bar = 90;
        int x = g.m_280182_() / 2 - bar / 2;
        int y = g.m_280206_() - 72;
        // The colour tells the states apart: exhausted first, then raised, then resting.
        int accent = OWN.exhausted ? 0xFFE2727C : OWN.raised ? 0xFFF2C75C : 0xFF8E9BA4;
        HudStyle.chipCentered(g, g.m_280182_() / 2, y, label, accent, 0xFFE9EEF1);
        int by = y + HudStyle.chipHeight() + 2;
        g.m_280509_(x - 1, by - 1, x + bar + 1, by + 4, 0xB0000000);
        g.m_280509_(x, by, x + Math.round(bar * left), by + 3, accent);
        if (OWN.exhausted) {
            // Where recovery begins: the threshold you must refill to.
            int mark = x + Math.round(bar * 30.0F / 100.0F);
            g.m_280509_(mark, by - 1, mark + 1, by + 4, 0xFFE9EEF1);
        }
    }

}
