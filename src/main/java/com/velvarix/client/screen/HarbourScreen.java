/*
 * Shows a centred harbour menu whose contents depend on a mode: a grid of actions, an island
 * sub-menu, or a searchable player picker for visit, trust, untrust or gift. Every change of mode,
 * filter or scroll position rebuilds all widgets from scratch through rebuild(), so mode, scroll
 * and filter are the only state carried between builds. Picker buttons and Enter send the mode's
 * command prefix plus a player name through run(), which strips a leading slash, sends the text
 * over the player's connection and closes the screen. Rendering and scrolling recompute the
 * filtered player list so they agree with the rows last built.
 */
package com.velvarix.client.screen;

import com.velvarix.client.ScreenTrail;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.OceanTheme;
import com.velvarix.client.widget.ScrollBar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

/**
 * The in-game harbour menu. Sub-panels (island, and the visit / trust /
 * untrust / gift player pickers) are drawn in the same panel.
 *
 * <p>Layout: a centred panel with two columns. Each cell is an
 * {@link OceanButton}.
 */
@OnlyIn(Dist.CLIENT)
public class HarbourScreen extends Screen implements ScreenTrail.OwnEscape {

    /**
     * Picker modes carry a command prefix ending in a space so a player name can be appended
     * directly; ACTIONS and ISLAND have none, which is what picker() tests.
     */
    private enum Mode {
        ACTIONS, ISLAND,
        VISIT("/velvarix visit "),
        TRUST("/velvarix trust "),
        UNTRUST("/velvarix untrust "),
        GIFT("/velvarix gift ");

        private final String command;

        Mode() {
            this(null);
        }

        Mode(String command) {
            this.command = command;
        }

        /**
         * For example, VISIT gives "harbour.velvarix.pick.visit"; the heading uses the screen
         * title instead when in ACTIONS.
         */
        String titleKey() {
            return "harbour.velvarix.pick." + name().toLowerCase(Locale.ROOT);
        }

        boolean picker() {
            return command != null;
        }
    }

    private static final int PANEL_PADDING = 8;

    private static final int ROW_H = 20;

    /**
     * Holds the buttons added through add() for the current build; it is cleared before each build
     * so it never mixes modes.
     */
    private final List<AbstractWidget> grid = new ArrayList<>();
    private final ScrollBar bar = new ScrollBar();
    private Mode mode = Mode.ACTIONS;
    private int scroll;
    /**
     * Survives rebuilds so the search box can be refilled with it; only open() resets it to empty.
     */
    private String filter = "";
    private EditBox search;

    private int panelX;
    private int panelY;
    /**
     * Starting value only; each build replaces it with OceanTheme.columnFor of the screen width.
     */
    private int col = 176;
    private int panelW;
    private int panelH;

    public HarbourScreen() {
        super(Component.m_237115_("harbour.velvarix.title"));
    }

    @Override
    protected void m_7856_() {
        grid.clear();
        m_169413_();
        // With col = 176 and gap 8, every panel is 176*2 + 8 + 8*2 = 376 wide.
        col = OceanTheme.columnFor(f_96543_);
        if (mode == Mode.ACTIONS) {
            buildActions();
        } else if (mode == Mode.ISLAND) {
            buildIsland();
        } else {
            buildPicker();
        }
    }

