/*
 * Lists the offers from Goods.all() that C2SIslanderBuy.sells allows for this trader's role,
 * sorted by tier and then price, in a scrolling window of rows that each carry a buy button. The
 * setup pass sizes the panel to the window, rebuilds and sorts the lines, clamps the scroll offset
 * and then calls rebuild, which creates one button per visible row. The wheel and the scroll bar
 * both go through scrollBy, which rebuilds only when the clamped offset changes. A purchase sends
 * the offer's index into Goods.all() to the server, either at once or through ConfirmScreen for
 * dear items, and then asks for another rebuild.
 */
package com.velvarix.client.screen;

import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.Prices;
import com.velvarix.client.Tutorial;
import com.velvarix.client.WindowHints;
import com.velvarix.client.widget.Icons;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.OceanTheme;
import com.velvarix.client.widget.ScrollBar;
import com.velvarix.economy.Goods;
import com.velvarix.entity.tide.IslanderEntity;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SIslanderBuy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The islander trader window. Lists what that islander sells, sorted by
 * rarity tier and then price, one row each: the item's name and its
 * price, with a Buy button alongside.
 *
 * <p>The header shows the trader's title, the harbour's name and the
 * trader's greeting.</p>
 */
@OnlyIn(Dist.CLIENT)
public class TraderScreen extends Screen implements NpcPanel, WindowHints.Anchor {

    /** Widest the panel gets. */
    private static final int PANEL_W_MAX = 372;
    /**
     * Each row is 32 pixels tall, and the last 4 of them are a gap; rowY, lineAt, slotY and
     * drawRow all rely on that split.
     */
    private static final int ROW_H = 32;
    /**
     * Upper bound on the visible row count; the setup pass lowers it when the window is short.
     */
    private static final int VISIBLE_MAX = 6;
    // Heights of the header above the rows and the footer below them.
    private static final int HEADER_H = 52;
    private static final int FOOTER_H = 24;
    /**
     * Inset of the rows from the panel's left edge; it is also subtracted on the right, which is
     * how rowW is derived.
     */
    private static final int ROW_X = 8;
    // Offsets of the two stacked text lines within a row.
    private static final int LINE_1 = FCScreenStyle.twoLineTop(28);
    /**
     * Twelve pixels below the name line, so the price sits directly under the item's name.
     */
    private static final int LINE_2 = LINE_1 + 12;

    /**
     * Reports the panel bounds as x, y, width and height, as last computed by the setup pass.
     */
    @Override public int[] hintPanel() {
        return new int[] {leftPos, topPos, panelW, panelH};
    }
    @Override public int npcPanelLeft() { return leftPos; }
    /**
     * These start at full-size values and are recomputed from the window on every setup pass.
     */
    private int panelW = PANEL_W_MAX;
    private int panelH = HEADER_H + VISIBLE_MAX * ROW_H + FOOTER_H;
    private int rowW = PANEL_W_MAX - 2 * ROW_X;
    /**
     * Number of rows shown at once, kept between 1 and VISIBLE_MAX.
     */
    private int visible = VISIBLE_MAX;
    private static final int BUTTON_W = 62;
    private static final int BUTTON_H = 20;
    private static final int ICON = 18;
    /**
     * Prices at or above this value, as returned by Prices.of, go through ConfirmScreen; cheaper
     * items are bought on the first click.
     */
    private static final long CONFIRM_ABOVE = 1000L;

    /**
     * Sends the line's index rather than the offer itself, then hands rebuild to f_96541_.m_6937_
     * so the buttons are recreated after the purchase.
     */
    private void buy(Line line) {
        Tutorial.markShopUsed();
        Runnable purchase = () -> {
            FCNetwork.toServer(new C2SIslanderBuy(line.index()));
            f_96541_.m_6937_(this::rebuild);
        };
        // If Prices.of gives 999, the purchase runs at once; at 1000 the runnable is passed to
        // ConfirmScreen.purchase together with the item's name, count and a stack.
        if (Prices.of(line.offer().price()) < CONFIRM_ABOVE) { purchase.run(); return; }
        ConfirmScreen.purchase(this, line.sample().m_41786_(),
                java.util.List.of(net.minecraft.network.chat.Component.m_237110_("gui.velvarix.buy_count",
                        line.sample().m_41613_())), line.sample().m_41777_(), Prices.of(line.offer().price()), 0L, purchase);
    }

