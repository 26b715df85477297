/*
 * Shows the cargo hold as a container screen sized to the menu's row count, with the player
 * inventory below it. When the player is at sea it adds a sell button that asks the server to sell
 * the hold. The screen then keeps that button's enabled state and tooltip in step with the total
 * market price of the fish in the hold.
 */
package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.client.ClientMarket;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.fish.FishStack;
import com.velvarix.menu.CargoMenu;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SMenuButton;
import com.velvarix.sea.OpenSea;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The cargo hold; at sea its fish can be sold from here. */
@OnlyIn(Dist.CLIENT)
public class CargoScreen extends AbstractContainerScreen<CargoMenu> {

    private OceanButton sell;

    public CargoScreen(CargoMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = 176;
        // Height grows by 18 per cargo row; with 3 rows it is 174, which puts the inventory label
        // at 80 on the next line.
        this.f_97727_ = 120 + menu.rows() * 18;
        this.f_97731_ = f_97727_ - 94;
        this.f_97728_ = 8;
        this.f_97729_ = 6;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Centre it, but leave the crown room above it.
        this.f_97736_ = Logo.fitTop(f_96544_, f_97727_);

        // Away from the sea no button is made, so sell stays null and the per-update price scan is
        // skipped.
        if (OpenSea.isSea(f_96541_.f_91073_)) {
            sell = new OceanButton(f_97735_ + f_97726_ - 8 - 96, f_97736_ + f_97731_ - 3, 96, 13,
                    Component.m_237110_("gui.velvarix.cargo.sell_at_sea", 15),
                    btn -> {
                        if (f_96541_.f_91072_ != null) {
                            // Sends button id 0 for this menu's container id; the sale itself is
                            // carried out by whatever the server does with that id.
                            FCNetwork.CHANNEL.sendToServer(new C2SMenuButton(f_97732_.f_38840_, 0));
                        }
                    }).noIcon().tinted(-866468);
            m_142416_(sell);
        }
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        if (sell == null) return;

        long full = 0L;
        // Only the first rows * 9 slots are scanned, so the player inventory slots that follow
        // them never count toward the price.
        for (int i = 0; i < f_97732_.rows() * 9; i++) {
            ItemStack stack = f_97732_.m_38853_(i).m_7993_();
            if (FishStack.isFish(stack)) full += ClientMarket.price(stack);
        }
        // The button is disabled when the hold holds no priced fish, and its tooltip then shows
        // why instead of the sea price against the full price.
        sell.f_93623_ = full > 0L;
        sell.m_257544_(Tooltip.m_257550_(full > 0L
                ? Component.m_237110_("gui.velvarix.cargo.sell_at_sea_tip",
                Units.grouped(CargoMenu.seaPrice(full)), Units.grouped(full))
                : Component.m_237115_("gui.velvarix.cargo.sell_at_sea_empty")));
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        FCScreenStyle.panel(g, f_97735_, f_97736_, f_97726_, f_97727_);
        Logo.crown(g, f_97735_ + f_97726_ / 2, f_97736_);
        FCScreenStyle.slotGrid(g, f_97735_ + 8, f_97736_ + 18, 9, f_97732_.rows());
        // Starts 20 pixels below the last cargo row, matching the inventory label placed at height
        // - 94.
        FCScreenStyle.playerInventory(g, f_97735_ + 8, f_97736_ + 38 + f_97732_.rows() * 18);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        Layout.drawLeft(g, f_96547_, f_96539_, f_97728_, f_97729_, f_97726_ - f_97728_ * 2, 15331830);
        g.m_280614_(f_96547_, f_169604_, 8, f_97731_, 10334400, false);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        m_280072_(g, mouseX, mouseY);
    }
}
