package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.client.ClientLoadouts;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.Prices;
import com.velvarix.client.WindowHints;
import com.velvarix.client.widget.Icons;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.OceanTheme;
import com.velvarix.client.widget.ScrollBar;
import com.velvarix.client.widget.Surface;
import com.velvarix.combat.Armory;
import com.velvarix.combat.GearGate;
import com.velvarix.combat.Realm;
import com.velvarix.data.VelvaRixData;
import com.velvarix.entity.tide.IslanderEntity;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SArmoryBuy;
import com.velvarix.ship.ShipUpgrade;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The Quartermaster's armory shop: wares listed by section, priced in coins and/or pearls, with a realm picker
 *  for the gear being bought. The remote variant only offers the pearl prices. */
@OnlyIn(Dist.CLIENT)
public class QuartermasterScreen extends Screen implements NpcPanel, WindowHints.Anchor {

    @Override public int[] hintPanel() { return new int[]{panelX, panelY, panelW, panelH}; }
    @Override public int npcPanelLeft() { return panelX; }

    /** Which section the shop opens on; remembered between opens. */
    private static Armory.Section lastSection = Armory.Section.ARMOUR;
    private static final int PANEL_W_MAX = 440;
    private static final int PAD = 12;
    private static final int HEADER_H = 56;
    private static final int TABS_H = 24;
    private static final int FOOTER_H = 36;
    private static final int ROW_H = 32;
    private static final int CARD_H = 28;
    private static final int PRICE_W = 58;
    private static final int PRICE_H = 16;
    /** Coin prices from this amount up ask for confirmation first; pearl purchases always do. */
    private static final long CONFIRM_ABOVE = 1_000L;
    private static final int REALM_W = 74;
    private static final int REFORGE_W = 132;
    private int reforgeW = REFORGE_W;

    private final ResourceLocation harbour;
    /** Opened away from a harbour: only the pearl prices can be bought. */
    private final boolean remote;
    private Armory.Section section = lastSection;
    /** Realm the bought gear is stamped for (see Realm). */
    private Realm realm;
    private final List<Armory.Ware> wares = new ArrayList<>();
    private final ScrollBar bar = new ScrollBar();

    private int scroll = 0;

    private int panelX, panelY, panelW, panelH;

    public QuartermasterScreen(ResourceLocation harbour) { this(harbour, false); }

    private QuartermasterScreen(ResourceLocation harbour, boolean remote) {
        super(Component.m_237115_(remote ? "armory.velvarix.title_remote" : IslanderEntity.Role.QUARTERMASTER.translationKey()));
        this.harbour = harbour;
        this.remote = remote;
    }

    /** The shop opened without a harbour; pearls only. */
    public static QuartermasterScreen remote() { return new QuartermasterScreen(null, true); }

    @Override
    protected void m_7856_() {
        panelW = OceanTheme.panelWidth(f_96543_, PANEL_W_MAX);
        // The panel height is capped at 320 and otherwise leaves 36 pixels of screen margin.
        panelH = Math.min(f_96544_ - 36, 320);
        panelX = (f_96543_ - panelW) / 2;
        panelY = Logo.fitTop(f_96544_, panelH);

        // No pearl count known yet: ask for it before the first draw.
        if (TabletScreen.pearls() < 0) TabletScreen.refresh();
        // The realm is set only on the first init. After a resize this guard keeps the player's
        // chosen realm.
        if (realm == null) realm = ClientLoadouts.current(); // default to the current loadout's realm

        rebuild();
    }

    private int listTop() { return panelY + HEADER_H + TABS_H; }
    private int listBottom() { return panelY + panelH - FOOTER_H; }
    private int visibleRows() { return Math.max(1, (listBottom() - listTop()) / ROW_H); }

