package com.velvarix.client.screen;

import com.velvarix.client.ClientCrateRealm;
import com.velvarix.client.Prices;
import com.velvarix.client.ScreenTrail;
import com.velvarix.client.WindowHints;
import com.velvarix.client.widget.CrateArt;
import com.velvarix.client.widget.Icons;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.OceanTheme;
import com.velvarix.client.widget.Surface;
import com.velvarix.cosmetic.PetType;
import com.velvarix.economy.Crate;
import com.velvarix.economy.Crates;
import com.velvarix.fish.Rarity;
import com.velvarix.item.CrateKeyItem;
import com.velvarix.item.PetTokenItem;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SCrateOpen;
import com.velvarix.net.s2c.S2CCratePreview;

import java.awt.Color;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Crate preview with two modes: a paged picker of crate cards, and an inspector that lists one
 * crate's contents (or, for All or Nothing, its two 50/50 bundles).
 */
@OnlyIn(Dist.CLIENT)
public class CratePreviewScreen extends Screen implements ScreenTrail.OwnEscape, WindowHints.Anchor {

    @Override public int[] hintPanel() { return new int[] { panelX, panelY, panelW, panelH }; }

    private static final int GAP       = 10;
    private static final int CARD_H    = 224;
    private static final int STAGE_H   = 74;
    private static final int PAD       = 12;
    private static final int TAB_H     = 24;
    private static final int TILE_W    = 44;
    private static final int TILE_H    = 50;
    private static final int TILE_GAP  = 6;
    private static final int FOOT      = 36;

    private final S2CCratePreview data;
    private boolean inspect;
    private Crate selected;
    /** Eased hover 0-1, one slot per crate. */
    private final float[] lift = new float[Crate.values().length];

    /** Layout computed in {@link #measure}. */
    private int cardW, cardsX, cardsY, page, perPage;
    private int panelX, panelY, panelW, panelH, gridCols, gridX, gridY;

    /** Index of the first crate on the current page. */
    private int firstShown() { return page * perPage; }
    /** How many crates the current page shows. */
    private int shownCount() { return Math.max(0, Math.min(perPage, Crate.values().length - firstShown())); }

    public CratePreviewScreen(S2CCratePreview data) {
        super(Component.m_237115_("cratezone.velvarix.screen_title"));
        this.data     = data;
        // The packet decides whether the screen opens as the picker or the inspector, and which
        // crate is selected.
        this.inspect  = data.inspect;
        this.selected = data.selected;
    }

    /** Theme colour for a crate: its tier tint, or a cycling {@link #rainbow} for All or Nothing. */
    private static int tint(Crate crate) {
        return crate == Crate.ALL_OR_NOTHING ? rainbow(Ink.time() * 0.25f)
                                             : 0xFF000000 | crate.tier().tint();
    }

    /** Opaque colour for a hue phase; only the fractional part counts. */
    static int rainbow(float phase) {
        // The mask drops the alpha that HSBtoRGB returns before full opacity is forced; & binds
        // tighter than |. Subtracting the floor keeps negative phases in range, so -0.25 gives hue
        // 0.75.
        return 0xFF000000 | Color.HSBtoRGB(phase - (float) Math.floor(phase), 0.62f, 1f) & 0xFFFFFF;
    }

    /** An animated spectrum border around a card, with a faint outer glow that grows with hover. */
    private static void rainbowFrame(GuiGraphics g, int x, int y, int w, int h, float sec, float eased) {
        // Span is the perimeter, so each colour's phase follows its distance around the border and
        // the spectrum runs once around the card per hue cycle.
        final float span = 2f * (w + h);
        final float spin = sec * 0.35f;
        final float soul = 0.16f + 0.14f * eased;

        for (int i = -4; i < w + 4; i += 2) {
            final int top    = rainbow((i + 2) / span + spin);
            final int bottom = rainbow((2 * w + h - i) / span + spin);
            // The coloured edge stops 2 pixels past each corner, while the 2-pixel glow steps run
            // to 4 pixels past it.
            final int lo = Math.max(i, -2);
            final int hi = Math.min(i + 2, w + 2);
            if (hi > lo) {
                g.m_280509_(x + lo, y -    2, x + hi, y,        top);
                g.m_280509_(x + lo, y + h,    x + hi, y + h + 2, bottom);
            }
            g.m_280509_(x + i, y -    4, x + i + 2, y -    2, Ink.alpha(top,    soul));
            g.m_280509_(x + i, y + h + 2, x + i + 2, y + h + 4, Ink.alpha(bottom, soul));
        }
        for (int j = -2; j < h + 2; j += 2) {
            final int right = rainbow((w + j) / span + spin);
            final int down  = rainbow((2 * w + 2 * h - j) / span + spin);
            // Side segments are clamped to the card height because the top and bottom loops
            // already paint the corners.
            final int lo = Math.max(j, 0);
            final int hi = Math.min(j + 2, h);
            if (hi > lo) {
                g.m_280509_(x + w,    y + lo, x + w + 2, y + hi, right);
                g.m_280509_(x - 2,    y + lo, x,         y + hi, down);
            }
            final int woo  = Math.min(j + 2, h + 2);
            g.m_280509_(x + w + 2, y + j, x + w + 4, y + woo, Ink.alpha(right, soul));
            g.m_280509_(x - 4,     y + j, x - 2,    y + woo, Ink.alpha(down,  soul));
        }
    }

