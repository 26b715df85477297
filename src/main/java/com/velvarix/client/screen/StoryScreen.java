/*
 * Draws the captain's story screen with two tabs, one listing the chapters with a detail pane and
 * one showing a grid of isles with a checklist for the picked isle. Setup sizes the panel, fills
 * the chapter and isle picks when they are empty, and asks ClientStory for fresh data. rebuild()
 * makes the buttons from the current tab and picks, and every click on a row or card calls it
 * again. Each frame draws the shared header and footer and then one tab. Click handling repeats
 * the tab's row and card geometry, so drawing and hit-testing must change together. Player state
 * comes from ClientProgress each call, and per-isle state from ClientStory, which may still be
 * null.
 */
package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.ClientFishPass;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.ClientStory;
import com.velvarix.client.Tutorial;
import com.velvarix.client.WindowHints;
import com.velvarix.client.widget.Difficulty;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.IsleArt;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.OceanTheme;
import com.velvarix.client.widget.Surface;
import com.velvarix.data.VelvaRixData;
import com.velvarix.location.FishingLocation;
import com.velvarix.net.s2c.S2CFishPass;
import com.velvarix.net.s2c.S2CStory;
import com.velvarix.saga.Chapter;
import com.velvarix.saga.Threat;
import com.velvarix.sea.IsleMeta;
import com.velvarix.ship.CaptainPath;
import com.velvarix.ship.ShipUpgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The captain's story. The CHAPTERS tab lists every chapter with the picked
 * chapter's detail beside it; the HARBOURS tab shows the isle grid with the
 * picked isle's checklist on the right.
 */
@OnlyIn(Dist.CLIENT)
public class StoryScreen extends Screen implements WindowHints.Anchor {

    private final Screen parent;

    /** The panel rectangle, for window hints. */
    @Override
    public int[] hintPanel() {
        // Returns a new array on each call, so callers cannot change the screen's own panel fields
        // through it.
        return new int[] {px, py, pw, ph};
    }

    private static final int PANEL_W_MAX = 820;
    private static final int PAD = 12;
    private static final int HEAD_H = 50;
    private static final int FOOT_H = 28;
    /**
     * Width of the chapter list column, used both when drawing rows and when hit-testing clicks on
     * them.
     */
    private static final int LIST_W = 186;
    private static final int ROW_H = 21;
    /** Chapter rows fit the viewport; large screens keep the full size. */
    private int rowH() {
        // Splits the space between header and footer evenly among all chapters, then clamps the
        // result to 14..21. With ph 380 and twelve chapters, (380-50-28-16)/12 = 23 is capped at
        // 21. With ph 250, 156/12 = 13 is raised to 14, and the list may then run past the footer.
        return Math.max(14, Math.min(21, (ph - HEAD_H - FOOT_H - 16) / Chapter.values().length));
    }
    private static final int CARD_GAP = 5;
    private static final int DETAIL_W = 232;
    private static final int NAME_H = 26;

    private enum Tab { CHAPTERS, HARBOURS }
    /**
     * Static, so the last tab chosen is still selected when a new StoryScreen opens. The tab
     * button handlers in rebuild() write to it.
     */
    private static Tab tab = Tab.CHAPTERS;

    /**
     * Chapter shown in the right pane of the chapters tab. It starts as the player's current
     * chapter and changes when a row is clicked.
     */
    private Chapter picked;
    /**
     * Id of the isle whose checklist the harbours tab shows. It stays null when nextHarbour finds
     * no unfreed isle.
     */
    private ResourceLocation pickedIsle;
    /** Panel rectangle, computed in init. */
    private int px, py, pw, ph;

