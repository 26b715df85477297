/*
 * Shows a two-column chronicle. The left list holds every location that has a first-page title
 * translation, sorted by order, and it also holds a null row for the father's archive once the
 * heart storyline has started. The right column is rebuilt from the selected row on each init. For
 * an island, it has four page buttons, active only for pages already found. For the null row, it
 * has a tab between record buttons and scene-replay buttons. Clicking or scrolling the list
 * changes selected/scroll, and a click calls rebuildWidgets so the right-column buttons follow the
 * new selection.
 */
package com.velvarix.client.screen;

import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.ClientHeart;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.ScrollBar;
import com.velvarix.data.VelvaRixData;
import com.velvarix.location.FishingLocation;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SCinema;
import com.velvarix.npc.HeartScene;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * 编年史：左列为各岸屿档案（每处 4 页），右栏列出所选岸屿各页的已读/未读，
 * 已读的页可点开阅读。心音开始后，左列最前多一条「父亲的档案」。
 */
@OnlyIn(Dist.CLIENT)
public class ChronicleScreen extends Screen {

    /**
     * PER_ISLAND is the page count per island and also the denominator of every tally; ROW is the
     * list row height in pixels.
     */
    private static final int PER_ISLAND = 4, ROW = 16, PAD = 10;

    private final Screen parent;
    private final List<FishingLocation> islands = new ArrayList<>();
    /** 父亲档案当前显示场景回放页签（否则显示记录）。 */
    private boolean sceneTab;
    /**
     * selected indexes into islands, including the null sentinel at 0; scroll is the first visible
     * list row.
     */
    private int selected, scroll;
    private final ScrollBar bar = new ScrollBar();
    private int x, y, w, h, listW;

    public ChronicleScreen(Screen parent) {
        super(Component.m_237115_("chronicle.velvarix.archive_title"));
        this.parent = parent;
    }

    /**
     * A page counts as found when the client progress holds the key "<location path>#<index>";
     * with no progress yet, every page reads as unfound.
     */
    private static boolean found(FishingLocation location, int index) {
        var progress = ClientProgress.get();
        return progress != null
                && progress.hasFind(location.id().m_135815_() + "#" + index);
    }

    private static int count(FishingLocation location) {
        int n = 0;
        for (int i = 0; i < PER_ISLAND; i++) {
            if (found(location, i)) {
                n++;
            }
        }
        return n;
    }

    @Override
    protected void m_7856_() {
        islands.clear();
        for (FishingLocation l : VelvaRixData.allLocations()) {
            // Only locations with a translated page-0 title get a row, so a location without
            // chronicle text never appears.
            if (Language.m_128107_().m_6722_("explore.velvarix." + l.id().m_135815_() + ".0.title")) {
                islands.add(l);
            }
        }
        islands.sort((a, b) -> Integer.compare(a.order(), b.order()));
        // 「父亲的档案」是列表最前的一条哨兵（null，不是一座岸），只在心音开始后出现。
        if (ClientHeart.started()) {
            islands.add(0, null);
        }

        w = Math.min(420, f_96543_ - 24);
        h = Math.min(250, f_96544_ - 40);
        x = (f_96543_ - w) / 2;
        y = (f_96544_ - h) / 2;
        listW = Math.min(150, w / 2 - PAD);
        // Keeps selected in range when the list shrinks: for example, selected 4 with 3 rows
        // becomes 2, and an empty list gives 0.
        selected = Math.min(selected, Math.max(0, islands.size() - 1));

        m_142416_(new OceanButton(
                x + w - PAD - 70, y + h - PAD - 16, 70, 16,
                Component.m_237115_("gui.done"), b -> m_7379_()).noIcon().subtle());

        // With no rows there is nothing to select, so only the Done button exists.
        if (islands.isEmpty()) {
            return;
        }
        FishingLocation island = islands.get(selected);
        int rx = x + PAD + listW + 12, rw = w - PAD * 2 - listW - 12;
        if (island == null) {
            initFather(rx, rw);
            return;
        }
        // 纸页按钮：已读的显示标题并可点开，未读的显示占位且不可点。
        for (int i = 0; i < PER_ISLAND; i++) {
            final int idx = i;
            boolean read = found(island, i);
            Component label = read
                    ? Component.m_237115_("explore.velvarix." + island.id().m_135815_() + "." + i + ".title")
                    : Component.m_237110_("chronicle.velvarix.unread", i + 1);
            OceanButton b = new OceanButton(
                    rx, y + PAD + 26 + i * 22, rw, 18, label,
                    x -> {
                        PlayerProgress progress = ClientProgress.get();
                        // The clue is looked up per page under "clue:<path>#<idx>" and may be null
                        // when no progress or note exists; the book screen receives this screen as
                        // its return target.
                        String clue = progress == null ? null
                                : progress.guideNote("clue:" + island.id().m_135815_() + "#" + idx);
                        f_96541_.m_91152_(LoreBookScreen.read(
                                island.id().m_135815_(), idx, PER_ISLAND, clue, this));
                    }).noIcon();
            // An unread page stays visible as a numbered placeholder but is inactive, so it cannot
            // be opened.
            b.f_93623_ = read;
            if (!read) {
                b.subtle();
            }
            m_142416_(b);
        }
    }