    /** Rebuilds the section tabs, the price buttons of the visible rows, the realm chips and the Done button.
     *  A price button greys its text when the wallet cannot cover it; a negative pearl count means "not known yet"
     *  and is not treated as too little. */
    private void rebuild() {
        // All widgets are cleared first, because every rebuild re-adds the tabs, the buttons of
        // the visible rows, the chips and Done.
        m_169413_();
        wares.clear();
        wares.addAll(Armory.section(section));
        // Armour by tier alone; the other sections by tier, then coin price.
        wares.sort(section == Armory.Section.ARMOUR
                ? Comparator.comparingInt(Armory.Ware::tier)
                : Comparator.comparingInt(Armory.Ware::tier).thenComparingLong(Armory.Ware::coins));
        // Scroll is clamped again after every rebuild, because the new section or a changed list
        // may have fewer rows than the old offset.
        scroll = Layout.clampScroll(scroll, wares.size(), visibleRows());
        Armory.Section[] sections = Armory.Section.values();
        int tabGap = 4;
        // Tabs share the inner width evenly after 4-pixel gaps. For example, with a 440-wide panel
        // and N sections: (440 - 24 - 4(N-1)) / N, with any remainder left at the right.
        int tabW = (panelW - PAD * 2 - tabGap * (sections.length - 1)) / sections.length;
        for (int i = 0; i < sections.length; i++) {
            Armory.Section target = sections[i];
            OceanButton tab = new OceanButton(panelX + PAD + i * (tabW + tabGap), panelY + HEADER_H, tabW, 18,
                    Component.m_237115_(target.translationKey()), b -> { section = target; lastSection = target; scroll = 0; rebuild(); }).noIcon();
            // The tab for the open section is disabled, so clicking it cannot rebuild the same
            // list.
            tab.f_93623_ = section != target; // the open tab is disabled
            m_142416_(tab);
        }
        long coins = ClientProgress.get().coins();
        long pearls = TabletScreen.pearls();
        // The row count is capped by what is left after the scroll offset. This relies on
        // clampScroll having kept scroll at or below wares.size(), since a negative count would
        // simply draw no rows.
        int rows = Math.min(visibleRows(), wares.size() - scroll);
        for (int i = 0; i < rows; i++) {
            Armory.Ware ware = wares.get(scroll + i);
            // The price buttons are centred in the card: (28 - 16) / 2 = 6 pixels below the row
            // top.
            int y = listTop() + i * ROW_H + (CARD_H - PRICE_H) / 2;
            // Pearl prices sit rightmost, with 9 pixels left free for the scroll bar. The coin
            // slot lies one price width plus a 4-pixel gap to its left, and noCoins repeats this
            // arithmetic, so the two must stay in step.
            int priceX = panelX + panelW - PAD - 9 - PRICE_W;
            int coinX = priceX - 4 - PRICE_W;

            // A ware without a coin price gets no coin button; noCoins draws a badge in its place.
            if (!remote && ware.forCoins()) {
                OceanButton buy = new OceanButton(coinX, y, PRICE_W, PRICE_H,
                        Units.price(Prices.of(ware.coins()), false),
                        OceanButton.costing(() -> Prices.of(ware.coins()), () -> buy(ware, false))).noIcon().tinted(0xFFF5C542);
                buy.f_93623_ = Armory.unlocked(ClientProgress.get(), ware);
                // Greying is only a hint; the button stays clickable when the wallet is short.
                // Only the unlocked check above disables it.
                if (coins < Prices.of(ware.coins())) buy.textColour(0xFF6C7F91);
                m_142416_(buy);
            }
            if (ware.forPearls()) {
                OceanButton buy = new OceanButton(priceX, y, PRICE_W, PRICE_H,
                        Units.price(Prices.of(ware.pearls()), true),
                        b -> buy(ware, true)).noIcon().tinted(0xFFE58CFF);
                buy.f_93623_ = Armory.unlocked(ClientProgress.get(), ware);
                // A negative pearl count means the count is not known yet, so the button is not
                // greyed while waiting.
                if (pearls >= 0 && pearls < Prices.of(ware.pearls())) buy.textColour(0xFF6C7F91);
                m_142416_(buy);
            }
        }
        // Realm picker: one chip per realm at the top right of the panel.
        for (Realm world : Realm.values()) {
            // Realm chips are placed from the right edge by ordinal: ordinal 0 sits two chip
            // widths (148) in from the right, ordinal 1 one width (74). STORY is shifted a further
            // 4 pixels left as a gap. This layout assumes exactly two realms; a third value would
            // start at x + 74 and run past the panel edge.
            int x = panelX + panelW - PAD - REALM_W * (2 - world.ordinal()) - (world == Realm.STORY ? 4 : 0);
            OceanButton seal = new OceanButton(x, panelY + 20, REALM_W, 14,
                    Component.m_237110_("realm.velvarix.buy_for",
                            Component.m_237115_(world.translationKey() + ".short")),
                    b -> { realm = world; rebuild(); }).noIcon()
                    .tinted(world == Realm.SEA ? 0xFF6FD0DD : 0xFF74D69A);
            seal.f_93623_ = realm != world; // the chosen realm is disabled, as the section tabs are
            seal.m_257544_(Tooltip.m_257550_(Component.m_237115_("realm.velvarix.buy_for_hint")));
            m_142416_(seal);
        }
        m_142416_(new OceanButton(panelX + panelW - PAD - 64, panelY + panelH - FOOTER_H + 7, 64, 16,
                Component.m_237115_("gui.done"),
                b -> m_7379_()).noIcon().subtle());
    }