    private void buildActions() {
        int gap = 8;
        panelW = col * 2 + gap + PANEL_PADDING * 2;
        panelH = 116;
        panelX = f_96543_ / 2 - panelW / 2;
        // Logo.fitTop is asked to fit the panel plus 14 extra pixels, and the panel is then moved
        // down by those 14; Logo.crown later draws the heading at panelY.
        panelY = Logo.fitTop(f_96544_, panelH + 14) + 14;

        int leftX = panelX + PANEL_PADDING;
        int rightX = leftX + col + gap;
        int y = panelY + PANEL_PADDING;

        // Row 1: Sail (full width).
        add(new OceanButton(leftX, y, col * 2 + gap, ROW_H,
                Component.m_237115_("harbour.velvarix.sail"),
                b -> f_96541_.m_91152_(new TravelScreen()))
                .withIcon(-14184268, -9449251));
        y += ROW_H + 4;

        // Row 2: Home + Spawn.
        add(new OceanButton(leftX, y, col, ROW_H,
                Component.m_237115_("harbour.velvarix.home"), b -> run("/velvarix home"))
                .withIcon(-13254518, -6559546));
        add(new OceanButton(rightX, y, col, ROW_H,
                Component.m_237115_("harbour.velvarix.spawn"), b -> run("/velvarix spawn"))
                .withIcon(-14184268, -9449251));
        y += ROW_H + 4;

        // Row 3: Back + Visit.
        add(new OceanButton(leftX, y, col, ROW_H,
                Component.m_237115_("harbour.velvarix.back"), b -> run("/velvarix back")).noIcon());
        add(new OceanButton(rightX, y, col, ROW_H,
                Component.m_237115_("harbour.velvarix.visit"), b -> open(Mode.VISIT)).noIcon());
        y += ROW_H + 4;

        // Row 4: Info + Island.
        add(new OceanButton(leftX, y, col, ROW_H,
                Component.m_237115_("harbour.velvarix.info"),
                b -> f_96541_.m_91152_(new ProfileScreen(this))).noIcon());
        add(new OceanButton(rightX, y, col, ROW_H,
                Component.m_237115_("harbour.velvarix.island"), b -> open(Mode.ISLAND))
                .withIcon(-13254518, -6559546));
        y += ROW_H + 4;

        // Row 5: Done (full width).
        add(new OceanButton(leftX, y + 4, col * 2 + gap, ROW_H,
                Component.m_237115_("gui.done"), b -> m_7379_()).noIcon());
        // The Done row sits 4 pixels lower than the others, so the panel grows by one more row
        // step, from 116 to 140.
        panelH += ROW_H + 4;
    }

    private void buildIsland() {
        int gap = 8;
        panelW = col * 2 + gap + PANEL_PADDING * 2;
        panelH = 92;
        panelX = f_96543_ / 2 - panelW / 2;
        panelY = Logo.fitTop(f_96544_, panelH + 14) + 14;

        int leftX = panelX + PANEL_PADDING;
        int rightX = leftX + col + gap;
        int y = panelY + PANEL_PADDING;

        add(new OceanButton(leftX, y, col * 2 + gap, ROW_H,
                Component.m_237115_("harbour.velvarix.guests"),
                b -> f_96541_.m_91152_(new GuestsScreen(this))).noIcon());
        y += ROW_H + 4;
        add(new OceanButton(leftX, y, col, ROW_H,
                Component.m_237115_("harbour.velvarix.trust"), b -> open(Mode.TRUST))
                .withIcon(-13254518, -6559546));
        add(new OceanButton(rightX, y, col, ROW_H,
                Component.m_237115_("harbour.velvarix.untrust"), b -> open(Mode.UNTRUST))
                .withIcon(-1874609, -4699592));
        y += ROW_H + 4;
        add(new OceanButton(leftX, y, col * 2 + gap, ROW_H,
                Component.m_237115_("harbour.velvarix.gift"), b -> open(Mode.GIFT))
                .withIcon(-2065448, -539408));
        y += ROW_H + 4;
        add(new OceanButton(leftX, y + 4, col * 2 + gap, ROW_H,
                Component.m_237115_("gui.back"), b -> open(Mode.ACTIONS)).noIcon());
        // As in the actions grid, the Back row is shifted down 4, so the height grows from 92 to
        // 116.
        panelH += ROW_H + 4;
    }

