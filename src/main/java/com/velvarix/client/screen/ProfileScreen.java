/*
 * Draws the local player's profile panel from the client progress cache. A fixed head card holds
 * the face, name, worn skin, chapter and both wallets. Below it, a scrolling body holds six stat
 * tiles, detail rows and a records section with ranked trophy rows. Init sizes the panel to the
 * body height it computes from the tile grid and the current trophy count, so that height stays
 * fixed until the next init. Render draws the body offset by scroll inside a scissor rectangle;
 * the scroll handler and the scroll bar share one limit: body height less visible body height.
 */
package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.ClientAppearances;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.ClientSkins;
import com.velvarix.client.ScreenTrail;
import com.velvarix.client.widget.Icons;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.ScrollBar;
import com.velvarix.cosmetic.Appearance;
import com.velvarix.data.VelvaRixData;
import com.velvarix.ship.ShipUpgrade;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The player's profile: a head card, stat tiles, details and records, read
 * from the local progress cache. The body scrolls.
 */
@OnlyIn(Dist.CLIENT)
public class ProfileScreen extends Screen implements ScreenTrail.OwnEscape {

    private static final int PAD = 12;
    private static final int PANEL_W_MAX = 360;
    private static final int PANEL_W_MIN = 240;
    private static final int HEAD_H = 46;
    private static final int FACE = 32;
    private static final int TILE_H = 32;
    private static final int TILE_GAP = 6;
    private static final int SECTION_HEAD = 14;
    private static final int LINE = 12;
    /**
     * Least gap kept between the panel and the top and bottom of the screen.
     */
    private static final int SCREEN_MARGIN = 22;

    private final Screen parent;
    private final ScrollBar bar = new ScrollBar();

    /**
     * Layout computed in init and read by render, scrolling and the scroll bar.
     */
    private int panelW, panelH, panelX, panelY, bodyTop, bodyBottom, bodyHeight, scroll;

    public ProfileScreen(Screen parent) {
        super(Component.m_237115_("profile.velvarix.title"));
        this.parent = parent;
    }

    /** Columns of stat tiles that the panel width can carry. */
    private int columns() {
        // Example: a panelW of 276 is under the 300px threshold and gives 2 columns.
        return panelW >= 300 ? 3 : 2;
    }

    /** Rows of stat tiles for {@link #columns()} columns. */
    private int tileRows() {
        // Ceiling division of the six tiles: 3 columns gives (6 + 2) / 3 = 2 rows, and 2 columns
        // gives 7 / 2 = 3.
        return (6 + columns() - 1) / columns();
    }

    @Override
    protected void m_7856_() {
        m_169413_();

        // Width is the screen less padding, held to 240..360; below 264px of screen width it stays
        // 240.
        panelW = Math.max(PANEL_W_MIN, Math.min(PANEL_W_MAX, f_96543_ - PAD * 2));

        int tilesH = tileRows() * TILE_H + (tileRows() - 1) * TILE_GAP;
        // Body height sums the tile grid, a gap, the details heading and its lines, the records
        // heading and one line per record row. recordLines reads the cache now, so trophies gained
        // while the screen is open change the height only on the next init.
        bodyHeight = tilesH + PAD + SECTION_HEAD
                + LINE * 4 + 8 + SECTION_HEAD + LINE * recordLines();

        // 110 is 12 + 46 + 10 above the body plus 12 + 20 + 10 below it, matching bodyTop and
        // bodyBottom. The panel is never shorter than this chrome plus 24px of body.
        int chrome = 110;
        int wanted = chrome + bodyHeight;
        int available = Math.max(chrome + 24, f_96544_ - SCREEN_MARGIN * 2);
        // Example: a screen height of 240 and a body of 300 give available = max(134, 196) = 196,
        // so panelH is 196 and the body scrolls.
        panelH = Math.min(wanted, available);
        panelX = f_96543_ / 2 - panelW / 2;
        // Leave room for the crown above the panel.
        panelY = Math.max(SCREEN_MARGIN, Logo.fitTop(f_96544_, panelH + 14) + 14);

        bodyTop = panelY + PAD + HEAD_H + 10;
        // 20 is the Back button's height, with a 10px gap above it.
        bodyBottom = panelY + panelH - PAD - 20 - 10;
        // Re-clamped because a resize or a changed trophy count can shrink the scroll range.
        scroll = Mth.m_14045_(scroll, 0, Math.max(0, bodyHeight - (bodyBottom - bodyTop)));

        m_142416_(new OceanButton(panelX + PAD, panelY + panelH - PAD - 20, panelW - PAD * 2, 20,
                Component.m_237115_("gui.back"), b -> m_7379_()).noIcon());
    }

