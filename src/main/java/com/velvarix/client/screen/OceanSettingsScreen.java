package com.velvarix.client.screen;

import com.velvarix.client.ScreenTrail;
import com.velvarix.client.ocean.MenuWeather;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.OceanTheme;
import com.velvarix.client.widget.ScrollBar;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * Two column layout base for all ocean themed settings screens, with vertical scrolling
 * for long pages. Subclasses declare their options in order; the base places them into
 * a grid, scrolls with the mouse wheel, keys and scroll bar, and clips the content to
 * the panel.
 */
public abstract class OceanSettingsScreen extends Screen implements ScreenTrail.OwnEscape, VelvaRixScreen {

    protected static final int COLUMN = 176;
    protected static final int GAP = 8;
    protected static final int ROW = 24;
    protected static final int WIDGET_HEIGHT = 20;
    protected static final int PANEL_PADDING = 6;
    /** Outer width of the options panel: two columns plus gaps and panel padding. */
    protected static final int PANEL_WIDTH = COLUMN * 2 + GAP + PANEL_PADDING * 2;
    /** Width of each options grid column, recalculated every init for small windows. */
    protected int column = COLUMN;
    protected int panelWidth = PANEL_WIDTH;

    protected final Screen lastScreen;

    private final List<WidgetFactory> factories = new ArrayList<>();
    private final List<AbstractWidget> gridWidgets = new ArrayList<>();
    protected int panelX;
    protected int panelY;
    protected int panelHeight;
    private int contentHeight;

    private final ScrollBar bar = new ScrollBar();
    private int scroll;
    private int maxScroll;

    protected OceanSettingsScreen(Screen lastScreen, Component title) {
        super(title);
        this.lastScreen = lastScreen;
    }

    @Override
    public void m_7861_() {
        // Release the calmed menu weather however the screen is left.
        MenuWeather.calm(false);
        super.m_7861_();
    }

    /**
     * Declare the options, in the intended order. A two column grid fills the panel,
     * wide options span both columns, and anything taller than the panel scrolls.
     */
    protected abstract void collectOptions();

    @FunctionalInterface
    protected interface WidgetFactory {
        AbstractWidget create(int x, int y, int width);
    }

    protected final void option(WidgetFactory factory) {
        factories.add(factory);
    }

    protected final void wideOption(WidgetFactory factory) {
        factories.add(new WideFactory(factory));
    }

    private record WideFactory(WidgetFactory inner) implements WidgetFactory {
        /**
         * Only delegates; the wrapper type itself is what marks the option as spanning both
         * columns in layout and scrolling.
         */
        @Override public AbstractWidget create(int x, int y, int width) {
            return inner.create(x, y, width);
        }
    }

    @Override
    protected void m_7856_() {
        factories.clear();
        gridWidgets.clear();
        scroll = 0;
        collectOptions();

        // First pass: measure the full layout height so the panel can be sized and scrolled.
        int rows = 0;
        // The measuring pass must follow the same rules as the placement loop and applyScroll, or
        // the content height will be wrong.
        boolean half = false;
        for (WidgetFactory factory : factories) {
            if (factory instanceof WideFactory) {
                // A wide option after an unpaired half row closes that row first, so it always
                // starts on a fresh row.
                if (half) { rows++; half = false; }
                rows++;
            } else if (half) {
                half = false;
            } else {
                rows++;
                half = true;
            }
        }
        contentHeight = rows * ROW;
        // The column fits the window after 40 pixels of margin, clamped between 96 and 180; at
        // width 400 that gives (400-40-8-12)/2 = 170.
        column = Mth.m_14045_((f_96543_ - 40 - GAP - PANEL_PADDING * 2) / 2, 96, 180);
        panelWidth = column * 2 + GAP + PANEL_PADDING * 2;
        panelX = f_96543_ / 2 - panelWidth / 2;
        panelY = 48;
        int bottom = f_96544_ - 34;
        // The panel shrinks to fit its content but never below 36 pixels, and never grows past the
        // space above the done button.
        panelHeight = Mth.m_14045_(contentHeight + PANEL_PADDING * 2, 36, Math.max(36, bottom - panelY));
        // Scrolling covers only the content that does not fit inside the padded panel; it stays at
        // zero when everything fits.
        maxScroll = Math.max(0, contentHeight - (panelHeight - PANEL_PADDING * 2));

        int left = panelX + PANEL_PADDING;
        int rightColumn = left + column + GAP;
        int startY = panelY + PANEL_PADDING;
        int y = startY;
        half = false;
        for (WidgetFactory factory : factories) {
            AbstractWidget widget;
            if (factory instanceof WideFactory) {
                if (half) { y += ROW; half = false; }
                widget = factory.create(left, y + 2, column * 2 + GAP);
                y += ROW;
            } else if (half) {
                widget = factory.create(rightColumn, y + 2, column);
                y += ROW;
                half = false;
            } else {
                widget = factory.create(left, y + 2, column);
                half = true;
            }
            gridWidgets.add(widget);
            // Grid widgets are registered as children so they receive input inside the clip, but
            // they are drawn separately so they can be clipped.
            m_142416_(widget);
        }
        m_142416_(new OceanButton(f_96543_ / 2 - 75, f_96544_ - 28, 150, 20,
            CommonComponents.f_130655_, b -> m_7379_()).noIcon());
        // Places the widgets for scroll zero, matching the layout just built.
        applyScroll();
    }

