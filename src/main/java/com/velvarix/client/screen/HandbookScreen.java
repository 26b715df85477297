package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.GuideTargets;
import com.velvarix.client.LoreCard;
import com.velvarix.client.Onboarding;
import com.velvarix.client.Tutorial;
import com.velvarix.client.widget.Checks;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.Marked;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.OceanTheme;
import com.velvarix.client.widget.ScrollBar;
import com.velvarix.client.widget.Surface;
import com.velvarix.data.VelvaRixData;
import com.velvarix.location.FishingLocation;
import com.velvarix.progression.Course;
import com.velvarix.saga.Vaults;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The in-game handbook: a contents list on the left and the chosen chapter on
 * the right - the guided course, the leads, the records, or a text chapter.
 */
@OnlyIn(Dist.CLIENT)
public class HandbookScreen extends Screen {
    private static final List<String> CHAPTERS = List.of(
            "handbook.velvarix.course",
            "handbook.velvarix.lead",
            "handbook.velvarix.records",
            "handbook.velvarix.path",
            "handbook.velvarix.sources",
            "handbook.velvarix.story",
            "handbook.velvarix.loop", "handbook.velvarix.casting", "handbook.velvarix.waiting",
            "handbook.velvarix.strike", "handbook.velvarix.fight", "handbook.velvarix.line",
            "handbook.velvarix.seasons", "handbook.velvarix.winter", "handbook.velvarix.rig",
            "handbook.velvarix.rods", "handbook.velvarix.trophies",
            "handbook.velvarix.coins", "handbook.velvarix.shop", "handbook.velvarix.ship",
            "handbook.velvarix.travel", "handbook.velvarix.altars",
            "handbook.velvarix.gear", "handbook.velvarix.realms", "handbook.velvarix.skills", "handbook.velvarix.tide",
            "handbook.velvarix.taking", "handbook.velvarix.expedition",
            "handbook.velvarix.diving", "handbook.velvarix.backpacks", "handbook.velvarix.people", "handbook.velvarix.salvage", "handbook.velvarix.repairs",
            "handbook.velvarix.raids",
            "handbook.velvarix.stands", "handbook.velvarix.traps", "handbook.velvarix.storage",
            "handbook.velvarix.island", "handbook.velvarix.building",
            "handbook.velvarix.boards", "handbook.velvarix.character",
            "handbook.velvarix.pets", "handbook.velvarix.company",
            "handbook.velvarix.rating", "handbook.velvarix.ranks", "handbook.velvarix.tablet",
            "handbook.velvarix.commands", "handbook.velvarix.keys");

    private static final int COURSE = 0;
    private static final int LEAD = 1;
    private static final int RECORDS = 2;
    /**
     * One-click lead buttons for the lead chapter, rebuilt whenever the chapter
     * changes or the page scrolls.
     */
    private final java.util.List<OceanButton> leadButtons = new java.util.ArrayList<>();
    private static final int ROW_H = 15;
    private final boolean firstRun;
    /**
     * The chapter left open, kept while the game runs so the book reopens where
     * the reader was.
     */
    private static int lastChapter;

    private int panelW() {
        // The panel is up to 560×300. It keeps 24 px side margins and 120 px vertically for the
        // logo and the bottom button.
        return Math.min(560, this.f_96543_ - 48);
    }

    private int panelH() {
        return Math.min(300, this.f_96544_ - 120);
    }

    /** Y of the row just under the panel, where the restart button sits. */
    private int chapterRowY() {
        // The restart button sits 6 px below the panel and, like the Done button, is placed once
        // in init. A resize runs init again.
        return this.panelY() + this.panelH() + 6;
    }

    private int panelX() {
        return (this.f_96543_ - this.panelW()) / 2;
    }

    private int panelY() {
        return FCScreenStyle.topFor(this.f_96544_, this.panelH() + 22, 38);
    }

    private static final int LINE_H = 11;

    /**
     * The contents column is as wide as its longest chapter title plus padding,
     * kept between 138 and half the panel.
     */
    private int listW() {
        int widest = 0;
        for (String key : CHAPTERS) {
            widest = Math.max(widest, this.f_96547_.m_92852_(Component.m_237115_(key + ".title")));
        }
        // If half the panel is narrower than 138, both bounds are 138 and the list stays 138 wide.
        return Mth.m_14045_(widest + 24, 138, Math.max(138, this.panelW() / 2));
    }

    private int listX() {
        return this.panelX() + 8;
    }

    private int listTop() {
        return this.panelY() + 26;
    }

    private int listRows() {
        // At least one row, so the list clamps and the row picking still work in a very short
        // window.
        return Math.max(1, (this.contentBottom() - this.listTop()) / ROW_H);
    }

    private int bodyX() {
        return this.panelX() + this.listW() + 14;
    }

    private int bodyW() {
        // The body keeps 28 px for the gutters beside the list and scrollbar.
        return this.panelW() - this.listW() - 28;
    }

    /** Bottom edge of the page area, shared by the list and the scroller. */
    private int contentBottom() {
        return this.panelY() + this.panelH() - 12;
    }

    private int scroll;

    /** The contents column's own scroll, so every chapter stays reachable. */
    private int listScroll;

    private final ScrollBar bar = new ScrollBar();
    private final ScrollBar listBar = new ScrollBar();

    /**
     * The page's eased scroll. Wheel ticks and scrollbar clicks set {@link #scroll}
     * instantly; this chases it so each step glides instead of jumping a line.
     */
    private float textShown;
    private long textFrame;