    private int maxScroll() {
        // How far the body can move; zero when it all fits.
        return Math.max(0, bodyHeight - (bodyBottom - bodyTop));
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (maxScroll() <= 0) {
            // With nothing to scroll, the wheel falls through to the default handling.
            return super.m_6050_(mx, my, delta);
        }
        // One 12px line per notch.
        scroll = Mth.m_14045_(scroll - (int) Math.signum(delta) * LINE, 0, maxScroll());
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dim the background.
        m_280273_(graphics);
        // An extra translucent black layer over the whole screen, on top of the standard
        // background.
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0x88000000);

        FCScreenStyle.panel(graphics, panelX, panelY, panelW, panelH);
        Logo.crown(graphics, f_96543_ / 2, panelY, f_96539_);

        PlayerProgress p = ClientProgress.get();
        int x = panelX + PAD;
        int right = panelX + panelW - PAD;
        int inner = panelW - PAD * 2;

        head(graphics, p, x, right, inner, panelY + PAD);

        // Clip the scrolling body to its area.
        graphics.m_280588_(panelX + 1, bodyTop, panelX + panelW - 1, bodyBottom);
        // The body starts at bodyTop moved up by scroll; content outside the body area is cut off
        // by the scissor.
        int y = bodyTop - scroll;
        y = tiles(graphics, p, x, inner, y) + PAD;
        details(graphics, p, x, right, inner, y);
        // Ends the clip; without it, the scroll bar and button drawn afterwards would be clipped
        // too.
        graphics.m_280618_();

        // Gets the total and visible heights, the same pair maxScroll uses.
        bar.draw(graphics, right + 2, bodyTop, bodyBottom, bodyHeight, bodyBottom - bodyTop, scroll);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    // ---- header -------------------------------------------------------

    private int head(GuiGraphics g, PlayerProgress p, int x, int right, int inner, int y) {
        // Draws the 46px head card and returns its bottom edge.
        FCScreenStyle.inset(g, x, y, inner, HEAD_H);
        g.m_280024_(x + 1, y + 1, right - 1, y + HEAD_H - 1, 0x40174E6B, 0x100B1620);

        int faceX = x + 7;
        int faceY = y + 7;
        face(g, faceX, faceY);

        int tx = faceX + FACE + 9;
        int textW = right - 9 - tx;
        Layout.drawLeft(g, f_96547_, name(), tx, y + 9, textW, 0xFFE9F1F6);
        // What they are wearing, not a description of themselves.
        Component fisherman = fishermanName();
        // The worn skin is right-aligned on the second line. The width drawRight returns, plus
        // 8px, is taken from the chapter title's width so the two don't overlap. With no skin, the
        // title gets the whole line.
        int wornW = fisherman == null ? 0 : Layout.drawRight(g, f_96547_, fisherman,
                right - 9, y + 21, textW / 2, 0xFF9DB0C0) + 8;
        Layout.drawLeft(g, f_96547_, Component.m_237115_(p.chapter().titleKey()),
                tx, y + 21, textW - wornW, 0xFF6FD0DD);

        // Both wallets on one line.
        int pearlW = Icons.walletWidth(f_96547_, p.premium(), true);
        // The premium wallet is placed by its measured width so it ends at the right margin; coins
        // start at the text column.
        Icons.wallet(g, f_96547_, p.premium(), true, right - 9 - pearlW, y + 33, 0xE58CFF);
        Icons.wallet(g, f_96547_, p.coins(), false, tx, y + 33, 0xF5C542);
        return y + HEAD_H;
    }

    private Component name() {
        Minecraft mc = Minecraft.m_91087_();
        // Before a player exists, the screen title is shown in place of the name.
        return mc.f_91074_ == null
                ? Component.m_237115_("profile.velvarix.title")
                : Component.m_237113_(mc.f_91074_.m_36316_().getName());
    }

    /**
     * The 8x8 front and overlay faces of the skin, both drawn at the same
     * size.
     */
    private void face(GuiGraphics g, int x, int y) {
        Minecraft mc = Minecraft.m_91087_();
        // The dark frame and fill are drawn first, so with no player or no skin the face box stays
        // a plain square.
        g.m_280509_(x - 1, y - 1, x + FACE + 1, y + FACE + 1, 0xFF0B1620);
        g.m_280509_(x, y, x + FACE, y + FACE, 0xFF16344C);
        if (mc.f_91074_ == null) {
            return;
        }
        ResourceLocation self = ClientSkins.self();
        if (self == null) {
            return;
        }
        // Both blits scale an 8x8 patch of the 64x64 skin to 32x32: u 8, v 8 is the face, and u
        // 40, v 8 is the overlay layer drawn over it.
        g.m_280411_(self, x, y, FACE, FACE, 8, 8, 8, 8, 64, 64);
        g.m_280411_(self, x, y, FACE, FACE, 40, 8, 8, 8, 64, 64);
    }

