package com.velvarix.client;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.Util;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Eased mouse-wheel scrolling for selection lists on any screen.
 *
 * A wheel notch moves a per-list target instead of the list itself; each
 * rendered frame the list's scroll amount glides toward that target.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "velvarix")
public final class SmoothScroll {

    private SmoothScroll() {}

    /** Scroll distance per wheel notch. */
    private static final double STEP = 34.0;

    /** Fraction of the remaining gap closed per ~60 fps frame. */
    private static final double EASE = 0.28;

    /**
     * Weak keys let a list's target be collected along with the list once its screen is discarded.
     * Each target is an array of the wheel target and the amount last set by easing, so it can be
     * updated in place.
     */
    private static final Map<AbstractSelectionList<?>, double[]> TARGETS = new WeakHashMap<>();

    @SubscribeEvent
    public static void onScroll(ScreenEvent.MouseScrolled.Pre event) {
        Screen screen = event.getScreen();
        for (GuiEventListener child : screen.m_6702_()) {
            if (child instanceof AbstractSelectionList<?> list
                    && list.m_5953_(event.getMouseX(), event.getMouseY())) {
                double max = Math.max(0, list.m_93518_());
                // With nothing to scroll the event stays uncancelled, so vanilla handling still
                // runs.
                if (max <= 0) return;              // nothing to scroll: leave the event alone
                double[] target = TARGETS.computeIfAbsent(list, l -> new double[]{ l.m_93517_(), l.m_93517_() });
                // A gap of more than six notches means the list moved by some other means, such as
                // a scrollbar drag, so the target starts again from where the list now is.
                if (Math.abs(target[0] - list.m_93517_()) > STEP * 6) {
                    target[0] = list.m_93517_();   // the list moved far on its own: resync
                }
                // Wheel up gives a positive delta, which lowers the target; the target is clamped
                // to the list's scroll range.
                target[0] = Math.max(0, Math.min(max, target[0] - event.getScrollDelta() * STEP));
                // Cancelling stops the list's own instant scroll, which would fight the easing.
                event.setCanceled(true);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Pre event) {
        if (TARGETS.isEmpty()) return;
        /* Frame-rate independent: the ease is calibrated to ~60 fps and the
         * frame delta scales it, capped at six frames. */
        long now = Util.m_137550_();
        // Frames elapsed at 16.6 ms each, capped at 6 so a long pause does not jump the list. The
        // first frame after start sees a large gap and hits the cap.
        double frames = Math.min(6.0, Math.max(0, now - lastFrame) / 16.6);
        lastFrame = now;
        // For example, two frames keep 0.72² ≈ 0.52 of the remaining gap.
        double keep = Math.pow(1.0 - EASE, frames);
        for (GuiEventListener child : event.getScreen().m_6702_()) {
            if (child instanceof AbstractSelectionList<?> list) {
                double[] target = TARGETS.get(list);
                if (target == null) continue;
                double amount = list.m_93517_();
                // The list moved by other means, such as a scrollbar drag or keyboard: drop the target.
                if (amount != target[1]) { TARGETS.remove(list); continue; }
                double next = target[0] + (amount - target[0]) * keep;
                // Snaps to the target once within 0.3 pixels, so the list stops instead of
                // creeping forever.
                if (Math.abs(next - target[0]) < 0.3) next = target[0];   // settle crisply
                list.m_93410_(next);
                target[1] = list.m_93517_();
            }
        }
    }

    private static long lastFrame;
}
