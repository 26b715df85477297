package com.velvarix.client.screen;

import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.ClientFishPass;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.widget.Checks;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.ScrollBar;
import com.velvarix.client.widget.Surface;
import com.velvarix.location.FishingLocation;
import com.velvarix.menu.ShipyardMenu;
import com.velvarix.net.s2c.S2CFishPass;
import com.velvarix.registry.FCItems;
import com.velvarix.saga.TideRepel;
import com.velvarix.ship.CaptainPath;
import com.velvarix.ship.ShipUpgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The captain's route, as a screen.
 *
 * <p>Left: every water of the route in order, with its status. Right: the goal
 * for the current water, what the next hull upgrade needs, and what the
 * current rigging gives.
 *
 * <p>This screen reads {@link ClientProgress} and writes nothing.
 */
@OnlyIn(Dist.CLIENT)
public class CaptainPathScreen extends Screen implements VelvaRixScreen {

    /**
     * Inner margin of the panel, used on every side and also as the gap between the ladder and the
     * side column.
     */
    private static final int PAD = 12;
    /**
     * Height of one ladder row in pixels; each row is drawn CLASS_GAP shorter, so CLASS_GAP is the
     * space between rows.
     */
    private static final int CLASS_ROW = 34;
    private static final int CLASS_GAP = 4;

    private final Screen back;
    private final ScrollBar bar = new ScrollBar();
    private int panelX, panelY, panelW, panelH;
    /** The top row visible in the route ladder. */
    private int scroll;

    public CaptainPathScreen(Screen back) {
        super(Component.m_237115_("captain.velvarix.title"));
        this.back = back;
    }

    @Override
    protected void m_7856_() {
        // Panel width is the screen width less 16, capped at 580; height is the screen height less
        // 40, capped at 330.
        panelW = Math.min(f_96543_ - 16, 580);
        panelH = Math.min(f_96544_ - 40, 330);
        panelX = (f_96543_ - panelW) / 2;
        // Leaves room for the crown above the frame.
        panelY = Logo.fitTop(f_96544_, panelH);

        m_142416_(new OceanButton(panelX + panelW - PAD - 46, panelY + PAD - 2, 46, 14,
                Component.m_237115_("gui.done"), b -> m_7379_()).subtle());

        // Open scrolled to the current water, with one row above it.
        FishingLocation current = CaptainPath.current(ClientProgress.get());
        // If the current water is not in the ladder (for example when the route is finished), the
        // screen opens at the top.
        int at = 0;
        List<Row> rows = rows();
        for (int i = 0; i < rows.size(); i++) {
            // With a duplicate match, the last one wins; i - 1 keeps one row above the current
            // water, clamped at zero.
            if (rows.get(i).water() == current) at = Math.max(0, i - 1);
        }
        // Clamped so the ladder does not scroll past its end when the current water sits near the
        // bottom.
        scroll = Mth.m_14045_(at, 0, maxScroll());
    }

    /** Left edge of the route ladder. */
    private int ladderX() { return panelX + PAD; }

    /**
     * Half of the inner width left after the centre gap. For a 580 wide panel: (580 - 24 - 12) *
     * 50 / 100 = 272.
     */
    private int ladderW() { return ((panelW - PAD * 2) - PAD) * 50 / 100; }

    /** Left edge of the side column. */
    private int sideX() { return ladderX() + ladderW() + PAD; }

    /**
     * The rest of the inner width, so ladder, gap and side column always add up to panelW - 2 *
     * PAD.
     */
    private int sideW() { return panelW - PAD * 2 - ladderW() - PAD; }

    /** Top of the content below the title. */
    private int bodyTop() { return panelY + PAD + 20; }

    /**
     * Bottom edge of the content area, one PAD above the frame.
     */
    private int bodyBottom() { return panelY + panelH - PAD; }

    // ---------------------------------------------------------- route ladder

    /** One row of the route ladder: a water, or the header of the pass band. */
    private record Row(FishingLocation water, boolean pass, boolean header) {}

