/*
 * Draws a left-edge HUD panel for the client's siege state, which it reads each frame from
 * ClientSiege.get(). render picks the panel from the stage and the time since
 * ClientSiege.changedAt(). It measures every piece of text first to size the panel and reserves
 * that height through LeftColumn.reserve. It then draws from top to bottom, advancing a running y
 * by ROW per text line. Small helpers turn the stage, trial and counters into translation keys and
 * components, and the bearing helpers compare a target block with the player's position to give an
 * arrow key and a rounded distance. The rows counted into the height must match the rows drawn
 * later, in the same order.
 */
package com.velvarix.client;

import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.Surface;
import com.velvarix.net.s2c.S2CSiege;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * The siege HUD, drawn at the left edge in the space reserved through
 * {@link LeftColumn}. While a siege is running it shows the region, the stage,
 * a tally, a hint, the bearing to the current objective and a ledger of the
 * siege steps. A freed region keeps the panel for a short while; after that,
 * and once restored, only the exploration panel remains while finds are left.
 */
@OnlyIn(Dist.CLIENT)
public final class SiegeOverlay implements IGuiOverlay {

    /**
     * Single shared instance; the private constructor keeps it the only one.
     */
    public static final SiegeOverlay INSTANCE = new SiegeOverlay();
    private SiegeOverlay() {}

    /** Panel offset from the left edge. */
    private static final int MARGIN = 6;
    /**
     * Inner padding on every side of the panel, so the panel width is always needed + 14.
     */
    private static final int PAD = 7;
    /**
     * Height of one text row; each wrapped hint, bearing or finds line and each header row
     * advances by this much.
     */
    private static final int ROW = 11;
    /**
     * Pip size, also used as the horizontal gap between the left and right texts of the two header
     * rows.
     */
    private static final int PIP = 8;
    private static final int PIP_GAP = 3;

    /**
     * How long a FREED siege keeps the full panel after ClientSiege.changedAt(), in milliseconds.
     */
    private static final long FREED_LINGER_MS = 45_000L;

    /**
     * Colours passed straight to the fill and text calls; COL_GOOD, COL_TEXT and COL_DIM also mark
     * step cells, and COL_BAD marks standing cairns.
     */
    private static final int COL_TEXT = -1641729;
    private static final int COL_DIM = -7362884;
    private static final int COL_GOOD = -9444448;
    private static final int COL_WARN = -670398;
    private static final int COL_BAD = -1874609;
    private static final int COL_FIND = -1519206;
    /**
     * Height of the step cells at the bottom; the panel height adds it plus 3 below.
     */
    private static final int STEP_H = 12;

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Both checks come before any position lookup, so findsBase and bearingOf never read a
        // missing player.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        if (mc.f_91066_.f_92062_ || mc.f_91080_ != null) return;

        S2CSiege siege = ClientSiege.get();
        // A CLEAR siege draws nothing at all, not even the exploration panel.
        if (siege.stage == S2CSiege.Stage.CLEAR) return;

        /* Restored, or freed long enough ago: only the exploration panel remains. */
        boolean exploring = siege.findsTotal > 0 && siege.finds < siege.findsTotal;
        // Outside these cases a pending finds line is shown inside the full panel instead, through
        // half below.
        if (siege.stage == S2CSiege.Stage.RESTORED
                || (siege.stage == S2CSiege.Stage.FREED
                && Util.m_137550_() - ClientSiege.changedAt() > FREED_LINGER_MS)) {
            // exploring implies findsTotal > 0, so findsLine returns a line here and explorePanel
            // does not return early.
            if (exploring) explorePanel(g, mc, siege, width);
            return;
        }

        Font font = mc.f_91062_;
        int accent = accentOf(siege);

        Component title   = Component.m_237115_(siege.nameKey);
        Component stage   = Component.m_237115_(stageKey(siege));
        Component allies  = alliesLine(siege);
        Component hint    = hintOf(siege);
        Component tally  = tallyOf(siege);