    /** Buys a ware with coins or pearls, stamped for the chosen realm. Pearl purchases and coin purchases from
     *  CONFIRM_ABOVE up go through the confirmation screen first. */
    private void buy(Armory.Ware ware, boolean pearls) {
        Runnable purchase = () -> {
            com.velvarix.client.Tutorial.markShopUsed();
            FCNetwork.toServer(new C2SArmoryBuy(ware.id(), pearls, realm));
            if (pearls) TabletScreen.refresh(); // ask for the new pearl count
            // Deferred: this can run from a button click while the widget list is being walked.
            f_96541_.m_6937_(this::rebuild);
        };
        long cost = pearls ? Prices.of(ware.pearls()) : Prices.of(ware.coins());
        // Coin purchases under CONFIRM_ABOVE (1 000) go through at once. Pearl purchases always
        // reach the confirmation screen, whatever the cost.
        if (!pearls && cost < CONFIRM_ABOVE) { purchase.run(); return; }
        // The confirmation screen shows the sample stamped for the realm chosen now. The purchase
        // lambda reads the realm field only when it runs.
        ItemStack item = Realm.stamp(ware.sample(), realm);
        com.velvarix.client.screen.ConfirmScreen.purchase(this, Armory.title(item),
                List.of(Component.m_237115_(Armory.tierKey(ware.tier())).m_130940_(net.minecraft.ChatFormatting.GRAY)),
                item, pearls ? 0L : cost, pearls ? cost : 0L, purchase);
    }

    /** Full grouped figure below 100 000, the compact form above. */
    private static String compact(long n) {
        // Figures below 100 000 are shown in full with grouping, for example 99 999. From 100 000
        // up the compact form is used.
        if (n < 100_000L) return Units.grouped(n);
        return Units.compact(n).getString();
    }