    public HandbookScreen(boolean firstRun) {
        super(Component.m_237115_("handbook.velvarix.title"));
        this.firstRun = firstRun;
        // A first visit opens on the course; otherwise the chapter last closed.
        this.chapter = firstRun ? COURSE : Mth.m_14045_(lastChapter, 0, CHAPTERS.size() - 1);
    }

    public HandbookScreen() {
        this(false);
    }

    private OceanButton restartCourse;

    @Override
    protected void m_7856_() {
        this.m_142416_(new OceanButton(this.f_96543_ / 2 - 60, this.f_96544_ - 30, 120, 20,
                Component.m_237115_(this.firstRun ? "handbook.velvarix.start" : "gui.done"),
                b -> this.m_7379_()));

        // Resets the whole course and closes the book.
        this.restartCourse = this.m_142416_(new OceanButton(this.f_96543_ / 2 - 74, this.chapterRowY(),
                148, 20, Component.m_237115_("handbook.velvarix.restart_course"), b -> {
            Onboarding.resetEverything();
            this.m_7379_();
        }).noIcon());

        this.showChapter(this.chapter);
    }

    /** How many lead cards fit on the page. */
    private int leadRows() {
        // Each lead card is 50 px: a 46 px card plus a 4 px gap, starting 42 px below the panel
        // top.
        return Math.max(1, (this.contentBottom() - (this.panelY() + 42)) / 50);
    }

    private void buildLead() {
        // Old buttons leave the screen's widget list before new ones are added. Otherwise, every
        // rebuild would stack clickable duplicates.
        for (OceanButton b : this.leadButtons) {
            this.m_169411_(b);
        }
        this.leadButtons.clear();
        if (this.chapter != LEAD) {
            return;
        }
        GuideTargets.Target[] all = GuideTargets.Target.values();
        int rows = this.leadRows();
        // Clamp here rather than only when drawing. The wheel and scrollbar raise scroll with no
        // upper bound, and the buttons must index inside the targets.
        this.scroll = Mth.m_14045_(this.scroll, 0, Math.max(0, all.length - rows));
        int bw = 74;
        // Buttons track the visible cards one to one. Any scroll on the lead page must call this
        // again, or the buttons would still fire the old targets.
        for (int i = 0; i < rows && i + this.scroll < all.length; i++) {
            final GuideTargets.Target t = all[i + this.scroll];
            int y = this.panelY() + 42 + i * 50;
            OceanButton b = new OceanButton(this.bodyX() + this.bodyW() - bw - 6, y + 12, bw, 18,
                    Component.m_237115_("handbook.velvarix.lead_button"), btn -> {
                // The book closes only when lead() reports success, so a failed lead leaves the
                // reader on the page.
                if (GuideTargets.lead(t)) {
                    this.m_7379_(); // close the book once the lead is set
                }
            }).noIcon().tinted(0xFF6FD0DD);
            this.leadButtons.add(b);
            this.m_142416_(b);
        }
    }

    private void drawLead(GuiGraphics g, int py, int ph) {
        this.heading(g, Component.m_237115_(CHAPTERS.get(LEAD) + ".title"), py);
        GuideTargets.Target[] all = GuideTargets.Target.values();
        int rows = this.leadRows();
        // Text width leaves room for the 74 px lead button and its margins on the right.
        int textW = this.bodyW() - 74 - 22;
        for (int i = 0; i < rows && i + this.scroll < all.length; i++) {
            GuideTargets.Target t = all[i + this.scroll];
            int y = py + 42 + i * 50;
            // One card per target: an accent stripe, the title and what to do.
            g.m_280509_(this.bodyX(), y, this.bodyX() + this.bodyW(), y + 46, Ink.alpha(0xFF1A2431, 0.55f));
            g.m_280509_(this.bodyX(), y, this.bodyX() + 2, y + 46, 0xFF6FD0DD);
            Layout.drawLeft(g, this.f_96547_,
                    Component.m_237115_("guide.velvarix.step." + t.id + ".title"),
                    this.bodyX() + 8, y + 4, textW, 0xFFFFE39B);
            Layout.drawWrapped(g, this.f_96547_,
                    Component.m_237115_("guide.velvarix.step." + t.id + ".text"),
                    this.bodyX() + 8, y + 14, textW, 3, 0xFF9DB0C0);
        }
        this.bar.draw(g, this.bodyX() + this.bodyW() + 4, py + 42,
                py + 42 + rows * 50, all.length, rows, this.scroll);
    }

    private void heading(GuiGraphics g, Component text, int py) {
        g.m_280614_(this.f_96547_, text, this.bodyX(), py + 22, 0xFF6FD0DD, false);
        Surface.rule(g, this.bodyX(), py + 33, this.bodyW());
    }

    /**
     * One laid-out line of a page. The gap is extra space above it; bullet is
     * 0 for plain text, 1 for a list item's dot, 2 for a paragraph's first line
     * and 3 for its continuation.
     */
    private record Line(FormattedCharSequence text, int indent, int gap, int bullet) {
    }

    // A short term, then " - ", then its description.
    private static final java.util.regex.Pattern LEAD_TERM =
            java.util.regex.Pattern.compile("^([^.!?\\n]{1,34}?) - (.+)$", java.util.regex.Pattern.DOTALL);

    private final java.util.List<Line> laidOut = new java.util.ArrayList<>();
    private String laidOutFor;
    private int laidOutWidth;

