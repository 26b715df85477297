/*
 * Shows a server-run auction house and sends the player's actions back to it. Each server snapshot
 * is stored in static fields by accept together with a clock offset, and every frame reads it
 * again, so a new packet updates an open screen in place. Three tabs decide which widgets are
 * visible (rebuild) and what the list, the card and the footer draw: all lots, the player's own
 * lots plus a listing form, or pending claims. Each action is sent as one C2SAuction whose first
 * argument is an action code from 0 to 5. Selection is kept as a lot id, not a row index, because
 * the filtered and sorted row list is rebuilt on every draw and every click.
 */
package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.Tutorial;
import com.velvarix.client.WindowHints;
import com.velvarix.client.widget.Icons;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.ScrollBar;
import com.velvarix.client.widget.Surface;
import com.velvarix.combat.Realm;
import com.velvarix.economy.Auction;
import com.velvarix.fish.Rarity;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SAuction;
import com.velvarix.net.s2c.S2CAuction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A full-screen panel whose bounds are published through hintPanel. The list, card and footer
 * bands are laid out from the panel size in the setup method, and the draw and click code reuse
 * those fields.
 */
@OnlyIn(Dist.CLIENT)
public class AuctionScreen extends Screen implements WindowHints.Anchor {

    /**
     * LOTS browses every lot, MINE shows only the player's own lots with the listing form, and
     * CLAIM shows pending items and coins; changing tab clears the scroll position and the
     * selection.
     */
    private enum Tab {LOTS, MINE, CLAIM}

    /**
     * Used only on the LOTS tab. NEW puts the highest lot id first, CHEAP orders by ascending next
     * bid, and ENDING orders by ascending end time.
     */
    private enum Sort {NEW, CHEAP, ENDING}

    private static final int PAD = 10;

    /**
     * Row height. Together with ROW_GAP it gives a 29-pixel step, which both row drawing and click
     * hit-testing use, so the two stay aligned.
     */
    private static final int ROW = 26;

    private static final int ROW_GAP = 3;

    private static final int HEAD_H = 14;

    /**
     * Height of the band for the selected lot or the listing form, which sits 4 pixels above the
     * footer.
     */
    private static final int CARD_H = 38;

    private static final int FOOT_H = 20;

    /**
     * Latest server snapshot. It is static so it outlives any one screen instance, and it stays
     * null until the first packet arrives; every reader checks for null.
     */
    private static S2CAuction data;

    /**
     * Server time minus local time when the snapshot arrived. For example, if the server sends
     * 10000 while the local clock reads 9000, the offset is 1000, and now() adds it back so
     * countdowns follow the server clock.
     */
    private static long offset;

    /**
     * Screen restored when this one closes.
     */
    private final Screen parent;

    /**
     * Panel rectangle as x, y, width, height; every entry is zero until layout has run.
     */
    @Override
    public int[] hintPanel() {
        return new int[] {px, py, pw, ph};
    }

    private Tab tab = Tab.LOTS;

    private Sort sort = Sort.NEW;

    /**
     * Index of the first drawn row. The wheel handler only stops it going below zero; renderLots
     * clamps the upper end.
     */
    private int scroll;

    private final ScrollBar listBar = new ScrollBar();

    /** Id of the selected lot, -1 when nothing is selected. */
    private long selected = -1L;

    /** Index into {@link Auction#HOURS}. */
    private int hours = 2;

    private int px;

    private int py;

    private int pw;

    private int ph;

    /**
     * Y of the first list row, below the column header. listBottom ends 6 pixels above the card.
     */
    private int listTop;

    private int listBottom;

    private int cardY;

    private int footY;

    /**
     * Search text, matched in shown() against item and seller names on the LOTS tab only.
     */
    private EditBox search;

    /**
     * Bid amount for the selected lot, prefilled with its next bid when a row is clicked.
     */
    private EditBox amount;

    /**
     * Starting price for a new listing; parsed with parse, so an empty box counts as 0.
     */
    private EditBox start;

    private EditBox buyout;

    private OceanButton bid;

    private OceanButton buy;

    private OceanButton cancel;

    private OceanButton list;

    private OceanButton claim;

    private OceanButton sortButton;

    private OceanButton hoursButton;

    private OceanButton currencyButton;

    private OceanButton realmButton;

    private OceanButton pickPrev;

    private OceanButton pickNext;

    /** Whether a new lot is priced in pearls instead of coins. */
    private boolean listPearls;

    /** Inventory slot of the item to list, -1 for the main hand. */
    private int listSlot = -1;

    /** 0 all, 1 story realm, 2 sea realm, 3 items without a realm. */
    private int realmFilter;

    /**
     * Tab buttons in Tab ordinal order, so the draw loop can look them up with
     * tabs.get(t.ordinal()).
     */
    private final List<OceanButton> tabs = new ArrayList<>();

    public AuctionScreen(Screen parent) {
        super(Component.m_237115_("auction.velvarix.title"));
        this.parent = parent;
    }

