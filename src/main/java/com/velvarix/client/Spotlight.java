package com.velvarix.client;

import com.velvarix.client.screen.CharacterScreen;
import com.velvarix.client.screen.HarbourScreen;
import com.velvarix.client.screen.JournalScreen;
import com.velvarix.client.screen.ShipyardScreen;
import com.velvarix.client.screen.SkillsScreen;
import com.velvarix.client.screen.TabletScreen;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.KeyCap;
import com.velvarix.client.widget.Surface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Onboarding spotlight. Two modes:
//
//   * tasks — points at the widget for the current onboarding stage or
//     tutorial step. One stop at a time; nothing stored.
//   * tours — an optional walk through a screen's sections, never shown
//     while onboarding is active. Progress is remembered per tour in
//     velvarix-tours.txt.
//
// The marker is a pulsing outline around a real widget plus a caption
// card. Tasks never cancel the click.
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class Spotlight {

    private static final String FILE = "velvarix-tours.txt";
    private static final int CARD_W = 210;
    // Task-mode card width.
    private static final int TASK_W = 170;
    private static final int PAD = 7;
    private static final int GAP = 12;
    // Dim drawn around the spotlit widget during a tour.
    private static final int DIM = 0x73000000;

    /** One stop on a tour: which widget to ring, and what to say about it. */
    private record Stop(String widgetKey, String captionKey) {}

    /** An ordered route through one screen. */
    private record Tour(String id, Class<? extends Screen> screen, List<Stop> stops) {}

    /** The thing being pointed at this frame. */
    private record Active(Tour tour, Stop stop, AbstractWidget widget, int index, int count) {}

    private static final List<Tour> TOURS = List.of(
        tour("tablet", TabletScreen.class,
            "tablet.velvarix.tab.friends", "tablet.velvarix.tab.stats",
            "tablet.velvarix.tab.achievements", "tablet.velvarix.tab.boards",
            "tablet.velvarix.tab.boosts", "tablet.velvarix.tab.store", "tablet.velvarix.tab.home"),
        tour("journal", JournalScreen.class,
            "gui.velvarix.tab_bestiary", "gui.velvarix.tab_zones"),
        tour("skills", SkillsScreen.class,
            "skill.velvarix.tab_tree", "skill.velvarix.tab_scrolls"),
        tour("character", CharacterScreen.class,
            "character.velvarix.tab.wardrobe", "character.velvarix.tab.pets"),
        tour("shipyard", ShipyardScreen.class,
            "gui.velvarix.sell", "gui.velvarix.tab_goods", "gui.velvarix.tab_ship")
    );

    private static Tour tour(String id, Class<? extends Screen> screen, String... widgets) {
        List<Stop> stops = new ArrayList<>();
        for (int i = 0; i < widgets.length; i++) {
            // Caption keys come from the tour id and the stop's position, so "journal" gets
            // "guide.velvarix.tour.journal.0" and ".1". Reordering stops also reassigns captions.
            stops.add(new Stop(widgets[i], "guide.velvarix.tour." + id + "." + i));
        }
        // Stored progress is an index into this list, so inserting or removing a stop shifts saved
        // positions for players mid-tour.
        return new Tour(id, screen, List.copyOf(stops));
    }

    // Tour id -> index of the next stop to show. Absent means "from the top".
    private static final Map<String, Integer> PROGRESS = new LinkedHashMap<>();
    /**
     * Set on the first load and cleared only by reload(), so the file is read once per session
     * however often load() is called.
     */
    private static boolean loaded;

    /**
     * Whatever onRender last drew, or null. The click and key handlers act only on this, never on
     * a fresh resolve, so an advance cannot skip a stop the player never saw.
     */
    private static Active current;
    /**
     * Screen that current was resolved on. Input from any other screen is ignored, and onClosing
     * clears both only when this screen is the one closing.
     */
    private static Screen currentScreen;

    private Spotlight() {}

    // --- tasks: the current tutorial step points at a real widget ---

    private static Stop sellStop(Screen screen) {
        // Tasks on any other screen resolve to nothing, and resolve() then falls through to tours.
        if (!(screen instanceof ShipyardScreen)) return null;
        // The Sell card when it is shown, otherwise the tab that leads to it.
        return find(screen, "gui.velvarix.sell") != null
            ? new Stop("gui.velvarix.sell", "guide.velvarix.stop.sell")
            : new Stop("gui.velvarix.tab_ship", "guide.velvarix.stop.sell_tab");
    }

    private static Stop homeStop(Screen screen) {
        return screen instanceof HarbourScreen
            ? new Stop("harbour.velvarix.home", "guide.velvarix.stop.home") : null;
    }

    private static Stop taskStop(Screen screen) {
        // An onboarding stage takes precedence over the tutorial step.
        String stage = Onboarding.stageId();
        // While a stage is set, the tutorial step is never consulted, even if the stage names no
        // stop for this screen.
        if (stage != null) {
            return switch (stage) {
                case "sell" -> sellStop(screen);
                case "home" -> homeStop(screen);
                default -> null;
            };
        }
        Tutorial.Step step = Tutorial.current();
        if (step == null) return null;
        return switch (step) {
            case SELL -> sellStop(screen);
            case HOME -> homeStop(screen);
            case SAIL -> screen instanceof TabletScreen
                ? new Stop("tablet.velvarix.open_travel", "guide.velvarix.stop.sail") : null;
            default -> null;
        };
    }

    // --- resolving what (if anything) to point at on this screen ---

    private static Active resolve(Screen screen) {
        // Nothing is pointed at until the store has loaded.
        if (screen == null || !GuideStore.ready()) return null;
        if (Guide.hidden()) return null;
        // No marker on a first-time character screen.
        if (screen instanceof CharacterScreen cs && cs.isFirstTime()) return null;

        Stop task = taskStop(screen);
        if (task != null) {
            AbstractWidget widget = find(screen, task.widgetKey());
            // The task widget must be both active and visible. Otherwise the task is dropped and
            // tours get a chance, unless onboarding is still active.
            if (widget != null && widget.f_93623_ && widget.f_93624_) {
                // Index and count of 0 mark a task, since only tours draw progress dots.
                return new Active(null, task, widget, 0, 0);
            }
        }
        // Tours never show while onboarding is active.
        if (Onboarding.active()) return null;

        // Loaded lazily, so the first frame on a toured screen also reads the file.
        load();
        for (Tour tour : TOURS) {
            if (!tour.screen().isInstance(screen)) continue;
            // A saved index at or past the stop count skips the loop, so a finished tour shows
            // nothing.
            int start = PROGRESS.getOrDefault(tour.id(), 0);
            // Skip over stops whose widget is not present right now.
            int i = start;
            for (; i < tour.stops().size(); i++) {
                Stop stop = tour.stops().get(i);
                AbstractWidget widget = find(screen, stop.widgetKey());
                if (widget == null || !widget.f_93623_ || !widget.f_93624_) continue;
                // Stored progress moves forward past absent widgets so the dots and the next click
                // start from the stop actually shown. Those skipped stops are not revisited.
                if (i != start) setProgress(tour.id(), i); // quietly skip ahead
                return new Active(tour, stop, widget, i, tour.stops().size());
            }
            // Nothing left to show on this screen means the tour is over.
            if (i != start) setProgress(tour.id(), i);
        }
        return null;
    }

    /**
     * Matches the first direct child whose message is a translatable component with exactly this
     * key. Plain-text or literal labels never match, and nested children are not searched.
     */
    private static AbstractWidget find(Screen screen, String key) {
        for (GuiEventListener child : screen.m_6702_()) {
            if (child instanceof AbstractWidget widget
                    && widget.m_6035_().m_214077_() instanceof TranslatableContents tc
                    && tc.m_237508_().equals(key)) {
                return widget;
            }
        }
        return null;
    }

    // --- queries & control ---

    /** True once a tour has been walked to its end. Unknown ids are "done". */
    public static boolean tourDone(String id) {
        load();
        for (Tour tour : TOURS) {
            if (tour.id().equals(id)) {
                // Done means progress has reached or passed the stop count. Esc writes exactly the
                // count.
                return PROGRESS.getOrDefault(id, 0) >= tour.stops().size();
            }
        }
        return true;
    }

    /** Replays a tour from its first stop. */
    public static void restartTour(String id) {
        // Does nothing until the store is ready, because setProgress returns early.
        setProgress(id, 0);
    }

    // --- rendering & input ---

    /** Re-captured every frame and consumed by the click below, because
     *  clicking {@link #current} advances a tour — so it must be exactly
     *  what was drawn, not a re-resolution after the advance. */
    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        Screen screen = event.getScreen();
        // While a window hint card is pending, no marker is drawn.
        if (WindowHints.cardPending(screen)) {
            // Cleared so a click or Esc while the hint card is up cannot advance a tour that is
            // not drawn.
            current = null;
            currentScreen = screen;
            return;
        }
        Active active = resolve(screen);
        current = active;
        currentScreen = screen;
        if (active == null) return;

        GuiGraphics g = event.getGuiGraphics();
        g.m_280168_().m_85836_();
        // Drawn at z 500 so the marker sits above the screen's widgets.
        g.m_280168_().m_252880_(0.0F, 0.0F, 500.0F);
        Font font = Minecraft.m_91087_().f_91062_;

        if (active.tour() == null) {
            drawTask(g, font, screen.f_96543_, screen.f_96544_, active);
        } else {
            drawTour(g, font, screen.f_96543_, screen.f_96544_, active);
        }
        g.m_280168_().m_85849_();
    }

    // HIGH priority so the click is seen before the screen handles it.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPress(ScreenEvent.MouseButtonPressed.Pre event) {
        Active active = current;
        // Task markers never intercept input. Only tour stops react to clicks.
        if (active == null || active.tour() == null || currentScreen != event.getScreen()) return;
        // The widget must still belong to the screen. A stale widget after the screen has rebuilt
        // its children does not advance the tour.
        if (!event.getScreen().m_6702_().contains(active.widget())) return;

        // Advance to the next stop.
        setProgress(active.tour().id(), active.index() + 1);
        // A click outside the spotlit widget is swallowed; a click on it
        // goes through to the widget.
        if (!active.widget().m_5953_(event.getMouseX(), event.getMouseY())) {
            event.setCanceled(true);
        }
        current = null; // the next stop draws on the next frame
    }

    // Esc skips the rest of the tour. The screen itself never sees the
    // press, so nothing behind it closes on the same keystroke.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onKey(ScreenEvent.KeyPressed.Pre event) {
        Active active = current;
        if (active == null || active.tour() == null || currentScreen != event.getScreen()) return;
        // Other keys pass through to the screen untouched.
        if (event.getKeyCode() != 256) return; // GLFW escape
        setProgress(active.tour().id(), active.tour().stops().size()); // past the last stop = finished
        current = null;
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onClosing(ScreenEvent.Closing event) {
        if (currentScreen == event.getScreen()) {
            current = null;
            currentScreen = null;
        }
    }

    // --- the marker itself: a breathing outline ---

    /** Pulsing ring with corner brackets around the spotlit area. */
    private static void outline(GuiGraphics g, int l, int t, int r, int b, int color) {
        // Pulse is taken as lying between 0 and 1, so glow alpha runs 0.18 to 0.40 and line alpha
        // 0.55 to 1.0.
        float pulse = Ink.breathe(Ink.time() * 2.4F);

        // The glow: soft, one pixel outside the line.
        int glow = Ink.alpha(color, 0.18F + 0.22F * pulse);
        g.m_280509_(l - 1, t - 1, r + 1, t,     glow);
        g.m_280509_(l - 1, b,     r + 1, b + 1, glow);
        g.m_280509_(l - 1, t, l,     b, glow);
        g.m_280509_(r,     t, r + 1, b, glow);

        // The line itself, one pixel wide.
        int line = Ink.alpha(color, 0.55F + 0.45F * pulse);
        g.m_280509_(l, t, r, t + 1, line);
        g.m_280509_(l, b - 1, r, b, line);
        g.m_280509_(l, t + 1, l + 1, b - 1, line);
        g.m_280509_(r - 1, t + 1, r, b - 1, line);

        // Corner brackets drift outward with the pulse.
        int n = 1 + Math.round(pulse * 2.0F);
        brackets(g, l - n, t - n, r + n, b + n, color);
    }

    /** A hairline card with an accent bar on the left. */
    private static void card(GuiGraphics g, int x, int y, int w, int h, int accent) {
        g.m_280509_(x, y, x + w, y + h, Ink.alpha(0xFF0E141D, 0.96F));
        Surface.keyline(g, x, y, w, h, 0xFF24303F);
        g.m_280509_(x + 1, y + 1, x + 3, y + h - 1, accent);
    }

    // --- task marker: "there" — ring, caption, ink connector ---

    private static void drawTask(GuiGraphics g, Font font, int width, int height, Active active) {
        AbstractWidget w = active.widget();
        int l = w.m_252754_() - 2;
        int t = w.m_252907_() - 2;
        int r = w.m_252754_() + w.m_5711_() + 2;
        int b = w.m_252907_() + w.m_93694_() + 2;
        outline(g, l, t, r, b, 0xFFF2C75C);

        // Caption text wrapped to the card's inner width.
        List<FormattedCharSequence> lines =
            font.m_92923_(Component.m_237115_(active.stop().captionKey()), TASK_W - PAD * 2);
        // Ten pixels per line, less the trailing gap. For two lines this gives 7*2 + 20 - 1 = 33.
        int h = PAD * 2 + lines.size() * 10 - 1;

        // The card sits above or below the widget, whichever has room.
        int cx = (l + r) / 2;
        // The card is clamped 4 pixels from both edges. If the screen is narrower than the card,
        // it pins to x 4.
        int x = Mth.m_14045_(cx - TASK_W / 2, 4, Math.max(4, width - TASK_W - 4));
        // Below is preferred whenever it fits. If neither side fits, it still goes below when
        // above would cross the top margin.
        boolean below = b + GAP + h <= height - 4 || t - GAP - h < 4;
        int bob = Math.round(Ink.breathe(Ink.time() * 4.0F) * 2.0F);
        int y = below ? b + GAP : t - GAP - h;

        // A bobbing arrow ties the caption to the widget it names.
        int ay = below ? b + GAP - 9 + bob : t - GAP + 9 - bob;
        arrow(g, cx, ay, below, 0xFFF2C75C);
        card(g, x, y, TASK_W, h, 0xFFF2C75C);
        int ty = y + PAD;
        for (FormattedCharSequence line : lines) {
            g.m_280649_(font, line, x + PAD + 1, ty, 0xFFE9F1F6, false);
            ty += 10;
        }
    }

    // --- tour marker: frame the whole screen, mark the section, say it ---

    private static void drawTour(GuiGraphics g, Font font, int width, int height, Active active) {
        AbstractWidget w = active.widget();
        int l = w.m_252754_() - 3;
        int t = w.m_252907_() - 3;
        int r = w.m_252754_() + w.m_5711_() + 3;
        int b = w.m_252907_() + w.m_93694_() + 3;

        // One dim over everything that is NOT the marked section —
        // four quads, so the marked section stays at full brightness.
        g.m_280509_(0, 0, width, t, DIM);
        g.m_280509_(0, b, width, height, DIM);
        g.m_280509_(0, t, l, b, DIM);
        g.m_280509_(r, t, width, b, DIM);

        outline(g, l, t, r, b, 0xFF6FD0DD);

        int cardW = CARD_W;
        List<FormattedCharSequence> lines =
            font.m_92923_(Component.m_237115_(active.stop().captionKey()), cardW - PAD * 2);

        // Key hint row at the card's foot, written out as parts.
        List<KeyCap.Part> foot = List.of(
            KeyCap.Part.cap(Component.m_237115_("guide.velvarix.key.lmb")),
            KeyCap.Part.text("guide.velvarix.tour_next"),
            KeyCap.Part.cap(Component.m_237113_("Esc")),
            KeyCap.Part.text("guide.velvarix.tour_skip"));

        // Padding, a 12-pixel dot row, caption lines, a 5-pixel gap, a 12-pixel key row and 7
        // pixels at the foot. One line comes to 7+12+10+5+12+7 = 53.
        int h = PAD + 12 + lines.size() * 10 + 5 + 12 + 7;

        int cx = (l + r) / 2;
        int x = Mth.m_14045_(cx - cardW / 2, 6, Math.max(6, width - cardW - 6));
        boolean below = b + GAP + h <= height - 4 || t - GAP - h < 4;
        int bob = Math.round(Ink.breathe(Ink.time() * 4.0F) * 2.0F);
        int y = below ? b + GAP : t - GAP - h;

        int ay = below ? b + GAP - 10 + bob : t - GAP + 10 - bob;
        arrow(g, cx, ay, below, 0xFF6FD0DD);
        card(g, x, y, cardW, h, 0xFF6FD0DD);

        // Progress as dots: done, current (wide), still to come.
        int dy = y + PAD;
        int dx = x + PAD + 1;
        for (int i = 0; i < active.count(); i++) {
            int color = i < active.index() ? Ink.alpha(0xFF6FD0DD, 0.55F)
                : (i == active.index() ? 0xFFA8ECF3 : 0xFF24303F);
            int dw = i == active.index() ? 10 : 4;
            g.m_280509_(dx, dy + 1, dx + dw, dy + 4, color);
            dx += dw + 3;
        }

        int ty = y + PAD + 12;
        for (FormattedCharSequence line : lines) {
            g.m_280649_(font, line, x + PAD + 1, ty, 0xFFE9F1F6, false);
            ty += 10;
        }

        int fy = ty + 4;
        KeyCap.row(g, font, x + PAD + 1, fy, foot, 0xFF6C7F91, 0xFF6FD0DD);
    }

    /** The connector: a small arrow from the caption towards the widget. */
    private static void arrow(GuiGraphics g, int x, int tipY, boolean pointsUp, int color) {
        for (int i = 0; i < 5; i++) {
            int y = pointsUp ? tipY + i : tipY - i;
            // A dark triangle one pixel wider than the coloured one, so the arrow keeps an outline
            // on any background.
            g.m_280509_(x - i - 1, y, x + i + 2, y + 1, 0xFF04070A); // knock-out
        }
        for (int i = 0; i < 4; i++) {
            int y = pointsUp ? tipY + i + 1 : tipY - i - 1;
            g.m_280509_(x - i, y, x + i + 1, y + 1, color);
        }
    }

    /** Corner brackets around the given box. */
    private static void brackets(GuiGraphics g, int l, int t, int r, int b, int color) {
        int n = 5;
        // Top-left
        g.m_280509_(l, t, l + n, t + 1, color);
        g.m_280509_(l, t, l + 1, t + n, color);
        // Top-right
        g.m_280509_(r - n, t, r, t + 1, color);
        g.m_280509_(r - 1, t, r, t + n, color);
        // Bottom-left
        g.m_280509_(l, b - 1, l + n, b, color);
        g.m_280509_(l, b - n, l + 1, b, color);
        // Bottom-right
        g.m_280509_(r - n, b - 1, r, b, color);
        g.m_280509_(r - 1, b - n, r, b, color);
    }

    // --- progress persistence ---
    //
    // PROGRESS holds "what has been toured"; changes are written through
    // to the file.

    public static void reset() {
        load();
        PROGRESS.clear();
        save();
    }

    private static void setProgress(String tour, int index) {
        // Nothing is recorded before the store is ready.
        if (!GuideStore.ready()) return;
        load();
        // Writes to disk only when the value changes. The first write of an index equal to the
        // saved one is still skipped.
        Integer before = PROGRESS.put(tour, index);
        if (before == null || before != index) save();
    }

    public static void reload() {
        loaded = false;
        PROGRESS.clear();
        load();
    }

    /**
     * Lines without '=' or with an empty key are skipped, and so are unparsable numbers. A
     * repeated key keeps its last value.
     */
    private static void load() {
        if (loaded) return;
        loaded = true;
        for (String line : GuideStore.lines(FILE)) {
            int eq = line.indexOf('=');
            if (eq <= 0) continue;
            try {
                PROGRESS.put(line.substring(0, eq).trim(), Integer.parseInt(line.substring(eq + 1).trim()));
            } catch (NumberFormatException ignored) {}
        }
    }

    private static void save() {
        StringBuilder out = new StringBuilder();
        // The map keeps insertion order, so the file preserves the order tours were first
        // recorded.
        PROGRESS.forEach((tour, index) -> out.append(tour).append('=').append(index).append('\n'));
        GuideStore.write(FILE, out.toString());
    }
}