        /* --- size: wrap the hint; every string fits its space --- */
        int needed = Math.max(font.m_92852_(title) + PIP + font.m_92852_(tally), 0);
        needed = Math.max(needed, font.m_92852_(stage) + PIP + font.m_92852_(allies));
        /* The hint fills up to a line, then wraps. */
        needed = Math.max(needed, Math.min(font.m_92852_(hint), 190));
        /* Every step cell must fit the widest step name. */
        int widestStep = 0;
        for (String stepKey : STEP_KEYS) {
            widestStep = Math.max(widestStep, font.m_92852_(Component.m_237115_(stepKey)));
        }
        // Four cells plus three gaps: with a widest step name of 40, (40 + 8) * 4 + 3 * 3 = 201.
        needed = Math.max(needed, (widestStep + PIP) * STEP_KEYS.length + PIP_GAP * (STEP_KEYS.length - 1));
        // For a screen width of 480 the upper argument is max(120, 160 - 14) = 146, so the panel's
        // text area is at most 146 wide there.
        needed = Mth.m_14045_(needed, 110, Math.max(120, width / 3 - PAD * 2));

        // At least one row is counted even when wrapping yields no lines.
        int hintLines = Math.max(1, font.m_92923_(hint, needed).size());
        Component line2 = siege.stage == S2CSiege.Stage.FREED
                ? Component.m_237119_() : bearingOf(mc, siege);
        // FREED draws no bearing, and counting it as 1 makes its (line2Lines - 1) term add
        // nothing.
        int line2Lines = siege.stage == S2CSiege.Stage.FREED
                ? 1 : Math.max(1, font.m_92923_(line2, needed).size());
        Component half = findsLine(mc, siege);
        int halfLines = half == null ? 0 : Math.max(1, font.m_92923_(half, needed).size());
        // The base is title, stage and hint, plus the bearing outside FREED; every extra wrapped
        // line adds one row.
        int rows = (siege.stage == S2CSiege.Stage.FREED ? 3 : 4)
                + (hintLines - 1) + (line2Lines - 1) + halfLines;

        int w = needed + PAD * 2;
        // With four rows and no CAMPS pips this is 14 + 44 + 6 + 15 = 79; in CAMPS the spacer
        // grows from 6 to PIP + 4, giving 85.
        int h = PAD * 2 + rows * ROW + (siege.stage == S2CSiege.Stage.CAMPS ? PIP + 4 : 6) + STEP_H + 3;
        int x = MARGIN;
        // The panel starts at the y that LeftColumn.reserve returns for this height.
        int y = LeftColumn.reserve(h);

        Surface.hud(g, x, y, w, h, accent, 1f);
        int bx = x + PAD;
        int right = x + w - PAD;
        int by = y + PAD;

        // The tally is drawn first, right-aligned and given at most half the width. Its width then
        // limits the title to what is left, minus a 6-pixel gap.
        int tallyW = Layout.drawRight(g, font, tally, right, by, needed / 2, 0xFF000000 | (accent & 0xFFFFFF));
        Layout.drawLeft(g, font, title, bx, by, needed - tallyW - 6, COL_TEXT);
        by += ROW;

        // The allies count turns green only when more than one ally is present.
        int alliesW = Layout.drawRight(g, font, allies, right, by, needed / 2, siege.allies > 1 ? COL_GOOD : COL_DIM);
        Layout.drawLeft(g, font, stage, bx, by, needed - alliesW - 6, accent & 0xFFFFFF);
        by += ROW;

        if (siege.stage == S2CSiege.Stage.CAMPS) {
            // At most eight cairns are drawn. With 5 camps the row spans 5 * 8 + 4 * 3 = 52, and
            // at needed = 146 it starts 47 pixels in.
            int shown = Math.min(siege.campsTotal, 8);
            int cairnSpan = shown * PIP + Math.max(0, shown - 1) * PIP_GAP;
            int cx = bx + Math.max(0, (needed - cairnSpan) / 2);
            for (int i = 0; i < shown; i++)
                cairnPip(g, cx + i * (PIP + PIP_GAP), by, i < siege.campsCleared, accent);
            by += PIP + 4;
        } else if (siege.stage == S2CSiege.Stage.WARDEN) {
            // The same wardenHealth is shown by the tally as a number scaled by 100.
            Surface.meter(g, bx, by + 2, needed, 4, siege.wardenHealth, accent);
            by += 6;
        } else {
            by += 6; // other stages: spacer only
        }