    /**
     * Runs for every snapshot packet. It opens a new screen only when the packet asks for it and
     * no AuctionScreen is already current; otherwise the open screen simply draws the new data on
     * its next frame.
     */
    public static void accept(S2CAuction packet) {
        data = packet;
        offset = packet.now - System.currentTimeMillis();
        Minecraft mc = Minecraft.m_91087_();
        if (packet.open && !(mc.f_91080_ instanceof AuctionScreen)) {
            mc.m_91152_(new AuctionScreen(mc.f_91080_));
        }
    }

    /**
     * Opens an auction screen over whatever screen is current, which becomes its parent; no
     * snapshot is requested here.
     */
    public static void open() {
        Minecraft.m_91087_().m_91152_(new AuctionScreen(Minecraft.m_91087_().f_91080_));
    }

    private int colItem() {
        return px + PAD + 30;
    }

    private int colBid() {
        // Bid column at 46% of the inner width. For example, pw 600 gives an inner width of 580,
        // and 580*46/100 = 266, so the column starts at px+276.
        return px + PAD + (pw - PAD * 2) * 46 / 100;
    }

    private int colBuyout() {
        return px + PAD + (pw - PAD * 2) * 66 / 100;
    }

    private int colLeftRight() {
        return px + pw - PAD - 8;
    }

    /**
     * Lays out the panel, creates every widget and requests fresh data. All geometry fields are
     * set here and read by the draw and click methods.
     */
    @Override
    protected void m_7856_() {
        Tutorial.markAuctionOpened();

        // Action 0 with zero arguments asks for a snapshot; the reply comes back through accept.
        FCNetwork.toServer(new C2SAuction(0, 0L, 0L, 0));

        // The panel is at most 600 by 320, and on smaller windows it shrinks to keep 16 pixels of
        // width and 36 of height free.
        pw = Math.min(f_96543_ - 16, 600);
        ph = Math.min(f_96544_ - 36, 320);
        px = (f_96543_ - pw) / 2;
        py = Logo.fitTop(f_96544_, ph);

        // Cleared first because the loop below adds one button per tab, and the list must hold
        // exactly one per tab in ordinal order.
        tabs.clear();
        int tx = px + PAD;
        for (Tab t : Tab.values()) {
            OceanButton b = m_142416_(new OceanButton(tx, py + 26, 96, 18,
                    Component.m_237119_(), press -> {
                // Selection and scroll are cleared because the new tab filters a different set of
                // lots.
                tab = t;
                scroll = 0;
                selected = -1L;
                rebuild();
            }).noIcon());
            tabs.add(b);
            tx += 100;
        }

        sortButton = m_142416_(new OceanButton(px + pw - PAD - 92, py + 26, 92, 18,
                Component.m_237119_(), press -> {
            // Steps through NEW, CHEAP, ENDING and wraps back to NEW.
            sort = Sort.values()[(sort.ordinal() + 1) % Sort.values().length];
        }).noIcon().subtle());
        realmButton = m_142416_(new OceanButton(px + pw - PAD - 92 - 6 - 84, py + 26, 84, 18,
                Component.m_237119_(), press -> {
            // Steps the filter through 0 to 3 as described on realmFilter. The scroll resets
            // because the filtered list changes length.
            realmFilter = (realmFilter + 1) % 4;
            scroll = 0;
        }).noIcon().subtle());
        // The search box fills the gap between the last tab and the realm and sort buttons,
        // clamped to 90..180 pixels. For example, with pw 600 the tabs end at tx = px+310, giving
        // 600-10-188-310-6 = 96.
        int searchW = Math.max(90, Math.min(180, px + pw - PAD - 98 - 90 - tx - 6));
        search = field(px + pw - PAD - 98 - 90 - searchW, py + 27, searchW);
        search.m_94199_(40);
        search.m_257771_(Component.m_237115_("auction.velvarix.search").m_130938_(s -> s.m_178520_(0x6C7F91)));
        // Any change to the search text jumps the list back to its top.
        search.m_94151_(s -> scroll = 0);
        m_142416_(search);

        // The list starts below the rule at py+48, with room for the column header.
        listTop = py + 50 + HEAD_H + 4;
        // Footer, card and list bottom are placed from the panel's bottom edge upward, so the list
        // gets whatever height remains.
        footY = py + ph - FOOT_H;
        cardY = footY - CARD_H - 4;
        listBottom = cardY - 6;

        // Action buttons sit 10 pixels into the card; the widgets are then chained leftward from
        // the right edge with 6-pixel gaps.
        int by = cardY + 10;
        int right = px + pw - PAD - 6;

        // Action 3 buys the selected lot. Its label is replaced each frame in renderCard with the
        // buyout price.
        buy = new OceanButton(right - 128, by, 128, 18,
                Component.m_237119_(), press -> send(3, selected, 0L, 0)).noIcon().tinted(0xFFF2C75C);
        // Action 2 bids the parsed amount on the selected lot; renderCard enables it only when the
        // amount reaches the lot's next bid.
        bid = new OceanButton(right - 128 - 6 - 92, by, 92, 18,
                Component.m_237115_("auction.velvarix.bid"), press -> send(2, selected, parse(amount), 0))
                .noIcon().tinted(0xFF74D69A);
        amount = numeric(right - 128 - 6 - 92 - 6 - 84, by + 1, 84);
        amount.m_257771_(Component.m_237115_("auction.velvarix.amount_hint").m_130938_(s -> s.m_178520_(0x6C7F91)));

        // duration index, pearl flag (16) and chosen slot + 1 (bits 8 and up) packed into one int
        list = new OceanButton(right - 104, by, 104, 18,
                Component.m_237115_("auction.velvarix.list"), press -> send(1, parse(start), parse(buyout),
                hours | (listPearls ? 16 : 0) | ((listSlot + 1) << 8))).noIcon().tinted(0xFFF2C75C);
        // Steps through the indices of Auction.HOURS and wraps at its length.
        hoursButton = new OceanButton(right - 104 - 6 - 52, by, 52, 18,
                Component.m_237119_(), press -> hours = (hours + 1) % Auction.HOURS.length).noIcon().subtle();
        buyout = numeric(right - 104 - 6 - 52 - 6 - 70, by + 1, 70);
        buyout.m_257771_(Component.m_237115_("auction.velvarix.buyout_hint").m_130938_(s -> s.m_178520_(0x6C7F91)));
        start = numeric(right - 104 - 6 - 52 - 6 - 70 - 6 - 70, by + 1, 70);
        // Toggles whether the new lot is priced in pearls; this sets bit 16 of the packed listing
        // argument.
        currencyButton = new OceanButton(right - 104 - 6 - 52 - 6 - 70 - 6 - 70 - 6 - 64, by, 64, 18,
                Component.m_237119_(), press -> listPearls = !listPearls).noIcon().subtle();
        // Step the listing choice backward or forward through non-empty inventory slots.
        pickPrev = new OceanButton(px + PAD + 40, cardY + CARD_H - 15, 12, 12,
                Component.m_237113_("\u2039"), press -> pick(-1)).noIcon().subtle();
        pickNext = new OceanButton(px + PAD + 54, cardY + CARD_H - 15, 12, 12,
                Component.m_237113_("\u203A"), press -> pick(1)).noIcon().subtle();
        start.m_257771_(Component.m_237115_("auction.velvarix.start_hint").m_130938_(s -> s.m_178520_(0x6C7F91)));
        // Action 4 cancels the selected lot. This button sits in the footer, and renderFooter
        // enables it only for the player's own lot with no bidder.
        cancel = new OceanButton(right - 110, footY + 2, 110, 16,
                Component.m_237115_("auction.velvarix.cancel"), press -> send(4, selected, 0L, 0)).noIcon().tinted(0xFFF0737F);

        // Action 5 claims all pending items and coins at once, so it needs no lot id.
        claim = new OceanButton(right - 140, by, 140, 18,
                Component.m_237115_("auction.velvarix.claim_all"), press -> send(5, 0L, 0L, 0)).noIcon().tinted(0xFF74D69A);

        // Every widget is added here regardless of tab; rebuild below hides the ones that do not
        // belong to the current tab.
        for (EditBox w : List.of(amount, start, buyout)) m_142416_(w);
        for (OceanButton w : List.of(bid, buy, cancel, hoursButton, list, claim, currencyButton, pickPrev, pickNext)) {
            m_142416_(w);
        }
        // Done closes the screen through the close method, which returns to the parent.
        m_142416_(new OceanButton(px + pw - PAD - 60, py + 6, 60, 16,
                Component.m_237115_("gui.done"), press -> m_7379_()).noIcon().subtle());

        // Applies visibility for the current tab, which survives a re-layout because tab is a
        // field.
        rebuild();
    }