    /**
     * Repositions the grid for the current scroll using the same pairing rules as the init pass;
     * it relies on gridWidgets and factories having matching indices.
     */
    private void applyScroll() {
        int left = panelX + PANEL_PADDING;
        int rightColumn = left + column + GAP;
        int startY = panelY + PANEL_PADDING - scroll;
        int y = startY;
        boolean half = false;
        for (int i = 0; i < gridWidgets.size(); i++) {
            AbstractWidget widget = gridWidgets.get(i);
            boolean wide = factories.get(i) instanceof WideFactory;
            if (wide) {
                if (half) { y += ROW; half = false; }
                widget.m_252865_(left);
                widget.m_253211_(y + 2);
                y += ROW;
            } else if (half) {
                widget.m_252865_(rightColumn);
                widget.m_253211_(y + 2);
                y += ROW;
                half = false;
            } else {
                widget.m_252865_(left);
                widget.m_253211_(y + 2);
                half = true;
            }
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (maxScroll > 0) {
            // One wheel notch moves 12 pixels; wheel up gives a positive delta, which scrolls the
            // content up.
            scrollBy(-(int) (delta * 12));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int key, int scancode, int mods) {
        if (maxScroll > 0) switch (key) {
            case GLFW.GLFW_KEY_DOWN -> { scrollBy(24); return true; }
            case GLFW.GLFW_KEY_UP -> { scrollBy(-24); return true; }
            // A page moves one panel of content less one row, so a row stays in view, and always
            // at least one row.
            case GLFW.GLFW_KEY_PAGE_DOWN -> { scrollBy(Math.max(24, panelHeight - PANEL_PADDING * 2 - 24)); return true; }
            case GLFW.GLFW_KEY_PAGE_UP -> { scrollBy(-Math.max(24, panelHeight - PANEL_PADDING * 2 - 24)); return true; }
            case GLFW.GLFW_KEY_HOME -> { scrollBy(-maxScroll); return true; }
            case GLFW.GLFW_KEY_END -> { scrollBy(maxScroll); return true; }
        }
        return super.m_7933_(key, scancode, mods);
    }

    private void scrollBy(int dy) {
        // The target is clamped, so Home and End can simply pass the full range.
        int next = Mth.m_14045_(scroll + dy, 0, maxScroll);
        if (next == scroll) return;
        scroll = next;
        applyScroll();
    }

    @Override
    public void m_280273_(GuiGraphics graphics) {
        OceanBackground.renderBehind(graphics, f_96543_, f_96544_);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        OceanTheme.panel(graphics, panelX, panelY, panelWidth, panelHeight);
        // The scissor is inset by four pixels so that widgets scrolled partly out of view are cut
        // off at the panel border.
        graphics.m_280588_(panelX + 4, panelY + 4, panelX + panelWidth - 4, panelY + panelHeight - 4);
        for (AbstractWidget widget : gridWidgets) {
            widget.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
        graphics.m_280618_();
        // The scroll bar is 7 pixels wide, inset one pixel from the panel's right edge.
        bar.draw(graphics, panelX + panelWidth - 7 - 1, panelY + 4,
            panelY + panelHeight - 4, contentHeight, panelHeight - PANEL_PADDING * 2, scroll);
        // Fixed widgets only, such as the done button.
        for (Renderable renderable : this.f_169369_) {
            // Grid widgets were already drawn inside the clip; skipping them here stops them being
            // drawn a second time, unclipped.
            if (renderable instanceof AbstractWidget widget && gridWidgets.contains(widget)) continue;
            renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
        OceanTheme.sign(graphics, f_96543_ / 2, 14, this.f_96539_);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A non-zero result is taken as a scroll amount, using 24 per row.
        int handled = bar.clicked(mouseX, mouseY, 24);
        if (handled != 0) { scrollBy(handled); return true; }
        // Outside the clip the grid is cut from view, so only the fixed widgets, such as the done
        // button, take the click there.
        if (mouseY < panelY + 4 || mouseY >= panelY + panelHeight - 4) {
            for (GuiEventListener child : m_6702_()) {
                if (gridWidgets.contains(child) || !child.m_6375_(mouseX, mouseY, button)) continue;
                m_7522_(child);
                if (button == 0) m_7897_(true);
                return true;
            }
            return false;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_86600_() {
        OceanBackground.tick();
    }

    @Override
    public void m_7379_() {
        // Settings are saved before the screen goes back to the previous one.
        this.f_96541_.f_91066_.m_92169_();
        this.f_96541_.m_91152_(lastScreen);
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }
}
