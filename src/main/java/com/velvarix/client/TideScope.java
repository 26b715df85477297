package com.velvarix.client;

import com.velvarix.item.TideSpyglassItem;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Looking through the tide spyglass: the scope vignette, a hidden hand, stepped zoom on the
 * mouse wheel and a readout of the current magnification.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class TideScope {

    /** The vanilla spyglass scope texture. */
    private static final ResourceLocation SCOPE =
            new ResourceLocation("textures/misc/spyglass_scope.png");

    /** Eased scope size, 0.5 (out) → 1.125 (in). */
    private static float scale = 0.5f;

    private TideScope() {
    }

    /** A tide spyglass in use: where the frame takes over. */
    public static boolean scoping(Player player) {
        if (player == null || !player.m_6117_()) {
            return false;
        }
        ItemStack held = player.m_21211_();
        // A vanilla spyglass is excluded even when the held item's class matches.
        return held.m_41720_() instanceof com.velvarix.item.TideSpyglassItem
                && !held.m_150930_(Items.f_151059_);
    }

    private static boolean firstPerson(Minecraft mc) {
        return mc.f_91066_.m_92176_().m_90612_();
    }

    /** FOV multipliers for the zoom steps, widest first. */
    private static final float[] ZOOMS = {0.5f, 0.3f, 0.18f, 0.1f, 0.06f, 0.033f};
    /**
     * Starts at step 3, a 0.1 FOV multiplier, shown as 10x.
     */
    private static int zoom = 3;

    /** When the zoom was last stepped; the readout stays bright for 1.2 seconds after. */
    private static long zoomShownAt;

    /** A scope to zoom: a tide spyglass or any vanilla spyglass in use. */
    private static boolean anyScope(Player player) {
        // Zoom and the readout cover both spyglasses; vignette and hidden hand only the tide one.
        return player != null && (scoping(player) || player.m_150108_());
    }

    /** Applies the chosen zoom step while any scope is up in first person. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onFov(ComputeFovModifierEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.getPlayer() != mc.f_91074_ || !anyScope(mc.f_91074_) || !firstPerson(mc)) {
            return;
        }
        event.setNewFovModifier(ZOOMS[zoom]);
    }

    /** The mouse wheel steps the zoom while scoping. */
    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ != null || !anyScope(mc.f_91074_) || !firstPerson(mc)) {
            return; // a menu wants its own scrolling, and third person is no scope
        }
        event.setCanceled(true);
        int before = zoom;
        // Upward scroll zooms in; the step is clamped to the ZOOMS range, so scrolling past an end
        // does nothing but refresh the readout.
        zoom = Mth.m_14045_(zoom + (event.getScrollDelta() > 0 ? 1 : -1), 0, ZOOMS.length - 1);
        zoomShownAt = Util.m_137550_();
        if (zoom != before && mc.f_91074_ != null) {
            // Pitch rises with each zoom step: 0.8 at the widest step, 1.3 at the narrowest.
            mc.f_91074_.m_5496_(SoundEvents.f_144231_, 0.4f, 0.8f + zoom * 0.1f);
        }
    }

    /** What you are zoomed to. */
    @SubscribeEvent
    public static void onGuiPost(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (!anyScope(mc.f_91074_) || !firstPerson(mc) || mc.f_91066_.f_92062_) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        // Magnification is the inverse of the FOV multiplier: 0.033 reads as 30x.
        int times = Math.round(1f / ZOOMS[zoom]);
        Component line = Component.m_237110_("scope.velvarix.zoom", new Object[]{times});
        int w = mc.f_91062_.m_92852_(line) + 10;
        int x = (g.m_280182_() - w) / 2;
        int y = g.m_280206_() - 58;
        // Brighter right after a zoom step.
        boolean fresh = Util.m_137550_() - zoomShownAt < 1_200L;
        g.m_280509_(x, y, x + w, y + 12, fresh ? 0xC0102838 : 0x80000000);
        g.m_280614_(mc.f_91062_, line, x + 5, y + 2, fresh ? 0xFFFFD25C : 0xFFCFE0EA, false);
    }

    /** The hand is not drawn while looking through the tide spyglass. */
    @SubscribeEvent
    public static void onHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (scoping(mc.f_91074_) && firstPerson(mc)) {
            event.setCanceled(true);
        }
    }

    /** Draws the scope vignette, easing it open while the spyglass is up. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onGui(RenderGuiEvent.Pre event) {
        Minecraft mc = Minecraft.m_91087_();
        if (!scoping(mc.f_91074_) || !firstPerson(mc)) {
            // Reset when not scoping, so each new look through the scope eases open from 0.5.
            scale = 0.5f;
            return;
        }
        // Eases toward 1.125 by half the frame's partial tick.
        scale = Mth.m_14179_(0.5f * mc.m_91297_(), scale, 1.125f);

        GuiGraphics g = event.getGuiGraphics();
        int width = g.m_280182_();
        int height = g.m_280206_();
        float side = Math.min(width, height);
        // The scope square is scaled by the shorter screen side; the surrounding bands black out
        // the rest.
        int size = Mth.m_14143_(side * Math.min(width / side, height / side) * scale);
        int left = (width - size) / 2;
        int top = (height - size) / 2;
        int right = left + size;
        int bottom = top + size;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Depth test is off so the vignette at z -90 is not hidden, and restored after.
        RenderSystem.disableDepthTest();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        g.m_280398_(SCOPE, left, top, -90, 0f, 0f, size, size, size, size);
        g.m_285795_(RenderType.m_286086_(), 0, bottom, width, height, -90, 0xFF000000);
        g.m_285795_(RenderType.m_286086_(), 0, 0, width, top, -90, 0xFF000000);
        g.m_285795_(RenderType.m_286086_(), 0, top, left, bottom, -90, 0xFF000000);
        g.m_285795_(RenderType.m_286086_(), right, top, width, bottom, -90, 0xFF000000);

        RenderSystem.enableDepthTest();
    }
}
