/*
 * Shows a travel menu of destination cards (the home island, the open sea and every fishing
 * location), each with a button that sends the destination id to the server and then calls
 * m_7379_. m_7856_ builds the entry list, sizes the panel and fixes the grid's row count and card
 * height, then rebuild lays out the cards and creates one button per card in the same order, so
 * cards and cardButtons share indices. Each frame, glide eases the drawn pixel offset toward the
 * snapped column scroll and moves the grid cards and their buttons with it. verdict decides, per
 * card, the button label, whether the button is active, the red reason line and the dimmed
 * colours. Wheel, strip clicks and arrow keys all change the scroll only through scrollTo.
 */
package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.ClientFishPass;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.ClientPvp;
import com.velvarix.client.sound.UiSound;
import com.velvarix.client.widget.Difficulty;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.IsleArt;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.Surface;
import com.velvarix.data.VelvaRixData;
import com.velvarix.fish.FishSpecies;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.LocationManager;
import com.velvarix.location.SpawnZone;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2STravel;
import com.velvarix.net.s2c.S2CFishPass;
import com.velvarix.saga.Threat;
import com.velvarix.sea.IsleMeta;
import com.velvarix.sea.OpenSea;
import com.velvarix.sea.SeaSpot;
import com.velvarix.ship.CaptainPath;
import com.velvarix.ship.ShipUpgrade;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The voyage screen. The left rail holds home and the open sea; every
 * fishing zone tiles the rest into as many columns as the panel will hold.
 * Columns that do not fit wait behind a drag strip.
 */
@OnlyIn(Dist.CLIENT)
public class TravelScreen extends Screen {

    /**
     * Upper bounds only: m_7856_ takes the smaller of each of these and the window size less a
     * margin.
     */
    private static final int PANEL_W_MAX = 880;
    private static final int PANEL_H_MAX = 372;
    private static final int PAD = 12;
    private static final int HEADER_H = 46;
    private static final int FOOTER_H = 34;
    private static final int GAP = 6;
    /**
     * Width of the left rail column; the zone grid starts 12 px to its right.
     */
    private static final int LEFT_W = 196;

    /**
     * Only a minimum used to count visible columns; cardW() stretches the real width to fill the
     * grid.
     */
    private static final int CARD_W = 158;
    /**
     * CARD_H_MIN decides how many rows fit, and CARD_H_MAX caps how far the cards then stretch.
     */
    private static final int CARD_H_MIN = 88;
    private static final int CARD_H_MAX = 132;
    private static final int TITLE_H = 16;
    private static final int STRIP_H = 8;        // drag strip under the zone grid
    private static final int BUTTON_H = 16;

    private enum Kind { HOME, SEA, LOCATION }

    /** One sailable destination. */
    private record Entry(Kind kind, ResourceLocation id, Component name, FishingLocation zone) {
        /**
         * Home and sea entries carry no zone, so they are never premium.
         */
        boolean premium() { return zone != null && zone.premium(); }
    }

    /** What the hull can do with one destination, and why. */
    private record Verdict(boolean allowed, boolean here, Component reason) {}

    /** A laid-out card, in side-scrolled space. */
    private record Card(Entry entry, int x, int y, int w, int h) {}

    /**
     * Kept in sortedLocations order; entry i goes to column i / rows and row i % rows, so columns
     * fill top to bottom before moving right.
     */
    private final List<Entry> zones = new ArrayList<>();
    private Entry home;
    private Entry sea;

    /** The two rail cards first, then the zone grid. */
    private final List<Card> cards = new ArrayList<>();
    /**
     * Parallel to cards: button i belongs to card i, and glide depends on that match when it moves
     * buttons.
     */
    private final List<OceanButton> cardButtons = new ArrayList<>();

    private int panelX, panelY, panelW, panelH;
    private int cardH;
    private int rows;
    /**
     * Index of the first visible column, in whole columns, always passed through clampScroll
     * before it is stored.
     */
    private int scroll;
    private boolean builtWithPass;        // pass state the buttons were built with
    /**
     * A value below zero means no offset has been drawn yet; layout then snaps straight to the
     * target instead of sliding in from zero.
     */
    private float scrollPx = -1f;         // drawn scroll; trails the snapped value
    /**
     * Zero until the first glide; that frame then assumes a 16 ms step.
     */
    private long lastFrame;

    public TravelScreen() {
        super(Component.m_237115_("gui.velvarix.travel"));
    }

