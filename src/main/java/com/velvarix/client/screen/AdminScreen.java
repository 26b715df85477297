/*
 * Client-side operator console: a player roster from the server fills the left column, and on the
 * right a grid of drawer tabs offers buttons that send admin requests over the mod network.
 * receive() stores the latest roster and note in static fields, then either rebuilds the console
 * already shown or opens a new one over the current screen; request() asks the server for that
 * data. Each change of tab, selection, scroll or filter ends in rebuild(), which recreates every
 * widget from the fields, and refresh() wraps it to carry typed text and search focus across. The
 * render override recomputes the same geometry to draw the header, scroll bars and status note, so
 * the layout sums in rebuild() and render must change together. Drawer rows are Entry records made
 * by entries(), and most actions go through send(), which refuses player actions until a name is
 * selected.
 */
package com.velvarix.client.screen;

import com.velvarix.client.ScreenTrail;
import com.velvarix.client.widget.FitEditBox;
import com.velvarix.client.widget.Icons;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.ScrollBar;
import com.velvarix.client.widget.Surface;
import com.velvarix.command.CommandCatalogue;
import com.velvarix.cosmetic.Catalogue;
import com.velvarix.cosmetic.CosmeticDef;
import com.velvarix.cosmetic.PetType;
import com.velvarix.item.RodTier;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SAdmin;
import com.velvarix.net.s2c.S2CAdminData;
import com.velvarix.social.Rank;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The operator console: pick a player, press a button, done. */
@OnlyIn(Dist.CLIENT)
public class AdminScreen extends Screen implements ScreenTrail.OwnEscape {

    /**
     * Roster buttons are ROW_H apart but 18 tall, and tabs are 18 apart but TAB_H tall, so each
     * leaves a 2px gap; the roster column gives its last 9px of LIST_W to the scroll bar.
     */
    private static final int PAD = 12, LIST_W = 128, ROW_H = 20, TAB_H = 16;

    /** Which drawer sits open on the right; each has its own tab. */
    private enum Drawer {
        /**
         * Declaration order is tab order, filled three per row, and render's tab-row count is
         * taken from values().length, so a new constant adds a tab and pushes the drawer body down
         * on its own.
         */
        CURRENCY("currency"), WARDROBE("wardrobe"), PETS("pets"), PASS("pass"),
        RODS("rods"), RANKS("ranks"), PLAYER("player"), CONTEST("contest"),
        SERVER("server"), OPS("ops"), TEXTS("texts"), COMMANDS("commands");
        final String id;
        Drawer(String id) { this.id = id; }
        /**
         * The tab label is looked up as a translation key built from the id.
         */
        Component title() { return Component.m_237115_("admin.velvarix.drawer." + id); }
    }

    /** Last roster the server sent. Static, so it survives this screen closing. */
    private static List<S2CAdminData.Card> cards = List.of();
    /**
     * Holds a translation key rather than text; render translates it, and an empty string hides
     * the status line.
     */
    private static String note = "";
    /** The console currently open, if any. */
    private static AdminScreen open;

    /**
     * The screen that closing the console returns to.
     */
    private final Screen parent;
    /**
     * Instance state, so each console opened by receive() starts on the currency drawer.
     */
    private Drawer drawer = Drawer.CURRENCY;

    /**
     * Called when admin data arrives; cards and note are replaced whether or not a console is
     * showing.
     */
    public static void receive(S2CAdminData data) {
        cards = data.players;
        note = data.note;
        Minecraft mc = Minecraft.m_91087_();
        // When a console is already the current screen, the server's focus name, if any, replaces
        // the selection before the widgets are rebuilt.
        if (mc.f_91080_ instanceof AdminScreen screen) {
            // Already open: apply the server's focus before redrawing in place.
            if (!data.focus.isEmpty()) screen.selected = data.focus;
            screen.rebuild();
            return;
        }
        // Otherwise a new console takes the current screen as its parent and gets the focus before
        // it is shown, so its first layout already highlights that player.
        AdminScreen fresh = new AdminScreen(mc.f_91080_);
        if (!data.focus.isEmpty()) fresh.selected = data.focus;
        mc.m_91152_(fresh);
    }

    /** Ask for a fresh roster and open (or refresh) the console once it lands. */
    public static void request() { FCNetwork.toServer(new C2SAdmin(C2SAdmin.Action.REFRESH, "", "", 0)); }

    /**
     * Player name, matched case-insensitively against the roster; empty means nobody is picked.
     */
    private String selected = "";
    private String filter = "";
    /**
     * Panel geometry is set by the layout override before rebuild() reads it; listScroll is the
     * roster index drawn in the first row.
     */
    private int panelX, panelY, panelW, panelH, listScroll;
    private int drawerScroll;
    /**
     * Drawn in render and hit-tested in the click override rather than added as widgets.
     */
    private final ScrollBar listBar = new ScrollBar();
    private final ScrollBar drawerBar = new ScrollBar();
    private EditBox search;
    /**
     * Set by the search responder and cleared by the tick, which turns any number of filter edits
     * in one tick into a single refresh.
     */
    private boolean stale;
    /**
     * True only while refresh() runs, telling rebuild() to refocus the new search box.
     */
    private boolean searchFocused;
    /**
     * Recreated on every rebuild and placed at the same spot; the drawer decides which of the two
     * is shown.
     */
    private EditBox amount;
    private EditBox text;