    private void buildPicker() {
        List<PlayerInfo> candidates = onlinePlayers();
        int gap = 8;
        // Between one and eight rows are shown; one row is kept even with no players so the
        // empty-list message has room.
        int rows = Math.min(Math.max(candidates.size(), 1), 8);
        panelW = col * 2 + gap + PANEL_PADDING * 2;
        int searchH = ROW_H;
        // For example, three players give 20 + 4 + 60 + 20 + 4 + 16 = 124, and no players give 84.
        panelH = searchH + 4 + ROW_H * rows + ROW_H + 4 + PANEL_PADDING * 2;
        panelX = f_96543_ / 2 - panelW / 2;
        panelY = Logo.fitTop(f_96544_, panelH + 14) + 14;

        int leftX = panelX + PANEL_PADDING;

        int y = panelY + PANEL_PADDING + searchH + 4;

        // The box is recreated on each rebuild, so its text is restored from filter and focus is
        // set again below; otherwise typing would stop after the first keystroke's rebuild.
        search = new EditBox(f_96547_, leftX + 1, panelY + PANEL_PADDING - 1 + 3, col * 2 + gap - 2, searchH - 4,
                Component.m_237115_("harbour.velvarix.search"));
        search.m_257771_(Component.m_237115_("harbour.velvarix.search").m_130940_(ChatFormatting.DARK_GRAY));
        search.m_94199_(16);
        search.m_94144_(filter);
        search.m_94151_(text -> {
            // Text equal to the current filter causes no rebuild, so only real edits reset
            // scrolling and rebuild the list.
            if (text.equals(filter)) {
                return;
            }
            filter = text;
            scroll = 0;
            rebuild();
        });
        m_142416_(search);
        m_264313_(search);
        search.m_93692_(true);

        // Clamps an old scroll offset after the filter shrinks the list; for example, 12 players
        // with 8 rows allow offsets 0 to 4.
        scroll = Math.min(scroll, Math.max(0, candidates.size() - rows));
        for (int i = 0; i < rows && i + scroll < candidates.size(); i++) {
            PlayerInfo player = candidates.get(i + scroll);
            String name = player.m_105312_().getName();
            // The name is captured per button, so each sends the command for its own player even
            // after mode changes are impossible without a rebuild.
            add(new OceanButton(leftX, y + i * ROW_H, col * 2 + gap, ROW_H - 2, Component.m_237113_(name),
                    b -> run(mode.command + name)).noIcon());
        }
        add(new OceanButton(leftX, y + rows * ROW_H + 4, col * 2 + gap, ROW_H,
                Component.m_237115_("gui.back"), b -> open(Mode.ACTIONS)).noIcon());
    }

