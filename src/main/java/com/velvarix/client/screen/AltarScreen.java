/*
 * Drives the client side of the altar container. m_7856_ builds one price button per AltarUpgrade
 * and two offer buttons, and each click sends a C2SMenuButton with the container id and a button
 * id to the server. refresh relabels and enables the upgrade buttons from the ClientProgress altar
 * entry for the menu's location; it runs after init, after each click and on every m_181908_ call.
 * The background and label passes read the same progress to draw tinted plates, pips, effect
 * values and the essence balance. All passes share the row geometry: rows start 35 down and sit 30
 * apart.
 */
package com.velvarix.client.screen;

import com.velvarix.altar.AltarProgress;
import com.velvarix.altar.AltarUpgrade;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.data.VelvaRixData;
import com.velvarix.fish.Rarity;
import com.velvarix.menu.AltarMenu;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SMenuButton;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Altar screen: shows each location upgrade's level as rarity-tinted
 * pips and the essence price for the next step, plus an offer slot.
 */
@OnlyIn(Dist.CLIENT)
public class AltarScreen extends AbstractContainerScreen<AltarMenu> {

    private static final int BUTTON_W = 56;
    private static final int EDGE = 14;
    private static final int INVENTORY_Y = 219;
    static final int INVENTORY_X = 79;

    /**
     * With f_97726_ at 320 this gives 320 - 14 - 56 = 250, so the buttons end 14 pixels from the
     * right edge.
     */
    private int buttonX() { return this.f_97726_ - EDGE - BUTTON_W; }
    /**
     * This is 242 for the default width. Pips and row text must end here, 8 pixels short of the
     * buttons.
     */
    private int contentRight() { return this.buttonX() - 8; }

    /**
     * Holds only the upgrade buttons, keyed by upgrade, so refresh can find each one without
     * touching the two offer buttons.
     */
    private final Map<AltarUpgrade, OceanButton> buttons = new EnumMap<>(AltarUpgrade.class);

    private static final int LINE = 9;
    private static final int EFFECT_W = 46;

    public AltarScreen(AltarMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 320;
        this.f_97727_ = 302;
        this.f_97731_ = 209; // "Inventory" label sits just above the player grid (79,219)
        this.f_97728_ = EDGE;
        this.f_97729_ = 7;
    }

    @Override protected void m_7856_() {
        super.m_7856_();
        // f_97736_ is set after super.m_7856_ returns, and every button built below reads it, so
        // this line must stay ahead of them.
        this.f_97736_ = Logo.fitTop(this.f_96544_, this.f_97727_);
        // Clearing first leaves the map holding only the buttons created in this pass.
        this.buttons.clear();
        // One right-aligned upgrade trigger per row.
        AltarUpgrade[] values = AltarUpgrade.values();
        for (int i = 0; i < values.length; i++) {
            AltarUpgrade upgrade = values[i];
            // The y expression reduces to f_97736_ + 35 + i * 30. That is 4 below the plate top of
            // 35 + i * 30 - 4 drawn in the background, e.g. row 1 at 65.
            OceanButton button = new OceanButton(f_97735_ + buttonX(), f_97736_ + 35 + i * 30 - 4 + 4, BUTTON_W, 18,
                Component.m_237113_("-"), b -> click(upgrade.ordinal())).noIcon();
            this.buttons.put(upgrade, button);
            m_142416_(button);
        }
        // Single and batch offer buttons to the right of the offer slot.
        int offerLeft = 38, offerY = f_97736_ + 185;
        int remaining = this.f_97726_ - EDGE - offerLeft;
        // With width 320: remaining = 320 - 14 - 38 = 268 and offerW = (268 - 8) / 2 = 130. The
        // second button then starts at 38 + 138 = 176 and ends at 306, leaving the 14-pixel edge.
        int offerW = (remaining - 8) / 2;
        m_142416_(new OceanButton(f_97735_ + offerLeft, offerY, offerW, 20,
            Component.m_237115_("gui.velvarix.offer"), b -> click(100)).noIcon());
        m_142416_(new OceanButton(f_97735_ + offerLeft + offerW + 8, offerY, offerW, 20,
            Component.m_237115_("gui.velvarix.offer_all"), b -> click(101)).noIcon());
        refresh();
    }