    /** Buttons of the open drawer; cleared on every rebuild. */
    private final List<OceanButton> drawerButtons = new ArrayList<>();
    /** Rows the current drawer really needs, so the screen knows how far it can scroll. */
    private int drawerRows;

    /**
     * No widgets exist yet; they are made when the screen is laid out.
     */
    public AdminScreen(Screen parent) {
        super(Component.m_237115_("admin.velvarix.title"));
        this.parent = parent;
    }

    /**
     * Sizes the panel from the screen and rebuilds, carrying over what the three boxes held,
     * because rebuild() replaces them with new empty boxes.
     */
    @Override
    protected void m_7856_() {
        open = this;
        // A 854px-wide screen caps the panel at 460; a 400px-wide one gives 400 - 16 = 384,
        // centred by panelX.
        panelW = Math.min(f_96543_ - 16, 460);
        panelH = Math.min(f_96544_ - 40, 290);
        panelX = (f_96543_ - panelW) / 2;
        panelY = Logo.fitTop(f_96544_, panelH);
        // Keep what people were typing across the rebuild forced on every resize.
        String keepFilter = search == null ? filter : search.m_94155_();
        String keepAmount = amount == null ? "" : amount.m_94155_();
        String keepText = text == null ? "" : text.m_94155_();
        rebuild();
        search.m_94144_(keepFilter);
        amount.m_94144_(keepAmount);
        text.m_94144_(keepText);
    }

