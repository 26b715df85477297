/*
 * While ClientPvp reports departing, render draws the overlay registered under ID, and the static
 * handlers hide other overlays, zero movement input, cancel interaction keys and stop some screens
 * from opening. Every handler checks on() on each call, so all of them stop acting as soon as
 * departing ends. The static start records when the current departure first drew. It goes back to
 * 0 whenever render runs with departing off, so the bar animation replays for the next departure.
 */
package com.velvarix.client;

import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.Marked;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Everything on screen while departing: letterbox bars, a title, a hint and
 * a countdown ring. Meanwhile movement, interaction, other overlays and most
 * screens are blocked.
 */
@net.minecraftforge.api.distmarker.OnlyIn(net.minecraftforge.api.distmarker.Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class DepartCinema implements IGuiOverlay {

    public static final DepartCinema INSTANCE = new DepartCinema();
    public static final String ID = "velvarix_depart";

    private DepartCinema() {}

    private static boolean on() {
        return ClientPvp.departing();
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int w, int h) {
        var mc = Minecraft.m_91087_();
        if (!on() || mc.f_91074_ == null) { start = 0; return; }
        long now = net.minecraft.Util.m_137550_();
        if (start == 0) start = now;
        // bars ease in over the first 600 ms
        float t = net.minecraft.util.Mth.m_14036_((now - start) / 600f, 0f, 1f);
        // Smoothstep: 0.5 stays 0.5 but both ends ease, so 0.25 becomes 0.156.
        t = t * t * (3 - 2 * t);
        // Each bar grows to 14% of screen height, so at h = 480 it is 67 pixels tall.
        int bars = Math.round(h * 0.14f * t);
        g.m_280509_(0, 0, w, bars, 0xFF000000);
        g.m_280509_(0, h - bars, w, h, 0xFF000000);
        // the veil between the bars darkens as the departure proceeds
        float f = ClientPvp.departFraction();
        // The veil's alpha factor runs from 0.12 up to 0.5 when departFraction is 1, scaled by t
        // so it fades in with the bars.
        g.m_280509_(0, bars, w, h - bars, Ink.alpha(0xFF04121C, (0.12f + 0.38f * f) * t));

        var font = mc.f_91062_;
        var name = net.minecraft.network.chat.Component.m_237110_(
                "pvp.velvarix.depart.title", ClientPvp.departWhere());
        var hint = net.minecraft.network.chat.Component.m_237115_("pvp.velvarix.depart.hint");
        int seconds = ClientPvp.departSeconds();

        // title and hint sit in the bars
        int barCentre = bars / 2;
        Layout.drawCentered(g, font, name, w / 2, Math.max(4, barCentre - 4), w - 20,
                Ink.alpha(0xFFE9F1F6, t));
        Layout.drawCentered(g, font, Marked.of(hint.getString(), 0xFF9DB0C0, 0xFFF2C75C),
                w / 2, h - barCentre - 4, w - 20, 0xFFFFFFFF);

        // countdown ring with the seconds left in its middle
        int r = 16, cx = w / 2, cy = h / 2;
        ClientPvp.ring(g, cx, cy, r, 3, f, 0xFFA8ECF3, Ink.alpha(0xFF24303F, 0.9f));
        var n = net.minecraft.network.chat.Component.m_237113_(String.valueOf(seconds));
        // The number is centred on half its width less one pixel, and at 3 seconds or fewer it
        // takes the hint's highlight colour.
        g.m_280614_(font, n, cx - (font.m_92852_(n) - 1) / 2, cy - 3,
                seconds <= 3 ? 0xFFF2C75C : 0xFFE9F1F6, false);
    }

    private static long start;

    /** Hides every overlay but this one. */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGH)
    public static void onOverlay(RenderGuiOverlayEvent.Pre event) {
        if (!on()) return;
        var id = event.getOverlay().id();
        // This overlay is matched by namespace and path and left to draw; everything else is
        // cancelled.
        if (id.m_135827_().equals("velvarix") && id.m_135815_().equals(ID)) return;
        event.setCanceled(true);
    }

    /** Freezes movement input. */
    @SubscribeEvent
    public static void onMovement(net.minecraftforge.client.event.MovementInputUpdateEvent event) {
        if (!on()) return;
        var input = event.getInput();
        // Both float impulses are zeroed and all five boolean key flags cleared, so no movement
        // input reaches the player.
        input.f_108567_ = 0;
        input.f_108566_ = 0;
        input.f_108568_ = input.f_108569_ = input.f_108570_ = input.f_108571_ = input.f_108572_ = false;
    }

    @SubscribeEvent
    public static void onInteract(net.minecraftforge.client.event.InputEvent.InteractionKeyMappingTriggered event) {
        if (!on()) return;
        event.setCanceled(true);
        // setSwingHand(false) also stops the arm swing a cancelled click would otherwise show.
        event.setSwingHand(false);
    }

    /** Blocks chat, containers and the mod's own screens except its pause screen. */
    @SubscribeEvent
    public static void onScreen(net.minecraftforge.client.event.ScreenEvent.Opening event) {
        if (!on()) return;
        var incoming = event.getNewScreen();
        // Closing a screen (null) is always allowed.
        if (incoming == null) return;
        boolean ours = incoming instanceof com.velvarix.client.screen.VelvaRixPauseScreen;
        boolean theirs = incoming instanceof net.minecraft.client.gui.screens.ChatScreen
                || incoming instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
                || incoming.getClass().getName().startsWith("com.velvarix.") && !ours;
        if (theirs) event.setCanceled(true);
    }
}