    /**
     * The pass check runs on every call, so a pass that arrives or lapses is reflected without
     * reopening the screen.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        // A pass gained or lost while this is open changes which premium
        // cards can be sailed to, so the buttons are rebuilt.
        if (hasPass() != builtWithPass) m_232761_();
    }

    @Override
    protected void m_7856_() {
        // The pass may be unknown at first; once it arrives, hasPass changes and the check in
        // m_86600_ rebuilds the buttons.
        if (!ClientFishPass.known()) ClientFishPass.request();
        this.builtWithPass = hasPass();
        // Cleared so that running this again does not add the zones a second time.
        zones.clear();
        home = new Entry(Kind.HOME, LocationManager.HOME,
                Component.m_237115_("gui.velvarix.home_island"), null);
        sea = new Entry(Kind.SEA, OpenSea.ID, Component.m_237115_("gui.velvarix.open_sea"), null);
        for (FishingLocation loc : VelvaRixData.sortedLocations()) {
            zones.add(new Entry(Kind.LOCATION, loc.id(), CaptainPath.numbered(loc), loc));
        }

        // Leaves 8 px on each side; for example a 640 px window gives min(624, 880) = 624.
        this.panelW = Math.min(f_96543_ - 16, PANEL_W_MAX);
        this.panelH = Math.min(f_96544_ - 36, PANEL_H_MAX);
        this.panelX = (f_96543_ - panelW) / 2;
        this.panelY = Logo.fitTop(f_96544_, panelH);

        // As many rows as minimum-height cards fit; the cards then stretch
        // to share the grid height, up to the maximum.
        int body = gridBottom() - gridTop();
        // Example: a 200 px grid body gives (200 + 6) / (88 + 6) = 2 rows, then min(132, (200 - 6)
        // / 2) = 97 px cards. At least one row is kept even when the body is shorter than
        // CARD_H_MIN.
        rows = Math.max(1, (body + GAP) / (CARD_H_MIN + GAP));
        cardH = Math.min(CARD_H_MAX, (body - GAP * (rows - 1)) / rows);
        // New sizes can change how many columns exist or fit, so the kept scroll is pulled back
        // into range.
        scroll = clampScroll(scroll);
        rebuild();
    }

    private int bodyTop() { return panelY + HEADER_H; }
    private int bodyBottom() { return panelY + panelH - FOOTER_H; }
    private int gridX() { return panelX + PAD + LEFT_W + 12; }
    private int gridW() { return panelX + panelW - PAD - gridX(); }
    private int gridTop() { return bodyTop() + TITLE_H; }
    /** The bottom of grid space — above the drag strip beneath it. */
    private int gridBottom() { return bodyBottom() - STRIP_H - 2; }

    /**
     * Counts how many minimum-width cards fit, at least one; for example a 500 px grid gives (500
     * + 6) / (158 + 6) = 3.
     */
    private int visibleCols() { return Math.max(1, (gridW() + GAP) / (CARD_W + GAP)); }
    /**
     * Ceiling division: 10 zones in 2 rows need 5 columns; no zones need none.
     */
    private int totalCols() { return (zones.size() + rows - 1) / rows; }
    /**
     * Limits scroll to 0 through totalCols - visibleCols; when every column fits, the upper bound
     * is 0 and the scroll is forced to 0.
     */
    private int clampScroll(int s) { return Math.max(0, Math.min(Math.max(0, totalCols() - visibleCols()), s)); }

    /** The visible columns share the grid's width evenly, so the columns
     *  meet both edges. */
    private int cardW() {
        int vis = visibleCols();
        // With a 500 px grid and 3 visible columns each card is (500 - 12) / 3 = 162 px wide.
        return (gridW() - GAP * (vis - 1)) / vis;
    }

    /** Lays out the rail cards and the zone grid at the drawn scroll offset. */
    private void layout() {
        cards.clear();
        // The rail splits the body height into two equal cards with one GAP between them.
        int rail = (bodyBottom() - bodyTop() - GAP) / 2;
        cards.add(new Card(home, panelX + PAD, bodyTop(), LEFT_W, rail));
        cards.add(new Card(sea, panelX + PAD, bodyTop() + rail + GAP, LEFT_W, rail));

        int w = cardW();
        if (scrollPx < 0) scrollPx = targetPx();
        int shift = Math.round(scrollPx);
        for (int i = 0; i < zones.size(); i++) {
            int col = i / rows, row = i % rows;
            // Cards scrolled out of view still get positions; drawing skips or clips them later.
            int x = gridX() + col * (w + GAP) - shift;
            int y = gridTop() + row * (cardH + GAP);
            cards.add(new Card(zones.get(i), x, y, w, cardH));
        }
    }