    public StoryScreen(Screen parent) {
        super(Component.m_237115_("story.velvarix.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // The panel height is capped at 380 and kept 36 pixels below the window height. The panel
        // is centred horizontally, and its top is chosen by Logo.fitTop.
        pw = OceanTheme.panelWidth(f_96543_, PANEL_W_MAX);
        ph = Math.min(f_96544_ - 36, 380);
        px = (f_96543_ - pw) / 2;
        py = Logo.fitTop(f_96544_, ph);
        // Picks are filled only when null, so a later setup pass keeps the chapter and isle the
        // player had chosen.
        if (picked == null) picked = ClientProgress.get().chapter();
        if (pickedIsle == null) {
            // The default isle is the first non-premium isle not yet freed. If every such isle is
            // freed, the pick stays null and the harbours detail asks the player to pick one.
            var next = nextHarbour(ClientProgress.get());
            if (next != null) pickedIsle = next.id();
        }
        // The render methods accept ClientStory.get() being null until the data is there. They
        // skip the anger chip and show a loading line in the isle checklist.
        ClientStory.ask();
        Tutorial.markStoryOpened();
        rebuild();
    }

    /**
     * Builds the button set from scratch for the current tab and picks. It must be called again
     * after any change to tab, picked or pickedIsle, or the buttons will show the old state.
     */
    private void rebuild() {
        m_169413_();
        // Two peer tabs.
        int tabW = 96;
        for (Tab value : Tab.values()) {
            // Tab buttons sit side by side, each 96 wide with a 4-pixel gap, just above the header
            // rule.
            int x = px + PAD + value.ordinal() * (tabW + 4);
            Button tab = new OceanButton(x, py + HEAD_H - 20, tabW, 16,
                    Component.m_237115_("story.velvarix.tab."
                            + value.name().toLowerCase(Locale.ROOT)),
                    b -> { StoryScreen.tab = value; rebuild(); }).noIcon();
            // The already-selected tab's button gets false in this flag and the other tab gets
            // true.
            tab.f_93623_ = StoryScreen.tab != value;
            m_142416_(tab);
        }

        // The harbours tab gets a set-course button under the checklist, which opens TravelScreen.
        // It appears only when the picked isle resolves to a known location.
        if (tab == Tab.HARBOURS) {
            FishingLocation isle = pickedIsle == null ? null
                    : VelvaRixData.location(pickedIsle).orElse(null);
            if (isle != null) {
                int dx = px + pw - PAD - DETAIL_W;
                Button course = m_142416_(new OceanButton(
                        dx, py + ph - FOOT_H - 22, DETAIL_W, 16,
                        Component.m_237115_("story.velvarix.set_course"),
                        b -> f_96541_.m_91152_(new TravelScreen())
                ).noIcon().tinted(0xFF6FD0DD));
                // The course button's flag follows reachable(...), so it is false for isles whose
                // hull requirement or pass is not met.
                course.f_93623_ = reachable(ClientProgress.get(), isle);
            }
        } else {
            // Shortcut to the harbours tab for chapters about freeing isles.
            if (picked != null && pointsToHarbour(picked)) {
                int dx = px + PAD + LIST_W + PAD;
                m_142416_(new OceanButton(
                        dx, py + ph - FOOT_H - 22, 150, 16,
                        Component.m_237115_("story.velvarix.to_harbours"),
                        b -> {
                            tab = Tab.HARBOURS;
                            // The jump prefers the chapter's own zone. Without one, it falls back
                            // to the next unfreed harbour, and if neither exists the isle pick is
                            // left as it was.
                            var target = picked.zone() != null
                                    ? VelvaRixData.location(picked.zone())
                                            .orElse(null)
                                    : nextHarbour(ClientProgress.get());
                            if (target != null) pickedIsle = target.id();
                            rebuild();
                        })
                        .noIcon().tinted(0xFF6FD0DD));
            }
        }

        // The done button sits at the right end of the footer. The footer text is drawn 72 pixels
        // short of the full width to leave room for it.
        m_142416_(new OceanButton(
                px + pw - PAD - 64, py + ph - FOOT_H + 6, 64, 16,
                Component.m_237115_("gui.done"),
                b -> m_7379_()).noIcon().subtle());
    }

    @Override
    public void m_7379_() {
        // Closing returns to the screen that opened this one instead of closing the GUI.
        f_96541_.m_91152_(parent);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        FCScreenStyle.panel(g, px, py, pw, ph);
        Logo.crown(g, px + pw / 2, py);
        PlayerProgress p = ClientProgress.get();
        Chapter now = p.chapter();

        Layout.drawLeft(g, f_96547_, f_96539_, px + PAD, py + 9, pw / 2, 0xFFE9F1F6);
        // The subtitle shows the current chapter as a 1-based position out of the total chapter
        // count, followed by its title.
        Layout.drawLeft(g, f_96547_, Component.m_237110_(
                "story.velvarix.subtitle", now.ordinal() + 1,
                Chapter.values().length,
                Component.m_237115_(now.titleKey())), px + PAD, py + 19,
                pw - PAD * 2 - 160, 0xFF6C7F91);

        // Anger chip, explained on hover.
        S2CStory story = ClientStory.get();
        if (story != null) {
            Component anger = Component.m_237110_(
                    "story.velvarix.anger", story.anger);
            // The chip is red while anger is above zero and cyan at zero. The returned width is
            // used for the hover box below.
            int w = Surface.chipRight(g, f_96547_, anger, px + pw - PAD, py + 8,
                    story.anger > 0 ? 0xFFF0737F : 0xFF6FD0DD);
            // The hover box spans from the chip's left edge to the panel's right padding, and 12
            // pixels down from the chip's top.
            if (mouseX >= px + pw - PAD - w && mouseX < px + pw - PAD
                    && mouseY >= py + 8 && mouseY < py + 20) {
                g.m_280666_(f_96547_, List.of(Component.m_237110_(
                        "story.velvarix.anger_tip",
                        Math.round(4.0f),
                        Math.round(25.0f))),
                        mouseX, mouseY);
            }
        }
        Surface.rule(g, px + PAD, py + HEAD_H, pw - PAD * 2);

        if (tab == Tab.CHAPTERS) {
            chapters(g, p, mouseX, mouseY);
        } else {
            harbours(g, p, story, mouseX, mouseY);
        }

        Surface.rule(g, px + PAD, py + ph - FOOT_H, pw - PAD * 2);
        // One orientation sentence per tab.
        Layout.drawLeft(g, f_96547_, Component.m_237115_(tab == Tab.CHAPTERS
                ? "story.velvarix.foot.chapters"
                : "story.velvarix.foot.harbours"),
                px + PAD, py + ph - FOOT_H + 10, pw - PAD * 2 - 72,
                0xFF6C7F91);

        // Widgets are drawn after the panel and the tab contents, so buttons appear on top of the
        // custom drawing.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        // Harbour tooltips render last so the widgets do not cover them.
        if (tab == Tab.HARBOURS && hoverTip != null) {
            g.m_280557_(f_96547_, hoverTip, mouseX, mouseY);
        }
        // hoverTip is set only during the harbours grid pass of this frame. Clearing it here stops
        // a tooltip from lingering once the mouse leaves a card or the tab changes.
        hoverTip = null;
    }

    // --- CHAPTERS tab --------------------------------------------------

    private void chapters(GuiGraphics g, PlayerProgress p, int mouseX, int mouseY) {
        Chapter now = p.chapter();
        int x = px + PAD;
        int y = py + HEAD_H + 8;
        for (Chapter chapter : Chapter.values()) {
            // Earlier chapters count as done. The current chapter counts as done only when it is
            // the last one and its goal is met, so the final chapter can show as complete.
            boolean done = chapter.ordinal() < now.ordinal()
                    || (chapter == now && chapter.isLast() && chapter.isMet(p));
            boolean current = chapter == now && !done;
            // The hover and click area is one row minus a 2-pixel gap, matching the card height
            // drawn below.
            boolean over = mouseX >= x && mouseX < x + LIST_W
                    && mouseY >= y && mouseY < y + rowH() - 2;
            int tint = done ? 0xFF74D69A : current ? 0xFF6FD0DD : 0xFF46586A;
            Surface.card(g, x, y, LIST_W, rowH() - 2, tint,
                    over ? 1f : 0f, chapter == picked);

            // Numbered chip.
            String number = Integer.toString(chapter.ordinal() + 1);
            g.m_280509_(x + 6, y + 3, x + 19, y + rowH() - 5, Ink.deep(tint));
            g.m_280137_(f_96547_, number, x + 13, y + (rowH() - 10) / 2,
                    Ink.solid(tint));

            // Chapters beyond the next stay hidden; the next one still
            // shows its name.
            boolean secret = chapter.ordinal() > now.ordinal();
            // The current chapter, earlier ones and the very next one show their titles. Those two
            // or more ahead show a hidden label.
            Component name = secret && chapter.ordinal() > now.ordinal() + 1
                    ? Component.m_237115_("story.velvarix.chapter_hidden")
                    : Component.m_237115_(chapter.titleKey());
            Layout.drawLeft(g, f_96547_, name, x + 25, y + (rowH() - 10) / 2,
                    LIST_W - 43, done || current ? 0xFFE9F1F6 : 0xFF6C7F91);

            if (done) g.m_280056_(f_96547_, "+", x + LIST_W - 13,
                    y + (rowH() - 10) / 2, 0xFF74D69A, false);
            else if (current) g.m_280056_(f_96547_, "•", x + LIST_W - 13,
                    y + (rowH() - 10) / 2, 0xFF6FD0DD, false);
            y += rowH();
        }

        // Right pane: state and task of the picked chapter.
        Chapter c = picked == null ? now : picked;
        int dx = x + LIST_W + PAD;
        int dw = pw - PAD * 2 - LIST_W - PAD;
        int dy = py + HEAD_H + 10;
        boolean done = c.ordinal() < now.ordinal();
        boolean current = c == now;
        boolean future = c.ordinal() > now.ordinal();

        Layout.drawLeft(g, f_96547_, Component.m_237110_(
                "chapter.velvarix.act", c.ordinal() + 1)
                .m_130940_(net.minecraft.ChatFormatting.GRAY),
                dx, dy, dw, 0xFF6C7F91);
        Component state = Component.m_237115_(done ? "story.velvarix.state.done"
                : current ? "story.velvarix.state.now" : "story.velvarix.state.ahead");
        Surface.chipRight(g, f_96547_, state, dx + dw, dy - 2,
                done ? 0xFF74D69A : current ? 0xFF6FD0DD : 0xFF6C7F91);
        dy += 12;

        // Chapters beyond the next are fully hidden - no title, no story,
        // no task.
        if (future && c.ordinal() > now.ordinal() + 1) {
            Layout.drawLeft(g, f_96547_, Component.m_237115_(
                    "story.velvarix.chapter_hidden"), dx, dy, dw, 0xFFE9F1F6);
            dy += 16;
            Layout.drawWrapped(g, f_96547_, Component.m_237115_(
                    "story.velvarix.chapter_hidden_tip"),
                    dx, dy, dw, 3, 0xFF6C7F91);
            return;
        }

        Layout.drawLeft(g, f_96547_, Component.m_237115_(c.titleKey()),
                dx, dy, dw, 0xFFFFE39B);
        dy += 16;

        // The next chapter shows a hint instead of its story.
        if (future) {
            Layout.drawWrapped(g, f_96547_, Component.m_237115_(
                    "story.velvarix.chapter_next_tip"),
                    dx, dy, dw, 2, 0xFF6C7F91);
            dy += 24;
        } else {
            // drawWrapped's result is added to dy, so the task section moves down with the story
            // text, which is limited to seven lines.
            dy += Layout.drawWrapped(g, f_96547_, Component.m_237115_(c.storyKey())
                    .m_130940_(net.minecraft.ChatFormatting.ITALIC), dx, dy, dw, 7, 0xFF9DB0C0) + 6;
        }
        Surface.section(g, f_96547_, Component.m_237115_("story.velvarix.task"), dx, dy, dw, 0xFF6FD0DD);
        dy += 12;
        dy += Layout.drawWrapped(g, f_96547_, Component.m_237115_(c.taskKey()),
                dx, dy, dw, 2, 0xFFE9F1F6) + 2;

        if (!future) {
            int target = c.target();
            // Progress is capped at the target, so an over-fulfilled goal shows target/target.
            // Done chapters show full progress without reading the player's counts.
            int have = done ? target : Math.min(target, c.progress(p));
            Surface.meter(g, dx, dy + 2, dw - 60, 5, done ? 1f : c.fraction(p),
                    done ? 0xFF74D69A : 0xFF6FD0DD);
            Layout.drawRight(g, f_96547_, Component.m_237113_(have + " / " + target),
                    dx + dw, dy, 56, done ? 0xFF74D69A : 0xFFE9F1F6);
            dy += 14;
        }
        // Reward line, muted once earned.
        if (c.reward() > 0) {
            net.minecraft.network.chat.Component reward =
                    net.minecraft.network.chat.Component.m_237110_(
                            "story.velvarix.reward",
                            com.velvarix.Units.grouped(c.reward()));
            Layout.drawLeft(g, f_96547_, reward, dx, dy, dw,
                    done ? 0xFF6C7F91 : 0xFFF5C542);
        }
    }

    // --- HARBOURS tab (the zone grid) ----------------------------------

    /** Isles in sorted order. */
    private List<FishingLocation> isles() {
        // Returns a new list on each call. grid() and the click handler call it again, so the isle
        // order must come out the same each time.
        return new java.util.ArrayList<>(VelvaRixData.sortedLocations());
    }

    /** The isle grid's shape: cols x rows and its card size. */
    private record Grid(int cols, int rows, int cardW, int cardH) {}

    /**
     * Picks the column count (three to six) that gives the largest art
     * area at 1.6:1, skipping counts where the widest name word would no
     * longer fit a card.
     */
    private Grid grid() {
        // Each column count from 3 to 6 is scored by the art area a card would have: the smaller
        // of width/1.6 and height minus 26 for the name rows. For example, with a 500 by 260 area
        // and 12 isles: 3 columns give cards 163 by 61 and a score of 35, and 4 columns give 121
        // by 83 and a score of 57. 5 columns give 96 by 83 and also score 57. 6 columns give 79 by
        // 127 and score 49.4, so 4 columns win because a later count needs a strictly larger
        // score.
        int n = isles().size();
        int gw = pw - PAD * 3 - DETAIL_W;
        int gh = gridBottom() - gridTop();
        // Card width needed for the widest name WORD to fit on one line.
        int word = 0;
        for (FishingLocation isle : isles()) {
            for (String part : Component.m_237115_(isle.nameKey())
                    .getString().split(" +")) {
                word = Math.max(word, f_96547_.m_92895_(part));
            }
        }
        Grid best = null;
        for (int cols = 3; cols <= 6; cols++) {
            // Rows are rounded up so every isle gets a cell. With zero isles, one row is still
            // used.
            int rows = Math.max(1, (n + cols - 1) / cols);
            int cw = (gw - CARD_GAP * (cols - 1)) / cols;
            // Three columns is never skipped. The first count always sets best, so grid() never
            // returns null.
            if (cols > 3 && cw - 8 < word) continue; // names would wrap
            int ch = (gh - CARD_GAP * (rows - 1)) / rows;
            float size = Math.min(cw / 1.6f, ch - 26);
            if (best == null || size > Math.min(best.cardW() / 1.6f,
                    best.cardH() - 26)) {
                best = new Grid(cols, rows, cw, ch);
            }
        }
        return best;
    }

    private int gridTop() {
        return py + HEAD_H + 8;
    }

    private int gridBottom() {
        return py + ph - FOOT_H - 6;
    }

    /**
     * Cards fill the grid row by row in the order from isles(). The checklist for the picked isle
     * is drawn after all cards.
     */
    private void harbours(GuiGraphics g, PlayerProgress p, S2CStory story, int mouseX, int mouseY) {
        List<FishingLocation> isles = isles();
        Grid grid = grid();
        int gx = px + PAD;
        var next = nextHarbour(p);

        for (int i = 0; i < isles.size(); i++) {
            FishingLocation isle = isles.get(i);
            int c = i % grid.cols(), r = i / grid.cols();
            int x = gx + c * (grid.cardW() + CARD_GAP);
            int y = gridTop() + r * (grid.cardH() + CARD_GAP);
            int cw = grid.cardW(), ch = grid.cardH();

            S2CStory.Isle state = stateOf(story, isle.id());
            // An isle counts as freed if either the player's own progress or the server's story
            // data says so.
            boolean freed = p.isLiberated(isle.id())
                    || (state != null && state.freed());
            boolean reach = reachable(p, isle);
            boolean over = mouseX >= x && mouseX < x + cw
                    && mouseY >= y && mouseY < y + ch;
            // Tint follows the harbour's standing, not hover.
            int tint = freed ? 0xFF74D69A : isle.premium() ? 0xFF9C7BEE
                    : isle == next ? 0xFF6FD0DD : reach ? 0xFFF2B457 : 0xFF46586A;

            // Cards that are neither reachable nor freed are drawn dimmed. The picked isle's card
            // is marked.
            FCScreenStyle.buttonRow(g, x, y, cw, ch, tint, over,
                    isle.id().equals(pickedIsle), !reach && !freed, false);
            // Premium cards get an aura, which is weaker while the isle is out of reach.
            if (isle.premium()) PassStyle.aura(g, x, y, cw, ch, reach ? 1f : 0.55f);

            // Names wrap to at most two lines; the second line carries
            // the rest of the name.
            Component name = Component.m_237115_(isle.nameKey());
            List<FormattedText> lines =
                    f_96547_.m_92865_().m_92414_(name, cw - 8, Style.f_131099_);
            // Names take one or two rows, and the art height shrinks by 10 pixels per row. With a
            // card height of 83 and two rows, the art is 83 - 6 - 20 - 2 = 55 pixels high.
            int nameRows = Math.max(1, Math.min(2, lines.size()));
            int imgH = ch - 6 - nameRows * 10 - 2;

            // Artwork backdrop; an empty well when no art is drawn.
            g.m_280509_(x + 4, y + 3, x + cw - 3, y + 3 + imgH, 0xFF0B2433);
            boolean drawn = IsleArt.iso(g, IsleMeta.zone(isle.id()),
                    x + 5, y + 4, cw - 9, imgH - 2,
                    !reach && !freed ? 0.75f : 0f);
            if (!drawn) {
                Surface.well(g, x + 4, y + 3, cw - 7, imgH);
            }
            int nameY = y + 3 + imgH + 2;
            int nameColour = isle.premium() ? 0xFFCFBBFF
                    : (reach || freed ? 0xFFE9F1F6 : 0xFF6C7F91);
            for (int k = 0; k < nameRows; k++) {
                // If the name splits into more than two lines, the second row joins the rest, so
                // "Old", "Salt", "Reef" is drawn as "Old" and then "Salt Reef". If splitting gives
                // no lines, the whole name is drawn on one row.
                String text = k == 1 && lines.size() > 2
                        ? lines.subList(1, lines.size()).stream()
                                .map(FormattedText::getString)
                                .collect(Collectors.joining(" "))
                        : lines.isEmpty() ? name.getString() : lines.get(k).getString();
                Layout.drawCentered(g, f_96547_, Component.m_237113_(text.trim()), x + cw / 2, nameY,
                        cw - 8, nameColour);
                nameY += 10;
            }

            // Standing dot in the card tint.
            g.m_280509_(x + 7, y + 6, x + 12, y + 11, 0xFF05080C);
            g.m_280509_(x + 8, y + 7, x + 11, y + 10, Ink.solid(tint));
            if (isle.premium()) {
                PassStyle.chipRight(g, f_96547_, x + cw - 6, y + 6);
            } else {
                // Non-premium cards show a 1-based position chip. Premium cards show the pass chip
                // in its place.
                Surface.chipRight(g, f_96547_,
                        Component.m_237113_("№" + (isle.order() + 1)),
                        x + cw - 6, y + 5, tint);
            }
            // Only the hovered card sets the tooltip. It is drawn in the main render after the
            // widgets.
            if (over) hoverTip = status(p, isle, freed, reach, next);
        }
        detail(g, p, story);
    }

    /** Why a harbour is out of reach, said plainly (hover text). */
    private Component status(PlayerProgress p, FishingLocation isle,
                             boolean freed, boolean reach,
                             FishingLocation next) {
        // Checks run in this order: freed, then out of reach, then next harbour, and otherwise the
        // tide text. An out-of-reach premium isle whose hull is already high enough must be
        // missing the pass, so it gets the pass text instead of the hull text. Both texts receive
        // the required hull tier.
        return freed
                ? Component.m_237115_("story.velvarix.isle.freed")
                : !reach
                        ? Component.m_237110_(isle.premium() && hullOk(p, isle)
                                ? "story.velvarix.isle.pass"
                                : "story.velvarix.isle.hull",
                                isle.requiredHull())
                        : isle == next
                                ? Component.m_237115_("story.velvarix.isle.next")
                                : Component.m_237115_("story.velvarix.isle.tide");
    }

    /** The picked isle's conquest checklist on the right. */
    private void detail(GuiGraphics g, PlayerProgress p, S2CStory story) {
        // The picked isle's id may not resolve to a location, and then the pane shows only the
        // prompt to pick an isle.
        FishingLocation isle = pickedIsle == null ? null
                : VelvaRixData.location(pickedIsle).orElse(null);
        int x = px + pw - PAD - DETAIL_W;
        int y = py + HEAD_H + 8;
        int w = DETAIL_W;

        // The picture is 132 pixels shorter than the grid area, clamped to 96..140. A grid area
        // 260 high gives 128.
        int picH = Math.min(140, Math.max(96, gridBottom() - gridTop() - 132));
        g.m_280509_(x, y, x + w, y + picH, 0xFF0B2433);
        g.m_280024_(x, y, x + w, y + picH / 2, 0x22FFFFFF, 0x00FFFFFF);
        Surface.keyline(g, x, y, w, picH, 0xFF24303F);
        if (isle == null) {
            Layout.drawWrapped(g, f_96547_, Component.m_237115_(
                    "story.velvarix.pick_isle"),
                    x + 6, y + picH / 2 - 10, w - 12, 3, 0xFF6C7F91);
            return;
        }
        boolean reach = reachable(p, isle);
        S2CStory.Isle state = stateOf(story, isle.id());
        // The art is dimmed when the isle is out of reach. The difficulty badge sits in the
        // picture's bottom-left corner.
        IsleArt.iso(g, IsleMeta.zone(isle.id()),
                x + 4, y + 4, w - 8, picH - 8,
                reach ? 0f : 0.6f);
        Difficulty.badge(g, f_96547_, x + 5, y + picH - 12 - 4,
                Difficulty.tier(isle));

        y += picH + 5;
        // Name + hull chip on one row when both fit; otherwise the chip
        // moves to its own row below the name.
        Component isleName = CaptainPath.numbered(isle);
        Component hullChip = Component.m_237110_(
                "story.velvarix.hull_chip", isle.requiredHull());
        int chipW = Layout.widthOf(f_96547_, hullChip, 120) + 10;
        // The hull chip is red when the player's hull tier is below the isle's requirement.
        int hullTint = hullOk(p, isle) ? 0xFF6FD0DD : 0xFFF0737F;
        // If the name leaves room for the chip plus a 6-pixel gap, both go on one row. Otherwise
        // the chip drops to its own row, which uses 26 pixels in place of 13.
        if (f_96547_.m_92852_(isleName) <= w - chipW - 6) {
            Layout.drawLeft(g, f_96547_, isleName, x, y, w - chipW - 6, 0xFFE9F1F6);
            Surface.chipRight(g, f_96547_, hullChip, x + w, y - 2, hullTint);
            y += 13;
        } else {
            Layout.drawLeft(g, f_96547_, isleName, x, y, w, 0xFFE9F1F6);
            y += 11;
            Surface.chip(g, f_96547_, hullChip, x, y, hullTint);
            y += 15;
        }

        boolean freed = p.isLiberated(isle.id())
                || (state != null && state.freed());
        // Without server state for this isle the checklist cannot be drawn, so only a loading line
        // appears under the name.
        if (state == null) {
            Layout.drawLeft(g, f_96547_, Component.m_237115_("story.velvarix.loading"),
                    x, y, w, 0xFF6C7F91);
            return;
        }
        // Conquest checklist; personal steps carry a tag.
        y = step(g, x, y, w, Component.m_237115_("story.velvarix.step.land"),
                state.landed(), null, true);
        // Isles with no records show "-" and never count this step as done.
        y = step(g, x, y, w, Component.m_237115_("story.velvarix.step.records"),
                state.findsTotal() > 0 && state.finds() >= state.findsTotal(),
                state.findsTotal() > 0 ? state.finds() + "/" + state.findsTotal() : "-", true);
        // A freed isle shows all camps cleared and the warden step as done, whatever counts the
        // server sent.
        y = step(g, x, y, w, Component.m_237115_("story.velvarix.step.camps"),
                freed || state.camps() >= state.campsTotal(),
                (freed ? state.campsTotal() : state.camps()) + "/" + state.campsTotal(), false);
        y = step(g, x, y, w, Component.m_237115_("story.velvarix.step.warden"),
                freed || state.warden(), null, false);
        y = step(g, x, y, w, Component.m_237115_("story.velvarix.step.rebuild"),
                state.works() >= state.worksTotal(),
                state.works() + "/" + state.worksTotal(), false);
        y += 2;
        // The bounty is shown muted once the isle is freed.
        Layout.drawLeft(g, f_96547_, Component.m_237110_("story.velvarix.bounty",
                com.velvarix.Units.grouped(
                        com.velvarix.saga.Threat.bounty(isle))),
                x, y, w, freed ? 0xFF6C7F91 : 0xFFF5C542);
        y += 11;
        Layout.drawWrapped(g, f_96547_, Component.m_237110_("gui.velvarix.gear_for",
                Component.m_237115_("gear.velvarix.tier."
                        + com.velvarix.saga.Threat.gear(isle))),
                x, y, w, 2, 0xFFF2B457);
    }

    /**
     * Tooltip for the hovered harbour card. It is written during the grid pass and cleared after
     * each frame.
     */
    private Component hoverTip;

    /**
     * Draws one checklist row and returns the y for the next, 11 pixels lower. The count is
     * right-aligned in up to 40 pixels, and its width plus a 4-pixel gap is taken from the label's
     * space.
     */
    private int step(GuiGraphics g, int x, int y, int w, Component label,
                     boolean done, String count, boolean personal) {
        g.m_280056_(f_96547_, done ? "+" : "-", x, y,
                done ? 0xFF74D69A : 0xFF6C7F91, false);
        int right = x + w;
        if (count != null) {
            right -= Layout.drawRight(g, f_96547_, Component.m_237113_(count),
                    right, y, 40, done ? 0xFF74D69A : 0xFFE9F1F6) + 4;
        }
        // Personal steps wear a small quiet tag.
        Component text = personal
                ? label.m_6881_().m_7220_(Component.m_237115_(
                        "story.velvarix.personal")
                        .m_130940_(net.minecraft.ChatFormatting.DARK_GRAY))
                : label;
        Layout.drawLeft(g, f_96547_, text, x + 10, y, right - x - 10,
                done ? 0xFF9DB0C0 : 0xFFE9F1F6);
        return y + 11;
    }

    // --- input ---------------------------------------------------------

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Chapter rows are hit-tested with the same origin, row step and 2-pixel gap as chapters()
        // uses to draw them. A click on a row picks it and rebuilds the buttons.
        if (tab == Tab.CHAPTERS) {
            int x = px + PAD;
            int y = py + HEAD_H + 8;
            for (Chapter chapter : Chapter.values()) {
                if (mouseX >= x && mouseX < x + LIST_W
                        && mouseY >= y && mouseY < y + rowH() - 2) {
                    picked = chapter;
                    rebuild();
                    return true;
                }
                y += rowH();
            }
        } else {
            // Card positions are recomputed with the same grid() and index-to-cell maths as
            // harbours(), so a click lands on the card drawn there.
            List<FishingLocation> isles = isles();
            Grid grid = grid();
            for (int i = 0; i < isles.size(); i++) {
                int x = px + PAD + (i % grid.cols()) * (grid.cardW() + CARD_GAP);
                int y = gridTop() + (i / grid.cols()) * (grid.cardH() + CARD_GAP);
                if (mouseX >= x && mouseX < x + grid.cardW()
                        && mouseY >= y && mouseY < y + grid.cardH()) {
                    pickedIsle = isles.get(i).id();
                    rebuild();
                    return true;
                }
            }
        }
        // Clicks that miss every row or card go to the default handling, which includes the
        // buttons.
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private static S2CStory.Isle stateOf(S2CStory story, ResourceLocation id) {
        // Searches the story's isle list in order and returns the first isle with a matching id.
        // Returns null when there is no story yet or the isle is not listed.
        if (story == null) return null;
        for (S2CStory.Isle isle : story.isles) {
            if (isle.id().equals(id)) return isle;
        }
        return null;
    }

    /** Your current hull meets the isle's requirement. */
    private static boolean hullOk(PlayerProgress p, FishingLocation isle) {
        return p.ship().tier(ShipUpgrade.HULL) >= isle.requiredHull();
    }

    /**
     * The hull must meet the isle's requirement; premium harbours also
     * need an active pass.
     */
    private static boolean reachable(PlayerProgress p, FishingLocation isle) {
        // The hull is checked first, so a premium isle with too low a hull is unreachable even
        // with an active pass. Missing pass data counts as no pass.
        if (!hullOk(p, isle)) return false;
        if (!isle.premium()) return true;
        S2CFishPass pass = ClientFishPass.get();
        return pass != null && pass.active();
    }

    /** First non-premium isle not yet set free, in sorted order. */
    public static FishingLocation nextHarbour(PlayerProgress p) {
        // Premium isles are skipped. Returns null once every non-premium isle is freed, and
        // callers must handle that.
        for (FishingLocation isle : VelvaRixData.sortedLocations()) {
            if (isle.premium()) continue;
            if (!p.isLiberated(isle.id())) return isle;
        }
        return null;
    }

    /** Chapters whose objective is freeing isles or a zone. */
    private static boolean pointsToHarbour(Chapter chapter) {
        // Either objective counts, and any other objective gets no harbours shortcut.
        return chapter.objective() == Chapter.Objective.ISLES_FREED
                || chapter.objective() == Chapter.Objective.ZONE_FREED;
    }
}
