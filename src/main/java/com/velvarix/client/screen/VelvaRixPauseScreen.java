package com.velvarix.client.screen;

import com.velvarix.client.ClientCompany;
import com.velvarix.client.ClientFishPass;
import com.velvarix.client.ClientPacketHandler;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.OceanTheme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Replacement pause menu: an OceanTheme panel with a nautical sign header and
 * a paired-column button grid. Settings open {@link VelvaRixOptionsScreen}.
 *
 * <p>The grid is rebuilt on every init, so a resize re-centers everything to
 * the new size.
 */
@OnlyIn(Dist.CLIENT)
public class VelvaRixPauseScreen extends Screen {

    private static final int PANEL_PADDING = 6;
    private static final int PANEL_WIDTH_MAX = 372;

    private int column = 176;
    private int panelWidth = PANEL_WIDTH_MAX;

    private final List<AbstractWidget> grid = new ArrayList<>();

    private int panelX;
    private int panelY;
    private int panelHeight;

    public VelvaRixPauseScreen() {
        super(Component.m_237115_("menu.game"));
    }

    @Override
    protected void m_7856_() {
        // The list is emptied first because init runs again on resize and would otherwise keep
        // stale widgets.
        grid.clear();
        // 156 is six 24px rows (144) plus 6px padding top and bottom; adding a row means raising
        // this value as well.
        int panelHeight = 156; // six 24px rows plus padding
        // The column width follows the window width, so init must run again after a resize to
        // refit the grid.
        this.column = OceanTheme.columnFor(f_96543_);
        // Two columns, an 8px gutter and padding on both sides; for example column 176 gives 176*2
        // + 8 + 12 = 372, which is PANEL_WIDTH_MAX.
        this.panelWidth = column * 2 + 8 + PANEL_PADDING * 2;
        int px = f_96543_ / 2 - panelWidth / 2;
        int py = FCScreenStyle.topFor(f_96544_, panelHeight, 46);
        int l = px + PANEL_PADDING;
        // The right column starts one column plus the 8px gutter past the left one, so a pair of
        // buttons lines up under one full-width button of width fw.
        int r = l + column + 8;
        int fw = column * 2 + 8;
        int y = py + PANEL_PADDING;
        // Row 1 — Return to Game (full width).
        add(new OceanButton(l, y, fw, 20, Component.m_237115_("menu.returnToGame"),
                b -> returnToGame()).withIcon(0xFF35C08A, 0xFF9BE8C6));
        y += 24;
        // Row 2 — Journal | Character.
        add(new OceanButton(l, y, column, 20, Component.m_237115_("velvarix.menu.journal"),
                b -> ClientPacketHandler.openJournal()).noIcon());
        add(new OceanButton(r, y, column, 20, Component.m_237115_("velvarix.menu.character"),
                b -> f_96541_.m_91152_(new CharacterScreen())).noIcon());
        y += 24;
        // Row 3 — Harbour | FishPass.
        add(new OceanButton(l, y, column, 20, Component.m_237115_("velvarix.menu.harbour"),
                b -> f_96541_.m_91152_(new HarbourScreen()))
                .withIcon(0xFF2790B4, 0xFF6FD0DD));
        add(new OceanButton(r, y, column, 20, Component.m_237115_("velvarix.menu.fishpass"),
                b -> ClientFishPass.open()).withIcon(0xFF7C4DFF, 0xFFC0A8FF));
        y += 24;
        // Row 4 — Companies (full width).
        add(new OceanButton(l, y, fw, 20, Component.m_237115_("velvarix.menu.company"),
                b -> ClientCompany.open()).noIcon());
        y += 24;
        // Row 5 — Settings (full width, opens our themed hub).
        add(new OceanButton(l, y, fw, 20, Component.m_237115_("menu.options"),
                b -> f_96541_.m_91152_(new VelvaRixOptionsScreen(this)))
                .withIcon(0xFF2790B4, 0xFF6FD0DD));
        y += 24;
        // Row 6 — Quit (disconnect; warm warning toned, full width).
        add(new OceanButton(l, y, fw, 20, Component.m_237115_(quitKey()), b -> {
            // The button is turned off before disconnecting so a second click cannot start a
            // second teardown.
            b.f_93623_ = false;
            disconnect();
        }).withIcon(0xFFE3654F, 0xFFB84A38));

        this.panelX = px;
        this.panelY = py;
        this.panelHeight = panelHeight;
    }

    private void add(AbstractWidget w) { grid.add(w); m_142416_(w); }

    private void returnToGame() {
        // Closing the screen and then grabbing the mouse returns input to the game; the close
        // handler at the end of the class takes this same path.
        f_96541_.m_91152_(null);
        f_96541_.f_91067_.m_91601_();
    }

    /** Mirrors vanilla: integrated server → return to menu (save), else disconnect. */
    private String quitKey() {
        return f_96541_.m_91090_() ? "menu.returnToMenu" : "menu.disconnect";
    }

    private void disconnect() {
        // Integrated is read before the world is disconnected, so the correct shutdown path is
        // chosen even as client state is torn down.
        boolean integrated = f_96541_.m_91090_();
        if (f_96541_.f_91073_ != null) f_96541_.f_91073_.m_7462_();
        // A local world is cleared behind a saving screen; a remote one is simply disconnected.
        // Both ways end on the title screen.
        if (integrated) f_96541_.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        else f_96541_.m_91399_();
        f_96541_.m_91152_(new TitleScreen());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Darken the world behind the panel.
        super.m_280273_(g);
        // The panel goes on after the dim backdrop and before the widgets, so the buttons draw on
        // top of it.
        OceanTheme.panel(g, panelX, panelY, panelWidth, panelHeight);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        // Nautical sign hanging above the panel.
        OceanTheme.sign(g, f_96543_ / 2, Math.max(10, panelY - 40), f_96539_);
    }

    // Pauses the singleplayer world.
    @Override public boolean m_7043_() { return true; }

    @Override public void m_7379_() { returnToGame(); }
}
