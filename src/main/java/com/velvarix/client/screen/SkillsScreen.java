/*
 * Shows a skills screen with two tabs: a node ladder per branch with a detail strip, and a talent
 * list with roll buttons, each beside a column of stat totals. m_7856_ computes the layout and
 * rebuild() re-creates the standard buttons. Each frame m_88315_ reads the current SkillState,
 * paints the active tab and the stats column, and records clickable areas as Hit entries, which
 * m_6375_ tests after the standard widgets. Learning, resetting, rolling and equipping all go out
 * through ClientSkills.send, and the screen only shows their outcome on later frames. The tab and
 * the selected node are static, so they carry over when the screen is opened again.
 */
package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.client.ClientSkills;
import com.velvarix.client.Prices;
import com.velvarix.client.WindowHints;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.ScrollBar;
import com.velvarix.fish.Rarity;
import com.velvarix.skills.SkillNode;
import com.velvarix.skills.SkillStat;
import com.velvarix.skills.SkillState;
import com.velvarix.skills.Skills;
import com.velvarix.skills.Talent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The skill tree and talent scrolls, with a stats column on the right.
 */
@OnlyIn(Dist.CLIENT)
public class SkillsScreen extends Screen implements WindowHints.Anchor {
    /**
     * Returns the panel bounds as x, y, width, height in a new array on each call; the values are
     * only meaningful after m_7856_ has run.
     */
    @Override public int[] hintPanel() {
        return new int[]{panelX, panelY, panelW, panelH};
    }

    private static final int PAD = 10;
    private static final int TILE = 22;
    /**
     * Height of the strip under the tree that describes the hovered or selected node.
     */
    private static final int DETAIL_H = 48;
    private static final int TALENT_H = 34;
    private static final int GAP = 4;
    private static final int HEAD_H = 18;
    /**
     * Height of one stats row; the reset button on the tree tab uses this height plus one.
     */
    private static final int STAT_ROW = 17;
    /**
     * Height of one results cell; scrolls() also uses it to place the pity line below the 20-pixel
     * roll buttons, leaving a 6-pixel gap.
     */
    private static final int RESULT_ROW = 26;

    private enum Tab {TREE, SCROLLS}

    /**
     * Static, so the chosen tab survives closing and reopening the screen; switching tabs also
     * resets scroll and rebuilds the buttons.
     */
    private static Tab tab = Tab.TREE;
    /**
     * Static like tab; tree() shows it in the detail strip whenever no node is hovered.
     */
    private static SkillNode selected = SkillNode.QUICK_BITE;

    private final Screen parent;

    /**
     * These bounds are set in m_7856_ and read by nearly every draw method, so nothing may draw
     * before it has run.
     */
    private int panelX, panelY, panelW, panelH;
    private int bodyTop, bodyBottom;
    private int leftX, leftW;
    private int statsX, statsW;
    /**
     * Pixel offset of the scrolls list. The wheel handler only keeps it at zero or above; list()
     * clamps the upper bound against the content height each frame.
     */
    private int scroll;
    private final ScrollBar bar = new ScrollBar();

    /**
     * rolledAt() value at the moment the results overlay was last dismissed; the overlay only
     * shows rolls stamped after it.
     */
    private long resultsClosedAt;

    /** Per-node level at last frame, so a level-up can burst. */
    private final Map<SkillNode, Integer> seen = new EnumMap<>(SkillNode.class);
    /** When a node last levelled up, for its burst. */
    private final Map<SkillNode, Long> bursts = new EnumMap<>(SkillNode.class);

    /**
     * A clickable rectangle built during drawing; its action runs from m_6375_ when the cursor is
     * inside [x, x+w) by [y, y+h).
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean over(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Cleared at the start of each render and refilled by the draw code, so a click always tests
     * the areas painted on the latest frame.
     */
    private final List<Hit> hits = new ArrayList<>();

    private record StatRow(int y, SkillStat stat) {}

    /**
     * Y positions of the stat rows actually drawn, refilled by stats() and read by statTooltip()
     * to find the row under the cursor.
     */
    private final List<StatRow> statRows = new ArrayList<>();

    /**
     * Seeding resultsClosedAt with the current roll time keeps an earlier roll's results hidden on
     * open. Seeding seen with every node's current level stops noticeLearned() from bursting
     * levels that were already held.
     */
    public SkillsScreen(Screen parent) {
        super(Component.m_237115_("skill.velvarix.title"));
        this.parent = parent;
        resultsClosedAt = ClientSkills.rolledAt();
        for (SkillNode n : SkillNode.values()) seen.put(n, state().level(n));
    }

    /**
     * The screen keeps no copy of skill state; each use reads ClientSkills.get() afresh.
     */
    private static SkillState state() {
        return ClientSkills.get();
    }

    @Override
    protected void m_7856_() {
        // The panel is capped at 640 by 350 and keeps a 16-pixel margin from f_96543_ and
        // f_96544_; the halving below centres it horizontally.
        panelW = Math.min(f_96543_ - 16, 640);
        panelH = Math.min(f_96544_ - 16, 350);
        panelX = (f_96543_ - panelW) / 2;
        panelY = Logo.fitTop(f_96544_, panelH);

        bodyTop = panelY + PAD + HEAD_H + 6;
        bodyBottom = panelY + panelH - PAD;

        // The stats column takes 30% of the panel, clamped to 150 to 190. For a 640-wide panel,
        // 192 clamps to 190 and statsX lands 200 pixels in from the right edge. The left area then
        // ends 12 pixels before it, leaving room for the divider drawn at statsX - 6.
        statsW = Mth.m_14045_(panelW * 30 / 100, 150, 190);
        statsX = panelX + panelW - PAD - statsW;
        leftX = panelX + PAD;
        leftW = statsX - 12 - leftX;

        // Buttons are rebuilt from the fresh layout, since their positions depend on every field
        // computed above.
        rebuild();
    }

    private void rebuild() {
        // Drops the old buttons first, so repeated rebuilds from tab clicks don't stack
        // duplicates.
        m_169413_();

        int doneW = 54;
        int doneX = panelX + panelW - PAD - doneW;
        m_142416_(new OceanButton(doneX, panelY + PAD - 2, doneW, 16,
                Component.m_237115_("gui.done"), b -> m_7379_()).subtle());

        // Tab buttons are laid out right to left from the Done button, each measured from its
        // label plus 20 pixels with a 4-pixel gap. Listing SCROLLS first therefore places TREE
        // leftmost.
        int tx = doneX - 6;
        for (Tab t : new Tab[]{Tab.SCROLLS, Tab.TREE}) {
            Component label = Component.m_237115_(t == Tab.TREE
                    ? "skill.velvarix.tab_tree"
                    : "skill.velvarix.tab_scrolls");
            int w = f_96547_.m_92852_(label) + 20;
            tx -= w;
            OceanButton b = new OceanButton(tx, panelY + PAD - 2, w, 16, label, btn -> {
                tab = t;
                scroll = 0;
                rebuild();
            }).subtle();
            // The button for the tab already showing is made inactive, so only the other tab can
            // be chosen.
            b.f_93623_ = tab != t;
            m_142416_(b);
            tx -= 4;
        }

        // The reset button's y of bodyBottom - STAT_ROW - 1 is also how m_86600_ finds it each
        // tick. Both must change together, or the button's active flag stops following spent
        // points.
        if (tab == Tab.TREE) {
            Component reset = Component.m_237110_("skill.velvarix.reset",
                    new Object[]{Units.grouped(Prices.of(7000L))});
            OceanButton b = new OceanButton(statsX, bodyBottom - STAT_ROW - 1, statsW, STAT_ROW + 1,
                    reset,
                    OceanButton.costing(() -> Prices.of(7000L),
                            () -> ConfirmScreen.ask(this,
                                    Component.m_237115_("skill.velvarix.reset_confirm"),
                                    List.of(Component.m_237110_("skill.velvarix.reset_detail",
                                            new Object[]{Units.grouped(Prices.of(7000L))})),
                                    () -> ClientSkills.send(Skills.Action.RESET, ""))))
                    .noIcon().subtle();
            // Reset starts active only when points have been spent; m_86600_ keeps this in step
            // afterwards.
            b.f_93623_ = state().spent() > 0;
            m_142416_(b);
        } else {
            // Each roll button gets half of the list width, less the 6-pixel gap between them, so
            // the pair lines up with the list column below. For leftW 418: (418 - 17) / 2 = 200,
            // and the second button starts at leftX + 206.
            int half = (leftW - 7 - 10) / 2;
            m_142416_(new OceanButton(leftX, bodyTop, half, 20,
                    Component.m_237110_("skill.velvarix.roll_one",
                            new Object[]{Units.grouped(Prices.of(2800L))}),
                    OceanButton.costing(() -> Prices.of(2800L),
                            () -> ClientSkills.send(Skills.Action.ROLL, ""))).noIcon().tinted(0xFFF2C75C));
            m_142416_(new OceanButton(leftX + half + 6, bodyTop, half, 20,
                    Component.m_237110_("skill.velvarix.roll_ten",
                            new Object[]{Units.grouped(Prices.of(25000L))}),
                    OceanButton.costing(() -> Prices.of(25000L),
                            () -> ClientSkills.send(Skills.Action.ROLL_TEN, ""))).noIcon().tinted(0xFFB57BEE));
        }
    }