    /** One button per left-rail card and one per grid zone. */
    private void rebuild() {
        m_169413_();
        // Cleared together with the widgets so cardButtons again lines up index for index with
        // cards.
        cardButtons.clear();

        // Must run before the loop, because each button takes its position from its card.
        layout();
        PlayerProgress state = ClientProgress.get();
        for (Card card : cards) {
            // Label priority: being here beats being allowed, and anything else reads as locked.
            Verdict leg = verdict(card.entry(), state);
            Component label = Component.m_237115_(leg.here()
                    ? "gui.velvarix.here" : leg.allowed() ? "gui.velvarix.sail" : "gui.velvarix.locked");
            OceanButton btn = new OceanButton(card.x() + 5, card.y() + card.h() - BUTTON_H - 5, card.w() - 10,
                    BUTTON_H, label, b -> {
                // The lambda captures this card, so each button sends its own destination id.
                FCNetwork.toServer(new C2STravel(card.entry().id()));
                m_7379_();
            }).noIcon();
            // Home in green, premium zones in the pass colour, the rest cyan.
            if (card.entry().kind() != Kind.HOME) btn.tinted(card.entry().premium()
                    ? 0xFF9C7BEE
                    : 0xFF6FD0DD);
            else btn.tinted(0xFF74D69A);
            // A locked card or the current location keeps its button but leaves it inactive.
            btn.f_93623_ = leg.allowed() && !leg.here();
            cardButtons.add(btn);
            m_142416_(btn);
        }

        // The helm button appears only away from the open sea and works only with a ship and
        // outside combat.
        if (showHelm()) {
            OceanButton helm = new OceanButton(panelX + PAD, panelY + panelH - FOOTER_H + 8, 96, 18,
                    Component.m_237115_("gui.velvarix.take_helm"), b -> {
                // Sends the fixed HELM id instead of any card's id.
                FCNetwork.toServer(new C2STravel(LocationManager.HELM));
                m_7379_();
            }).noIcon();
            helm.f_93623_ = state.ship().hasShip() && !ClientPvp.inCombat();
            m_142416_(helm);
        }

        // The captain's path button sits in the header, left of the hull chip.
        int hullW = f_96547_.m_92852_(Component.m_237110_("gui.velvarix.hull_tier",
                state.ship().tier(ShipUpgrade.HULL), ShipUpgrade.HULL.maxTier())) + 10;
        int pathW = f_96547_.m_92852_(Component.m_237115_("captain.velvarix.open")) + 16;
        m_142416_(new OceanButton(panelX + panelW - PAD - hullW - 6 - pathW, panelY + 7, pathW, 14,
                Component.m_237115_("captain.velvarix.open"),
                b -> f_96541_.m_91152_(new CaptainPathScreen(this)))
                .noIcon().tinted(0xFFF2C75C));
    }

    private static boolean atSea() {
        Minecraft mc = Minecraft.m_91087_();
        // With no level loaded this reports not at sea.
        return mc.f_91073_ != null && OpenSea.isSea(mc.f_91073_);
    }

    private static boolean showHelm() {
        // True whenever not at sea, including when no level is loaded.
        return !atSea();
    }

    private static boolean hasPass() {
        S2CFishPass p = ClientFishPass.get();
        // An unknown pass (null) counts as no pass.
        return p != null && p.active();
    }

    private boolean isHere(Entry e) {
        Minecraft mc = Minecraft.m_91087_();
        // With no level loaded no card is marked as the current location.
        if (mc.f_91073_ == null) return false;
        return switch (e.kind()) {
            case HOME -> mc.f_91073_.m_46472_().equals(LocationManager.ISLANDS);
            case SEA -> OpenSea.isSea(mc.f_91073_);
            case LOCATION -> ClientProgress.isHere(e.id());
        };
    }

