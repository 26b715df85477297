package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.client.ClientFishPass;
import com.velvarix.client.ClientPass;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.ClientStreams;
import com.velvarix.client.FeedOverlay;
import com.velvarix.client.Prices;
import com.velvarix.client.widget.Batch;
import com.velvarix.client.widget.FitEditBox;
import com.velvarix.client.widget.Heads;
import com.velvarix.client.widget.Icons;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.ScrollBar;
import com.velvarix.client.widget.Surface;
import com.velvarix.economy.BoostType;
import com.velvarix.economy.Store;
import com.velvarix.feed.FeedKind;
import com.velvarix.fish.Rarity;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SBuyOffer;
import com.velvarix.net.c2s.C2SIslandGuest;
import com.velvarix.net.c2s.C2STablet;
import com.velvarix.net.s2c.S2CTabletData;
import com.velvarix.progression.Achievement;
import com.velvarix.progression.SeasonNames;
import com.velvarix.server.db.Leaderboard;
import com.velvarix.server.db.Stats;
import com.velvarix.social.Ranks;
import com.velvarix.weather.Season;
import com.velvarix.weather.WeatherType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A hand-held tablet: home shortcuts, notifications, guests, stats,
 * achievements, leaderboards, boosts and the store, each on its own tab.
 *
 * <p>The device is drawn as a shell with a bezel, a glass screen, a status bar
 * and a swipe bar at the foot; the active tab is painted into the content
 * column beside the tab sidebar.
 *
 * <p>The tablet asks the server for a snapshot and paints it, so what is on
 * screen is what the server reported.
 */
@OnlyIn(Dist.CLIENT)
public class TabletScreen extends Screen {

    /** Widest the tab column at the screen's left edge may grow. */
    private static final int SIDEBAR = 104;
    /** Height of a standard row. */
    private static final int ROW_H = 16;
    /** Bezel around the screen. */
    private static final int BEZEL = 9;
    /** Status bar at the screen's top: clock, title, weather. */
    private static final int STATUS = 14;
    /** Reserved at the screen's foot for the swipe bar. */
    private static final int HOME_BAR = 12;
    /** Height of one tab in the sidebar. */
    private static final int TAB_H = 18;
    /** The device's shell. */
    private static final int FRAME = 0xFF0B0F14;
    /** The shell's rim. */
    private static final int FRAME_EDGE = 0xFF2A3440;
    /** Screen gradient, top and bottom. */
    private static final int GLASS_TOP = 0xFF0E2233;
    private static final int GLASS_BOTTOM = 0xFF061019;

    private int devX, devY, devW, devH;
    private int scrX, scrY, scrW, scrH;

    /** Width of the scrollbar's track. */
    private static final int SCROLLBAR = 6;
    /** Latest answer from the server, or {@code null} until it arrives. */
    private static S2CTabletData data;

    public static void accept(S2CTabletData snapshot) {
        data = snapshot;
    }

    /** Forget the last snapshot, so the next open has to ask the server again. */
    public static void clear() {
        data = null;
    }

    /**
     * The player's pearl balance as the tablet last heard it, or {@code -1} when no
     * snapshot has arrived yet.
     */
    public static long pearls() {
        return data == null ? -1L : data.premium;
    }

    /** Ask for a fresh snapshot, without opening anything. */
    public static void refresh() {
        // Requests the RICHEST board no matter which board was last picked.
        FCNetwork.toServer(new C2STablet(C2STablet.Board.RICHEST));
    }

    /**
     * Declaration order is the sidebar order, and NOTIFICATIONS' ordinal places its badge.
     */
    private enum Tab {
        HOME("home"), NOTIFICATIONS("notifications"), FRIENDS("friends"), STATS("stats"), ACHIEVEMENTS("achievements"),
        BOARDS("boards"), BOOSTS("boosts"), STORE("store");

        final String key;

        Tab(String key) {
            this.key = key;
        }

        Component title() {
            return Component.m_237115_("tablet.velvarix.tab." + key);
        }
    }

    private Tab tab = Tab.HOME;
    private C2STablet.Board board = C2STablet.Board.RICHEST;
    private EditBox nameField;
    /** Scroll offset into whichever long list is showing — rows, not pixels. */
    private int scroll;
    private final ScrollBar bar = new ScrollBar();
    /** Number of shortcut buttons on the home tab. */
    private static final int HOME_BUTTONS = 8;
    /** An opened notification; the Notifications tab shows the full text over the panel. */
    private com.velvarix.client.FeedOverlay.Entry opened;
    /** Header height and line budget of one notification row. */
    private static final int NOTE_HEAD = 16;
    private static final int NOTE_LINES = 4;
    private static final int NOTE_GAP = 4;
    /** Height of the kind-filter strip at the top of the Notifications tab. */
    private static final int CHIP_H = 14;
    /** Which kind of notification the list shows; {@code null} shows them all. */
    private FeedKind noteFilter;
    /** Text to hold over the cursor once render() has drawn, when a row has more to say. */
    private List<Component> hover;
    /** List row height, gap between rows and inner padding. */
    private static final int LIST_ROW = 20;
    private static final int LIST_GAP = 3;
    private static final int LIST_PAD = 8;

    public TabletScreen() {
        super(Component.m_237115_("tablet.velvarix.title"));
    }

    /** Size the device to the window: as much of it as fits, never more. */
    private void frame() {
        // Keeps a 6px margin on each side and a 5px margin top and bottom, capped at 580×350.
        devW = Math.min(f_96543_ - 12, 580);
        devH = Math.min(f_96544_ - 10, 350);
        devX = (f_96543_ - devW) / 2;
        devY = (f_96544_ - devH) / 2;
        scrX = devX + BEZEL;
        scrY = devY + BEZEL;
        scrW = devW - BEZEL * 2;
        scrH = devH - BEZEL * 2;
    }

    /** Tab column width that grows with the screen: at least 64, at most {@link #SIDEBAR}. */
    private int sidebarW() {
        // A quarter of the screen width, clamped to 64..104: a 340px screen gives 85.
        return Math.max(64, Math.min(SIDEBAR, scrW / 4));
    }

    /** X where the content column starts, right of the sidebar. */
    private int contentX() {
        return scrX + 8 + sidebarW() + 12;
    }

    /** Width of the content column: whatever the sidebar and a scrollbar gutter leave. */
    private int contentWidth() {
        // Floors at 70 so a very narrow window still leaves a usable column, even though it may
        // then overrun the glass.
        return Math.max(70, scrX + scrW - 10 - SCROLLBAR - contentX());
    }

    /** Where the header strip sits under the status bar. */
    private int headerY() {
        return scrY + STATUS + 6;
    }

    /** Where per-tab controls (invite field, board picker) sit under their header. */
    private int controlsY() {
        return headerY() + 16;
    }

    /** Where a tab's content begins once its controls are laid out. */
    private int contentTop() {
        return switch (tab) {
        case FRIENDS -> controlsY() + 24;
        // Each extra line of board buttons pushes the content down 22px, the same step buildBoards
        // uses.
        case BOARDS -> controlsY() + 24 + (boardRows() - 1) * 22;
        default -> headerY() + 18;
        };
    }

    /** Bottom of the content area, clear of the home bar. */
    private int contentBottom() {
        return scrY + scrH - HOME_BAR - 4;
    }

    /**
     * Distance between adjacent tabs, clamped so the column's {@value #TAB_H}px
     * buttons and the Done button below all fit between the first tab and the
     * strip's bottom.
     */
    private int tabStride() {
        int tabY = scrY + STATUS + 6;
        int doneY = scrY + scrH - HOME_BAR - 4 - TAB_H;
        // Stride is the space between the first tab and the Done button split evenly over all
        // tabs, clamped to TAB_H + 1..TAB_H + 4 (19..22). Example: 160px over 8 tabs gives 20. On
        // a short screen the floor of 19 wins and the tabs can run into Done.
        return Math.max(TAB_H + 1, Math.min(TAB_H + 4, (doneY - 6 - tabY) / Tab.values().length));
    }

    @Override
    protected void m_7856_() {
        frame();
        // Ask before the first click needs the answer.
        FCNetwork.toServer(new C2STablet(board));
        rebuild();
    }

