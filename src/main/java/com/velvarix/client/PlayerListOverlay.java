package com.velvarix.client;

import com.velvarix.client.screen.FCScreenStyle;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.cosmetic.Appearance;
import com.velvarix.social.PassMark;
import com.velvarix.social.Prefixes;
import com.velvarix.social.Rank;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * The player list shown while the player-list key is held. Players with a rank or the Fish Pass sit on
 * top, each with a coloured chip (rank gets a faint fill and stripe, the pass a gold one); plain anglers
 * follow below. Rows are laid out in up to four columns, and whatever does not fit is named as a count.
 */
@OnlyIn(Dist.CLIENT)
public final class PlayerListOverlay implements IGuiOverlay {

    /**
     * The only instance; the constructor is private, so register this one as the overlay.
     */
    public static final PlayerListOverlay INSTANCE = new PlayerListOverlay();

    // ── geometry ──
    private static final int ROW = 15;
    private static final int HEAD = 10;            // portrait size
    private static final int PAD = 8;
    private static final int GUTTER = 8;            // between two columns
    /**
     * The meter draws four 3-pixel bars 4 pixels apart, so it needs 15 pixels of its 16.
     */
    private static final int PING_W = 16;           // the latency meter's own lane, flush right
    /**
     * Panel width is reserved past the last column so its ping lane never touches the frame.
     */
    private static final int TAIL_W = PING_W;
    private static final int HEADER = 20;
    private static final int FOOTER = 11;
    private static final int MIN_COLUMN = 132;
    private static final int MAX_COLUMN = 340;
    private static final int MIN_W = 220;
    private static final int MAX_W = 700;
    /**
     * Read together with the height-based column count in render: above twelve rows, one column
     * always becomes two.
     */
    private static final int COLUMN_LIMIT = 12;     // past this many players, a single column becomes two
    private static final int MAX_COLUMNS = 4;
    private static final int CHIP_H = 11;
    private static final int CHIP_PAD = 4;
    private static final int CHIP_GAP = 5;

    // ── colour ──
    private static final String PASS_MARK = "[FP]";   // drawn in PassMark's rainbow
    private static final int RULE = 0x33FFFFFF;     // faint dash under the title
    private static final int ROW_ALT = 0x14FFFFFF;  // whisper zebra
    /**
     * Alpha 0x2A over a warm tint, so the viewer's own row stands out more than the zebra.
     */
    private static final int SELF = 0x2AFFE9B8;
    private static final int PASS_GOLD = 0xFFF2C75C;

    private PlayerListOverlay() {}

    private enum Kind { STAFF, PASS, ANGLER }

    /**
     * The entry comes from ClientRanks when the roster is rebuilt, so a rank change shows only
     * once the snapshot is refreshed.
     */
    private record Row(PlayerInfo info, ClientRanks.Entry entry) {
        Kind kind() {
            // Every rank other than PLAYER and FISHPASS counts as staff. FISHPASS holders sort and
            // colour like pass holders, not like staff.
            if (entry.rank() != Rank.PLAYER && entry.rank() != Rank.FISHPASS) return Kind.STAFF; // any earned rank reads as one
            return entry.pass() || entry.rank() == Rank.FISHPASS ? Kind.PASS : Kind.ANGLER;
        }
        /** Higher stands first: staff, then pass, then the rest. */
        int weight() {
            return switch (kind()) {
                // Staff weights start at 100, above the pass's 10, so any rank outranks the pass.
                // Later enum constants weigh more, and the sort is reversed, so they stand first.
                case STAFF -> 100 + entry.rank().ordinal(); // staff ordered by rank
                case PASS -> 10;
                case ANGLER -> 0;
            };
        }
        /** A staff member who also holds the pass keeps their rank chip; their gold "[FP]" tail says the second half. */
        boolean passMark() { return kind() == Kind.STAFF && entry.pass(); }
        /**
         * The sort key for equal weights, lowercased in render order with Locale.ROOT.
         */
        String name() { return info.m_105312_().getName(); }
        Component shown() {
            // the name dressed with the prefixes the player picked
            Appearance look = ClientAppearances.get(info.m_105312_().getId());
            return Prefixes.decorate(look, info.m_105312_().getId(), Component.m_237113_(name()));
        }
        /** The company chip shown before the name, or null without a company. */
        Component clan() {
            Appearance look = ClientAppearances.get(info.m_105312_().getId());
            // A missing appearance and an empty company both mean no chip.
            String clan = look == null ? "" : look.company();
            if (clan == null || clan.isEmpty()) return null;
            return Prefixes.clanChip(clan, look.companyStyle(), info.m_105312_().getId());
        }
        /** The clan band's tint, straight from its palette, in the colour field's opaque form. */
        int clanColour() {
            Appearance look = ClientAppearances.get(info.m_105312_().getId());
            // The high byte is forced to 0xFF so the palette's RGB draws opaque.
            return 0xFF000000 | Prefixes.clanBase(look == null ? null : look.companyStyle());
        }
    }