    /**
     * Every widget is recreated from the fields: search box, the roster rows in the scroll window,
     * the tabs, the two text boxes, the drawer rows in the scroll window and the two header
     * buttons.
     */
    private void rebuild() {
        m_169413_();
        drawerButtons.clear();
        int listX = panelX + PAD;
        int top = panelY + PAD + 12;
        // The box is LIST_W - 9 wide to leave the roster's scroll bar clear, and accepts at most
        // 24 characters.
        search = new FitEditBox(f_96547_, listX, top, LIST_W - 9, 14, Component.m_237115_("admin.velvarix.search"));
        search.m_257771_(Component.m_237115_("admin.velvarix.search").m_130940_(ChatFormatting.DARK_GRAY));
        search.m_94199_(24);
        search.m_94144_(filter);
        search.m_94151_(v -> {
            // Only flag the change here; tick() does the rebuild.
            if (v.equals(filter)) return;
            filter = v;
            listScroll = 0;
            stale = true;
        });
        m_142416_(search);
        // Refocus is needed because the focused box was just thrown away; without it typing would
        // stop after every filter refresh.
        if (searchFocused) { m_7522_(search); search.m_93692_(true); }

        int listTop = top + 18;
        int listBottom = panelY + panelH - PAD;
        // With a 290px panel: listTop is panelY + 42 and listBottom panelY + 278, so 236 / 20 = 11
        // rows.
        int visible = Math.max(1, (listBottom - listTop) / ROW_H);
        List<S2CAdminData.Card> shown = visibleCards();
        // A filter can shrink the list under a held scroll: clamp here so the window and its bar agree.
        listScroll = Mth.m_14045_(listScroll, 0, Math.max(0, shown.size() - visible));
        for (int i = 0; i < visible && i + listScroll < shown.size(); i++) {
            S2CAdminData.Card card = shown.get(i + listScroll);
            // Case-insensitive, like selectedCard(), so the highlight agrees with the header.
            boolean picked = card.name().equalsIgnoreCase(selected);
            OceanButton row = m_142416_(new OceanButton(listX, listTop + i * ROW_H,
                    LIST_W - 9, 18, Component.m_237113_(card.name()),
                    b -> {
                        // Refresh rather than rebuild so typed amount or reason text survives
                        // changing the target.
                        selected = card.name();
                        refresh();
                    })
                    .noIcon().tinted(picked ? -866468 : -9449251));
        }

        int right = panelX + PAD + LIST_W + PAD;
        int rightW = panelX + panelW - PAD - right;
        // Drawer tabs, three per row.
        int tabY = panelY + PAD + 12;
        Drawer[] drawers = Drawer.values();
        int perRow = 3;
        // With a 460px panel rightW is 296, so each tab is (296 - 4) / 3 = 97px wide with 2px
        // gaps.
        int tabW = (rightW - (perRow - 1) * 2) / perRow;
        for (int i = 0; i < drawers.length; i++) {
            Drawer d = drawers[i];
            int col = i % perRow;
            int row = i / perRow;
            OceanButton tab = m_142416_(new OceanButton(right + col * (tabW + 2),
                    tabY + row * 18, tabW, TAB_H, d.title(), b -> {
                // A new drawer starts scrolled to its top.
                drawer = d;
                drawerScroll = 0;
                rebuild();
            }).noIcon().tinted(d == drawer ? -866468 : -9449251));
            tab.f_93623_ = d != drawer;
        }

        // Ceiling division: 12 drawers over 3 per row give 4 rows; render computes the same with
        // (length + 2) / 3.
        int tabRows = (drawers.length + perRow - 1) / perRow;
        int headY = tabY + tabRows * 18 + 4;   // the selected card's name + currencies
        int fieldY = headY + 12;
        int bodyTop = fieldY + 18;
        // Same formula as in render, so the rows and the scrollbar agree.
        int bodyBottom = panelY + panelH - PAD - 14;

        amount = new FitEditBox(f_96547_, right, fieldY, 70, 14, Component.m_237115_("admin.velvarix.amount"));
        amount.m_94199_(12);
        // Digits, spaces and underscores only.
        amount.m_94153_(v -> v.isEmpty() || v.matches("[0-9 _]{0,12}"));
        text = new FitEditBox(f_96547_, right, fieldY, rightW, 14, Component.m_237115_("admin.velvarix.text"));
        text.m_94199_(200);
        // The amount drawers and the text drawers do not overlap, so the two boxes sharing fieldY
        // are never shown together.
        amount.f_93624_ = drawer == Drawer.CURRENCY || drawer == Drawer.PASS;
        text.f_93624_ = drawer == Drawer.SERVER || drawer == Drawer.TEXTS || drawer == Drawer.PLAYER;
        // Overrides the 200 set just above: only the texts drawer allows 1000 characters.
        text.m_94199_(drawer == Drawer.TEXTS ? 1000 : 200);
        m_142416_(amount);
        m_142416_(text);

        List<Entry> entries = entries();
        // Only the wardrobe, pets and rods grids try two columns.
        int cols = drawer == Drawer.WARDROBE || drawer == Drawer.PETS || drawer == Drawer.RODS ? 2 : 1;
        // Two columns only when every label fits in one; otherwise the drawer uses a single wide column.
        if (cols == 2) {
            int widest = 0;
            for (Entry entry : entries) widest = Math.max(widest, f_96547_.m_92852_(entry.label));
            // With rightW 296 each half is (296 - 13) / 2 = 141px, so a label wider than 121px
            // drops the drawer to one 287px column.
            if (widest + 20 > (rightW - 7 - 2 - 4) / 2) cols = 1;
        }
        int colW = (rightW - 7 - 2 - (cols - 1) * 4) / cols;   // 7px scrollbar, 2px gap
        // With a 290px panel the body spans panelY + 130 to panelY + 264, so 134 / 20 = 6 rows
        // fit.
        int rowsVisible = Math.max(1, (bodyBottom - bodyTop) / 20);
        drawerRows = (entries.size() + cols - 1) / cols;
        // Clamps an offset carried from scrolling, e.g. 20 entries in two columns is 10 rows, so
        // with 6 visible the offset stays within 0..4.
        drawerScroll = Mth.m_14045_(drawerScroll, 0, Math.max(0, drawerRows - rowsVisible));
        // Add a button only while its row is inside the visible window.
        for (int i = 0; i < entries.size(); i++) {
            // Row relative to the scroll window; entries above or below it get no button at all.
            int row = i / cols - drawerScroll;
            if (row < 0 || row >= rowsVisible) continue;
            int col = i % cols;
            Entry entry = entries.get(i);
            OceanButton button = new OceanButton(right + col * (colW + 4), bodyTop + row * 20,
                    colW, 18, entry.label,
                    b -> {
                        // Entries flagged confirm go through the read-back dialog; the rest act on
                        // press.
                        if (entry.confirm) confirm(entry); else entry.action.run();
                    })
                    .noIcon().tinted(entry.tint);
            if (entry.tooltipKey != null) button.m_257544_(Tooltip.m_257550_(Component.m_237115_(entry.tooltipKey)));
            drawerButtons.add(button);
            m_142416_(button);
        }

        // Refreshing only sends a request; the new roster arrives through receive(), which
        // rebuilds this console in place.
        m_142416_(new OceanButton(panelX + panelW - PAD - 76, panelY + PAD - 2, 76, 12,
                Component.m_237115_("admin.velvarix.refresh"), b -> request()).subtle());
        // The staff guide is opened with no reference to this console.
        m_142416_(new OceanButton(panelX + panelW - PAD - 76 - 4 - 96, panelY + PAD - 2, 96, 12,
                Component.m_237115_("admin.velvarix.staff_button"),
                b -> f_96541_.m_91152_(new StaffGuideScreen())).subtle());
    }

    /** A drawer button: what it says, what it is tinted, what it does, an optional
     * {@code tooltipKey}, and whether it asks for confirmation first. */
    private record Entry(Component label, int tint, Runnable action, String tooltipKey, boolean confirm) {
        /** Asks for confirmation before running. */
        Entry(Component label, int tint, Runnable action) { this(label, tint, action, null, true); }
        /** With a tooltip; runs without asking. */
        Entry(Component label, int tint, Runnable action, String tooltipKey) { this(label, tint, action, tooltipKey, false); }
        /** No tooltip and no confirmation. */
        static Entry plain(Component label, int tint, Runnable action) {
            return new Entry(label, tint, action, null, false);
        }
    }

    /** Drawers whose actions apply to the selected player. */
    private boolean drawerTargetsPlayer() {
        // Only confirm() uses this; send() applies its own per-action check through needsTarget().
        return drawer != Drawer.SERVER && drawer != Drawer.OPS && drawer != Drawer.TEXTS && drawer != Drawer.COMMANDS;
    }