    /** Rebuild the tab column and whatever controls the active tab needs. */
    private void rebuild() {
        // Clears every widget first; each rebuild recreates the tabs, Done and the tab's controls,
        // so nothing is added twice.
        m_169413_();
        int sidebarW = sidebarW();
        int tabX = scrX + 8;
        int tabY = scrY + STATUS + 6;
        int stride = tabStride();
        for (Tab value : Tab.values()) {
            Tab target = value;
            OceanButton button = new OceanButton(tabX, tabY, sidebarW, TAB_H, value.title(), b -> {
                tab = target;
                scroll = 0;
                // Opening the inbox is what clears the badge.
                if (target == Tab.NOTIFICATIONS)
                    FeedOverlay.markRead();
                // Rebuild on every tab switch because each tab owns different controls, such as
                // the name field or board picker.
                rebuild();
            }).noIcon();
            // Disabling the active tab's button doubles as its highlight and blocks re-selecting
            // it.
            button.f_93623_ = tab != value;
            m_142416_(button);
            tabY += stride;
        }
        m_142416_(new OceanButton(tabX, scrY + scrH - HOME_BAR - 4 - TAB_H, sidebarW, TAB_H,
                Component.m_237115_("gui.done"), b -> m_7379_()).noIcon().subtle());
        switch (tab) {
        case FRIENDS -> buildFriends();
        case BOARDS -> buildBoards();
        case HOME -> buildHome();
        default -> {}
        }
    }

    /** Eight shortcuts won't fit one column; use two when the content column has room, so the home tab doesn't run off the device. */
    private int homeColumns() {
        return contentWidth() >= 300 ? 2 : 1;
    }

    /** The tablet's home screen: jumps to everything else the mod can do. */
    private void buildHome() {
        int x = contentX();
        int available = contentWidth();
        int columns = homeColumns();
        // Columns share the width minus the gaps between them: 320px over 2 columns gives (320 -
        // 8) / 2 = 156 per button.
        int buttonW = (available - (columns - 1) * BUTTON_GAP) / columns;
        Component[] labels = {
                // Shows how many rewards are waiting; with none the button stays a plain "open".
                ClientPass.waiting() > 0
                        ? Component.m_237110_("tablet.velvarix.open_pass_ready", ClientPass.waiting())
                        : Component.m_237115_("tablet.velvarix.open_pass"),
                Component.m_237115_("tablet.velvarix.open_travel"),
                Component.m_237115_("tablet.velvarix.open_character"),
                Component.m_237115_("tablet.velvarix.open_journal"),
                Component.m_237115_("tablet.velvarix.open_fishpass"),
                Component.m_237115_("tablet.velvarix.open_armory"),
                Component.m_237115_("tablet.velvarix.open_map"),
                // The count only shows when someone is actually live.
                ClientStreams.live().isEmpty() ? Component.m_237115_("tablet.velvarix.open_streams")
                        : Component.m_237110_("tablet.velvarix.open_streams_live", ClientStreams.live().size()) };
        // Index i here must pair with labels[i]; both arrays hold HOME_BUTTONS entries in the same
        // order.
        Runnable[] actions = { ClientPass::open, () -> f_96541_.m_91152_(new TravelScreen()),
                () -> f_96541_.m_91152_(new CharacterScreen()), () -> f_96541_.m_91152_(new JournalScreen()),
                ClientFishPass::open, () -> f_96541_.m_91152_(QuartermasterScreen.remote()),
                () -> f_96541_.m_91152_(new SeaMapScreen()), () -> f_96541_.m_91152_(new StreamsScreen(this)) };
        for (int i = 0; i < labels.length; i++) {
            int col = i % columns;
            int row = i / columns;
            Runnable action = actions[i];
            m_142416_(new OceanButton(x + col * (buttonW + BUTTON_GAP), contentTop() + row * 24, buttonW, 20, labels[i],
                    b -> action.run()).noIcon());
        }
    }

    /** The gap between a tab's buttons. */
    private static final int BUTTON_GAP = 8;

    /** Guests are invited here; the list below it says who was invited. */
    private void buildFriends() {
        int x = contentX();
        int available = contentWidth();
        int actionW = Math.min(84, Math.max(56, available / 4));
        // Leaves room for three action buttons and their gaps, but never narrows the field below
        // 60px.
        int fieldW = Math.max(60, available - actionW * 3 - BUTTON_GAP * 3);
        nameField = new FitEditBox(f_96547_, x, controlsY(), fieldW, TAB_H,
                Component.m_237115_("tablet.velvarix.player_name"));
        nameField.m_257771_(Component.m_237115_("tablet.velvarix.player_name"));
        // Player names are at most 16 characters.
        nameField.m_94199_(16);
        m_142416_(nameField);
        m_142416_(new OceanButton(x + fieldW + BUTTON_GAP, controlsY(), actionW, TAB_H,
                Component.m_237115_("tablet.velvarix.invite"), b -> {
                    // A blank name sends nothing; names are trimmed before they go to the server.
                    if (!nameField.m_94155_().isBlank()) {
                        FCNetwork.toServer(C2SIslandGuest.invite(nameField.m_94155_().trim()));
                        nameField.m_94144_("");
                        // Ask for a fresh snapshot rather than predicting the result here,
                        // so the guest list shows what the server actually did.
                        FCNetwork.toServer(new C2STablet(board));
                    }
                }).noIcon());
        m_142416_(new OceanButton(x + fieldW + actionW + BUTTON_GAP * 2, controlsY(), actionW, TAB_H,
                Component.m_237115_("tablet.velvarix.visit"), b -> {
                    if (!nameField.m_94155_().isBlank()) {
                        FCNetwork.toServer(C2SIslandGuest.visit(nameField.m_94155_().trim()));
                        // Visiting closes the tablet straight after the request is sent.
                        m_7379_();
                    }
                }).noIcon());
        // Opens the full friends screen.
        m_142416_(new OceanButton(x + fieldW + actionW * 2 + BUTTON_GAP * 3, controlsY(), actionW, TAB_H,
                Component.m_237115_("tablet.velvarix.friends_button"), b -> f_96541_.m_91152_(new FriendsScreen(this)))
                        .noIcon().tinted(0xFF74D69A));
    }

    /** How many boards fit on one line, given the widest label that has to be legible. */
    private int boardsPerRow() {
        C2STablet.Board[] values = C2STablet.Board.values();
        int need = 0;
        for (C2STablet.Board value : values)
            need = Math.max(need, f_96547_.m_92852_(Component.m_237115_("tablet.velvarix.board."
                    + value.name().toLowerCase(Locale.ROOT))) + 28);
        // Each label needs its text width plus 28px, and half a gap between neighbours; adding
        // half a gap to the width lets the last button skip its trailing gap. The result is always
        // at least 1 and never more than the board count.
        return Math.max(1, Math.min(values.length, (contentWidth() + BUTTON_GAP / 2) / (need + BUTTON_GAP / 2)));
    }

    /** How many lines the board picker takes. */
    private int boardRows() {
        int perRow = boardsPerRow();
        // Ceiling division: 5 boards at 2 per row need 3 rows.
        return (C2STablet.Board.values().length + perRow - 1) / perRow;
    }