    // ── snapshot ──
    // The roster is rebuilt when the player count or the ranks version changes, and otherwise at most
    // every half second, instead of on every frame.
    private static List<Row> cached = List.of();
    /**
     * A size of -1 never matches a real roster, so the first call, and the first call after reset,
     * always rebuilds.
     */
    private static int cachedSize = -1;
    private static int cachedRanks = -1;
    private static long cachedAt;

    /** Drops the roster snapshot. */
    public static void reset() {
        cached = List.of();
        cachedSize = -1;
        cachedRanks = -1;
        cachedAt = 0L;
    }

    private static List<Row> rows(Minecraft mc) {
        Collection<PlayerInfo> online = mc.m_91403_().m_246170_(); // ClientPacketListener#getOnlinePlayers
        long now = Util.m_137550_();
        int ranks = ClientRanks.version();
        // A player leaving and another joining in the same instant keeps the count the same. That
        // swap is caught only once the 500 ms has run out.
        if (online.size() == cachedSize && ranks == cachedRanks && now - cachedAt < 500L) return cached;

        List<Row> rows = new ArrayList<>(online.size());
        for (PlayerInfo info : online) rows.add(new Row(info, ClientRanks.get(info.m_105312_().getId())));
        // Weight descending, then name ascending. The reversal covers only the weight, not the
        // name tie-break.
        rows.sort(Comparator.comparingInt(Row::weight).reversed()
                .thenComparing(r -> r.name().toLowerCase(Locale.ROOT)));
        cached = rows;
        cachedSize = rows.size();
        cachedRanks = ranks;
        cachedAt = now;
        return rows;
    }

    /** The chip's words, translated. */
    private static Component label(Row row) {
        return switch (row.kind()) {
            // The rank's own translation key with ".short" appended, so each rank needs that extra
            // key.
            case STAFF -> Component.m_237115_(row.entry().rank().translationKey() + ".short");
            case PASS -> Component.m_237115_("rank.velvarix.fishpass");
            case ANGLER -> Component.m_237115_("gui.velvarix.rank");
        };
    }