    /**
     * Lays out a chapter body: blank lines separate paragraphs, single line
     * breaks turn a paragraph into a list. Cached by text and width.
     */
    private java.util.List<Line> layout(String stem, int width) {
        String text = Component.m_237115_(stem + ".body").getString();
        // The cache is keyed on the translated text, not the stem. A language change or a
        // different chapter therefore relays the page out, while an unchanged page reuses the same
        // list every frame.
        if (text.equals(this.laidOutFor) && width == this.laidOutWidth) {
            return this.laidOut;
        }
        this.laidOutFor = text;
        this.laidOutWidth = width;
        this.laidOut.clear();
        // A blank line, even one holding only whitespace, separates paragraphs. Inside a
        // paragraph, single newlines make each line a list item.
        for (String block : text.split("\\n\\s*\\n")) {
            String b = block.trim();
            if (b.isEmpty()) continue;
            boolean list = b.contains("\n");
            String[] items = list ? b.split("\\n") : new String[]{b};
            for (int s = 0; s < items.length; s++) {
                String maybe = items[s].trim();
                if (maybe.isEmpty()) continue;
                // A block's first line gets 7 px above it unless it is the very first line of the
                // page. Later list items get 2 px and prose gets none.
                int gap = s == 0 && !this.laidOut.isEmpty() ? 7 : (list ? 2 : 0);
                // A short term before " - " gets its own colour, brighter for
                // short terms in a list.
                var topicMatch = LEAD_TERM.matcher(maybe);
                net.minecraft.network.chat.Component composed;
                if (topicMatch.matches()) {
                    String term = topicMatch.group(1).trim();
                    // Terms of 12 characters or fewer inside a list take the brighter colour.
                    // Longer terms and prose terms take the gold one.
                    int hot = list && term.length() <= 12 ? 0xFFE39B : 0xF2C75C;
                    composed = net.minecraft.network.chat.Component.m_237113_(term)
                            .m_130938_(st -> st.m_178520_(hot))
                            .m_7220_(net.minecraft.network.chat.Component.m_237113_(" \u00b7 ")
                                    .m_130938_(st -> st.m_178520_(0x9DB0C0)))
                            .m_7220_(Marked.of(
                                    topicMatch.group(2), 0xFFE9F1F6, 0xFF6FD0DD));
                } else {
                    composed = Marked.of(
                            maybe, 0xFFE9F1F6, 0xFF6FD0DD);
                }
                int indent = list ? 10 : 8;
                java.util.List<FormattedCharSequence> visual =
                        this.f_96547_.m_92923_(composed, width - indent);
                for (int v = 0; v < visual.size(); v++) {
                    // First row: a list dot (1) or a paragraph start (2);
                    // wrapped rows: plain in a list (0), a paragraph's
                    // continuation (3) otherwise.
                    int kind = v != 0 ? (list ? 0 : 3) : (list ? 1 : 2);
                    this.laidOut.add(new Line(visual.get(v), indent, v == 0 ? gap : 0, kind));
                }
            }
        }
        return this.laidOut;
    }

    private void drawChapter(GuiGraphics g, int py, int ph) {
        String stem = CHAPTERS.get(this.chapter);
        this.heading(g, Component.m_237115_(stem + ".title"), py);
        int top = py + 40;
        int bottom = py + ph - 18;

        java.util.List<Line> lines = this.layout(stem, this.bodyW() - 14);
        int gaps = 0;
        // The first line's gap is ignored here and in the draw loop, so the page never starts with
        // empty space. The two loops must agree or the scroll limit will be off.
        for (int i = 0; i < lines.size(); i++) {
            gaps += i == 0 ? 0 : lines.get(i).gap();
        }
        int total = lines.size() * LINE_H + gaps;
        int height = bottom - top;
        int maxScroll = Math.max(0, total - height);
        this.scroll = Mth.m_14045_(this.scroll, 0, maxScroll);

        // Ease toward the target, scaled by elapsed time so the glide keeps
        // the same speed at any framerate.
        long now = Util.m_137550_();
        // dt counts elapsed time in 60 fps frames, capped at 6. The cap keeps a long stall, such
        // as the first frame when textFrame is still 0, from jumping straight to the target. A
        // clock that goes backwards counts as zero time.
        float dt = Math.min(6f, Math.max(0L, now - this.textFrame) / 16.6f);
        this.textFrame = now;
        // Frame-rate-independent easing. Each 16.6 ms frame closes 38% of the remaining gap, since
        // 0.62 of it is left. Two frames' worth (dt = 2) leaves 0.62^2, about 0.38, so 62% is
        // covered either way.
        this.textShown += (this.scroll - this.textShown) * (1f - (float) Math.pow(0.62f, dt));
        // Snap once within 0.3 px, so the easing ends instead of creeping forever and the edge
        // fades below switch off exactly.
        if (Math.abs(this.scroll - this.textShown) < 0.3f) this.textShown = this.scroll;
        // Clamp after easing, because maxScroll can shrink (a wider window or a new chapter) while
        // textShown is still above it.
        this.textShown = Mth.m_14036_(this.textShown, 0, maxScroll);

        g.m_280588_(this.bodyX() - 2, top, this.bodyX() + this.bodyW() + 1, bottom);
        float y = top - this.textShown;
        for (int i = 0; i < lines.size(); i++) {
            Line ln = lines.get(i);
            if (i != 0) y += ln.gap();
            // Lines are drawn from one line above the top edge to just past the bottom. The
            // scissor trims the partial ones, so gliding text never pops in.
            if (y + LINE_H >= top - LINE_H && y <= bottom) {
                int py0 = Math.round(y);
                if (ln.bullet() == 1) {
                    // A dot marks each list item.
                    g.m_280509_(this.bodyX() + 3, py0 + 3, this.bodyX() + 6, py0 + 6, 0xFF6FD0DD);
                } else if (ln.bullet() >= 2) {
                    // A thin spine along prose paragraphs: stronger on the
                    // first line, fainter on its wrapped continuation.
                    g.m_280509_(this.bodyX(), py0 - 1, this.bodyX() + 2, py0 + LINE_H - 1,
                            Ink.alpha(0xFF6FD0DD, ln.bullet() == 2 ? 0.70f : 0.35f));
                }
                g.m_280649_(this.f_96547_, ln.text(), this.bodyX() + ln.indent(), py0, 0xFFE9F1F6, false);
            }
            y += LINE_H;
        }
        g.m_280618_();
        if (maxScroll > 0) {
            this.bar.draw(g, this.bodyX() + this.bodyW() - 7 + 2, top, bottom, total, height, this.scroll);
            // Fade the page's two edges so the reader knows there is more above
            // and below.
            if (this.textShown > 0.5f) {
                g.m_280024_(this.bodyX() - 2, top, this.bodyX() + this.bodyW() - 8, top + 8, 0xE00E141D, 0x000E141D);
            }
            if (this.textShown < maxScroll - 0.5f) {
                g.m_280024_(this.bodyX() - 2, bottom - 8, this.bodyX() + this.bodyW() - 8, bottom, 0x000E141D, 0xE00E141D);
                // A hint under the page that it continues.
                Component more = Component.m_237115_("handbook.velvarix.more");
                g.m_280614_(this.f_96547_, more,
                        this.bodyX() + this.bodyW() - this.f_96547_.m_92852_(more) - 10,
                        py + ph - 14, 0xFF9DB0C0, false);
            }
        }
    }