    /** One colour per stat, shared by the tree, the stats panel and results. */
    private static int colour(SkillStat s) {
        // The switch has no default, so adding a SkillStat constant without a case here stops
        // compilation; the same holds for icon(), emblem() and branchColour().
        return switch (s) {
            case BITE -> 0xFF6FD0DD;
            case LUCK -> 0xFF74D69A;
            case VALUE -> 0xFFF2C75C;
            case TREASURE -> 0xFFF29A4A;
            case TRAP -> 0xFF8FD3C7;
            case HEALTH -> 0xFFF0737F;
            case REGEN -> 0xFFFF8FB3;
            case ARMOR -> 0xFF79B4D8;
            case DAMAGE -> 0xFFE8604C;
            case CRIT -> 0xFFF2E35C;
            case SPEED -> 0xFF9BE08A;
        };
    }

    /**
     * Each call builds a new ItemStack, so callers can hand it straight to the item draw.
     */
    private static ItemStack icon(SkillStat s) {
        Item i = switch (s) {
            case BITE -> Items.f_42523_;
            case LUCK -> Items.f_42648_;
            case VALUE -> Items.f_42587_;
            case TREASURE -> Items.f_42616_;
            case TRAP -> Items.f_42109_;
            case HEALTH -> Items.f_42436_;
            case REGEN -> Items.f_42546_;
            case ARMOR -> Items.f_42469_;
            case DAMAGE -> Items.f_42383_;
            case CRIT -> Items.f_42737_;
            case SPEED -> Items.f_42402_;
        };
        return new ItemStack(i);
    }

    private static ItemStack emblem(SkillNode.Branch b) {
        Item i = switch (b) {
            case FISHING -> Items.f_42526_;
            case COMBAT -> Items.f_42740_;
            case MASTERY -> Items.f_42522_;
        };
        return new ItemStack(i);
    }

    private static int branchColour(SkillNode.Branch b) {
        return switch (b) {
            case FISHING -> 0xFF6FD0DD;
            case COMBAT -> 0xFFF0737F;
            case MASTERY -> 0xFFF2C75C;
        };
    }

    /**
     * Forces full alpha over the rarity's tint, which callers treat as a plain RGB value;
     * FCScreenStyle.tierRow gets the raw tint instead.
     */
    private static int tint(Rarity r) {
        return 0xFF000000 | r.tint();
    }

    /**
     * Returns the branch's nodes in enum declaration order. tree() treats that order as the
     * ladder, drawing a connector from each node to the next.
     */
    private static List<SkillNode> nodes(SkillNode.Branch b) {
        List<SkillNode> out = new ArrayList<>();
        for (SkillNode n : SkillNode.values()) if (n.branch() == b) out.add(n);
        return out;
    }

    /** One item in a padded slot — the icon never stands alone on the surface. */
    private void slotIcon(GuiGraphics g, ItemStack icon, int x, int y) {
        // The slot is painted before the item so the icon sits on top of it; both share the same x
        // and y.
        com.velvarix.client.widget.Surface.slot(g, x, y);
        g.m_280480_(icon, x, y);
    }

    /** The talent level as a small stamp; returns its width. */
    private int levelBadge(GuiGraphics g, int x, int y, int level) {
        Component text = Component.m_237110_("skill.velvarix.talent_level",
                new Object[]{level, 5});
        // The badge is as wide as its label plus 4 pixels of padding on each side; at level 5 or
        // more it switches to the finished colour.
        int w = f_96547_.m_92852_(text) + 8;
        boolean max = level >= 5;
        int c = max ? 0xFF74D69A : 0xFFF2C75C;
        com.velvarix.client.widget.Surface.plate(g, x, y, w, 11, com.velvarix.client.widget.Ink.alpha(c, 0.16f));
        com.velvarix.client.widget.Surface.keyline(g, x, y, w, 11, com.velvarix.client.widget.Ink.alpha(c, 0.6f));
        g.m_280614_(f_96547_, text, x + 4, y + 2, c, false);
        return w;
    }

    /**
     * Always measures the label for level 5 of 5, so layouts reserving room for a badge don't
     * shift as levels change.
     */
    private int levelBadgeWidth() {
        return f_96547_.m_92852_(Component.m_237110_("skill.velvarix.talent_level", new Object[]{5, 5})) + 8;
    }

    /** A section header: title, optional right-hand text, and a thin rule. */
    private void section(GuiGraphics g, int x, int y, int w, Component title, Component right, int colour) {
        // The rule sits 4 pixels above the bottom of the HEAD_H band, under the text drawn at y +
        // 3.
        g.m_280509_(x, y + HEAD_H - 4, x + w, y + HEAD_H - 3, com.velvarix.client.widget.Ink.alpha(colour, 0.35f));
        // The right-hand text may take up to half the width; the title then gets whatever is left
        // after that text and a 6-pixel gap.
        int rw = right == null ? 0
                : com.velvarix.client.widget.Layout.drawRight(g, f_96547_, right,
                x + w, y + 3, w / 2, 0xFF9DB0C0) + 6;
        com.velvarix.client.widget.Layout.drawLeft(g, f_96547_, title, x, y + 3, w - rw, colour);
    }

    /** A progress bar: track, fill, and a one-pixel highlight. */
    private void bar(GuiGraphics g, int x, int y, int w, float fraction, int colour) {
        g.m_280509_(x, y, x + w, y + 4, 0xFF0A1017);
        g.m_280509_(x, y, x + w, y + 1, 0x55000000);
        // The fraction is clamped to [0, 1] before scaling. With w 100 and fraction 0.4 the fill
        // is 40 pixels; a zero-width fill skips the coloured layers, leaving only the track.
        int fill = Math.round(w * Mth.m_14036_(fraction, 0f, 1f));
        if (fill > 0) {
            g.m_280509_(x, y, x + fill, y + 4, colour);
            g.m_280509_(x, y, x + fill, y + 1, com.velvarix.client.widget.Ink.mix(colour, 0xFFFFFFFF, 0.35f));
        }
    }

    /** A small button painted inline; returns its hit area. */
    private Hit button(GuiGraphics g, int x, int y, int w, int h, Component label,
                       int colour, int mouseX, int mouseY, Runnable action) {
        // Hover is tested with the current mouse position while painting, so the highlight follows
        // the cursor without any stored state.
        boolean hot = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        com.velvarix.client.widget.Surface.plate(g, x, y, w, h,
                hot ? com.velvarix.client.widget.Ink.alpha(colour, 0.30f)
                        : com.velvarix.client.widget.Ink.alpha(colour, 0.14f));
        com.velvarix.client.widget.Surface.keyline(g, x, y, w, h,
                hot ? colour : com.velvarix.client.widget.Ink.alpha(colour, 0.7f));
        com.velvarix.client.widget.Layout.drawCentered(g, f_96547_, label, x + w / 2, y + (h - 8) / 2,
                w - 6, hot ? 0xFFFFFFFF : colour);
        // The Hit is returned rather than registered; each caller decides whether to add it to
        // hits.
        return new Hit(x, y, w, h, action);
    }

