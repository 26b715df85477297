/*
 * Shows every SeaSpot in a two-column grid inside a panel. Each spot has an edit button that runs
 * "fc lot edit" with the spot's id and then closes the screen. The bottom row holds a publish
 * button that runs "fc lot publish" and closes, and a done button that only closes. Setup sizes
 * the panel from the wrapped hint height and the row count, and rendering reuses the same columnX
 * and rowY helpers, so the drawn rows line up with the buttons made during setup.
 */
package com.velvarix.client.screen;

import com.velvarix.client.ClientCompany;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.sea.SeaSpot;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Lists every sea spot in two columns with a button to edit its lot, plus
 * buttons to publish the lots and to close the screen.
 */
@OnlyIn(Dist.CLIENT)
public class IslandEditScreen extends Screen {
    /**
     * Consecutive rows are ROW_H + GAP = 31 pixels apart.
     */
    private static final int ROW_H = 28;
    private static final int GAP = 3;

    /**
     * These are set during setup and read by rendering and the position helpers, so drawing
     * depends on setup having run first.
     */
    private int panelX, panelY, panelW, panelH, listTop;

    public IslandEditScreen() {
        super(Component.m_237115_("lot.velvarix.screen.title"));
    }

    @Override
    protected void m_7856_() {
        SeaSpot[] spots = SeaSpot.values();
        panelW = Math.min(f_96543_ - 16, 440);
        // The hint block is 10 pixels per wrapped line at the panel's inner width.
        int hint = f_96547_.m_92923_(Component.m_237115_("lot.velvarix.screen.hint"),
                panelW - 20).size() * 10;
        // Rounds up so an odd count still gets its last row, e.g. 7 spots give (7 + 1) / 2 = 4
        // rows and 6 spots give 3.
        int rows = (spots.length + 1) / 2; // two columns of spots
        // Sums a 26 pixel title band, the hint, 6 pixels of padding, the rows and 28 pixels for
        // the bottom buttons, capped at the screen height minus 40.
        panelH = Math.min(f_96544_ - 40, 26 + hint + 6 + rows * (ROW_H + GAP) + 28);
        panelX = (f_96543_ - panelW) / 2;
        panelY = Logo.fitTop(f_96544_, panelH);
        listTop = panelY + 26 + hint + 6;

        int bw = 64;
        for (int i = 0; i < spots.length; i++) {
            SeaSpot spot = spots[i];
            int rowY = rowY(i);
            // Each edit button is 64 wide and right-aligned 6 pixels inside its column, and the
            // lambda captures this iteration's spot.
            m_142416_(new OceanButton(
                    columnX(i) + columnW() - 6 - bw, rowY + 6, bw, 16,
                    Component.m_237115_("lot.velvarix.screen.edit"), b -> {
                ClientCompany.run("fc lot edit " + spot.id());
                m_7379_();
            }).noIcon());
        }

        int by = panelY + panelH - 22;
        // The two bottom buttons share panelW - 30, which leaves 10 pixel margins and a 10 pixel
        // gap; the second takes the remainder, so with panelW 441 they are 205 and 206 wide.
        int half = (panelW - 30) / 2;
        m_142416_(new OceanButton(panelX + 10, by, half, 16,
                Component.m_237115_("lot.velvarix.screen.publish"), b -> {
            ClientCompany.run("fc lot publish");
            m_7379_();
        }).noIcon().tinted(0xFF74D69A));
        m_142416_(new OceanButton(panelX + 20 + half, by,
                panelW - 30 - half, 16, Component.m_237115_("gui.done"),
                b -> m_7379_()).noIcon());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        FCScreenStyle.panel(g, panelX, panelY, panelW, panelH);
        Logo.crown(g, panelX + panelW / 2, panelY);
        Layout.drawLeft(g, f_96547_, m_96636_(), panelX + 10, panelY + 10, panelW - 20, 0xE9F1F6);
        Layout.drawWrapped(g, f_96547_, Component.m_237115_("lot.velvarix.screen.hint"),
                panelX + 10, panelY + 24, panelW - 20, 6, 0xFF9DB0C0);

        SeaSpot[] spots = SeaSpot.values();
        for (int i = 0; i < spots.length; i++) {
            SeaSpot spot = spots[i];
            int rowY = rowY(i);
            int x = columnX(i);
            int accent = SeaSpot.tierColour(spot.tier());
            // The accent's alpha byte is dropped before it is passed to the row background.
            FCScreenStyle.tierRow(g, x, rowY, columnW(), ROW_H, accent & 0xFFFFFF, false, false, false);
            int tx = x + 8;
            // Reserves the 8 pixel inset, a 6 pixel edge, the 64 pixel edit button and a 6 pixel
            // gap, so names stop short of the button.
            int tw = columnW() - 8 - 6 - 64 - 6;
            Layout.drawLeft(g, f_96547_, Component.m_237115_(spot.nameKey()), tx,
                    rowY + FCScreenStyle.twoLineTop(ROW_H), tw, 0xE9F1F6);
            Layout.drawLeft(g, f_96547_, Component.m_237115_(spot.tierKey()), tx,
                    rowY + FCScreenStyle.twoLineTop(ROW_H) + 12, tw, accent);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private int columnW() {
        // With panelW 440, (440 - 26) / 2 gives 207 pixels per column.
        return (panelW - 10 * 2 - 6) / 2;
    }

    private int columnX(int i) {
        // Even indices go in the left column and odd ones in the right.
        return panelX + 10 + (i % 2) * (columnW() + 6);
    }

    private int rowY(int i) {
        // Integer division puts indices 2k and 2k + 1 on the same row.
        return listTop + (i / 2) * (ROW_H + GAP);
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }
}