    /** A value in tenths of a percent as text, dropping the decimal when it is zero. */
    private static String tenths(int percentTenths) {
        // The decimal separator is a comma, so 125 becomes "12,5" and 120 becomes "12".
        return percentTenths % 10 == 0 ? String.valueOf(percentTenths / 10)
                                       : (percentTenths / 10) + "," + (percentTenths % 10);
    }

    /** Opaque tint of a rarity ordinal, clamped to the known rarities. */
    private static int rarityTint(int rarity) {
        // An out-of-range ordinal falls back to the nearest end, so 99 uses the last rarity and -1
        // uses the first.
        Rarity tier = Rarity.values()[Mth.m_14045_(rarity, 0, Rarity.values().length - 1)];
        return 0xFF000000 | tier.tint();
    }

    /** Keys the player holds for this crate, plus the server-side key count for the cheapest crate. */
    private int keys(Crate crate) {
        LocalPlayer opener = Minecraft.m_91087_().f_91074_;
        int hung = opener == null ? 0 : CrateKeyItem.count(opener, crate);
        // The key count from the packet is added only to the cheapest crate. Every other crate
        // counts only the key items held by the local player, and that part is 0 when there is no
        // player.
        return hung + (crate == Crate.cheapest() ? data.keys : 0);
    }

    /** Whether the player has at least one key for this crate. */
    private boolean keyed(Crate crate) { return keys(crate) > 0; }

    /** Last seen {@link #keysTotal}, so a change in keys rebuilds the buttons; -1 until the first tick. */
    private int keysSeen = -1;

    /** Weighted sum of keys over all crates, so a change in any crate changes it. */
    private int keysTotal() {
        int sum = 0;
        // Ordinal+1 and the factor 101 give each crate its own weight, so a key moving from one
        // crate to another usually changes the sum. Two keys on the first crate add 2*1*101 = 202,
        // while one key on the second adds 1*2*101 = 202 as well.
        for (Crate crate : Crate.values()) sum += keys(crate) * (crate.ordinal() + 1) * 101;
        return sum;
    }

    @Override public void m_86600_() {
        int seen = keysTotal();
        // The first tick only records the total, because keysSeen is still -1. After that, any
        // change rebuilds the widgets so the open labels show the new key counts.
        if (keysSeen >= 0 && seen != keysSeen) m_232761_();
        keysSeen = seen;
    }

    /** Asks the server to buy a key for this crate. */
    private void buyKey(Crate crate) {
        // The extra true flag marks this request as a key purchase rather than an opening.
        FCNetwork.toServer(new C2SCrateOpen(data.spot, crate, true));
    }

    private static final int MINI       = 24;
    private static final int MINI_GAP   = 4;
    private static final int SECTION_HEAD = 16;
    /** Vertical gap between the two bundle sections. */
    private static final int SECTION_GAP  = 8;

    /** Open button label, showing the key count when the player has keys. */
    private Component openLabel(Crate crate) {
        return keyed(crate)
                ? Component.m_237110_("cratezone.velvarix.open_keyed", keys(crate))
                : Component.m_237115_("cratezone.velvarix.open");
    }