    /**
     * The order matters: hits are reset before the tab content adds new ones, the standard widgets
     * draw over the content, and the results overlay or stat tooltip comes last so it covers
     * everything else.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float pt) {
        m_280273_(g);
        FCScreenStyle.panel(g, panelX, panelY, panelW, panelH);
        Logo.crown(g, panelX + panelW / 2, panelY);

        header(g);

        g.m_280509_(statsX - 6, bodyTop, statsX - 5, bodyBottom,
                com.velvarix.client.widget.Ink.alpha(0xFF6FD0DD, 0.35f));

        // Any click is tested against hits from the last completed frame, since this list is
        // refilled during each render.
        hits.clear();
        noticeLearned();
        if (tab == Tab.TREE) tree(g, mouseX, mouseY);
        else scrolls(g, mouseX, mouseY);
        stats(g);

        // Draws the buttons created in rebuild(), above the tab content painted before this call.
        super.m_88315_(g, mouseX, mouseY, pt);

        // On the scrolls tab the results overlay replaces the stat tooltip; statTooltip() only
        // runs on the tree tab.
        if (tab == Tab.SCROLLS) results(g);
        else statTooltip(g, mouseX, mouseY);
    }

    private void header(GuiGraphics g) {
        int titleW = com.velvarix.client.widget.Layout.drawLeft(g, f_96547_, f_96539_,
                panelX + PAD, panelY + PAD + 2, 140, 0xFF6FD0DD);

        int points = state().points();
        Component chip = Component.m_237110_("skill.velvarix.points_chip", new Object[]{points});
        int w = f_96547_.m_92852_(chip) + 12;
        int x = panelX + PAD + titleW + 10;
        int y = panelY + PAD;

        // The points chip glows green with a breathing pulse only while unspent points remain;
        // otherwise it turns grey and has no glow.
        int c = points > 0 ? 0xFF74D69A : 0xFF6C7F91;
        if (points > 0) {
            com.velvarix.client.widget.Surface.softGlow(g, x + w / 2, y + 6, w / 2 + 8, 12, 0xFF74D69A,
                    0.18f + 0.14f * com.velvarix.client.widget.Ink.breathe(com.velvarix.client.widget.Ink.time() * 3f));
        }
        com.velvarix.client.widget.Surface.plate(g, x, y, w, 13, com.velvarix.client.widget.Ink.alpha(c, 0.14f));
        com.velvarix.client.widget.Surface.keyline(g, x, y, w, 13, com.velvarix.client.widget.Ink.alpha(c, 0.7f));
        g.m_280614_(f_96547_, chip, x + 6, y + 3, c, false);
    }

    /** Watch for levels rising, so the node can answer with a burst. */
    private void noticeLearned() {
        SkillState s = state();
        long now = Util.m_137550_();
        for (SkillNode n : SkillNode.values()) {
            int level = s.level(n);
            // put returns the level stored on the previous frame, so one map both remembers and
            // compares levels.
            Integer before = seen.put(n, level);
            // Only a rise records a burst. A drop, such as after a reset, just updates the stored
            // level, and a node with no earlier entry never bursts.
            if (before != null && level > before) bursts.put(n, now);
        }
    }

    /** Wrap a column of content so it clips and scrolls as one. */
    private void list(GuiGraphics g, int top, Content content) {
        int bottom = bodyBottom;
        int w = listW();
        g.m_280588_(leftX - 2, top, leftX + w + 2, bottom);
        // The content draws with its first row shifted up by scroll. The returned height counts
        // every row, including those skipped outside the clip.
        int total = content.draw(top - scroll, top, bottom);
        g.m_280618_();

        int visible = bottom - top;
        // Clamping after drawing pulls scroll back when the content shrinks. With a total of 500
        // and 280 visible, scroll stays within 0 to 220.
        scroll = Mth.m_14045_(scroll, 0, Math.max(0, total - visible));
        bar.draw(g, leftX + leftW - 7, top, bottom, total, visible, scroll);
    }

    private int listW() {
        // The list column leaves 7 pixels for the scroll bar at leftX + leftW - 7 and a further
        // 4-pixel gap.
        return leftW - 7 - 4;
    }

    /**
     * draw gets the clip bounds so it can skip painting rows that fall outside them, while still
     * counting their height.
     */
    private interface Content {
        /** Draw with the first row at {@code oy}; return the content height. */
        int draw(int oy, int clipTop, int clipBottom);
    }

    // ============================================================
    // TREE
    // ============================================================

    private void tree(GuiGraphics g, int mouseX, int mouseY) {
        SkillState s = state();

        int treeTop = bodyTop;
        int treeBottom = bodyBottom - DETAIL_H - 6;

        /* The sea behind the tree. */
        seaBackdrop(g, leftX, treeTop, leftW, treeBottom - treeTop);

        SkillNode.Branch[] branches = SkillNode.Branch.values();
        // The tree area is split evenly between branches. Node names are drawn only when a column
        // is at least 112 wide; otherwise tiles are centred and only the tile reacts to the mouse.
        int colW = leftW / branches.length;
        boolean names = colW >= 112;
        SkillNode hovered = null;

        for (int b = 0; b < branches.length; b++) {
            SkillNode.Branch branch = branches[b];
            int colX = leftX + b * colW;
            int colour = branchColour(branch);

            if (b > 0) {
                // A dashed divider separates each column from the one before it; the first column
                // has none.
                for (int yy = treeTop + 6; yy < treeBottom - 6; yy += 4) {
                    g.m_280509_(colX, yy, colX + 1, yy + 2, 0x22FFFFFF);
                }
            }

            List<SkillNode> chain = nodes(branch);
            // spent and max total the levels and level caps over the branch, shown under its name
            // as spent/max.
            int spent = 0, max = 0;
            for (SkillNode n : chain) {
                spent += s.level(n);
                max += n.max();
            }

            /* Branch emblem and name head their column. */
            com.velvarix.client.widget.Surface.softGlow(g, colX + 14, treeTop + 13, 14, 12, colour,
                    spent > 0 ? 0.35f : 0.15f);
            g.m_280480_(emblem(branch), colX + 6, treeTop + 5);
            com.velvarix.client.widget.Layout.drawLeft(g, f_96547_,
                    Component.m_237115_(branch.translationKey()),
                    colX + 26, treeTop + 5, colW - 30, colour);
            com.velvarix.client.widget.Layout.drawLeft(g, f_96547_,
                    Component.m_237110_("skill.velvarix.branch_short", new Object[]{spent, max}),
                    colX + 26, treeTop + 15, colW - 30, spent >= max ? 0xFFF2C75C : 0xFF6C7F91);

            /* Spread the ladder down the column. */
            int top = treeTop + 34;
            // Nodes are spaced by dividing the free height over the gaps between them, clamped to
            // 30 to 52. For avail 180 with 4 nodes, 180 / 3 = 60, which clamps to 52. A branch
            // with a single node gets stride 0.
            int avail = treeBottom - 12 - top - TILE;
            int stride = chain.size() > 1
                    ? Math.min(52, Math.max(30, avail / (chain.size() - 1)))
                    : 0;
            int tileX = names ? colX + 10 : colX + (colW - TILE) / 2;

            for (int j = 0; j + 1 < chain.size(); j++) {
                SkillNode child = chain.get(j + 1);
                // A connector takes its style from the lower node: 2 when it has levels, 1 when it
                // is unlocked but unlearned, 0 when it is locked.
                int mode = s.level(child) > 0 ? 2 : (s.unlocked(child) ? 1 : 0);
                // Each connector runs from GAP below the upper tile to one pixel above the next
                // tile. The seed b * 7 + j staggers the pulse phase, so the lines don't flash in
                // step.
                connector(g, tileX + TILE / 2, top + j * stride + TILE + GAP,
                        top + (j + 1) * stride - 1, mode, colour, b * 7 + j);
            }

            for (int j = 0; j < chain.size(); j++) {
                SkillNode node = chain.get(j);
                int y = top + j * stride;

                /* With names shown, the whole row reaches; without, just the icon. */
                int textRight = colX + colW - GAP;
                // With names shown, the hover and click area spans from the tile to the column's
                // right margin; otherwise it covers just the tile. Either area includes the GAP
                // under the tile.
                int hoverW = names ? (textRight - tileX) : TILE;
                boolean over = mouseX >= tileX && mouseX < tileX + hoverW
                        && mouseY >= y && mouseY < y + TILE + GAP;
                if (over) hovered = node;
                SkillNode target = node;
                // Clicking a row first selects the node; clicking it again while it is selected
                // and learnable sends a learn. The check runs before selected is updated, so a
                // single click on a new node never learns it.
                hits.add(new Hit(tileX, y, hoverW, TILE + GAP, () -> {
                    if (selected == target && learnable(state(), target)) {
                        learn(target);
                    }
                    selected = target;
                }));

                tile(g, s, node, tileX, y, colour, over, mouseX, mouseY);
                if (names) {
                    nodeText(g, s, node, tileX + TILE + 6, y, textRight - tileX - TILE - 6, colour);
                }
            }
        }

        // The detail strip follows the hovered node on the current frame and falls back to
        // selected when the cursor is over no node.
        detail(g, s, hovered != null ? hovered : selected,
                leftX, treeBottom + 6, leftW, DETAIL_H, mouseX, mouseY);
    }