    /** Whether the entry can be sailed to, and if not, why. */
    private Verdict verdict(Entry e, PlayerProgress state) {
        // The first matching check wins, so the order decides which reason shows: a premium zone
        // during combat shows the combat message, not the pass one. At sea only home stays open,
        // and home never needs a ship or hull tier.
        if (isHere(e)) return new Verdict(false, true,
                Component.m_237115_("gui.velvarix.you_are_here"));
        if (ClientPvp.inCombat()) return new Verdict(false, false,
                Component.m_237110_("gui.velvarix.travel.in_fight", ClientPvp.combatSeconds()));
        if (atSea() && e.kind() != Kind.HOME) return new Verdict(false, false,
                Component.m_237115_("gui.velvarix.travel.home_first"));
        if (e.kind() != Kind.HOME && !state.ship().hasShip()) return new Verdict(false, false,
                Component.m_237115_("gui.velvarix.travel.no_ship"));
        if (e.kind() == Kind.LOCATION) {
            int hull = state.ship().tier(ShipUpgrade.HULL);
            if (hull < e.zone().requiredHull()) return new Verdict(false, false,
                    Component.m_237110_("gui.velvarix.requires_hull", e.zone().requiredHull()));
            if (e.premium() && !hasPass()) return new Verdict(false, false,
                    Component.m_237115_("gui.velvarix.fishpass.needs_pass"));
        }
        return new Verdict(true, false, null);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // One column per wheel event whatever its size; a positive delta moves left, and a zero
        // delta changes nothing.
        scrollTo(scroll - (int) Math.signum(delta));
        return true;
    }