    private static int rankColour(Rank rank) {
        Integer c = rank.colour().m_126665_();
        // Ranks without a colour fall back to the title's pale text. Coloured ranks are lightened
        // by 20% to read on the dark panel.
        return c == null ? 0xFFE9F1F6 : Ink.lighten(Ink.solid(c), 0.2f);
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        if (mc.f_91066_.f_92062_) return;                            // HUD hidden
        if (!mc.f_91066_.f_92099_.m_90857_()) return;                // only while the player-list key is held
        if (mc.m_91403_() == null) return;

        List<Row> rows = rows(mc);
        if (rows.isEmpty()) return;

        Font font = mc.f_91062_;
        // The 3 matches the gap drawn before the first "[FP]" letter.
        int tail = font.m_92895_(PASS_MARK) + 3;                      // panel width the "[FP]" tail wants past a row's natural width

        // ── geometry: as many columns as the width allows, as tall as the height allows ──
        int rowsThatFit = Math.max(4, (height - PAD * 2 - HEADER - FOOTER - 8) / ROW);
        // never more columns than players: a small server gets one tall list, not columns with holes in
        int columns = Mth.m_14045_((rows.size() + rowsThatFit - 1) / rowsThatFit, 1, MAX_COLUMNS);
        // a larger roster is split into two columns even if one would fit
        if (rows.size() > COLUMN_LIMIT && columns == 1) columns = 2;

        // ── shape the column to its longest member, clan chip included ──
        int ideal = 0;
        // The widest clan chip, name and "[FP]" tail on any row, so every row fits the same
        // column.
        int widest = 0;
        for (Row row : rows) {
            ideal = Math.max(ideal, font.m_92852_(label(row)));
            Component clanned = row.clan();
            int clan = clanned == null ? 0 : font.m_92852_(clanned) + CHIP_PAD * 2 + CHIP_GAP;
            widest = Math.max(widest, clan + font.m_92852_(row.shown()) + (row.passMark() ? tail : 0));
        }
        int chip = ideal + CHIP_PAD * 2;
        // Portrait plus a 7-pixel gap, the rank chip, the name area, 6 pixels of slack, the ping
        // lane and 4 more pixels.
        int column = HEAD + 7 + chip + CHIP_GAP + widest + 6 + PING_W + 4;

        // The room is 20 pixels narrower than the screen, kept between 220 and 700.
        int room = Math.max(MIN_W, Math.min(MAX_W, width - 20));     // leave the edges breathing
        column = Mth.m_14045_(column, MIN_COLUMN, MAX_COLUMN);
        while (columns > 1 && column * columns + (columns - 1) * GUTTER + TAIL_W > room) columns--;
        // shrink the columns to fit the room that is left
        column = Math.min(column, (room - TAIL_W - (columns - 1) * GUTTER) / columns);

        // The rows are spread evenly over the columns but are never taller than the screen allows.
        // For example, 13 players in 2 columns gives 7 and 6.
        int perColumn = Math.min(rowsThatFit, (rows.size() + columns - 1) / columns);
        int shown = Math.min(rows.size(), perColumn * columns);
        int cut = rows.size() - shown;

        // A narrow roster still gets a panel MIN_W wide, and the next line widens the columns to
        // fill it.
        int panelWidth = Math.max(MIN_W, column * columns + (columns - 1) * GUTTER + TAIL_W);
        // The footer line is added only when some rows are cut.
        int panelHeight = HEADER + perColumn * ROW + (cut > 0 ? FOOTER : 0) + PAD;
        column = (panelWidth - TAIL_W - (columns - 1) * GUTTER) / columns;
        int left = (width - panelWidth) / 2;
        int top = PAD;
        int contentX = left + PAD;

        // ── frame + title ──
        frame(g, left, top, panelWidth, panelHeight);
        Component title = Component.m_237110_("gui.velvarix.tab_title", rows.size());
        Layout.drawCentered(g, font, title, left + panelWidth / 2, top + 5, panelWidth - PAD * 2, 0xFFE9F1F6);
        g.m_280509_(contentX, top + HEADER - 4, left + panelWidth - PAD, top + HEADER - 3, RULE);

        // ── rows, column-major: the second column is the first one continued ──
        for (int i = 0; i < shown; i++) {
            Row row = rows.get(i);
            // Rows fill down each column first: index i lands in column i / perColumn.
            int cx = contentX + (i / perColumn) * (column + GUTTER);
            int ry = top + HEADER + (i % perColumn) * ROW;
            boolean self = row.info().m_105312_().getId().equals(mc.f_91074_.m_20148_());

            // The viewer's highlight replaces the zebra on their row.
            if (self) g.m_280509_(cx - 3, ry, cx + column - 1, ry + ROW - 2, SELF);
            else if (i % perColumn % 2 == 1) g.m_280509_(cx - 3, ry, cx + column - 1, ry + ROW - 2, ROW_ALT);

            // the portrait, the skin's own face drawn into a dark cut-in
            portrait(g, row.info(), cx, ry + 1, self);

            int nx = cx + HEAD + 7;
            int rightEdge = cx + column - TAIL_W - 2;
            Component clanned = row.clan();
            // the rank chip only shows when everything on the row fits; the clan chip then needs room
            // for itself and a little of the name
            int clanWidth = clanned == null ? 0 : font.m_92852_(clanned) + CHIP_PAD * 2;
            // The rank chip is dropped before anything else is squeezed. The space test counts
            // every piece the row would draw: chip, clan chip, name and tail.
            boolean chipFits = (rightEdge - 3) - nx
                    >= chip + CHIP_GAP + (clanned == null ? 0 : clanWidth + CHIP_GAP) + font.m_92852_(row.shown()) + (row.passMark() ? tail : 0);
            if (chipFits) {
                chip(g, font, nx, ry + 1, chip, row);
                nx += chip + CHIP_GAP;
            }
            // The clan chip is drawn only if 24 pixels are still left over for the name after it.
            if (clanned != null && (rightEdge - 3) - nx >= clanWidth + CHIP_GAP + 24) {
                clanChip(g, font, nx, ry + 1, clanWidth, clanned, row.clanColour());
                nx += clanWidth + CHIP_GAP;
            }
            // A staff member whose chip did not fit gets their name in the rank colour, so the
            // rank stays visible. Anglers are greyed out.
            int nameColour = self ? 0xFFFFFFFF : (row.kind() == Kind.STAFF && !chipFits) ? rankColour(row.entry().rank())
                    : row.kind() == Kind.ANGLER ? 0xFF9DB0C0 : 0xFFE9F1F6;
            // The name always gets at least 8 pixels, even if that crowds into the tail.
            int nameRoom = Math.max(8, rightEdge - 3 - nx - (row.passMark() ? tail : 0));
            int w = Layout.drawLeft(g, font, row.shown(), nx, ry + 2, nameRoom, nameColour);
            if (row.passMark()) {
                int lx = nx + w + 3;
                // Each letter is drawn separately so that PassMark can colour it by its position.
                for (int k = 0; k < PASS_MARK.length(); k++) {
                    String c = String.valueOf(PASS_MARK.charAt(k));
                    g.m_280056_(font, c, lx, ry + 2, 0xFF000000 | PassMark.colour(k), false);
                    lx += font.m_92895_(c);
                }
            }

            // The x position sits 3 pixels inside the column edge, inside the lane reserved by
            // TAIL_W.
            ping(g, row.info().m_105330_(), cx + column - PING_W - 3, ry + 3);
        }

        // ── the overflow note ──
        if (cut > 0) {
            Layout.drawCentered(g, font, Component.m_237110_("gui.velvarix.tab_more", cut),
                    left + panelWidth / 2, top + panelHeight - PAD - 2, panelWidth - PAD * 2, 0xFF9DB0C0);
        }
    }