    /**
     * A node can be learned only when it is unlocked, below its cap and at least one point is
     * free. tile(), detail() and the row click all use this same test.
     */
    private static boolean learnable(SkillState s, SkillNode n) {
        return s.unlocked(n) && s.level(n) < n.max() && s.points() > 0;
    }

    private void learn(SkillNode n) {
        ClientSkills.send(Skills.Action.LEARN, n.id());
    }

    /** The sea: a depth gradient, light shafts and rising motes. */
    private void seaBackdrop(GuiGraphics g, int x, int y, int w, int h) {
        // depth gradient: surface light fading with distance
        g.m_280024_(x, y, x + w, y + h, 0xFF0C2031, 0xFF05090F);
        com.velvarix.client.widget.Surface.keyline(g, x, y, w, h, 0xFF24303F);
        // Restricts the shafts and motes to the inside of the one-pixel keyline; the call at the
        // end of the method releases it.
        g.m_280588_(x + 1, y + 1, x + w - 1, y + h - 1);

        float t = com.velvarix.client.widget.Ink.time();

        // A few shafts of light sliding down, as if from the surface above.
        for (int i = 0; i < 4; i++) {
            // The four shafts start at 8%, 34%, 60% and 86% of the width and sway up to 12 pixels
            // each way. Odd-numbered shafts are 6 pixels wider.
            int sx = x + (int) (w * (0.08f + i * 0.26f) + Math.sin(t * 0.25f + i * 1.7f) * 12);
            int width = 8 + (i % 2) * 6;
            for (int row = 0; row < h; row += 2) {
                // Alpha starts near 14 at the top and fades linearly to 0 at the bottom, scaled by
                // a breathing factor of 0.6 to 1.0; rows whose alpha rounds to zero are skipped.
                int a = Math.round(14 * (1f - (float) row / h)
                        * (0.6f + 0.4f * com.velvarix.client.widget.Ink.breathe(t * 0.7f + i)));
                if (a <= 0) continue;
                // Shifting each row right by a third of its depth slants the shaft.
                int off = row / 3;
                g.m_280509_(sx + off, y + row, sx + off + width, y + row + 2, (a << 24) | 0x9FE3F0);
            }
        }

        // Motes rising toward the light.
        for (int i = 0; i < 26; i++) {
            // hash gives each mote a fixed seed, so its speed, column and size stay the same from
            // frame to frame without storing any state.
            float seed = hash(i);
            float speed = 7f + seed * 12f;
            // period is the time to rise the full h + 12 pixels. For h 200 and seed 0.5, speed is
            // 13 and period is about 16.3 units of Ink.time().
            float period = (h + 12) / speed;
            // phase runs from 0 at the bottom to 1 at the top; seed * 37 offsets each mote's start
            // time.
            float phase = ((t + seed * 37f) % period) / period;
            int bx = x + 4 + (int) (hash(i * 7 + 1) * (w - 8)) + Math.round((float) Math.sin(t * 1.3f + i) * 2f);
            int by = y + h - Math.round(phase * (h + 12));
            int size = 1 + (int) (hash(i * 3 + 2) * 2.6f);
            // Alpha follows sin(phase * PI): 0 at both ends and 110 halfway up. Motes at 4 or
            // below are skipped.
            int a = Math.round(110f * (float) Math.sin(phase * Math.PI));
            if (a <= 4) continue;
            g.m_280509_(bx, by, bx + size, by + size, (a << 24) | 0xBFEFFF);
            if (size >= 2) g.m_280509_(bx, by, bx + 1, by + 1, (Math.min(255, a * 2) << 24) | 0xFFFFFF);
        }
        g.m_280618_();
    }

    /** Stable per-index pseudo-random in [0,1] — no {@link java.util.Random} per frame. */
    private static float hash(int n) {
        // Multiply and xor-shift rounds scramble the index; only the low 16 bits are kept and
        // divided by 65535, giving a value in [0, 1] inclusive.
        int h = n * 0x27d4eb2d;
        h ^= h >>> 15;
        h *= 0x165667B1;
        h ^= h >>> 13;
        return (h & 0xFFFF) / 65535f;
    }

    /** Locked stays grey; unlocked glows; learned carries a flowing pulse. */
    private void connector(GuiGraphics g, int x, int y1, int y2, int mode, int colour, int seed) {
        // A zero or negative span, which happens when stride leaves no room between tiles, draws
        // nothing.
        if (y2 <= y1) return;
        if (mode == 2) {
            g.m_280509_(x - 2, y1, x + 2, y2, com.velvarix.client.widget.Ink.alpha(colour, 0.18f));
            g.m_280509_(x - 1, y1, x + 1, y2, colour);
            // The bright dot travels down the learned line once per cycle; subtracting 3 keeps its
            // 3-pixel body inside y2.
            float phase = (com.velvarix.client.widget.Ink.time() * 0.7f + seed * 0.37f) % 1f;
            int py = y1 + Math.round(phase * (y2 - y1 - 3));
            g.m_280509_(x - 1, py, x + 1, py + 3, 0xFFFFFFFF);
            g.m_280509_(x - 2, py + 1, x + 2, py + 2, com.velvarix.client.widget.Ink.alpha(0xFFFFFFFF, 0.5f));
        } else {
            // Unlearned connectors are dashed, 2 pixels on and 2 off, in the branch colour when
            // unlocked or grey-blue when locked; the last dash is cut at y2.
            int c = mode == 1 ? com.velvarix.client.widget.Ink.alpha(colour, 0.55f)
                    : com.velvarix.client.widget.Ink.alpha(0xFF4C6076, 0.6f);
            for (int yy = y1; yy < y2; yy += 4) {
                g.m_280509_(x - 1, yy, x + 1, Math.min(y2, yy + 2), c);
            }
        }
    }