    /** Borderless edit box; the frame is drawn by {@link #well}. */
    private EditBox field(int x, int y, int w) {
        // The text sits 4 pixels inside the requested rectangle and is 10 pixels tall; well()
        // measures back out by 4 to draw a 16-pixel frame around it.
        EditBox box = new EditBox(f_96547_, x + 4, y + 4, w - 8, 10, Component.m_237119_());
        box.m_94182_(false);
        box.m_94202_(0xFFE9F1F6);
        return box;
    }

    private EditBox numeric(int x, int y, int w) {
        EditBox box = field(x, y, w);
        // Only up to nine digits are allowed, at most 999,999,999, so parsing into a long cannot
        // overflow.
        box.m_94153_(s -> s.matches("\\d{0,9}"));
        box.m_94199_(9);
        return box;
    }

    /** Draws the frame behind a visible edit box. */
    private static void well(GuiGraphics g, EditBox box) {
        // Hidden boxes get no frame, so widgets from other tabs leave no trace.
        if (!box.f_93624_) return;
        int x = box.m_252754_() - 4;
        int y = box.m_252907_() - 4;
        int w = box.m_5711_() + 8;
        int h = 16;
        Surface.well(g, x, y, w, h);
        // The frame is highlighted while the box has focus.
        Surface.keyline(g, x, y, w, h, box.m_93696_() ? 0xFF6FD0DD : Ink.alpha(0xFF24303F, 0.8f));
    }