    // ── drawing ──

    /** A solid tinted pill around the rank word, the rank-stripe language turned horizontal. */
    private static void chip(GuiGraphics g, Font font, int x, int y, int w, Row row) {
        Component label = label(row);
        switch (row.kind()) {
            case STAFF -> {
                int c = rankColour(row.entry().rank());
                g.m_280509_(x, y, x + w, y + CHIP_H, Ink.alpha(c, 0.18f));
                g.m_280509_(x, y, x + 1, y + CHIP_H, c);                            // inner-left stripe
                // The label is shifted 1 pixel right of centre to make room for the 1-pixel
                // stripe.
                Layout.drawCentered(g, font, label, x + w / 2 + 1, y + 2, w - CHIP_PAD, c);
            }
            case PASS -> {
                g.m_280509_(x, y, x + w, y + CHIP_H, Ink.alpha(PASS_GOLD, 0.12f));
                g.m_280509_(x, y, x + 1, y + CHIP_H, PASS_GOLD);
                Layout.drawCentered(g, font, label, x + w / 2 + 1, y + 2, w - CHIP_PAD, PASS_GOLD);
            }
            case ANGLER -> {
                g.m_280509_(x, y, x + w, y + CHIP_H, 0x10FFFFFF);
                g.m_280509_(x, y, x + 1, y + CHIP_H, 0xFF4C6076);
                Layout.drawCentered(g, font, label, x + w / 2 + 1, y + 2, w - CHIP_PAD, 0xFF6C7F91);
            }
        }
    }