    // ----------------------------------------------------------------
    //  Course: the tutorial checklist
    // ----------------------------------------------------------------

    /**
     * One row of the course checklist: a chapter header or a step.
     *
     * @param detail the longer explanation for this step (nullable), shown as a
     *               tooltip while the row is hovered.
     */
    private record CourseRow(net.minecraft.network.chat.Component title, boolean header, boolean done,
                             boolean current, net.minecraft.network.chat.Component detail,
                             long coins, boolean rewarded) {
        CourseRow(net.minecraft.network.chat.Component title, boolean header, boolean done, boolean current) {
            this(title, header, done, current, null, 0L, false);
        }
    }

    /**
     * The whole course as flat rows: the intro stages first, then the tutorial
     * steps grouped under a header per course chapter.
     */
    private List<CourseRow> courseRows() {
        List<CourseRow> out = new ArrayList<>();
        List<Boolean> marks = Tutorial.checklist();
        Tutorial.Step[] all = Tutorial.Step.values();
        int ready = Onboarding.stageCount();

        // The intro stages, tracked by Onboarding.
        out.add(new CourseRow(Component.m_237115_("handbook.velvarix.course_intro"), true, false, false));
        for (int s = 0; s < ready; s++) {
            out.add(new CourseRow(
                    Component.m_237110_("handbook.velvarix.intro_step", s + 1,
                            Onboarding.stageTitle(s)),
                    false, Onboarding.stageDone(s),
                    Onboarding.stageCurrent(s)));
        }

        // The tutorial steps, one header per chapter that has any.
        Tutorial.Step current = Tutorial.current();
        for (Course.Chapter chapter
                : Course.Chapter.values()) {
            boolean titled = false;
            for (int i = 0; i < all.length; i++) {
                if (all[i].course.chapter != chapter) continue;
                if (!titled) {
                    out.add(new CourseRow(Component.m_237115_(chapter.key()), true, false, false));
                    titled = true;
                }
                boolean done = marks.get(i);
                out.add(new CourseRow(all[i].title(), false, done, all[i] == current,
                        all[i].detail(), all[i].course.coins, all[i].rewarded()));
            }
        }

        return out;
    }

