/*
 * Client-side screen for the fish pass: a sea chart across the top and three columns below for the
 * pass itself, the hold, and one selected fishing zone, all read from the S2CFishPass state in
 * ClientFishPass. m_7856_ works out the body geometry once and then calls rebuild(), which
 * recreates every button from the current state; rebuild() also runs after a zone is picked by
 * click or arrow key, and every 20 ticks so enabled states and countdowns stay current. Each frame
 * m_88315_ redraws the chart and columns from the same state and the same stored geometry. The
 * picked zone id is resolved through chosen(). A static hold haul set by reveal() drives a timed
 * overlay that is drawn over everything else and cleared by a click or once HAUL_MILLIS has
 * passed.
 */
package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.ClientFishPass;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.Prices;
import com.velvarix.client.Tutorial;
import com.velvarix.client.widget.Difficulty;
import com.velvarix.client.widget.Icons;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.IsleArt;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.Surface;
import com.velvarix.data.VelvaRixData;
import com.velvarix.location.FishingLocation;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2STravel;
import com.velvarix.net.s2c.S2CFishPass;
import com.velvarix.net.s2c.S2CHoldHaul;
import com.velvarix.premium.FishPass;
import com.velvarix.sea.IsleMeta;
import com.velvarix.ship.ShipUpgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class FishPassScreen extends Screen implements VelvaRixScreen {
    /** Inset from the screen edges. */
    private static final int MARGIN = 14;

    /** Height of the top bar. */
    private static final int TOP_BAR = 34;

    /** Height of the action buttons. */
    private static final int BUTTON_H = 20;

    /** Share of the body the chart claims when there's room to breathe. */
    private static final float CHART_SHARE = 0.42f;

    /** Preferred minimum chart height when the columns leave room for it. */
    private static final int CHART_MIN_H = 88;

    /** Height kept for the columns before the chart takes its share. */
    private static final int COL_MIN_H = 132;

    /**
     * Gap between the three columns, and between items in the top bar.
     */
    private static final int GUTTER = 8;

    /** Body geometry, computed once per layout instead of per frame. */
    private int bodyTop;
    private int bodyBottom;
    private int chartX;
    private int chartY;
    private int chartW;
    private int chartH;
    /**
     * Top edge and height of the three columns; passColumn, holdColumn, zoneColumn and the button
     * placement helpers all measure from these.
     */
    private int colTop;
    private int colH;
    private int colW;
    /**
     * Left edges of the pass, hold and zone columns; the zone column alone has its own width,
     * zoneW, so it can absorb the rounding remainder.
     */
    private int passX;
    private int holdX;
    private int zoneX;
    private int zoneW;

    /** Zone the player picked; null falls back to the default in chosen(). */
    private ResourceLocation picked;

    /**
     * Set by buildZone and read by zoneColumn, which shrinks the zone card to make room for two
     * lines of it above the sail button.
     */
    private Component sailHint;
    /**
     * Non-null only when the buy button is disabled because the balance is short; passColumn draws
     * it under the perks.
     */
    private Component buyHint;
    /**
     * Kept so passColumn can attach a tooltip built from the kit caption it has just worked out.
     */
    private OceanButton kitButton;

    /**
     * Hold haul being revealed and the time it arrived. Static so the packet
     * handler can start the reveal through reveal().
     */
    private static S2CHoldHaul haul;
    /**
     * Wall-clock millis when reveal() stored the haul; haulScene measures the overlay's progress
     * from it.
     */
    private static long haulAt;
    /**
     * Overlay length in milliseconds; haulScene clears the haul once this much time has passed.
     */
    private static final long HAUL_MILLIS = 5200;

    public FishPassScreen() {
        super(Component.m_237115_("gui.velvarix.fishpass"));
    }

    @Override
    protected void m_7856_() {
        // Runs every time this method runs, not only on the first opening.
        Tutorial.markFishPassOpened();

        // Everything the body needs to know, decided once.
        bodyTop = TOP_BAR + 8;
        // bodyBottom is the last row the columns may use; sailButtonY keeps the sail button from
        // going below it.
        bodyBottom = f_96544_ - MARGIN;
        chartX = MARGIN;
        chartW = f_96543_ - MARGIN * 2;
        chartY = bodyTop + 12;

        // Columns get first claim on the height they need; the chart takes its
        // wish only out of what's left over.
        int body = bodyBottom - chartY - 12;
        // Example with f_96544_ = 300: bodyTop 42, bodyBottom 286, chartY 54, body 220, wanted
        // round(244 * 0.42) = 102; min(102, 220 - 132) gives 88, so the chart is 88 high and the
        // columns keep 132.
        int wanted = Math.round((bodyBottom - bodyTop) * CHART_SHARE);
        // The min makes the chart yield first: it never takes more than body - COL_MIN_H, and the
        // clamp to 0..body turns a negative leftover into no chart.
        chartH = Mth.m_14045_(Math.min(wanted, body - COL_MIN_H), 0, Math.max(0, body));
        // Raises a positive height toward CHART_MIN_H, but only as far as body - COL_MIN_H allows,
        // so the columns still keep their minimum.
        if (chartH > 0) chartH = Math.max(Math.min(CHART_MIN_H, body - COL_MIN_H), chartH);
        // Too short to be useful: drop the chart and give the columns the room.
        if (chartH < 40) chartH = 0;

        // With no chart, the columns start where the chart would have begun, so they take its
        // space.
        colTop = chartH == 0 ? chartY : chartY + chartH + 12;
        // colH never falls below 60, even if that reaches past bodyBottom on a very short screen.
        colH = Math.max(60, bodyBottom - colTop);
        int span = f_96543_ - MARGIN * 2;
        // Example with f_96543_ = 400: span 372, colW (372 - 16) / 3 = 118, holdX 140, zoneX 266,
        // and zoneW 120 picks up the remainder, so the zone column ends exactly at 386, the right
        // margin.
        colW = (span - GUTTER * 2) / 3;
        passX = MARGIN;
        holdX = passX + colW + GUTTER;
        zoneX = holdX + colW + GUTTER;
        zoneW = span - colW * 2 - GUTTER * 2;

        rebuild();
    }

    /**
     * Can return null before any state has arrived; rebuild and m_88315_ both check for that.
     */
    private S2CFishPass state() {
        return ClientFishPass.get();
    }

    /**
     * Every button depends on the current state and selection, so this recreates them all; it is
     * called from m_7856_, from clicks and arrow keys, and from m_86600_ once every 20 ticks.
     */
    private void rebuild() {
        m_169413_();

        // The Done button is 52 wide at the right margin; topBar reserves the same 52 plus GUTTER
        // so the wallet chip ends left of it.
        m_142416_(new OceanButton(f_96543_ - MARGIN - 52, 8, 52, 18,
                Component.m_237115_("gui.done"), b -> m_7379_()).subtle());

        S2CFishPass ps = state();
        // With no state only the Done button exists; m_88315_ draws the loading message in place
        // of the body.
        if (ps == null) return;

        buildPass(ps);
        buildHold(ps);
        buildZone(ps);
    }

    // ── overview column ────────────────────────────────────────────────────

    private void buildPass(S2CFishPass ps) {
        // A disabled pass gets neither a buy nor a kit button, and passColumn shows only the
        // closed message.
        if (!ps.enabled()) {
            buyHint = null;
            return;
        }
        // Bottom-aligned in the pass column, 8 px in from the card's lower edge; the click opens
        // FishPassBuyScreen with this screen passed to it.
        OceanButton buy = m_142416_(new OceanButton(passX + 8, colTop + colH - BUTTON_H - 8,
                colW - 16, BUTTON_H,
                Component.m_237115_(ps.active() ? "gui.velvarix.fishpass.renew"
                        : "gui.velvarix.fishpass.buy"),
                b -> f_96541_.m_91152_(new FishPassBuyScreen(this))).noIcon().tinted(-6521874));
        // Enabled when the balance covers the cheaper of the two prices after Prices.of, e.g.
        // price 500 and litePrice 200 test against Prices.of(200), so a player who can afford only
        // the cheaper option can still open the buy screen.
        buy.f_93623_ = ps.balance() >= Prices.of(Math.min(ps.price(), ps.litePrice()));
        buyHint = buy.f_93623_ ? null : Component.m_237115_("gui.velvarix.fishpass.earn");

        // Created fresh on each rebuild, so the tooltip check in passColumn finds it unset and
        // builds it again.
        kitButton = m_142416_(new OceanButton(passX + 8, kitButtonY(),
                colW - 16, BUTTON_H, Component.m_237115_("gui.velvarix.fishpass.kit_take"),
                b -> ClientFishPass.kit())
                .noIcon().tinted(-9120102));
        // A kitReadyAt of 0 means the kit can be taken now; any other value is a countdown target
        // shown by passColumn.
        kitButton.f_93623_ = ps.active() && ps.kitReadyAt() == 0L;
    }

    /**
     * The offset 2 * BUTTON_H + 12 puts the kit button's bottom edge 4 px above the buy button,
     * whose top is at colTop + colH - 28.
     */
    private int kitButtonY() {
        // Kit button sits just above the buy button.
        return colTop + colH - BUTTON_H * 2 - 8 - 4;
    }

    private void askForPass(S2CFishPass ps) {
        ConfirmScreen.purchase(this,
                Component.m_237115_(ps.active() ? "gui.velvarix.fishpass.renew"
                        : "gui.velvarix.fishpass.buy"),
                List.of(Component.m_237110_("gui.velvarix.fishpass.days", Units.count(ps.days(), "day"))),
                ItemStack.f_41583_, 0L, Prices.of(ps.price()), ClientFishPass::buy);
    }

    // ── hold column ────────────────────────────────────────────────────────

    private int holdButtonY() {
        // Just below the two-line status, so the odds table gets the rest of the column.
        return Math.min(colTop + 8 + 1 + 16 + f_96547_.f_92714_ * 2 + 8,
                colTop + colH - BUTTON_H - 24);
    }

    /**
     * Uses the same rule as the hold status in holdColumn: an active pass and holdReadyAt 0 both
     * have to hold before the button is enabled.
     */
    private void buildHold(S2CFishPass ps) {
        OceanButton hold = m_142416_(new OceanButton(holdX + 8, holdButtonY(),
                colW - 16, BUTTON_H, Component.m_237115_("gui.velvarix.fishpass.hold_open"),
                b -> ClientFishPass.hold())
                .noIcon().tinted(-6521874));
        hold.f_93623_ = ps.active() && ps.holdReadyAt() == 0L;
    }

    // ── zone column ────────────────────────────────────────────────────────

    private void buildZone(S2CFishPass ps) {
        // The zone whose card is shown; with no locations at all, no sail button is built and the
        // hint is cleared.
        FishingLocation target = chosen();
        if (target == null) {
            sailHint = null;
            return;
        }
        PlayerProgress progress = ClientProgress.get();
        boolean pass = ps.active();
        // The ship's hull tier has to be at least the zone's required hull.
        boolean hull = progress.ship().tier(ShipUpgrade.HULL) >= target.requiredHull();
        boolean here = ClientProgress.isHere(target.id());
        // Sailing needs enough hull, a zone other than the current one, and the pass when the zone
        // is premium.
        boolean allowed = hull && !here && (!target.premium() || pass);

        // Label precedence: being here wins, then a missing pass, then a missing hull, so only one
        // reason is shown even when several apply.
        Component label;
        if (here) {
            label = Component.m_237115_("gui.velvarix.here");
        } else if (target.premium() && !pass) {
            label = Component.m_237115_("gui.velvarix.fishpass.needs_pass");
        } else if (!hull) {
            label = Component.m_237110_("gui.velvarix.requires_hull", target.requiredHull());
        } else {
            label = Component.m_237110_("gui.velvarix.fishpass.sail_to",
                    Component.m_237115_(target.nameKey()));
        }

        OceanButton sail = m_142416_(new OceanButton(zoneX, sailButtonY(),
                zoneW, BUTTON_H, label, b -> {
            // Sends the travel request and then calls m_7379_, the same call the Done button
            // makes.
            FCNetwork.toServer(new C2STravel(target.id()));
            m_7379_();
        }).noIcon().tinted(target.premium() ? -6521874 : -9449251));
        // Even when the button is disabled it still shows the label that explains why.
        sail.f_93623_ = allowed;

        sailHint = null;
        // No hint while the player is already here, since the label already says so; when both
        // pass and hull are missing, the pass hint wins.
        if (!allowed && !here) {
            sailHint = target.premium() && !pass
                    ? Component.m_237115_("gui.velvarix.fishpass.sail_hint_pass")
                    : Component.m_237110_("gui.velvarix.fishpass.sail_hint_hull", target.requiredHull());
        }
    }

    /**
     * Takes the higher of the two positions on screen, so the button stays above bodyBottom even
     * when colH was forced up to 60.
     */
    private int sailButtonY() {
        return Math.min(bodyBottom - BUTTON_H, colTop + colH - BUTTON_H);
    }

    /**
     * A picked id that no longer resolves falls back to the default, so a stale selection never
     * yields null while any location exists.
     */
    private FishingLocation chosen() {
        if (picked != null) {
            Optional<FishingLocation> zone = VelvaRixData.location(picked);
            if (zone.isPresent()) return zone.get();
        }
        // Default to the first premium isle, otherwise the first location.
        for (FishingLocation zone : VelvaRixData.sortedLocations()) {
            // Example: for a sorted list [A, B premium, C premium] the default is B; with no
            // premium zone it is A, and with no locations it is null.
            if (zone.premium()) return zone;
        }
        List<FishingLocation> all = VelvaRixData.sortedLocations();
        return all.isEmpty() ? null : all.get(0);
    }

    // ── the scripted roll ──────────────────────────────────────────────────

    public static void reveal(S2CHoldHaul packet) {
        // The static fields let a haul that arrives while no screen instance is at hand still play
        // once the screen renders.
        haul = packet;
        haulAt = System.currentTimeMillis();
        Minecraft mc = Minecraft.m_91087_();
        // The sound plays only when f_91074_ is non-null; the haul is stored either way.
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5496_(SoundEvents.f_12275_, 0.7f, 1.3f);
        }
    }

    /** Full-screen overlay revealing the latest hold haul. */
    private void haulScene(GuiGraphics g) {
        // Nothing is drawn without a haul; once it expires, the next frame clears it here.
        if (haul == null) return;
        // t runs from 0 to 1 over HAUL_MILLIS; e.g. 2600 ms after reveal, t is 0.5.
        float t = (System.currentTimeMillis() - haulAt) / (float) HAUL_MILLIS;
        if (t >= 1f) {
            haul = null;
            return;
        }
        // Fade in over the first 12% of the scene, out over the last 15%.
        float in = Mth.m_14036_(t / 0.12f, 0f, 1f);
        // Example: at t = 0.06 the fade-in is 0.5; at t = 0.9 the fade-out is 0.1 / 0.15 = 0.67,
        // and alpha takes the smaller of the two.
        float out = Mth.m_14036_((1f - t) / 0.15f, 0f, 1f);
        float alpha = Math.min(in, out);

        int veil = Ink.alpha(-16513270, 0.72f * alpha);
        // Pushed here and popped at the end of the method; the 500 offset on the third axis lifts
        // the whole overlay, drawn after super.m_88315_, above the widgets.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 500);
        g.m_280509_(0, 0, f_96543_, f_96544_, veil);

        int cx = f_96543_ / 2;
        int cy = f_96544_ / 2 - 10;

        // Slow sunburst of fading rays behind the catch.
        long now = System.currentTimeMillis();
        // Twelve rays spread evenly and turning slowly with time; each is drawn as the
        // axis-aligned box from the centre to its endpoint, with a length that pulses between 36
        // and 56.
        for (int i = 0; i < 12; i++) {
            double angle = (i / 12.0) * Math.PI * 2.0 + now / 2600.0;
            float len = 46 + 10 * (float) Math.sin(now / 240.0 + i);
            int ex = cx + (int) Math.round(Math.cos(angle) * len);
            int ey = cy + (int) Math.round(Math.sin(angle) * len);
            int ray = Ink.alpha(-3163137, 0.18f * alpha);
            g.m_280509_(Math.min(cx, ex), Math.min(cy, ey), Math.max(cx, ex) + 1, Math.max(cy, ey) + 1, ray);
        }

        // The catch rises and grows over the first 35% of the scene.
        float rise = 1f - (float) Math.pow(1f - Mth.m_14036_(t / 0.35f, 0f, 1f), 3f);
        float scale = 2.2f + 1.3f * rise;
        int lift = Math.round((1f - rise) * 26);
        if (!haul.shown.m_41619_()) {
            // Inner push so that scaling the item leaves the outer transform untouched; the -8
            // offset centres a 16 px item on the translated origin.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(cx, cy + lift, 0);
            g.m_280168_().m_85841_(scale, scale, 1f);
            g.m_280480_(haul.shown, -8, -8);
            g.m_280168_().m_85849_();
        } else {
            // No item to show: display the pearl payout instead.
            Layout.display(g, f_96547_, Component.m_237113_("+" + haul.pearls), cx - 20, cy - 8 + lift, 2f,
                    Ink.solid(-3163137), -16513270);
        }

        // Fade alpha moves into the top byte and is ORed with each RGB below, e.g. alpha 0.5 gives
        // 128 << 24.
        int textAlpha = (Math.round(alpha * 255) << 24);
        // rise passes 0.6 at about t = 0.092, roughly 480 ms in, so the text appears once the
        // catch has mostly risen.
        if (rise > 0.6f) {
            Layout.drawCentered(g, f_96547_, Component.m_237115_("gui.velvarix.fishpass.haul_title"),
                    cx, cy + 34, f_96543_ - 40, textAlpha | 0x9db0c0);
            Layout.drawCentered(g, f_96547_, haul.name, cx, cy + 46, f_96543_ - 40, textAlpha | 0xffffff);
            // The pearl line appears only for a positive payout.
            if (haul.pearls > 0L) {
                Layout.drawCentered(g, f_96547_, Component.m_237110_("gui.velvarix.pearls", haul.pearls), cx, cy + 58, f_96543_ - 40,
                        textAlpha | 0xcfbbff);
            }
            Layout.drawCentered(g, f_96547_, Component.m_237115_("gui.velvarix.fishpass.haul_hint"),
                    cx, cy + 74, f_96543_ - 40, textAlpha | 0x6c7f91);
        }
        // Pops the push made at the start, after the scaled item's own push and pop.
        g.m_280168_().m_85849_();
    }

    // ── body ───────────────────────────────────────────────────────────────

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draw order: backdrop, top bar, chart and columns, widgets via super, then the haul
        // overlay, so the overlay covers the buttons.
        Surface.scrim(g, f_96543_, f_96544_, -6521874);
        topBar(g);

        S2CFishPass ps = state();
        // With no state yet, only the top bar, the loading message and the Done button are drawn.
        if (ps == null) {
            Surface.empty(g, f_96547_, Component.m_237115_("gui.velvarix.fishpass.loading"),
                    0, TOP_BAR, f_96543_, f_96544_ - TOP_BAR);
            super.m_88315_(g, mouseX, mouseY, partialTick);
            return;
        }

        chart(g, ps, mouseX, mouseY);
        passColumn(g, ps);
        holdColumn(g, ps);
        zoneColumn(g, ps);

        super.m_88315_(g, mouseX, mouseY, partialTick);
        haulScene(g);
    }

    private void topBar(GuiGraphics g) {
        g.m_280509_(0, 0, f_96543_, TOP_BAR, Ink.alpha(-16117737, 0.94f));
        g.m_280509_(0, TOP_BAR - 1, f_96543_, TOP_BAR, Ink.alpha(-6521874, 0.45f));

        int wordmarkW = wordmark(g, MARGIN, 7);

        // Wallet and holder count, right-aligned left of the Done button.
        S2CFishPass ps = state();
        // Example with f_96543_ = 400: right is 400 - 14 - 52 - 8 = 326, and the wallet chip ends
        // there.
        int right = f_96543_ - MARGIN - 52 - GUTTER;
        int rightUsed = 0;
        if (ps != null) {
            // The chip is 10 px wider than the wallet text, giving 5 px of padding on each side.
            int chipW = Icons.walletWidth(f_96547_, ps.balance(), true) + 10;
            Surface.plate(g, right - chipW, 8, chipW, 18, -16117737);
            Surface.keyline(g, right - chipW, 8, chipW, 18, -14405569);
            Icons.wallet(g, f_96547_, ps.balance(), true, right - chipW + 5, 13, 15043839);
            // rightUsed grows leftward: the wallet chip plus a gutter, then the holders chip plus
            // another gutter when there are any holders.
            rightUsed = chipW + GUTTER;
            if (ps.holders() > 0) {
                rightUsed += Surface.chipRight(g, f_96547_,
                        Component.m_237110_("gui.velvarix.fishpass.holders", ps.holders()),
                        right - rightUsed, 11, -6521874) + GUTTER;
            }
        }

        // Strap line fills the gap after the wordmark; it falls back to the
        // short form, or is skipped, when it would run into the right-hand items.
        int room = right - rightUsed - (MARGIN + wordmarkW + 12) - GUTTER;
        Component strap = Component.m_237115_("gui.velvarix.fishpass.strap");
        // Two-step fallback: try the full strap, then the short one, and draw nothing if even the
        // short one does not fit.
        if (f_96547_.m_92852_(strap) > room) {
            strap = Component.m_237115_("gui.velvarix.fishpass.strap_short");
        }
        if (f_96547_.m_92852_(strap) <= room) {
            g.m_280614_(f_96547_, strap, MARGIN + wordmarkW + 12, 17, 10334400, false);
        }
    }

    /**
     * Renders the word, returns its width so the strap can sit after it.
     */
    private int wordmark(GuiGraphics g, int x, int y) {
        // The larger scale is used only when f_96543_ is at least 520.
        float scale = (f_96543_ >= 520) ? 2.2f : 1.8f;
        Component fish = Component.m_237113_("FISH");
        Component pass = Component.m_237113_("PASS");
        int fishW = Layout.displayWidth(f_96547_, fish, scale);
        int passW = Layout.displayWidth(f_96547_, pass, scale);
        Layout.display(g, f_96547_, fish, x, y, scale, -1445386, -16513270);
        Layout.display(g, f_96547_, pass, x + fishW, y, scale, -3163137, -13886370);
        // The rule sits on the last row of the scaled text, split at the word boundary so each
        // word gets its own underline colour.
        int rule = y + Math.round(f_96547_.f_92714_ * scale) - 1;
        g.m_280509_(x, rule, x + fishW, rule + 1, Ink.alpha(-1445386, 0.35f));
        g.m_280509_(x + fishW, rule, x + fishW + passW, rule + 1, Ink.alpha(-6521874, 0.8f));
        // topBar uses this width to start the strap 12 px after the wordmark.
        return fishW + passW;
    }

    // ── chart ──────────────────────────────────────────────────────────────

    private SeaChart.Projection projection() {
        // Inset 1 px on every side so the water and markers sit inside the keyline drawn at the
        // end of chart.
        return SeaChart.project(chartX + 1, chartY + 1, chartW - 2, chartH - 2);
    }

    private void chart(GuiGraphics g, S2CFishPass ps, int mouseX, int mouseY) {
        // chartH is 0 when layout dropped the chart, and markerAt returns null in that case too.
        if (chartH <= 0) return;
        SeaChart.Projection p = projection();

        // Header: hint on the left, legend on the right.
        int legendW = Layout.widthOf(f_96547_,
                Component.m_237115_("gui.velvarix.fishpass.chart_legend"), chartW / 2);
        Layout.drawRight(g, f_96547_, Component.m_237115_("gui.velvarix.fishpass.chart_legend"),
                chartX + chartW, bodyTop, legendW, 7110545);
        Component hint = Component.m_237115_("gui.velvarix.fishpass.chart_hint");
        int hintW = Layout.trackedWidth(f_96547_, hint, 1);
        Layout.tracked(g, f_96547_, hint, chartX, bodyTop, chartW - legendW - 24,
                7327965, 1);
        // Rule joining the hint and the legend when there is room for it.
        int ruleFrom = chartX + hintW + 8;
        int ruleTo = chartX + chartW - legendW - 12;
        if (ruleTo > ruleFrom) {
            Surface.rule(g, ruleFrom, bodyTop + 3, ruleTo - ruleFrom);
        }

        // Layer order matters: water, then grid, then vignette, then the lane, then the markers,
        // then the callout, then the scale bar and frame.
        SeaChart.drawWater(g, p);
        // Grid goes under the lane and the markers.
        SeaChart.drawGrid(g, p);
        Surface.vignette(g, p.x(), p.y(), p.w(), p.h(), 0.5f);

        java.util.List<FishingLocation> chain = VelvaRixData.sortedLocations();
        SeaChart.drawLane(g, p, chain);

        PlayerProgress progress = ClientProgress.get();
        int hullTier = progress.ship().tier(ShipUpgrade.HULL);
        boolean pass = ps.active();

        // Hovering a marker moves the highlight and the callout without changing picked; only a
        // click changes the selection.
        FishingLocation hovered = markerAt(mouseX, mouseY);
        FishingLocation shown = hovered != null ? hovered : chosen();
        for (FishingLocation zone : chain) {
            // Only the hull is checked here; marker folds in the pass for premium zones.
            boolean open = hullTier >= zone.requiredHull();
            marker(g, p, zone, open, pass, ClientProgress.isHere(zone.id()), zone == shown);
        }
        if (shown != null) callout(g, p, shown);

        SeaChart.drawScaleBar(g, f_96547_, p, p.x() + 12, p.y() + p.h() - 12);
        Surface.keyline(g, chartX, chartY, chartW, chartH, -14405569);
        g.m_280509_(chartX + 2, chartY + 1, chartX + chartW - 2, chartY + 2, 0x40000000);
    }

    /** Name plate for the highlighted zone, drawn after the markers. */
    private void callout(GuiGraphics g, SeaChart.Projection p, FishingLocation zone) {
        int tint = zone.premium() ? -6521874 : Ink.solid(zone.tint());
        Component name = Component.m_237115_(zone.nameKey());
        // The text is measured up to 150 px plus 12 px of padding, and the plate never grows wider
        // than the chart less 8 px.
        int w = Math.min(Layout.widthOf(f_96547_, name, 150) + 12, p.w() - 8);
        // Centred below the isle's footprint when it has one, else below the anchor.
        SeaChart.Island island = SeaChart.island(p, zone);
        // An isle's plate is centred under its footprint and placed 12 px below it; a zone with no
        // isle is placed 20 px below its projected anchor.
        int centreX = island != null ? (island.minX() + island.maxX()) / 2
                : p.px(zone.anchor().m_123341_());
        int top = island != null ? island.maxY() + 12 : p.py(zone.anchor().m_123343_()) + 20;
        int x = Mth.m_14045_(centreX - w / 2, p.x() + 3, p.x() + p.w() - w - 3);
        // The lower bound is 18 px above the chart bottom, so the 14 px plate keeps a 4 px margin
        // inside.
        int y = Mth.m_14045_(top, p.y() + 3, p.y() + p.h() - 18);
        if (zone.premium()) {
            // Premium plates widen to fit the pass mark.
            w = Math.min(w + PassStyle.markWidth(f_96547_) + 4, p.w() - 8);
        }
        // The mark can push the plate past the chart edge; re-clamp with the
        // final width instead of trusting the pre-mark clamp.
        x = Mth.m_14045_(centreX - w / 2, p.x() + 3, p.x() + p.w() - w - 3);
        // Plate, aura and mark are drawn before the name so the text sits on top.
        Surface.plate(g, x, y, w, 14, Ink.alpha(-16513270, 0.88f));
        if (zone.premium()) {
            PassStyle.aura(g, x, y, w, 14, 0.7f);
            // The mark's returned width pushes the name right so the two do not overlap.
            int mw = PassStyle.mark(g, f_96547_, x + 5, y + 3, false);
            Layout.drawLeft(g, f_96547_, name, x + 9 + mw, y + 3,
                    w - 12 - mw - 4, 13614079);
        } else {
            Surface.keyline(g, x, y, w, 14, Ink.alpha(tint, 0.65f));
            Layout.drawLeft(g, f_96547_, name, x + 6, y + 3, w - 12, 15331830);
        }
    }

    /**
     * The hull flag only covers hull tier; together with pass it decides whether the isle counts
     * as open.
     */
    private void marker(GuiGraphics g, SeaChart.Projection p, FishingLocation zone,
                        boolean hull, boolean pass, boolean here, boolean lit) {
        // Premium isles switch colour with the pass; other isles use their own zone tint.
        int tint = zone.premium() ? (pass ? -3163137 : -6521874) : Ink.solid(zone.tint());
        boolean open = hull && (!zone.premium() || pass);

        SeaChart.Island island = SeaChart.island(p, zone);
        int x = p.px(zone.anchor().m_123341_());
        // With no isle footprint, the glyphs sit 4 px under the projected anchor.
        int y = p.py(zone.anchor().m_123343_()) + 4;
        if (island != null) {
            // Locked isles are darkened; the highlighted one takes its own tint.
            if (!open) SeaChart.tint(g, island, -1945497062);
            if (lit) SeaChart.tint(g, island, Ink.alpha(tint, 0.22f));

            // Coast: light where the player is, the zone tint when highlighted,
            // a dark line otherwise.
            int coast = here ? -218103809 : lit ? Ink.alpha(tint, 1.0f) : 1711276032;
            SeaChart.outline(g, island, coast);

            // With an isle, the glyph row moves to 3 px under the footprint, centred on it.
            x = (island.minX() + island.maxX()) / 2;
            y = island.maxY() + 3;

            // Isle art, fitted loosely over the footprint and dimmed when locked.
            IsleMeta.Entry art = IsleMeta.zone(zone.id());
            if (art != null) {
                // The art box is 1.6 times the footprint's width and 1.25 times its height, with
                // minimums of 18 and 12; e.g. a 20 by 10 footprint gives 32 by 13.
                int bw = Math.max(18, Math.round((island.maxX() - island.minX()) * 1.6f));
                int bh = Math.max(12, Math.round((island.maxY() - island.minY()) * 1.25f));
                int cx = (island.minX() + island.maxX()) / 2;
                int cy = (island.minY() + island.maxY()) / 2;
                // Art on a locked isle is dimmed by 0.6.
                IsleArt.iso(g, art, cx - bw / 2, cy - bh / 2 - 2, bw, bh, open ? 0f : 0.6f);
            }
        }

        // Difficulty glyph under the isle, in every state.
        int tier = Difficulty.tier(zone);
        int badge = Difficulty.colour(tier);
        // glyphX anchors the row: the padlock 12 px to its left and the pass mark 12 px to its
        // right.
        int glyphX = x - 3;
        Difficulty.glyph(g, glyphX, y + 1, tier, badge, Ink.alpha(-16513270, 0.8f));
        // Padlock to the left when the isle is closed to the player.
        if (!open) lock(g, glyphX - 12, y - 1, zone.premium() ? -6521874 : -4602932);
        // Pass mark to the right on premium isles.
        if (zone.premium()) {
            // Drawn whether or not the pass is active; the padlock alone shows when the isle is
            // locked.
            PassStyle.mark(g, f_96547_, glyphX + 12, y, true);
        }

    }

    /**
     * Draws the padlock as a 6 by 8 icon from rectangles: the shadow boxes first, then the shackle
     * and body, then the keyhole, so each layer covers the one before.
     */
    private static void lock(GuiGraphics g, int x, int y, int colour) {
        int dark = 0xff0b1620;
        // Shackle and body with a dark shadow, body with a keyhole.
        g.m_280509_(x - 1, y + 2, x + 7, y + 8, dark);
        g.m_280509_(x, y - 1, x + 6, y + 3, dark);
        g.m_280509_(x + 1, y, x + 5, y + 1, colour);
        g.m_280509_(x + 1, y, x + 2, y + 3, colour);
        g.m_280509_(x + 4, y, x + 5, y + 3, colour);
        g.m_280509_(x, y + 3, x + 6, y + 7, colour);
        g.m_280509_(x + 2, y + 4, x + 4, y + 6, dark);
    }

    private FishingLocation markerAt(int mouseX, int mouseY) {
        // With no chart there is nothing to hover or click.
        if (chartH <= 0) return null;
        SeaChart.Projection p = projection();
        // The bounds are inclusive, matching the area handed to the projection.
        if (mouseX < p.x() || mouseX > p.x() + p.w() || mouseY < p.y() || mouseY > p.y() + p.h()) return null;
        // An isle under the cursor wins; otherwise the nearest anchor close by.
        FishingLocation onIsland = SeaChart.islandAt(p, mouseX, mouseY);
        if (onIsland != null) return onIsland;
        FishingLocation best = null;
        // bestDist holds the squared distance: dx 5, dy 6 gives 61 and is picked, while dx 6, dy 6
        // gives 72 and is not; because the test is strict, a tie keeps the earlier zone in sorted
        // order.
        int bestDist = 64; // 8px radius
        for (FishingLocation zone : VelvaRixData.sortedLocations()) {
            int dx = mouseX - p.px(zone.anchor().m_123341_());
            int dy = mouseY - p.py(zone.anchor().m_123343_());
            int d = dx * dx + dy * dy;
            if (d < bestDist) { bestDist = d; best = zone; }
        }
        return best;
    }

    // ── columns ────────────────────────────────────────────────────────────

    private void passColumn(GuiGraphics g, S2CFishPass ps) {
        int x = passX;
        int w = colW;
        // The card is highlighted only while the pass is active.
        Surface.card(g, x, colTop, w, colH, -6521874, 0f, ps.active());

        int y = colTop + 8 + 1;
        Surface.section(g, f_96547_, Component.m_237115_("gui.velvarix.fishpass.tab.overview"),
                x + 8, y, w - 16, -3163137);
        y += 16;

        // Matches buildPass, which adds no buttons when the pass is disabled.
        if (!ps.enabled()) {
            Layout.drawWrapped(g, f_96547_, Component.m_237115_("gui.velvarix.fishpass.closed"),
                    x + 8, y, w - 16, 5, 10334400);
            return;
        }

        // chip returns its width, and the text beside it is placed after that width plus a gutter.
        int state = Surface.chip(g, f_96547_,
                Component.m_237115_(ps.active() ? "gui.velvarix.fishpass.state_open"
                        : "gui.velvarix.fishpass.state_shut"),
                x + 8, y, ps.active() ? -9120102 : -11771786);
        Component beside = ps.active()
                ? Component.m_237110_("gui.velvarix.fishpass.days_left", ps.daysLeft())
                : Component.m_237115_("gui.velvarix.fishpass.state_shut.hint");
        // Up to two lines beside the chip.
        int besideW = w - 16 - state - GUTTER;
        // Text is capped at two lines; two lines shift up 2 px and one line shifts down 2 px, so
        // either case stays centred on the chip.
        int besideLines = Math.min(2, f_96547_.m_92923_(beside, besideW).size());
        Layout.drawWrapped(g, f_96547_, beside, x + 8 + state + GUTTER,
                besideLines > 1 ? y - 2 : y + 2, besideW, besideLines, ps.active() ? 15331830 : 10334400);
        // A two-line description pushes everything below it down by one line height less 4 px.
        y += 24 + (besideLines > 1 ? f_96547_.f_92714_ - 4 : 0);

        // Price and balance side by side.
        int inner = w - 16 - GUTTER;
        // Example with colW 118: inner is 94, so the price gets 56 px and the balance 38 px.
        int priceW = inner * 3 / 5;
        int balanceW = inner - priceW;
        FCScreenStyle.stat(g, f_96547_, Component.m_237115_("gui.velvarix.fishpass.price"),
                Component.m_237110_("gui.velvarix.fishpass.price_value",
                        Prices.of(ps.price()), Units.count(ps.days(), "day")),
                x + 8, y, priceW, 13614079);
        // Balances of a million or more are shortened through Units.compact so they fit the narrow
        // cell.
        FCScreenStyle.stat(g, f_96547_, Component.m_237115_("gui.velvarix.fishpass.balance"),
                ps.balance() >= 1_000_000L ? Units.compact(ps.balance())
                        : Component.m_237113_(Long.toString(ps.balance())),
                x + 8 + priceW + GUTTER, y, balanceW,
                ps.balance() >= Prices.of(ps.price()) ? 7657114 : 15758207);
        y += 26;

        // Meter: days left on an active pass, or progress towards the price.
        int under = kitButtonY() - 12 - f_96547_.f_92714_ * (ps.active() ? 1 : 2);
        // The days > 0 check keeps the fraction from dividing by zero.
        if (ps.active() && ps.days() > 0) {
            Surface.meter(g, x + 8, y, w - 16, 3, (float) ps.daysLeft() / ps.days(), -6521874);
            y += 8;
        } else if (ps.balance() < Prices.of(ps.price())) {
            // Short of the price: say by how much.
            Surface.meter(g, x + 8, y, w - 16, 3,
                    (float) ps.balance() / Math.max(1L, Prices.of(ps.price())), -6521874);
            y += 8;
            // The shortfall line is skipped, not clipped, when it would cross under.
            if (y + f_96547_.f_92714_ <= under) {
                Layout.drawLeft(g, f_96547_, Component.m_237110_("gui.velvarix.fishpass.short",
                        Prices.of(ps.price()) - ps.balance()), x + 8, y, w - 16, 15758207);
                y += f_96547_.f_92714_ + 3;
            }
        }

        // Perks and the buy hint only draw in the room left above the kit caption.
        if (under - y > f_96547_.f_92714_ * 2) {
            int lines = Math.min(3, (under - y) / (f_96547_.f_92714_ - 1));
            y += Layout.drawWrapped(g, f_96547_, Component.m_237115_("gui.velvarix.fishpass.perks"),
                    x + 8, y, w - 16, lines, 7657114) + 2;
        }
        // buyHint is set only by buildPass, so it can be non-null only when the buy button is
        // disabled.
        if (buyHint != null && under - y > f_96547_.f_92714_) {
            Layout.drawWrapped(g, f_96547_, buyHint, x + 8, y, w - 16,
                    Math.max(1, (under - y) / (f_96547_.f_92714_ - 1)), 7110545);
        }

        // Kit caption: needs a pass, ready, or counting down.
        Component kit;
        // Uses the same three cases and colours as the hold status in holdColumn.
        int kitColour;
        if (!ps.active()) {
            kit = Component.m_237115_("gui.velvarix.fishpass.kit_needs_pass");
            kitColour = 7110545;
        } else if (ps.kitReadyAt() == 0L) {
            kit = Component.m_237115_("gui.velvarix.fishpass.kit_ready");
            kitColour = 7657114;
        } else {
            kit = Component.m_237110_("gui.velvarix.fishpass.kit_in", until(ps.kitReadyAt()));
            kitColour = 10334400;
        }
        // The caption is laid out above the kit button, with at most two lines, bottom-aligned 1
        // px above it.
        int kitLines = Math.min(2, f_96547_.m_92923_(kit, w - 16).size());
        int kitY = kitButtonY() - f_96547_.f_92714_ * kitLines - 1;
        // Above the kit button when it fits below what is already drawn.
        if (y <= kitY - 1) {
            Layout.drawWrapped(g, f_96547_, kit, x + 8, kitY, w - 16, kitLines, kitColour);
        } else if (kitLines > 1 && y <= kitButtonY() - f_96547_.f_92714_ - 2) {
            // Only one line fits: draw it clipped.
            Layout.drawLeft(g, f_96547_, kit, x + 8, kitButtonY() - f_96547_.f_92714_ - 1, w - 16, kitColour);
        }
        // The tooltip is set only once per button instance; since rebuild makes a new kit button
        // every 20 ticks, the countdown in the tooltip is at most that old.
        if (kitButton != null && kitButton.m_278622_() == null) {
            // Tooltip repeats the caption and lists the kit contents.
            kitButton.m_257544_(Tooltip.m_257550_(kit.m_6881_().m_130946_("\n")
                    .m_7220_(Component.m_237115_("gui.velvarix.fishpass.kit_contents"))));
        }

    }

    /**
     * Past or current times clamp to 0 seconds and still read as one minute.
     */
    private static Component until(long at) {
        long seconds = Math.max(0L, (at - System.currentTimeMillis()) / 1000L);
        // An hour or more goes through Units.duration; below that, whole minutes with a floor of
        // 1, e.g. 125 s shows 2 and 30 s shows 1.
        if (seconds >= 3600L) return Units.duration(seconds);
        return Component.m_237110_("gui.velvarix.fishpass.in_minutes", Math.max(1L, seconds / 60L));
    }

    private void holdColumn(GuiGraphics g, S2CFishPass ps) {
        int x = holdX;
        int w = colW;
        // Unlike the pass card, the hold card is never highlighted.
        Surface.card(g, x, colTop, w, colH, -6521874, 0f, false);

        int y = colTop + 8 + 1;
        Surface.section(g, f_96547_, Component.m_237115_("gui.velvarix.fishpass.hold_title"),
                x + 8, y, w - 16, -3163137);

        // Status line above the open button.
        y += 16;
        Component status;
        int colour;
        if (!ps.active()) {
            status = Component.m_237115_("gui.velvarix.fishpass.hold_needs_pass");
            colour = 7110545;
        } else if (ps.holdReadyAt() == 0L) {
            status = Component.m_237115_("gui.velvarix.fishpass.hold_ready");
            colour = 7657114;
        } else {
            status = Component.m_237110_("gui.velvarix.fishpass.hold_in", until(ps.holdReadyAt()));
            colour = 10334400;
        }
        // The status gets two lines, which matches the two-line allowance in holdButtonY.
        Layout.drawWrapped(g, f_96547_, status, x + 8, y, w - 16, 2, colour);
        // The odds table starts 12 px below the hold button.
        int button = holdButtonY() + BUTTON_H + 12;

        int floor = colTop + colH - 8;

        // Odds table fills what is left below the button; rows that don't fit
        // are dropped, and nothing is drawn when none fit.
        FishPass.Reward[] rewards = FishPass.Reward.values();
        // Starting at 1 keeps the bar ratio below from dividing by zero if every chance is 0.
        int best = 1;
        for (FishPass.Reward reward : rewards) best = Math.max(best, reward.chancePerMille());
        int rowH = 12;
        // With 12 px rows, e.g. 50 px between button and floor fits 4 rows, capped at the number
        // of rewards.
        int shown = Mth.m_14045_((floor - button) / rowH, 0, rewards.length);
        if (shown <= 0) return;

        Surface.well(g, x + 8, button, w - 16, shown * rowH + 2);
        for (int i = 0; i < shown; i++) {
            FishPass.Reward reward = rewards[i];
            int ry = button + 2 + i * rowH;
            int chance = reward.chancePerMille();
            // Chance is per mille: 125 shows as 12.5% and 5 as 0.5%.
            Component odds = Component.m_237113_((chance / 10) + "." + (chance % 10) + "%");
            int oddsRight = x + w - 12;
            int oddsW = Layout.widthOf(f_96547_, odds, 40);
            Layout.drawRight(g, f_96547_, odds, oddsRight, ry + 2, oddsW, 13614079);
            Layout.drawLeft(g, f_96547_, Component.m_237115_(reward.nameKey()),
                    x + 12 + 1, ry + 2, oddsRight - oddsW - 8 - (x + 12), 10334400);
            // Bars scale against the largest chance: with w 118, a chance of 125 against a best of
            // 250 gives a 47 px run.
            int run = Math.round((w - 16 - 8) * ((float) chance / best));
            g.m_280509_(x + 12 + 1, ry + rowH - 2, x + 12 + 1 + run, ry + rowH - 1, Ink.alpha(-6521874, 0.4f));
        }
    }

    private void zoneColumn(GuiGraphics g, S2CFishPass ps) {
        // No zone card is drawn when there are no locations, matching buildZone.
        FishingLocation zone = chosen();
        if (zone == null) return;
        int x = zoneX;
        int w = zoneW;
        // With a hint, the card stops two text lines plus 16 px above the sail button so the hint
        // fits between them.
        int bottom = sailButtonY() - (sailHint == null ? 8 : 16 + f_96547_.f_92714_ * 2);
        int tint = zone.premium() ? -6521874 : Ink.solid(zone.tint());
        Surface.card(g, x, colTop, w, bottom - colTop, tint, 0f, true);

        // Premium cards get the pass aura, brighter while the pass is active.
        if (zone.premium()) PassStyle.aura(g, x, colTop, w, bottom - colTop, ps.active() ? 1f : 0.6f);

        PlayerProgress progress = ClientProgress.get();
        boolean hull = progress.ship().tier(ShipUpgrade.HULL) >= zone.requiredHull();
        // Null when the state has no count for this zone; only a positive count shows the online
        // stat.
        Integer online = ps.occupancy().get(zone.id());

        int y = colTop + 8 + 1;
        Component name = Component.m_237115_(zone.nameKey());
        // Shrink the title to fit the card, but never below 1x.
        float nameScale = 1.35f;
        if (Layout.displayWidth(f_96547_, name, nameScale) > w - 16) {
            // Example with w 120: 104 px are free, and a 90 px name would be about 121 px at 1.35,
            // so it drops to 104 / 90 = 1.16; a 120 px name would fall below 1 and is held at 1.0.
            nameScale = Math.max(1.0f, (float) (w - 16) / f_96547_.m_92852_(name));
        }
        Layout.display(g, f_96547_, name, x + 8, y, nameScale,
                zone.premium() ? -3163137 : -1445386, -16513270);
        y += Math.round(f_96547_.f_92714_ * nameScale) + 3;
        g.m_280509_(x + 8, y, x + w - 8, y + 1, Ink.alpha(tint, 0.4f));
        y += 8;

        // Measure what goes below the picture first; the picture only gets
        // the height that is left over.
        int descLines = zone.descKey().isEmpty() ? 0
                : f_96547_.m_92923_(Component.m_237115_(zone.descKey()), w - 16).size();
        // This budget mirrors the steps drawn later, so the picture only takes height they will
        // not use.
        int below = 20                               // difficulty badge
                + (zone.premium() ? 18 : 0)          // pass chip
                + 24                                 // stat row
                + ((online != null && online > 0) ? 24 : 0); // online stat
        below += descLines == 0 ? 0 : 16 + descLines * f_96547_.f_92714_;
        // The picture is at most 72 px and is skipped entirely when fewer than 40 px are left.
        int stillH = Math.min(72, bottom - y - below - 8);
        if (stillH >= 40) {
            g.m_280509_(x + 8, y, x + w - 8, y + stillH, 0xff0b2433);
            // Art is dimmed by 0.5 while the hull is too low.
            IsleArt.iso(g, IsleMeta.zone(zone.id()), x + 8 + 2, y + 2, w - 16 - 4, stillH - 4, hull ? 0f : 0.5f);
            y += stillH + 8;
        }

        // Difficulty badge.
        int diff = Difficulty.tier(zone);
        Difficulty.badge(g, f_96547_, x + 8, y, diff);
        y += 20;

        // Premium isles show the pass chip and whether the pass opens them.
        if (zone.premium()) {
            int label = PassStyle.chip(g, f_96547_, x + 8, y);
            Layout.drawLeft(g, f_96547_, Component.m_237115_(ps.active()
                            ? "gui.velvarix.fishpass.open_to_you" : "gui.velvarix.fishpass.needs_pass"),
                    x + 8 + label + 5, y + 2, w - 16 - label - 5,
                    ps.active() ? -9120102 : -3163137);
            y += 18;
        }

        // Below 24 px there is no room for a stat row, so the three facts share one line.
        if (bottom - y < 24) {
            // Too short for the stat grid: one summary line instead.
            Component line = Component.m_237119_()
                    .m_7220_(Component.m_237115_("gui.velvarix.fishpass.card_hull"))
                    .m_130946_(" ").m_7220_(Component.m_237113_(String.valueOf(zone.requiredHull()))
                            .m_130938_(st -> st.m_178520_((hull ? 7657114 : 15758207) & 0x00ffffff)))
                    .m_130946_("  ·  ").m_7220_(Component.m_237115_("gui.velvarix.fishpass.card_species"))
                    .m_130946_(" " + zone.fish().size())
                    .m_130946_("  ·  ").m_7220_(Component.m_237115_("gui.velvarix.fishpass.card_treasure"))
                    .m_130946_(" " + Math.round(zone.treasureChance() * 100) + "%");
            // Even the summary is skipped when less than one line plus 2 px is left.
            if (bottom - y >= f_96547_.f_92714_ + 2) {
                Layout.drawLeft(g, f_96547_, line, x + 8, y, w - 16, 10334400);
            }
            return;
        }

        // Three facts, three cells, one height.
        int third = (w - 16 - 8 * 2) / 3;
        FCScreenStyle.stat(g, f_96547_, Component.m_237115_("gui.velvarix.fishpass.card_hull"),
                Component.m_237113_(String.valueOf(zone.requiredHull())), x + 8, y, third,
                hull ? 7657114 : 15758207);
        FCScreenStyle.stat(g, f_96547_, Component.m_237115_("gui.velvarix.fishpass.card_species"),
                Component.m_237113_(String.valueOf(zone.fish().size())), x + 8 + third + GUTTER, y, third,
                15331830);
        // The treasure chance is stored as a fraction and shown rounded, e.g. 0.25 as 25%.
        FCScreenStyle.stat(g, f_96547_, Component.m_237115_("gui.velvarix.fishpass.card_treasure"),
                Component.m_237113_(Math.round(zone.treasureChance() * 100) + "%"),
                x + 8 + (third + GUTTER) * 2, y, third, 15331830);
        y += 24;

        // Players online here, only when there are any and it fits.
        if (online != null && online > 0 && bottom - y >= 24) {
            FCScreenStyle.stat(g, f_96547_, Component.m_237115_("gui.velvarix.fishpass.card_online"),
                    Component.m_237113_(String.valueOf(online)), x + 8, y, w - 16, 7657114);
            y += 24;
        }

        // The description fills whatever lines remain above bottom - 8, with at least one.
        if (!zone.descKey().isEmpty() && bottom - y > f_96547_.f_92714_ + 8) {
            Surface.rule(g, x + 8, y, w - 16);
            y += 8;
            Layout.drawWrapped(g, f_96547_, Component.m_237115_(zone.descKey()), x + 8, y, w - 16,
                    Math.max(1, (bottom - 8 - y) / f_96547_.f_92714_), 7110545);
        }

        if (sailHint != null) {
            // The hint spans the full column width and ends 1 px above the sail button.
            Layout.drawWrapped(g, f_96547_, sailHint, x, sailButtonY() - f_96547_.f_92714_ * 2 - 1, w, 2, 15758207);
        }
    }

    // ── input ──────────────────────────────────────────────────────────────

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // While the overlay is up, a click only dismisses it and reaches nothing underneath.
        if (haul != null) {
            // A click only dismisses the haul overlay.
            haul = null;
            return true;
        }
        FishingLocation zone = markerAt((int) mouseX, (int) mouseY);
        if (zone != null) {
            // Picking a zone rebuilds so the sail button's label, state and hint follow the new
            // zone.
            picked = zone.id();
            rebuild();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Right/left arrows step through the locations, wrapping around.
        int step = keyCode == 262 ? 1 : keyCode == 263 ? -1 : 0;
        if (step != 0) {
            // Example with five locations: stepping left from index 0 gives floorMod(-1, 5) = 4,
            // the last zone.
            java.util.List<FishingLocation> all = new ArrayList<>(VelvaRixData.sortedLocations());
            // With no locations the key is still consumed, and nothing changes.
            if (all.isEmpty()) return true;
            FishingLocation current = chosen();
            int at = current == null ? 0 : all.indexOf(current);
            picked = all.get(Math.floorMod(at + step, all.size())).id();
            rebuild();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_86600_() {
        // Rebuild once a second so countdowns and button states stay current.
        if (f_96541_ != null && f_96541_.f_91074_ != null && (f_96541_.f_91074_.f_19797_ % 20) == 0) {
            rebuild();
        }
    }

    @Override
    public boolean m_7043_() { return false; }
}