    /** Shows a confirmation that reads back the target, amount and text before running the entry. */
    private void confirm(Entry entry) {
        if (drawerTargetsPlayer() && selected.isEmpty()) {
            note = "admin.velvarix.note.pick";
            return;
        }
        String keptAmount = amount == null ? "" : amount.m_94155_();
        String keptText = text == null ? "" : text.m_94155_();
        java.util.List<Component> detail = new java.util.ArrayList<>();
        // The target line appears only for player drawers, and the amount and text lines only when
        // their box is visible and not blank.
        if (drawerTargetsPlayer()) detail.add(Component.m_237110_("admin.velvarix.confirm.target", selected));
        if (amount != null && amount.f_93624_ && !keptAmount.isBlank()) {
            detail.add(Component.m_237110_("admin.velvarix.confirm.amount", keptAmount.trim()));
        }
        if (text != null && text.f_93624_ && !keptText.isBlank()) {
            detail.add(Component.m_237110_("admin.velvarix.confirm.text", keptText.trim()));
        }
        ConfirmScreen.ask(this, entry.label(), detail,
                Component.m_237115_("admin.velvarix.confirm.yes"), () -> {
                    if (amount != null) amount.m_94144_(keptAmount);
                    if (text != null) text.m_94144_(keptText);
                    entry.action().run();
                });
    }