    /**
     * The role selects which offers are listed and supplies the title and greeting; NETMAKER also
     * adds a repair button.
     */
    private final IslanderEntity.Role role;
    /**
     * May be null, and an unknown location leaves the harbour name empty as well.
     */
    private final net.minecraft.resources.ResourceLocation harbour;

    /**
     * index is the offer's position in Goods.all() before filtering and sorting, which is what
     * C2SIslanderBuy is built from.
     */
    private record Line(int index, Goods.Offer offer, ItemStack sample) {}

    private final List<Line> lines = new ArrayList<>();
    /**
     * Tracked separately so that rebuild can remove exactly the buy buttons it added earlier.
     */
    private final List<OceanButton> buttons = new ArrayList<>();
    private final ScrollBar bar = new ScrollBar();
    /**
     * Index into lines of the topmost visible row; it survives setup passes and is clamped each
     * time.
     */
    private int scroll;
    private int leftPos;
    private int topPos;

    public TraderScreen(IslanderEntity.Role role, net.minecraft.resources.ResourceLocation harbour) {
        super(Component.m_237115_(role.translationKey()));
        this.role = role;
        this.harbour = harbour;
    }

    @Override
    protected void m_7856_() {
        panelW = OceanTheme.panelWidth(f_96543_, PANEL_W_MAX);
        rowW = panelW - 2 * ROW_X;
        // With f_96544_ at 240: (240 - 32 - 52 - 24) / 32 = 4 rows. One extra row height is held
        // back, and at least one row is shown even in a tiny window.
        visible = Math.max(1, Math.min(VISIBLE_MAX, (f_96544_ - ROW_H - HEADER_H - FOOTER_H) / ROW_H));
        panelH = HEADER_H + visible * ROW_H + FOOTER_H;
        leftPos = (f_96543_ - panelW) / 2;
        topPos = Logo.fitTop(f_96544_, panelH);
        // Cleared first, so that a repeated setup pass does not list the same offers twice.
        lines.clear();
        List<Goods.Offer> all = Goods.all();
        for (int i = 0; i < all.size(); i++) {
            Goods.Offer offer = all.get(i);
            // i counts every offer in Goods.all(), not only those sold, so Line.index keeps the
            // offer's original position.
            if (C2SIslanderBuy.sells(role, offer)) lines.add(new Line(i, offer, offer.sample()));
        }
        // Lowest tier first, untiered goods before all; cheaper first within a tier.
        lines.sort(Comparator
                .comparingInt((Line l) -> { var t = FCScreenStyle.tierOf(l.sample()); return t == null ? -1 : t.ordinal(); })
                .thenComparingLong(l -> l.offer().price()));
        // The list or the visible count may have shrunk since the last pass, so the old offset is
        // clamped again before any buttons are made.
        scroll = com.velvarix.client.widget.Layout.clampScroll(scroll, lines.size(), visible);
        rebuild();
        if (role == IslanderEntity.Role.NETMAKER) {
            // Footer button for the netmaker only, at most 150 wide, which switches to
            // GearRepairScreen.
            m_142416_(new OceanButton(leftPos + 10, topPos + panelH - FOOTER_H + 3,
                    Math.min(150, panelW / 2 - 14), 18,
                    Component.m_237115_("repair.velvarix.open_netmaker"),
                    b -> f_96541_.m_91152_(new GearRepairScreen(com.velvarix.economy.GearRepair.Master.NETMAKER)))
                    .noIcon());
        }
    }