    /** The ladder as drawn: the main route, then the pass route under its own header. */
    private List<Row> rows() {
        // Main route rows come first, in route order, so a row index maps straight to a scroll
        // position.
        List<Row> out = new ArrayList<>();
        for (FishingLocation w : CaptainPath.route()) {
            out.add(new Row(w, false, false));
        }
        List<FishingLocation> pass = CaptainPath.passRoute();
        // The pass header is added only when pass waters exist, so an empty pass route gives no
        // empty band.
        if (!pass.isEmpty()) {
            out.add(new Row(null, true, true));
            for (FishingLocation w : pass) {
                out.add(new Row(w, true, false));
            }
        }
        return out;
    }

    /** How many rows fit between the header and the bottom of the panel. */
    private int rowsVisible() {
        // The 14 pixels belong to the ladder header line. At least one row always counts as
        // visible, even on a tiny panel.
        return Math.max(1, (bodyBottom() - bodyTop() - 14) / CLASS_ROW);
    }

    private int maxScroll() {
        // Zero when every row fits, which also hides the scroll bar.
        return Math.max(0, rows().size() - rowsVisible());
    }

    /** Whether the player holds an active fish pass. */
    private static boolean hasPass() {
        S2CFishPass pass = ClientFishPass.get();
        // Having no pass packet counts the same as having an inactive one.
        return pass != null && pass.active();
    }

    // ---------------------------------------------------------- rendering

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        OceanBackground.renderBehind(g, f_96543_, f_96544_);
        FCScreenStyle.panel(g, panelX, panelY, panelW, panelH);
        Logo.crown(g, panelX + panelW / 2, panelY);

        // Title width leaves 60 pixels free on the right for the Done button.
        Layout.tracked(g, f_96547_, m_96636_(), panelX + PAD, panelY + PAD,
                panelW - PAD * 2 - 60, 7327965, 1);

        // Both panels read the same progress, so fetch it once.
        PlayerProgress progress = ClientProgress.get();
        route(g, progress);
        side(g, progress);
        // Called last so the widgets, such as the Done button, draw over the panel.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** Left: every water in order, with where the captain is and what blocks each one. */
    private void route(GuiGraphics g, PlayerProgress progress) {
        int x = ladderX();
        int w = ladderW();
        List<FishingLocation> route = CaptainPath.route();
        // Counts passed waters on the main route only; pass waters do not count toward this total.
        int passed = 0;
        for (FishingLocation water : route) {
            if (CaptainPath.passed(progress, water)) passed++;
        }
        FishingLocation current = CaptainPath.current(progress);

        FCScreenStyle.header(g, f_96547_,
                Component.m_237110_("captain.velvarix.route", passed, route.size()),
                x, bodyTop(), w);
        int top = bodyTop() + 14;

        List<Row> rows = rows();
        int visible = rowsVisible();
        // Re-clamped every frame because the row count or panel size may have changed since the
        // last scroll.
        scroll = Mth.m_14045_(scroll, 0, maxScroll());
        int hull = progress.ship().hull();
        boolean pass = hasPass();

        // Stops at whichever comes first: the visible rows or the end of the list.
        for (int i = 0; i < visible && (i + scroll) < rows.size(); i++) {
            Row row = rows.get(i + scroll);
            int y = top + i * CLASS_ROW;
            int h = CLASS_ROW - CLASS_GAP;

            if (row.header()) {
                Layout.drawLeft(g, f_96547_, Component.m_237115_("captain.velvarix.route_pass"),
                        x + 2, y + h / 2 - 4, w - PAD, -1733377);
                continue;
            }

            FishingLocation water = row.water();
            boolean done = CaptainPath.passed(progress, water);
            boolean here = water == current;
            // Reachable needs the hull tier and, for pass waters, an active pass.
            boolean reachable = hull >= water.requiredHull() && (!row.pass() || pass);
            // A passed water never shows as locked, even if the hull or pass now falls short.
            boolean locked = !reachable && !done;

            // Only the RGB part of the tint is passed here; the alpha is added back for the name
            // text below.
            FCScreenStyle.tierRow(g, x, y, w - PAD * 2 / 3, h, water.tint() & 0xFFFFFF, here, here, locked);

            int textX = x + 10;
            int textW = w - PAD * 2 / 3 - 20 - 26;
            Layout.drawLeft(g, f_96547_, CaptainPath.numbered(water), textX, y + 5, textW,
                    locked ? 7110545 : 0xFF000000 | water.tint());

            // One line of status: what blocks them here, or how far they are.
            Component status;
            int statusColour;
            // Status checks go in priority order: done, missing pass, hull too low, not yet
            // landed, then species progress.
            if (done) {
                status = Component.m_237115_("captain.velvarix.status.done");
                statusColour = -9120102;
            } else if (row.pass() && !pass) {
                status = Component.m_237115_("captain.velvarix.status.pass");
                statusColour = -1733377;
            } else if (hull < water.requiredHull()) {
                status = Component.m_237110_("gui.velvarix.requires_hull", water.requiredHull());
                statusColour = 7110545;
            } else if (!progress.hasLanded(water.id())) {
                status = Component.m_237115_("captain.velvarix.status.land");
                statusColour = here ? -866468 : 10334400;
            } else {
                status = Component.m_237110_("captain.velvarix.status.species",
                        CaptainPath.caughtHere(progress, water), CaptainPath.speciesGoal(water));
                statusColour = here ? -866468 : 10334400;
            }
            Layout.drawLeft(g, f_96547_, status, textX, y + 16, textW, statusColour);

            // The glyph, at the right: passed, or the captain's place on the route.
            int gx = x + w - PAD * 2 / 3 - 18;
            int gy = y + (h - 11) / 2;
            if (done) {
                Checks.box(g, gx, gy, true, -9120102, false);
            } else if (here) {
                // The pending glyph pulses between 0 and 1 alpha; the sine of time * 3 gives
                // roughly a two-second cycle.
                Checks.pending(g, gx, gy, -866468, 0.5F + 0.5F * Mth.m_14031_(Ink.time() * 3F));
            }
        }

        // Scroll bar when not all rows fit.
        if (rows.size() > visible) {
            // The bar track matches the drawn rows exactly: visible * CLASS_ROW pixels tall.
            bar.draw(g, x + w - 7, top, top + visible * CLASS_ROW, rows.size(), visible, scroll);
        }
    }