    /**
     * Blank or unparsable text yields 0. A blank bid, start or buyout is therefore sent as 0, and
     * a 0 buyout means the lot has none.
     */
    private static long parse(EditBox box) {
        try {
            return box.m_94155_().isEmpty() ? 0 : Long.parseLong(box.m_94155_());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Every action goes through this call. a, b and c carry a lot id, an amount or price, or the
     * packed listing flags, depending on the action code.
     */
    private void send(int action, long a, long b, int c) {
        FCNetwork.toServer(new C2SAuction(action, a, b, c));
    }

    /** The item chosen for listing, falling back to the main hand. */
    private ItemStack listed() {
        // A slot is used only while it is in range and non-empty. Otherwise listSlot falls back to
        // -1, so the packed slot of 0 then means the main hand.
        Inventory inventory = Minecraft.m_91087_().f_91074_.m_150109_();
        if (listSlot >= 0 && listSlot < inventory.f_35974_.size()
                && !inventory.f_35974_.get(listSlot).m_41619_()) {
            return inventory.f_35974_.get(listSlot);
        }
        listSlot = -1;
        return Minecraft.m_91087_().f_91074_.m_21205_();
    }

    /** Moves the listing choice to the next non-empty inventory slot in the given direction. */
    private void pick(int step) {
        // Starts from the chosen slot or, when none is chosen, from the selected hotbar slot. It
        // checks at most one full lap, wrapping with floorMod, so an empty inventory leaves
        // listSlot unchanged. For example, with 36 slots, starting at 0 and step -1, the first
        // slot checked is floorMod(-1, 36) = 35.
        NonNullList<ItemStack> items = Minecraft.m_91087_().f_91074_.m_150109_().f_35974_;
        int from = listSlot >= 0 ? listSlot : Minecraft.m_91087_().f_91074_.m_150109_().f_35977_;
        for (int k = 1; k <= items.size(); k++) {
            int i = Math.floorMod(from + step * k, items.size());
            if (!items.get(i).m_41619_()) {
                listSlot = i;
                return;
            }
        }
    }

    /**
     * Filter 0 accepts everything. Otherwise the item's realm must match.
     */
    private static boolean realmMatches(ItemStack stack, int filter) {
        if (filter == 0) return true;
        Realm realm = Realm.of(stack);
        return switch (filter) {
            case 1 -> realm == Realm.STORY;
            case 2 -> realm == Realm.SEA;
            // Filter 3, or any other value, matches items that have no realm.
            default -> realm == null;
        };
    }

    /**
     * Only sets visibility per tab. renderCard narrows the bid, buy and amount widgets further
     * each frame and also sets which buttons are enabled.
     */
    private void rebuild() {
        boolean lots = tab == Tab.LOTS;
        search.f_93624_ = lots;
        sortButton.f_93624_ = lots;
        amount.f_93624_ = lots;
        bid.f_93624_ = lots;
        buy.f_93624_ = lots;
        realmButton.f_93624_ = lots;
        cancel.f_93624_ = tab == Tab.MINE;
        start.f_93624_ = tab == Tab.MINE;
        buyout.f_93624_ = tab == Tab.MINE;
        hoursButton.f_93624_ = tab == Tab.MINE;
        list.f_93624_ = tab == Tab.MINE;
        currencyButton.f_93624_ = tab == Tab.MINE;
        pickPrev.f_93624_ = tab == Tab.MINE;
        pickNext.f_93624_ = tab == Tab.MINE;
        claim.f_93624_ = tab == Tab.CLAIM;
    }

    /**
     * Local time shifted by the stored offset, so it follows the server clock.
     */
    private long now() {
        return System.currentTimeMillis() + offset;
    }

    /**
     * Rebuilt on every call, which happens every frame and every click. A clicked row index
     * therefore lines up with the drawn order as long as the data and filters are unchanged. The
     * CLAIM tab never calls this.
     */
    private List<S2CAuction.Lot> shown() {
        List<S2CAuction.Lot> out = new ArrayList<>();
        if (data == null) return out;
        UUID me = Minecraft.m_91087_().f_91074_.m_20148_();
        // The search box is null before layout, and in that case no text filter applies.
        String query = search == null ? "" : search.m_94155_().toLowerCase(Locale.ROOT).trim();
        for (S2CAuction.Lot lot : data.lots) {
            if (tab == Tab.MINE && !lot.seller().equals(me)) continue;
            if (tab == Tab.LOTS && !realmMatches(lot.item(), realmFilter)) continue;
            if (tab == Tab.LOTS && !query.isEmpty()) {
                boolean hits = lot.item().m_41786_().getString().toLowerCase(Locale.ROOT).contains(query)
                        || lot.sellerName().toLowerCase(Locale.ROOT).contains(query);
                if (!hits) continue;
            }
            out.add(lot);
        }
        Comparator<S2CAuction.Lot> order = switch (sort) {
            // Reversed, so the largest id comes first.
            case NEW -> Comparator.comparingLong(S2CAuction.Lot::id).reversed();
            case CHEAP -> Comparator.comparingLong(S2CAuction.Lot::nextBid);
            case ENDING -> Comparator.comparingLong(S2CAuction.Lot::endsAt);
        };
        // the chosen sort only applies to the lots tab; own lots are always ordered by end time
        out.sort(tab == Tab.LOTS ? order : Comparator.comparingLong(S2CAuction.Lot::endsAt));
        return out;
    }

    /**
     * Looks in the full snapshot, not the filtered rows, so a selected lot hidden by a filter
     * still drives the card. Returns null once the lot is gone from the data.
     */
    private S2CAuction.Lot selectedLot() {
        if (data == null) return null;
        for (S2CAuction.Lot lot : data.lots) {
            if (lot.id() == selected) return lot;
        }
        return null;
    }

    /**
     * Time left is clamped at 0 once the end has passed. Under a minute it uses the seconds text,
     * otherwise Units.duration.
     */
    private Component left(long endsAt) {
        long seconds = Math.max(0, (endsAt - now()) / 1000);
        if (seconds < 60) return Component.m_237110_("auction.velvarix.seconds", seconds);
        return Units.duration(seconds);
    }

    /** Colour of an item: its fish tier, otherwise the vanilla rarity bumped by one when enchanted. */
    private static int tint(ItemStack stack) {
        Rarity tier = FCScreenStyle.tierOf(stack);
        if (tier != null) return tier.tint();
        // Maps the vanilla rarity to indexes 0..3; an enchantment adds one, capped at 4, so an
        // enchanted EPIC item maps to index 4.
        int r = switch (stack.m_41791_()) {
            case COMMON -> 0;
            case UNCOMMON -> 1;
            case RARE -> 2;
            case EPIC -> 3;
        };
        if (stack.m_41793_()) r = Math.min(r + 1, 4);
        return Rarity.values()[r].tint();
    }

    /**
     * Adds the gap back to the height because the last row needs no trailing gap. For example, a
     * 120-pixel list fits (120+3)/29 = 4 rows. At least one row is always reported.
     */
    private int rowsVisible() {
        return Math.max(1, (listBottom - listTop + ROW_GAP) / (ROW + ROW_GAP));
    }

    /**
     * Draws the panel, the header, the tab content, the card and the footer, then the widgets,
     * then any item tooltip last so it sits on top.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        FCScreenStyle.panel(g, px, py, pw, ph);
        Logo.crown(g, px + pw / 2, py);

        Layout.drawLeft(g, f_96547_, f_96539_, px + PAD, py + 10, 160, 0xFFE9F1F6);
        long coins = ClientProgress.get().coins();
        long pearls = data == null ? 0 : data.pearls;
        int walletW = Icons.walletWidth(f_96547_, coins, false);
        int pearlW = Icons.walletWidth(f_96547_, pearls, true);
        // The wallets are right-aligned 68 pixels in from the inner edge, which clears the
        // 60-pixel Done button. The pearl wallet is placed 10 pixels left of the coin wallet.
        Icons.wallet(g, f_96547_, coins, false, px + pw - PAD - 68 - walletW, py + 10, 0xFFF5C542);
        Icons.wallet(g, f_96547_, pearls, true, px + pw - PAD - 68 - walletW - 10 - pearlW, py + 10, 0xFFE58CFF);
        Surface.rule(g, px + PAD, py + 48, pw - PAD * 2);

        // Pending claims count the items plus one if any coins are waiting. The count goes into
        // each tab label, and the CLAIM tab turns green when it is above zero.
        int claims = data == null ? 0 : data.claims.size() + (data.coins > 0 ? 1 : 0);
        for (Tab t : Tab.values()) {
            OceanButton b = tabs.get(t.ordinal());
            b.m_93666_(Component.m_237110_("auction.velvarix.tab."
                    + t.name().toLowerCase(Locale.ROOT), claims));
            b.tinted(t == Tab.CLAIM && claims > 0 ? 0xFF74D69A : 0xFF6FD0DD);
            // Tabs other than the current one are drawn quiet.
            b.quiet(t != tab);
        }
        sortButton.m_93666_(Component.m_237115_("auction.velvarix.sort." + sort.name().toLowerCase(Locale.ROOT)));
        realmButton.m_93666_(Component.m_237115_("auction.velvarix.realm." + realmFilter));
        currencyButton.m_93666_(Component.m_237115_(listPearls
                ? "auction.velvarix.in_pearls" : "auction.velvarix.in_coins"));
        currencyButton.tinted(listPearls ? 0xFFE58CFF : 0xFFF5C542);
        hoursButton.m_93666_(Component.m_237110_("auction.velvarix.hours", Auction.HOURS[hours]));

        // Frames are drawn before super renders the widgets, so the text boxes appear on top of
        // them.
        for (EditBox box : List.of(search, amount, start, buyout)) well(g, box);

        ItemStack hovered = ItemStack.f_41583_;
        if (tab == Tab.CLAIM) {
            Surface.well(g, px + PAD, listTop - HEAD_H - 4, pw - PAD * 2,
                    listBottom - listTop + HEAD_H + 4);
            hovered = renderClaims(g, mouseX, mouseY);
        } else {
            hovered = renderLots(g, mouseX, mouseY);
        }
        renderCard(g, mouseX, mouseY);
        renderFooter(g);

        // Widgets are drawn after the custom content so buttons and boxes are not covered.
        super.m_88315_(g, mouseX, mouseY, partialTick);
        if (!hovered.m_41619_()) g.m_280153_(f_96547_, hovered, mouseX, mouseY);
    }

    /**
     * Draws the column header and the visible window of rows, and returns the item under the mouse
     * for the tooltip.
     */
    private ItemStack renderLots(GuiGraphics g, int mouseX, int mouseY) {
        int hy = listTop - HEAD_H - 2;
        int faint = 0xFF6C7F91;
        g.m_280614_(f_96547_, Component.m_237115_("auction.velvarix.col.item"), colItem(), hy + 3, faint, false);
        g.m_280614_(f_96547_, Component.m_237115_("auction.velvarix.col.bid"), colBid(), hy + 3, faint, false);
        g.m_280614_(f_96547_, Component.m_237115_("auction.velvarix.col.buyout"), colBuyout(), hy + 3, faint, false);
        Layout.drawRight(g, f_96547_, Component.m_237115_("auction.velvarix.col.left"), colLeftRight(), hy + 3, 80, faint);
        Surface.rule(g, px + PAD, listTop - 3, pw - PAD * 2);

        ItemStack hovered = ItemStack.f_41583_;
        List<S2CAuction.Lot> rows = shown();
        int visible = rowsVisible();
        // Clamps scroll to the current row count, which may have shrunk since the last frame.
        scroll = Layout.clampScroll(scroll, rows.size(), visible);

        if (rows.isEmpty()) {
            Layout.drawWrappedCentered(g, f_96547_,
                    Component.m_237115_(tab == Tab.MINE
                            ? "auction.velvarix.none_mine" : "auction.velvarix.none"),
                    px + pw / 2, listTop + 24, pw - 60, 3, faint);
        }

        UUID me = Minecraft.m_91087_().f_91074_.m_20148_();
        // Clips row drawing to the list area; the clip is released after the loop.
        g.m_280588_(px + PAD, listTop, px + pw - PAD, listBottom);
        for (int i = 0; i < visible && scroll + i < rows.size(); i++) {
            S2CAuction.Lot lot = rows.get(scroll + i);
            int y = listTop + i * (ROW + ROW_GAP);
            int x = px + PAD;
            int w = pw - PAD * 2;
            boolean sel = lot.id() == selected;
            // Hover covers only the row body, not the gap below it.
            boolean over = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + ROW;

            int tint = tint(lot.item());
            FCScreenStyle.tierRow(g, x, y, w, ROW, tint, over, sel, false);

            Surface.slot(g, x + 7, y + 4);
            g.m_280480_(lot.item(), x + 8, y + 5);
            g.m_280370_(f_96547_, lot.item(), x + 8, y + 5);
            // The tooltip item is set only while the mouse is over the 18-pixel slot, not over the
            // whole row.
            if (mouseX >= x + 7 && mouseX < x + 25 && mouseY >= y + 4 && mouseY < y + ROW - 4) {
                hovered = lot.item();
            }

            int nameW = colBid() - colItem() - 8;
            Layout.drawLeft(g, f_96547_, lot.item().m_41786_(), colItem(), y + 4, nameW, 0xFF000000 | tint);
            Component seller = lot.seller().equals(me)
                    ? Component.m_237115_("auction.velvarix.by_you")
                    : Component.m_237110_("auction.velvarix.by", lot.sellerName());
            Layout.drawLeft(g, f_96547_, seller, colItem(), y + 15, nameW, faint);

            int bidW = colBuyout() - colBid() - 8;
            // A lot with no bidder shows its start price in grey; otherwise it shows the current
            // bid in the lot's currency colour and the top bidder's name.
            if (lot.bidder() == null) {
                Icons.price(g, f_96547_, lot.start(), lot.pearls(), colBid(), y + 4, 0xFF9DB0C0);
                Layout.drawLeft(g, f_96547_, Component.m_237115_("auction.velvarix.no_bids_short"), colBid(), y + 15, bidW, faint);
            } else {
                Icons.price(g, f_96547_, lot.bid(), lot.pearls(), colBid(), y + 4,
                        lot.pearls() ? 0xFFE58CFF : 0xFFF5C542);
                boolean mine = me.equals(lot.bidder());
                Layout.drawLeft(g, f_96547_, mine
                                ? Component.m_237115_("auction.velvarix.top_you")
                                : Component.m_237113_(lot.bidderName()),
                        colBid(), y + 15, bidW, mine ? 0xFF74D69A : faint);
            }
            // A buyout of 0 means the lot has none.
            if (lot.buyout() > 0) {
                Icons.price(g, f_96547_, lot.buyout(), lot.pearls(), colBuyout(), y + 9,
                        lot.pearls() ? 0xFFE58CFF : 0xFFF2C75C);
            } else {
                g.m_280614_(f_96547_, Component.m_237115_("auction.velvarix.no_buyout"), colBuyout(), y + 9, 0xFF46586A, false);
            }

            // Under 5 minutes left the time is red, under an hour yellow, otherwise grey.
            long secs = Math.max(0, (lot.endsAt() - now()) / 1000);
            Layout.drawRight(g, f_96547_, left(lot.endsAt()), colLeftRight(), y + 9, 90,
                    secs < 300 ? 0xFFF0737F : secs < 3600 ? 0xFFF2C75C : 0xFF9DB0C0);
        }
        g.m_280618_();

        listBar.draw(g, px + pw - PAD + 2, listTop, listBottom, rows.size(), visible, scroll);
        // Shows which rows are visible when not all fit. For example, scroll 4 with 4 visible out
        // of 10 gives 5–8 of 10.
        if (rows.size() > visible) {
            Layout.drawRight(g, f_96547_,
                    Component.m_237110_("auction.velvarix.more",
                            scroll + 1, Math.min(rows.size(), scroll + visible), rows.size()),
                    px + pw - PAD, listTop - HEAD_H - 14, 160, faint);
        }
        return hovered;
    }

    /**
     * Draws an optional coins line, then the claimed items in a 22-pixel grid under it, and
     * returns the hovered item.
     */
    private ItemStack renderClaims(GuiGraphics g, int mouseX, int mouseY) {
        ItemStack hovered = ItemStack.f_41583_;
        if (data == null) return hovered;
        int top = listTop - HEAD_H;
        int y = top + 6;
        if (data.coins > 0) {
            Layout.drawLeft(g, f_96547_, Component.m_237115_("auction.velvarix.claim_coins_label"),
                    px + PAD + 8, y, 160, 0xFF9DB0C0);
            Icons.price(g, f_96547_, data.coins, false,
                    px + PAD + 8 + f_96547_.m_92852_(Component.m_237115_("auction.velvarix.claim_coins_label")) + 6,
                    y, 0xFFF5C542);
            y += 16;
        }
        if (data.claims.isEmpty() && data.coins <= 0) {
            Layout.drawCentered(g, f_96547_, Component.m_237115_("auction.velvarix.claim_none"),
                    px + pw / 2, top + 30, pw - 40, 0xFF6C7F91);
        }
        // Items per grid row; for example, pw 600 gives (580-16)/22 = 25.
        int perRow = Math.max(1, (pw - PAD * 2 - 16) / 22);
        for (int i = 0; i < data.claims.size(); i++) {
            int x = px + PAD + 8 + (i % perRow) * 22;
            int yy = y + (i / perRow) * 22;
            Surface.slot(g, x + 1, yy + 1);
            ItemStack stack = data.claims.get(i);
            g.m_280480_(stack, x + 2, yy + 2);
            g.m_280370_(f_96547_, stack, x + 2, yy + 2);
            if (mouseX >= x && mouseX < x + 20 && mouseY >= yy && mouseY < yy + 20) hovered = stack;
        }
        return hovered;
    }

    /**
     * Besides drawing, this sets the card widgets' visibility and enabled state every frame from
     * the current selection and inputs.
     */
    private void renderCard(GuiGraphics g, int mouseX, int mouseY) {
        int x = px + PAD;
        int w = pw - PAD * 2;
        Surface.well(g, x, cardY, w, CARD_H);

        S2CAuction.Lot lot = selectedLot();
        UUID me = Minecraft.m_91087_().f_91074_.m_20148_();
        int textX = x + CARD_H + 2;
        if (tab == Tab.LOTS) {
            // own lots can't be bought or bid on, and the top bidder can't outbid themselves
            boolean can = lot != null && !lot.seller().equals(me);
            // can is false for a null lot, so the short-circuit keeps lot.bidder() from being read
            // on null.
            bid.f_93623_ = can && !me.equals(lot.bidder())
                    && parse(amount) >= lot.nextBid();
            // Buy appears only when the lot has a buyout; a lot that has one stays visible but
            // disabled if it belongs to the player.
            buy.f_93624_ = lot != null && lot.buyout() > 0;
            buy.f_93623_ = can;
            amount.f_93624_ = lot != null && can;
            bid.f_93624_ = lot != null && can;
            if (lot != null && lot.buyout() > 0) {
                buy.m_93666_(Component.m_237110_(lot.pearls()
                        ? "auction.velvarix.buy_for_pearls" : "auction.velvarix.buy_for",
                        Units.grouped(lot.buyout())));
            }
            if (lot == null) {
                Layout.drawCentered(g, f_96547_, Component.m_237115_("auction.velvarix.pick"),
                        x + w / 2, cardY + 15, w - 20, 0xFF9DB0C0);
                return;
            }
            big(g, lot.item(), x + 8, cardY + 7);
            // The name and hint text stop 10 pixels before the amount box's frame.
            int textW = amount.m_252754_() - 4 - 10 - textX;
            Layout.drawLeft(g, f_96547_, lot.item().m_41786_(), textX, cardY + 8, textW,
                    0xFF000000 | tint(lot.item()));
            Component hint = lot.seller().equals(me)
                    ? Component.m_237115_("auction.velvarix.yours")
                    : me.equals(lot.bidder())
                        ? Component.m_237115_("auction.velvarix.already_top")
                        : Component.m_237110_("auction.velvarix.min",
                                Units.grouped(lot.nextBid()));
            Layout.drawLeft(g, f_96547_, hint, textX, cardY + 21, textW,
                    me.equals(lot.bidder()) ? 0xFF74D69A : 0xFF9DB0C0);
        } else if (tab == Tab.MINE) {
            // Shows the item that would be listed, the chosen slot or the main hand.
            ItemStack hand = listed();
            if (!hand.m_41619_()) big(g, hand, x + 8, cardY + 7);
            int textW = currencyButton.m_252754_() - 4 - 10 - textX;
            Layout.drawLeft(g, f_96547_, Component.m_237115_("auction.velvarix.list_title"),
                    textX, cardY + 6, textW, 0xFF9DB0C0);
            Component what = hand.m_41619_()
                    ? Component.m_237115_("auction.velvarix.hand_empty")
                    : hand.m_41613_() > 1
                        ? Component.m_237110_("auction.velvarix.hand", hand.m_41613_(), hand.m_41786_())
                        : hand.m_41786_();
            Layout.drawLeft(g, f_96547_, what, textX + 30, cardY + CARD_H - 13, textW - 30,
                    hand.m_41619_() ? 0xFFF0737F : 0xFFE9F1F6);

            // Listing needs an item and a start of at least 5 pearls or 10 coins. The buyout must
            // be 0 or at least the start; for example, start 10 with buyout 8 stays disabled.
            long s = parse(start), b = parse(buyout);
            long min = listPearls ? 5L : 10L;
            list.f_93623_ = !hand.m_41619_() && s >= min && (b == 0 || b >= s);
        } else { // CLAIM
            Layout.drawLeft(g, f_96547_, Component.m_237115_("auction.velvarix.claim_title"),
                    x + 10, cardY + 15, w - 170, 0xFF9DB0C0);
            // Enabled only when there is at least one item or a coin amount to claim.
            claim.f_93623_ = data != null && (!data.claims.isEmpty() || data.coins > 0);
        }
    }

    /**
     * Draws a 24-pixel framed plate with the item centred 4 pixels in, outlined in the item's
     * tint.
     */
    private void big(GuiGraphics g, ItemStack stack, int x, int y) {
        Surface.plate(g, x, y, 24, 24, 0xFF0A1017);
        Surface.keyline(g, x, y, 24, 24, Ink.alpha(0xFF000000 | tint(stack), 0.8f));
        g.m_280480_(stack, x + 4, y + 4);
        g.m_280370_(f_96547_, stack, x + 4, y + 4);
    }

    private void renderFooter(GuiGraphics g) {
        int x = px + PAD;
        int w = pw - PAD * 2;
        if (tab == Tab.LOTS) {
            // The note always gets the fixed number 5 as its argument.
            Layout.drawWrapped(g, f_96547_,
                    Component.m_237110_("auction.velvarix.fee_note",
                            Math.round(5.0F)),
                    x, footY + 2, w, 2, 0xFF6C7F91);
        } else if (tab == Tab.MINE) {
            S2CAuction.Lot lot = selectedLot();
            UUID me = Minecraft.m_91087_().f_91074_.m_20148_();
            // Cancel is enabled only for the player's own lot that has no bidder yet.
            cancel.f_93623_ = lot != null && lot.seller().equals(me) && lot.bidder() == null;
            // Shows a prompt when nothing is selected, a no-bids line, or the current bid and
            // bidder; for pearl lots a fixed suffix follows the amount.
            Layout.drawLeft(g, f_96547_, lot == null
                            ? Component.m_237115_("auction.velvarix.pick_mine")
                            : lot.bidder() == null
                                ? Component.m_237115_("auction.velvarix.no_bids")
                                : Component.m_237110_("auction.velvarix.current",
                                        Units.grouped(lot.bid()) + (lot.pearls()
                                                ? " \u0444\u0438\u0448." : ""),
                                        lot.bidderName()),
                    x, footY + 6, w - 130, 0xFF9DB0C0);
        }
    }

    /**
     * Widgets get the click first. A click inside the list area on LOTS or MINE then selects the
     * row under the mouse.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        if (tab != Tab.CLAIM && mouseX >= px + PAD && mouseX < px + pw - PAD
                && mouseY >= listTop && mouseY < listBottom) {
            List<S2CAuction.Lot> rows = shown();
            // Rounds down to whole 29-pixel steps, so a click in the gap below a row selects that
            // row.
            int i = scroll + (int) ((mouseY - listTop) / (ROW + ROW_GAP));
            if (i >= 0 && i < rows.size()) {
                selected = rows.get(i).id();
                // On LOTS the amount box is prefilled with the minimum next bid, which makes the
                // bid button enabled at once.
                if (tab == Tab.LOTS) amount.m_94144_(Long.toString(rows.get(i).nextBid()));
                // Plays a short click sound as feedback for the selection.
                f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                        SoundEvents.f_12490_.get(), 1.4f, 0.3f));
                return true;
            }
        }
        return false;
    }

    /**
     * Moves one row per wheel notch. Only the lower bound is kept here; renderLots clamps the
     * upper one on the next frame.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        scroll = Math.max(0, scroll - (int) Math.signum(delta));
        return true;
    }

    /**
     * Forwards the periodic update to each of the four edit boxes.
     */
    @Override
    public void m_86600_() {
        for (EditBox box : List.of(search, amount, start, buyout)) box.m_94120_();
    }

    /**
     * Returns to the screen that was current when this one opened.
     */
    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