    private void click(int id) {
        // Nothing is sent or refreshed when f_96541_ or its f_91072_ is null.
        if (this.f_96541_ == null || this.f_96541_.f_91072_ == null) return;
        FCNetwork.CHANNEL.sendToServer(new C2SMenuButton(this.f_97732_.f_38840_, id));
        refresh(); // optimistic
    }

    /**
     * Repricing on every call keeps the labels and the enabled state in step with whatever
     * ClientProgress currently holds.
     */
    @Override protected void m_181908_() {
        super.m_181908_();
        refresh();
    }

    private AltarProgress progress() {
        return ClientProgress.get().altar(this.f_97732_.locationId());
    }

    /** Re-prices the upgrade buttons from the player's levels + essence. */
    private void refresh() {
        AltarProgress p = progress();
        for (Map.Entry<AltarUpgrade, OceanButton> e : buttons.entrySet()) {
            AltarUpgrade up = e.getKey();
            OceanButton b = e.getValue();
            int cur = p.level(up);
            // Using >= means any level at or above maxLevel shows the maxed label and disables the
            // button.
            if (cur >= up.maxLevel()) {
                b.m_93666_(Component.m_237115_("gui.velvarix.maxed"));
                b.f_93623_ = false;
                continue;
            }
            int cost = up.costTo(cur);
            b.m_93666_(Component.m_237113_(String.valueOf(cost)));
            // For example, 40 essence against a cost of 50 leaves the button disabled but still
            // showing 50.
            b.f_93623_ = p.essence() >= cost; // clickable means affordable
        }
    }

