/*
 * Builds and draws the storage chest window: the chest grid and player inventory on the left, and
 * a side panel on the right with tier pips, slot counts, the next upgrade's gain, the player's
 * coins, and upgrade and sort buttons. Page tabs, the upgrade button, the sort button and
 * scrolling all use the same menu button call with a numeric id. Page tabs use ids 0 to pages-1,
 * upgrade uses 100 and sort uses 101. Each tick re-reads the menu's page so the tabs stay current.
 */
package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.block.entity.StorageChestBlockEntity;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.Prices;
import com.velvarix.client.Tutorial;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.Surface;
import com.velvarix.menu.StorageMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The storage chest screen: a side panel beside the item grid shows the tier, the slot count,
 * what the next upgrade buys, and the coin upgrade button. The page button strip sits on the
 * title row when the chest has more than one page.
 */
@OnlyIn(Dist.CLIENT)
public class StorageScreen extends AbstractContainerScreen<StorageMenu> {
    private static final int SIDE_W = 136;
    private final List<OceanButton> tabs = new ArrayList<>();

    public StorageScreen(StorageMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = 176;
        // Height grows 18 per chest row, so 3 rows gives 168 and 6 rows gives 222; the next line
        // then puts f_97731_ 94 above the bottom, 74 or 128.
        f_97727_ = 114 + menu.rows() * 18;
        f_97731_ = f_97727_ - 94;
        f_97728_ = 8;
        f_97729_ = 6;
    }

    @Override
    protected void m_7856_() {
        Tutorial.markStorageOpened();
        super.m_7856_();
        f_97736_ = Logo.fitTop(f_96544_, f_97727_);
        // Shift the whole window left so the side panel fits on screen.
        f_97735_ = (f_96543_ - f_97726_ - SIDE_W - 4) / 2;

        // Clearing first means the list never keeps buttons from an earlier call to this method,
        // so index i stays page i in the tick loop.
        tabs.clear();
        int pages = f_97732_.pages();
        if (pages > 1) {
            int w = 16;
            // The strip ends just inside the panel's right edge, on the title row.
            int x = f_97735_ + f_97726_ - 8 - pages * (w + 2) + 2;
            for (int i = 0; i < pages; i++) {
                // The lambda needs an effectively final copy of the loop index.
                final int page = i;
                OceanButton b = new OceanButton(x + i * (w + 2), f_97736_ + 3, w, 12, Component.m_237113_(String.valueOf(i + 1)),
                        btn -> f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, page)).noIcon().subtle();
                tabs.add(m_142416_(b));
            }
        }

