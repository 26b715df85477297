/*
 * Gives subclasses a scrolling row list inside a centred panel; they supply rowCount, renderRow
 * and rowClicked. scroll is a pixel offset held between 0 and maxScroll, and m_7856_ derives
 * maxScroll from the row count and panel height. The wheel, the keys and the scroll bar all move
 * scroll through scrollBy, and rowAt turns a mouse position plus scroll into the row index used
 * for both hover and clicks. Ticks drive OceanBackground's menu ambience, and closing returns to
 * lastScreen.
 */
package com.velvarix.client.screen;

import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.OceanTheme;
import com.velvarix.client.widget.ScrollBar;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * Base for the VelvaRix selection lists: a dim ocean backdrop, the sign title above a panel, and a scrolling row list.
 * Subclasses supply the rows.
 */
public abstract class OceanListScreen extends Screen implements VelvaRixScreen {
    protected static final int ROW_HEIGHT = 22;
    protected static final int PANEL_WIDTH_MAX = 400;
    protected int panelWidth = PANEL_WIDTH_MAX;
    protected static final int PADDING = 6;

    protected final Screen lastScreen;
    protected int panelX, panelY, panelHeight, scroll, maxScroll;
    private final ScrollBar bar = new ScrollBar();

    protected OceanListScreen(Screen lastScreen, Component title) {
        super(title);
        this.lastScreen = lastScreen;
    }

    protected abstract int rowCount();
    protected abstract void renderRow(GuiGraphics g, int index, int x, int y, int w, int h, boolean hovered);
    protected abstract void rowClicked(int index, int button);

    /** Optional extra footer button next to Done. */
    protected OceanButton extraButton() {
        // A returned button is moved to the left footer slot, so its own position is ignored; null
        // leaves one centred closing button.
        return null;
    }

    @Override
    protected void m_7856_() {
        panelWidth = OceanTheme.panelWidth(f_96543_, PANEL_WIDTH_MAX);
        panelX = f_96543_ / 2 - panelWidth / 2;
        panelY = 48;
        // Leaves 34 px below the panel for the footer row at height - 28, and is never under 34
        // px.
        panelHeight = Math.max(34, f_96544_ - 34 - panelY);
        // Content height minus visible height without padding: 10 rows in a 200 px panel give 220
        // - 188 = 32. Re-clamping keeps an older scroll within the new range after a resize.
        maxScroll = Math.max(0, rowCount() * ROW_HEIGHT - (panelHeight - PADDING * 2));
        scroll = Mth.m_14045_(scroll, 0, maxScroll);
        OceanButton extra = extraButton();
        if (extra != null) {
            extra.m_252865_(f_96543_ / 2 - 150 - 4);
            extra.m_253211_(f_96544_ - 28);
            m_142416_(extra);
            m_142416_(new OceanButton(f_96543_ / 2 + 4, f_96544_ - 28, 150, 20, CommonComponents.f_130655_, b -> m_7379_()).noIcon());
        } else {
            m_142416_(new OceanButton(f_96543_ / 2 - 75, f_96544_ - 28, 150, 20, CommonComponents.f_130655_, b -> m_7379_()).noIcon());
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (maxScroll > 0) {
            // Each wheel step moves 14 px, and the sign flip makes a positive delta scroll up. The
            // event is consumed only while there is something to scroll.
            scrollBy(-(int) (delta * 14.0));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (maxScroll > 0) {
            // One page is the visible height less one row, so a row stays in view across the jump;
            // a 200 px panel gives 166.
            int page = Math.max(ROW_HEIGHT, panelHeight - PADDING * 2 - ROW_HEIGHT);
            switch (keyCode) {
                case 264 -> { scrollBy(ROW_HEIGHT); return true; }            // down
                case 265 -> { scrollBy(-ROW_HEIGHT); return true; }           // up
                case 266 -> { scrollBy(-page); return true; }                 // page up
                case 267 -> { scrollBy(page); return true; }                  // page down
                case 268 -> { scroll = 0; return true; }                      // home
                case 269 -> { scroll = maxScroll; return true; }              // end
                default -> {}
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    protected void scrollBy(int pixels) {
        scroll = Mth.m_14045_(scroll + pixels, 0, maxScroll);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The scroll bar sees the click first; a nonzero result is a pixel amount to scroll by.
        int drag = bar.clicked(mouseX, mouseY, ROW_HEIGHT);
        if (drag != 0) { scrollBy(drag); return true; }
        int index = rowAt(mouseX, mouseY);
        if (index >= 0) {
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11941_, 1.4F, 0.35F));
            rowClicked(index, button);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    protected int rowAt(double mouseX, double mouseY) {
        int rowX = panelX + PADDING, rowWidth = panelWidth - PADDING * 2, top = panelY + PADDING;
        if (mouseX < rowX || mouseX > rowX + rowWidth || mouseY < top || mouseY > panelY + panelHeight - PADDING) return -1;
        // With top 54, scroll 30 and mouseY 70, this gives (16 + 30) / 22 = row 2; indexes past
        // rowCount become -1.
        int index = (int) ((mouseY - top + scroll) / ROW_HEIGHT);
        return index >= 0 && index < rowCount() ? index : -1;
    }

    @Override
    public void m_280273_(GuiGraphics graphics) {
        OceanBackground.deep(graphics, f_96543_, f_96544_);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);

        OceanTheme.panel(g, panelX, panelY, panelWidth, panelHeight);

        int listX = panelX + PADDING;
        int listWidth = panelWidth - PADDING * 2 - (maxScroll > 0 ? 5 : 0);
        int top = panelY + PADDING;
        int hover = rowAt(mouseX, mouseY);

        // Rows are drawn between m_280588_ over the panel inset by 4 px and m_280618_, so partly
        // scrolled rows are cut at the panel edge.
        g.m_280588_(panelX + 4, panelY + 4, panelX + panelWidth - 4, panelY + panelHeight - 4);
        for (int i = 0; i < rowCount(); i++) {
            int rowY = top + i * ROW_HEIGHT - scroll;
            // Skips rows wholly off the panel; each row is drawn 20 px high, leaving a 2 px gap.
            if (rowY + ROW_HEIGHT < top - ROW_HEIGHT || rowY > panelY + panelHeight) continue;
            renderRow(g, i, listX, rowY, listWidth, ROW_HEIGHT - 2, hover == i);
        }
        g.m_280618_();

        bar.draw(g, panelX + panelWidth - 7 - 2, panelY + 4, panelY + panelHeight - 4, rowCount() * ROW_HEIGHT, panelHeight - PADDING * 2, scroll);

        // Widgets are drawn here rather than through super, and the sign title comes last so it
        // sits over them.
        for (Renderable r : this.f_169369_) r.m_88315_(g, mouseX, mouseY, partialTick);
        OceanTheme.sign(g, f_96543_ / 2, 14, this.f_96539_);
    }

    @Override
    public void m_86600_() {
        OceanBackground.tick();
    }

    @Override
    public void m_7379_() {
        this.f_96541_.f_91066_.m_92169_();
        this.f_96541_.m_91152_(lastScreen);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
