/*
 * Lists the island upgrades as rows, each with a name, a one-line effect, level pips and a
 * right-hand buy button, above the player inventory. The menu's view decides the mode. On your own
 * island, levels and coins come from ClientProgress and the buttons are live. For a visitor,
 * levels and species come from the view and every button is hidden. A click sends C2SMenuButton
 * with the menu's container id and the upgrade's ordinal. Button labels and states are rebuilt by
 * refresh after setup, after each click and on every container tick, so they follow ClientProgress
 * as it updates.
 */
package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.Prices;
import com.velvarix.client.widget.Icons;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.island.IslandUpgrade;
import com.velvarix.menu.IslandMenu;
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
 * The island upgrades, one row each with its level pips and current effect.
 * On your own island each row has an upgrade button; visitors see the owner's
 * levels read-only.
 */
@OnlyIn(Dist.CLIENT)
public class IslandScreen extends AbstractContainerScreen<IslandMenu> {
    private static final int BUTTON_W = 58;
    private static final int EDGE = 12;
    /**
     * Row i's text sits at ROW_Y + i * ROW_H, with its button 2 pixels higher and its background 4
     * pixels higher, so all three line up.
     */
    private static final int ROW_Y = 34;
    private static final int ROW_H = 26;

    /** Right-hand button column, in GUI coordinates. */
    private int buttonX() { return f_97726_ - EDGE - BUTTON_W; }
    /** Row text stays left of this, clear of the button column. */
    private int contentRight() { return buttonX() - 8; }

    /**
     * Cleared on each setup, because setup creates a fresh set of widgets.
     */
    private final Map<IslandUpgrade, OceanButton> buttons = new EnumMap<>(IslandUpgrade.class);

    public IslandScreen(IslandMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Fixes the GUI at 288 by 234 and places the inventory label at y 140 and the title at
        // (10, 8).
        f_97726_ = 288;
        f_97727_ = 234;
        f_97731_ = 140;
        f_97728_ = 10;
        f_97729_ = 8;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Replaces the top offset chosen by the parent setup, and the buttons below are placed
        // from this new value.
        f_97736_ = Logo.fitTop(f_96544_, f_97727_);
        buttons.clear();
        IslandUpgrade[] ups = IslandUpgrade.values();
        for (int i = 0; i < ups.length; i++) {
            IslandUpgrade u = ups[i];
            // The row index i equals u.ordinal(), because values() is in ordinal order, so the
            // button position matches the id that the click sends.
            OceanButton b = new OceanButton(f_97735_ + buttonX(), f_97736_ + ROW_Y + i * ROW_H - 2,
                    BUTTON_W, 20, Component.m_237113_("-"), OceanButton.costing(
                    () -> {
                        PlayerProgress pr = ClientProgress.get();
                        int at = level(pr, u);
                        // Works out the price from current progress when it is asked for, and
                        // gives 0 once the upgrade is maxed.
                        return at >= u.maxLevel() ? 0L : Prices.of(u.costTo(at));
                    },
                    () -> click(u.ordinal()))).noIcon();
            buttons.put(u, b);
            m_142416_(b);
        }
        refresh();
    }

    private void click(int id) {
        // Sends nothing when the client or its f_91072_ is null.
        if (f_96541_ == null || f_96541_.f_91072_ == null) return;
        FCNetwork.CHANNEL.sendToServer(new C2SMenuButton(f_97732_.f_38840_, id));
        // Refreshes from local progress at once; the server's result shows up on a later tick
        // refresh once ClientProgress changes.
        refresh();
    }

    @Override
    protected void m_181908_() {
        // Runs on every container tick, so button labels keep up with coin and level changes.
        super.m_181908_();
        refresh();
    }

