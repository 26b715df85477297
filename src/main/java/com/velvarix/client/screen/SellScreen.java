/*
 * Builds a sale from the player's inventory. The constructor snapshots every fish and salvage
 * stack that has a price, sorts them, and fills a parallel picked array in which only the fish
 * start ticked. Clicks toggle single lines, the whole list or the hold option, and drawing reuses
 * the same row geometry so hit tests and visuals agree. Selling turns the picked lines into a
 * bitmask of inventory slot numbers, sends it to the server with the hold flag, then returns to
 * the parent screen.
 */
package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.client.ClientMarket;
import com.velvarix.client.ScreenTrail;
import com.velvarix.client.widget.Checks;
import com.velvarix.client.widget.Icons;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.ScrollBar;
import com.velvarix.client.widget.Surface;
import com.velvarix.fish.FishStack;
import com.velvarix.fish.Rarity;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SSellCatch;
import com.velvarix.registry.FCItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Lets the player pick which fish and salvage from the inventory to sell,
 * shows each price and the total, and sends the chosen slots to the server.
 */
@OnlyIn(Dist.CLIENT)
public class SellScreen extends Screen implements ScreenTrail.OwnEscape, VelvaRixScreen {

    private static final int PANEL_W = 300;
    private static final int PAD = 10;
    private static final int ROW = 20;
    private static final int HEAD = 48;
    private static final int FOOT = 68;
    private static final int MAX_ROWS = 8;

    private final Screen parent;

    /** One row of the list: the inventory slot, its stack and its price. */
    private record Line(int slot, ItemStack stack, long price) {}

    /**
     * Fixed once the constructor returns. The picked array shares its indexes, so lines must never
     * be added or removed afterwards.
     */
    private final List<Line> lines = new ArrayList<>();
    /**
     * Sized only after collect has run, with one entry per line.
     */
    private final boolean[] picked;
    /** The hold option, sent to the server along with the sale. */
    private boolean hold = true;

    private int panelX;
    private int panelY;
    private int panelH;
    private int scroll;
    private final ScrollBar bar = new ScrollBar();

    public SellScreen(Screen parent) {
        super(Component.m_237115_("sell.velvarix.title"));
        this.parent = parent;
        collect();
        picked = new boolean[lines.size()];
        // Everything but salvage starts picked.
        for (int i = 0; i < lines.size(); i++) {
            // Salvage starts unticked and every fish starts ticked.
            picked[i] = !lines.get(i).stack().m_150930_(FCItems.SALVAGE.get());
        }
    }