    /** What the open drawer offers. Built fresh on rebuild so the target is read live. */
    private List<Entry> entries() {
        // Actions are lambdas read at press time, so they use whatever player and box contents are
        // current then, not when the list was built.
        List<Entry> out = new ArrayList<>();
        switch (drawer) {
            case CURRENCY -> {
                // Fixed grants use their literal amount; the typed rows call amountValue() on
                // press, and the take row negates it, so a blank box sends 0.
                for (long n : new long[]{500, 2000, 10000, 50000}) {
                    out.add(new Entry(Component.m_237110_("admin.velvarix.give_coins", n),
                            -866468, () -> send(C2SAdmin.Action.COINS, "", n)));
                }
                out.add(new Entry(Component.m_237115_("admin.velvarix.give_coins_typed"), -866468,
                        () -> send(C2SAdmin.Action.COINS, "", amountValue())));
                out.add(new Entry(Component.m_237115_("admin.velvarix.take_coins_typed"), -1019009,
                        () -> send(C2SAdmin.Action.COINS, "", -amountValue())));
                for (long n : new long[]{100, 500, 1200}) {
                    out.add(new Entry(Component.m_237110_("admin.velvarix.give_pearls", n),
                            -1733377, () -> send(C2SAdmin.Action.PEARLS, "", n)));
                }
                out.add(new Entry(Component.m_237115_("admin.velvarix.give_pearls_typed"), -1733377,
                        () -> send(C2SAdmin.Action.PEARLS, "", amountValue())));
            }
            case WARDROBE -> {
                // One row per catalogue entry, tinted by its rarity, sending the cosmetic's id as
                // the argument.
                for (CosmeticDef def : Catalogue.all()) {
                    out.add(new Entry(Component.m_237115_(def.translationKey()), Ink.solid(def.rarity().tint()),
                            () -> send(C2SAdmin.Action.COSMETIC, def.id(), 0)));
                }
            }
            case PETS -> {
                for (PetType pet : PetType.values()) {
                    out.add(new Entry(Component.m_237115_(pet.translationKey()),
                            Ink.solid(pet.rarity().tint()), () -> send(C2SAdmin.Action.PET, pet.id(), 0)));
                }
            }
            case PASS -> {
                // Fixed-length passes send their day count as the amount; the typed row uses the
                // amount box and revoke sends 0.
                for (int days : new int[]{7, 30, 90, 365}) {
                    out.add(new Entry(Component.m_237110_("admin.velvarix.pass_days", days),
                            -9449251, () -> send(C2SAdmin.Action.FISHPASS_DAYS, "", days)));
                }
                out.add(new Entry(Component.m_237115_("admin.velvarix.pass_typed"), -9449251,
                        () -> send(C2SAdmin.Action.FISHPASS_DAYS, "", amountValue())));
                out.add(new Entry(Component.m_237115_("admin.velvarix.pass_revoke"), -1019009,
                        () -> send(C2SAdmin.Action.FISHPASS_REVOKE, "", 0)));
            }
            case RODS -> {
                // Every row shows its tier number up front.
                for (RodTier tier : RodTier.values()) {
                    // The row leads with the tier's rank number and sends the enum constant's name
                    // as the argument.
                    Component label = Component.m_237113_(tier.rank() + " · ")
                            .m_7220_(Component.m_237115_(tier.translationKey()));
                    out.add(new Entry(label, 0xFF000000 | tier.tier().tint(), () -> send(C2SAdmin.Action.ROD, tier.name(), 0)));
                }
            }
            case RANKS -> {
                for (Rank rank : Rank.values()) {
                    // A null colour value from the rank's formatting falls back to the default
                    // tint; otherwise the colour gets a full alpha byte.
                    out.add(new Entry(Component.m_237115_(rank.translationKey()),
                            rank.colour().m_126665_() == null ? -9449251 : 0xFF000000 | rank.colour().m_126665_(),
                            () -> send(C2SAdmin.Action.RANK, rank.id(), 0)));
                }
            }
            case CONTEST -> {
                // plain() skips the generic confirmation because ask() shows its own, with the
                // prize-specific detail text.
                out.add(Entry.plain(Component.m_237115_("admin.velvarix.prize.first"), -866468,
                        () -> ask(C2SAdmin.Action.PRIZE_FIRST, "admin.velvarix.prize.first.detail")));
                out.add(Entry.plain(Component.m_237115_("admin.velvarix.prize.second_third"), -3549469,
                        () -> ask(C2SAdmin.Action.PRIZE_SECOND_THIRD, "admin.velvarix.prize.second_third.detail")));
                out.add(Entry.plain(Component.m_237115_("admin.velvarix.prize.top_ten"), -3699894,
                        () -> ask(C2SAdmin.Action.PRIZE_TOP_TEN, "admin.velvarix.prize.top_ten.detail")));
                out.add(Entry.plain(Component.m_237115_("admin.velvarix.prize.top_twenty"), -9449251,
                        () -> ask(C2SAdmin.Action.PRIZE_TOP_TWENTY, "admin.velvarix.prize.top_twenty.detail")));
            }
            case PLAYER -> {
                // Every row here targets the selected player; mute and ban rows send a fixed
                // amount alongside the reason, and the forever ban sends 0.
                out.add(new Entry(Component.m_237115_("admin.velvarix.player.tp_to"), -9449251,
                        () -> send(C2SAdmin.Action.TP_TO, "", 0)));
                out.add(new Entry(Component.m_237115_("admin.velvarix.player.tp_here"), -9449251,
                        () -> send(C2SAdmin.Action.TP_HERE, "", 0)));
                out.add(new Entry(Component.m_237115_("admin.velvarix.to_spawn"), -9449251,
                        () -> send(C2SAdmin.Action.TO_SPAWN, "", 0)));
                out.add(new Entry(Component.m_237115_("admin.velvarix.player.heal"), -9120102,
                        () -> send(C2SAdmin.Action.HEAL, "", 0)));
                // The text box supplies the reason for warnings, mutes, kicks and bans.
                out.add(new Entry(Component.m_237115_("admin.velvarix.player.warn"), -866468,
                        () -> send(C2SAdmin.Action.WARN, reason(), 0)));
                out.add(new Entry(Component.m_237115_("admin.velvarix.player.mute_hour"), -871337,
                        () -> send(C2SAdmin.Action.MUTE, reason(), 60L)));
                out.add(new Entry(Component.m_237115_("admin.velvarix.player.mute_day"), -871337,
                        () -> send(C2SAdmin.Action.MUTE, reason(), 1440L)));
                out.add(new Entry(Component.m_237115_("admin.velvarix.player.unmute"), -9120102,
                        () -> send(C2SAdmin.Action.UNMUTE, "", 0)));
                out.add(new Entry(Component.m_237115_("admin.velvarix.player.kick"), -1019009,
                        () -> send(C2SAdmin.Action.KICK, reason(), 0)));
                out.add(new Entry(Component.m_237115_("admin.velvarix.player.ban_day"), -1019009,
                        () -> send(C2SAdmin.Action.BAN, reason(), 1440L)));
                out.add(new Entry(Component.m_237115_("admin.velvarix.player.ban_week"), -1019009,
                        () -> send(C2SAdmin.Action.BAN, reason(), 10080L)));
                out.add(new Entry(Component.m_237115_("admin.velvarix.player.ban_forever"), -1019009,
                        () -> send(C2SAdmin.Action.BAN, reason(), 0L)));
                out.add(new Entry(Component.m_237115_("admin.velvarix.player.unban"), -9120102,
                        () -> send(C2SAdmin.Action.UNBAN, "", 0L)));
            }
            case TEXTS -> {
                // The key goes in the message's target slot and the box's full text, up to 1000
                // characters, in the argument.
                out.add(new Entry(Component.m_237115_("admin.velvarix.text.save"), -9120102,
                        () -> {
                            if (textKey.isEmpty()) { note = "admin.velvarix.note.text_key"; return; }
                            FCNetwork.toServer(new C2SAdmin(C2SAdmin.Action.TEXT, textKey, text.m_94155_(), 0));
                        }));
                out.add(new Entry(Component.m_237115_("admin.velvarix.text.reset"), -1019009,
                        () -> {
                            if (textKey.isEmpty()) { note = "admin.velvarix.note.text_key"; return; }
                            // Blank text resets the key to its default.
                            FCNetwork.toServer(new C2SAdmin(C2SAdmin.Action.TEXT, textKey, "", 0));
                        }));
                out.add(Entry.plain(Component.m_237115_("admin.velvarix.text.reload"), -9449251,
                        () -> FCNetwork.toServer(new C2SAdmin(C2SAdmin.Action.TEXT_RELOAD, "", "", 0))));
                // The row matching textKey is tinted differently; pressing one loads the key's
                // current translation into the box, and refresh() keeps that value while updating
                // the tints and header.
                for (String key : TEXT_KEYS) {
                    Component label = Component.m_237115_("admin.velvarix.text.key." + key);
                    out.add(Entry.plain(label, key.equals(textKey) ? -866468 : -9449251,
                            () -> {
                                textKey = key;
                                // Start editing from the current translated text, not the raw key.
                                text.m_94144_(Component.m_237115_(key).getString());
                                refresh();
                            }));
                }
            }
            case COMMANDS -> {
                // Each category gets a header row with an empty action, followed by the catalogue
                // commands in that category.
                for (String category : CommandCatalogue.CATEGORIES) {
                    out.add(Entry.plain(Component.m_237115_(CommandCatalogue.categoryKey(category))
                                    .m_130938_(s -> s.m_178520_(15910748)),
                            -866468, () -> {}));
                    for (CommandCatalogue.Entry cmd : CommandCatalogue.ALL) {
                        if (!cmd.category().equals(category)) continue;
                        // Pressing a command opens chat pre-filled with it; its description is the tooltip.
                        out.add(new Entry(Component.m_237113_(cmd.usage()), -9449251, () -> {
                            // The local text shadows the field. For a usage such as foo bar <x>,
                            // cut is 8 and chat opens with foo bar followed by a space; a usage
                            // starting with a placeholder, where cut is 0, is kept whole.
                            String text = cmd.usage();
                            // Everything before the first argument placeholder.
                            int cut = text.indexOf('<');
                            if (cut < 0) cut = text.indexOf('[');
                            if (cut < 0) cut = text.indexOf(" - ");
                            String start = (cut > 0 ? text.substring(0, cut) : text).trim() + " ";
                            Minecraft.m_91087_().m_91152_(new ChatScreen(start));
                        }, cmd.descKey()));
                    }
                }
            }
            case OPS -> {
                // Each string is sent verbatim as a RUN request; rows passed true confirm through
                // ops() before sending.
                ops(out, "status", "velvarix admin status", -9449251, false);
                ops(out, "save", "save-all flush", -9449251, false);
                ops(out, "backup_all", "velvarix admin backup all", -9120102, false);
                ops(out, "backup_map", "velvarix admin backup map", -9120102, false);
                ops(out, "backup_players", "velvarix admin backup players", -9120102, false);
                ops(out, "backup_list", "velvarix admin backup list", -9449251, false);
                ops(out, "spawn_save", "velvarix admin spawn save", -866468, true);
                ops(out, "npcs_where", "velvarix admin npcs where", -9449251, false);
                ops(out, "npcs_auto", "velvarix admin npcs heart auto", -866468, true);
                ops(out, "npcs_replace", "velvarix admin npcs heart replace", -871337, true);
                ops(out, "wipe_world", "velvarix admin wipe world", -871337, true);
                ops(out, "wipe_server", "velvarix admin wipe server confirm", -1019009, true);
                ops(out, "wipe_full", "velvarix admin wipe full confirm", -1019009, true);
                ops(out, "stop", "stop", -1019009, true);
            }
            case SERVER -> {
                // This row confirms first, and the box is cleared only after the message is sent.
                out.add(new Entry(Component.m_237115_("admin.velvarix.broadcast"), -866468,
                        () -> {
                            FCNetwork.toServer(new C2SAdmin(C2SAdmin.Action.BROADCAST, "", text.m_94155_(), 0));
                            text.m_94144_("");
                        }));
                out.add(new Entry(Component.m_237115_("admin.velvarix.to_spawn"), -9449251,
                        () -> send(C2SAdmin.Action.TO_SPAWN, "", 0)));
            }
        }
        return out;
    }

