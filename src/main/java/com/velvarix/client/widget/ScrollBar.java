package com.velvarix.client.widget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class ScrollBar {

    public static final int WIDTH = 7;
    private static final int ARROW = WIDTH;

    /** Most wheel notches sent to the screen for one event. */
    private static final int MAX_NOTCHES = 60;

    private int x, top, bottom, visible, total;
    private int thumbTop, thumbBottom;
    private boolean live;
    private int drawnScroll;

    /** The screen the bar was last drawn on, and when. */
    private net.minecraft.client.gui.screens.Screen owner;
    private long drawnAt;

    /** The thumb is drawn sliding toward the value, not pinned to it. */
    private float shown = Float.NaN;
    private long lastFrame;
    private static final float EASE = 0.34f;

    /**
     * Returns the thumb offset to draw this frame. It snaps straight to the target while this bar
     * is dragged or on its first frame, and otherwise closes a fixed share of the gap per 60 Hz
     * frame.
     */
    private float ease(int target) {
        long now = Util.m_137550_();
        if (dragging == this) { shown = target; lastFrame = now; return shown; }
        if (Float.isNaN(shown)) { shown = target; lastFrame = now; return shown; }

        // Elapsed time in 60 Hz frames, capped at 6 so a stall does not jump the thumb. For
        // example, 33.2 ms gives 2 frames, which closes 1 - 0.66^2, about 56%, of the gap.
        float frames = Math.min(6f, Math.max(0, now - lastFrame) / 16.6f);
        lastFrame = now;
        float gap = target - shown;
        // Snap once within a hundredth, or the ease would approach the target forever without
        // reaching it.
        if (Math.abs(gap) < 0.01f) { shown = target; return shown; }
        shown += gap * (1f - (float) Math.pow(1f - EASE, frames));
        return shown;
    }

    /**
     * Draws the bar and remembers the geometry. {@code scroll} is the caller's
     * own scroll offset; the thumb is driven by it, so the bar cannot drift
     * from the content it scrolls.
     *
     * Call this from the screen's renderer every frame — {@link #clicked} steps
     * this last geometry, and a screen that draws on state changes only would
     * page against a stale list.
     */
    public void draw(GuiGraphics g, int x, int top, int bottom,
                     int total, int visible, int scroll) {
        int mx = pointerX();
        int my = pointerY();

        // Runs before the liveness check so that a bar with nothing to scroll still records its
        // state and stays in DRAWN.
        remember(total, visible, scroll);
        // The bar needs overflow and room for both arrows plus a few pixels of track. Otherwise it
        // draws nothing and ignores clicks.
        live = total > visible && bottom - top > WIDTH * 2 + 4;
        if (!live) return;

        this.x = x;
        this.top = top;
        this.bottom = bottom;
        this.visible = visible;

        int trackTop = top + ARROW;
        int trackBottom = bottom - ARROW;
        int trackH = trackBottom - trackTop;
        // The thumb is at least 10 pixels tall, sized by the visible share of the track.
        int thumbH = Math.max(10, trackH * visible / total);
        // The travel is at least 1 so the divisions below never divide by zero.
        int travel = Math.max(1, total - visible);
        // Clamping both before and after easing keeps an overshooting scroll value from drawing
        // the thumb past the track end.
        float eased = Math.min(ease(Math.min(scroll, travel)), travel);
        int thumbY = trackTop + Math.round((trackH - thumbH) * eased / travel);
        thumbTop = thumbY;
        thumbBottom = thumbY + thumbH;

        boolean held = dragging == this;
        boolean hover = over(mx, my, x, thumbTop, thumbH);

        int pad = 1;
        Batch.draw(g, () -> {
            g.m_280509_(x, trackTop, x + WIDTH, trackBottom, 0x55000000);
            g.m_280509_(x + pad, thumbY, x + WIDTH - pad, thumbY + thumbH,
                    held ? 0xFF6FD0DD : hover ? 0xFFFFFFFF : 0xFF24303F);
            g.m_280509_(x + pad, thumbY, x + WIDTH - pad, thumbY + 1, 0x44FFFFFF);

            arrow(g, x, top, true,  scroll > 0, over(mx, my, x, top, ARROW));
            arrow(g, x, bottom - ARROW, false, scroll < travel,
                    over(mx, my, x, bottom - ARROW, ARROW));
        });
    }

    private void remember(int total, int visible, int scroll) {
        net.minecraft.client.gui.screens.Screen now =
                Minecraft.m_91087_().f_91080_;
        long at = Util.m_137550_();

        // Calibrate from the last burst we sent, BEFORE this frame's position
        // overwrites it — only once it has actually arrived.
        if ((dragging == this || jumping == this) && sent > 0) {
            // The press that caused this burst is settled, so it is not calibrated twice.
            jumping = null;
            int moved = Math.abs(scroll - sentFrom);
            // Learns how many scroll units one wheel notch moves. For example, 4 notches that
            // moved 36 units give 9 per notch. The value is never below 1.
            // A burst that ended against either end was cut short, so it teaches nothing.
            if (moved > 0 && scroll > 0 && scroll < total - visible)
                perNotch = Math.max(1f, (float) moved / sent);
            sent = 0;
        }

        owner = now;
        drawnAt = at;
        this.total = total;
        this.visible = visible;
        this.drawnScroll = scroll;

        if (!DRAWN.contains(this)) DRAWN.add(this);
        // Drops bars from other screens and bars not drawn for over a second, so stale geometry
        // never catches a click.
        DRAWN.removeIf(b -> b.owner != now || at - b.drawnAt > 1000);
    }

    private static void arrow(GuiGraphics g, int x, int y, boolean up, boolean live, boolean hover) {
        g.m_280509_(x, y, x + ARROW, y + ARROW,
                hover && live ? 0xFF1B4B6E : 0xCC102C42);
        g.m_280509_(x, y, x + ARROW, y + 1, 0x33FFFFFF);
        int s = live ? (hover ? 0xFFFFFFFF : 0xFF6FD0DD) : 0xFF3A4C5C;
        for (int i = 0; i < 3; i++) {
            // Three rows of 1, 3, 5 pixels form an up triangle. The order is reversed for down.
            int w = up ? 1 + i * 2 : 5 - i * 2;
            int cx = x + ARROW / 2;
            int vy = y + 2 + i;
            g.m_280509_(cx - w / 2, vy, cx - w / 2 + w, vy + 1, s);
        }
    }

    private static boolean over(int mx, int my, int x, int y, int h) {
        return mx >= x && mx < x + WIDTH && my >= y && my < y + h;
    }

    /** The pointer in the GUI-scaled coordinates a click event hands back. */
    private static int pointerX() {
        Minecraft mc = Minecraft.m_91087_();
        // Raw window pixels are scaled into GUI coordinates by the ratio of scaled to real window
        // width.
        return (int) (mc.f_91067_.m_91589_()
                * mc.m_91268_().m_85445_() / mc.m_91268_().m_85443_());
    }

    private static int pointerY() {
        Minecraft mc = Minecraft.m_91087_();
        return (int) (mc.f_91067_.m_91594_()
                * mc.m_91268_().m_85446_() / mc.m_91268_().m_85444_());
    }

    /**
     * @return negative to scroll up, positive down, 0 when the point is not on
     *     an arrow or the track beside the thumb; a page is one viewport less
     *     a row of context.
     */
    public int clicked(double mouseX, double mouseY) {
        return clicked(mouseX, mouseY, 1);
    }

    /** As {@link #clicked(double, double)}, sized by {@code page}. */
    public int clicked(double mouseX, double mouseY, int page) {
        if (!live) return 0;
        if (mouseX < x || mouseX >= x + WIDTH) return 0;
        if (mouseY < top || mouseY >= bottom) return 0;

        // Arrows step once; the track is page-by-viewport.
        if (mouseY < top + ARROW) return -page;
        if (mouseY >= bottom - ARROW) return page;

        // A track click pages by the viewport less one page unit, but never by less than a single
        // page unit.
        int jump = Math.max(page, visible - page);
        if (mouseY < thumbTop) return -jump;
        if (mouseY >= thumbBottom) return jump;
        return 0;
    }

    public boolean live() {
        return live;
    }

    // ------------------------------------------------------------------
    // Dragging.
    // ------------------------------------------------------------------

    /** The bar being dragged, if any. A drag is one gesture — it must not fan
     * out to every drawn bar, or two sections drag together. */
    private static ScrollBar dragging;

    /** Caught relative to the thumb, so it does not jump to the cursor. */
    private static double grab;

    private static final List<ScrollBar> DRAWN = new ArrayList<>();

    /** The bar a press last sent notches to; how far they moved it is measured
     * on its next draw to learn how far one notch scrolls. */
    private static ScrollBar jumping;
    private static int sent, sentFrom;
    private static float perNotch = 1f;

    /**
     * True only on a live bar with the pointer inside the thumb as drawn last frame.
     */
    private boolean onThumb(double mouseX, double mouseY) {
        return live
                && mouseX >= x && mouseX < x + WIDTH
                && mouseY >= thumbTop && mouseY < thumbBottom;
    }

    @SubscribeEvent
    public static void onPress(ScreenEvent.MouseButtonPressed.Pre event) {
        if (event.getButton() != 0) return;
        for (ScrollBar bar : DRAWN) {
            // Only bars drawn on the screen receiving the press are considered.
            if (bar.owner != event.getScreen()) continue;

            if (bar.onThumb(event.getMouseX(), event.getMouseY())) {
                dragging = bar;
                // Stores the pointer offset within the thumb, so the drag keeps that offset
                // instead of snapping the thumb's top to the cursor.
                grab = event.getMouseY() - bar.thumbTop;
                sent = 0;
                // Cancelling keeps the screen from also handling this press.
                event.setCanceled(true);
                return;
            }

            int notches = bar.clicked(event.getMouseX(), event.getMouseY());
            if (notches == 0) continue;

            // The arrow is one notch and the track a page.
            int moved = Math.abs(notches) == 1 ? 1
                    : Math.max(1, Math.min(MAX_NOTCHES,
                    Math.round(Math.max(1, bar.visible - 1) / perNotch)));

            // Aimed at the section held, not wherever the mouse last was.
            double aimX = bar.x + WIDTH / 2.0;
            double aimY = (bar.top + bar.bottom) / 2.0;

            // Records the burst so the next draw can measure how far it actually moved.
            jumping = bar;
            sent = moved;
            sentFrom = bar.drawnScroll;

            for (int i = 0; i < moved; i++) {
                // The screen's wheel handler treats positive as up, so the direction is inverted
                // here.
                event.getScreen().m_6050_(aimX, aimY, notches < 0 ? 1 : -1);
            }
            Minecraft.m_91087_().m_91106_().m_120367_(
                    SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 0.6F));
            event.setCanceled(true);
            return;
        }
    }

    @SubscribeEvent
    public static void onDrag(ScreenEvent.MouseDragged.Pre event) {
        if (dragging == null) return;
        // The drag ends when its screen changed or the bar stopped being live.
        if (dragging.owner != event.getScreen() || !dragging.live) {
            dragging = null;
            return;
        }
        event.setCanceled(true);

        // Mid-flick the owned offset has not moved yet; reading it would make
        // every synthesized notch aim a fresh one.
        if (sent > 0) return;

        int trackTop = dragging.top + ARROW;
        int trackH = dragging.bottom - ARROW - trackTop;
        int thumbH = dragging.thumbBottom - dragging.thumbTop;
        int travel = Math.max(1, dragging.total - dragging.visible);

        float frac = Mth.m_14036_((float) ((event.getMouseY() - grab - trackTop)
                / Math.max(1, trackH - thumbH)), 0f, 1f);
        // Maps the thumb position to a scroll target. For example, a fraction of 0.5 over 200
        // units of travel gives 100.
        int targetBp = Math.round(frac * travel);
        int deltaBp = targetBp - dragging.drawnScroll;

        int notches = Math.min(MAX_NOTCHES,
                Math.round(Math.abs(deltaBp) / perNotch));
        if (notches == 0) return;

        // A positive wheel delta scrolls up, so moving down sends negative notches.
        double dir = deltaBp > 0 ? -1 : 1;
        double aimX = dragging.x + WIDTH / 2.0;
        double aimY = (dragging.top + dragging.bottom) / 2.0;

        net.minecraft.client.gui.screens.Screen owner = event.getScreen();
        for (int i = 0; i < notches; i++) {
            owner.m_6050_(aimX, aimY, dir);
        }
        // Blocks further drag bursts until the next draw calibrates this one.
        sent = notches;
        sentFrom = dragging.drawnScroll;
    }

    @SubscribeEvent
    public static void onRelease(ScreenEvent.MouseButtonReleased.Pre event) {
        if (dragging != null && event.getButton() == 0) {
            dragging = null;
            sent = 0;
        }
    }

    @SubscribeEvent
    public static void onClosing(ScreenEvent.Closing event) {
        dragging = null;
        sent = 0;
        // Bars of the closing screen are forgotten so they are not matched against a later screen.
        DRAWN.removeIf(b -> b.owner == event.getScreen());
    }
}