    private void tile(GuiGraphics g, SkillState s, SkillNode n, int x, int y,
                      int colour, boolean hovered, int mouseX, int mouseY) {
        int level = s.level(n);
        boolean open = s.unlocked(n);
        boolean full = level >= n.max();
        boolean canLearn = learnable(s, n);
        float pulse = com.velvarix.client.widget.Ink.breathe(com.velvarix.client.widget.Ink.time() * 3f);

        int cx = x + TILE / 2;
        int cy = y + TILE / 2;

        /* A learned node carries light; a learnable one carries promise. */
        if (level > 0) {
            com.velvarix.client.widget.Surface.softGlow(g, cx, cy, 22, 22,
                    full ? 0xFFF2C75C : colour, full ? 0.45f : 0.22f + 0.1f * pulse);
        } else if (canLearn) {
            com.velvarix.client.widget.Surface.softGlow(g, cx, cy, 22, 22, 0xFF74D69A, 0.10f + 0.18f * pulse);
        }

        // Frame colour by state: gold when full, the branch colour when learned, a faded branch
        // colour when unlocked, dark grey when locked.
        int frame = full ? 0xFFF2C75C : (level > 0 ? colour
                : (open ? com.velvarix.client.widget.Ink.alpha(colour, 0.55f) : 0xFF34455A));

        /* The well under the icon — padding, never a wash. */
        g.m_280509_(x, y, x + TILE, y + TILE, 0xFF04070A);
        g.m_280509_(x + 1, y + 1, x + TILE - 1, y + TILE - 1,
                level > 0 ? com.velvarix.client.widget.Ink.mix(colour, 0xFF070B10, 0.78f) : 0xFF0A1017);
        g.m_280509_(x + 1, y + 1, x + TILE - 1, y + 2, 0x22FFFFFF);
        com.velvarix.client.widget.Surface.keyline(g, x, y, TILE, TILE, frame);

        if (canLearn) {
            com.velvarix.client.widget.Surface.keyline(g, x - 1, y - 1, TILE + 2, TILE + 2,
                    com.velvarix.client.widget.Ink.alpha(0xFF74D69A, 0.35f + 0.5f * pulse));
        }
        if (hovered || selected == n) {
            com.velvarix.client.widget.Surface.keyline(g, x - 2, y - 2, TILE + 4, TILE + 4,
                    com.velvarix.client.widget.Ink.alpha(0xFFFFFFFF, hovered ? 0.7f : 0.35f));
        }

        g.m_280480_(icon(n.stat()), x + 3, y + 3);

        /* Segmented pips, one per level. */
        int max = n.max();
        // Pips split the tile width between levels with one-pixel gaps and are at least 2 pixels
        // wide. For a cap of 5, seg = (22 - 4) / 5 = 3, the row is 19 wide and starts 1 pixel in.
        int seg = Math.max(2, (TILE - (max - 1)) / max);
        int pipsW = seg * max + (max - 1);
        int px = x + (TILE - pipsW) / 2;
        for (int i = 0; i < max; i++) {
            int c = i < level ? (full ? 0xFFF2C75C : colour) : 0xFF24303F;
            g.m_280509_(px + i * (seg + 1), y + TILE + 2, px + i * (seg + 1) + seg, y + TILE + 4, c);
        }

        g.m_280168_().m_85836_();
        // The veil, lock, star, upgrade mark and burst are moved forward by 220 on z so they draw
        // in front of the item icon above; the matching pop at the end of the method restores the
        // pose.
        g.m_280168_().m_252880_(0, 0, 220);
        if (!open) {
            g.m_280509_(x + 1, y + 1, x + TILE - 1, y + TILE - 1, 0xB0070B10);
            lock(g, cx, cy);
        }
        if (full) star(g, x + TILE - 3, y - 1);

        /* The upgrade button answers in place on the tile. */
        if (canLearn) {
            int bx = x + TILE - 6;
            int by = y - 4;
            // The plus mark's clickable area reaches one pixel past its 9-pixel square on each
            // side, matching the 11 by 11 Hit added below.
            boolean btnHover = mouseX >= bx - 1 && mouseX < bx + 10 && mouseY >= by - 1 && mouseY < by + 10;
            int c = btnHover ? 0xFFFFFFFF : 0xFF74D69A;
            g.m_280509_(bx, by, bx + 9, by + 9, 0xFF04070A);
            g.m_280509_(bx + 1, by + 1, bx + 8, by + 8,
                    com.velvarix.client.widget.Ink.mix(0xFF74D69A, 0xFF070B10, btnHover ? 0.2f : 0.55f - 0.25f * pulse));
            g.m_280509_(bx + 4, by + 2, bx + 5, by + 7, c);
            g.m_280509_(bx + 2, by + 4, bx + 7, by + 5, c);
            // This Hit is added after the row's Hit, and m_6375_ scans hits from the end. A click
            // on the plus therefore learns at once instead of just selecting.
            hits.add(new Hit(bx - 1, by - 1, 11, 11, () -> {
                selected = n;
                learn(n);
            }));
        }

        // A burst lasts 800 ms from the level-up recorded by noticeLearned() and is removed from
        // the map once it has expired.
        Long burst = bursts.get(n);
        if (burst != null) {
            long age = Util.m_137550_() - burst;
            if (age > 800) {
                bursts.remove(n);
            } else {
                // k runs from 0 to 1 over the burst. At 400 ms, k is 0.5: the ring radius eases
                // from 6 toward 28 while its alpha falls to half.
                float k = age / 800f;
                int r = Math.round(6 + 22 * com.velvarix.client.widget.Ink.easeOut(k));
                int a = com.velvarix.client.widget.Ink.alpha(full ? 0xFFF2C75C : colour, 1f - k);
                com.velvarix.client.widget.Surface.keyline(g, cx - r, cy - r, r * 2, r * 2, a);
                for (int i = 0; i < 8; i++) {
                    // Eight sparks sit 45 degrees apart, just outside the ring, and the whole set
                    // turns by k radians as the burst ages.
                    double ang = i * Math.PI / 4 + k;
                    int sx = cx + (int) Math.round(Math.cos(ang) * r * 1.1);
                    int sy = cy + (int) Math.round(Math.sin(ang) * r * 1.1);
                    g.m_280509_(sx - 1, sy - 1, sx + 1, sy + 1, com.velvarix.client.widget.Ink.alpha(0xFFFFFFFF, 1f - k));
                }
            }
        }
        g.m_280168_().m_85849_();
    }

    private static void lock(GuiGraphics g, int cx, int cy) {
        int c = 0xFF7B8FA2;
        g.m_280509_(cx - 2, cy - 4, cx + 3, cy - 3, c);
        g.m_280509_(cx - 3, cy - 3, cx - 2, cy, c);
        g.m_280509_(cx + 3, cy - 3, cx + 4, cy, c);
        g.m_280509_(cx - 4, cy, cx + 5, cy + 5, c);
        g.m_280509_(cx, cy + 1, cx + 1, cy + 3, 0xFF070B10);
    }

    private static void star(GuiGraphics g, int cx, int cy) {
        int c = 0xFFFFE39B;
        g.m_280509_(cx - 1, cy - 3, cx + 2, cy + 4, 0xFF04070A);
        g.m_280509_(cx - 3, cy - 1, cx + 4, cy + 2, 0xFF04070A);
        g.m_280509_(cx, cy - 2, cx + 1, cy + 3, c);
        g.m_280509_(cx - 2, cy, cx + 3, cy + 1, c);
    }

    /** Name on the first line, live effect on the second. */
    private void nodeText(GuiGraphics g, SkillState s, SkillNode n, int x, int y, int w, int colour) {
        // The second line changes by state: level/max with the total gained when learned, the gain
        // per level when unlocked but unlearned, and a short locked note otherwise.
        int level = s.level(n);
        boolean open = s.unlocked(n);
        com.velvarix.client.widget.Layout.drawLeft(g, f_96547_, Component.m_237115_(n.translationKey()),
                x, y + 2, w, open ? colour : 0xFF6C7F91);
        Component line;
        if (level > 0) {
            line = Component.m_237113_(level + "/" + n.max() + " · ")
                    .m_130946_(n.stat().format(n.perLevel() * level));
        } else if (open) {
            line = Component.m_237110_("skill.velvarix.per_level_short",
                    new Object[]{n.stat().format(n.perLevel())});
        } else {
            line = Component.m_237115_("skill.velvarix.locked_short");
        }
        com.velvarix.client.widget.Layout.drawLeft(g, f_96547_, line, x, y + 13, w,
                level >= n.max() ? 0xFFF2C75C : (level > 0 ? 0xFF9DB0C0 : 0xFF6C7F91));
    }