    private void drawCourse(GuiGraphics g, int py, int ph) {
        this.heading(g, Component.m_237115_(CHAPTERS.get(COURSE) + ".title"), py);
        List<CourseRow> rows = this.courseRows();
        // Height of one checklist row.
        final int ROW_H = 15;
        int top = py + 40;
        // The footer takes the bottom 20 px. The rest holds at least one 15 px row, even in a tiny
        // window.
        int room = Math.max(1, (py + ph - 20 - top) / ROW_H);
        // Course scroll counts rows, not pixels, and stops once the last row is on screen.
        this.scroll = Mth.m_14045_(this.scroll, 0, Math.max(0, rows.size() - room));
        float ready = Ink.breathe(
                Ink.time() * 3f);
        // Width of the check box.
        final int CHECK = 11;
        int y = top;
        for (int i = 0; i < room && i + this.scroll < rows.size(); i++) {
            CourseRow row = rows.get(i + this.scroll);
            if (row.header()) {
                Surface.section(g, this.f_96547_,
                        row.title(), this.bodyX(), y + 4, this.bodyW(), 0xFFF2C75C);
                y += ROW_H;
                continue;
            }
            // The current step is highlighted; other rows alternate a faint band.
            if (row.current()) {
                g.m_280509_(this.bodyX(), y, this.bodyX() + this.bodyW(), y + ROW_H - 2,
                        Ink.alpha(0xFF6FD0DD, 0.12f));
                g.m_280509_(this.bodyX(), y, this.bodyX() + 2, y + ROW_H - 2, 0xFF6FD0DD);
            } else if ((i + this.scroll) % 2 == 0) {
                g.m_280509_(this.bodyX(), y, this.bodyX() + this.bodyW(), y + ROW_H - 2, 0x14FFFFFF);
            }
            int boxX = this.bodyX() + 6;
            int boxY = y + 1;
            if (row.done()) {
                Checks.box(g, boxX, boxY, true, 0xFF74D69A, false);
            } else if (row.current()) {
                Checks.pending(g, boxX, boxY, 0xFF6FD0DD, ready);
            } else {
                Checks.box(g, boxX, boxY, false, 0xFF6FD0DD, false);
            }
            // The right column: the step's coin reward and whether it was
            // paid, or else its done/current state.
            net.minecraft.network.chat.Component state;
            int stateColor;
            if (row.coins() > 0) {
                state = row.rewarded()
                        ? net.minecraft.network.chat.Component.m_237110_("handbook.velvarix.step_paid",
                                Units.grouped(row.coins()))
                        : net.minecraft.network.chat.Component.m_237110_("handbook.velvarix.step_reward",
                                Units.grouped(row.coins()));
                // Paid rewards are green. An unpaid reward is gold once the step is done or
                // current, and grey before that.
                stateColor = row.rewarded() ? 0xFF74D69A : row.done() || row.current() ? 0xFFF5C542 : 0xFF9DB0C0;
            } else {
                state = row.done() ? Component.m_237115_("handbook.velvarix.step_done")
                        : row.current() ? Component.m_237115_("handbook.velvarix.step_now") : Component.m_237119_();
                stateColor = row.done() ? 0xFF74D69A : 0xFF6FD0DD;
            }
            int stateW = Layout.drawRight(g, this.f_96547_, state,
                    this.bodyX() + this.bodyW() - 6, y + 3, this.bodyW() / 3, stateColor);
            // Hover is tested with last frame's mouse position. Only rows with a detail set the
            // tooltip, which is drawn after all widgets.
            if (row.detail() != null
                    && this.lastMouseX >= this.bodyX() && this.lastMouseX < this.bodyX() + this.bodyW()
                    && this.lastMouseY >= y && this.lastMouseY < y + ROW_H - 2) {
                this.hoveredDetail = row.detail();
            }
            // The title fills the space left between the box and the state.
            int titleW = this.bodyW() - CHECK - 26 - stateW;
            Layout.drawLeft(g, this.f_96547_, row.title(),
                    boxX + CHECK + 7, y + 3, titleW,
                    row.done() ? 0xFF9DB0C0 : row.current() ? 0xFFFFFFFF : 0xFF8FA6BC);
            y += ROW_H;
        }
        if (rows.size() > room) {
            this.bar.draw(g, this.bodyX() + this.bodyW() + 4, top, top + room * ROW_H,
                    rows.size(), room, this.scroll);
        }
        // Footer: progress through the course on the left, coins on the right.
        net.minecraft.network.chat.Component summary = Component.m_237110_("tutorial.velvarix.header",
                Math.min(Tutorial.completed() + 1, Tutorial.total()), Tutorial.total());
        Surface.rule(g, this.bodyX(), py + ph - 19, this.bodyW());
        // What the course has paid out so far.
        long[] paid = Tutorial.rewards();
        net.minecraft.network.chat.Component earned = Component.m_237110_("tutorial.velvarix.rewards_line",
                Units.grouped(paid[0]),
                Units.grouped(paid[1]));
        int earnedW = Layout.drawRight(g, this.f_96547_, earned,
                this.bodyX() + this.bodyW(), py + ph - 14, this.bodyW() / 2, 0xFFF5C542);
        Layout.drawLeft(g, this.f_96547_, Tutorial.running() ? summary
                        : Component.m_237115_("tutorial.velvarix.finished"),
                this.bodyX(), py + ph - 14, this.bodyW() - earnedW - 8, 0xFF6FD0DD);
    }

    private int chapter;

    /** The detail of a hovered course row (rendered as a tooltip). */
    private net.minecraft.network.chat.Component hoveredDetail;

    /** Where the cursor rested last frame, so a hovered course row can show
     *  its detail as a tooltip. */
    private int lastMouseX, lastMouseY;

    /**
     * The records page, rebuilt only when the width or the number of finds
     * changes.
     */
    private final java.util.List<Line> records = new java.util.ArrayList<>();
    private int recordsWidth = -1;
    private int recordsCount = -1;