    /**
     * Order here is the order of the key buttons in the texts drawer.
     */
    private static final String[] TEXT_KEYS = {
            "islander.velvarix.keeper",
            "islander.velvarix.keeper.greeting",
            "islander.velvarix.netmaker",
            "islander.velvarix.netmaker.greeting",
            "islander.velvarix.quartermaster",
            "islander.velvarix.quartermaster.greeting",
            "islander.velvarix.cook",
            "islander.velvarix.cook.greeting",
            "islander.velvarix.penned",
            "entity.velvarix.tide_warden",
            "entity.velvarix.tide_warden.of",
            "harbour.velvarix.home",
            "velvarix.menu.play",
    };

    /**
     * Empty until a key button is pressed; save and reset refuse to send while it is empty.
     */
    private String textKey = "";

    /** A drawer row that runs a server command. Rows flagged {@code ask} show a confirmation first. */
    private void ops(List<Entry> out, String id, String command, int tint, boolean ask) {
        Runnable run = () -> {
            FCNetwork.toServer(new C2SAdmin(C2SAdmin.Action.RUN, "", command, 0));
            note = "admin.velvarix.note.run";
        };
        Component label = Component.m_237115_("admin.velvarix.ops." + id);
        if (!ask) { out.add(new Entry(label, tint, run, "admin.velvarix.ops." + id + ".tip")); return; }
        out.add(new Entry(label, tint, () -> ConfirmScreen.ask(this, label,
                List.of(Component.m_237115_("admin.velvarix.ops." + id + ".tip")),
                Component.m_237115_("admin.velvarix.confirm.yes"), run),
                "admin.velvarix.ops." + id + ".tip"));
    }

    /** The reason typed into the text box, or a default one when it is blank. */
    private String reason() {
        // Trimmed, so a box of spaces counts as blank and gets the translated default reason.
        String value = text == null ? "" : text.m_94155_().trim();
        return value.isEmpty() ? Component.m_237115_("admin.velvarix.player.no_reason").getString() : value;
    }