    /** One ruled strip carrying everything about one node. */
    private void detail(GuiGraphics g, SkillState s, SkillNode n,
                        int x, int y, int w, int h, int mouseX, int mouseY) {
        // Colour here follows the node's stat, while the border and the left bar use the branch
        // colour.
        int colour = colour(n.stat());
        int level = s.level(n);
        boolean open = s.unlocked(n);
        boolean full = level >= n.max();

        com.velvarix.client.widget.Surface.plate(g, x, y, w, h, 0xFF0E141D);
        com.velvarix.client.widget.Surface.keyline(g, x, y, w, h,
                com.velvarix.client.widget.Ink.alpha(branchColour(n.branch()), 0.55f));
        g.m_280509_(x + 1, y + 1, x + 3, y + h - 1, branchColour(n.branch()));

        slotIcon(g, icon(n.stat()), x + 10, y + (h - 16) / 2);
        int textX = x + 34;
        int right = x + w - GAP * 2;

        int cornerW;
        Component shortName = Component.m_237115_("skill.velvarix.stat_short." + n.stat().id());

        // The right corner holds either a learn button or the reason learning is blocked. Its
        // width, cornerW, is taken out of the name's room below so the two never overlap.
        if (learnable(s, n)) {
            Component label = Component.m_237115_("skill.velvarix.learn_point");
            cornerW = f_96547_.m_92852_(label) + 16;
            hits.add(button(g, right - cornerW, y + 3, cornerW, 14, label, 0xFF74D69A, mouseX, mouseY, () -> learn(n)));
        } else {
            Component why = full ? Component.m_237115_("skill.velvarix.why_max")
                    : (!open ? Component.m_237115_("skill.velvarix.why_locked")
                    : Component.m_237115_("skill.velvarix.why_points"));
            cornerW = f_96547_.m_92852_(why);
            g.m_280614_(f_96547_, why, right - cornerW, y + 6, full ? 0xFFF2C75C : 0xFF6C7F91, false);
        }

        int room = right - textX;
        Component levelText = Component.m_237110_("skill.velvarix.level_of", new Object[]{level, n.max()});
        int levelW = f_96547_.m_92852_(levelText);
        // The name gets what remains after the corner, the level text and 18 pixels of spacing;
        // the level text is then placed 8 pixels after the name's drawn width.
        int nameRoom = room - cornerW - levelW - 18;
        int nameW = com.velvarix.client.widget.Layout.drawLeft(g, f_96547_,
                Component.m_237115_(n.translationKey()), textX, y + 6, nameRoom, colour);
        g.m_280614_(f_96547_, levelText, textX + nameW + 8, y + 6,
                full ? 0xFFF2C75C : 0xFF9DB0C0, false);

        com.velvarix.client.widget.Layout.drawLeft(g, f_96547_,
                Component.m_237115_(n.translationKey() + ".desc"), textX, y + 18, room, 0xFF9DB0C0);

        /* The live fact: what this gives now, and for the next rank. */
        int statusColour = 0xFF6C7F91;
        Component status;
        // The status line covers four cases in order: full shows the final total, locked names the
        // parent node, level 0 shows the first gain, and otherwise it shows the current total and
        // the next gain.
        if (full) {
            status = Component.m_237110_("skill.velvarix.status_max",
                    new Object[]{shortName, n.stat().format(n.perLevel() * level)});
            statusColour = 0xFF74D69A;
        } else if (!open) {
            status = Component.m_237110_("skill.velvarix.status_locked",
                    new Object[]{Component.m_237115_(n.parent().translationKey())});
        } else if (level == 0) {
            status = Component.m_237110_("skill.velvarix.status_first",
                    new Object[]{shortName, n.stat().format(n.perLevel())});
            statusColour = colour;
        } else {
            status = Component.m_237110_("skill.velvarix.status_now",
                    new Object[]{shortName, n.stat().format(n.perLevel() * level),
                            n.stat().format(n.perLevel())});
            statusColour = colour;
        }
        com.velvarix.client.widget.Layout.drawLeft(g, f_96547_, status, textX, y + 30, room, statusColour);
    }

    // ============================================================
    // SCROLLS
    // ============================================================

    private void scrolls(GuiGraphics g, int mouseX, int mouseY) {
        SkillState s = state();
        int w = listW();
        int y = bodyTop + RESULT_ROW;

        // The pity line shows how many rolls remain until 30. For a pity of 12 the text shows 18
        // and the bar is 12/30, or 40% full; at 30 or more it shows 0.
        int left = Math.max(0, 30 - s.pity);
        int lw = com.velvarix.client.widget.Layout.drawRight(g, f_96547_,
                Component.m_237110_("skill.velvarix.pity_left", new Object[]{left}),
                leftX + w, y, w / 2, 0xFFB57BEE);
        com.velvarix.client.widget.Layout.drawLeft(g, f_96547_,
                Component.m_237115_("skill.velvarix.pity_title"), leftX, y, w - lw - 6, 0xFF9DB0C0);
        bar(g, leftX, y + 11, w, s.pity / 30f, 0xFFB57BEE);
        y += 22;

        // Worn talents are copied and sorted by rarity order, so the shared equipped list is left
        // unsorted.
        List<Talent> worn = new ArrayList<>(s.equipped);
        worn.sort(Comparator.comparingInt(t -> t.rarity().ordinal()));

        // The list starts below the pity bar and scrolls as one column: the Worn section first,
        // then one section per rarity.
        list(g, y, (oy, top, bottom) -> {
            int yy = oy;

            section(g, leftX, yy, w, Component.m_237115_("skill.velvarix.worn"),
                    Component.m_237110_("skill.velvarix.worn_count",
                            new Object[]{worn.size(), 3}),
                    0xFF74D69A);
            yy += HEAD_H + 2;

            if (worn.isEmpty()) {
                Component hint = Component.m_237115_(s.talents.isEmpty()
                        ? "skill.velvarix.none_yet" : "skill.velvarix.worn_none");
                yy += com.velvarix.client.widget.Layout.drawWrapped(g, f_96547_, hint,
                        leftX + 4, yy + 2, w - 8, 3, 0xFF9DB0C0) + 8;
            }
            for (Talent t : worn) {
                // Rows outside the clip are skipped but still advance yy, so the returned height
                // covers the whole list and the scroll range stays correct.
                if (yy + TALENT_H > top && yy < bottom) talentRow(g, s, t, true, leftX, yy, w, mouseX, mouseY, top, bottom);
                yy += TALENT_H + 4;
            }

            for (Rarity r : Rarity.values()) {
                List<Talent> group = new ArrayList<>();
                int owned = 0;
                // A rarity section lists the talents of that rarity that are not worn, since worn
                // ones already appear in the Worn section.
                for (Talent t : Talent.values()) if (t.rarity() == r && !worn.contains(t)) group.add(t);
                /* held but worn already: counts toward the group, row stays in Worn */
                for (Talent t : Talent.values()) if (t.rarity() == r && s.talents.containsKey(t)) owned++;
                // total counts every talent of this rarity, so the heading reads held out of all;
                // rarities with no talents get no section.
                int total = 0;
                for (Talent t : Talent.values()) if (t.rarity() == r) total++;
                if (total == 0) continue;

                yy += 4;
                section(g, leftX, yy, w,
                        Component.m_237115_("skill.velvarix.rarity_group." + r.name().toLowerCase(java.util.Locale.ROOT)),
                        Component.m_237110_("skill.velvarix.found_count", new Object[]{owned, total}),
                        tint(r));
                yy += HEAD_H + 2;

                // Held talents come first, because false sorts before true; then enum order.
                // Not-yet-found talents gather at the bottom of each section.
                group.sort(Comparator
                        .comparing((Talent t) -> !s.talents.containsKey(t))
                        .thenComparing(Enum::ordinal));
                for (Talent t : group) {
                    if (yy + TALENT_H > top && yy < bottom) talentRow(g, s, t, false, leftX, yy, w, mouseX, mouseY, top, bottom);
                    yy += TALENT_H + 4;
                }
            }
            // The height returned covers every section, counted from the shifted start oy.
            return yy - oy;
        });
    }