    private java.util.List<Line> recordLines(int width) {
        PlayerProgress progress =
                ClientProgress.get();
        int count = progress == null ? 0 : progress.finds().size();
        // The records rebuild only when the width or the find count changes. A find swapped for
        // another with the same count would keep the old page.
        if (width == this.recordsWidth && count == this.recordsCount) {
            return this.records;
        }
        this.recordsWidth = width;
        this.recordsCount = count;
        this.records.clear();
        if (progress == null || count == 0) {
            for (var s : this.f_96547_.m_92923_(
                    Component.m_237115_("explore.velvarix.handbook_none")
                            .m_130938_(st -> st.m_178520_(0x9DB0C0)), width - 8)) {
                this.records.add(new Line(s, 8, 0, 0));
            }
            return this.records;
        }
        int relics = 0, logs = 0;
        // Each location contributes 3 relics to the total, matching the three "@" slots checked
        // per location below.
        int totalFinds = VelvaRixData.sortedLocations().size() * 3;
        for (String k : progress.finds()) {
            // Find keys: "log@n" is a logbook page, "reveal@n" is a reveal, and any other key with
            // "@" after its first character counts as a relic. Lore keys use "#" and are not
            // counted here.
            if (k.startsWith("log@")) logs++;
            else if (k.indexOf('@') > 0 && !k.startsWith("reveal@")) {
                relics++;
            }
        }
        // The page's head: the counts found so far.
        Component overview = Component.m_237110_("chronicle.velvarix.handbook_head",
                        relics, totalFinds, logs, 16)
                .m_130938_(st -> st.m_178520_(0xF2C75C));
        for (var s : this.f_96547_.m_92923_(overview, width - 4))
            this.records.add(new Line(s, 0, 0, 2));
        // How the records get filled.
        for (var s : this.f_96547_.m_92923_(
                Component.m_237115_("chronicle.velvarix.handbook_how")
                        .m_130938_(st -> st.m_178520_(0x9DB0C0)), width - 8))
            this.records.add(new Line(s, 4, 0, 0));
        // The four reveals, each once found.
        for (int k = 1; k <= 4; k++) {
            if (progress.hasFind("reveal@" + k)) {
                Component qTitle = Component.m_237115_("chronicle.velvarix.reveal." + k + ".title")
                        .m_130938_(st -> st.m_178520_(0xFFD36B));
                for (var s : this.f_96547_.m_92923_(qTitle, width - 10))
                    this.records.add(new Line(s, 6, 6, 1));
                Component qText = Component.m_237115_("chronicle.velvarix.reveal." + k + ".text")
                        .m_130938_(st -> st.m_178520_(0xE6DDC7).m_131155_(true));
                for (var s : this.f_96547_.m_92923_(qText, width - 10))
                    this.records.add(new Line(s, 6, 0, 0));
            }
        }
        // Logbook pages found.
        if (logs > 0) {
            Component head = Component.m_237115_("chronicle.velvarix.log_title")
                    .m_130938_(st -> st.m_178520_(0x7FD3E8));
            this.records.add(new Line(head.m_7532_(), 0, 10, 2));
            for (int k = 0; k < 16; k++) {
                if (progress.hasFind("log@" + k)) {
                    Component lt = Component.m_237115_("chronicle.velvarix.log." + k + ".title")
                            .m_130938_(st -> st.m_178520_(0xBFE8F2));
                    for (var s : this.f_96547_.m_92923_(lt, width - 10))
                        this.records.add(new Line(s, 10, 4, 1));
                    Component lb = Component.m_237115_("chronicle.velvarix.log." + k + ".text")
                            .m_130938_(st -> st.m_178520_(0xE9F1F6));
                    for (var s : this.f_96547_.m_92923_(lb, width - 10))
                        this.records.add(new Line(s, 10, 0, 0));
                }
            }
        }
        // One section per location with any lore or relic found.
        for (FishingLocation zone : VelvaRixData.sortedLocations()) {
            String st = zone.id().m_135815_();
            int loreN = 0;
            for (int k = 0; k < 4; k++)
                if (progress.hasFind(st + "#" + k)) loreN++;
            int hookedN = 0;
            for (int k = 0; k < 3; k++)
                if (progress.hasFind(st + "@" + k)) hookedN++;
            if (loreN == 0 && hookedN == 0) continue;
            // The location's name and how many of its lore cards are found.
            Component head = Component.m_237115_(zone.nameKey())
                    .m_130938_(s -> s.m_178520_(0xF2C75C))
                    .m_7220_(Component.m_237113_("  " + loreN + "/4")
                            .m_130938_(s -> s.m_178520_(0x9DB0C0)));
            this.records.add(new Line(head.m_7532_(), 0,
                    this.records.isEmpty() ? 0 : 10, 2));
            // Locations with a story get its title and hook first.
            boolean sequel = net.minecraft.client.resources.language.I18n
                    .m_118936_("story.velvarix." + st + ".title");
            if (sequel) {
                Component name = Component.m_237110_("story.velvarix.handbook_tale",
                                Component.m_237115_("story.velvarix." + st + ".title"))
                        .m_130938_(s -> s.m_178520_(0xD9B97A));
                for (var s : this.f_96547_.m_92923_(name, width - 10))
                    this.records.add(new Line(s, 4, 2, 0));
                Component hook = Component.m_237115_("story.velvarix." + st + ".hook")
                        .m_130938_(s -> s.m_178520_(0x9DB0C0).m_131155_(true));
                for (var s : this.f_96547_.m_92923_(hook, width - 10))
                    this.records.add(new Line(s, 4, 0, 0));
            }
            for (int k = 0; k < 4; k++) {
                if (progress.hasFind(st + "#" + k)) {
                    Component lt = Component.m_237115_(
                            LoreCard.titleKey(st, k))
                            .m_130938_(s -> s.m_178520_(0xF2DFA8));
                    for (var s : this.f_96547_.m_92923_(lt, width - 10))
                        this.records.add(new Line(s, 10, 4, 1));
                    Component lb = Component.m_237115_(
                            LoreCard.textKey(st, k))
                            .m_130938_(s -> s.m_178520_(0xE9F1F6));
                    for (var s : this.f_96547_.m_92923_(lb, width - 10))
                        this.records.add(new Line(s, 10, 0, 0));
                }
            }
            // The story's ending once its vault is found; otherwise, with all
            // lore found, a pointer to what comes next.
            if (sequel && progress.hasFind(Vaults.findKey(zone.id()))) {
                Component end = Component.m_237110_("story.velvarix.handbook_end",
                                Component.m_237115_("story.velvarix." + st + ".end.title"))
                        .m_130938_(s -> s.m_178520_(0xFFD36B));
                for (var s : this.f_96547_.m_92923_(end, width - 10))
                    this.records.add(new Line(s, 10, 4, 1));
                Component et = Component.m_237115_("story.velvarix." + st + ".end.text")
                        .m_130938_(s -> s.m_178520_(0xE6DDC7).m_131155_(true));
                for (var s : this.f_96547_.m_92923_(et, width - 10))
                    this.records.add(new Line(s, 10, 0, 0));
            } else if (sequel && loreN >= 4) {
                Component flight = Component.m_237115_("story.velvarix.handbook_next")
                        .m_130938_(s -> s.m_178520_(0x7FD3E8));
                for (var s : this.f_96547_.m_92923_(flight, width - 10))
                    this.records.add(new Line(s, 10, 4, 0));
            }
            // The relics found here.
            for (int k = 0; k < 3; k++) {
                if (progress.hasFind(st + "@" + k)) {
                    Component ft = Component.m_237113_("\u2022 ")
                            .m_7220_(Component.m_237115_("relic.velvarix."
                                    + st + "." + k + ".title"))
                            .m_130938_(s -> s.m_178520_(0xFFD36B));
                    for (var s : this.f_96547_.m_92923_(ft, width - 10))
                        this.records.add(new Line(s, 10, 4, 1));
                    Component fb = Component.m_237115_("relic.velvarix."
                            + st + "." + k + ".text")
                            .m_130938_(s -> s.m_178520_(0xE6DDC7).m_131155_(true));
                    for (var s : this.f_96547_.m_92923_(fb, width - 10))
                        this.records.add(new Line(s, 10, 0, 0));
                }
            }
        }
        return this.records;
    }