    /** A prize pays out on the spot, so it asks for confirmation first. */
    private void ask(C2SAdmin.Action action, String detailKey) {
        // Checks the selection before the dialog opens, and the dialog's title names the player
        // who will receive the prize.
        if (selected.isEmpty()) { note = "admin.velvarix.note.pick"; return; }
        ConfirmScreen.ask(this,
                Component.m_237110_("admin.velvarix.prize.confirm", selected),
                List.of(Component.m_237115_(detailKey)),
                Component.m_237115_("admin.velvarix.prize.give"),
                () -> send(action, "", 0));
    }

    /** The typed amount, or 0 when it is missing or not a number. */
    private long amountValue() {
        // Spaces and underscores are removed first: 10 000 or 10_000 parse to 10000, while a blank
        // box throws and gives 0; twelve digits always fit in a long.
        if (amount == null) return 0;
        try {
            return Long.parseLong(amount.m_94155_().trim().replace(" ", "").replace("_", ""));
        } catch (NumberFormatException bad) {
            return 0;
        }
    }

    /**
     * The selected name is always sent as the target, even for actions that do not need one.
     */
    private void send(C2SAdmin.Action action, String arg, long amount) {
        if (needsTarget(action) && selected.isEmpty()) {
            note = "admin.velvarix.note.pick";
            return;
        }
        FCNetwork.toServer(new C2SAdmin(action, selected, arg, amount));
    }

    /** Every action except these needs a selected player. */
    private static boolean needsTarget(C2SAdmin.Action action) {
        // Only REFRESH, BROADCAST, TEXT, TEXT_RELOAD and RUN may be sent with no player selected.
        return action != C2SAdmin.Action.REFRESH
                && action != C2SAdmin.Action.BROADCAST
                && action != C2SAdmin.Action.TEXT
                && action != C2SAdmin.Action.TEXT_RELOAD
                && action != C2SAdmin.Action.RUN;
    }

    /** The filter over the roster: case-blind, and the whole list when it is empty. */
    private List<S2CAdminData.Card> visibleCards() {
        // A blank filter returns the shared roster list itself; otherwise a new list of names
        // containing the lowercased filter.
        if (filter.isBlank()) return cards;
        String f = filter.toLowerCase(Locale.ROOT);
        List<S2CAdminData.Card> out = new ArrayList<>();
        for (S2CAdminData.Card card : cards) {
            if (card.name().toLowerCase(Locale.ROOT).contains(f)) out.add(card);
        }
        return out;
    }