        /* Hint, bearing and finds wrap over as many rows as they need. */
        for (FormattedCharSequence line : font.m_92923_(hint, needed)) {
            g.m_280649_(font, line, bx, by, COL_DIM, false);
            by += ROW;
        }
        if (siege.stage != S2CSiege.Stage.FREED) {
            for (FormattedCharSequence line : font.m_92923_(line2, needed)) {
                // COL_WARN when an objective exists; the no-objective messages from bearingOf stay
                // dim.
                g.m_280649_(font, line, bx, by, siege.objective == null ? COL_DIM : COL_WARN, false);
                by += ROW;
            }
        }
        if (half != null) {
            for (FormattedCharSequence line : font.m_92923_(half, needed)) {
                g.m_280649_(font, line, bx, by, COL_FIND, false);
                by += ROW;
            }
        }

        // The step row sits under the last text row; the height above leaves room for it.
        steps(g, font, bx, by, needed, siege, accent);
    }

    /**
     * The exploration line for this region, or null when the region has no
     * finds. For a velvarix location the opened caches are appended.
     */
    private static Component findsLine(Minecraft mc, S2CSiege siege) {
        // A null base means the region has no finds, so no line is added.
        Component base = findsBase(mc, siege);
        if (base == null) return null;
        /* Count the region's three caches the player has already opened. */
        String rift = siege.nameKey.startsWith("location.velvarix.")
                ? siege.nameKey.substring("location.velvarix.".length()) : null;
        PlayerProgress prog = ClientProgress.get();
        // Without a location key or progress data the plain line is returned, with no cache count.
        if (rift == null || prog == null) return base;
        int opened = 0;
        for (int i = 0; i < 3; i++) {
            // A nameKey of location.velvarix.x checks the finds x@0, x@1 and x@2.
            if (prog.hasFind(rift + "@" + i)) opened++;
        }
        // Adds the translated count of opened caches out of three to the base line.
        return base.m_6881_().m_7220_(Component.m_237110_(
                "expedition.velvarix.hud_caches", opened, 3));
    }

    private static Component findsBase(Minecraft mc, S2CSiege siege) {
        if (siege.findsTotal <= 0) return null;    // no finds in this region
        // All finds done: a completion line with no direction.
        if (siege.finds >= siege.findsTotal)
            return Component.m_237110_("explore.velvarix.hud_done", siege.finds, siege.findsTotal);
        if (siege.find == null)                    // no known position for the next find
            return Component.m_237110_("explore.velvarix.hud_progress", siege.finds, siege.findsTotal);

        // Offsets run to the centre of the find block and use only x and z, so height differences
        // do not count toward dist.
        double dx = siege.find.m_123341_() + 0.5 - mc.f_91074_.m_20185_();
        double dz = siege.find.m_123343_() + 0.5 - mc.f_91074_.m_20189_();
        int dist = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
        // For dx = 0 and dz = 10, atan2 gives 90 degrees, so bearing is 0 and dist is 10; rel then
        // subtracts the player's m_146908_ value for arrowKey.
        float bearing = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        float rel = Mth.m_14177_(bearing - mc.f_91074_.m_146908_());
        return Component.m_237110_("explore.velvarix.hud",
                siege.finds, siege.findsTotal, Component.m_237115_(arrowKey(rel)), dist);
    }

    /**
     * A small panel with only the region name and its exploration line, shown
     * once the siege panel itself is gone.
     */
    private static void explorePanel(GuiGraphics g, Minecraft mc, S2CSiege siege, int width) {
        Font font = mc.f_91062_;
        Component title = Component.m_237115_(siege.nameKey);
        Component line = findsLine(mc, siege);
        // Returns before reserving any column space, so no empty panel is drawn.
        if (line == null) return;

        // The width is capped at 200 here, unlike the siege hint's 190, with the same bounds
        // applied next.
        int needed = Math.max(font.m_92852_(title), Math.min(font.m_92852_(line), 200));
        needed = Mth.m_14045_(needed, 110, Math.max(120, width / 3 - PAD * 2));
        List<FormattedCharSequence> lines = font.m_92923_(line, needed);
        int w = needed + PAD * 2;
        // One title row plus one row per wrapped finds line.
        int h = PAD * 2 + ROW + lines.size() * ROW;
        int x = MARGIN;
        int y = LeftColumn.reserve(h);
        Surface.hud(g, x, y, w, h, Ink.solid(0xC9A86A), 1f);

        int by = y + PAD;
        Layout.drawLeft(g, font, title, x + PAD, by, needed, COL_TEXT);
        by += ROW;
        for (FormattedCharSequence l : lines) {
            g.m_280649_(font, l, x + PAD, by, COL_FIND, false);
            by += ROW;
        }
    }

    /**
     * The order matches the indexes used by steps, CAMPS through the final rebuild, and every key
     * is also measured when sizing the panel.
     */
    private static final String[] STEP_KEYS = {
            "siege.velvarix.step.camps", "siege.velvarix.step.waves",
            "siege.velvarix.step.warden", "siege.velvarix.step.rebuild"};

    /**
     * The siege steps as a row of cells: finished steps in green, the current
     * one highlighted in the accent, the rest dimmed.
     */
    private static void steps(GuiGraphics g, Font font, int x, int y, int width, S2CSiege s, int accent) {
        final int H = STEP_H;
        final int GAP = PIP_GAP;
        // Among the stages render lets through, FREED is the one that lands in the default,
        // marking the first three steps done.
        int current = switch (s.stage) {
            case CAMPS                   -> 0;
            case WAVES, MOP_UP           -> 1;
            case WARDEN                  -> 2;
            default                      -> 3;
        };
        /* Cells share the width evenly; the remainder goes to the first cells. */
        int avail = width - GAP * (STEP_KEYS.length - 1);
        int sx = x;
        for (int i = 0; i < STEP_KEYS.length; i++) {
            // For width 146, avail is 137 = 4 * 34 + 1, so the cells are 35, 34, 34 and 34 wide.
            int w = avail / STEP_KEYS.length + (i < avail % STEP_KEYS.length ? 1 : 0);
            boolean done = i < current, here = i == current;
            // The current cell gets a darker backing, and the next call adds a 2-pixel bar at its
            // bottom edge.
            g.m_280509_(sx, y, sx + w, y + H, here ? 0x66000000 : 0x33000000);
            g.m_280509_(sx, y + H - 2, sx + w, y + H, done ? COL_GOOD : here ? 0xFF000000 | (accent & 0xFFFFFF)
                    : 0x26FFFFFF);
            Component t = Component.m_237115_(STEP_KEYS[i]);
            int ink = done ? COL_GOOD : here ? COL_TEXT : COL_DIM;
            int tw = font.m_92852_(t);
            // Centred when the name fits with 2 pixels to spare on each side; otherwise it is
            // fitted into w - 4 by ROW - 1.
            if (tw <= w - 4) {
                g.m_280614_(font, t, sx + (w - tw) / 2, y + 2, ink, false);
            } else {
                Layout.drawFitted(g, font, t, sx + 2, y, w - 4, ROW - 1, ink);
            }
            sx += w + GAP;
        }
    }

    /** Accent colour for the current stage; the region's own tint outside the fixed ones. */
    private static int accentOf(S2CSiege s) {
        // WAVES and WARDEN use fixed colours, and FREED and RESTORED share one green. A tint of 0
        // falls back to a default colour.
        return switch (s.stage) {
            case WAVES  -> Ink.solid(s.trial == 3 ? 0x5FD0E8             // Totems
                    : s.trial == 4 ? 0x4FA8D8                              // Offering
                    : 0xD4553C);
            case WARDEN -> Ink.solid(0xB04CC9);
            case FREED, RESTORED -> Ink.solid(0x4FBF6A);
            default     -> Ink.solid(s.tint == 0 ? 0x2790B4 : s.tint);
        };
    }

    /** Trial names, indexed by the siege's trial number. */
    private static final String[] TRIALS = {"waves", "leaders", "timed", "totems", "offering"};

    /**
     * Only a trial from 1 to 4 renames the WAVES stage, for example trial 2 gives
     * siege.velvarix.trial.timed; trial 0 or an out-of-range value keeps the plain key.
     */
    private static String stageKey(S2CSiege s) {
        if (s.stage == S2CSiege.Stage.WAVES && s.trial > 0 && s.trial < TRIALS.length)
            return "siege.velvarix.trial." + TRIALS[s.trial];
        return stageKey(s.stage);
    }

    private static String stageKey(S2CSiege.Stage stage) {
        return switch (stage) {
            case CAMPS  -> "siege.velvarix.stage.camps";
            case MOP_UP -> "siege.velvarix.stage.mop_up";
            case WAVES  -> "siege.velvarix.stage.waves";
            case WARDEN -> "siege.velvarix.stage.warden";
            case FREED  -> "siege.velvarix.stage.freed";
            // CLEAR, RESTORED and any other stage share the clear key.
            default     -> "siege.velvarix.stage.clear";
        };
    }

    private static Component tallyOf(S2CSiege s) {
        return switch (s.stage) {
            case CAMPS  -> Component.m_237110_("siege.velvarix.camps", s.campsCleared, s.campsTotal);
            case MOP_UP -> Component.m_237110_("siege.velvarix.left", s.garrison);
            // During waves campsCleared and campsTotal serve as the wave counters; trial 2 adds
            // the remaining s.left only while it is positive.
            case WAVES  -> switch (s.trial) {
                case 2 -> s.left > 0
                        ? Component.m_237110_("siege.velvarix.wave_timed",
                                s.campsCleared, s.campsTotal, s.left)
                        : Component.m_237110_("siege.velvarix.wave", s.campsCleared, s.campsTotal);
                case 3 -> Component.m_237110_("siege.velvarix.totems",
                        s.campsCleared, s.campsTotal);
                case 4 -> Component.m_237110_("siege.velvarix.offering",
                        s.campsCleared, s.campsTotal);
                default -> Component.m_237110_("siege.velvarix.wave", s.campsCleared, s.campsTotal);
            };
            // A wardenHealth of 0.375 is shown as 38.
            case WARDEN -> Component.m_237110_("siege.velvarix.warden_hp",
                                    Math.round(s.wardenHealth * 100));
            // FREED shows the rebuild count, worksDone of worksTotal.
            default     -> Component.m_237110_("siege.velvarix.works",
                                    s.worksDone, s.worksTotal);
        };
    }

    private static Component alliesLine(S2CSiege s) {
        return Component.m_237110_("siege.velvarix.allies", s.allies);
    }

    private static Component hintOf(S2CSiege s) {
        return switch (s.stage) {
            case CAMPS  -> s.garrison > 0
                    ? Component.m_237110_("siege.velvarix.hint.garrison", s.garrison)
                    : Component.m_237115_("siege.velvarix.hint.camps");
            // The trial index is capped at the last entry, so any trial above 4 names the offering
            // trial here.
            case MOP_UP -> s.trial > 0
                    ? Component.m_237110_("siege.velvarix.hint.mop_up_trial", s.garrison,
                    Component.m_237115_("siege.velvarix.trial."
                            + TRIALS[Math.min(TRIALS.length - 1, s.trial)]))
                    : Component.m_237110_("siege.velvarix.hint.mop_up", s.garrison);
            case WAVES  -> switch (s.trial) {
                case 1 -> Component.m_237115_("siege.velvarix.hint.leaders");
                case 2 -> Component.m_237115_("siege.velvarix.hint.timed");
                case 3 -> Component.m_237115_("siege.velvarix.hint.totems");
                // The count left is never negative: 5 total with 2 cleared gives 3.
                case 4 -> Component.m_237110_("siege.velvarix.hint.offering",
                        Math.max(0, s.campsTotal - s.campsCleared));
                default -> s.garrison > 0
                    ? Component.m_237110_("siege.velvarix.hint.waves", s.garrison)
                    : Component.m_237115_("siege.velvarix.hint.waves_next");
            };
            case WARDEN -> Component.m_237115_("siege.velvarix.hint.warden");
            case FREED  -> Component.m_237115_("siege.velvarix.hint.freed");
            // Stages without a hint give an empty component, which still takes one row in the
            // sizing.
            default     -> Component.m_237119_();
        };
    }

    /** Direction and distance to the current objective. */
    private static Component bearingOf(Minecraft mc, S2CSiege s) {
        // With no objective, CAMPS uses the none key and every other stage the unknown key.
        if (s.objective == null)
            return Component.m_237115_(s.stage == S2CSiege.Stage.CAMPS
                    ? "siege.velvarix.bearing.none" : "siege.velvarix.bearing.unknown");

        BlockPos o = s.objective;
        double dx = o.m_123341_() + 0.5 - mc.f_91074_.m_20185_();
        double dz = o.m_123343_() + 0.5 - mc.f_91074_.m_20189_();
        int dist = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
        float bearing = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        float rel = Mth.m_14177_(bearing - mc.f_91074_.m_146908_());

        /* What the objective is depends on the stage and trial. */
        String what = switch (s.stage) {
            case CAMPS  -> "siege.velvarix.bearing";
            case WAVES  -> s.trial == 1 ? "siege.velvarix.bearing.leader"
                         : s.trial == 3 ? "siege.velvarix.bearing.totem"
                         : "siege.velvarix.bearing.mob";
            case WARDEN -> "siege.velvarix.bearing.warden";
            default     -> "siege.velvarix.bearing.mob";
        };
        return Component.m_237110_(what, Component.m_237115_(arrowKey(rel)), dist);
    }

    /**
     * Eight 45-degree sectors centred on 0, ±45, ±90 and ±135. Each upper edge is inclusive, so
     * 22.5 is ahead and -22.5 is ahead_left. Anything not matched, such as 170, is behind.
     */
    private static String arrowKey(float rel) {
        // The input is passed through Mth.m_14177_ again before the ranges are tested.
        float b = Mth.m_14177_(rel);
        if (b > -22.5f && b <= 22.5f)    return "siege.velvarix.arrow.ahead";
        if (b > 22.5f && b <= 67.5f)     return "siege.velvarix.arrow.ahead_right";
        if (b > 67.5f && b <= 112.5f)    return "siege.velvarix.arrow.right";
        if (b > 112.5f && b <= 157.5f)   return "siege.velvarix.arrow.back_right";
        if (b > -67.5f && b <= -22.5f)   return "siege.velvarix.arrow.ahead_left";
        if (b > -112.5f && b <= -67.5f)  return "siege.velvarix.arrow.left";
        if (b > -157.5f && b <= -112.5f) return "siege.velvarix.arrow.back_left";
        return "siege.velvarix.arrow.behind";
    }

    /** A cairn pip: solid with an accent core while standing, faded once broken. */
    private static void cairnPip(GuiGraphics g, int px, int py, boolean cleared, int accent) {
        // Cleared cairns fade to a translucent white; standing ones use COL_BAD.
        int ink = cleared ? 0x40FFFFFF : COL_BAD;
        /* stacked rows of width 4, 6 and 8 form the cairn */
        g.m_280509_(px + 2, py,     px + PIP - 2, py + 2,       ink);
        g.m_280509_(px + 1, py + 2, px + PIP - 1, py + PIP - 3, ink);
        g.m_280509_(px,     py + PIP - 3, px + PIP, py + PIP,   ink);
        // A 2 by 2 accent core sits on the middle row only while the cairn stands.
        if (!cleared) g.m_280509_(px + 3, py + 2, px + PIP - 3, py + 4,
                0xFF000000 | (accent & 0xFFFFFF));
    }
}