    private void refresh() {
        PlayerProgress pr = ClientProgress.get();
        // Visitors get no buttons at all, so no click can reach the server from someone else's
        // island.
        if (!f_97732_.view().own()) {
            buttons.values().forEach(b -> b.f_93624_ = false);
            return;
        }
        for (Map.Entry<IslandUpgrade, OceanButton> e : buttons.entrySet()) {
            IslandUpgrade u = e.getKey();
            OceanButton b = e.getValue();
            int at = level(pr, u);
            // A maxed upgrade shows the maxed label and its button is made inactive.
            if (at >= u.maxLevel()) {
                b.m_93666_(Component.m_237115_("gui.velvarix.maxed"));
                b.f_93623_ = false;
                continue;
            }
            int price = Prices.of(u.costTo(at));
            b.m_93666_(Units.price(price, false));
            b.f_93623_ = true;
            // Too few coins only greys the label; the button stays active.
            b.textColour(pr.coins() >= price ? 0 : 0xFF6C7F91);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        FCScreenStyle.panel(g, f_97735_, f_97736_, f_97726_, f_97727_);
        Logo.crown(g, f_97735_ + f_97726_ / 2, f_97736_);
        FCScreenStyle.inset(g, f_97735_ + 8, f_97736_ + 20, f_97726_ - 16, 12); // wallet/status strip
        for (int i = 0; i < IslandUpgrade.values().length; i++) {
            // Each row background starts 4 pixels above the row text and is ROW_H - 3 = 23 pixels
            // tall.
            FCScreenStyle.tierRow(g, f_97735_ + 8, f_97736_ + ROW_Y + i * ROW_H - 4,
                    f_97726_ - 16, ROW_H - 3, 0x4C6076, false, false, false);
        }
        FCScreenStyle.playerInventory(g, f_97735_ + 63, f_97736_ + 150);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        PlayerProgress pr = ClientProgress.get();
        Layout.drawLeft(g, f_96547_, f_96539_, f_97728_, f_97729_, f_97726_ - 20, 0xE9F1F6);
        if (f_97732_.view().own()) {
            // The owner sees their wallet in the status strip; a visitor sees a line naming the
            // owner instead.
            Icons.wallet(g, f_96547_, pr.coins(), false, 12, 21, 0xF5C542);
        } else {
            Layout.drawLeft(g, f_96547_, Component.m_237110_("gui.velvarix.island_guest",
                    f_97732_.view().owner()), 12, 22, f_97726_ - 24, 0x6FD0DD);
        }
        IslandUpgrade[] ups = IslandUpgrade.values();
        for (int i = 0; i < ups.length; i++) {
            IslandUpgrade u = ups[i];
            int rowY = ROW_Y + i * ROW_H;
            int level = level(pr, u);
            int tx = 12;
            // The name's width leaves room for the pips and an 8 pixel gap, because the pips share
            // the name's line.
            int tw = contentRight() - tx - FCScreenStyle.pipsWidth(u.maxLevel()) - 8;
            Layout.drawLeft(g, f_96547_, Component.m_237115_(u.translationKey()), tx, rowY,
                    tw, 0xE9F1F6);
            // The effect line sits below the pips, so it can run to contentRight; it is green once
            // at least one level is owned.
            Layout.drawLeft(g, f_96547_, Component.m_237113_(effect(pr, u, level)), tx, rowY + 10,
                    contentRight() - tx, level > 0 ? 0x74D69A : 0x9DB0C0);
            FCScreenStyle.pipsRight(g, contentRight(), rowY + 1, level, u.maxLevel());
        }
        // The inventory label is at x 63, which matches where the inventory slots are drawn.
        g.m_280614_(f_96547_, f_169604_, 63, f_97731_, 0x9DB0C0, false);
    }

    private int level(PlayerProgress pr, IslandUpgrade u) {
        // The owner's own progress applies on their island; elsewhere the view's copy of the
        // owner's levels is used.
        return f_97732_.view().own() ? pr.islandLevel(u) : f_97732_.view().level(u);
    }

    private int species(PlayerProgress pr) {
        // On someone else's island the aquarium counts the owner's species.
        return f_97732_.view().own() ? pr.uniqueSpecies() : f_97732_.view().species();
    }

    /** The effect of an upgrade at the given level, as one line of text. */
    private String effect(PlayerProgress pr, IslandUpgrade u, int level) {
        return switch (u) {
            // Dividing by 20 turns the interval from ticks into seconds at 20 ticks per second,
            // e.g. 600 ticks shows as 30, and the premium fraction is shown as a rounded percent.
            case SMOKEHOUSE -> level == 0
                    ? "-"
                    : Component.m_237110_("gui.velvarix.smokehouse_rate",
                            IslandUpgrade.smokehouseInterval(level) / 20,
                            Math.round(IslandUpgrade.smokehousePremium(level) * 100)).getString();
            // Locale.ROOT keeps a dot as the decimal mark, so a bonus of 0.125 reads "12.5".
            case AQUARIUM -> Component.m_237110_("gui.velvarix.aquarium_bonus",
                    String.format(Locale.ROOT, "%.1f", IslandUpgrade.aquariumValueBonus(level, species(pr)) * 100),
                    String.format(Locale.ROOT, "%.1f", IslandUpgrade.aquariumLuckBonus(level, species(pr)) * 100)).getString();
            // The discount fraction is shown as a rounded percent, e.g. 0.15 becomes 15.
            case HARBOR -> Component.m_237110_("gui.velvarix.harbor_bonus",
                    Math.round(IslandUpgrade.harborDiscount(level) * 100)).getString();
        };
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        // Draws the background, then the widgets and labels, then the slot tooltip; the row
        // description comes last so it lies on top of all of them.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        m_280072_(g, mouseX, mouseY);
        // Hovering an upgrade row shows its description.
        IslandUpgrade[] ups = IslandUpgrade.values();
        for (int i = 0; i < ups.length; i++) {
            int rowY = f_97736_ + ROW_Y + i * ROW_H - 4;
            // The hover box matches the row background drawn in the background pass, and only the
            // first matching row shows its text.
            if (mouseX >= f_97735_ + 8 && mouseX <= f_97735_ + f_97726_ - 8
                    && mouseY >= rowY && mouseY <= rowY + ROW_H - 2) {
                g.m_280557_(f_96547_, Component.m_237115_(ups[i].descriptionKey()), mouseX, mouseY);
                break;
            }
        }
    }
}
