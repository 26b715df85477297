/*
 * Shows feed kinds in two sections: kinds that pop up and cannot be hidden, each marked as always
 * shown, and hideable kinds, each with a toggle button that flips its stored preference in
 * FeedPrefs. Setup works out the panel geometry and creates one toggle per hideable kind. place()
 * clamps the scroll offset and moves each toggle to its row, showing only toggles that fit inside
 * the list area. Rendering calls place() every frame, then draws the text clipped to the list. The
 * scroll bar and the mouse wheel change the scroll offset and then call place().
 */
package com.velvarix.client.screen;

import com.velvarix.client.FeedPrefs;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.ScrollBar;
import com.velvarix.feed.FeedKind;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Lists which feed messages always pop up and lets the player hide or show the optional ones.
 */
@OnlyIn(Dist.CLIENT) 
public class NotificationSettingsScreen extends Screen {

    /**
     * ROW is the height of one kind's row and HEAD the height of a section heading;
     * contentHeight() and every y offset are built from these two values.
     */
    private static final int ROW = 20, HEAD = 14, PANEL_W = 300;

    private final Screen parent;
    private int panelX, panelY, panelH, listTop, listBottom, scroll;
    private final ScrollBar bar = new ScrollBar();
    private final List<OceanButton> toggles = new ArrayList<>();

    public NotificationSettingsScreen(Screen parent) {
        super(Component.m_237115_("feed.velvarix.settings.title"));
        this.parent = parent;
    }

    private static List<FeedKind> important() {
        List<FeedKind> out = new ArrayList<>();
        for (FeedKind k : FeedKind.values()) if (k.popup() && !k.hideable()) out.add(k);
        return out;
    }

    private static List<FeedKind> optional() {
        List<FeedKind> out = new ArrayList<>();
        for (FeedKind k : FeedKind.values()) if (k.hideable()) out.add(k);
        return out;
    }

    private int contentHeight() {
        // For example, 3 important and 4 optional kinds give 14 + 60 + 14 + 80 = 168 pixels.
        return HEAD + important().size() * ROW + HEAD + optional().size() * ROW;
    }

    @Override
    protected void m_7856_() {
        this.m_169413_();
        toggles.clear();

        // 26 pixels of header and 34 of footer surround the list; with 168 pixels of content the
        // panel is 228 tall unless the screen is shorter than 268.
        panelH = Math.min(this.f_96544_ - 40, 26 + contentHeight() + 34);
        panelX = (this.f_96543_ - PANEL_W) / 2;
        panelY = Logo.fitTop(this.f_96544_, panelH);
        listTop = panelY + 26;
        listBottom = panelY + panelH - 32;

        int btnW = 96;
        for (FeedKind k : optional()) {
            boolean hidden = FeedPrefs.hidden(k);
            // x keeps 12 pixels of padding, 7 for the scroll bar and a 4 pixel gap at the right
            // edge; y starts at 0 and is set by place(). Pressing the button flips the preference
            // and reruns setup so the label and tint update, restoring the scroll offset
            // afterwards.
            OceanButton b = new OceanButton(panelX + PANEL_W - 12 - 7 - 4 - btnW, 0, btnW, 16,
                    Component.m_237115_(hidden ? "feed.velvarix.settings.hidden" : "feed.velvarix.settings.shown"),
                    e -> { FeedPrefs.set(k, !FeedPrefs.hidden(k)); int s = scroll; this.m_7856_(); scroll = s; })
                    .noIcon().tinted(hidden ? 0xFF9DB0C0 : k.colour());
            toggles.add(this.m_142416_(b));
        }
        this.m_142416_(new OceanButton(panelX + PANEL_W / 2 - 50, panelY + panelH - 26, 100, 18,
                Component.m_237115_("gui.done"), b -> this.m_7379_()).noIcon());
        place();
    }

    private void place() {
        // The scroll offset runs from 0 up to content minus visible height, or stays 0 when
        // everything fits; 168 content over a 120 list allows at most 48.
        scroll = Mth.m_14045_(scroll, 0, Math.max(0, contentHeight() - (listBottom - listTop)));
        int y = listTop - scroll + HEAD + important().size() * ROW + HEAD; // optional rows
        for (OceanButton b : toggles) {
            b.m_253211_(y);
            // A toggle counts only if its row, less 4 pixels, lies wholly inside the list, so
            // partly scrolled-out buttons are hidden.
            b.f_93624_ = y >= listTop && y + ROW - 4 <= listBottom;
            y += ROW;
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        place();
        this.m_280273_(g);
        FCScreenStyle.panel(g, panelX, panelY, PANEL_W, panelH);
        Logo.crown(g, panelX + PANEL_W / 2, panelY);

        int x = panelX + 12;
        int w = PANEL_W - 35;
        Layout.drawLeft(g, this.f_96547_, this.f_96539_, x, panelY + 10, w, 0xFF6FD0DD); // soft cyan title

        g.m_280588_(panelX, listTop, panelX + PANEL_W, listBottom);
        // This start point mirrors the one in place(), so each drawn label lines up with its
        // toggle.
        int y = listTop - scroll;

        Layout.drawLeft(g, this.f_96547_, Component.m_237115_("feed.velvarix.settings.important"), x, y + 2, w, 0xFF9DB0C0);
        y += HEAD;
        for (FeedKind k : important()) {
            Layout.drawLeft(g, this.f_96547_, Component.m_237115_(k.translationKey()), x, y + 4, w / 2, k.colour());
            Layout.drawRight(g, this.f_96547_, Component.m_237115_("feed.velvarix.settings.always"), x + w, y + 4, w / 2, 0xFF9DB0C0);
            y += ROW;
        }
        Layout.drawLeft(g, this.f_96547_, Component.m_237115_("feed.velvarix.settings.optional"), x, y + 2, w, 0xFF9DB0C0);
        y += HEAD;
        for (FeedKind k : optional()) {
            Layout.drawLeft(g, this.f_96547_, Component.m_237115_(k.translationKey()), x, y + 4, w - 100, k.colour());
            y += ROW; // toggle drawn by the button above, not by us
        }
        g.m_280618_();

        // The bar's x matches the 7 pixels reserved beside the toggles.
        bar.draw(g, panelX + PANEL_W - 12 - 7, listTop, listBottom, contentHeight(), listBottom - listTop, scroll);
        super.m_88315_(g, mx, my, pt);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        int d = bar.clicked(mx, my, 20);
        if (d != 0) { scroll += d; place(); return true; }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double scrollY) {
        // Each wheel notch moves one ROW (20 pixels), and place() clamps the result.
        scroll -= (int) Math.signum(scrollY) * 20; place(); return true;
    }

    @Override
    public void m_7379_() { this.f_96541_.m_91152_(parent); }

    @Override public boolean m_7043_() { return false; }
}