    /** Computes card, panel and grid geometry for the current screen size and selection. */
    private void measure() {
        final Crate[] all = Crate.values();
        final int chrome = 64;
        final int gap    = GAP;
        final int reach  = 106;

        // Cards per page is the width divided by a 106-pixel reach, clamped to at least one card
        // and at most all crates. A 500-wide screen gives (500-64+10)/106 = 4.
        perPage   = Mth.m_14045_((f_96543_ - chrome + gap) / reach, 1, all.length);
        if (perPage >= all.length) perPage = all.length;
        // Ceiling division gives the page count. Page is then clamped because a resize can shrink
        // the number of pages below the current page.
        final int pages = (all.length + perPage - 1) / perPage;
        page      = Mth.m_14045_(page, 0, pages - 1);

        final int visible = shownCount();
        final int arrows  = pages > 1 ? 64 : 24;
        // Arrows reserve 64 pixels only when there are several pages. Width 500 with 4 per page
        // gives (500-64-30)/4 = 101, and the result is kept within 84-150.
        cardW     = Mth.m_14045_((f_96543_ - arrows - gap * (perPage - 1)) / perPage, 84, 150);

        // The last page can hold fewer cards than perPage, so the row is centred on the cards
        // actually shown.
        final int rowW  = cardW * visible + gap * (visible - 1);
        cardsX     = f_96543_ / 2 - rowW / 2;
        cardsY     = FCScreenStyle.topFor(f_96544_, CARD_H, 44);

        /** The panel is wide enough for every tab at full width with its icon, within 420-600. */
        int flowAll = 24 + 4 * (Crate.values().length - 1);
        for (Crate firms : Crate.values()) flowAll += tabNatural(firms, true);
        // The screen width minus 32 wins last, so on narrow screens the panel can fall below 420.
        panelW = Math.min(f_96543_ - 32, Math.max(420, Math.min(600, flowAll)));
        final int gridSpan = panelW - PAD * 2;
        // A 420 panel leaves 396 pixels for the grid, giving (396+6)/50 = 7 columns. There are
        // never fewer than 3 columns.
        gridCols = Math.max(3, (gridSpan + TILE_GAP) / (TILE_W + TILE_GAP));
        final int entryCount = data.entries(selected).size();
        // An empty crate still reserves one row of height.
        final int rows = Math.max(1, (entryCount + gridCols - 1) / gridCols);
        /** Offset of the grid from the panel top: tabs, gap and the info row. */
        final int gridTop = PAD + TAB_H + 8 + 34;
        final int gridW    = gridCols * TILE_W + (gridCols - 1) * TILE_GAP;
        final int gridH    = rows * TILE_H + (rows - 1) * TILE_GAP;
        panelH     = gridTop + gridH + GAP + FOOT;
        /** All or Nothing shows two bundle sections instead of the grid. */
        miniCols    = Math.max(4, ((gridSpan - 8) + MINI_GAP) / (MINI + MINI_GAP));
        if (selected == Crate.ALL_OR_NOTHING) {
            panelH = gridTop
                   + sectionH(bundleItems(true).size()) + SECTION_GAP
                   + sectionH(bundleItems(false).size()) + GAP + FOOT;
        }
        panelX     = f_96543_ / 2 - panelW / 2;
        // 14 pixels above the panel are reserved for the crown drawn over its top edge.
        panelY     = Logo.fitTop(f_96544_, panelH + 14) + 14;
        gridX      = panelX + (panelW - gridW) / 2;
        gridY      = panelY + gridTop;
    }

    /** Button in the top-left corner that switches the crate realm. */
    private void realmToggle() {
        int w = Math.min(230, f_96543_ / 2 - 12);
        var sticky = new OceanButton(6, 6, w, 16, realmLabel(),
                b -> { ClientCrateRealm.flip(); b.m_93666_(realmLabel()); })
                .noIcon().tinted(ClientCrateRealm.sea() ? 0xFF6FD0DD : 0xFF74D69A);
        sticky.m_257544_(Tooltip.m_257550_(Component.m_237115_("crate.velvarix.realm_hint")));
        m_142416_(sticky);
    }

    private static Component realmLabel() {
        return Component.m_237110_("crate.velvarix.realm_pick",
                Component.m_237115_(com.velvarix.client.ClientCrateRealm.sea() ? "crate.velvarix.realm_sea" : "crate.velvarix.realm_story"));
    }

    @Override
    protected void m_7856_() {
        // Old widgets are cleared first, and measure runs before any button is placed because
        // every position comes from it.
        m_169413_();
        measure();
        realmToggle();
        if (inspect) {
            /** Footer row: back, buy key, open. */
            int y   = panelY + panelH - PAD - 20;
            int gap = 8;
            // The three footer buttons share the width evenly, and the open button takes the
            // rounding remainder.
            int bw  = (panelW - PAD * 2 - gap * 2) / 3;
            m_142416_(new OceanButton(panelX + PAD, y, bw, 20,
                    Component.m_237115_("cratezone.velvarix.back_to_crates"), b -> switchTo(false, selected)).subtle());
            m_142416_(new OceanButton(panelX + PAD + bw + gap, y, bw, 20,
                    Component.m_237115_("cratezone.velvarix.buy_key"), b -> buyKey(selected)).noIcon().subtle());
            m_142416_(new OceanButton(panelX + PAD + (bw + gap) * 2, y, panelW - PAD * 2 - (bw + gap) * 2, 20,
                    openLabel(selected), b -> open(selected)).noIcon().tinted(tint(selected)));
        } else {
            /** Page arrows only when the cards don't fit on one page. */
            int pages = (Crate.values().length + perPage - 1) / perPage;
            if (pages > 1) {
                int total = cardW * shownCount() + GAP * (shownCount() - 1);
                int arrowY = cardsY + CARD_H / 2 - 10;
                var back = new OceanButton(cardsX - 26, arrowY, 20, 20,
                        Component.m_237113_("\u2039"), b -> { page = (page - 1 + pages) % pages; m_232761_(); }).noIcon();
                var forward = new OceanButton(cardsX + total + 6, arrowY, 20, 20,
                        Component.m_237113_("\u203A"), b -> { page = (page + 1) % pages; m_232761_(); }).noIcon();
                m_142416_(back);
                m_142416_(forward);
            }
            for (int i = 0; i < shownCount(); i++) {
                final Crate crate = Crate.values()[firstShown() + i];
                int cx = cardsX + i * (cardW + GAP);
                m_142416_(new OceanButton(cx + 8, cardsY + CARD_H - 28, cardW - 16, 20,
                        openLabel(crate), b -> open(crate)).noIcon().tinted(tint(crate)));
                m_142416_(new OceanButton(cx + 8, cardsY + CARD_H - 48, cardW - 16, 16,
                        Component.m_237115_("cratezone.velvarix.buy_key"), b -> buyKey(crate)).noIcon().subtle());
                m_142416_(new OceanButton(cx + 8, cardsY + CARD_H - 68, cardW - 16, 16,
                        Component.m_237115_("cratezone.velvarix.whats_inside"), b -> switchTo(true, crate)).subtle());
            }
        }
    }