    /** Right: the goal for this water, then what the next hull upgrade needs, then the rigging. */
    private void side(GuiGraphics g, PlayerProgress progress) {
        int x = sideX();
        int w = sideW();
        int hull = progress.ship().hull();
        int y = bodyTop();

        FishingLocation current = CaptainPath.current(progress);
        // A null current water means the route is finished, so no goal or upgrade section is
        // shown.
        if (current == null) {
            FCScreenStyle.header(g, f_96547_, Component.m_237115_("captain.velvarix.route_done_title"),
                    x, y, w);
            y += 14;
            y += para(g, Component.m_237115_("captain.velvarix.route_done_text"), x, y, w, 7657114) + 4;
        } else {
            FCScreenStyle.header(g, f_96547_,
                    Component.m_237110_("captain.velvarix.goal_title", CaptainPath.numbered(current)),
                    x, y, w);
            y += 14;
            for (CaptainPath.Check c : CaptainPath.goalsOf(progress, current)) {
                y = check(g, c, x, y, w);
            }

            // The trial of this water, its name highlighted.
            String trial = TideRepel.trialOf(current).name().toLowerCase(Locale.ROOT);
            Component name = Component.m_237115_("siege.velvarix.trial." + trial)
                    .m_130938_(s -> s.m_178520_(0xF2C75C));
            Component about = Component.m_237115_("siege.velvarix.trial." + trial + ".about");
            y += para(g, Component.m_237110_("isletask.velvarix.trial", name, about), x, y, w,
                    10334400) + 2;

            // The next hull is shown only while the current water needs more hull and the hull is
            // not already at its maximum tier.
            if (hull < current.requiredHull() && hull < ShipUpgrade.HULL.maxTier()) {
                y += 2;
                FCScreenStyle.header(g, f_96547_, Component.m_237110_("captain.velvarix.next",
                        Component.m_237115_(ShipUpgrade.hullClassKey(hull + 1))), x, y, w);
                y += 14;
                // The cost is for upgrading from the present tier, hull, to hull + 1.
                long cost = ShipyardMenu.discountedCost(progress, ShipUpgrade.HULL, hull);
                // Salvage counts as 0 when there is no client or player, so the checks still
                // render.
                int salvage = f_96541_ != null && f_96541_.f_91074_ != null
                        ? f_96541_.f_91074_.m_150109_().m_18947_(FCItems.SALVAGE.get()) : 0;
                List<CaptainPath.Check> checks = CaptainPath.nextHull(progress, progress.coins(), salvage, cost);
                for (CaptainPath.Check c : checks) y = check(g, c, x, y, w);

                // Whether the upgrade can be bought now, or where to go for it.
                boolean ready = CaptainPath.ready(checks);
                y += para(g, Component.m_237115_(ready
                        ? "captain.velvarix.ready" : "captain.velvarix.where"),
                        x, y, w, ready ? 7657114 : 7110545) + 4;
            } else {
                y += para(g, Component.m_237115_("captain.velvarix.goal_how"), x, y, w,
                        7110545) + 4;
            }
        }

        // What the current rigging already gives.
        FCScreenStyle.header(g, f_96547_, Component.m_237115_("captain.velvarix.rigging"), x, y, w);
        y += 14;
        int speed = progress.ship().tier(ShipUpgrade.SPEED);
        int hold = progress.ship().tier(ShipUpgrade.HOLD);
        y += para(g, Component.m_237110_("captain.velvarix.speed_now",
                speed, ShipUpgrade.SPEED.maxTier(),
                String.format(Locale.ROOT, "%.0f", progress.ship().reelBonus() * 100F),
                String.format(Locale.ROOT, "%.0f", (1F - progress.ship().travelSpeedMultiplier()
                        * CaptainPath.cooldownFactor(hull)) * 100F)),
                x, y, w, 10334400);
        // Last paragraph, so its height is not added to y.
        para(g, Component.m_237110_("captain.velvarix.hold_now", hold, ShipUpgrade.HOLD.maxTier(),
                progress.ship().cargoSlots()), x, y, w, 10334400);
    }