        int sx = f_97735_ + f_97726_ + 4;
        int tier = f_97732_.tier();
        // The upgrade button appears only below the top tier and only when own() holds.
        if (tier < StorageChestBlockEntity.maxTier() && f_97732_.own()) {
            // The cost is worked out once here, and the costing supplier hands back this fixed
            // value.
            long cost = Prices.of(StorageChestBlockEntity.upgradeCost(tier));
            OceanButton upgrade = new OceanButton(sx + 6, f_97736_ + 102, SIDE_W - 12, 18,
                    Component.m_237110_("storage.velvarix.upgrade_button", Units.grouped(cost)),
                    OceanButton.costing(() -> cost, () ->
                            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 100))).noIcon().tinted(-866468);
            upgrade.f_93623_ = true;
            m_142416_(upgrade);
        }
        OceanButton sort = new OceanButton(sx + 6, f_97736_ + 130, SIDE_W - 12, 16,
                Component.m_237115_("storage.velvarix.sort_button"),
                btn -> f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 101)).noIcon().subtle();
        sort.m_257544_(Tooltip.m_257550_(Component.m_237115_("storage.velvarix.sort_hint")));
        m_142416_(sort);
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        for (int i = 0; i < tabs.size(); i++) {
            // The current page's tab gets false and every other tab true. This is recomputed every
            // tick, so it follows page changes made by scrolling.
            tabs.get(i).f_93623_ = i != f_97732_.page();
        }
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        FCScreenStyle.panel(g, f_97735_, f_97736_, f_97726_, f_97727_);
        Logo.crown(g, f_97735_ + f_97726_ / 2, f_97736_);
        // The grid is 9 columns wide starting 18 below the top. The player inventory begins 14
        // pixels under the grid's bottom edge.
        FCScreenStyle.slotGrid(g, f_97735_ + 8, f_97736_ + 18, 9, f_97732_.rows());
        FCScreenStyle.playerInventory(g, f_97735_ + 8, f_97736_ + 32 + f_97732_.rows() * 18);
        side(g);
    }

    private void side(GuiGraphics g) {
        int x = f_97735_ + f_97726_ + 4, y = f_97736_;
        FCScreenStyle.panel(g, x, y, SIDE_W, 152);
        int tier = f_97732_.tier(), max = StorageChestBlockEntity.maxTier();
        int inner = SIDE_W - 12;
        Layout.drawLeft(g, f_96547_, Component.m_237115_("storage.velvarix.side_title"), x + 6, y + 6, inner, -866468);
        Layout.drawLeft(g, f_96547_, Component.m_237110_("storage.velvarix.tier", tier, max), x + 6, y + 19, inner, -6442816);

        // Tier pips: one tick per tier, lit up to the current one.
        int seg = (inner - (max - 1)) / max;
        for (int i = 0; i < max; i++) {
            g.m_280509_(x + 6 + i * (seg + 1), y + 31, x + 6 + i * (seg + 1) + seg, y + 34,
                    i < tier ? -866468 : -14405569);
        }

        Layout.drawLeft(g, f_96547_, Component.m_237110_("storage.velvarix.slots_now", StorageChestBlockEntity.capacity(tier)), x + 6, y + 40, inner, -1445386);

        // At the top tier there is nothing to buy, so the panel stops after the maxed note.
        if (tier >= max) {
            Layout.drawWrapped(g, f_96547_, Component.m_237115_("storage.velvarix.maxed"), x + 6, y + 56, inner, 3, -9120102);
            return;
        }
        if (!f_97732_.own()) {
            // Not this player's chest: no upgrade details are shown.
            Layout.drawWrapped(g, f_96547_, Component.m_237115_("storage.velvarix.not_yours"), x + 6, y + 56, inner, 5, -6442816);
            return;
        }
        // What the next upgrade actually gives.
        int next = tier + 1;
        // If the next tier adds a page, the new page count is shown. Otherwise the row count is
        // shown.
        Component gain = StorageChestBlockEntity.pages(next) > StorageChestBlockEntity.pages(tier)
                ? Component.m_237110_("storage.velvarix.gain_page", StorageChestBlockEntity.pages(next))
                : Component.m_237110_("storage.velvarix.gain_row", StorageChestBlockEntity.rows(next));
        Layout.drawLeft(g, f_96547_, Component.m_237110_("storage.velvarix.slots_next", StorageChestBlockEntity.capacity(next)), x + 6, y + 52, inner, -9120102);
        Layout.drawWrapped(g, f_96547_, gain, x + 6, y + 64, inner, 2, -6442816);

        // Your balance, so you can see the distance to the upgrade cost.
        long cost = Prices.of(StorageChestBlockEntity.upgradeCost(tier));
        // The balance turns from one colour to the other as coins reach the cost.
        boolean afford = ClientProgress.get().coins() >= cost;
        Layout.drawLeft(g, f_96547_, Component.m_237110_("storage.velvarix.have", Units.grouped(ClientProgress.get().coins())),
                x + 6, y + 89, inner, afford ? -9666671 : -1019009);
        // The keyline sits one pixel outside the upgrade button: the button is at sx + 6, top +
        // 102, 124 by 18, and the line is at x + 5, y + 101, 126 by 20.
        if (f_97732_.own()) Surface.keyline(g, x + 5, y + 101, SIDE_W - 10, 20, Ink.alpha(-866468, 0.25F));
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        // Title width leaves room for the tab strip. With 3 pages, tabsW = 58 and the title gets
        // 176 - 16 - 58 = 102 pixels.
        int tabsW = f_97732_.pages() > 1 ? f_97732_.pages() * 18 + 4 : 0;
        Component name = f_97732_.pages() > 1 ? Component.m_237115_("storage.velvarix.title_short") : f_96539_;
        Layout.drawLeft(g, f_96547_, name, f_97728_, f_97729_, f_97726_ - f_97728_ * 2 - tabsW, 15331830);
        g.m_280614_(f_96547_, f_169604_, 8, f_97731_, 10334400, false);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The call before super draws beneath everything super renders, and the call after it
        // draws on top.
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        m_280072_(g, mouseX, mouseY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int pages = f_97732_.pages();
        // Scrolling over the chest grid flips pages.
        if (pages > 1 && mouseY < f_97736_ + 18 + f_97732_.rows() * 18 && mouseX >= f_97735_ && mouseX < f_97735_ + f_97726_) {
            // A positive delta steps back a page. The result is clamped, so on page 0 it stays 0
            // and nothing is sent, but the scroll is still consumed.
            int next = Math.max(0, Math.min(pages - 1, f_97732_.page() - (int) Math.signum(delta)));
            if (next != f_97732_.page()) f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, next);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }
}