    /** A tab's width with the full name, with or without the crate icon. */
    private int tabNatural(Crate crate, boolean arted) {
        return this.f_96547_.m_92852_(Component.m_237115_(crate.translationKey())) + 16 + (arted ? 20 : 0);
    }

    /** A tab's label: the short ".tab" name in mode 2, otherwise the full name. */
    private static Component tabName(Crate crate, int mode) {
        return Component.m_237115_(mode == 2 ? crate.translationKey() + ".tab" : crate.translationKey());
    }

    /** A tab's width in a mode: 1 = full name with icon, 0 = full name, 2 = short name. */
    private int tabWidth(Crate crate, int mode) {
        return mode == 2 ? this.f_96547_.m_92852_(tabName(crate, 2)) + 16 : tabNatural(crate, mode == 1);
    }

    /** Lays out the tab rail: picks the first mode that fits, then spreads the spare width or shrinks proportionally. Each entry is {x, width, mode}. */
    private int[][] tabs() {
        Crate[] all = Crate.values();
        int gap   = 4;
        int avail = panelW - PAD * 2 - gap * (all.length - 1);
        int used = 0;
        int mode = 1;
        for (int attempt : new int[] { 1, 0, 2 }) {     // icon, full name, short name
            mode = attempt;
            used = 0;
            for (Crate crate : all) used += tabWidth(crate, attempt);
            if (used <= avail) break;
        }
        int[][] spans = new int[all.length][];
        int cx = panelX + PAD;
        // Slack is zero whenever the tabs overflow, and then only the scaling branch is used.
        int slack = Math.max(0, avail - used);
        for (int i = 0; i < all.length; i++) {
            int w = tabWidth(all[i], mode);
            if (used > avail) {
                // The integer scaling can leave the total a few pixels short of avail, but never
                // over it.
                w = w * avail / used;                   // even the short names don't fit: scale down
            } else {
                // The spare width is split with the remainder going to the first tabs. A slack of
                // 10 across 4 tabs gives 3, 3, 2 and 2.
                w += slack / all.length + (i < slack % all.length ? 1 : 0);   // share the spare width
            }
            spans[i] = new int[] { cx, w, mode };
            cx += w + gap;
        }
        return spans;
    }

    /** Columns in the bundle sections' mini grid. */
    private int miniCols = 12;

    /** All or Nothing's two bundles, built once. */
    private java.util.List<ItemStack> allItems;
    private java.util.List<ItemStack> noneItems;

    /** Height of one bundle section: header plus its mini grid. */
    private int sectionH(int size) {
        final int rows = Math.max(1, (size + miniCols - 1) / miniCols);
        // Thirteen items with 12 columns make 2 rows, so the height is 16+4+2*28-4+4 = 76.
        return SECTION_HEAD + 4 + rows * (MINI + MINI_GAP) - MINI_GAP + 4;
    }

    private java.util.List<ItemStack> bundleItems(boolean all) {
        // Each bundle list is built on first use and then reused, so the extra entries are added
        // only once.
        if (all && allItems != null) return allItems;
        if (!all && noneItems != null) return noneItems;
        java.util.List<ItemStack> list = new java.util.ArrayList<>(Crates.bundle(all));
        if (all) {   // extra rewards shown in the "all" bundle
            list.add(pet("hummingbird"));
            list.add(pet("void_octopus"));
            list.add(extra(Items.f_42741_, "keeper_wings"));
            list.add(extra(Items.f_151049_, "trail_aurora"));
            allItems = list;
        } else {
            noneItems = list;
        }
        return list;
    }

    private static ItemStack pet(String id) {
        var type = PetType.byId(id);
        // An unknown pet id still shows a named placeholder item instead of a pet token.
        if (type == null) return extra(Items.f_42402_, id);
        var stack = PetTokenItem.of(type);
        stack.m_41714_(Component.m_237115_("crate.velvarix.bundle.extra." + id)
                .m_130938_(s -> s.m_131155_(false).m_178520_(0xE58CFF)));
        return stack;
    }