    /**
     * worn picks between unequip and equip and passes the worn style to tierRow. top and bottom
     * are the list's clip bounds, used for hover and hit registration.
     */
    private void talentRow(GuiGraphics g, SkillState s, Talent t, boolean worn,
                           int x, int y, int w, int mouseX, int mouseY, int top, int bottom) {
        boolean found = s.talents.containsKey(t);
        // A talent not yet held reads as level 1, so its bonus line shows the level-1 amount
        // beside the level-5 hint.
        int level = s.talents.getOrDefault(t, 1);
        int tint = tint(t.rarity());
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + TALENT_H
                && mouseY >= top && mouseY < bottom;

        FCScreenStyle.tierRow(g, x, y, w, TALENT_H, t.rarity().tint(), hover && found, worn, !found);

        /* A quiet wash in the rarity tint. */
        com.velvarix.client.widget.Surface.plate(g, x + 3, y + 1, w - 4, TALENT_H - 2,
                com.velvarix.client.widget.Ink.alpha(tint, found ? 0.06f : 0.02f));

        /* The icon is always held in a slot well. */
        slotIcon(g, icon(t.stat()), x + 10, y + 9);

        /* Talents not yet found sit under a dark veil. */
        if (!found) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0, 0, 220);
            g.m_280509_(x + 10, y + 9, x + 10 + 16, y + 9 + 16, 0xA0070B10);
            g.m_280168_().m_85849_();
        }

        int textX = x + 36;
        int right = x + w - GAP * 2;
        int bw = 0;
        if (found) {
            Component label = Component.m_237115_(worn ? "skill.velvarix.unequip" : "skill.velvarix.equip");
            bw = Math.max(62, f_96547_.m_92852_(label) + 16);
            // When three talents are already worn, the equip button of a talent that isn't worn
            // only turns grey; its click still sends EQUIP.
            boolean full = !worn && s.equipped.size() >= 3;
            Hit h = button(g, right - bw, y + 9, bw, 16, label,
                    worn ? 0xFF74D69A : (full ? 0xFF9DB0C0 : 0xFF6FD0DD), mouseX, mouseY,
                    () -> ClientSkills.send(worn ? Skills.Action.UNEQUIP : Skills.Action.EQUIP, t.id()));
            // The button's Hit is registered only when it lies wholly inside the list clip, so a
            // half-scrolled-out button can't be clicked beyond the visible list.
            if (h.y + h.h <= bottom && h.y >= top) hits.add(h);
        } else {
            Component label = Component.m_237115_("skill.velvarix.not_found");
            bw = f_96547_.m_92852_(label);
            com.velvarix.client.widget.Layout.drawRight(g, f_96547_, label, right, y + 13, bw, 0xFF6C7F91);
        }

        // The text area ends before the right-hand button or label with a gap of 2 * GAP; found
        // talents also reserve a fixed badge width beside the name.
        int room = right - bw - GAP * 2 - textX;
        int badgeW = found ? levelBadgeWidth() : 0;
        int nameW = com.velvarix.client.widget.Layout.drawLeft(g, f_96547_,
                Component.m_237115_(t.translationKey()), textX, y + 6, room - badgeW - 6,
                found ? tint : com.velvarix.client.widget.Ink.alpha(tint, 0.55f));
        if (found) {
            /* The level is a stamp, not a sentence. */
            levelBadge(g, textX + nameW + 6, y + 5, level);
        }

        // Style colours take RGB only, so the alpha byte is masked off. Found talents end with
        // their rarity name; unfound ones end with a grey hint of the level-5 amount.
        Component bonus = Component.m_237115_("skill.velvarix.stat_short." + t.stat().id())
                .m_130946_(" " + t.stat().format(t.amount(level)))
                .m_130938_(st -> st.m_178520_((found ? colour(t.stat()) : 0xFF6C7F91) & 0xFFFFFF))
                .m_7220_(Component.m_237113_("   "))
                .m_7220_(found
                        ? Component.m_237115_(t.rarity().translationKey())
                        .m_130948_(t.rarity().color())
                        : Component.m_237110_("skill.velvarix.max_stars_hint",
                        new Object[]{t.stat().format(t.amount(5))})
                        .m_130938_(st -> st.m_178520_(0x6C7F91)));
        com.velvarix.client.widget.Layout.drawLeft(g, f_96547_, bonus, textX, y + 20, room, 0xFFE9F1F6);
    }

    // ============================================================
    // RESULTS
    // ============================================================

    private boolean resultsOpen() {
        // The overlay stays open only while there are rolled results stamped after the last
        // dismissal. Any new roll reopens it, since its rolledAt is later.
        return !ClientSkills.rolled().isEmpty() && ClientSkills.rolledAt() > resultsClosedAt;
    }

    private void results(GuiGraphics g) {
        if (!resultsOpen()) return;

        List<String> rolled = ClientSkills.rolled();
        // More than one result uses two columns, and rows round up. For 10 results: 2 columns, 5
        // rows, and a height of 18 + 8 + 130 + 16 = 172.
        int cols = rolled.size() > 1 ? 2 : 1;
        int rows = (rolled.size() + cols - 1) / cols;

        int w = panelW - 40;
        int h = HEAD_H + 8 + rows * RESULT_ROW + 16;
        int x = panelX + 20;
        // The box is centred in the body but never starts more than 4 pixels above bodyTop.
        int y = Math.max(bodyTop - 4, (bodyTop + bodyBottom) / 2 - h / 2);

        g.m_280168_().m_85836_();
        // z 300 puts the dimming layer and the box over the tree overlays at z 220 and over the
        // widgets drawn before it.
        g.m_280168_().m_252880_(0, 0, 300);
        g.m_280509_(panelX + 1, panelY + 1, panelX + panelW - 1, panelY + panelH - 1, 0x99000000);
        com.velvarix.client.widget.Surface.plate(g, x, y, w, h, 0xFF0E141D);
        com.velvarix.client.widget.Surface.keyline(g, x, y, w, h, 0xFFB57BEE);

        com.velvarix.client.widget.Layout.drawCentered(g, f_96547_,
                Component.m_237115_("skill.velvarix.results_title"), x + w / 2, y + 8, w - 12, 0xFFB57BEE);

        long age = Util.m_137550_() - ClientSkills.rolledAt();
        int cellW = (w - 16 - (cols - 1) * 6) / cols;

        // Result i appears once i * 90 ms have passed since the roll, and the loop stops at the
        // first one not yet due. With 10 results, the last shows after 810 ms.
        for (int i = 0; i < rolled.size(); i++) {
            /* stagger the reveal */
            if (age < i * 90L) break;

            String id = rolled.get(i);
            // A trailing "!" marks a new find and a trailing "+" a refund. The mark is removed
            // before lookup, and ids that match no talent are skipped without taking a cell.
            boolean fresh = id.endsWith("!");
            boolean refund = id.endsWith("+");
            String key = fresh || refund ? id.substring(0, id.length() - 1) : id;
            Talent t = Talent.byId(key);
            if (t == null) continue;

            int cx = x + 8 + (i % cols) * (cellW + 6);
            int cy = y + HEAD_H + 6 + (i / cols) * RESULT_ROW;
            int tint = tint(t.rarity());

            /* epic and better finds glow */
            if (t.rarity().ordinal() >= Rarity.EPIC.ordinal()) {
                com.velvarix.client.widget.Surface.softGlow(g, cx + cellW / 2, cy + 13, cellW / 2 + 6, 26, tint,
                        0.25f + 0.15f * com.velvarix.client.widget.Ink.breathe(com.velvarix.client.widget.Ink.time() * 4f));
            }

            FCScreenStyle.tierRow(g, cx, cy, cellW, RESULT_ROW - 2, t.rarity().tint(), false, fresh, false);
            com.velvarix.client.widget.Surface.plate(g, cx + 3, cy + 1, cellW - 4, RESULT_ROW - 4,
                    com.velvarix.client.widget.Ink.alpha(tint, 0.06f));
            slotIcon(g, icon(t.stat()), cx + 6, cy + 3);

            /* Tag new finds and refunds; otherwise show the level. */
            Component tag;
            int tagW;
            // New finds and refunds get a coloured tag in place of the level badge; other results
            // show the held level, or 1 if it is missing.
            if (fresh || refund) {
                tag = fresh ? Component.m_237115_("skill.velvarix.new")
                        : Component.m_237110_("skill.velvarix.refund_tag",
                        new Object[]{Units.grouped(700L)});
                int c = fresh ? 0xFF74D69A : 0xFFF5C542;
                tagW = f_96547_.m_92852_(tag) + 8;
                int tx = cx + cellW - 6 - tagW;
                com.velvarix.client.widget.Surface.plate(g, tx, cy + 6, tagW, 11,
                        com.velvarix.client.widget.Ink.alpha(c, 0.18f));
                com.velvarix.client.widget.Surface.keyline(g, tx, cy + 6, tagW, 11,
                        com.velvarix.client.widget.Ink.alpha(c, 0.7f));
                g.m_280614_(f_96547_, tag, tx + 4, cy + 8, c, false);
            } else {
                tagW = levelBadgeWidth();
                levelBadge(g, cx + cellW - 6 - tagW, cy + 6,
                        state().talents.getOrDefault(t, 1));
            }

            com.velvarix.client.widget.Layout.drawLeft(g, f_96547_,
                    Component.m_237115_(t.translationKey()),
                    cx + 28, cy + 8, cellW - 40 - tagW, tint);
        }

        com.velvarix.client.widget.Layout.drawCentered(g, f_96547_,
                Component.m_237115_("skill.velvarix.results_close"), x + w / 2, y + h - 12, w - 12, 0xFF9DB0C0);
        g.m_280168_().m_85849_();
    }

    // ============================================================
    // STATS
    // ============================================================

    private void stats(GuiGraphics g) {
        SkillState s = state();
        int x = statsX;
        int w = statsW;
        int y = bodyTop;

        // The name is empty when f_96541_ or its f_91074_ is null, so the heading still draws.
        String name = f_96541_ != null && f_96541_.f_91074_ != null
                ? f_96541_.f_91074_.m_36316_().getName() : "";
        com.velvarix.client.widget.Layout.drawLeft(g, f_96547_,
                Component.m_237110_("skill.velvarix.stats_of", new Object[]{name}),
                x + 2, y + 2, w - 4, 0xFFF2C75C);
        y += 15;

        /* -- Level: number, xp bar, and points to spend. */
        com.velvarix.client.widget.Surface.plate(g, x, y, w, 42, 0xFF0E1620);
        com.velvarix.client.widget.Surface.keyline(g, x, y, w, 42, 0xFF24303F);
        statRow(g, x + 8, y + 6, w - 16, Component.m_237115_("skill.velvarix.level"),
                Component.m_237110_("skill.velvarix.level_of", new Object[]{s.level(), SkillState.MAX_LEVEL}),
                0xFFF2C75C, 0xFFFFFFFF);
        // At MAX_LEVEL the bar is full and the xp text shows the max label; below it the fill is
        // xp in the level divided by SkillState.toNext(level).
        float fraction = s.level() >= SkillState.MAX_LEVEL ? 1f
                : (float) s.xpInLevel() / SkillState.toNext(s.level());
        bar(g, x + 8, y + 18, w - 16, fraction, 0xFF6FD0DD);
        Component xp = s.level() >= SkillState.MAX_LEVEL
                ? Component.m_237115_("skill.velvarix.xp_max")
                : Component.m_237110_("skill.velvarix.xp",
                new Object[]{s.xpInLevel(), SkillState.toNext(s.level())});
        Component points = Component.m_237110_("skill.velvarix.points_short", new Object[]{s.points()});
        int pw = com.velvarix.client.widget.Layout.drawRight(g, f_96547_, points, x + w - 8, y + 27, w / 2,
                s.points() > 0 ? 0xFF74D69A : 0xFF9DB0C0);
        com.velvarix.client.widget.Layout.drawLeft(g, f_96547_, xp, x + 8, y + 27, w - 16 - pw - 6, 0xFF9DB0C0);
        y += 46;

        /* -- Totals, one per line. */
        statRows.clear();
        // On the tree tab the stat list stops STAT_ROW + 5 above the bottom, leaving room for the
        // reset button; rows that don't fit are dropped, not scrolled.
        int limit = bodyBottom - (tab == Tab.TREE ? STAT_ROW + 5 : 0);
        int i = 0;
        for (SkillStat st : SkillStat.values()) {
            if (y + STAT_ROW > limit) break;

            /* zebra stripes keep a long column scannable */
            if (i++ % 2 == 0) g.m_280509_(x, y, x + w, y + STAT_ROW, 0x10FFFFFF);
            float v = s.total(st);
            g.m_280480_(icon(st), x + 3, y + 1);
            statRow(g, x + 24, y + 5, w - 30,
                    Component.m_237115_(st.translationKey()),
                    Component.m_237113_(v > 0 ? st.format(v) : "0"),
                    colour(st), v > 0 ? 0xFFFFFFFF : 0xFF9DB0C0);
            // Only rows actually drawn are recorded, so the tooltip can't trigger over stats cut
            // off by the limit.
            statRows.add(new StatRow(y, st));
            y += STAT_ROW;
        }
    }

    private void statRow(GuiGraphics g, int x, int y, int w, Component label, Component value,
                         int labelColour, int valueColour) {
        // The value is drawn first, right-aligned and limited to a third of the width; the label
        // gets the rest, less a 6-pixel gap.
        int vw = com.velvarix.client.widget.Layout.drawRight(g, f_96547_, value, x + w, y, w / 3, valueColour);
        com.velvarix.client.widget.Layout.drawLeft(g, f_96547_, label, x, y, w - vw - 6, labelColour);
    }

    private void statTooltip(GuiGraphics g, int mouseX, int mouseY) {
        // Only the stats column can trigger a tooltip; within it, the first recorded row that
        // contains the cursor is used.
        if (mouseX < statsX || mouseX >= statsX + statsW) return;
        for (StatRow row : statRows) {
            if (mouseY < row.y || mouseY >= row.y + STAT_ROW) continue;

            SkillState s = state();
            // The tree's part is rebuilt as the sum of perLevel times level over nodes with this
            // stat; everything else in the total is credited to talents.
            float fromTree = 0f;
            for (SkillNode n : SkillNode.values()) {
                if (n.stat() == row.stat) fromTree += n.perLevel() * s.level(n);
            }
            // Float subtraction can leave a tiny remainder when talents add nothing, so the talent
            // value is shown as 0 unless it exceeds 0.001.
            float fromTalents = s.total(row.stat) - fromTree;

            List<FormattedCharSequence> lines = new ArrayList<>();
            lines.add(Component.m_237115_(row.stat.translationKey())
                    .m_130938_(st -> st.m_178520_(colour(row.stat) & 0xFFFFFF)).m_7532_());
            lines.addAll(f_96547_.m_92923_(
                    Component.m_237115_("skill.velvarix.stat_hint." + row.stat.id()), 200));
            lines.add(Component.m_237110_("skill.velvarix.from_tree",
                    new Object[]{fromTree > 0 ? row.stat.format(fromTree) : "0"}).m_7532_());
            lines.add(Component.m_237110_("skill.velvarix.from_talents",
                    new Object[]{fromTalents > 0.001f ? row.stat.format(fromTalents) : "0"}).m_7532_());
            g.m_280245_(f_96547_, lines, mouseX, mouseY);
            return;
        }
    }

    // ============================================================
    // INPUT
    // ============================================================

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // While results are showing, any click only dismisses them, by moving resultsClosedAt up
        // to the current roll time, and reaches nothing underneath.
        if (tab == Tab.SCROLLS && resultsOpen()) {
            resultsClosedAt = ClientSkills.rolledAt();
            return true;
        }
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        if (button != 0) return false;

        // Hits are scanned from last to first, so areas added later in the frame win. The tile's
        // plus mark and the detail strip's learn button take priority over row hits beneath them.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (h.over(mouseX, mouseY)) {
                h.action.run();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The wheel moves the scrolls list 24 pixels per notch, and only left of the stats column;
        // the event is reported as handled in every case.
        if (tab == Tab.SCROLLS && mouseX < statsX) {
            scroll = Math.max(0, scroll - (int) Math.signum(delta) * 24);
        }
        return true;
    }

    @Override
    public void m_86600_() {
        // Each tick on the tree tab, the reset button's active flag follows whether any points are
        // spent. The button is found by its y, bodyBottom - STAT_ROW - 1, as placed in rebuild().
        if (tab == Tab.TREE) {
            boolean any = state().spent() > 0;
            for (net.minecraft.client.gui.components.events.GuiEventListener child : m_6702_()) {
                if (child instanceof OceanButton b && b.m_252907_() == bodyBottom - STAT_ROW - 1) {
                    if (b.f_93623_ != any) b.f_93623_ = any;
                }
            }
        }
    }

    @Override
    public void m_7379_() {
        // Closing goes back to the screen that opened this one instead of closing all screens.
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