    /**
     * Returns an empty list when there is no client, player or connection. Otherwise it excludes
     * the local player by UUID, keeps names containing the trimmed filter case-insensitively, and
     * sorts by name ignoring case.
     */
    private List<PlayerInfo> onlinePlayers() {
        List<PlayerInfo> out = new ArrayList<>();
        if (f_96541_ == null || f_96541_.f_91074_ == null || f_96541_.f_91074_.f_108617_ == null) {
            return out;
        }
        UUID self = f_96541_.f_91074_.m_20148_();
        String wanted = filter.trim().toLowerCase(Locale.ROOT);
        for (PlayerInfo player : f_96541_.f_91074_.f_108617_.m_105142_()) {
            if (player.m_105312_().getId().equals(self)) {
                continue;
            }
            if (!wanted.isEmpty() && !player.m_105312_().getName().toLowerCase(Locale.ROOT).contains(
                    wanted)) {
                continue;
            }
            out.add(player);
        }
        out.sort(Comparator.comparing(p -> p.m_105312_().getName(), String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    private void add(AbstractWidget widget) {
        grid.add(widget);
        m_142416_(widget);
    }

    /**
     * Clearing scroll and filter means each sub-panel opens at the top with an empty search.
     */
    private void open(Mode next) {
        mode = next;
        scroll = 0;
        filter = "";
        rebuild();
    }

    private void rebuild() {
        m_6575_(f_96541_, f_96543_, f_96544_);
    }

    /** Sends a command on the client and closes the menu. */
    private void run(String command) {
        // Without a connection nothing is sent and the screen stays open.
        if (f_96541_ == null || f_96541_.f_91074_ == null || f_96541_.f_91074_.f_108617_ == null) {
            return;
        }
        // A leading slash is removed, so "/velvarix home" is sent as "velvarix home".
        f_96541_.f_91074_.f_108617_.m_246623_(command.startsWith("/") ? command.substring(1) : command);
        m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        g.m_280509_(0, 0, f_96543_, f_96544_, 0x88000000);
        FCScreenStyle.panel(g, panelX, panelY, panelW, panelH);
        // Sub-panels use their mode's title key; the action grid uses the screen's own title.
        Component heading = mode == Mode.ACTIONS ? f_96539_ : Component.m_237115_(mode.titleKey());
        Logo.crown(g, f_96543_ / 2, panelY, heading);
        if (mode.picker()) {
            List<PlayerInfo> candidates = onlinePlayers();
            // Repeats buildPicker's row calculation so the scroll bar and empty message line up
            // with the buttons that were built.
            int rows = Math.min(Math.max(candidates.size(), 1), 8);
            int listTop = panelY + PANEL_PADDING + ROW_H + 4;
            bar.draw(g, panelX + panelW - PANEL_PADDING + 1, listTop, listTop + rows * ROW_H, candidates.size(), rows,
                    scroll);
            if (candidates.isEmpty()) {
                // The message key tells apart nobody online from nobody matching a non-blank
                // filter.
                Layout.drawCentered(g, f_96547_, Component.m_237115_(
                                filter.isBlank() ? "harbour.velvarix.nobody" : "harbour.velvarix.nobody_match"),
                        f_96543_ / 2, listTop + 4, panelW - PANEL_PADDING * 2, 0xFF9DB0C0);
            }
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (mode.picker()) {
            // Each wheel notch moves one row; the sign is flipped so a positive delta moves toward
            // the top. In picker mode the event is always reported as handled.
            return scrollBy(-(int) Math.signum(delta));
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (mode.picker()) {
            // A non-zero step means the click hit the scroll bar, which then scrolls instead of
            // passing the click to the widgets.
            int step = bar.clicked(mouseX, mouseY);
            if (step != 0) {
                return scrollBy(step);
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private boolean scrollBy(int rows) {
        int before = scroll;
        // Uses the same cap of eight visible rows as buildPicker, so the last offset shows the
        // final eight players.
        int max = Math.max(0, onlinePlayers().size() - 8);
        scroll = Math.max(0, Math.min(scroll + rows, max));
        if (scroll != before) {
            // Only a real change of offset rebuilds the buttons.
            rebuild();
        }
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape steps back one level: trust, untrust and gift return to the island menu, while
        // visit and the island menu return to the action grid.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && mode != Mode.ACTIONS) {
            open(mode.picker() && mode != Mode.VISIT ? Mode.ISLAND : Mode.ACTIONS);
            return true;
        }
        if (mode.picker() && ((keyCode == GLFW.GLFW_KEY_ENTER) || (keyCode == GLFW.GLFW_KEY_KP_ENTER))) {
            List<PlayerInfo> firstMatch = onlinePlayers();
            // Enter picks the first sorted match, but only once something has been typed, so an
            // empty search never sends a command.
            if (!firstMatch.isEmpty() && !filter.isBlank()) {
                run(mode.command + firstMatch.get(0).m_105312_().getName());
                return true;
            }
        }
        if (mode.picker() && search != null && search.m_93696_() && search.m_7933_(keyCode, scanCode,
                modifiers)) {
            return true;
        }
        // While the search box has focus, any other key except Escape is swallowed even if the box
        // ignored it, so it never reaches the screen's default handling.
        if (mode.picker() && search != null && search.m_93696_() && keyCode != GLFW.GLFW_KEY_ESCAPE) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        // Closes by passing null to the same client call the buttons use to switch screens.
        Minecraft.m_91087_().m_91152_(null);
    }
}