    /**
     * What they are wearing: the kind of custom skin, or the name of the
     * chosen skin; null if there is neither.
     */
    private Component fishermanName() {
        Appearance look = ClientAppearances.self();
        // A custom skin takes precedence over a chosen one and is named only by its kind, HD or
        // own.
        if (look != null && look.customSkin()) {
            return Component.m_237115_(look.skinHd()
                    ? "character.velvarix.skin_hd" : "character.velvarix.skin_own");
        }
        return look == null || look.skin() == null ? null
                : Component.m_237115_(look.skin().translationKey());
    }

    // ---- stats --------------------------------------------------------

    private int tiles(GuiGraphics g, PlayerProgress p, int x, int inner, int y) {
        int cols = columns();
        // Example: inner 252 with 2 columns gives (252 - 6) / 2 = 123px tiles.
        int tileW = (inner - (cols - 1) * TILE_GAP) / cols;
        // Six value/label pairs; tileRows assumes exactly six.
        String[][] cells = {
                {Units.grouped(p.totalCatches()), "profile.velvarix.catches"},
                {p.uniqueSpecies() + " / " + VelvaRixData.allSpecies().size(), "profile.velvarix.species"},
                {Units.kg(p.heaviestEver(), 2).getString(), "profile.velvarix.heaviest"},
                {p.unlocked().size() + " / " + VelvaRixData.allLocations().size(), "profile.velvarix.charted"},
                {Units.grouped(p.coinsEarned()), "profile.velvarix.earned"},
                {String.valueOf(p.dailyStreak()), "profile.velvarix.streak"},
        };

        int rows = tileRows();
        for (int i = 0; i < cells.length; i++) {
            // Row-major order: with 3 columns, tile 4 lands at column 1, row 1.
            int col = i % cols;
            int row = i / cols;
            int tx = x + col * (tileW + TILE_GAP);
            int ty = y + row * (TILE_H + TILE_GAP);
            tile(g, tx, ty, tileW, cells[i][0], cells[i][1]);
        }
        // Returns the grid's bottom edge, with no trailing gap.
        return y + rows * TILE_H + (rows - 1) * TILE_GAP;
    }

    private void tile(GuiGraphics g, int x, int y, int w, String value, String label) {
        FCScreenStyle.inset(g, x, y, w, TILE_H);
        g.m_280024_(x + 1, y + 1, x + w - 1, y + TILE_H - 1, 0x33132C3E, 0x0C0B1620);
        // A 1px accent line along the top of the tile.
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 2, 0x666FD0DD);