    /**
     * Removes the previous buy buttons through m_169411_ and adds one button for each row now on
     * screen.
     */
    private void rebuild() {
        buttons.forEach(this::m_169411_);
        buttons.clear();
        PlayerProgress progress = ClientProgress.get();
        // For example, with 10 lines, scroll at 6 and 6 visible rows, only 4 buttons are made.
        int max = Math.min(visible, lines.size() - scroll);
        for (int i = 0; i < max; i++) {
            Line line = lines.get(scroll + i);
            // Vertical placement: (32 - 20) / 2 - 2 = 4 pixels below the row's top.
            OceanButton button = new OceanButton(buttonX(), rowY(i) + (ROW_H - BUTTON_H) / 2 - 2,
                    BUTTON_W, BUTTON_H, Component.m_237115_("gui.velvarix.buy"),
                    OceanButton.costing(() -> Prices.of(line.offer().price()), () -> buy(line))).noIcon();
            // Set true for every button whatever the coin balance; only the label colour below
            // changes with affordability.
            button.f_93623_ = true;
            // Grey the label when the player cannot afford the item.
            button.textColour(progress.coins() >= Prices.of(line.offer().price())
                    ? 0 : 0xFF6C7F91);
            buttons.add(button);
            m_142416_(button);
        }
    }

