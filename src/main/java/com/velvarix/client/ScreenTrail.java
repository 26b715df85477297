package com.velvarix.client;

import com.velvarix.client.screen.ArrivalCutscene;
import com.velvarix.client.screen.VelvaRixPauseScreen;
import com.velvarix.client.screen.VelvaRixTitleScreen;
import com.velvarix.client.screen.IntroScreen;
import com.velvarix.client.widget.OceanButton;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A small, uniform "back" button on VelvaRix screens.
 *
 * Each VelvaRix screen opened from another one remembers where it came from.
 * Backspace and a small button on the screen both step back there; Escape
 * closes the screen and ends the trail.
 *
 * What is remembered is the screen instance itself, so a screen returned to
 * is the one that was left.
 *
 * Only VelvaRix's own screens are tracked. Container screens and anything
 * outside VelvaRix are not.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class ScreenTrail {

    private ScreenTrail() {}

    /** A screen that has its own back button; none is added to it. */
    public interface OwnBack { }

    /** A screen that handles Escape and Backspace itself. */
    public interface OwnEscape { }

    private static final int DEPTH = 8;

    /**
     * Oldest screen at the head, most recent at the tail. The trail holds at most DEPTH entries.
     */
    private static final Deque<Screen> TRAIL = new ArrayDeque<>();

    /** Going backwards must not add a step of its own. */
    private static boolean rewinding;

    // ── the journey ───────────────────────────────────────────────────────
    public static void clear() { TRAIL.clear(); }

    public static boolean canGoBack() { return !TRAIL.isEmpty(); }

    /** Take a step backwards: the screen we came from, as left. */
    public static void back() {
        Screen previous = TRAIL.pollLast();
        // Makes onOpening ignore the screen change caused by stepping back. finally clears the
        // flag even if opening the screen throws.
        rewinding = true;
        try {
            Minecraft.m_91087_().m_91152_(previous);
        } finally {
            rewinding = false;
        }
    }

    private static boolean trackable(Screen s) {
        if (s == null) return false;
        if (s instanceof AbstractContainerScreen<?>) return false;
        // Only VelvaRix's own screens are tracked.
        if (!s.getClass().getName().startsWith("com.velvarix.client.screen.")) return false;
        return !(s instanceof ArrivalCutscene)
            && !(s instanceof IntroScreen)
            && !(s instanceof VelvaRixTitleScreen)
            && !(s instanceof VelvaRixPauseScreen);
    }

    // ── recording, and the button ─────────────────────────────────────────
    @SubscribeEvent
    public static void onOpening(ScreenEvent.Opening event) {
        if (rewinding) return;
        Screen from = event.getCurrentScreen();
        Screen to = event.getNewScreen();

        // Closing back to the world ends the trail.
        if (to == null) { TRAIL.clear(); return; }

        // Both ends must be tracked screens, so leaving a container or non-VelvaRix screen
        // records nothing.
        if (trackable(to) && trackable(from) && from != to) {
            // Swapping a screen for another of the same class adds no step.
            if (from.getClass() == to.getClass()) return;
            // Going to a screen already on the trail unwinds back to it
            // rather than recording a new step.
            if (TRAIL.contains(to)) {
                while (!TRAIL.isEmpty() && TRAIL.peekLast() != to) TRAIL.pollLast();
                TRAIL.pollLast();
                return;
            }
            // Once a ninth step is added, the loop below drops the oldest, keeping the last 8.
            TRAIL.addLast(from);
            while (TRAIL.size() > DEPTH) TRAIL.pollFirst();
        }
    }

    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();
        // The button appears only when there is a step to go back to, and never on screens that
        // bring their own.
        if (!canGoBack() || !trackable(screen) || screen instanceof OwnBack) return;

        List<GuiEventListener> placed = event.getListenersList();

        // Skip screens that already show a back button, found by its label.
        if (hasOwnBack(placed)) return;

        // A free corner away from the screen's widgets and hint panel; with
        // no free corner, bottom-left is used anyway.
        int[] at = freeSpot(screen, placed);
        if (at == null) return;

        event.addListener(new OceanButton(
                at[0], at[1], BUTTON_W, BUTTON_H,
                Component.m_237113_("‹ ").m_7220_(Component.m_237115_("gui.velvarix.back")),
                b -> back())
            .noIcon().subtle());
    }

    /** Does this screen carry a way back of its own? */
    private static boolean hasOwnBack(List<GuiEventListener> placed) {
        String plainBack = Component.m_237115_("gui.back").getString();
        String ours = Component.m_237115_("gui.velvarix.back").getString();
        for (GuiEventListener w : placed) {
            if (!(w instanceof AbstractWidget b)) continue;
            String msg = b.m_6035_().getString();
            if (msg.equalsIgnoreCase(plainBack) || msg.equalsIgnoreCase(ours)) return true;
        }
        return false;
    }

    private static final int BUTTON_W = 62, BUTTON_H = 18, EDGE = 4;

    /** A corner with no widget in it, preferring one clear of the hint panel. */
    private static int[] freeSpot(Screen screen, List<GuiEventListener> placed) {
        // On a screen narrower or shorter than the button, these go negative and the corners using
        // them are skipped below.
        int right = screen.f_96543_ - BUTTON_W - EDGE;
        int bottom = screen.f_96544_ - BUTTON_H - EDGE;

        // Corners in order: bottom-left, bottom-right, top-left, top-right.
        List<int[]> order = new ArrayList<>();
        order.add(new int[]{EDGE, bottom});
        order.add(new int[]{right, bottom});
        order.add(new int[]{EDGE, EDGE});
        order.add(new int[]{right, EDGE});

        // Prefer a free corner outside the hint panel; otherwise settle for
        // any free corner.
        int[] hint = (screen instanceof WindowHints.Anchor anchor) ? anchor.hintPanel() : null;
        if (hint != null) for (int[] c : order) {
            if (c[0] < 0 || c[1] < 0 || !clear(placed, c[0], c[1])) continue;
            // hint is read as x, y, width, height. The corner counts as outside when the two
            // rectangles share no area, touching edges included.
            boolean outside = c[0] + BUTTON_W <= hint[0] || hint[0] + hint[2] <= c[0]
                || c[1] + BUTTON_H <= hint[1] || hint[1] + hint[3] <= c[1];
            if (outside) return c;
        }
        for (int[] c : order) {
            if (c[0] >= 0 && c[1] >= 0 && clear(placed, c[0], c[1])) return c;
        }
        // No free corner: take bottom-left anyway, so the way back is never lost.
        return new int[]{Math.max(0, EDGE), Math.max(0, bottom)};
    }

    private static boolean clear(List<GuiEventListener> placed, int x, int y) {
        for (GuiEventListener l : placed) {
            if (!(l instanceof AbstractWidget w) || !w.f_93624_) continue;
            // Overlap test with a 2-pixel margin around each visible widget, so the button never
            // sits flush against one.
            if (x + BUTTON_W + 2 > w.m_252754_() && w.m_252754_() + w.m_5711_() + 2 > x
                    && y + BUTTON_H + 2 > w.m_252907_() && w.m_252907_() + w.m_93694_() + 2 > y) return false;
        }
        return true;
    }

    // ── the keyboard ──────────────────────────────────────────────────────
    /**
     * Escape closes a tracked screen, if it allows it, and ends the trail;
     * Backspace steps back unless a text box has focus.
     */
    @SubscribeEvent
    public static void onKey(ScreenEvent.KeyPressed.Pre event) {
        Screen screen = event.getScreen();
        if (!trackable(screen)) return;
        if (screen instanceof OwnEscape) return;
        int key = event.getKeyCode();
        // 256 and 259 are the GLFW key codes for Escape and Backspace.
        if (key == 256) { // ESCAPE
            if (!screen.m_6913_()) return;
            // Closing ends the journey.
            clear();
            screen.m_7379_();
            // Some screens stay open after onClose; leave them explicitly.
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91080_ == screen) mc.m_91152_(null);
            event.setCanceled(true);
            return;
        }
        if (key != 259 || !canGoBack()) return; // BACKSPACE
        // Never steal a character out of whatever the player is typing into.
        if (screen.m_7222_() instanceof EditBox) return;
        // Cancelling stops the screen from also handling the key.
        back();
        event.setCanceled(true);
    }
}
