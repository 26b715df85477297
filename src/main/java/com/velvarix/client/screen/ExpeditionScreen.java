/*
 * Shows the expedition recipes as cards in one or two columns, each with its result item, a
 * description line, and a bill of parts comparing the amount carried with the amount needed. init
 * sizes the panel from the window and creates one craft button per recipe, in list order. render
 * recomputes the same card positions and uses the loop index to reach each recipe's button,
 * enabling it only when the inventory covers the recipe. A craft button only sends the recipe id
 * to the server, and closing returns to the screen this one was opened from.
 */
package com.velvarix.client.screen;

import com.velvarix.client.WindowHints;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.Surface;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SExpeditionCraft;
import com.velvarix.saga.ExpeditionRecipes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Lists the expedition recipes, what each one costs and how much of it you carry. */
@OnlyIn(Dist.CLIENT)
public class ExpeditionScreen extends Screen implements WindowHints.Anchor {

    private static final int PAD = 10;
    private static final int CARD_H = 50;
    /**
     * Offset from the panel top to the first card row, leaving room for the title, the step cards
     * (py+22 to py+68) and the rule at py+72.
     */
    private static final int HEAD = 78;
    private static final int GAP = 5;

    private final Screen parent;
    /**
     * Current panel bounds as x, y, width, height; all zero until init has run.
     */
    @Override public int[] hintPanel() { return new int[]{px, py, pw, ph}; }

    /**
     * One button per recipe in the same order as ExpeditionRecipes.ALL, so render can find recipe
     * i's button at index i.
     */
    private final List<OceanButton> make = new ArrayList<>();
    private int px, py, pw, ph, cols;