    /**
     * Top of visible row i; row 2, for example, starts at topPos + 52 + 64.
     */
    private int rowY(int i) { return topPos + HEADER_H + i * ROW_H; }
    /**
     * Right-aligns the button inside the row, 4 pixels from the row's right edge.
     */
    private int buttonX() { return leftPos + ROW_X + rowW - BUTTON_W - 4; }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Moves one row per wheel event, whatever the size of delta; a positive delta lowers
        // scroll and shows earlier rows.
        scrollBy(-(int) Math.signum(delta));
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A non-zero step means the click hit the scroll bar, so the click is consumed and does
        // not reach the buttons.
        int step = bar.clicked(mouseX, mouseY);
        if (step != 0) { scrollBy(step); return true; }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private void scrollBy(int by) {
        // Clamps first and rebuilds only on a real change, so pressing against either end does not
        // recreate the buttons.
        int next = com.velvarix.client.widget.Layout.clampScroll(scroll + by, lines.size(), visible);
        if (next != scroll) { scroll = next; rebuild(); }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        FCScreenStyle.panel(g, leftPos, topPos, panelW, panelH);
        Logo.crown(g, leftPos + panelW / 2, topPos);

        // Read once per frame and shared by the row colours and the coin total.
        PlayerProgress progress = ClientProgress.get();
        drawHeader(g);

        // Rows and scrollbar are drawn inside one Batch.
        int max = Math.min(visible, lines.size() - scroll);
        // The row loop and the scroll bar are passed to Batch.draw together as one runnable.
        com.velvarix.client.widget.Batch.draw(g, () -> {
            for (int row = 0; row < max; row++) drawRow(g, progress, lines.get(scroll + row), rowY(row), row);
            bar.draw(g, leftPos + panelW - 9, topPos + HEADER_H,
                    topPos + HEADER_H + visible * ROW_H, lines.size(), visible, scroll);
        });
        Icons.priceRight(g, f_96547_, progress.coins(), false,
                leftPos + panelW - 12, topPos + panelH - 16, 0xF5C542);
        // The widgets are drawn here; the item icons and the tooltip come afterwards so that they
        // sit above the buttons and the rows.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        for (int i = 0; i < max; i++) {
            Line line = lines.get(scroll + i);
            g.m_280480_(line.sample(), slotX(), slotY(i));
        }
        Line hovered = lineAt(mouseX, mouseY);
        // The tooltip is drawn last so that nothing else covers it.
        if (hovered != null) g.m_280153_(f_96547_, hovered.sample(), mouseX, mouseY);
    }

    /** The listed line beneath the cursor, so the rows' tooltips can show. */
    private Line lineAt(int mouseX, int mouseY) {
        int x = leftPos + ROW_X;
        // The horizontal span check comes first, so the row loop only runs when the cursor is over
        // the row column.
        if (mouseX < x || mouseX >= x + rowW) return null;
        int max = Math.min(visible, lines.size() - scroll);
        for (int i = 0; i < max; i++) {
            int y = rowY(i);
            // The last 4 pixels of each row are the gap to the next row.
            if (mouseY >= y && mouseY < y + ROW_H - 4) return lines.get(scroll + i);
        }
        return null;
    }

    private void drawHeader(GuiGraphics g) {
        // Right edge: the harbour's name, drawn first so the title to its
        // left truncates against it instead of running under it.
        Component where = harbour == null ? Component.m_237119_()
                : com.velvarix.data.VelvaRixData.location(harbour)
                        .map(l -> Component.m_237115_(l.nameKey())).orElse(Component.m_237119_());
        // panelW / 2 caps the harbour name's width, and the returned width then shrinks the space
        // left for the title.
        int postWidth = com.velvarix.client.widget.Layout.drawRight(g, f_96547_, where,
                leftPos + panelW - 12, topPos + 12, panelW / 2, 0x6FD0DD);
        // The trader's title on the left of the same header line.
        com.velvarix.client.widget.Layout.drawLeft(g, f_96547_, f_96539_,
                leftPos + 12, topPos + 12, panelW - 24 - postWidth - 8, 0xE9F1F6);
        // Wrapped, so a long greeting stays inside the panel; capped to two lines.
        com.velvarix.client.widget.Layout.drawWrapped(g, f_96547_,
                Component.m_237115_(role.greetingKey()), leftPos + 12, topPos + 24, panelW - 24, 2, 0x9DB0C0);
        // A one-pixel divider, 6 pixels above the first row.
        g.m_280509_(leftPos + ROW_X, topPos + HEADER_H - 6,
                leftPos + panelW - 8, topPos + HEADER_H - 5, 0xFF24303F);
    }

    private int slotX() { return leftPos + ROW_X + 6; }
    /**
     * Centres the 18-pixel slot in the 28-pixel backdrop: (32 - 4 - 18) / 2 + 1 = 6 pixels down.
     */
    private int slotY(int i) { return rowY(i) + (ROW_H - 4 - ICON) / 2 + 1; }

    private void drawRow(GuiGraphics g, PlayerProgress progress, Line line, int y, int i) {
        // Row backdrop, leaving a 4 pixel gap below each row.
        int x = leftPos + ROW_X;
        int h = ROW_H - 4;
        FCScreenStyle.tierRow(g, x, y, rowW, h, FCScreenStyle.tintOf(line.sample()),
                false, false, false);
        FCScreenStyle.slot(g, slotX(), slotY(i));

        // The same test as in rebuild, so the text colours and the button label agree.
        boolean affordable = progress.coins() >= Prices.of(line.offer().price());
        // Text starts after the 16-pixel item icon and an 8-pixel gap.
        int textLeft = slotX() + 16 + 8;
        int textRight = buttonX() - 8;
        // Never narrower than 20 pixels, even when the button crowds the text.
        int textWidth = Math.max(20, textRight - textLeft);

        // The item's name, then what it costs beneath it -- stacked, so
        // neither can outrun the button.
        com.velvarix.client.widget.Layout.drawLeft(g, f_96547_, line.sample().m_41786_(),
                textLeft, y + LINE_1, textWidth, affordable ? 0xE9F1F6 : 0x9DB0C0);
        // The price turns red when the player's coins fall short.
        Icons.price(g, f_96547_, Prices.of(line.offer().price()), false,
                textLeft, y + LINE_2, affordable ? 0xF5C542 : 0xF0737F);
    }

    @Override public boolean m_7043_() { return false; }
}