    /** Collects the fish and salvage in the player's inventory with their prices. */
    private void collect() {
        Minecraft mc = Minecraft.m_91087_();
        // With no player the list stays empty and the screen shows its empty message.
        if (mc.f_91074_ == null) return;
        Inventory inv = mc.f_91074_.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack st = inv.m_8020_(i);
            if (st.m_41619_()) continue;
            long p;
            if (st.m_150930_(FCItems.SALVAGE.get())) {
                // Example: a stack of 7 salvage is priced 70.
                p = 10L * st.m_41613_(); // flat price per salvage item
            } else if (FishStack.isFish(st)) {
                p = ClientMarket.price(st);
            } else {
                continue;
            }
            // Keeps the slot index with the stack because sell builds its mask from slot numbers,
            // not list positions.
            lines.add(new Line(i, st, p));
        }
        // By rarity (items without one first), then by price.
        lines.sort(Comparator
                .comparingInt((Line l) -> { Rarity r = FCScreenStyle.tierOf(l.stack()); return r == null ? -1 : r.ordinal(); })
                .thenComparingLong(Line::price));
    }

    private int rowsShown() {
        // Gives between 1 and 8 rows. An empty list keeps one row for the empty message, and more
        // than 8 lines scroll.
        return Math.min(MAX_ROWS, Math.max(1, lines.size()));
    }

    @Override
    protected void m_7856_() {
        // Example: 8 rows give 48 + 160 + 68 = 276 pixels, and an empty list gives 48 + 20 + 68 =
        // 136.
        panelH = HEAD + rowsShown() * ROW + FOOT;
        panelX = (f_96543_ - PANEL_W) / 2;
        panelY = Logo.fitTop(f_96544_, panelH);

        int btnY = panelY + panelH - PAD - 20;
        // The two buttons split the inner width with an 8-pixel gap: (300 − 20 − 8) / 2 = 136
        // each.
        int btnW = (PANEL_W - PAD * 2 - 8) / 2;
        m_142416_(new OceanButton(panelX + PAD, btnY, btnW, 20,
                Component.m_237115_("sell.velvarix.cancel"), b -> m_7379_()).danger());
        m_142416_(new OceanButton(panelX + PAD + btnW + 8, btnY, btnW, 20,
                Component.m_237115_("sell.velvarix.confirm"), b -> sell()).noIcon().tinted(-9120102).outlined());
    }

    private long total() {
        long sum = 0;
        // Adds whole-line prices, so a picked stack counts at its full stack price.
        for (int i = 0; i < lines.size(); i++) if (picked[i]) sum += lines.get(i).price();
        return sum;
    }

    private void sell() {
        long mask = 0;
        // Each picked line sets the bit of its slot number, so slots 3 and 10 give binary
        // 10000001000. Slots at 64 or above have no bit in a long and are left out.
        for (int i = 0; i < lines.size(); i++) if (picked[i] && lines.get(i).slot() < 64) mask |= 1L << lines.get(i).slot();
        // Pressing Sell with nothing ticked (and hold off) is a cancel, not a
        // round-trip to the server.
        if (mask == 0 && !hold) { m_7379_(); return; }
        // With hold on, the request is sent even when the mask is empty.
        FCNetwork.toServer(new C2SSellCatch(mask, hold));
        if (f_96541_ != null) f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_144243_, 1.2F, 0.7F));
        m_7379_();
    }

    /** Whether every line is picked; false for an empty list. */
    private boolean allPicked() {
        for (boolean p : picked) if (!p) return false;
        return picked.length > 0;
    }

    /**
     * The pick-all row sits one row height above the list, 28 pixels below the panel top. Both the
     * hit test and the drawing treat it as 13 pixels tall.
     */
    private int allY() { return panelY + HEAD - ROW; }

    @Override
    public boolean m_6375_(double mx, double my, int btn) {
        // The pick-all row is panel chrome, so it owns its clicks before the
        // list does.
        if (!lines.isEmpty() && my >= allY() && my < allY() + 13
                && mx >= panelX + PAD && mx <= panelX + PANEL_W - PAD) {
            // When every line is picked this clears all of them; otherwise, a partial pick
            // included, it picks all of them.
            Arrays.fill(picked, !allPicked());
            return true;
        }
        int y = panelY + HEAD;
        // Only rows in the visible window are hit-tested. The index already includes scroll, so it
        // maps straight into lines and picked.
        for (int i = scroll; i < Math.min(lines.size(), scroll + rowsShown()); i++) {
            if (mx >= panelX + PAD && mx <= panelX + PANEL_W - PAD && my >= y && my < y + ROW) {
                picked[i] = !picked[i];
                return true;
            }
            y += ROW;
        }
        // Uses the same hold row position as the drawing code, 4 pixels into the foot.
        int holdY = panelY + panelH - FOOT + 4;
        if (my >= holdY && my < holdY + 12 && mx >= panelX + PAD && mx <= panelX + PANEL_W - PAD) {
            hold = !hold;
            return true;
        }
        // Any other click falls through to the buttons.
        return super.m_6375_(mx, my, btn);
    }

    @Override
    public boolean m_6050_(double mx, double my, double d) {
        int max = Math.max(0, lines.size() - rowsShown());
        // Moves one row per wheel event whatever the size of the delta. With 12 lines and 8 shown,
        // scroll stays between 0 and 4.
        scroll = Mth.m_14045_(scroll - (int) Math.signum(d), 0, max);
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        Surface.panel(g, panelX, panelY, PANEL_W, panelH);
        Logo.crown(g, panelX + PANEL_W / 2, panelY);
        Layout.drawCentered(g, f_96547_, f_96539_, f_96543_ / 2, panelY + 8, PANEL_W - PAD * 2, 15331830);
        Surface.rule(g, panelX + PAD, panelY + 8 + 14, PANEL_W - PAD * 2);

        // Pick-all row with the picked count, only when there is something to pick.
        if (!lines.isEmpty()) {
            boolean ahHover = my >= allY() && my < allY() + 13 && mx >= panelX + PAD && mx <= panelX + PANEL_W - PAD;
            Checks.box(g, panelX + PAD + 2, allY() + 1, allPicked(), -9449251, ahHover);
            Layout.drawLeft(g, f_96547_, Component.m_237115_("sell.velvarix.all"),
                    panelX + PAD + 20, allY() + 3, 150, ahHover ? 15331830 : 10334400);
            Layout.drawRight(g, f_96547_, Component.m_237113_(pickedLines() + " / " + lines.size()),
                    panelX + PANEL_W - PAD - 2, allY() + 3, 60, 7110545);
        }

        if (lines.isEmpty()) {
            Layout.drawCentered(g, f_96547_, Component.m_237115_("sell.velvarix.empty"),
                    f_96543_ / 2, panelY + HEAD + 6, PANEL_W - PAD * 2, 7110545);
        }

        bar.draw(g, panelX + PANEL_W - PAD + 1, panelY + HEAD, panelY + HEAD + rowsShown() * ROW, lines.size(), rowsShown(), scroll);

        int y = panelY + HEAD;
        for (int i = scroll; i < Math.min(lines.size(), scroll + rowsShown()); i++) {
            Line ln = lines.get(i);
            boolean hover = mx >= panelX + PAD && mx <= panelX + PANEL_W - PAD && my >= y && my < y + ROW;
            if (hover) g.m_280509_(panelX + PAD, y, panelX + PANEL_W - PAD, y + ROW, Ink.alpha(-9449251, 0.1F));
            else if ((i & 1) == 0) g.m_280509_(panelX + PAD, y, panelX + PANEL_W - PAD, y + ROW, 285212671);

            Checks.box(g, panelX + PAD + 2, y + 4, picked[i], -9449251, hover);
            g.m_280480_(ln.stack(), panelX + PAD + 16, y + 2);

            Component name = ln.stack().m_41786_();
            int right = panelX + PANEL_W - PAD - 2;
            int w = Icons.walletWidth(f_96547_, ln.price(), false);
            Icons.wallet(g, f_96547_, ln.price(), false, right - w, y + 6, picked[i] ? -670398 : -12167062);
            Component shown = ln.stack().m_41613_() > 1
                    ? Component.m_237110_("sell.velvarix.stack", name, ln.stack().m_41613_()) : name;
            // How far the market factor has pushed this species' price down.
            double paid = FishStack.isFish(ln.stack())
                    ? ClientMarket.factor(FishStack.speciesId(ln.stack())) : 1.0;
            int tagW = 0;
            // The tag shows only when the factor is below 0.985; a factor of 0.82 shows −18%.
            if (paid < 0.985) {
                Component tag = Component.m_237113_("\u2212" + Math.round((1 - paid) * 100) + "%");
                tagW = f_96547_.m_92852_(tag) + 6;
                g.m_280614_(f_96547_, tag, right - w - tagW, y + 6, -2064294, false);
            }
            // The name gets the width left between the item icon and the price plus any discount
            // tag.
            Layout.drawLeft(g, f_96547_, shown, panelX + PAD + 36, y + 6,
                    right - w - tagW - 8 - (panelX + PAD + 36),
                    picked[i] ? 15331830 : -12167062);
            y += ROW;
        }

        if (lines.size() > rowsShown()) {
            // The hidden count is the number of lines minus the rows shown, whatever the scroll
            // position.
            Layout.drawCentered(g, f_96547_, Component.m_237110_("sell.velvarix.more", lines.size() - rowsShown()),
                    f_96543_ / 2, panelY + HEAD + rowsShown() * ROW - 1, PANEL_W - PAD * 2, 7110545);
        }

        // Foot: hold toggle and total, at the same Y the click test uses.
        int holdY = panelY + panelH - FOOT + 4;
        boolean hHover = my >= holdY && my < holdY + 12 && mx >= panelX + PAD && mx <= panelX + PANEL_W - PAD;
        Checks.box(g, panelX + PAD + 2, holdY, hold, -9449251, hHover);
        Layout.drawLeft(g, f_96547_, Component.m_237115_("sell.velvarix.hold"),
                panelX + PAD + 18 + 2, holdY + 2, 256, hold ? 15331830 : -12167062);

        Surface.rule(g, panelX + PAD, holdY + 15, PANEL_W - PAD * 2);
        long t = total();
        // The unit word is fish when no salvage is picked, which includes nothing being picked,
        // and item otherwise. The number counts items in the picked stacks, not lines.
        Component count = onlyFish()
                ? Units.count(picked(), "fish")
                : Units.count(picked(), "item");
        Layout.drawLeft(g, f_96547_, Component.m_237110_(hold ? "sell.velvarix.total_hold" : "sell.velvarix.total", count),
                panelX + PAD, holdY + 20, 170, 15331830);
        int tw = Icons.walletWidth(f_96547_, t, false);
        Icons.wallet(g, f_96547_, t, false, panelX + PANEL_W - PAD - tw, holdY + 20, -670398);

        // The note goes below the panel only when it fits on screen.
        if (panelY + panelH + 26 < f_96544_) {
            // The note is drawn only when 26 pixels below the panel still lie inside the screen
            // height.
            Layout.drawWrappedCentered(g, f_96547_, Component.m_237115_("sell.velvarix.note"),
                    f_96543_ / 2, panelY + panelH + 5, Math.min(f_96543_ - 20, 380), 3, 7110545);
        }

        super.m_88315_(g, mx, my, pt);
    }

    /**
     * Counts picked lines, unlike picked(), which counts items.
     */
    private int pickedLines() {
        int n = 0;
        for (boolean p : picked) if (p) n++;
        return n;
    }

    private boolean onlyFish() {
        for (int i = 0; i < lines.size(); i++) if (picked[i] && !FishStack.isFish(lines.get(i).stack())) return false;
        return true;
    }

    /**
     * Adds stack sizes, so two picked stacks of 5 give 10.
     */
    private int picked() {
        int n = 0;
        for (int i = 0; i < lines.size(); i++) if (picked[i]) n += lines.get(i).stack().m_41613_();
        return n;
    }

    @Override
    public void m_7379_() {
        // Closing returns to the screen that opened this one.
        if (f_96541_ != null) f_96541_.m_91152_(parent);
    }

    @Override public boolean m_7043_() { return false; }
}