    /** 父亲档案的记录按行分组。 */
    private static final String[][] GROUPS = {
            {"n0", "n1", "n2", "n3", "n4", "n5", "n6", "n7", "n8"},
            {"s1", "s2", "s3", "s4", "s5", "s6", "s7", "s8"},
            {"d1", "d2", "d3"}};
    /**
     * Indexes line up with GROUPS; renderFather draws each heading 30 px apart, matching the
     * button rows below them.
     */
    private static final String[] GROUP_KEYS = {"chronicle.velvarix.group_story",
            "chronicle.velvarix.group_hidden", "chronicle.velvarix.group_home"};

    private void initFather(int rx, int rw) {
        // 右上角的页签按钮在记录与场景之间切换。
        Component tabLabel = Component.m_237115_(sceneTab
                ? "chronicle.velvarix.tab_records" : "chronicle.velvarix.tab_scenes");
        int tw = f_96547_.m_92852_(tabLabel) + 16;
        // Toggling sceneTab alone would not change the buttons, so the widgets are rebuilt right
        // away.
        m_142416_(new OceanButton(rx + rw - tw, y + PAD + 8, tw, 14, tabLabel,
                b -> { sceneTab = !sceneTab; m_232761_(); }).noIcon().subtle());
        int top = y + PAD + 40;
        if (sceneTab) {
            // 3D 回放按钮独占最上一行。
            Component replay3d = Component.m_237115_("chronicle.velvarix.replay_3d");
            m_142416_(new OceanButton(
                    rx, top, Math.min(rw, f_96547_.m_92852_(replay3d) + 16), 16, replay3d,
                    b -> {
                        FCNetwork.toServer(new C2SCinema(2, "prologue", 0.0, 0.0, 0.0));
                        m_7379_(); // 请求发出后关闭界面。
                    }).noIcon());
            top += 22;
            // 已看过的场景各一个按钮，以回放模式打开；按钮自左向右排，满一行换行。
            int gx = rx, gy = top;
            for (HeartScene s : HeartScene.values()) {
                if (!ClientHeart.seen(s.bit())) {
                    continue;
                }
                Component title = Component.m_237115_("scene.velvarix." + s.id() + ".title");
                int sw = Math.min(rw, f_96547_.m_92852_(title) + 14);
                if (gx + sw > rx + rw) { gx = rx; gy += 20; }
                // The limit keeps scene buttons above the Done button's strip at the panel bottom;
                // once a row would cross it, no further scenes are added.
                if (gy + 18 > y + h - PAD - 22) {
                    break; // 放不下就不再添加。
                }
                m_142416_(new OceanButton(gx, gy, sw, 16, title,
                        b -> {
                            // The scene opens in its replay form and returns here when it ends,
                            // instead of to the world.
                            StorySceneScreen overlay = new StorySceneScreen(s.id(), 0, true);
                            overlay.returnTo(this);
                            f_96541_.m_91152_(overlay);
                        }).noIcon());
                gx += sw + 4;
            }
            return;
        }
        for (int g = 0; g < GROUPS.length; g++) {
            String[] ids = GROUPS[g];
            // 不超过 4 个的行按实际个数分列，更长的行按 9 列。
            int cols = ids.length <= 4 ? ids.length : 9;
            int gw = Math.min(ids.length <= 4 ? 36 : 30, (rw - (cols - 1) * 2) / cols);
            // The +11 puts each button row just under its group heading, which renderFather draws
            // at top+g*30.
            int gy = top + g * 30 + 11;
            for (int i = 0; i < ids.length; i++) {
                String id = ids[i];
                // The record's bit is its position in ClientHeart.RECORDS, not its position within
                // the group.
                int bit = Arrays.asList(ClientHeart.RECORDS).indexOf(id);
                boolean have = ClientHeart.hasRecord(bit);
                OceanButton b = new OceanButton(
                        rx + i * (gw + 2), gy, gw, 16,
                        Component.m_237115_("heart.velvarix.rec." + id + ".label"),
                        x -> {
                            LoreBookScreen book = LoreBookScreen.father(id);
                            book.returnTo(this);
                            f_96541_.m_91152_(book);
                        }).noIcon();
                b.f_93623_ = have;
                if (have) {
                    b.m_257544_(Tooltip.m_257550_(
                            Component.m_237115_("heart.velvarix.rec." + id + ".title")));
                } else {
                    b.subtle();
                }
                m_142416_(b);
            }
        }
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        int listTop = y + PAD + 14;
        // Only clicks inside the list column and below the title line are taken as row picks;
        // everything else goes to the widgets.
        if (mx >= x + PAD && mx < x + PAD + listW && my >= listTop) {
            int row = (int) ((my - listTop) / ROW) + scroll;
            // The bottom check ignores clicks below the last visible row even when more rows exist
            // past the scroll window.
            if (row >= 0 && row < islands.size() && my < listTop + visible() * ROW) {
                selected = row;
                m_232761_();
                return true;
            }
        }
        return super.m_6375_(mx, my, button);
    }