        // Value and label are each held to the tile width less 4px on each side.
        Layout.drawFitted(g, f_96547_, Component.m_237113_(value), x + 4, y + 4, w - 8, 10, 0xFFE9F1F6);
        Layout.drawFitted(g, f_96547_, Component.m_237115_(label), x + 4, y + 18, w - 8, 9, 0xFF9DB0C0);
    }

    // ---- details ------------------------------------------------------

    private void details(GuiGraphics g, PlayerProgress p, int x, int right, int inner, int y) {
        Layout.drawLeft(g, f_96547_, Component.m_237115_("profile.velvarix.more"), x, y, inner, 0xFF6FD0DD);
        // A 1px rule under the heading.
        g.m_280509_(x, y + SECTION_HEAD - 4, right, y + SECTION_HEAD - 3, 0xFF0A1017);
        y += SECTION_HEAD;

        y = row(g, x, right, inner, y, "profile.velvarix.hull",
                Component.m_237113_(String.valueOf(p.ship().tier(ShipUpgrade.HULL))));
        y = row(g, x, right, inner, y, "profile.velvarix.goals",
                Component.m_237113_(String.valueOf(p.goalsDone())));
        y = row(g, x, right, inner, y, "profile.velvarix.kills",
                Component.m_237113_(Units.grouped(p.tidespawnKills())));
        // An 8px gap before the records section.
        records(g, p, x, right, inner, y + 8);
    }

    // ---- records ------------------------------------------------------

    /**
     * Lines in the records section: three fixed rows plus one per trophy
     * species, capped at {@link #MAX_TROPHY_ROWS}.
     */
    private int recordLines() {
        PlayerProgress p = ClientProgress.get();
        // A null cache counts only the three fixed rows.
        return 3 + (p == null ? 0 : Math.min(MAX_TROPHY_ROWS, p.trophies().size()));
    }

    /** Most trophy rows drawn before the section stops growing. */
    private static final int MAX_TROPHY_ROWS = 12;

    private void records(GuiGraphics g, PlayerProgress p, int x, int right, int inner, int y) {
        Layout.drawLeft(g, f_96547_, Component.m_237115_("profile.velvarix.records"), x, y, inner, 0xFF6FD0DD);
        g.m_280509_(x, y + SECTION_HEAD - 4, right, y + SECTION_HEAD - 3, 0xFF0A1017);
        y += SECTION_HEAD;

        y = row(g, x, right, inner, y, "profile.velvarix.biggest", p.heaviestSpecies() == null
                ? Component.m_237115_("profile.velvarix.none")
                : Component.m_237110_("profile.velvarix.fish_kg",
                        speciesName(p.heaviestSpecies()), Units.kg(p.heaviestEver(), 2), date(p.heaviestAt())));
        y = row(g, x, right, inner, y, "profile.velvarix.costliest", p.costliestSpecies() == null
                ? Component.m_237115_("profile.velvarix.none")
                : Component.m_237110_("profile.velvarix.fish_price",
                        speciesName(p.costliestSpecies()), Units.price(p.costliestValue(), false), date(p.costliestAt())));
        y = row(g, x, right, inner, y, "profile.velvarix.trophies",
                Component.m_237110_("profile.velvarix.trophy_counts", p.trophyCount(false), p.trophyCount(true)));

        // Most trophies first; one of the second count weighs a hundred of the first.
        List<Map.Entry<ResourceLocation, int[]>> order = new ArrayList<>(p.trophies().entrySet());
        // Sorted descending by the first count plus 100 times the second: [5, 1] scores 105 and
        // ranks above [90, 0] at 90. The sort is stable, so ties keep the map's iteration order.
        order.sort((a, b) -> Integer.compare(b.getValue()[0] + b.getValue()[1] * 100,
                a.getValue()[0] + a.getValue()[1] * 100));
        // Shares MAX_TROPHY_ROWS with recordLines, so the drawn rows match the height init
        // reserved.
        for (int i = 0; i < order.size() && i < MAX_TROPHY_ROWS; i++) {
            Map.Entry<ResourceLocation, int[]> fish = order.get(i);
            Component score = Component.m_237110_("profile.velvarix.trophy_counts",
                    fish.getValue()[0], fish.getValue()[1]);
            // The score takes at most half the width; the name gets what is left, less 8px.
            int scoreW = Math.min(f_96547_.m_92852_(score), inner / 2);
            int left = Layout.drawRight(g, f_96547_, score, right, y, scoreW, 0xFFE9F1F6);
            // Two spaces indent each species under the trophy heading.
            Layout.drawLeft(g, f_96547_, Component.m_237113_("  ").m_7220_(speciesName(fish.getKey())),
                    x, y, inner - left - 8, 0xFF9DB0C0);
            y += LINE;
        }
    }

    private static Component speciesName(ResourceLocation id) {
        // Known species are translated and coloured by rarity; an unknown id shows only its path.
        return VelvaRixData.species(id)
                .map(s -> Component.m_237115_(s.nameKey()).m_130948_(s.rarity().color()))
                .orElse(Component.m_237113_(id.m_135815_()));
    }

    private static String date(long millis) {
        // Zero or negative means no time was recorded, so the date is left blank.
        if (millis <= 0) {
            return "";
        }
        // Two-digit year, in the system time zone.
        return DateTimeFormatter.ofPattern("dd.MM.yy")
                .format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    /** A label and its value on one line, the value held to the right edge. */
    private int row(GuiGraphics g, int x, int right, int inner, int y, String key, Component value) {
        // The value takes at most two thirds of the width and stays right-aligned; the label gets
        // the remainder, less 8px.
        int valueW = Math.min(f_96547_.m_92852_(value), inner * 2 / 3);
        int left = Layout.drawRight(g, f_96547_, value, right, y, valueW, 0xFFE9F1F6);
        Layout.drawLeft(g, f_96547_, Component.m_237115_(key), x, y, inner - left - 8, 0xFF9DB0C0);
        // Each row moves y down by one 12px line.
        return y + LINE;
    }

    @Override
    public boolean m_7043_() {
        // False keeps the game running while the screen is open.
        return false;
    }

    @Override
    public void m_7379_() {
        // Returns to the screen this one was opened from rather than to the game.
        Minecraft.m_91087_().m_91152_(parent);
    }
}