    @Override protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        FCScreenStyle.panel(g, f_97735_, f_97736_, f_97726_, f_97727_);
        Logo.crown(g, f_97735_ + f_97726_ / 2, f_97736_);
        FCScreenStyle.inset(g, f_97735_ + 10, f_97736_ + 18, f_97726_ - 20, 12); // essence band
        // Each upgrade is a tier-bordered plate (level 0 = plain, untiered).
        AltarProgress p = progress();
        for (int i = 0; i < AltarUpgrade.values().length; i++) {
            AltarUpgrade u = AltarUpgrade.values()[i];
            int lvl = p.level(u);
            // Level 0 gets a fixed tint. Otherwise level L maps to rarity step L - 1 out of
            // maxLevel, so level 1 uses step 0.
            int tint = lvl <= 0 ? 0x4C6076 : Rarity.ofStep(lvl - 1, u.maxLevel()).tint();
            // The final two flags are true when the upgrade is maxed and when it is at level 0.
            FCScreenStyle.tierRow(g, f_97735_ + 10, f_97736_ + 35 + i * 30 - 4, f_97726_ - 20, 26, tint, false,
                lvl >= u.maxLevel(), lvl <= 0);
        }
        // Offer slot + player grid.
        FCScreenStyle.slot(g, f_97735_ + 14, f_97736_ + 187);
        FCScreenStyle.playerInventory(g, f_97735_ + INVENTORY_X, f_97736_ + INVENTORY_Y);
    }

    @Override protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        AltarProgress p = progress();
        Component zone = VelvaRixData.location(this.f_97732_.locationId())
            .map(l -> Component.m_237115_(l.nameKey()))
            .orElse(Component.m_237113_(this.f_97732_.locationId().m_135815_()));
        // The location name takes up to half the title row on the right; the title gets the rest.
        int zoneRoom = (this.f_97726_ - 28 - 8) / 2;
        // drawRight returns the width actually used, so the title can claim whatever the location
        // name leaves. With zoneW 60 the title gets 320 - 14 - 60 - 14 - 8 = 224.
        int zoneW = Layout.drawRight(g, this.f_96547_, zone,
            this.f_97726_ - EDGE, this.f_97729_, zoneRoom, 0x6FD0DD);
        Layout.drawLeft(g, this.f_96547_, this.f_96539_, this.f_97728_, this.f_97729_,
            this.f_97726_ - this.f_97728_ - zoneW - 14 - 8, 0xE9F1F6);
        // 19 places the text one pixel inside the essence band drawn at y 18 in the background.
        int essenceY = 18 + 1;
        // The balance may take up to a third of the width, 106 pixels at 320, and the label gets
        // the rest minus an 8-pixel gap.
        int essenceW = Layout.drawRight(g, this.f_96547_, Component.m_237113_(String.valueOf(p.essence())),
            this.f_97726_ - EDGE, essenceY, this.f_97726_ / 3, 0xC9A2F5);
        Layout.drawLeft(g, this.f_96547_, Component.m_237115_("gui.velvarix.essence_label"), EDGE, essenceY,
            this.f_97726_ - 2 * EDGE - essenceW - 8, 0x9DB0C0);
        for (int i = 0; i < AltarUpgrade.values().length; i++) {
            AltarUpgrade u = AltarUpgrade.values()[i];
            int plateTop = 35 + i * 30 - 4;
            int nameY = plateTop + 4;
            int effectY = nameY + 11;
            int lvl = p.level(u);
            int pips = FCScreenStyle.pipsWidth(u.maxLevel());
            // The name budget ends before the pips.
            int pipsRight = contentRight();
            // For example, with pips 40 wide: 242 - 14 - 40 - 8 = 180 pixels for the name.
            int textW = pipsRight - EDGE - pips - 8;
            Layout.drawLeft(g, this.f_96547_, Component.m_237115_(u.translationKey()), EDGE, nameY,
                textW, 0xE9F1F6);
            // The effect value is right-aligned at the end of the text column and the level
            // line truncates before it.
            int effectLeft = EDGE + textW - EFFECT_W;
            Layout.drawRight(g, this.f_96547_, Component.m_237113_(effectText(u, lvl)), EDGE + textW, effectY,
                EFFECT_W, 0x6FD0DD);
            Layout.drawLeft(g, this.f_96547_,
                Component.m_237110_("gui.velvarix.level_of", lvl, u.maxLevel()), EDGE, effectY,
                effectLeft - EDGE - 8, 0x9DB0C0);
            // Level pips, right-aligned before the upgrade button.
            FCScreenStyle.pipsRight(g, pipsRight, plateTop + 10, lvl, u.maxLevel());
        }
        g.m_280614_(this.f_96547_, this.f_169604_, INVENTORY_X, this.f_97731_, 0x9DB0C0, false);
    }

    private static String effectText(AltarUpgrade u, int lvl) {
        // Locale.ROOT fixes the formatting. A value of 0.15 prints "+15%", 0 prints "+0%" and -0.1
        // prints "-10%".
        return String.format(Locale.ROOT, "%+.0f%%", u.valueAt(lvl) * 100f);
    }

    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        this.m_280072_(g, mouseX, mouseY);
        // Tooltip over the offer slot (an empty slot draws no vanilla hover).
        if (!this.f_97732_.m_38853_(0).m_6657_()
                && mouseX >= this.f_97735_ + 14 && mouseX < this.f_97735_ + 14 + 16
                && mouseY >= this.f_97736_ + 187 && mouseY < this.f_97736_ + 187 + 16) {
            g.m_280557_(this.f_96547_, Component.m_237115_("gui.velvarix.offer_hint"), mouseX, mouseY);
            return;
        }
        // Upgrade description when hovering a row.
        for (int i = 0; i < AltarUpgrade.values().length; i++) {
            AltarUpgrade u = AltarUpgrade.values()[i];
            int y0 = this.f_97736_ + 35 + i * 30 - 4;
            // The bounds are inclusive and span the 26-pixel plate. Since rows are 30 apart, the
            // 4-pixel gaps between plates show no tooltip.
            if (mouseX >= this.f_97735_ + 10 && mouseX <= this.f_97735_ + this.f_97726_ - 10
                    && mouseY >= y0 && mouseY <= y0 + 26) {
                g.m_280557_(this.f_96547_, Component.m_237115_(u.descriptionKey()), mouseX, mouseY);
                return;
            }
        }
    }
}