    /** The whole-chip colour treatment for a company's name: tinted fill, a crisp border. */
    private static void clanChip(GuiGraphics g, Font font, int x, int y, int w, Component name, int colour) {
        g.m_280509_(x, y, x + w, y + CHIP_H, Ink.alpha(colour, 0.12f));
        int border = Ink.alpha(colour, 0.55f);
        g.m_280509_(x, y, x + w, y + 1, border);
        g.m_280509_(x, y + CHIP_H - 1, x + w, y + CHIP_H, border);
        g.m_280509_(x, y + 1, x + 1, y + CHIP_H - 1, border);
        g.m_280509_(x + w - 1, y + 1, x + w, y + CHIP_H - 1, border);
        // opaque white reads clearly on the tint
        g.m_280614_(font, name, x + CHIP_PAD, y + 2, 0xFFFFFFFF, false);
    }

    private static void portrait(GuiGraphics g, PlayerInfo info, int x, int y, boolean self) {
        // A 1-pixel border, light for the viewer and dark for others, drawn before the face so the
        // face covers its middle.
        g.m_280509_(x - 1, y - 1, x + HEAD + 1, y + HEAD + 1, self ? 0xFF79B4D8 : 0xFF0B1620);
        g.m_280509_(x, y, x + HEAD, y + HEAD, 0xFF16344C);
        ResourceLocation skin = ClientSkins.texture(info.m_105312_().getId());
        // Until a skin is known, only the empty dark square shows.
        if (skin == null) return;
        // The UVs assume the 64x64 skin layout: the face is at 8,8 and the hat layer is at 40,8.
        g.m_280411_(skin, x, y, HEAD, HEAD, 8, 8, 8, 8, 64, 64);      // the face
        g.m_280411_(skin, x, y, HEAD, HEAD, 40, 8, 8, 8, 64, 64);     // the hat, drawn over it
    }

    /** Four bars, lit by latency, drawn as fills. */
    private static void ping(GuiGraphics g, int latency, int x, int y) {
        // A negative latency lights no bars, so the colour chosen below is never seen. Under 80 ms
        // lights all four bars, and 300 ms or more lights one.
        int bars = latency < 0 ? 0 : latency < 80 ? 4 : latency < 160 ? 3 : latency < 300 ? 2 : 1;
        int lit = bars >= 4 ? 0xFF6FC98A : bars == 3 ? 0xFFA6E6EE : bars == 2 ? 0xFF79B4D8 : 0xFFE2727C;
        int unlit = 0x40FFFFFF;
        for (int i = 0; i < 4; i++) {
            // Bar heights are 2, 4, 6 and 8 pixels, each standing on the same baseline at y + 9.
            int h = 2 + i * 2;
            int sx = x + i * 4;
            g.m_280509_(sx, y + 9 - h, sx + 3, y + 9, i < bars ? lit : unlit);
        }
    }

    /** The admin screens' own panel, with corner crosses. */
    private static void frame(GuiGraphics g, int x, int y, int w, int h) {
        FCScreenStyle.panel(g, x, y, w, h);
        // corner crosses
        int c = 0xFF6FD0DD;
        // Each corner gets an L shape. The right corners add a vertical stroke and the bottom
        // corners a horizontal one, so every corner is closed toward the panel's outside.
        for (int i = 0; i < 2; i++) {
            int cx = i == 0 ? x + 1 : x + w - 4;
            for (int k = 0; k < 2; k++) {
                int cy = k == 0 ? y + 1 : y + h - 4;
                g.m_280509_(cx, cy, cx + 3, cy + 1, c);
                g.m_280509_(cx, cy, cx + 1, cy + 3, c);
                if (i == 1) g.m_280509_(cx + 2, cy, cx + 3, cy + 3, c);
                if (k == 1) g.m_280509_(cx, cy + 2, cx + 3, cy + 3, c);
            }
        }
    }
}