    /**
     * Uses the same scroller and line height as the text chapters, without
     * the eased scroll.
     */
    private void drawRecords(GuiGraphics g, int py, int ph) {
        this.heading(g, Component.m_237115_(CHAPTERS.get(RECORDS) + ".title"), py);
        int top = py + 40;
        int bottom = py + ph - 18;
        java.util.List<Line> records = this.recordLines(this.bodyW() - 14);
        int total = 0;
        for (int i = 0; i < records.size(); i++) {
            // Same height rule as the text chapters: every line is LINE_H, plus its gap except on
            // the first line.
            total += LINE_H + (i == 0 ? 0 : records.get(i).gap());
        }
        int height = bottom - top;
        int maxScroll = Math.max(0, total - height);
        this.scroll = Mth.m_14045_(this.scroll, 0, maxScroll);
        g.m_280588_(this.bodyX() - 2, top, this.bodyX() + this.bodyW() + 1, bottom);
        // Records scroll by whole pixels with no easing, so the line test needs no extra row above
        // the top.
        int y = top - this.scroll;
        for (int i = 0; i < records.size(); i++) {
            Line ln = records.get(i);
            if (i != 0) y += ln.gap();
            if (y + LINE_H >= top && y <= bottom) {
                if (ln.bullet() == 1) {
                    // A dot marks each entry title.
                    g.m_280509_(this.bodyX() + 3, y + 3, this.bodyX() + 6, y + 6, 0xFFC9A86A);
                }
                g.m_280649_(this.f_96547_, ln.text(), this.bodyX() + ln.indent(), y, 0xFFE9F1F6, false);
            }
            y += LINE_H;
        }
        g.m_280618_();
        if (maxScroll > 0) {
            this.bar.draw(g, this.bodyX() + this.bodyW() - 7 + 2, top, bottom, total, height, this.scroll);
        }
    }

    /** The contents list - scrolls when the chapters outgrow the window. */
    private void drawList(GuiGraphics g, int mouseX, int mouseY) {
        int lx = this.listX();
        int lt = this.listTop();
        int rows = this.listRows();
        // Re-clamped each frame, since a resized window changes how many rows fit.
        this.listScroll = Mth.m_14045_(this.listScroll, 0, Math.max(0, CHAPTERS.size() - rows));
        // Divider between the contents and the page.
        g.m_280509_(lx + this.listW() - 8, lt - 6, lx + this.listW() - 7, this.contentBottom(), 0xFF0A1017);
        for (int i = 0; i < rows && i + this.listScroll < CHAPTERS.size(); i++) {
            int idx = i + this.listScroll;
            int ry = lt + i * ROW_H;
            boolean sel = idx == this.chapter;
            boolean hover = mouseX >= lx - 4 && mouseX <= lx + this.listW() - 10
                    && mouseY >= ry && mouseY < ry + ROW_H;
            if (sel) {
                // Highlight the open chapter.
                g.m_280509_(lx - 4, ry - 1, lx + this.listW() - 10, ry + ROW_H - 2, 0x40FFE9B8);
                g.m_280509_(lx - 4, ry - 1, lx - 2, ry + ROW_H - 2, 0xFF6FD0DD);
            }
            Component label = Component.m_237115_(CHAPTERS.get(idx) + ".title");
            Layout.drawLeft(g, this.f_96547_, label, lx + 4, ry + 2, this.listW() - 20,
                    sel ? 0xFFE9F1F6 : hover ? 0xFFFFFFFF : 0xFF9DB0C0);
        }
        // The list scrollbar is drawn even when every chapter fits. ScrollBar receives the total,
        // the visible count and the offset as given.
        this.listBar.draw(g, lx + this.listW() - 12, lt, lt + rows * ROW_H, CHAPTERS.size(), rows, this.listScroll);
    }