    /** The roster card of the selected name, or {@code null} if none matches. */
    private S2CAdminData.Card selectedCard() {
        // Searches the full roster rather than the filtered view, so the header still shows a
        // selected player whom the filter hides.
        for (S2CAdminData.Card card : cards) {
            if (card.name().equalsIgnoreCase(selected)) return card;
        }
        return null;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draws the dimmed background and panel first and calls super last, so the widgets sit on
        // top.
        m_280273_(g);
        g.m_280509_(0, 0, f_96543_, f_96544_, -1728053248);
        FCScreenStyle.panel(g, panelX, panelY, panelW, panelH);
        Logo.crown(g, panelX + panelW / 2, panelY);
        Layout.tracked(g, f_96547_, f_96539_, panelX + PAD, panelY + PAD - 2, panelW - PAD * 2 - 184, 7327965, 1);
        int listX = panelX + PAD;
        // Must match rebuild()'s listTop (top + 18), or the bar and the rows would disagree.
        int listTop = panelY + PAD + 12 + 18;
        int listBottom = panelY + panelH - PAD;
        int visible = Math.max(1, (listBottom - listTop) / ROW_H);
        List<S2CAdminData.Card> shown = visibleCards();
        listBar.draw(g, listX + LIST_W - 7, listTop, listBottom, shown.size(), visible, listScroll);
        if (shown.isEmpty()) {
            Surface.empty(g, f_96547_, Component.m_237115_("admin.velvarix.nobody"),
                    listX, listTop, LIST_W - 7, listBottom - listTop);
        }

        int right = panelX + PAD + LIST_W + PAD;
        int rightW = panelX + panelW - PAD - right;
        int tabRows = (Drawer.values().length + 2) / 3;
        int headY = panelY + PAD + 12 + 18 * tabRows + 4;
        S2CAdminData.Card card = selectedCard();
        // The header line shows a hint for commands, the edited key for texts, a pick or offline
        // message when no card matches, or else the card's name, wallets, pass and rank.
        if (drawer == Drawer.COMMANDS) {
            Layout.drawLeft(g, f_96547_, Component.m_237115_("admin.velvarix.cmd.hint"),
                    right, headY, rightW, 10334400);
        } else if (drawer == Drawer.TEXTS) {
            Component editing = textKey.isEmpty()
                    ? Component.m_237115_("admin.velvarix.text.pick")
                    : Component.m_237110_("admin.velvarix.text.editing", textKey);
            Layout.drawLeft(g, f_96547_, editing, right, headY, rightW, 10334400);
        } else if (card == null) {
            Layout.drawLeft(g, f_96547_,
                    Component.m_237110_(selected.isEmpty() ? "admin.velvarix.pick" : "admin.velvarix.offline", selected),
                    right, headY, rightW, 10334400);
        } else {
            int x = right;
            // Each drawing call's returned value plus 8px advances x along the header.
            x += Layout.drawLeft(g, f_96547_, Component.m_237113_(card.name()), x, headY, 100, 15331830) + 8;
            x += Icons.wallet(g, f_96547_, card.coins(), false, x, headY, 16106818) + 8;
            x += Icons.wallet(g, f_96547_, card.pearls(), true, x, headY, 15043839) + 8;
            Component pass = card.passDays() > 0
                    ? Component.m_237110_("admin.velvarix.pass_left", card.passDays())
                    : Component.m_237115_("admin.velvarix.pass_none");
            Component rank = Component.m_237115_("rank.velvarix." + card.rank());
            int rankW = f_96547_.m_92852_(rank);
            int room = rightW - (x - right);
            // Pass and rank share the line when both fit; otherwise the rank moves one line down.
            boolean fits = f_96547_.m_92852_(pass) + 8 + rankW <= room;
            Layout.drawLeft(g, f_96547_, pass, x, headY, fits ? room - rankW - 8 : room,
                    card.passDays() > 0 ? 7657114 : 7110545);
            Layout.drawRight(g, f_96547_, rank, right + rightW, fits ? headY : headY + 10, 140, 10334400);
        }
        if (amount != null && amount.f_93624_) {
            // Label beside the amount field.
            Layout.drawLeft(g, f_96547_, Component.m_237115_("admin.velvarix.amount"),
                    amount.m_252754_() + amount.m_5711_() + 6, amount.m_252907_() + 3, 120, 7110545);
        }
        // Same as rebuild()'s bodyTop: headY, 12 for the header line, then 18 for the field row.
        int bodyTop = headY + 12 + 18;
        int bodyBottom = panelY + panelH - PAD - 14;
        // Recomputed rather than read off the widgets, so the bar matches the drawer's real size.
        int rowsVisible = Math.max(1, (bodyBottom - bodyTop) / 20);
        drawerBar.draw(g, right + rightW - 7, bodyTop, bodyBottom, drawerRows, rowsVisible, drawerScroll);
        if (!note.isEmpty()) {
            Layout.drawLeft(g, f_96547_, Component.m_237115_(note),
                    right, panelY + panelH - PAD - 10, rightW,
                    note.contains("failed") || note.contains("no_") || note.contains("pick")
                            ? 15758207 : 7657114);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_86600_() {
        // Ticks the search box, then applies at most one deferred filter refresh.
        super.m_86600_();
        // Blink the caret, and rebuild at most once per tick after the filter changed.
        if (search != null) search.m_94120_();
        if (!stale) return;
        stale = false;
        refresh();
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Round the wheel delta to the nearest whole step, at least one row per notch.
        int step = -(int) Math.signum(delta) * Math.max(1, (int) Math.round(Math.abs(delta)));
        if (step == 0) return true;
        // Anything left of the roster column's right edge scrolls the roster, even outside the
        // panel; everything else scrolls the drawer.
        if (mouseX < panelX + PAD + LIST_W) scrollList(step);
        else scrollDrawer(step);
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The scroll bars are not widgets, so their clicks are handled here.
        int onList = listBar.clicked(mouseX, mouseY);
        // A nonzero result from a bar is used directly as the scroll step.
        if (onList != 0) { scrollList(onList); return true; }
        int onDrawer = drawerBar.clicked(mouseX, mouseY);
        if (onDrawer != 0) { scrollDrawer(onDrawer); return true; }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /** Scroll the roster, rebuilding only when the offset actually changed. */
    private void scrollList(int step) {
        // Only the lower bound is enforced here; rebuild() clamps the top, so stepping past the
        // end triggers one refresh that snaps back.
        int before = listScroll;
        listScroll = Math.max(0, listScroll + step);
        if (listScroll != before) refresh();
    }

    /**
     * Same rule as scrollList(): zero is the floor here, and rebuild() applies the upper clamp.
     */
    private void scrollDrawer(int step) {
        int before = drawerScroll;
        drawerScroll = Math.max(0, drawerScroll + step);
        if (drawerScroll != before) refresh();
    }

    /** Rebuild in place, carrying the text boxes' contents and the search focus across. */
    private void refresh() {
        // Taken before rebuild() replaces the boxes, then written into the new ones.
        String keepAmount = amount == null ? "" : amount.m_94155_();
        String keepText = text == null ? "" : text.m_94155_();
        searchFocused = search != null && search.m_93696_();
        rebuild();
        amount.m_94144_(keepAmount);
        text.m_94144_(keepText);
        // Reset so a later rebuild that isn't a refresh, such as a tab click, does not steal focus
        // into the search box.
        searchFocused = false;
    }

    @Override
    public boolean m_7933_(int key, int scancode, int modifiers) {
        // Key 256 closes through the override below, which returns to the parent.
        if (key == 256) {
            m_7379_();
            return true;
        }
        return super.m_7933_(key, scancode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7861_() {
        // Only clear the handle if it still points at this instance.
        if (open == this) open = null;
        super.m_7861_();
    }

    @Override
    public void m_7379_() {
        // Returns to the screen captured when this console was constructed.
        Minecraft.m_91087_().m_91152_(parent);
    }
}