    @Override
    public boolean m_6050_(double mx, double my, double scrollY) {
        // Each wheel notch moves by one row in the direction of its sign, however large the delta
        // is.
        int next = Layout.clampScroll(scroll - (int) Math.signum(scrollY), wares.size(), visibleRows());
        if (next != scroll) { scroll = next; rebuild(); }
        // The wheel event is always consumed, even at the ends of the list.
        return true;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // The scroll bar answers a click with a row step; the scroll value itself stays here.
        int step = bar.clicked(mx, my);
        // Only a non-zero step from the bar counts as handled. Any other click goes on to the
        // widgets.
        if (step != 0) {
            scroll = Layout.clampScroll(scroll + step, wares.size(), visibleRows());
            rebuild();
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        FCScreenStyle.panel(g, panelX, panelY, panelW, panelH);
        Logo.crown(g, panelX + panelW / 2, panelY);
        header(g);

        // Item under the cursor; its tooltip is drawn after the widgets.
        ItemStack hoverItem = ItemStack.f_41583_;

        int rows = Math.min(visibleRows(), wares.size() - scroll);
        int rowX = panelX + PAD, rowW = panelW - PAD * 2 - 9;
        for (int i = 0; i < rows; i++) {
            Armory.Ware ware = wares.get(scroll + i);
            int y = listTop() + i * ROW_H;
            boolean open = Armory.unlocked(ClientProgress.get(), ware);
            boolean lit = mx >= rowX && mx < rowX + rowW && my >= y && my < y + CARD_H;
            // Locked rows are dimmed only in a harbour shop. The remote shop shows every row as
            // open because its pearl prices are judged by the buttons.
            FCScreenStyle.tierRow(g, rowX, y, rowW, CARD_H, Armory.tierColour(ware.tier()) & 0xFFFFFF, lit, false, !open && !remote);

            // The row's icon is the stamped sample item, so hovering it shows the real item tooltip.
            ItemStack sample = Realm.stamp(ware.sample(), realm);
            int iconAt = rowX + 6, iconAtRow = y + (CARD_H - 16) / 2;
            g.m_280480_(sample, iconAt, iconAtRow);
            g.m_280370_(f_96547_, sample, iconAt, iconAtRow);
            // The tooltip is only noted here and drawn after super.render, so it is not covered by
            // the widgets.
            if (mx >= iconAt && mx < iconAt + 16 && my >= iconAtRow && my < iconAtRow + 16) hoverItem = sample;

            // Name with a tier chip on the first line, the buying status on the second.
            int nameX = iconAt + 16 + 6, textW = rowW - 22 - 6 - 124;
            Component name = Armory.title(sample);
            int y2 = y + FCScreenStyle.twoLineTop(CARD_H);
            // The name is given 34 pixels less than the text width so the tier chip fits after it.
            int nameW = Layout.drawLeft(g, f_96547_, name, nameX, y2, textW - 34, open || remote ? 0xFFE9F1F6 : 0xFF6C7F91);
            Component chip = Component.m_237115_("armory.velvarix.material." + ware.tier());
            int chipW = f_96547_.m_92852_(chip) + 6, chipX = nameX + nameW + 5;
            g.m_280509_(chipX, y2 - 1, chipX + chipW, y2 + 9, Ink.deep(Armory.tierColour(ware.tier())));
            g.m_280614_(f_96547_, chip, chipX + 3, y2, Armory.tierColour(ware.tier()), false);
            Component reason; int reasonN;
            // A ware without a coin price takes this branch first, so its status ignores remote
            // and unlocked state. The badge is drawn here, in the slot where rebuild put no coin
            // button.
            if (!ware.forCoins()) { reason = Component.m_237115_("armory.velvarix.no_coins"); reasonN = 0xFF7A6634; noCoins(g, i); }
            else if (remote && open) { reason = Component.m_237115_("armory.velvarix.coins_in_harbour"); reasonN = 0xFFF5C542; }
            else if (!open) {
                // A locked ware names the hull class that GearGate requires for its tier.
                reason = Component.m_237110_("armory.velvarix.need_hull", Component.m_237115_(ShipUpgrade.hullClassKey(GearGate.hullFor(ware.tier()))));
                reasonN = 0xFFF0737F;
            } else { reason = Component.m_237115_("armory.velvarix.open_now"); reasonN = 0xFF74D69A; }
            if (reason != null) Layout.drawLeft(g, f_96547_, reason, nameX, y2 + 12, textW, reasonN);
        }

        // The scroll bar is drawn only when the list overflows the visible rows.
        if (wares.size() > visibleRows()) {
            bar.draw(g, panelX + panelW - PAD - 7, listTop(), listTop() + visibleRows() * ROW_H, wares.size(), visibleRows(), scroll);
        }

        footer(g);
        super.m_88315_(g, mx, my, pt);
        if (!hoverItem.m_41619_()) g.m_280153_(f_96547_, hoverItem, mx, my);
    }

    /** Badge drawn in the coin price slot of a ware that cannot be bought with coins. */
    private void noCoins(GuiGraphics g, int row) {
        int y = listTop() + row * ROW_H;
        int priceX = panelX + panelW - PAD - 9 - PRICE_W, x = priceX - 4 - PRICE_W, y2 = y + (CARD_H - PRICE_H) / 2;
        g.m_280509_(x, y2, x + PRICE_W, y2 + PRICE_H, Ink.alpha(0xFF7A6634, 0.35f));
        g.m_280509_(x + 1, y2 + 1, x + PRICE_W - 1, y2 + PRICE_H - 1, 0xFF12110D);
        Component t = Component.m_237115_("armory.velvarix.no_coins_badge");
        int at = x + (PRICE_W - (11 + f_96547_.m_92852_(t))) / 2, ty = y2 + 4;
        Icons.coinDim(g, at, ty);
        g.m_280614_(f_96547_, t, at + 11, ty, 0xFF6C7F91, false);
    }

    /** Header: wallets on the right, title and harbour, the next gear rank with the hull it needs, and the blurb. */
    private void header(GuiGraphics g) {
        int x = panelX + PAD, w = panelW - PAD * 2;
        long pearls = TabletScreen.pearls();
        int rx = x + w;
        // The wallets are laid out from the right edge leftward. The pearl wallet is added only
        // once the count is known, and the coin wallet takes whatever space is left.
        if (pearls >= 0) { // the pearl wallet only once the count is known
            int word = Icons.walletWidth(f_96547_, pearls, true);
            // Icons.wallet returns the width it drew, and the 8-pixel gap is added to it.
            rx -= Icons.wallet(g, f_96547_, pearls, true, rx - word, panelY + 8, 0xE58CFF) + 8;
        }
        long coins = ClientProgress.get().coins();
        Icons.wallet(g, f_96547_, coins, false, rx - Icons.walletWidth(f_96547_, coins, false), panelY + 8, 0xF5C542);

        Component where = harbour == null ? Component.m_237119_()
                : VelvaRixData.location(harbour).map(l -> Component.m_237115_(l.nameKey())).orElse(Component.m_237119_());
        Component base = f_96539_.m_6881_()
                .m_7220_(harbour == null ? Component.m_237119_() : Component.m_237113_(" · ").m_7220_(where));
        int open = GearGate.allowed(ClientProgress.get());
        // Rank 5 or more means every tier is open. Below that, the header names the next tier
        // (open + 1) and the hull it needs.
        Component rank = open >= 5
                ? Component.m_237115_("armory.velvarix.rank_all")
                : Component.m_237110_("armory.velvarix.rank",
                        Component.m_237115_("armory.velvarix.material." + (open + 1)),
                        Component.m_237115_(ShipUpgrade.hullClassKey(GearGate.hullFor(open + 1))));
        Layout.drawLeft(g, f_96547_, base, x, panelY + 9, w / 2, 0xFFE9F1F6);
        // The rank line stops 160 pixels short of the right edge, clear of the two realm chips (2
        // × 74) and a 12-pixel margin.
        Layout.drawLeft(g, f_96547_, rank, x, panelY + 23, w - 148 - 12, 0xFF6FD0DD);

        Layout.drawLeft(g, f_96547_, Component.m_237115_(remote ? "armory.velvarix.blurb_remote" : "armory.velvarix.blurb"),
                x, panelY + 37, w, 0xFF6C7F91);
    }

    private void footer(GuiGraphics g) {
        int x = panelX + PAD, y = panelY + panelH - FOOTER_H, w = panelW - PAD * 2;
        Surface.rule(g, x, y, panelW - PAD * 2);
        Component text = section == Armory.Section.BOOKS
                ? Component.m_237115_("armory.velvarix.books_hint")
                : Component.m_237115_("armory.velvarix.loss_hint");
        // Leaves room on the right for the Done button.
        int ff = w - 72;
        // The hint wraps to at most 3 lines. Three lines start 4 pixels below the rule; fewer
        // lines start 7 pixels below.
        int lines = Math.min(3, f_96547_.m_92923_(text, ff).size());
        Layout.drawWrapped(g, f_96547_, text, x, y + (lines >= 3 ? 4 : 7), ff, lines, 0xFF6C7F91);
    }

    private static String roman(int tier) {
        return switch (tier) { case 1 -> "I"; case 2 -> "II"; case 3 -> "III"; case 4 -> "IV"; default -> "V"; };
    }

    // The game keeps running while the shop is open.
    @Override
    public boolean m_7043_() { return false; }
}