    private int visible() {
        // Rows that fit between the title line and the 22 px footer; with h=250 this is
        // (250-20-14-22)/16 = 12, never less than 1.
        return Math.max(1, (h - PAD * 2 - 14 - 22) / ROW);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Wheel up (positive delta) moves the list up one row; the result is clamped to
        // 0..size-visible, so a list shorter than the window never scrolls.
        scroll = Math.max(0, Math.min(Math.max(0, islands.size() - visible()), scroll - (int) Math.signum(delta)));
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        FCScreenStyle.panel(g, x, y, w, h);
        Layout.drawLeft(g, f_96547_, f_96539_, x + PAD, y + PAD, w - PAD * 2, 0xFFF2C75C);

        // 岸屿列表（带「读了几张」的进度）
        int listTop = y + PAD + 14;
        int visible = visible();
        for (int i = 0; i < visible && i + scroll < islands.size(); i++) {
            FishingLocation l = islands.get(i + scroll);
            int ry = listTop + i * ROW;
            boolean sel = i + scroll == selected;
            if (sel) {
                g.m_280509_(x + PAD, ry, x + PAD + listW, ry + ROW - 2, 0x553B6E8C);
            }
            // The father row has no page tally; it shows only its label, in the heading colour.
            int n = l == null ? 0 : count(l);
            String tally = n + "/" + PER_ISLAND;
            int tw = f_96547_.m_92895_(tally);
            if (l == null) {
                Layout.drawLeft(g, f_96547_, Component.m_237115_("chronicle.velvarix.father"),
                        x + PAD + 4, ry + 4, listW - 12, 0xFFF2C75C);
            } else {
                Layout.drawLeft(g, f_96547_, Component.m_237115_(l.nameKey()),
                        x + PAD + 4, ry + 4, listW - tw - 12, n > 0 ? 0xFFE9F1F6 : 0xFF6C7F91);
            g.m_280056_(f_96547_, tally, x + PAD + listW - tw - 4, ry + 4,
                    n >= PER_ISLAND ? 0xFF74D69A : 0xFF9DB0C0, false);
            }
        }
        // The bar spans exactly the visible rows and takes the same size/visible/scroll values as
        // the wheel clamp.
        bar.draw(g, x + PAD + listW + 2, listTop, listTop + visible * ROW,
                islands.size(), visible, scroll);

        // 右栏：岛名；一页都没读时给出轻引导
        if (!islands.isEmpty()) {
            FishingLocation island = islands.get(selected);
            int rx = x + PAD + listW + 12;
            if (island == null) {
                renderFather(g, rx, w - PAD * 2 - listW - 12);
                // Returns early because the island title and start hint below do not apply to the
                // father row, so widgets still have to be drawn here.
                super.m_88315_(g, mouseX, mouseY, partialTick);
                return;
            }
            Layout.drawLeft(g, f_96547_, Component.m_237115_(island.nameKey()),
                    rx, y + PAD + 12, w - PAD * 2 - listW - 12, 0xFF6FD0DD);
            if (count(island) == 0) {
                // The hint sits just under the fourth page button (26 + 4×22 + 4 below the panel
                // top padding).
                Layout.drawWrapped(g, f_96547_, Component.m_237115_("chronicle.velvarix.start_hint"),
                        rx, y + PAD + 26 + PER_ISLAND * 22 + 4, w - PAD * 2 - listW - 12, 3, 0xFF6C7F91);
            }
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** 父亲档案的标题、统计与各组标题；场景页签下不画组标题。 */
    private void renderFather(GuiGraphics g, int rx, int rw) {
        // The title is narrowed by 80 px so it does not run under the tab button at the top right.
        Layout.drawLeft(g, f_96547_, Component.m_237115_("chronicle.velvarix.father"),
                rx, y + PAD + 12, rw - 80, 0xFF6FD0DD);
        Component tally = Component.m_237110_("chronicle.velvarix.father_tally",
                ClientHeart.parts(), ClientHeart.recordCount(), ClientHeart.RECORDS.length);
        Layout.drawLeft(g, f_96547_, tally, rx, y + PAD + 26, rw, 0xFF9DB0C0);
        if (sceneTab) {
            return;
        }
        for (int g2 = 0; g2 < GROUP_KEYS.length; g2++) {
            Layout.drawLeft(g, f_96547_, Component.m_237115_(GROUP_KEYS[g2]),
                    rx, y + PAD + 40 + g2 * 30, rw, 0xFF6C7F91);
        }
    }

    @Override
    public void m_7379_() {
        // Closing always goes back to the screen that opened the chronicle, not to the world.
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        // Returning false lets the game keep running while this screen is open.
        return false;
    }
}