    public ExpeditionScreen(Screen parent) {
        super(Component.m_237115_("expedition.velvarix.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Two columns only from 560 wide; for example, width 600 gives cols 2 and pw = min(584,
        // 560) = 560.
        cols = f_96543_ >= 560 ? 2 : 1;
        pw = Math.min(f_96543_ - 16, cols == 2 ? 560 : 300);
        // Ceiling division: 5 recipes in 2 columns make 3 rows.
        int rows = (ExpeditionRecipes.ALL.size() + cols - 1) / cols;
        // For 3 rows this is 78 + 6 + 3 * 55 + 30 = 279, capped at the window height minus 36.
        ph = Math.min(f_96544_ - 36, HEAD + 6 + rows * (CARD_H + GAP) + 30);
        px = (f_96543_ - pw) / 2;
        py = Logo.fitTop(f_96544_, ph);
        // The list is rebuilt on every init so its indices stay aligned with the recipe list.
        make.clear();

        // Card width shares the inner width between columns; pw 560 with 2 columns gives (560 - 20
        // - 5) / 2 = 267.
        int cw = (pw - PAD * 2 - GAP * (cols - 1)) / cols;
        for (int i = 0; i < ExpeditionRecipes.ALL.size(); i++) {
            ExpeditionRecipes.Recipe recipe = ExpeditionRecipes.ALL.get(i);
            int x = px + PAD + (i % cols) * (cw + GAP);
            int y = py + HEAD + (i / cols) * (CARD_H + GAP);
            // The button sits 6 px from the card's right edge and 5 px above its bottom, and the
            // lambda captures this recipe so each button sends its own id.
            OceanButton b = new OceanButton(x + cw - 66, y + CARD_H - 20, 60, 15,
                    Component.m_237115_("expedition.velvarix.make"),
                    btn -> FCNetwork.toServer(new C2SExpeditionCraft(recipe.id()))).noIcon().tinted(0xFF74D69A);
            make.add(b);
            m_142416_(b);
        }
        m_142416_(new OceanButton(px + pw - PAD - 64, py + ph - 22, 64, 16,
                Component.m_237115_("gui.done"), b -> m_7379_()).noIcon().subtle());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        FCScreenStyle.panel(g, px, py, pw, ph);
        Logo.crown(g, px + pw / 2, py);

        Layout.drawLeft(g, f_96547_, f_96539_, px + PAD, py + PAD - 1, pw - PAD * 2, 0xFFE9F1F6);

        // Three step cards explaining the expedition.
        int sw = (pw - PAD * 2 - GAP * 2) / 3;
        for (int k = 0; k < 3; k++) {
            int sx = px + PAD + k * (sw + GAP);
            int c = (k == 0) ? 0xFF74D69A : (k == 1) ? 0xFFF2C75C : 0xFF6FD0DD;
            Surface.card(g, sx, py + 22, sw, 46, c, 0, false);
            Layout.drawLeft(g, f_96547_, Component.m_237115_("expedition.velvarix.step" + (k + 1) + ".title"),
                    sx + 6, py + 26, sw - 12, c);
            Layout.drawWrapped(g, f_96547_, Component.m_237115_("expedition.velvarix.step" + (k + 1)),
                    sx + 6, py + 37, sw - 12, 3, 0xFF9DB0C0);
        }
        Surface.rule(g, px + PAD, py + HEAD - 6, pw - PAD * 2);

        // The inventory is read every frame, so counts and button states follow pickups and drops
        // at once.
        Inventory inv = f_96541_.f_91074_.m_150109_();
        int cw = (pw - PAD * 2 - GAP * (cols - 1)) / cols;
        // Starts empty; the last card or chip under the cursor wins, and its tooltip is drawn
        // after the widgets.
        ItemStack hovered = ItemStack.f_41583_;

        for (int i = 0; i < ExpeditionRecipes.ALL.size(); i++) {
            ExpeditionRecipes.Recipe recipe = ExpeditionRecipes.ALL.get(i);
            int x = px + PAD + (i % cols) * (cw + GAP);
            int y = py + HEAD + (i / cols) * (CARD_H + GAP);
            boolean can = ExpeditionRecipes.canMake(inv, recipe);
            // Enablement is refreshed every frame from the inventory rather than fixed at init.
            make.get(i).f_93623_ = can;

            Surface.card(g, x, y, cw, CARD_H, can ? 0xFF74D69A : 0xFF46586A, 0, false);

            // The result item on a dark backing.
            ItemStack result = recipe.sample();
            g.m_280509_(x + 5, y + 5, x + 25, y + 25, 0x66000000);
            g.m_280480_(result, x + 7, y + 7);
            g.m_280370_(f_96547_, result, x + 7, y + 7);
            if (mouseX >= x + 5 && mouseX < x + 25 && mouseY >= y + 5 && mouseY < y + 25) {
                hovered = result;
            }

            Layout.drawLeft(g, f_96547_, result.m_41786_(), x + 30, y + 6, cw - 30 - 6, 0xFFE9F1F6);
            Layout.drawLeft(g, f_96547_,
                    Component.m_237115_("expedition.velvarix.recipe." + recipe.id()),
                    x + 30, y + 17, cw - 30 - 6, 0xFF6C7F91);

            // The bill, with what you have next to it.
            int ix = x + 6, iy = y + CARD_H - 22;
            for (ExpeditionRecipes.Part part : recipe.parts()) {
                ItemStack icon = part.icon().get();
                int have = ExpeditionRecipes.have(inv, part);
                boolean enough = have >= part.count();
                // Only the shown count is capped at 99, while enough uses the real count; 150 held
                // against 64 reads "99/64".
                String amount = Math.min(have, 99) + "/" + part.count();
                // Chip width is 22 for the icon area, plus the text width, plus 6 of padding;
                // chips run left to right with 4 px gaps.
                int chipW = 22 + f_96547_.m_92895_(amount) + 6;

                Surface.well(g, ix, iy, chipW, 20);
                Surface.keyline(g, ix, iy, chipW, 20,
                        Ink.alpha(enough ? 0xFF74D69A : 0xFF24303F, enough ? 0.7f : 0.5f));
                g.m_280480_(icon, ix + 2, iy + 2);
                // Drawn above the item so the red wash and the count aren't hidden under it.
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(0, 0, 200);
                if (!enough) g.m_280509_(ix + 2, iy + 2, ix + 18, iy + 18, 0x70101820);
                g.m_280056_(f_96547_, amount, ix + 22, iy + 6, enough ? 0xFF74D69A : 0xFFF0737F, false);
                // Popping here keeps the raised depth from carrying into the next chip's item.
                g.m_280168_().m_85849_();

                if (mouseX >= ix && mouseX < ix + chipW && mouseY >= iy && mouseY < iy + 20) {
                    hovered = icon;
                }
                ix += chipW + 4;
            }
        }

        // Widgets draw after the cards so the craft buttons sit on top, and the tooltip comes last
        // so nothing covers it.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        if (!hovered.m_41619_()) g.m_280153_(f_96547_, hovered, mouseX, mouseY);
    }

    /**
     * Returning false keeps the game from pausing while this screen is open.
     */
    @Override public boolean m_7043_() { return false; }

    /**
     * Returns to the parent screen instead of closing to the game; the Done button also goes
     * through here.
     */
    @Override public void m_7379_() {
        f_96541_.m_91152_(parent);
    }
}