    private static ItemStack extra(net.minecraft.world.item.Item item, String id) {
        var stack = new ItemStack(item);
        stack.m_41714_(Component.m_237115_("crate.velvarix.bundle.extra." + id)
                .m_130938_(s -> s.m_131155_(false).m_178520_(0xE58CFF)));
        return stack;
    }

    /** Draws one bundle section and returns the hovered stack, so the tooltip can be drawn after everything else. */
    private ItemStack drawSection(GuiGraphics g, boolean all, int x, int y, int w, int mx, int my, float sec) {
        final java.util.List<ItemStack> items = bundleItems(all);
        final int tone = all ? rainbow(sec * 0.25f) : 0xFF9E9E9E;
        final int h    = sectionH(items.size());
        Surface.well(g, x, y, w, h);
        g.m_280509_(x + 1, y + 1, x + 3, y + h - 1, tone);
        final net.minecraft.network.chat.Component head = Component.m_237115_(all
                ? "crate.velvarix.bundle.all" : "crate.velvarix.bundle.none");
        g.m_280614_(this.f_96547_, head, x + 9, y + 5, tone, false);
        g.m_280614_(this.f_96547_, Component.m_237115_(all
                ? "cratezone.velvarix.bundle_all_note" : "cratezone.velvarix.bundle_none_note"),
                x + 13 + this.f_96547_.m_92852_(head), y + 5, 0xFF6C7F91, false);
        final Component odds = Component.m_237113_("50%");
        g.m_280614_(this.f_96547_, odds, x + w - 8 - this.f_96547_.m_92852_(odds), y + 5, 0xFFE9F1F6, false);
        final int gw = miniCols * (MINI + MINI_GAP) - MINI_GAP;
        final int ox = x + (w - gw) / 2;
        final int oy = y + SECTION_HEAD + 4;
        ItemStack found = null;
        for (int i = 0; i < items.size(); i++) {
            int sx = ox + (i % miniCols) * (MINI + MINI_GAP);
            int sy = oy + (i / miniCols) * (MINI + MINI_GAP);
            ItemStack stack = items.get(i);
            boolean hover = mx >= sx && mx < sx + MINI && my >= sy && my < sy + MINI;
            if (hover) found = stack;
            // Charmed means enchanted, or one specific item that is treated the same way.
            final boolean charmed = stack.m_41793_() || stack.m_41720_() == net.minecraft.world.item.Items.f_42690_;
            Surface.plate(g, sx, sy, MINI, MINI, hover ? 0xFF131C26 : 0xFF0A1017);
            if (charmed && all) {
                // The per-item time offset staggers the shimmer so neighbouring charmed slots
                // don't sweep together.
                CratePreviewScreen.charm(g, sx, sy, MINI, MINI, sec + i * 0.13f);   // shimmer only in the "all" bundle
            }
            Surface.keyline(g, sx, sy, MINI, MINI, hover ? tone : Ink.alpha(all && charmed ? CratePreviewScreen.CHARM_EDGE : tone, 0.35f));
            g.m_280480_(stack, sx + (MINI - 16) / 2, sy + (MINI - 16) / 2);
            g.m_280370_(this.f_96547_, stack, sx + (MINI - 16) / 2, sy + (MINI - 16) / 2);
        }
        return found;
    }

    private void switchTo(boolean inspect, Crate crate) {
        this.inspect  = inspect;
        this.selected = crate;
        m_232761_();
    }