    private void showChapter(int index) {
        // Clamping makes the arrow keys stop at the first and last chapter instead of wrapping.
        this.chapter = Mth.m_14045_(index, 0, CHAPTERS.size() - 1);
        lastChapter = this.chapter;
        // Every chapter change starts at the top. Course and leads count scroll in rows and text
        // in pixels, so carrying it over would be meaningless.
        this.scroll = 0;
        this.textShown = 0f;
        boolean isCourse = this.chapter == COURSE;
        // The restart button only shows on the course page.
        if (this.restartCourse != null) {
            // restartCourse is null before init, when the constructor's chapter is first shown.
            this.restartCourse.f_93624_ = isCourse;
        }
        int rows = this.listRows();
        // Keep the open chapter inside the visible part of the contents list, scrolling by the
        // least amount.
        if (this.chapter < this.listScroll) this.listScroll = this.chapter;
        if (this.chapter >= this.listScroll + rows) this.listScroll = this.chapter - rows + 1;
        this.listScroll = Mth.m_14045_(this.listScroll, 0, Math.max(0, CHAPTERS.size() - rows));
        // Always rebuilt, so leaving the lead chapter removes its buttons.
        this.buildLead();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so a button over the page wins over a scroll or a row pick.
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        // The contents scroller, then the page scroller, then a row pick.
        int lstep = this.listBar.clicked(mouseX, mouseY);
        if (lstep != 0) {
            this.listScroll = Mth.m_14045_(this.listScroll + lstep, 0, Math.max(0, CHAPTERS.size() - this.listRows()));
            return true;
        }
        // A page-bar click moves 33 px on text pages and one row on the course and leads, like the
        // wheel.
        int step = this.bar.clicked(mouseX, mouseY, this.isText() ? 33 : 1);
        if (step != 0) {
            // Only the lower bound is set here. Each chapter's draw clamps the upper one.
            this.scroll = Math.max(0, this.scroll + step);
            if (this.chapter == LEAD) this.buildLead();
            return true;
        }
        int lx = this.listX();
        // Clicks outside the contents column fall through. The page area has no clickable rows of
        // its own.
        if (mouseX < lx - 4 || mouseX > lx + this.listW() - 10
                || mouseY < this.listTop() || mouseY >= this.contentBottom()) {
            return false;
        }
        // Rows map from the list top using the same ROW_H the list is drawn with.
        int idx = (int) ((mouseY - this.listTop()) / ROW_H) + this.listScroll;
        if (idx >= 0 && idx < CHAPTERS.size()) {
            this.showChapter(idx);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The wheel picks a scroller by the cursor's horizontal position alone: anything left of
        // the divider scrolls the contents.
        if (mouseX < this.panelX() + this.listW()) {
            // The contents rail scrolls on its own, chapter by chapter.
            int rows = this.listRows();
            this.listScroll = Mth.m_14045_(this.listScroll - (int) Math.signum(delta), 0,
                    Math.max(0, CHAPTERS.size() - rows));
            return true;
        }
        // Text pages scroll 33 pixels per notch; the course and leads a row.
        int step = this.isText() ? 33 : 1;
        // Wheel up (positive delta) moves toward the start. Only the sign is used, so fast wheels
        // still move one step per event.
        this.scroll = Math.max(0, this.scroll - (int) Math.signum(delta) * step);
        if (this.chapter == LEAD) this.buildLead();
        return true;
    }

    private boolean isText() {
        return this.chapter != COURSE && this.chapter != LEAD;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Down/right open the next chapter, up/left the previous one.
        if (key == 264 || key == 262) {
            this.showChapter(this.chapter + 1);
            return true;
        }
        if (key == 265 || key == 263) {
            this.showChapter(this.chapter - 1);
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public void m_7379_() {
        // Remember the chapter for the next open during this run of the game.
        lastChapter = this.chapter;
        this.f_96541_.m_91152_(null);
    }

    /** Without a world loaded, the animated ocean runs behind the book. */
    @Override
    public void m_86600_() {
        // The ocean animates only with no world loaded, matching where it is drawn.
        if (this.f_96541_ != null && this.f_96541_.f_91073_ == null) {
            OceanBackground.tick();
        }
    }

    @Override
    public void m_280273_(GuiGraphics g) {
        // In a world, the normal screen background dims the game view instead.
        if (this.f_96541_ != null && this.f_96541_.f_91073_ == null) {
            OceanBackground.renderBehind(g, this.f_96543_, this.f_96544_);
        } else {
            super.m_280273_(g);
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        this.lastMouseX = mouseX;
        this.lastMouseY = mouseY;
        this.hoveredDetail = null;
        // The background is drawn here, under the panel. The tooltip is drawn last, above the
        // widgets.
        this.m_280273_(g);
        int px = this.panelX();
        int py = this.panelY();
        int pw = this.panelW();
        int ph = this.panelH();
        OceanTheme.panel(g, px, py, pw, ph);
        // The logo above the panel when there is room, otherwise the title sign.
        if (py >= 40) {
            Logo.draw(g, this.f_96543_ / 2, py - 38, 120, 1f);
        } else {
            OceanTheme.sign(g, this.f_96543_ / 2, py - 30, this.m_96636_());
        }
        // The contents column, then the open chapter's page.
        this.drawList(g, mouseX, mouseY);
        if (this.chapter == COURSE) {
            this.drawCourse(g, py, ph);
        } else if (this.chapter == LEAD) {
            this.drawLead(g, py, ph);
        } else if (this.chapter == RECORDS) {
            this.drawRecords(g, py, ph);
        } else {
            this.drawChapter(g, py, ph);
        }
        // Widgets are drawn after the pages so the lead buttons sit on top of their cards.
        super.m_88315_(g, mouseX, mouseY, partial);
        // A hovered course row's detail shows as a tooltip.
        if (this.hoveredDetail != null) {
            g.m_280245_(this.f_96547_,
                    this.f_96547_.m_92923_(this.hoveredDetail,
                            Math.min(260, this.f_96543_ / 2)),
                    mouseX, mouseY);
        }
    }

    @Override
    public boolean m_7043_() {
        // The game is not paused while the book is open.
        return false;
    }
}
