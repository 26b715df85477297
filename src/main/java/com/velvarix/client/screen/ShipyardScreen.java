/*
 * Runs the client-side shipyard menu: each init builds only the buttons for the active tab, and
 * `refresh()` relabels and enables them from `ClientProgress` every tick and after each click. The
 * Ship tab gives one button per `ShipUpgrade` plus the captain's path, island works and sell
 * buttons. The Goods tab gives shelf tabs and `SHOP_ROWS` fixed buy buttons, whose offers are
 * found at click time as slot plus `scroll`. Purchases are sent as `C2SMenuButton` ids: `1 +
 * ordinal` for upgrades, `100 + index` for coin buys and `10000 + index` for pearl buys, with the
 * index taken in `Goods.all()`. Changing tab, shelf or scroll goes through `rebuild()`, so `tab`,
 * `shelf` and `scroll` are the state that layout depends on.
 */
package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.client.widget.Icons;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.ScrollBar;
import com.velvarix.menu.ShipyardMenu;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SMenuButton;
import com.velvarix.ship.ShipUpgrade;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Shipyard screen with two tabs: <b>Ship</b> (upgrades for the player's ship) and <b>Goods</b>
 *  (offers grouped into shelves). */
@OnlyIn(Dist.CLIENT)
public class ShipyardScreen extends AbstractContainerScreen<ShipyardMenu> {
    /**
     * Pixel layout relative to the panel's top-left. Upgrade rows start at `ROW_Y` and repeat
     * every `ROW_H`. Goods cards are `SHOP_CARD_H` tall on a `SHOP_ROW_H` pitch, which leaves a
     * 4px gap, and at most `SHOP_ROWS` of them show at once.
     */
    private static final int BUTTON_W = 78, EDGE = 12, ROW_Y = 78, ROW_H = 40,
        SELL_Y = 202, SHOP_ROW_H = 30, SHOP_CARD_H = 26, SHOP_ROWS = 5, HEADER_Y = 4, INVENTORY_X = 79, INVENTORY_Y = 238, HEADER_H = 15, PATH_W = 104;

    /**
     * The declaration order sets the left-to-right order of the tab buttons in `buildTabs`.
     */
    private enum Tab { SHIP, GOODS }

    /**
     * Left edge of the right-hand button column; with `f_97726_` at 320 this is 320 - 12 - 78 =
     * 230. `contentRight()` then gives 222, the limit for row text and pips.
     */
    private int buttonX() { return this.f_97726_ - EDGE - BUTTON_W; }
    private int contentRight() { return buttonX() - 8; }

    /**
     * The `EnumMap` iterates in `ShipUpgrade` declaration order. It is empty while the Goods tab
     * is built, so `refresh()` skips the upgrade part there.
     */
    private final Map<ShipUpgrade, OceanButton> upgradeButtons = new EnumMap<>(ShipUpgrade.class);
    /**
     * One button per visible goods slot, indexed by row. It is empty on the Ship tab.
     */
    private final List<OceanButton> shopButtons = new ArrayList<>();
    private final List<OceanButton> tabButtons  = new ArrayList<>();
    /**
     * Assigned only in `buildShip`, so it stays null until the Ship tab has been built once.
     */
    private OceanButton sellButton;
    /**
     * Drawn and stepped only against the offer count of the current shelf.
     */
    private final ScrollBar bar = new ScrollBar();
    private Tab tab = Tab.SHIP;
    private com.velvarix.economy.Goods.Shelf shelf = com.velvarix.economy.Goods.Shelf.FURNITURE;
    /**
     * Index of the first offer shown. It is reset to 0 whenever the tab or shelf changes and is
     * kept within `0..max(0, size - SHOP_ROWS)`.
     */
    private int scroll;

    public ShipyardScreen(ShipyardMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Panel of 320 by 322. `f_97731_` (228) is reused as the y of the inventory label, and
        // `f_97729_` (8) as the y of the title and coin line.
        this.f_97726_ = 320;
        this.f_97727_ = 322;
        this.f_97731_ = 228;
        this.f_97728_ = EDGE;
        this.f_97729_ = 8;
    }

    /**
     * `rebuild()` re-enters here after its widgets are cleared, so the three lists are emptied
     * first. Without that they would still hold buttons from the previous layout. `refresh()` runs
     * at the end so the new buttons get labels and states at once instead of on the next tick.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The panel's top edge comes from `Logo.fitTop`, working from `f_96544_` and the panel
        // height.
        this.f_97736_ = Logo.fitTop(this.f_96544_, this.f_97727_);
        upgradeButtons.clear();
        shopButtons.clear();
        tabButtons.clear();
        buildTabs();
        if (tab == Tab.SHIP) buildShip(); else buildGoods();
        refresh();
    }

    /** The ship view button on the right and one button per tab; the current tab's button is disabled. */
    private void buildTabs() {
        var open = net.minecraft.network.chat.Component.m_237115_("shipview.velvarix.open");
        // The view button is as wide as its text plus 16. The two tabs share what is left after
        // both edges and two 8px gaps. For example, text 60 wide gives openW 76 and tabW (320 - 24
        // - 16 - 76) / 2 = 102.
        int openW = this.f_96547_.m_92852_(open) + 16;
        int tabW = (this.f_97726_ - EDGE * 2 - 16 - openW) / 2;
        // Opens `ShipViewScreen` in `OWN` mode with this screen as its parent.
        m_142416_(new OceanButton(this.f_97735_ + this.f_97726_ - EDGE - openW, this.f_97736_ + 20, openW, 20, open,
            b -> this.f_96541_.m_91152_(new com.velvarix.client.screen.ShipViewScreen(this,
                com.velvarix.client.screen.ShipViewScreen.Mode.OWN))).noIcon().tinted(0xFF6FD0DD));
        int i = 0;
        for (Tab which : Tab.values()) {
            OceanButton button = new OceanButton(this.f_97735_ + EDGE + i++ * (tabW + 8), this.f_97736_ + 20, tabW, 20,
                Component.m_237115_(which == Tab.SHIP ? "gui.velvarix.tab_ship" : "gui.velvarix.tab_goods"),
                b -> { tab = which; scroll = 0; rebuild(); }).noIcon();
            button.f_93623_ = tab != which;
            tabButtons.add(button);
            m_142416_(button);
        }
    }

    private void buildShip() {
        for (int i = 0; i < ShipUpgrade.values().length; i++) {
            ShipUpgrade upgrade = ShipUpgrade.values()[i];
            // The button sits 11px below the row's top, where `renderShip` draws the name and
            // price. For example, row 2 lands at 78 + 80 + 11 = 169.
            int y = this.f_97736_ + ROW_Y + i * ROW_H + 11;
            OceanButton button = new OceanButton(this.f_97735_ + buttonX(), y, BUTTON_W, 20,
                Component.m_237115_("gui.velvarix.upgrade"), b -> upgrade(upgrade, (OceanButton) b)).noIcon();
            upgradeButtons.put(upgrade, button);
            m_142416_(button);
        }
        // In the islands dimension the captain button shrinks to make room for the works button below it.
        boolean island = this.f_96541_.f_91073_ != null
            && this.f_96541_.f_91073_.m_46472_().equals(com.velvarix.location.LocationManager.ISLANDS);
        // On islands the captain button is 13 tall at y 44, and the works button at 44 + 15 fills
        // 59 to 72. Elsewhere the captain button alone spans 44 to 60.
        m_142416_(new OceanButton(this.f_97735_ + this.f_97726_ - EDGE - PATH_W, this.f_97736_ + 44,
            PATH_W, island ? 13 : 16,
            Component.m_237115_("captain.velvarix.open"),
            b -> this.f_96541_.m_91152_(new com.velvarix.client.screen.CaptainPathScreen(this)))
            .noIcon().tinted(0xFFF2C75C));
        if (island) {
            // `pier` is true while the pier is still unrepaired. It picks both the label and the
            // gold tint; once repaired, the island label with the cyan tint is used.
            boolean pier = !com.velvarix.client.ClientProgress.get().hasRepaired(com.velvarix.saga.Repair.PIER);
            m_142416_(new OceanButton(this.f_97735_ + this.f_97726_ - EDGE - PATH_W, this.f_97736_ + 44 + 15, PATH_W, 13,
                Component.m_237115_(pier ? "gui.velvarix.works_pier" : "gui.velvarix.works_island"),
                b -> this.f_96541_.m_91152_(new com.velvarix.client.screen.ProjectScreen())).noIcon()
                .tinted(pier ? 0xFFF2C75C : 0xFF6FD0DD));
        }
        // wide = (320 - 24 - 8) / 2 = 144, so the sell button is 144 * 2 + 8 = 296, the full width
        // between the edges.
        int wide = (this.f_97726_ - EDGE * 2 - 8) / 2;
        sellButton = new OceanButton(this.f_97735_ + EDGE, this.f_97736_ + SELL_Y, wide * 2 + 8, 20,
            Component.m_237115_("gui.velvarix.sell"), b -> this.f_96541_.m_91152_(new SellScreen(this))).noIcon();
        m_142416_(sellButton);
    }

    private void buildGoods() {
        // Only shelves holding at least one offer that isn't harbour-only get a tab.
        com.velvarix.economy.Goods.Shelf[] shelves =
            java.util.Arrays.stream(com.velvarix.economy.Goods.Shelf.values())
                .filter(s -> com.velvarix.economy.Goods.all().stream()
                    .anyMatch(o -> o.shelf() == s && !com.velvarix.economy.Goods.harbourOnly(o)))
                .toArray(com.velvarix.economy.Goods.Shelf[]::new);
        // If the remembered shelf has no listed offers it falls back to the first listed shelf.
        // With no shelves at all, `shelf` is kept and its offer list is empty.
        if (java.util.Arrays.stream(shelves).noneMatch(s -> s == shelf) && shelves.length > 0) shelf = shelves[0];
        // With more than five shelves the gap shrinks to 2 so the labels still fit.
        int gap = shelves.length > 5 ? 2 : 4;
        int room = this.f_97726_ - EDGE * 2 - gap * (shelves.length - 1);
        int[] w = new int[shelves.length];
        int cap = 0;
        for (int i = 0; i < shelves.length; i++) { w[i] = this.f_96547_.m_92852_(Component.m_237115_(shelves[i].translationKey())); cap += w[i]; }
        // `pad` is an even share of the space left after the label widths, clamped to 6..14. The
        // zero-shelf case avoids a division by zero.
        int pad = shelves.length == 0 ? 6 : Math.max(6, Math.min(14, (room - cap) / shelves.length));
        int used = cap + pad * shelves.length;
        int extra = Math.max(0, room - used);
        // Any room left after padding is spread evenly, and the first `extra % n` buttons take one
        // extra pixel. For example, room 280, four labels totalling 160, pad 14, used 216, extra
        // 64: each button grows by 30. When the labels already fill the room, pad floors at 6 and
        // extra is 0.
        for (int i = 0; i < shelves.length; i++) w[i] += pad + extra / shelves.length + (i < extra % shelves.length ? 1 : 0);
        int x = this.f_97735_ + EDGE;
        for (int i = 0; i < shelves.length; i++) {
            com.velvarix.economy.Goods.Shelf which = shelves[i];
            int ww = w[i];
            // Shelf tabs sit at y `SHOP_ROW_H + 14` = 44, above the first card at 67.
            OceanButton button = new OceanButton(x, this.f_97736_ + SHOP_ROW_H + 14, ww, 16,
                Component.m_237115_(which.translationKey()),
                b -> { shelf = which; scroll = 0; rebuild(); }).noIcon();
            button.f_93623_ = shelf != which;
            m_142416_(button);
            x += ww + gap;
        }
        // The slot buttons are fixed; `refresh()` fills in their price labels. At y `shopTop + row
        // * 30 + 2`, a 16-tall button leaves 5px above and below within its 26-tall card.
        for (int row = 0; row < SHOP_ROWS; row++) {
            // Only the slot is captured, so the offer is resolved at click time as `slot +
            // scroll`.
            final int slot = row;
            OceanButton button = new OceanButton(this.f_97735_ + buttonX() - 4,
                this.f_97736_ + shopTop() + row * SHOP_ROW_H - 3 + 5, BUTTON_W, 16, Component.m_237119_(),
                b -> buyRow(slot, (OceanButton) b)).noIcon();
            shopButtons.add(button);
            m_142416_(button);
        }
    }

    /** Y offset of the first goods row, relative to the panel top. */
    private int shopTop() { return 70; }

    /**
     * Drops the current widgets through `m_169413_` and runs init again, so the buttons match the
     * current `tab`, `shelf` and `scroll`.
     */
    private void rebuild() { m_169413_(); m_7856_(); }

    /** Requests the upgrade, or shows the missing coins on the button when short. */
    private void upgrade(ShipUpgrade upgrade, OceanButton button) {
        com.velvarix.capability.PlayerProgress progress = com.velvarix.client.ClientProgress.get();
        // The cost of the next tier comes from the current tier. The coin check here only drives
        // the refusal display; the server still gets the id `1 + ordinal`, e.g. 3 for ordinal 2.
        int tier = progress.ship().tier(upgrade);
        int cost = ShipyardMenu.discountedCost(progress, upgrade, tier);
        if (progress.coins() < cost) { button.refuseCoins(cost - progress.coins()); return; }
        click(1 + upgrade.ordinal());
    }

    /**
     * Offers of `shelfCachedFor`, rebuilt only when `shelf` changes by identity. `shelfCachedFor`
     * starts null, so the first call always builds.
     */
    private java.util.List<com.velvarix.economy.Goods.Offer> shelfCache = java.util.List.of();
    private Object shelfCachedFor;

    private java.util.List<com.velvarix.economy.Goods.Offer> shelfOffers() {
        if (shelfCachedFor != shelf) {
            shelfCachedFor = shelf;
            java.util.List<com.velvarix.economy.Goods.Offer> built = new java.util.ArrayList<>();
            // The same filter as the shelf tabs in `buildGoods`, so a listed shelf never yields an
            // empty page.
            for (com.velvarix.economy.Goods.Offer o : com.velvarix.economy.Goods.all())
                if (o.shelf() == shelf && !com.velvarix.economy.Goods.harbourOnly(o)) built.add(o);
            shelfCache = java.util.List.copyOf(built);
        }
        return shelfCache;
    }

    /** A right-click on a premium row buys it with pearls. Returns whether this click was that one. */
    private boolean buyWithPearls(double mouseX, double mouseY) {
        // The hit area is the full card width, wider than the tooltip area in `goodsTooltip`. A
        // hit on a non-premium row returns false, so the click falls through to the normal
        // handling.
        java.util.List<com.velvarix.economy.Goods.Offer> offers = shelfOffers();
        for (int row = 0; row < SHOP_ROWS && row + scroll < offers.size(); row++) {
            int top = this.f_97736_ + shopTop() + row * SHOP_ROW_H - 3;
            if (mouseY < top || mouseY >= top + SHOP_CARD_H
                || mouseX < this.f_97735_ + EDGE - 4 || mouseX >= this.f_97735_ + this.f_97726_ - EDGE + 4) continue;
            com.velvarix.economy.Goods.Offer offer = offers.get(row + scroll);
            if (!offer.premium()) return false;
            // The pearl id is offset by 10000 from the offer's position in `Goods.all()`, not its
            // position on the shelf.
            click(10000 + com.velvarix.economy.Goods.all().indexOf(offer));
            return true;
        }
        return false;
    }

    private void buyRow(int row, OceanButton button) {
        java.util.List<com.velvarix.economy.Goods.Offer> offers = shelfOffers();
        int index = row + scroll;
        // Guards a slot past the end of the list, such as when the scroll and button state are
        // briefly out of step.
        if (index < 0 || index >= offers.size()) return;
        com.velvarix.economy.Goods.Offer offer = offers.get(index);
        long coins = com.velvarix.client.ClientProgress.get().coins();
        // Both the comparison and the shortfall use `Prices.of` on the offer price, so they match
        // the label `refresh()` shows.
        if (coins < com.velvarix.client.Prices.of(offer.price())) {
            button.refuseCoins(com.velvarix.client.Prices.of(offer.price()) - coins);
            return;
        }
        com.velvarix.client.Tutorial.markShopUsed();
        // The tutorial flag is set before sending. The id is 100 plus the position in
        // `Goods.all()`, e.g. 107 for the eighth offer.
        click(100 + com.velvarix.economy.Goods.all().indexOf(offer));
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Right-click a premium row to buy with premium pearls instead of coins.
        if (button == 1 && tab == Tab.GOODS && buyWithPearls(mouseX, mouseY)) return true;
        int click = bar.clicked(mouseX, mouseY);
        if (click != 0) {
            // With 12 offers and 5 rows, max is 7. With fewer offers than rows, max is 0 and the
            // scroll stays at the top.
            int max = Math.max(0, shelfOffers().size() - SHOP_ROWS);
            scroll = Mth.m_14045_(scroll + click, 0, max);
            rebuild();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollAmount) {
        if (tab != Tab.GOODS) return super.m_6050_(mouseX, mouseY, scrollAmount);
        int max = Math.max(0, shelfOffers().size() - SHOP_ROWS);
        int before = scroll;
        // `signum` turns any wheel amount into a single row step, and scrolling up (positive)
        // moves toward the top. `rebuild()` runs only when the value really changed. On Goods the
        // event is always consumed, even at a limit.
        scroll = Mth.m_14045_(scroll - (int) Math.signum(scrollAmount), 0, max);
        if (scroll != before) rebuild();
        return true;
    }

    private void click(int id) {
        // Nothing is sent while `f_96541_` or its `f_91072_` is null.
        if (this.f_96541_ == null || this.f_96541_.f_91072_ == null) return;
        FCNetwork.CHANNEL.sendToServer(
            new C2SMenuButton(this.f_97732_.f_38840_, id));
        refresh();
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // Runs every tick, so labels, tooltips and colours follow progress changes without a
        // rebuild.
        refresh();
    }

    private void refresh() {
        com.velvarix.capability.PlayerProgress progress = com.velvarix.client.ClientProgress.get();
        for (Map.Entry<ShipUpgrade, OceanButton> entry : upgradeButtons.entrySet()) {
            ShipUpgrade upgrade = entry.getKey();
            OceanButton button = entry.getValue();
            int tier = progress.ship().tier(upgrade);
            com.velvarix.ship.ShipRequirement.Gate gate = com.velvarix.ship.ShipRequirement.check(progress, upgrade);
            // A locked upgrade explains its requirement in the tooltip.
            if (tier < upgrade.maxTier() && !gate.met()) {
                button.m_93666_(Component.m_237115_("gui.velvarix.locked"));
                button.m_257544_(net.minecraft.client.gui.components.Tooltip.m_257550_(gate.reason()));
                button.f_93623_ = false;
                continue;
            }
            // Clears any tooltip left from an earlier locked state or hull step before the
            // remaining branches set their own.
            button.m_257544_(null);
            if (tier >= upgrade.maxTier()) {
                button.m_93666_(Component.m_237115_("gui.velvarix.maxed"));
                button.f_93623_ = false;
                continue;
            }
            int cost = ShipyardMenu.discountedCost(progress, upgrade, tier);
            // The hull at tier 0 reads as a build rather than an upgrade.
            button.m_93666_(upgrade == ShipUpgrade.HULL && tier == 0
                ? Component.m_237115_("gui.velvarix.build")
                : Component.m_237115_("gui.velvarix.upgrade"));
            // The hull also needs the captain's path steps; coins are left out of that check
            // here, since the text colour already shows whether they suffice.
            boolean ready = true;
            if (upgrade == ShipUpgrade.HULL) {
                java.util.List<com.velvarix.ship.CaptainPath.Check> steps = com.velvarix.ship.CaptainPath.nextHull(
                    progress, 2305843009213693951L, salvage(), cost);
                ready = com.velvarix.ship.CaptainPath.ready(steps);
                if (!ready) button.m_257544_(net.minecraft.client.gui.components.Tooltip.m_257550_(
                    com.velvarix.ship.CaptainPath.firstMissing(steps)));
            }
            // Buttons stay enabled when coins are short. The grey text signals the shortfall, and
            // a click reaches `upgrade()`, which shows the missing amount.
            button.f_93623_ = ready;
            button.textColour(progress.coins() >= cost ? 0x000000 : 0xFF6C7F91);
        }
        if (sellButton != null) sellButton.f_93623_ = true;
        java.util.List<com.velvarix.economy.Goods.Offer> offers = shelfOffers();
        for (int i = 0; i < shopButtons.size(); i++) {
            OceanButton button = shopButtons.get(i);
            int index = i + scroll;
            // Slots beyond the shelf's offers are hidden rather than disabled.
            if (index >= offers.size()) {
                button.f_93624_ = false;
                continue;
            }
            com.velvarix.economy.Goods.Offer offer = offers.get(index);
            button.f_93624_ = true;
            button.m_93666_(Units.price(com.velvarix.client.Prices.of(offer.price()), false));
            button.f_93623_ = true;
            button.textColour(progress.coins() >= com.velvarix.client.Prices.of(offer.price()) ? 0x000000 : 0xFF6C7F91);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // Drawn in panel-absolute coordinates, unlike the label layer, which uses coordinates
        // relative to the panel.
        FCScreenStyle.panel(g, this.f_97735_, this.f_97736_, this.f_97726_, this.f_97727_);
        Logo.crown(g, this.f_97735_ + this.f_97726_ / 2, this.f_97736_);
        // Header strip behind the title and the coin count.
        FCScreenStyle.inset(g, this.f_97735_ + EDGE - 4, this.f_97736_ + HEADER_Y,
            this.f_97726_ - EDGE * 2 + 8, HEADER_H);
        if (tab == Tab.SHIP) {
            com.velvarix.capability.PlayerProgress progress = com.velvarix.client.ClientProgress.get();
            // Each row is tinted by the rarity matching its current tier.
            for (int i = 0; i < ShipUpgrade.values().length; i++) {
                int tier = progress.ship().tier(ShipUpgrade.values()[i]);
                // Tier 0 gets a fixed slate tint and the last flag. Higher tiers map step `tier -
                // 1` out of `maxTier` onto a rarity tint, and a maxed tier sets the second-to-last
                // flag.
                int tint = tier <= 0 ? 0x4C6076
                    : com.velvarix.fish.Rarity.ofStep(tier - 1, ShipUpgrade.values()[i].maxTier()).tint();
                FCScreenStyle.tierRow(g, this.f_97735_ + EDGE - 4, this.f_97736_ + ROW_Y + i * ROW_H - 4,
                    this.f_97726_ - EDGE * 2 + 8, ROW_H - 4, tint, false, tier >= ShipUpgrade.values()[i].maxTier(),
                    tier <= 0);
            }
        } else {
            java.util.List<com.velvarix.economy.Goods.Offer> offers = shelfOffers();
            // Cards use the same top as `buyWithPearls` and `goodsTooltip` (row top minus 3), so
            // the hit areas line up with what is drawn.
            for (int i = 0; i < SHOP_ROWS && i + scroll < offers.size(); i++) {
                FCScreenStyle.tierRow(g, this.f_97735_ + EDGE - 4,
                    this.f_97736_ + shopTop() + i * SHOP_ROW_H - 3, this.f_97726_ - EDGE * 2 + 8, SHOP_CARD_H,
                    FCScreenStyle.tintOf(offers.get(i + scroll).sample()), false, false, false);
            }
        }
        FCScreenStyle.playerInventory(g, this.f_97735_ + INVENTORY_X, this.f_97736_ + INVENTORY_Y);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        com.velvarix.capability.PlayerProgress progress = com.velvarix.client.ClientProgress.get();
        // The coin count is right-aligned at `f_97726_ - EDGE`. The returned width limits the
        // title, which gets the rest minus 8.
        int priceRight = Icons.priceRight(g, this.f_96547_, progress.coins(), false,
            this.f_97726_ - EDGE, this.f_97729_, 0xF5C542);
        Layout.drawLeft(g, this.f_96547_, this.f_96539_, EDGE, this.f_97729_,
            this.f_97726_ - EDGE * 2 - priceRight - 8, 0xE9F1F6);
        // Next-step hint, up to three lines, left of the captain button.
        if (tab == Tab.SHIP) Layout.drawWrapped(g, this.f_96547_, nextStep(progress),
            EDGE, 43, this.f_97726_ - EDGE * 2 - PATH_W - 8, 3, 0xF5C542);
        if (tab == Tab.SHIP) renderShip(g, progress); else renderGoods(g, mouseX, mouseY);
        // The inventory label sits at `INVENTORY_X` and `f_97731_` (228).
        g.m_280614_(this.f_96547_, this.f_169604_, INVENTORY_X, this.f_97731_, 0x9DB0C0, false);
    }

    /** Salvage count in the local player's inventory, or 0 without a player. */
    private int salvage() {
        return this.f_96541_ != null && this.f_96541_.f_91074_ != null
            ? this.f_96541_.f_91074_.m_150109_().m_18947_(com.velvarix.registry.FCItems.SALVAGE.get()) : 0;
    }

    /** One-line hint for the next hull step: the pier repair first, then the first missing
     *  captain's path requirement, or the hull class that is ready to be built. */
    private Component nextStep(com.velvarix.capability.PlayerProgress progress) {
        int tier = progress.ship().tier(ShipUpgrade.HULL);
        // Before the first hull the pier hint shows the pier's coin cost, the current salvage and
        // the salvage needed. After the repair, a fixed next-step text is shown instead.
        if (tier <= 0) {
            if (!progress.hasRepaired(com.velvarix.saga.Repair.PIER))
                return Component.m_237110_("gui.velvarix.step_pier",
                    com.velvarix.saga.Repair.PIER.coins(), salvage(),
                    com.velvarix.saga.Repair.PIER.salvage());
            return Component.m_237115_("gui.velvarix.step_marta");
        }
        if (tier >= ShipUpgrade.HULL.maxTier()) return Component.m_237115_("gui.velvarix.step_hull_max");
        int hull = ShipyardMenu.discountedCost(progress, ShipUpgrade.HULL, tier);
        // Same checks the captain's path uses, counted against the current coins and salvage.
        java.util.List<com.velvarix.ship.CaptainPath.Check> board =
            com.velvarix.ship.CaptainPath.nextHull(progress, progress.coins(), salvage(), hull);
        if (com.velvarix.ship.CaptainPath.ready(board))
            return Component.m_237110_("captain.velvarix.step_ready",
                Component.m_237115_(ShipUpgrade.hullClassKey(tier + 1)));
        return Component.m_237110_("captain.velvarix.step_next", com.velvarix.ship.CaptainPath.firstMissing(board));
    }

    private void renderShip(GuiGraphics g, com.velvarix.capability.PlayerProgress progress) {
        for (int i = 0; i < ShipUpgrade.values().length; i++) {
            ShipUpgrade upgrade = ShipUpgrade.values()[i];
            // Positions here are relative to the panel. `y` is the row top; the description goes
            // at y + 12 and wraps to two lines.
            int y = ROW_Y + i * ROW_H;
            int tier = progress.ship().tier(upgrade);
            // The tier is shown as a row of pips; the name stops where the pips begin.
            int pipsW = FCScreenStyle.pipsWidth(upgrade.maxTier());
            int textW = contentRight() - EDGE - pipsW - 8;
            Component name = upgrade == ShipUpgrade.HULL
                ? Component.m_237115_(upgrade.translationKey()).m_7220_(Component.m_237113_("  "))
                    .m_7220_(Component.m_237115_(ShipUpgrade.hullClassKey(tier)).m_130940_(net.minecraft.ChatFormatting.GRAY))
                : Component.m_237115_(upgrade.translationKey());
            Layout.drawLeft(g, this.f_96547_, name, EDGE, y, textW, 0xE9F1F6);
            Layout.drawWrapped(g, this.f_96547_, Component.m_237115_(upgrade.descriptionKey()),
                EDGE, y + 12, contentRight() - EDGE, 2, 0x9DB0C0);
            FCScreenStyle.pipsRight(g, contentRight(), y + 1, tier, upgrade.maxTier());
            if (tier < upgrade.maxTier()) {
                // Price of the next tier, centred over the row's button.
                long cost = ShipyardMenu.discountedCost(progress, upgrade, tier);
                int priceW = Icons.priceWidth(this.f_96547_, cost);
                // Centred on the button column. For example, a price 30 wide starts at 230 + (78 -
                // 30) / 2 = 254.
                Icons.price(g, this.f_96547_, cost, false,
                    buttonX() + (BUTTON_W - priceW) / 2, y, 0xF5C542);
            }
        }
    }

    private void renderGoods(GuiGraphics g, int mouseX, int mouseY) {
        java.util.List<com.velvarix.economy.Goods.Offer> offers = shelfOffers();
        for (int row = 0; row < SHOP_ROWS && row + scroll < offers.size(); row++) {
            com.velvarix.economy.Goods.Offer offer = offers.get(row + scroll);
            ItemStack stack = offer.sample();
            int y = shopTop() + row * SHOP_ROW_H;
            // The icon sits 2px below the row's nominal top, which is 5px inside the card because
            // the card starts 3px higher.
            int iconY = y - 3 + 5;
            g.m_280480_(stack, EDGE + 2, iconY);
            g.m_280370_(this.f_96547_, stack, EDGE + 2, iconY);
            Component name = stack.m_41786_();
            // Premium offers also show their pearl price left of the buy button; the name
            // takes the remaining width.
            int pearlW = 0;
            if (offer.premium()) {
                // The pearl price is drawn right-aligned just inside the content edge. It is
                // bright when the premium balance covers it and dim otherwise, and `pearlW` adds
                // an 8px gap that shortens the name.
                pearlW = Icons.priceRight(g, this.f_96547_, com.velvarix.client.Prices.of(offer.pearls()), true,
                    contentRight() - 6, y - 3 + 9, com.velvarix.client.ClientProgress.get().premium()
                        >= com.velvarix.client.Prices.of(offer.pearls()) ? 0xE58CFF : 0x6E5A80) + 8;
            }
            // Decor block items get two lines: the name, plus whether the player already owns that
            // decor kind, with its bonus text.
            if (stack.m_41720_() instanceof net.minecraft.world.item.BlockItem bi
                && bi.m_40614_() instanceof com.velvarix.block.DecorBlock decor) {
                boolean have = com.velvarix.client.ClientDecor.has(decor.kind());
                int textTop = y - 3 + FCScreenStyle.twoLineTop(SHOP_CARD_H);
                Layout.drawLeft(g, this.f_96547_, name, EDGE + 24, textTop,
                    contentRight() - EDGE - 30 - pearlW, 0xE9F1F6);
                Component line = Component.m_237110_(have
                    ? "decor.velvarix.row_have" : "decor.velvarix.row_missing",
                    Component.m_237115_("decor.velvarix.bonus." + decor.kind().id()));
                Layout.drawLeft(g, this.f_96547_, line, EDGE + 24, textTop + 12,
                    contentRight() - EDGE - 30 - pearlW, have ? 0x9DB0C0 : 0xF2C75C);
            } else {
                // Other items get one vertically centred name line.
                Layout.drawLeft(g, this.f_96547_, name, EDGE + 24, y - 3 + 9,
                    contentRight() - EDGE - 30 - pearlW, 0xE9F1F6);
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Background, then the base render, then the scroll bar, so the bar draws over the panel
        // and the cards.
        this.m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        if (tab == Tab.GOODS)
            bar.draw(g, this.f_97735_ + this.f_97726_ - EDGE + 2, this.f_97736_ + shopTop() - 3,
                this.f_97736_ + shopTop() + SHOP_ROWS * SHOP_ROW_H - 3, shelfOffers().size(), SHOP_ROWS, scroll);
        this.m_280072_(g, mouseX, mouseY);
        // Goods tooltips draw after the standard tooltip pass.
        goodsTooltip(g, mouseX, mouseY);
    }

    /** Shows the item tooltip when hovering a goods row left of its buy button. */
    private void goodsTooltip(GuiGraphics g, int mouseX, int mouseY) {
        if (tab != Tab.GOODS) return;
        java.util.List<com.velvarix.economy.Goods.Offer> offers = shelfOffers();
        for (int i = 0; i < SHOP_ROWS && i + scroll < offers.size(); i++) {
            int top = this.f_97736_ + shopTop() + i * SHOP_ROW_H - 3;
            // The hover area ends at the button column, so pointing at a buy button shows no item
            // tooltip. The first matching row wins.
            if (mouseY >= top && mouseY < top + SHOP_CARD_H
                && mouseX >= this.f_97735_ + EDGE - 4 && mouseX < this.f_97735_ + buttonX()) {
                g.m_280153_(this.f_96547_, offers.get(i + scroll).sample(), mouseX, mouseY);
                return;
            }
        }
    }
}