    /** Board picker: every leaderboard the server keeps, shown one at a time, as many as fit per line. */
    private void buildBoards() {
        int x = contentX();
        C2STablet.Board[] values = C2STablet.Board.values();
        int rowCount = boardRows();
        // Spreads the boards evenly over the rows that boardRows() asked for, so 5 boards in 2
        // rows become 3 + 2, not 4 + 1.
        int columns = (values.length + rowCount - 1) / rowCount;
        for (int i = 0; i < values.length; i++) {
            C2STablet.Board target = values[i];
            int row = i / columns;
            // The last row may be short; its buttons widen to fill the full content width.
            int inRow = Math.min(columns, values.length - row * columns);
            int buttonW = (contentWidth() - (inRow - 1) * (BUTTON_GAP / 2)) / inRow;
            int col = i % columns;
            OceanButton button = new OceanButton(x + col * (buttonW + BUTTON_GAP / 2), controlsY() + row * 22, buttonW, TAB_H,
                    Component.m_237115_("tablet.velvarix.board." + target.name().toLowerCase(Locale.ROOT)), b -> {
                        board = target;
                        scroll = 0;
                        FCNetwork.toServer(new C2STablet(target));
                        rebuild();
                    }).noIcon();
            button.f_93623_ = board != target;
            m_142416_(button);
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        device(g);
        // The page's heading, above the content column.
        FCScreenStyle.header(g, f_96547_, tab.title(), contentX(), headerY(), contentWidth());
        // Every tab but Notifications reads the server snapshot, so until it arrives only a
        // loading line is painted. The inbox reads the local feed history and can render at once.
        if (data == null && tab != Tab.NOTIFICATIONS) {
            Layout.drawCentered(g, f_96547_, Component.m_237115_("tablet.velvarix.loading"),
                    contentX() + contentWidth() / 2, scrY + scrH / 2, contentWidth(), 0xFF9DB0C0);
            super.m_88315_(g, mouseX, mouseY, partialTick);
            badge(g);
            return;
        }
        // Cleared each frame; only a hovered achievement sets it again during this pass.
        hover = null;
        // Keep the content inside its column.
        g.m_280588_(contentX(), contentTop() - 4, contentX() + contentWidth() + SCROLLBAR + 4, contentBottom() + 4);
        switch (tab) {
        case FRIENDS -> renderFriends(g, mouseX, mouseY);
        case BOARDS -> renderBoard(g);
        case HOME -> renderHome(g);
        case NOTIFICATIONS -> renderNotifications(g, mouseX, mouseY);
        case STATS -> renderStats(g);
        case ACHIEVEMENTS -> renderAchievements(g, mouseX, mouseY);
        case BOOSTS -> renderBoosts(g, mouseX, mouseY);
        case STORE -> renderStore(g, mouseX, mouseY);
        }
        g.m_280618_();
        super.m_88315_(g, mouseX, mouseY, partialTick);
        badge(g);
        renderOpened(g);
        // Over the open notification the tooltip would stack on top of the article.
        if (hover != null && opened == null)
            g.m_280666_(f_96547_, hover, mouseX, mouseY);
    }

    /** The shell, glass and status bar — drawn outside the clip so they ignore it. */
    private void device(GuiGraphics g) {
        int camX = devX + devW / 2;
        Batch.draw(g, () -> {
            // Shell: a shadow, the rim, then the dark body.
            Surface.shadow(g, devX, devY, devW, devH, 4);
            rounded(g, devX, devY, devW, devH, 8, FRAME_EDGE);
            rounded(g, devX + 1, devY + 1, devW - 2, devH - 2, 7, FRAME);
            // The glass itself, with a bright lip where the light hits it.
            g.m_280024_(scrX, scrY, scrX + scrW, scrY + scrH, GLASS_TOP, GLASS_BOTTOM);
            g.m_280509_(scrX, scrY, scrX + scrW, scrY + 1, 0x22FFFFFF);
            // Front-facing camera lens in the top bezel.
            g.m_280509_(camX - 2, devY + 3, camX + 3, devY + 6, 0xFF1A232D);
            g.m_280509_(camX - 1, devY + 4, camX + 2, devY + 5, 0xFF2F4A5E);
            // Status bar runs the full width of the glass.
            g.m_280509_(scrX, scrY, scrX + scrW, scrY + STATUS, 0x66000000);
            // Sidebar shade and its divider line.
            int side = sidebarW() + 16;
            g.m_280509_(scrX, scrY + STATUS, scrX + side, scrY + scrH, 0x33000000);
            g.m_280509_(scrX + side, scrY + STATUS, scrX + side + 1, scrY + scrH, 0x22FFFFFF);
            // Swipe bar at the screen's foot.
            int barW = Math.min(90, scrW / 5);
            int barX = scrX + (scrW - barW) / 2;
            g.m_280509_(barX, scrY + scrH - 6, barX + barW, scrY + scrH - 4, 0x88E9F1F6);
        });
        // Clock from the world's day time, the way a phone status bar does.
        int clockY = scrY + 3;
        // With no world loaded the clock falls back to tick 0, which reads 06:00.
        long time = f_96541_.f_91073_ == null ? 0L : f_96541_.f_91073_.m_46468_();
        // Maps day time to a clock where tick 0 reads 06:00: shift by 6000 ticks, wrap at 24000,
        // then scale 24000 ticks to 1440 minutes. Example: time 0 gives (0 + 6000) * 1440 / 24000
        // = 360, shown as 06:00; time 18000 gives 0, shown as 00:00. floorMod keeps a negative
        // time inside 0..23999.
        int minuteOfDay = (int) ((Math.floorMod(time, 24000L) + 6000L) % 24000L * 1440L / 24000L);
        g.m_280056_(f_96547_, String.format(Locale.ROOT, "%02d:%02d", minuteOfDay / 60, minuteOfDay % 60),
                scrX + 8, clockY, 0xFFE9F1F6, false);
        // Screen title in the middle, weather on the right.
        Layout.drawCentered(g, f_96547_, m_96636_(), scrX + scrW / 2, clockY, scrW / 3, 0xFF9DB0C0);
        int right = scrX + scrW - 10;
        WeatherType weather = WeatherType.of(f_96541_.f_91073_);
        Layout.drawRight(g, f_96547_, Component.m_237115_(weather.translationKey()).m_130940_(weather.color()),
                right, clockY, scrW / 4, 0xFF9DB0C0);
    }

    /**
     * Fill a rounded rectangle: a quarter-circle per corner, drawn one scanline
     * pair per corner row, with a single fill for the middle.
     */
    private static void rounded(GuiGraphics g, int x, int y, int w, int h, int r, int colour) {
        for (int i = 0; i < r; i++) {
            double dy = r - i - 0.5;
            // Inset for this scanline, measured at its vertical centre: with r = 8, row 0 has dy =
            // 7.5, sqrt(64 - 56.25) ≈ 2.78, rounded to 3, so the inset is 5.
            int inset = r - (int) Math.round(Math.sqrt(Math.max(0, r * r - dy * dy)));
            g.m_280509_(x + inset, y + i, x + w - inset, y + i + 1, colour);
            g.m_280509_(x + inset, y + h - i - 1, x + w - inset, y + h - i, colour);
        }
        // The body between the rounded bands; it is empty when h ≤ 2r.
        g.m_280509_(x, y + r, x + w, y + h - r, colour);
    }

    /**
     * Unread-notification count on the Notifications tab. Drawn above the buttons
     * so the tab does not cover it.
     */
    private void badge(GuiGraphics g) {
        int unread = FeedOverlay.unread();
        if (unread <= 0 || tab == Tab.NOTIFICATIONS)
            return;
        // Counts above 99 collapse to "99+" so the badge never widens past three glyphs.
        String text = unread > 99 ? "99+" : String.valueOf(unread);
        int w = Math.max(9, f_96547_.m_92895_(text) + 4);
        // An odd width lets the one-pixel-wide digits sit on an exact centre.
        if (w % 2 == 0)
            w++;
        int x = scrX + 8 + sidebarW() - w + 3;
        // Mirrors the tab loop in rebuild(): the Notifications tab's y is the first tab's y plus
        // its ordinal times the stride. Nudged 4px up so the badge overlaps the tab's top edge.
        int y = scrY + STATUS + 6 + Tab.NOTIFICATIONS.ordinal() * tabStride() - 4;
        g.m_280168_().m_85836_();
        // Raised to z 300 so the badge draws over the tab buttons painted by super.m_88315_.
        g.m_280168_().m_252880_(0, 0, 300);
        g.m_280509_(x - 1, y - 1, x + w + 1, y + 10, FRAME);
        g.m_280509_(x, y, x + w, y + 9, 0xFFF0737F);
        g.m_280056_(f_96547_, text, x + (w - f_96547_.m_92895_(text) + 1) / 2, y + 1, 0xFFFFFFFF, false);
        g.m_280168_().m_85849_();
    }

    // ---- notifications: full text and kind filter

    /** One laid-out notification row: its feed entry and where it sits this frame. */
    private record NoteRow(FeedOverlay.Entry entry, int y, int h, List<FormattedCharSequence> lines) {
    }

    /** One filter chip: {@code kind == null} is the "all" chip. */
    private record NoteChip(FeedKind kind, Component label, int x, int w) {
    }

    /** The feed, narrowed to the chosen kind (or all of it). */
    private List<FeedOverlay.Entry> filteredNotes() {
        List<FeedOverlay.Entry> all = FeedOverlay.history();
        if (noteFilter == null)
            return all;
        List<FeedOverlay.Entry> out = new ArrayList<>();
        for (FeedOverlay.Entry entry : all)
            if (entry.kind() == noteFilter)
                out.add(entry);
        return out;
    }

    /**
     * The kind chips that have something to filter by, plus "all", packed left
     * and held clear of the settings chip at the strip's right edge. Warnings lead.
     */
    private List<NoteChip> noteChips() {
        Map<FeedKind, Integer> counts = new EnumMap<>(FeedKind.class);
        for (FeedOverlay.Entry entry : FeedOverlay.history())
            counts.merge(entry.kind(), 1, Integer::sum);
        List<NoteChip> chips = new ArrayList<>();
        int x = contentX();
        int right = settingsChipX() - 4;
        Component all = Component.m_237115_("tablet.velvarix.notes_all");
        int w = f_96547_.m_92852_(all) + 12;
        chips.add(new NoteChip(null, all, x, w));
        x += w + 4;
        // Warnings first; the rest keep their kind order.
        List<FeedKind> order = new ArrayList<>(counts.keySet());
        // Moves WARN to the front; the other kinds keep EnumMap's declaration order.
        if (order.remove(FeedKind.WARN))
            order.add(0, FeedKind.WARN);
        for (FeedKind kind : order) {
            Component label = Component.m_237115_(kind.translationKey())
                    .m_130946_(" " + counts.get(kind));
            w = f_96547_.m_92852_(label) + 12;
            // Chips that would run into the settings chip are dropped, and so is every one after
            // them.
            if (x + w > right)
                break;
            chips.add(new NoteChip(kind, label, x, w));
            x += w + 4;
        }
        return chips;
    }

    /**
     * The visible notification rows, laid out once per frame: full width, the
     * body wrapped and capped at {@link #NOTE_LINES} with the rest one click away
     * in the reader. Rows that do not fit the content window end the list.
     */
    private List<NoteRow> noteRows() {
        int w = contentWidth();
        int top = contentTop() + CHIP_H + 6;
        int bottom = contentBottom();
        java.util.List<FeedOverlay.Entry> notes = filteredNotes();
        // Clamped so at least one row is always in view; an empty list clamps to 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, notes.size() - 1)));
        List<NoteRow> rows = new ArrayList<>();
        int y = top;
        for (int i = scroll; i < notes.size(); i++) {
            FeedOverlay.Entry entry = notes.get(i);
            java.util.List<FormattedCharSequence> lines = f_96547_.m_92923_(entry.message(), w - 16);
            // An empty body still reserves one line, so every row has a height.
            int shown = Math.min(NOTE_LINES, Math.max(1, lines.size()));
            int h = NOTE_HEAD + shown * 10 + NOTE_GAP;
            // A row that overflows the bottom ends the list, except the first: one oversized note
            // is still shown rather than an empty panel.
            if (y + h > bottom && !rows.isEmpty())
                break;
            rows.add(new NoteRow(entry, y, h, lines));
            y += h + NOTE_GAP;
        }
        return rows;
    }

    /** Settings chip label, width and position. */
    private Component settingsLabel() {
        return Component.m_237115_("feed.velvarix.settings.open");
    }

    private int settingsChipW() {
        return f_96547_.m_92852_(settingsLabel()) + 12;
    }

    private int settingsChipX() {
        return contentX() + contentWidth() - settingsChipW();
    }

    private void renderNotifications(GuiGraphics g, int mouseX, int mouseY) {
        int x = contentX();
        int w = contentWidth();
        int top = contentTop();
        // Settings chip at the strip's right edge.
        int sx = settingsChipX();
        int sw = settingsChipW();
        boolean overSettings = mouseX >= sx && mouseX < sx + sw && mouseY >= top && mouseY < top + CHIP_H;
        Surface.plate(g, sx, top, sw, CHIP_H, overSettings ? 0xFF1A2431 : 0xFF131C26);
        Surface.keyline(g, sx, top, sw, CHIP_H, Ink.alpha(0xFF6FD0DD, 0.5F));
        g.m_280614_(f_96547_, settingsLabel(), sx + 6, top + 3, 0xFF6FD0DD, false);
        // Tests the unfiltered history: when a filter leaves nothing, the chips remain so it can
        // be changed.
        if (FeedOverlay.history().isEmpty()) {
            Layout.drawLeft(g, f_96547_, Component.m_237115_("tablet.velvarix.notifications_empty"), x, top + CHIP_H + 6, w, 0xFF9DB0C0);
            return;
        }
        for (NoteChip chip : noteChips()) {
            boolean on = chip.kind() == noteFilter;
            boolean over = mouseX >= chip.x() && mouseX < chip.x() + chip.w() && mouseY >= top && mouseY < top + CHIP_H;
            int tint = chip.kind() == null ? 0xFF6FD0DD : chip.kind().colour();
            Surface.plate(g, chip.x(), top, chip.w(), CHIP_H,
                    on ? Ink.alpha(tint, 0.22F) : over ? 0xFF1A2431 : 0xFF131C26);
            Surface.keyline(g, chip.x(), top, chip.w(), CHIP_H, on ? tint : Ink.alpha(tint, 0.35F));
            g.m_280614_(f_96547_, chip.label(), chip.x() + 6, top + 3, on ? 0xFFFFFFFF : tint, false);
        }
        java.util.List<FeedOverlay.Entry> notes = filteredNotes();
        long now = System.currentTimeMillis();
        List<NoteRow> rows = noteRows();
        for (NoteRow row : rows) {
            FeedOverlay.Entry entry = row.entry();
            int y = row.y();
            boolean over = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + row.h();
            Surface.card(g, x, y, w, row.h(), entry.kind().colour(), over ? 1.0F : 0.0F, false);
            Component kind = Component.m_237115_(entry.kind().translationKey());
            int kindW = Layout.drawLeft(g, f_96547_, kind, x + 8, y + 4, w / 2, entry.kind().colour());
            if (entry.count() > 1)
                Layout.drawLeft(g, f_96547_, Component.m_237113_("\u00d7" + entry.count()), x + 8 + kindW + 4, y + 4, 30, 0xFF9DB0C0);
            Layout.drawRight(g, f_96547_, ago(now - entry.stamp()), x + w - 6, y + 4, w / 3, 0xFF6C7F91);
            int shown = Math.min(NOTE_LINES, row.lines().size());
            for (int i = 0; i < shown; i++)
                g.m_280649_(f_96547_, row.lines().get(i), x + 8, y + NOTE_HEAD + i * 10, 0xFFE9F1F6, false);
            if (row.lines().size() > NOTE_LINES) {
                Layout.drawRight(g, f_96547_, Component.m_237115_("tablet.velvarix.note_more"), x + w - 6, y + 4 + 10, w / 3, 0xFF6FD0DD);
            }
        }
        int listTop = top + CHIP_H + 6;
        // The visible count passed is at least 1 so the bar never divides by zero on an empty
        // page.
        bar.draw(g, x + w + 2, listTop, contentBottom(), notes.size(), Math.max(1, rows.size()), scroll);
    }

    /**
     * Filter-strip and settings-chip clicks, tested against the very rectangles
     * the paint pass drew — one layout, read twice, so the two cannot drift apart.
     */
    private boolean noteChipClick(double mouseX, double mouseY) {
        if (tab != Tab.NOTIFICATIONS || opened != null)
            return false;
        int top = contentTop();
        // Chip hits use the same strip rows and noteChips() layout as renderNotifications.
        if (mouseY < top || mouseY >= top + CHIP_H)
            return false;
        if (mouseX >= settingsChipX() && mouseX < settingsChipX() + settingsChipW()) {
            f_96541_.m_91152_(new NotificationSettingsScreen(this));
            return true;
        }
        for (NoteChip chip : noteChips())
            if (mouseX >= chip.x() && mouseX < chip.x() + chip.w()) {
                noteFilter = chip.kind();
                // A new filter changes the list, so the old offset would point at the wrong rows.
                scroll = 0;
                return true;
            }
        return false;
    }

    /** The row under the cursor, or {@code null} — hit-tested with the paint pass's own layout. */
    private FeedOverlay.Entry noteAt(double mouseX, double mouseY) {
        if (tab != Tab.NOTIFICATIONS)
            return null;
        int x = contentX();
        int w = contentWidth();
        if (mouseX < x || mouseX >= x + w)
            return null;
        // Recomputes noteRows(), which also clamps scroll, so the hit test always matches what was
        // drawn.
        for (NoteRow row : noteRows())
            if (mouseY >= row.y() && mouseY < row.y() + row.h())
                return row.entry();
        return null;
    }

    /** The full-text reader: the whole body, wrapped, over a heavy scrim of the panel. */
    private void renderOpened(GuiGraphics g) {
        if (opened == null)
            return;
        g.m_280168_().m_85836_();
        // z 400 puts the reader above the badge (z 300) and everything else on the panel.
        g.m_280168_().m_252880_(0, 0, 400);
        g.m_280509_(scrX, scrY, scrX + scrW, scrY + scrH, 0xB0000000);
        int w = Math.min(280, scrW - 40);
        java.util.List<FormattedCharSequence> lines = f_96547_.m_92923_(opened.message(), w - 20);
        // The reader shows at most 12 lines of the body.
        int shown = Math.min(lines.size(), 12);
        // 30px header, 10px per line and 26px for the close hint: 12 lines give 176px.
        int h = 30 + shown * 10 + 26;
        int x = scrX + (scrW - w) / 2;
        int y = scrY + (scrH - h) / 2;
        Surface.panel(g, x, y, w, h);
        g.m_280509_(x, y, x + w, y + 2, opened.kind().colour());
        Layout.drawLeft(g, f_96547_, Component.m_237115_(opened.kind().translationKey()), x + 10, y + 8, w / 2, opened.kind().colour());
        Layout.drawRight(g, f_96547_, ago(System.currentTimeMillis() - opened.stamp()), x + w - 10, y + 8, w / 2, 0xFF6C7F91);
        for (int i = 0; i < shown; i++)
            g.m_280649_(f_96547_, lines.get(i), x + 10, y + 26 + i * 10, 0xFFE9F1F6, false);
        Layout.drawCentered(g, f_96547_, Component.m_237115_("tablet.velvarix.note_close"), x + w / 2, y + h - 14, w - 20, 0xFF9DB0C0);
        g.m_280168_().m_85849_();
    }

    /** How long ago a notification arrived, coarse on purpose. */
    private static Component ago(long millis) {
        // Integer minutes: under 1 minute reads "now", under 60 as minutes, beyond that as whole
        // hours, so 119 minutes shows 1 hour.
        long minutes = millis / 60000L;
        if (minutes < 1)
            return Component.m_237115_("tablet.velvarix.ago_now");
        if (minutes < 60)
            return Component.m_237110_("tablet.velvarix.ago_minutes", minutes);
        return Component.m_237110_("tablet.velvarix.ago_hours", minutes / 60);
    }

    private void renderHome(GuiGraphics g) {
        int x = contentX();
        int w = contentWidth();
        // Rows the home buttons take, by ceiling division; 8 is HOME_BUTTONS and must stay in step
        // with buildHome.
        int buttonRows = (8 + homeColumns() - 1) / homeColumns();
        int y = contentTop() + buttonRows * 24 + 4;
        // The 300px threshold matches homeColumns(), so the cards split into two columns exactly
        // when the buttons do.
        int colW = w >= 300 ? (w - BUTTON_GAP) / 2 : w;
        int walletH = 56;
        box(g, x, y, colW, walletH, Component.m_237115_("tablet.velvarix.box.wallet"), 0xFFF5C542);
        Layout.row(g, f_96547_, Component.m_237115_("tablet.velvarix.coins"),
                Component.m_237113_(Units.grouped(ClientProgress.get().coins())).m_130940_(ChatFormatting.GOLD),
                x + 8, y + 16, colW - 16, 0xFFE9F1F6, 0xFFFFFF);
        Layout.row(g, f_96547_, Component.m_237115_("tablet.velvarix.pearls"),
                Component.m_237113_(Units.grouped(data.premium)).m_130940_(ChatFormatting.LIGHT_PURPLE),
                x + 8, y + 28, colW - 16, 0xFFE9F1F6, 0xFFFFFF);
        Layout.row(g, f_96547_, Component.m_237115_("tablet.velvarix.catches"),
                Component.m_237113_(Units.grouped(data.stats.getOrDefault(Stats.Key.CATCHES, 0L))),
                x + 8, y + 40, colW - 16, 0xFF9DB0C0, 0xFF9DB0C0);
        WeatherType weather = WeatherType.of(f_96541_.f_91073_);
        // Weather beside the wallet when there is room, below it otherwise.
        int wx = w >= 300 ? x + colW + 8 : x;
        int wy = w >= 300 ? y : y + walletH + 6;
        box(g, wx, wy, colW, walletH, Component.m_237115_("tablet.velvarix.weather"), 0xFF6FD0DD);
        Layout.drawLeft(g, f_96547_, Component.m_237115_(weather.translationKey()).m_130940_(weather.color()),
                wx + 8, wy + 16, colW - 16, 0xFFFFFF);
        Layout.drawWrapped(g, f_96547_, Component.m_237115_(weather.descriptionKey()),
                wx + 8, wy + 28, colW - 16, 2, 0x9FBACD);
        long day = Season.dayOf(f_96541_.f_91073_);
        Season season = Season.of(day);
        // The season takes the full width below.
        int sy = (w >= 300 ? y : wy) + walletH + 6;
        Component seasonHint = Component.m_237115_("tablet.velvarix.season_hint");
        int hintLines = Math.min(2, f_96547_.m_92923_(seasonHint, w - 16).size());
        // The season card grows by one font line when the hint wraps to a second line; the hint
        // never takes more than 2 lines.
        int seasonH = 72 + (hintLines - 1) * f_96547_.f_92714_;
        box(g, x, sy, w, seasonH, Component.m_237115_("tablet.velvarix.season"), 0xFF9BE08A);
        Component daysLeft = Component.m_237110_("tablet.velvarix.season_left",
                Season.daysLeft(day),
                Component.m_237115_(season.next().translationKey()).m_130940_(season.next().colour()));
        int leftW = Layout.drawRight(g, f_96547_, daysLeft, x + w - 8, sy + 16, w / 2, 0xFF9DB0C0);
        Layout.drawLeft(g, f_96547_, Season.label(day), x + 8, sy + 16, w - 16 - leftW - 8, 0xFFFFFF);
        Layout.drawWrapped(g, f_96547_, Component.m_237115_(season.effectKey()),
                x + 8, sy + 28, w - 16, 2, 0x9FBACD);
        // Season summary, then the hint.
        Layout.drawLeft(g, f_96547_, season.summary(), x + 8, sy + 48, w - 16, 0xFFE9F1F6);
        Layout.drawWrapped(g, f_96547_, seasonHint, x + 8, sy + 59, w - 16, hintLines, 0xFF6C7F91);
        // The builder chip shows only when it still fits above the content bottom.
        if (data.builder && sy + seasonH + 16 <= contentBottom())
            Surface.chip(g, f_96547_, Component.m_237115_("tablet.velvarix.builder_note"), x, sy + seasonH + 4, 0xFFF2C75C);
    }

    /** A titled card: tinted edge and a tracked-out caption. */
    private void box(GuiGraphics g, int x, int y, int w, int h, Component title, int tint) {
        Surface.card(g, x, y, w, h, tint, 0f, false);
        // Tracked-out caption: reads as structure, not as something to click.
        Layout.tracked(g, f_96547_, title.m_6881_()
                .m_130938_(s -> s.m_178520_(0x9DB0C0)), x + 8, y + 4, w - 16, 0xFF9DB0C0, 1);
    }

    private void renderFriends(GuiGraphics g, int mouseX, int mouseY) {
        int x = contentX();
        int w = contentWidth();
        int top = contentTop();
        if (data.guests.isEmpty()) {
            Layout.drawLeft(g, f_96547_, Component.m_237115_("tablet.velvarix.no_guests"), x, top, w, 0xFF9DB0C0);
            return;
        }
        Component remove = Component.m_237115_("tablet.velvarix.remove").m_130940_(ChatFormatting.RED);
        int removeW = f_96547_.m_92852_(remove);
        int pillW = rightsWidth();
        // Card + 3px gap; rows that fit the window.
        int stride = ROW_H + 7;
        int rows = Layout.rowsThatFit(top, contentBottom(), stride);
        // clampScroll keeps the offset inside the list on every frame, so the unclamped key steps
        // in m_7933_ settle here.
        scroll = Layout.clampScroll(scroll, data.guests.size(), rows);
        for (int i = 0; i < rows && i + scroll < data.guests.size(); i++) {
            S2CTabletData.Guest guest = data.guests.get(i + scroll);
            int y = top + i * stride;
            boolean hovered = mouseY >= y && mouseY < y + 20 && mouseX >= x && mouseX < x + w;
            Surface.card(g, x, y, w, 20, guest.online() ? 0xFF74D69A : 0xFF4C6076, hovered ? 1f : 0f, false);
            int textY = y + 6;
            Layout.drawLeft(g, f_96547_, Component.m_237113_(guest.name())
                    .m_130940_(guest.online() ? ChatFormatting.GREEN : ChatFormatting.GRAY), x + 8, textY, w - removeW - pillW - 32, 0xFFFFFF);
            int pillX = x + w - 16 - removeW - pillW;
            // Rights are clamped to 0..2 so RIGHTS_TINT and the rights.N keys are never read out
            // of range.
            int level = Math.max(0, Math.min(2, guest.rights()));
            boolean overPill = mouseX >= pillX && mouseX < pillX + pillW && mouseY >= y + 3 && mouseY < y + 20 - 3;
            Surface.card(g, pillX, y + 3, pillW, 14, RIGHTS_TINT[level], overPill ? 1f : 0.35f, false);
            Layout.drawCentered(g, f_96547_, Component.m_237115_("tablet.velvarix.rights." + level), pillX + pillW / 2, textY, pillW - 6, RIGHTS_TINT[level]);
            if (overPill)  // Explain what the current setting lets them do.
                g.m_280245_(f_96547_, f_96547_.m_92923_(Component.m_237115_("tablet.velvarix.rights_hint." + level), 220), mouseX, mouseY);
            Layout.drawRight(g, f_96547_, remove, x + w - 8, textY, removeW, 0xFFFFFF);
        }
        bar.draw(g, x + w + 2, top, top + rows * stride, data.guests.size(), rows, scroll);
    }

    /** Pill tint per rights level. */
    private static final int[] RIGHTS_TINT = { 0xFF9DB0C0, 0xFF74D69A, 0xFFE8C468 };

    /** Widest of the three rights labels, padded — the pill is sized to it so the name column's width is fixed. */
    private int rightsWidth() {
        int widest = 0;
        for (int i = 0; i < 3; i++)
            widest = Math.max(widest, f_96547_.m_92852_(Component.m_237115_("tablet.velvarix.rights." + i)));
        return widest + 12;
    }

    /** A fixed strip per achievement: title on the first line, progress gauge on the second. */
    private static final int ACH_ROW = 28;
    private static final int ACH_GAP = 4;

    private static final int BOOST_ROW = 32;

    private static final int STORE_ROW = 32;

    /** Every stat as a labelled tile in a scrolling grid of up to three columns. */
    private void renderStats(GuiGraphics g) {
        int x = contentX();
        int w = contentWidth();
        int top = contentTop();
        int bottom = contentBottom();
        int columns = w >= 330 ? 3 : w >= 200 ? 2 : 1;
        int gap = 6;
        int tileW = (w - gap * (columns - 1)) / columns;
        int tileH = 30;
        Stats.Key[] keys = Stats.Key.values();
        // Adding one gap on top lets the last row skip its trailing gap.
        int visibleRows = Math.max(1, (bottom - top + gap) / (tileH + gap));
        int totalRows = (keys.length + columns - 1) / columns;
        // Scrolls by whole rows of tiles; the first tile drawn is scroll × columns.
        scroll = Mth.m_14045_(scroll, 0, Math.max(0, totalRows - visibleRows));
        for (int i = scroll * columns; i < keys.length; i++) {
            int col = i % columns;
            int row = i / columns - scroll;
            int tx = x + col * (tileW + gap);
            int ty = top + row * (tileH + gap);
            if (ty + tileH > bottom)
                break;
            Surface.card(g, tx, ty, tileW, tileH, 0xFF6FD0DD, 0f, false);
            Layout.drawLeft(g, f_96547_, Component.m_237115_("stat.velvarix." + keys[i].id()),
                    tx + 7, ty + 5, tileW - 12, 0xFF9DB0C0);
            Layout.drawLeft(g, f_96547_, Component.m_237113_(Units.grouped(data.stats.getOrDefault(keys[i], 0L))),
                    tx + 7, ty + 17, tileW - 12, 0xFFF5C542);
        }
    }

    /** Achievements by tier, each with its progress and a tooltip card on hover. */
    private void renderAchievements(GuiGraphics g, int mouseX, int mouseY) {
        int x = contentX();
        int w = contentWidth();
        int top = contentTop();
        int bottom = contentBottom();
        List<Achievement> all = Achievement.byTier();
        int stride = ACH_ROW + ACH_GAP;
        int rows = Layout.rowsThatFit(top, bottom, stride);
        scroll = Layout.clampScroll(scroll, all.size(), rows);
        for (int i = 0; i < rows && i + scroll < all.size(); i++) {
            Achievement achievement = all.get(i + scroll);
            int y = top + i * stride;
            boolean earned = data.achievements.contains(achievement.id());
            long have = data.stats.getOrDefault(achievement.key(), 0L);
            // The rarity tint has no alpha, so an opaque alpha is forced here.
            int rarity = 0xFF000000 | achievement.rarity().tint();
            boolean over = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + ACH_ROW;
            if (over)
                hover = card(achievement, have, earned);
            // The whole card takes the rarity's tint so rarities read apart at a glance.
            Surface.card(g, x, y, w, ACH_ROW, earned ? 0xFF74D69A : rarity, over ? 1f : 0f, earned);
            int inner = w - 16;
            Component count = earned ? Component.m_237115_("tablet.velvarix.earned")
                    : counter(have, achievement.target());
            int countW = Layout.drawRight(g, f_96547_, count, x + w - 8, y + 5, inner / 3,
                    earned ? 0xFF74D69A : 0xFF9DB0C0);
            Layout.drawLeft(g, f_96547_, Component.m_237115_(achievement.translationKey()),
                    x + 8, y + 5, inner - countW - 8, earned ? rarity : Ink.mix(rarity, 0xFF6C7F91, 0.45f));
            // Progress ratio, shielded from a zero target; an earned achievement is shown full
            // regardless of the count.
            float done = earned ? 1F : Math.min(1F, (float) have / Math.max(1, achievement.target()));
            Layout.bar(g, x + 8, y + 17, inner, 4, done, 0xFF16232F,
                    earned ? 0xFF74D69A : Ink.alpha(rarity, 0.9f));
        }
        bar.draw(g, x + w + 2, top, bottom, all.size(), rows, scroll);
    }

    /** Everything there is to know about an achievement: its name, rarity, description, progress and rewards. */
    private static List<Component> card(Achievement achievement, long have, boolean earned) {
        List<Component> lines = new ArrayList<>(5);
        lines.add(Component.m_237115_(achievement.translationKey()).m_130948_(achievement.rarity().color()));
        lines.add(Component.m_237115_(achievement.rarity().translationKey()).m_130948_(achievement.rarity().color()));
        lines.add(Component.m_237115_(achievement.descriptionKey()).m_130940_(ChatFormatting.GRAY));
        lines.add(earned ? Component.m_237115_("tablet.velvarix.earned").m_130940_(ChatFormatting.GREEN)
                : Component.m_237110_("tablet.velvarix.progress", Units.grouped(have),
                        Units.grouped(achievement.target())).m_130940_(ChatFormatting.DARK_AQUA));
        if (achievement.hasReward()) {
            if (achievement.coinReward() > 0)
                lines.add(Component.m_237110_("gui.velvarix.coins", achievement.coinReward())
                        .m_130940_(ChatFormatting.GOLD));
            if (achievement.pearlReward() > 0)
                lines.add(Component.m_237110_("gui.velvarix.pearls", achievement.pearlReward())
                        .m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        return lines;
    }

    /** "Have / need" with thousands grouped below ten thousand and letter-shorthand above — long counts otherwise collide with the label in a narrow column. */
    private static Component counter(long have, long target) {
        return Component.m_237113_(compact(have) + " / " + compact(target));
    }

    private void renderBoard(GuiGraphics g) {
        int x = contentX();
        int w = contentWidth();
        int top = contentTop();
        if (board == C2STablet.Board.RATING) {
            Component left = Component.m_237110_("rating.velvarix.season", data.season).m_6881_()
                    .m_130946_(" «").m_7220_(Component.m_237115_(SeasonNames.nameKey(data.season)))
                    .m_130946_("» · ")
                    .m_7220_(Component.m_237110_("rating.velvarix.ends", data.seasonDaysLeft));
            Component mine = data.ratingRank > 0
                    ? Component.m_237110_("rating.velvarix.you", data.ratingRank, Units.grouped(data.ratingPoints))
                    : Component.m_237115_("rating.velvarix.you_none");
            int used = Layout.drawRight(g, f_96547_, mine, x + w, top, w / 2, data.ratingRank > 0 ? 0xFF6FD0DD : 0xFF9DB0C0);
            Layout.drawLeft(g, f_96547_, left, x, top, w - used - 8, 0xFF9DB0C0);
            top += 12;
            // The season's featured rarity.
            Rarity featured = SeasonNames.featured(data.season);
            top += Layout.drawWrapped(g, f_96547_,
                    Component.m_237110_("rating.velvarix.twist",
                            Component.m_237115_(featured.translationKey()).m_130948_(featured.color()),
                            Math.round(50.0F)),
                    x, top, w, 2, 0xFFE9F1F6);
            top += Layout.drawWrapped(g, f_96547_, Component.m_237110_("rating.velvarix.prizes",
                    SeasonNames.prize(1), SeasonNames.prize(2), SeasonNames.prize(3), SeasonNames.prize(10)),
                    x, top, w, 2, 0xE9C7FF);
            top += Layout.drawWrapped(g, f_96547_, Component.m_237115_("rating.velvarix.how"), x, top, w, 3, 0xFF9DB0C0);
            top += 6;
            g.m_280509_(x, top - 4, x + w, top - 3, 0xFF0A1017);
        }
        if (data.board.isEmpty()) {
            Layout.drawLeft(g, f_96547_, Component.m_237115_("tablet.velvarix.board_empty"), x, top, w, 0xFF9DB0C0);
            return;
        }
        int rankW = 30;
        int valueW = Math.min(96, w / 3);
        int nameW = Math.max(40, w - rankW - valueW - 8 - 16);
        // Card + 3px gap; rows that fit the window.
        int stride = ROW_H + 7;
        int rows = Layout.rowsThatFit(top, contentBottom(), stride);
        scroll = Layout.clampScroll(scroll, data.board.size(), rows);
        for (int i = 0; i < rows && i + scroll < data.board.size(); i++) {
            Leaderboard.Row row = data.board.get(i + scroll);
            int rowY = top + i * stride;
            int y = rowY + 6;
            int color = switch (row.rank()) {
            case 1 -> 0xFFF5C542;
            case 2 -> 0xFFC9CFD6;
            case 3 -> 0xFFC97A42;
            default -> 0xFF8FA6BC;
            };
            // The top three rows get the medal colour on the card as well as on the rank number.
            Surface.card(g, x, rowY, w, 20, row.rank() <= 3 ? color : 0xFF4C6076, 0f, row.rank() <= 3);
            Layout.drawLeft(g, f_96547_, Component.m_237113_("#" + row.rank()), x + 8, y, rankW, color);
            int nameX = x + 8 + rankW;
            int room = nameW;
            Component name;
            if (board == C2STablet.Board.CLANS) {
                // For clans the detail is expected to be "name:members"; anything without exactly
                // two parts shows only the tag. A second part that is not a number throws from
                // parseLong.
                String[] info = row.detail() == null ? new String[0] : row.detail().split(":");
                name = Component.m_237119_().m_7220_(Ranks.clanTag(row.name()));
                if (info.length == 2)
                    name = name.m_6881_().m_7220_(Component.m_237110_("tablet.velvarix.clan_line",
                            info[0], Units.count(Long.parseLong(info[1]), "member"))
                            .m_130938_(s -> s.m_178520_(0x8FA6BC)));
            } else {
                int head = 14;
                Heads.draw(g, Heads.parse(row.uuid()), nameX, rowY + (20 - head) / 2, head);
                nameX += head + 6;
                room -= head + 6;
                name = Component.m_237113_(row.name());
            }
            Layout.drawLeft(g, f_96547_, name, nameX, y, room, 0xFFE6F2FF);
            Layout.drawRight(g, f_96547_, Component.m_237113_(Units.grouped((long) row.value())), x + w - 8, y, valueW, color);
        }
        bar.draw(g, x + w + 2, top, top + rows * stride, data.board.size(), rows, scroll);
    }

    /** Boost rows, rendered and hit-tested against the same offset so they always agree. */
    private List<BoostType> shownBoosts() {
        BoostType[] all = BoostType.values();
        // Rows of BOOST_ROW that fit below the first 24px row, plus that first row; at least 1.
        int visible = Math.max(1, (contentBottom() - contentTop() - 24) / BOOST_ROW + 1);
        scroll = Mth.m_14045_(scroll, 0, Math.max(0, all.length - visible));
        // The list starts at the offset and runs to the end; callers stop at the content bottom.
        return Arrays.asList(all).subList(scroll, all.length);
    }

    private void renderBoosts(GuiGraphics g, int mouseX, int mouseY) {
        int x = contentX();
        int w = contentWidth();
        int y = contentTop();
        for (BoostType type : shownBoosts()) {
            // Uses the same stop test as boostRowAt, so the rows painted and the rows hit-tested
            // are the same.
            if (y + 24 > contentBottom())
                break;
            Long seconds = data.boosts.get(type);
            boolean running = seconds != null && seconds > 0L;
            Store.Offer offer = Store.boostFor(type);
            boolean affordable = offer != null && data.premium >= Prices.of(offer.price());
            boolean hovered = !running && offer != null && mouseX >= x && mouseX < x + w
                    && mouseY >= y && mouseY < y + BOOST_ROW - 4;
            // Running boosts are lit rows; idle ones sit down so the timers pop.
            Surface.card(g, x, y, w, 28, running ? 0xFF74D69A : 0xFFE58CFF,
                    hovered ? 1f : 0f, running);
            // x, w and y are shifted for the row's inner padding and restored at the end of the
            // row; the restore must stay in step with these offsets.
            x += 8;
            w -= 16;
            y += 5;
            Component name = Component.m_237115_(type.translationKey())
                    .m_130940_(running ? type.color() : ChatFormatting.DARK_GRAY);
            if (running) {
                // No price for a running boost: show the time left instead.
                Layout.row(g, f_96547_, name,
                        Component.m_237113_(C2STablet.formatDuration(seconds)).m_130940_(ChatFormatting.GREEN),
                        x, y, w, 0xFFFFFF, 0xFFFFFF);
            } else if (offer == null) {
                // No offer for this boost: say so rather than show a price.
                Layout.row(g, f_96547_, name,
                        Component.m_237115_("tablet.velvarix.boost_inactive").m_130940_(ChatFormatting.DARK_GRAY),
                        x, y, w, 0xFFFFFF, 0xFFFFFF);
            } else {
                int priceW = Icons.priceWidth(f_96547_, Prices.of(offer.price()));
                Icons.price(g, f_96547_, Prices.of(offer.price()), true, x + w - priceW, y - 5 + 10,
                        affordable ? 0xE58CFF : 0x6E5A80);
                Layout.drawLeft(g, f_96547_, name, x, y, w - priceW - 8, 0xFFFFFF);
            }
            Layout.drawLeft(g, f_96547_,
                    running ? Component.m_237115_(type.descriptionKey())
                            : Component.m_237110_("tablet.velvarix.boost_buy",
                                    Component.m_237115_(type.descriptionKey()),
                                    offer == null ? 0 : offer.minutes()),
                    x, y + 11, w, 0xFF9FBACD);
            x -= 8;
            w += 16;
            // Together with the +5 above, the row advances a full BOOST_ROW, matching boostRowAt.
            y += BOOST_ROW - 5;
        }
    }

    /** The boost row under the cursor — but only when it can still be bought. */
    private Store.Offer boostRowAt(double mouseX, double mouseY) {
        int x = contentX();
        int w = contentWidth();
        int y = contentTop();
        if (mouseX < x || mouseX >= x + w)
            return null;
        for (BoostType type : shownBoosts()) {
            if (y + 24 > contentBottom())
                break;
            if (mouseY >= y && mouseY < y + BOOST_ROW - 4) {
                Long seconds = data.boosts.get(type);
                // A running boost can't be bought again, so its row yields no offer.
                return seconds != null && seconds > 0 ? null : Store.boostFor(type);
            }
            y += BOOST_ROW;
        }
        return null;
    }

    private void renderStore(GuiGraphics g, int mouseX, int mouseY) {
        int x = contentX();
        int w = contentWidth();
        int top = contentTop();
        int bottom = contentBottom();
        Icons.price(g, f_96547_, data.premium, true, x, top, 0xE58CFF);
        Layout.drawRight(g, f_96547_, Component.m_237115_("tablet.velvarix.store_note"),
                x + w, top, w - Icons.priceWidth(f_96547_, data.premium) - 8, 0xFF9DB0C0);
        int listTop = top + 16;
        List<Store.Offer> offers = Store.all();
        int rows = Layout.rowsThatFit(listTop, bottom, STORE_ROW);
        scroll = Layout.clampScroll(scroll, offers.size(), rows);
        for (int i = 0; i < rows && i + scroll < offers.size(); i++) {
            Store.Offer offer = offers.get(i + scroll);
            int y = listTop + i * STORE_ROW;
            boolean hovered = mouseX >= x && mouseX < x + w
                    && mouseY >= y && mouseY < y + STORE_ROW - 4;
            boolean owned = data.ownedOffers.contains(offer.id());
            // Owned offers count as affordable so their titles keep the bright ink.
            boolean affordable = owned || data.premium >= Prices.of(offer.price());
            // Owned rows stay flat, so the rows still to buy keep the eye.
            Surface.card(g, x, y, w, 28, 0xFFE58CFF, hovered && !owned ? 1f : 0f, false);
            int priceW;
            if (owned) {
                Component got = Component.m_237115_("tablet.velvarix.store_owned");
                priceW = f_96547_.m_92852_(got);
                g.m_280614_(f_96547_, got, x + w - 8 - priceW, y + 10, 0x7FD49A, false);
            } else {
                priceW = Icons.priceWidth(f_96547_, Prices.of(offer.price()));
                Icons.price(g, f_96547_, Prices.of(offer.price()), true,
                        x + w - 8 - priceW, y + 10, affordable ? 0xE58CFF : 0x6E5A80);
            }
            int textX = x + 8;
            ItemStack icon = offer.icon();
            if (!icon.m_41619_()) {
                g.m_280480_(icon, x + 6, y + 6);
                textX += 22;
            }
            // Affordable rows take the bright ink; anything priced past your means is dimmed.
            Layout.drawLeft(g, f_96547_, Component.m_237115_(offer.translationKey()),
                    textX, y + 5, x + w - 8 - priceW - 8 - textX, affordable ? 0xFFE9B8 : 0xBCA98C);
            Layout.drawLeft(g, f_96547_, Component.m_237115_(offer.descriptionKey()),
                    textX, y + 16, x + w - 8 - textX, 0x9FBACD);
        }
        bar.draw(g, x + w + 2, listTop, bottom, offers.size(), rows, scroll);
    }

    /** The store row under the cursor, if the pointer is on the scrolling list. */
    private Store.Offer storeRowAt(double mouseX, double mouseY) {
        int x = contentX();
        int w = contentWidth();
        int listTop = contentTop() + 16;
        if (mouseX < x || mouseX >= x + w)
            return null;
        List<Store.Offer> offers = Store.all();
        int rows = Layout.rowsThatFit(listTop, contentBottom(), STORE_ROW);
        // Uses the scroll the paint pass last clamped and the same rowsThatFit count, so hits line
        // up with painted rows.
        for (int i = 0; i < rows && i + scroll < offers.size(); i++) {
            int y = listTop + i * STORE_ROW;
            if (mouseY >= y && mouseY < y + STORE_ROW - 4)
                return offers.get(i + scroll);
        }
        return null;
    }

    // Exact grouped value below 10k, compact form above.
    private static String compact(long value) {
        return value < 10000L ? Units.grouped(value) : Units.compact(value).getString();
    }

    /** Ask before spending. */
    private void askForOffer(Store.Offer offer) {
        // The price goes into the coin slot or the pearl slot by currency; the other slot is zero.
        boolean pearls = offer.currency() == Store.Currency.PEARLS;
        ConfirmScreen.purchase(this, Component.m_237115_(offer.translationKey()),
                List.of(Component.m_237115_(offer.descriptionKey())),
                offer.icon(),
                pearls ? 0 : Prices.of(offer.price()),
                pearls ? Prices.of(offer.price()) : 0,
                () -> {
                    FCNetwork.toServer(new C2SBuyOffer(offer.id()));
                    // Ask for a fresh snapshot so the new balances show.
                    FCNetwork.toServer(new C2STablet(board));
                });
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (opened != null) {
            opened = null;
            return true;
        }
        if (noteChipClick(mouseX, mouseY))
            return true;
        com.velvarix.client.FeedOverlay.Entry note = noteAt(mouseX, mouseY);
        if (note != null) {
            opened = note;
            return true;
        }
        // Scrollbar clicks.
        int step = bar.clicked(mouseX, mouseY);
        if (step != 0) {
            // Only floored at 0 here; the next paint clamps the top end.
            scroll = Math.max(0, scroll + step);
            return true;
        }
        if (tab == Tab.STORE && data != null) {
            Store.Offer offer = storeRowAt(mouseX, mouseY);
            // A click on an owned offer is consumed without any action.
            if (offer != null && data.ownedOffers.contains(offer.id()))
                return true;
            if (offer != null) {
                askForOffer(offer);
                return true;
            }
        }
        if (tab == Tab.BOOSTS && data != null) {
            Store.Offer offer = boostRowAt(mouseX, mouseY);
            if (offer != null) {
                askForOffer(offer);
                return true;
            }
        }
        if (tab == Tab.FRIENDS && data != null) {
            int x = contentX();
            int w = contentWidth();
            int top = contentTop();
            int removeW = f_96547_.m_92852_(Component.m_237115_("tablet.velvarix.remove"));
            int pillW = rightsWidth();
            // Like the paint pass, this loop is capped by rowsThatFit, so only rows inside the
            // visible window are hit-tested.
            int rows = Layout.rowsThatFit(top, contentBottom(), ROW_H + 7);
            for (int i = scroll; i < data.guests.size() && i < scroll + rows; i++) {
                // The row stride is written out as 23 here; it has to stay equal to ROW_H + 7 in
                // renderFriends, or clicks land on a different row from the one drawn.
                int y = top + (i - scroll) * 23;
                int pillX = x + w - 16 - removeW - pillW;
                if (mouseY >= y && mouseY < y + 20 && mouseX >= pillX && mouseX < pillX + pillW) {
                    S2CTabletData.Guest guest = data.guests.get(i);
                    // Cycles the rights level 0 → 1 → 2 → 0. An out-of-range value from the server
                    // is clamped first, so 5 is treated as 2 and wraps to 0.
                    int next = (Math.max(0, Math.min(2, guest.rights())) + 1) % 3;
                    FCNetwork.toServer(C2SIslandGuest.rights(guest.id(), next));
                    // Mirror locally; the next tablet refresh reconciles.
                    data.guests.set(i, new S2CTabletData.Guest(guest.id(), guest.name(), guest.online(), next));
                    Minecraft.m_91087_().m_91106_()
                            .m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                    return true;
                }
                // The remove hit area starts 12px left of the label's width at the row's right
                // edge; it lies to the right of the rights pill, so the pill test above wins only
                // on the pill itself.
                if (mouseY >= y && mouseY < y + 20 && mouseX >= x + w - removeW - 8 - 4 && mouseX < x + w) {
                    FCNetwork.toServer(C2SIslandGuest.remove(data.guests.get(i).id()));
                    // Re-request rather than editing data locally: the server is
                    // the only place that knows who is really still a guest.
                    FCNetwork.toServer(new C2STablet(board));
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (scrolls()) {
            // One row per wheel notch whatever the delta size; wheel up (positive) moves toward
            // the top.
            scroll = Math.max(0, scroll - (int) Math.signum(delta));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /** Tabs whose content is one long list, and so take the wheel and the keys. */
    private boolean scrolls() {
        return tab == Tab.ACHIEVEMENTS || tab == Tab.STORE || tab == Tab.FRIENDS || tab == Tab.BOARDS || tab == Tab.NOTIFICATIONS || tab == Tab.STATS || tab == Tab.BOOSTS;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape closes the reader before it closes the tablet.
        if (opened != null && keyCode == 256) {
            opened = null;
            return true;
        }
        if (scrolls()) {
            // Down, up, page up, page down, home.
            switch (keyCode) {
                // GLFW arrow-down, up, page up, page down and home. Increments are left unclamped;
                // each tab's paint pass clamps them.
                case 264 -> {
                    scroll++;
                    return true;
                }
                case 265 -> {
                    scroll = Math.max(0, scroll - 1);
                    return true;
                }
                case 266 -> {
                    scroll = Math.max(0, scroll - 5);
                    return true;
                }
                case 267 -> {
                    scroll += 5;
                    return true;
                }
                case 268 -> {
                    scroll = 0;
                    return true;
                }
                default -> {}
            }
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while the tablet is open.
        return false;
    }
}