    /** Draws one "is this met" line and returns the next y. */
    private int check(GuiGraphics g, CaptainPath.Check c, int x, int y, int w) {
        Checks.box(g, x, y, c.met(), -9120102, false);
        int textH = para(g, c.label(), x + 11 + 5, y + 1, w - 11 - 5,
                c.met() ? 10334400 : 15331830);
        // Each line advances at least 11 pixels, the box height, even when the label is a single
        // short line.
        int by = y + Math.max(11, textH - 1);
        // Only unmet checks get a progress meter, which takes 3 pixels plus a 2 pixel gap.
        if (!c.met()) {
            Surface.meter(g, x + 11 + 5, by, w - 11 - 5, 3, c.progress(), -866468);
            by += 5;
        }
        return by + 4;
    }

    /** Draws wrapped text and returns its height. */
    private int para(GuiGraphics g, Component text, int x, int y, int w, int colour) {
        // Wraps at least one line, so empty text still takes up one line of height.
        int lines = Math.max(1, f_96547_.m_92923_(text, w).size());
        return Layout.drawWrapped(g, f_96547_, text, x, y, w, lines, colour);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Moves one row per wheel event whatever the size of delta; a negative delta scrolls down.
        scroll = Mth.m_14045_(scroll - (int) Math.signum(delta), 0, maxScroll());
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A zero step means the click missed the bar, so it passes on to the buttons.
        int step = bar.clicked(mouseX, mouseY);
        if (step != 0) {
            scroll = Mth.m_14045_(scroll + step, 0, maxScroll());
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_7379_() {
        // Returns to the screen this one was opened from instead of closing all screens.
        f_96541_.m_91152_(back);
    }

    @Override
    public boolean m_7043_() {
        // The game keeps running while this screen is open.
        return false;
    }
}