    private void open(Crate crate) {
        FCNetwork.toServer(new C2SCrateOpen(data.spot, crate));
        // The screen closes right after the open request is sent and does not wait for a reply.
        m_7379_();
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // The tab hit areas come from the same tabs() call used for drawing, so clicks match what
        // is on screen.
        if (inspect && button == 0) { // clicking another tab switches the inspected crate
            final Crate[] all = Crate.values();
            final int[][] spans = tabs();
            final int ty = panelY + PAD;
            for (int i = 0; i < all.length; i++) {
                final int tx = spans[i][0];
                final int tw = spans[i][1];
                // Clicking the tab that is already selected does nothing here and falls through to
                // the widgets.
                if (mx >= tx && mx < tx + tw && my >= ty && my < ty + TAB_H && all[i] != selected) {
                    switchTo(true, all[i]);
                    f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.get(), 1.2f, 0.4f));
                    return true;
                }
            }
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        /** Standard background, then a dark wash and vignette. */
        m_280273_(g);
        g.m_280509_(0, 0, f_96543_, f_96544_, 0x99000000);
        Surface.vignette(g, 0, 0, f_96543_, f_96544_, 0.8f);
        if (inspect) renderInspect(g, mx, my, pt);
        else         renderPick(g, mx, my, pt);
    }

    private void renderPick(GuiGraphics g, int mx, int my, float pt) {
        OceanTheme.sign(g, f_96543_ / 2, cardsY - 34, f_96539_);

        float sec = Ink.time();
        final Crate[] all = Crate.values();
        for (int j = 0; j < shownCount(); j++) {
            final int i = firstShown() + j;
            final Crate crate = all[i];
            int cx = cardsX + j * (cardW + GAP);
            int cy = cardsY;
            boolean hover = mx >= cx && mx < cx + cardW && my >= cy && my < cy + CARD_H;
            // Hover eases by 0.12 per frame, reaching the full value in about 9 frames and falling
            // back just as fast.
            lift[i] = Mth.m_14036_(lift[i] + (hover ? 0.12f : -0.12f), 0f, 1f);
            float l = Ink.easeOut(lift[i]);
            int hue = tint(crate);

            int midX = cx + cardW / 2;

            final boolean wild = crate == Crate.ALL_OR_NOTHING;
            Surface.card(g, cx, cy, cardW, CARD_H, hue, l, false);
            if (wild) CratePreviewScreen.rainbowFrame(g, cx, cy, cardW, CARD_H, sec, l);

            /** Stage: a well with a light shaft, glow and motes behind the crate block. */
            int artX = cx + 6;
            int artY = cy + 6;
            int artW = cardW - 12;
            Surface.well(g, artX, artY, artW, STAGE_H);
            int plinth = artY + STAGE_H - 12;
            CrateArt.shaft(g, midX, artY + 2, plinth, artW / 2 - 6, hue, 0.55f + 0.45f * l);
            CrateArt.glow(g, midX, plinth, 22, hue, 0.5f + 0.5f * l);
            CrateArt.motes(g, midX, plinth, 46, hue, sec + i * 1.7f);
            if (wild) {
                CrateArt.glow(g, midX, plinth - 12, 30, rainbow(sec * 0.4f + 0.5f),
                        0.45f + 0.25f * Mth.m_14031_(sec * 3f));
                CrateArt.motes(g, midX, plinth, 52, rainbow(sec * 0.3f + 0.33f), sec * 1.3f);
            }

            int size = 34 + Math.round(4 * l);
            float bob = Mth.m_14031_(sec * 2f + i) * 1.5f * l;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0f, bob, 0f);
            CrateArt.block(g, crate, midX - size / 2, plinth - size + 4, size);
            g.m_280168_().m_85849_();

            if (wild) {
                /** All or Nothing gets a star badge instead of a tier number. */
                Surface.plate(g, artX + 3, artY + 3, 13, 13, Ink.alpha(0xFF04070A, 0.8f));
                CratePreviewScreen.star(g, artX + 5, artY + 5, Ink.alpha(hue, 0.95f));
            } else {
                /** Tier badge in the stage's top-left corner. */
                Component stamp = Component.m_237115_("cratezone.velvarix.tier."
                        + (i < Crate.ALL_OR_NOTHING.ordinal() ? String.valueOf(i + 1) : crate.id()));
                int pw = f_96547_.m_92852_(stamp) + 8;
                Surface.plate(g, artX + 3, artY + 3, pw, 11, Ink.alpha(0xFF04070A, 0.8f));
                g.m_280614_(f_96547_, stamp, artX + 7, artY + 5, Ink.alpha(hue, 0.9f), false);
            }

            int namey = cy + 6 + STAGE_H + 8;
            Component name = Component.m_237115_(crate.translationKey());
            // A name too wide for the card takes two lines, and the description below then gets 4
            // - nl lines.
            int nl = f_96547_.m_92852_(name) > cardW - 12 ? 2 : 1;
            Layout.drawWrappedCentered(g, f_96547_, name, midX, namey, cardW - 12, nl, hue);

            Layout.drawWrappedCentered(g, f_96547_, Component.m_237115_(crate.descriptionKey() + ".short"),
                    midX, namey + 1 + nl * (f_96547_.f_92710_), cardW - 16, 4 - nl, 0xFF9DB0C0);
            /** A rule above the price line. */
            int tagY = cy + CARD_H - 90;
            Surface.rule(g, cx + 10, tagY - 8, cardW - 20);
            if (keyed(crate)) {
                /** With keys, show the key count instead of the price. */
                Layout.drawCentered(g, f_96547_,
                        Component.m_237110_("cratezone.velvarix.by_key", keys(crate)),
                        midX, tagY, cardW - 12, 0xFF74D69A);
            } else {
                /** Price chip centred on the card. */
                int chip = Icons.priceWidth(f_96547_, Prices.of(crate.price()));
                Icons.price(g, f_96547_, Prices.of(crate.price()), true, midX - chip / 2, tagY, 0xFFE58CFF);
            }
        }
        super.m_88315_(g, mx, my, pt);
    }

    private void renderInspect(GuiGraphics g, int mx, int my, float pt) {
        int tint = tint(selected);
        Surface.panel(g, panelX, panelY, panelW, panelH);
        Logo.crown(g, panelX + panelW / 2, panelY, Component.m_237115_("cratezone.velvarix.whats_inside"));
        /** Accent bar along the top edge in the selected crate's tint. */
        g.m_280509_(panelX + 2, panelY, panelX + panelW - 2, panelY + 2, tint);

        /** Tab rail, one tab per crate. */
        final Crate[] all = Crate.values();
        final int[][] spans = tabs();
        final int tabsY = panelY + PAD;
        for (int i = 0; i < all.length; i++) {
            Crate crate = all[i];
            int tx = spans[i][0];
            int tw = spans[i][1];
            boolean on = crate == selected;
            boolean hover = mx >= tx && mx < tx + tw && my >= tabsY && my < tabsY + TAB_H;
            int hue = tint(crate);
            Surface.plate(g, tx, tabsY, tw, TAB_H,
                    on ? Ink.alpha(hue, 0.16f) : hover ? 0xFF1A2431 : 0xFF131C26);
            Surface.keyline(g, tx, tabsY, tw, TAB_H, on ? Ink.alpha(hue, 0.75f) : 0xFF24303F);
            if (on) g.m_280509_(tx + 3, tabsY + TAB_H - 2, tx + tw - 3, tabsY + TAB_H, hue);
            Component name = tabName(crate, spans[i][2]);
            if (spans[i][2] == 1) {   // icon followed by the name, centred together
                final int icon = 16;
                final int gap  = 4;
                final int used = icon + gap + f_96547_.m_92852_(name);
                final int ix   = tx + (tw - used) / 2;
                CrateArt.block(g, crate, ix, tabsY + (TAB_H - icon) / 2, icon);
                g.m_280614_(f_96547_, name, ix + icon + gap, tabsY + TAB_H / 2 - 4, on ? hue : 0xFF9DB0C0, false);
            } else {
                Layout.drawCentered(g, f_96547_, name, tx + tw / 2, tabsY + TAB_H / 2 - 4, tw - 6, on ? hue : 0xFF9DB0C0);
            }
        }

        /** Info row: key count or price on the right, short description on the left. */
        int ty = tabsY + TAB_H + 8;
        int pillW;
        if (keyed(selected)) {
            pillW = Surface.chipRight(g, f_96547_,
                    Component.m_237110_("cratezone.velvarix.by_key", keys(selected)),
                    panelX + panelW - PAD, ty, 0xFF74D69A);
        } else {
            pillW = Icons.priceWidth(f_96547_, Prices.of(selected.price()));
            Icons.price(g, f_96547_, Prices.of(selected.price()), true, panelX + panelW - PAD - pillW, ty + 2, 0xFFE58CFF);
        }
        Layout.drawWrapped(g, f_96547_, Component.m_237115_(selected.descriptionKey() + ".short"),
                panelX + PAD, ty + 2, panelW - PAD * 2 - pillW - 8, 2, 0xFF9DB0C0);

        /** A rule between the info row and the contents. */
        Surface.rule(g, panelX + PAD, gridY - 10, panelW - PAD * 2);

        final float sec = Ink.time();
        if (selected == Crate.ALL_OR_NOTHING) {
            /** All or Nothing shows its two 50/50 bundles instead of a prize grid. */
            final int w  = panelW - PAD * 2;
            final ItemStack hitA = drawSection(g, true, panelX + PAD, gridY, w, mx, my, sec);
            final int ty2 = gridY + sectionH(bundleItems(true).size()) + SECTION_GAP;
            final ItemStack hitB = drawSection(g, false, panelX + PAD, ty2, w, mx, my, sec);

            // Widgets are drawn first and the tooltip after them, so the tooltip stays on top.
            super.m_88315_(g, mx, my, pt);       // tooltip last, so it draws over everything
            ItemStack over = hitA != null ? hitA : hitB;
            if (over != null) g.m_280153_(this.f_96547_, over, mx, my);
            return;
        }

        final java.util.List<S2CCratePreview.Entry> entries = data.entries(selected);
        S2CCratePreview.Entry hover = null;
        for (int i = 0; i < entries.size(); i++) {
            final S2CCratePreview.Entry e = entries.get(i);
            int col = i % gridCols;
            int row = i / gridCols;
            int x   = gridX + col * (TILE_W + TILE_GAP);
            int y   = gridY + row * (TILE_H + TILE_GAP);
            boolean lit = mx >= x && mx < x + TILE_W && my >= y && my < y + TILE_H;
            if (lit) hover = e;

            /** Tile with a rarity-tinted glow rising from the bottom and a rarity strip under the icon. */
            int rt = rarityTint(e.rarity());
            Surface.plate(g, x, y, TILE_W, TILE_H, lit ? 0xFF131C26 : 0xFF0A1017);
            for (int b = 0; b < 14; b++) {   // gradient fading upwards
                // Alpha falls from 0.168 at the bottom step to 0.012 at the 14th step up.
                g.m_280509_(x + 1, y + TILE_H - 13 - b, x + TILE_W - 1, y + TILE_H - 12 - b, Ink.alpha(rt, (14 - b) * 0.012f));
            }
            g.m_280509_(x + 1, y + TILE_H - 12, x + TILE_W - 1, y + TILE_H - 1, Ink.alpha(rt, lit ? 0.34f : 0.22f));
            g.m_280509_(x + 1, y + TILE_H - 13, x + TILE_W - 1, y + TILE_H - 12, rt);

            /** Foiled prizes get a moving sheen and a violet outline. */
            boolean charmed = e.icon().m_41793_();
            if (charmed) CratePreviewScreen.charm(g, x, y, TILE_W, TILE_H, sec);
            Surface.keyline(g, x, y, TILE_W, TILE_H, lit
                    ? (charmed ? CratePreviewScreen.CHARM_EDGE : rt)
                    : Ink.alpha(charmed ? CratePreviewScreen.CHARM_EDGE : rt, 0.35f));

            g.m_280168_().m_85836_();
            float s = lit ? 1.6f : 1.5f;
            // Scaling 1.5 makes the 16-pixel icon 24 pixels wide. Subtracting 8*s centres it
            // horizontally and centres it vertically on y+19, and the 1.6 hover scale stays
            // centred too.
            g.m_280168_().m_252880_(x + TILE_W / 2f - 8f * s, y + 19f - 8f * s, 0);
            g.m_280168_().m_85841_(s, s, 1f);
            g.m_280480_(e.icon(), 0, 0);
            g.m_280168_().m_85849_();
            /** Drop chance under each prize. */
            Layout.drawCentered(g, f_96547_, Component.m_237113_(CratePreviewScreen.tenths(e.percent()) + "%"),
                    x + TILE_W / 2, y + TILE_H - 10, TILE_W - 4, 0xFFE9F1F6);
        }

        super.m_88315_(g, mx, my, pt);
        if (hover != null) {
            /** Tooltip: label in rarity tint, chance, then the item's own tooltip lines without its name. */
            java.util.List<Component> lines = new java.util.ArrayList<>();
            int tone = rarityTint(hover.rarity());
            lines.add(hover.label().m_6881_().m_130938_(s -> s.m_178520_(tone & 0xFFFFFF)));
            lines.add(Component.m_237110_("cratezone.velvarix.chance", CratePreviewScreen.tenths(hover.percent()))
                    .m_130938_(s -> s.m_178520_(0x9DB0C0)));
            // Empty stacks and one placeholder item get no item lines.
            if (!hover.icon().m_41619_() && hover.icon().m_41720_() != Items.f_42408_) {
                List<Component> own = hover.icon().m_41651_(f_96541_.f_91074_, TooltipFlag.f_256752_);
                // The first line of an item's tooltip is its name. It is skipped because the label
                // already heads the tooltip.
                if (own.size() > 1) lines.addAll(own.subList(1, own.size())); // skip the item's own name line
            }
            g.m_280666_(this.f_96547_, lines, mx, my);
        }
    }

    /** Pixel pattern of the star badge; '#' marks a filled pixel. */
    private static final String[] STAR = {
            "....#....",
            "....#....",
            "...###...",
            "#########",
            ".#######.",
            "..#####..",
            "..##.##..",
            ".##...##.",
            ".#.....#.",
    };

    /** Sheen colour and outline colour for foiled items. */
    private static final int CHARM = 0xB388FF;
    private static final int CHARM_EDGE = 0xFFB388FF;

    /** Draws {@link #STAR}, one fill per horizontal run of '#'. */
    static void star(GuiGraphics g, int x, int y, int ink) {
        for (int py = 0; py < STAR.length; py++) {
            final String row = STAR[py];
            for (int px = 0; px < row.length(); ) {
                // Runs of '#' are filled as one rectangle instead of pixel by pixel.
                if (row.charAt(px) != '#') { px++; continue; }
                final int start = px;
                while (px < row.length() && row.charAt(px) == '#') px++;
                g.m_280509_(x + start, y + py, x + px, y + py + 1, ink);
            }
        }
    }

    /** A diagonal band of light sweeping across the tile over time. */
    private static void charm(GuiGraphics g, int x, int y, int w, int h, float sec) {
        final int band = 12;
        final int span = w + h + band;
        // The head moves one full sweep about every 2.9 seconds, from -12 to w+h, so the band
        // enters and leaves off the tile.
        final int head = Math.round(((sec * 0.35f) % 1f) * span) - band;
        for (int row = 1; row < h - 1; row++) {
            // Each row is shifted one pixel by the row index, which slants the band, and it is
            // clamped inside the 1-pixel border.
            final int clo = Mth.m_14045_(head - row,        1, w - 1);
            final int chi = Mth.m_14045_(head - row + band, 1, w - 1);
            if (chi > clo) {
                g.m_280509_(x + clo, y + row, x + chi, y + row + 1, Ink.alpha(CHARM, 0.16f));
            }
        }
    }

    @Override public boolean m_7043_() { return false; }
}