    /** A click on the drag strip pages the grid by a screenful toward the
     *  side of the thumb it landed on. */
    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Must match drawStrip's geometry (gridBottom + 3); the hit band reaches 2 px above the
        // strip.
        int sy = gridBottom() + 3;
        if (my >= sy - 2 && my <= sy + STRIP_H && mx >= gridX() && mx < gridX() + gridW()
                && totalCols() > visibleCols()) {
            // Uses the snapped scroll, so the split point can differ from the drawn thumb
            // mid-glide; for example scroll 2 of 6 columns on a 500 px grid splits at gridX + 166.
            double thumb = gridX() + gridW() * ((double) scroll / totalCols());
            // Pages by a whole screen of columns; scrollTo clamps any overshoot past either end.
            scrollTo(scroll + (mx < thumb ? -visibleCols() : visibleCols()));
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    /** Arrow keys page the grid one column at a time. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        switch (keyCode) {
            case 262 -> { scrollTo(scroll + 1); return true; }   // right
            case 263 -> { scrollTo(scroll - 1); return true; }   // left
            default -> { return super.m_7933_(keyCode, scanCode, modifiers); }
        }
    }

    private void scrollTo(int next) {
        // Clamping first means a step past either end changes nothing and plays no sound.
        next = clampScroll(next);
        if (next == scroll) return;
        scroll = next;
        UiSound.play(UiSound.TAB, 0.6f);
    }

    /** Where the snapped scroll value rests, in pixels. */
    private float targetPx() { return scroll * (cardW() + GAP); }

    /** Trails the drawn offset toward the snapped scroll value, frame-rate
     *  independent, and slides every grid card and its button to where that
     *  offset puts it. */
    private void glide() {
        long now = Util.m_137550_();
        // The step is capped at 0.1 s so a long stall moves the grid at most that much in one
        // frame.
        float dt = lastFrame == 0 ? 0.016f : Math.min(0.1f, (now - lastFrame) / 1000f);
        lastFrame = now;
        float target = targetPx();
        // At 60 fps, dt = 0.016 gives k ≈ 1 - e^-0.224 ≈ 0.20, so each frame closes about a fifth
        // of the remaining gap.
        float k = 1f - (float) Math.exp(-dt * 14f);     // ~70 ms time constant
        scrollPx += (target - scrollPx) * k;
        // Snaps the last half pixel so the glide ends exactly on the target instead of creeping
        // forever.
        if (Math.abs(target - scrollPx) < 0.5f) scrollPx = target;

        int shift = Math.round(scrollPx);
        int w = cardW(), left = gridX(), right = gridX() + gridW();
        // Relies on cards and cardButtons sharing indices; grid entries start at index 2.
        for (int i = 2; i < cards.size(); i++) {       // 0,1 are the left rail
            int col = (i - 2) / rows;
            Card old = cards.get(i);
            int x = gridX() + col * (w + GAP) - shift;
            // Card is an immutable record, so a moved card is replaced, not edited.
            cards.set(i, new Card(old.entry(), x, old.y(), old.w(), old.h()));
            OceanButton btn = cardButtons.get(i);
            btn.m_252865_(x + 5);
            // The button's f_93624_ flag is set only when the whole card lies inside the grid (1
            // px slack), so a partly clipped card shows its art but no button.
            btn.f_93624_ = x >= left - 1 && x + old.w() <= right + 1;
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        m_280273_(g);

        FCScreenStyle.panel(g, panelX, panelY, panelW, panelH);
        Logo.crown(g, panelX + panelW / 2, panelY);
        PlayerProgress state = ClientProgress.get();
        drawHeader(g, state);

        // The difficulty legend sits beside the section title; it is
        // skipped when the panel cannot spare the space.
        Component title = Component.m_237115_("gui.velvarix.travel.section_zones");
        // Shows the legend only if the title plus 24 px still fits after reserving the legend's
        // width and an 8 px gap.
        boolean legend = gridW() - legendW() - 8 >= Layout.trackedWidth(f_96547_, title, 1) + 24;
        Surface.section(g, f_96547_, title, gridX(),
                bodyTop() + 2, legend ? gridW() - legendW() - 8 : gridW(), 0xFF6C7F91);
        if (legend) {
            int lx = gridX() + gridW();
            // Walks tiers 3 down to 1 from the grid's right edge, moving lx left by each badge's
            // width plus 4, so the legend reads 1 to 3 left to right.
            for (int t = 3; t >= 1; t--) {
                lx -= Difficulty.badge(g, f_96547_, lx - Difficulty.width(f_96547_, t),
                        bodyTop(), t) + 4;
            }
        }

        // One easing step per frame, then the grid cards are drawn clipped
        // to the grid so a partial column at the edge does not spill out.
        glide();

        Entry hovered = null;
        int clipL = gridX(), clipR = gridX() + gridW();
        // When cards overlap, the last one hit becomes hovered.
        for (int i = 0; i < cards.size(); i++) {
            Card card = cards.get(i);
            boolean left = i < 2;             // the rail is never clipped
            // Grid cards wholly outside the grid are skipped.
            if (!left && (card.x() + card.w() < clipL || card.x() > clipR)) continue;
            boolean hot = mx >= card.x() && mx < card.x() + card.w()
                    && my >= card.y() && my < card.y() + card.h()
                    && (left || (mx >= clipL && mx < clipR));
            if (hot) hovered = card.entry();
            // The clip is pushed only for grid cards and popped after each one; the pair must stay
            // balanced.
            if (!left) g.m_280588_(clipL, gridTop() - 2, clipR, gridBottom() + 1);
            drawCard(g, state, card, hot);
            if (!left) g.m_280618_();
        }
        drawStrip(g);
        drawFooter(g, state);

        // Widgets draw after the cards, so buttons sit on top of them.
        super.m_88315_(g, mx, my, partial);

        // Drawn last so the tooltip covers everything else.
        if (hovered != null && !overButton(mx, my)) {
            g.m_280666_(f_96547_, describe(hovered, state), mx, my);
        }
    }

    /** Width of the difficulty legend, badges and spacing included. */
    private int legendW() {
        int w = 0;
        // Same badge widths and 4 px spacing as the legend loop in m_88315_, so the reserved room
        // matches what is drawn.
        for (int t = 1; t <= 3; t++) w += Difficulty.width(f_96547_, t) + 4;
        return w;
    }

    /** The cards' tooltip stands down while the mouse is over a card button. */
    private boolean overButton(int mx, int my) {
        for (OceanButton btn : cardButtons) if (btn.m_5953_(mx, my)) return true;
        return false;
    }

    /** The drag strip: a well and a lit thumb, shown only when columns
     *  overflow the grid. */
    private void drawStrip(GuiGraphics g) {
        int total = totalCols(), vis = visibleCols();
        // Hidden when all columns fit, the same condition that turns off strip clicks.
        if (total <= vis) return;
        int sy = gridBottom() + 3, x = gridX(), w = gridW();
        g.m_280509_(x, sy + 2, x + w, sy + 4, 0xFF131C26);
        // Thumb width follows the visible share, at least 24 px; for example a 500 px strip with 3
        // of 6 columns visible gives 250 px.
        int thumbW = Math.max(24, w * vis / total);
        // Largest pixel offset; the floor of one column keeps the divisor above zero.
        float max = Math.max(1, total - vis) * (cardW() + GAP);
        // Uses the drawn offset, so the thumb glides together with the cards.
        int thumbX = x + Math.round((w - thumbW) * Mth.m_14036_(scrollPx / max, 0f, 1f));
        g.m_280509_(thumbX, sy + 1, thumbX + thumbW, sy + 5, 0xFF2E93AC);
        g.m_280509_(thumbX, sy + 1, thumbX + thumbW, sy + 2, 0xFF6FD0DD);
    }

    /** One destination card — imagery band on top, then name, verdict and the
     *  button (drawn by the widget) below. */
    private void drawCard(GuiGraphics g, PlayerProgress state, Card card, boolean hovered) {
        Entry e = card.entry();
        Verdict leg = verdict(e, state);
        boolean usable = leg.allowed() || leg.here();   // here = a live state, not a wrong one

        int tint = switch (e.kind()) {
            case HOME -> 0xFF74D69A;
            case SEA -> 0xFF6FD0DD;
            case LOCATION -> e.premium() ? 0xFF9C7BEE : Difficulty.colour(Difficulty.tier(e.zone()));
        };
        // Blocked cards get their tint blended 65% toward a dark slate.
        int edge = usable ? tint : Ink.mix(tint, 0xFF24303F, 0.65f);

        int x = card.x(), y = card.y(), w = card.w(), h = card.h();
        Surface.card(g, x, y, w, h, edge, hovered ? 1f : 0f, leg.here());
        if (e.premium()) {
            PassStyle.highlight(g, x, y, w, h, hasPass());
        }

        // Imagery band.
        int art = h - BUTTON_H - 10 - 26;
        int ax = x + 4, ay = y + 4, aw = w - 8;
        g.m_280509_(ax, ay, ax + aw, ay + art, 0xFF0B2433);
        g.m_280509_(ax, ay, ax + aw, ay + art / 2, 0x10FFFFFF);
        float dim = usable ? 0f : 0.7f;
        // Clips the island art to the band.
        g.m_280588_(ax, ay, ax + aw, ay + art);
        switch (e.kind()) {
            case HOME -> IsleArt.iso(g, IsleMeta.home(), ax + 2, ay + 2, aw - 4, art - 4, dim);
            case SEA -> {
                // Open water carries no island of its own — fan a few out.
                SeaSpot[] spots = SeaSpot.values();
                // Up to three islands, fewer if there are fewer spots.
                int shown = Math.min(3, spots.length);
                for (int i = 0; i < shown; i++) {
                    // Takes every third spot, wrapping around the list: indices 0, 3 and 6 modulo
                    // its length.
                    IsleMeta.Entry meta = IsleMeta.sea(spots[(i * 3) % spots.length]);
                    // With aw 150 and three islands, the offsets are 0, 37 and 75; each island is
                    // aw / 2 wide, so the last one ends at the band's right edge.
                    int sx = ax + i * (aw - aw / 2) / Math.max(1, shown - 1);
                    IsleArt.iso(g, meta, sx, ay + 4 + (i % 2) * (art / 5), aw / 2, art * 3 / 4, dim);
                }
            }
            case LOCATION -> IsleArt.iso(g, IsleMeta.zone(e.id()), ax + 2, ay + 2, aw - 4, art - 4, dim);
        }
        g.m_280618_();

        // Chips on the band.
        boolean pvp = e.kind() == Kind.SEA;
        Surface.chipRight(g, f_96547_, Component.m_237115_(
                pvp ? "gui.velvarix.travel.pvp" : "gui.velvarix.travel.safe"),
                ax + aw - 3, ay + 3, pvp ? 0xFFF0737F : 0xFF74D69A);
        if (e.kind() == Kind.LOCATION && state.hasUnlocked(e.id())) {
            Surface.chip(g, f_96547_, Component.m_237115_("gui.velvarix.charted"), ax + 3, ay + 3, 0xFF74D69A);
        }
        if (e.premium()) {
            PassStyle.chip(g, f_96547_, ax + 3, ay + art - 15);
        }

        // Words below the art.
        int ty = ay + art + 4;
        int nameCol = e.premium() ? 0xCFBBFF
                : usable ? 0xFFE9F1F6 : 0xFF6C7F91;
        Layout.drawLeft(g, f_96547_, e.name(), x + 6, ty, w - 12, nameCol);
        int line2 = ty + 12;
        // The reason line is drawn only for blocked cards; the current location's own reason
        // appears nowhere on the card.
        if (leg.reason() != null && !leg.here()) {
            Layout.drawLeft(g, f_96547_, leg.reason(), x + 6, line2, w - 12, 0xFFF0737F);
        } else if (e.kind() == Kind.HOME) {
            Layout.drawLeft(g, f_96547_, Component.m_237115_("gui.velvarix.home_island.short"),
                    x + 6, line2, w - 12, 0xFF9DB0C0);
        } else if (e.kind() == Kind.SEA) {
            Layout.drawLeft(g, f_96547_, Component.m_237115_("gui.velvarix.open_sea.short"),
                    x + 6, line2, w - 12, 0xFF9DB0C0);
        } else {
            FishingLocation zone = e.zone();
            // Difficulty badge on the left, caught species count on the right.
            int bw = Difficulty.badge(g, f_96547_, x + 6, line2 - 2, Difficulty.tier(zone));
            List<FishSpecies> all = VelvaRixData.speciesOf(zone);
            int got = 0;
            for (FishSpecies fish : all) {
                if (state.hasCaught(fish.id())) got++;
            }
            Component logged = Component.m_237110_(
                    "gui.velvarix.travel.species_short", got, all.size());
            Layout.drawRight(g, f_96547_, logged, x + w - 6, line2,
                    w - 12 - bw - 6, got >= all.size() && !all.isEmpty() ? 0xFF74D69A : 0xFF9DB0C0);
        }
    }

    // ─── tooltip ──────────────────────────────────────────────────────────

    private List<Component> describe(Entry e, PlayerProgress state) {
        List<Component> lines = new ArrayList<>();
        lines.add(e.name().m_6881_().m_130940_(ChatFormatting.WHITE));
        switch (e.kind()) {
            case HOME -> {
                lines.add(Component.m_237115_("gui.velvarix.home_island.desc").m_130940_(ChatFormatting.GRAY));
                lines.add(Component.m_237115_("gui.velvarix.travel.safe_desc").m_130940_(ChatFormatting.GREEN));
            }
            case SEA -> {
                lines.add(Component.m_237115_("gui.velvarix.open_sea.desc").m_130940_(ChatFormatting.GRAY));
                lines.add(Component.m_237115_("gui.velvarix.travel.sea_rule").m_130940_(ChatFormatting.GRAY));
                lines.add(Component.m_237115_("gui.velvarix.open_sea.pvp").m_130940_(ChatFormatting.RED));
            }
            case LOCATION -> {
                FishingLocation zone = e.zone();
                // The description line is omitted for zones with an empty key.
                if (!zone.descKey().isEmpty()) {
                    lines.add(Component.m_237115_(zone.descKey()).m_130940_(ChatFormatting.GRAY));
                }
                // The difficulty label, in its tier's colour.
                lines.add(Difficulty.label(Difficulty.tier(zone))
                        .m_6881_().m_130938_(s -> s.m_178520_(
                                Difficulty.colour(Difficulty.tier(zone)))));
                int hull = state.ship().tier(ShipUpgrade.HULL);
                // Green when the current hull meets the zone's requirement, red otherwise.
                lines.add(Component.m_237110_("gui.velvarix.requires_hull", zone.requiredHull())
                        .m_130940_(hull >= zone.requiredHull() ? ChatFormatting.GREEN : ChatFormatting.RED));
                // The gear tier suited to this zone.
                lines.add(Component.m_237110_("gui.velvarix.gear_for",
                        Component.m_237115_("gear.velvarix.tier." + Threat.gear(zone)))
                        .m_130940_(ChatFormatting.YELLOW));
                if (zone.premium()) {
                    lines.add(Component.m_237115_(hasPass()
                            ? "gui.velvarix.fishpass.open_to_you"
                            : "gui.velvarix.fishpass.needs_pass").m_130940_(ChatFormatting.LIGHT_PURPLE));
                }
                // Shown as a whole percent; for example 0.125 rounds to 13.
                lines.add(Component.m_237110_("gui.velvarix.treasure_chance",
                        Math.round(zone.treasureChance() * 100)).m_130940_(ChatFormatting.DARK_GRAY));
                // The first-landing reward hint appears only for zones not yet charted and not
                // premium.
                if (!state.hasUnlocked(zone.id()) && !zone.premium()) {
                    lines.add(Component.m_237110_("captain.velvarix.first_landing_hint",
                            Units.grouped(CaptainPath.firstLandingCoins(zone)),
                            CaptainPath.firstLandingSalvage(zone))
                            .m_130940_(ChatFormatting.GOLD));
                }
                lines.add(Component.m_237115_("gui.velvarix.travel.zone_private")
                        .m_130940_(ChatFormatting.GREEN));
            }
        }
        return lines;
    }

    // ─── header and footer ────────────────────────────────────────────────

    private void drawHeader(GuiGraphics g, PlayerProgress state) {
        int x = panelX + PAD, w = panelW - PAD * 2;

        Component hull = Component.m_237110_("gui.velvarix.hull_tier",
                state.ship().tier(ShipUpgrade.HULL), ShipUpgrade.HULL.maxTier());
        // The chip's returned width, with the path button width, bounds how wide the title may
        // run.
        int hullW = Surface.chipRight(g, f_96547_, hull, x + w, panelY + 9, 0xFF6FD0DD);
        int pathW = f_96547_.m_92852_(Component.m_237115_("captain.velvarix.open")) + 16;
        Layout.drawLeft(g, f_96547_, this.f_96539_, x, panelY + 11, w - hullW - pathW - 14, 0xFFE9F1F6);

        // Where the player is now, followed by a PvP or safe chip.
        Minecraft mc = Minecraft.m_91087_();
        boolean pvp = ClientPvp.pvpHere();
        Component where;
        // Checked in order: no level, open sea, home island, spawn harbour, then the tracked
        // location.
        if (mc.f_91073_ == null) where = Component.m_237119_();
        else if (OpenSea.isSea(mc.f_91073_)) where = Component.m_237115_("gui.velvarix.open_sea");
        else if (mc.f_91073_.m_46472_().equals(LocationManager.ISLANDS)) where = Component.m_237115_("gui.velvarix.home_island");
        else if (SpawnZone.isSpawn(mc.f_91073_)) where = Component.m_237115_("gui.velvarix.harbour_name");
        else {
            // A missing id or an id with no matching location both fall back to the generic
            // at-zone text.
            ResourceLocation id = state.currentLocation();
            where = id == null ? Component.m_237115_("gui.velvarix.travel.at_zone")
                    : VelvaRixData.location(id).map(l -> Component.m_237115_(l.nameKey()))
                            .orElse(Component.m_237115_("gui.velvarix.travel.at_zone"));
        }
        Component line = Component.m_237110_("gui.velvarix.travel.you_are", where);
        // The returned text width places the PvP or safe chip 6 px after the sentence.
        int used = Layout.drawLeft(g, f_96547_, line, x, panelY + 26, w - 90, 0xFF9DB0C0);
        Surface.chip(g, f_96547_, Component.m_237115_(pvp
                ? "gui.velvarix.travel.pvp" : "gui.velvarix.travel.safe"),
                x + used + 6, panelY + 24, pvp ? 0xFFF0737F : 0xFF74D69A);
        Surface.rule(g, x, panelY + HEADER_H - 5, w);
    }

    private void drawFooter(GuiGraphics g, PlayerProgress state) {
        int x = panelX + PAD, w = panelW - PAD * 2;
        int y = panelY + panelH - FOOTER_H;
        Surface.rule(g, x, y + 2, w);

        // Indents the footer text by 104 px to clear the 96 px helm button when it is shown.
        int left = showHelm() ? x + 104 : x;
        // The rules line leaves room for the helm button and the cooldown.
        Component rules = Component.m_237115_(ClientPvp.pvpHere()
                ? "gui.velvarix.travel.rules_pvp" : "gui.velvarix.travel.rules_safe");
        int reserved = 0;
        if (state.travelCooldown() > 0) {
            Component cd = Component.m_237110_("gui.velvarix.cooldown",
                    state.travelCooldown() / 20 + 1);
            // The drawn width plus 8 is kept off the right end of both footer lines.
            reserved = Layout.drawRight(g, f_96547_, cd, x + w, y + 13, w / 3, 0xFFF0737F) + 8;
        }
        Layout.drawLeft(g, f_96547_, rules, left, y + 8, x + w - left - reserved, 0xFF6C7F91);
        // The second line differs only by whether the player is on the home island.
        if (showHelm()) {
            Layout.drawLeft(g, f_96547_, Component.m_237115_(
                    Minecraft.m_91087_().f_91073_ != null
                            && Minecraft.m_91087_().f_91073_.m_46472_().equals(LocationManager.ISLANDS)
                            ? "gui.velvarix.travel.helm_home" : "gui.velvarix.travel.helm_here"),
                    left, y + 19, x + w - left - reserved, 0xFF6C7F91);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
