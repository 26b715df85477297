package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.client.ClientCorpse;
import com.velvarix.client.ClientProgress;
import com.velvarix.client.ClientPvp;
import com.velvarix.client.ClientSea;
import com.velvarix.client.ClientSeaShips;
import com.velvarix.client.ClientSeaTasks;
import com.velvarix.client.CourseTarget;
import com.velvarix.client.FCKeys;
import com.velvarix.client.GuiFit;
import com.velvarix.client.HudStyle;
import com.velvarix.client.ScreenTrail;
import com.velvarix.client.SeaFogMap;
import com.velvarix.client.Tutorial;
import com.velvarix.client.WindowHints;
import com.velvarix.client.widget.Batch;
import com.velvarix.client.widget.CompassRose;
import com.velvarix.client.widget.Difficulty;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.IsleArt;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.Lines;
import com.velvarix.client.widget.MapUnroll;
import com.velvarix.client.widget.Markers;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.Parchment;
import com.velvarix.client.widget.Rings;
import com.velvarix.data.VelvaRixData;
import com.velvarix.entity.ShipEntity;
import com.velvarix.fish.FishSpecies;
import com.velvarix.item.TreasureMapItem;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.LocationManager;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2STravel;
import com.velvarix.net.s2c.S2CSeaState;
import com.velvarix.sea.IsleMeta;
import com.velvarix.sea.OpenSea;
import com.velvarix.sea.SeaIslands;
import com.velvarix.sea.SeaSpot;
import com.velvarix.sea.SeaWaters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Sea map: the open ocean on parchment, with every drop spot, your harbour,
 * other ships, the roaming shark and your course marker.
 *
 * Click a spot, your harbour or open water to pin a course there; right-click
 * clears it. Drag to pan, scroll to zoom.
 */
@OnlyIn(Dist.CLIENT)
public class SeaMapScreen extends Screen implements ScreenTrail.OwnBack, WindowHints.Anchor, GuiFit.Roomy {

    private static final int TOP_BAR = 24;
    /** Room kept at the top bar's right end for the {@link WindowHints} badge. */
    private static final int HINT_ROOM = 18;
    @Override
    public int[] hintBadge() { return new int[]{f_96543_ - 10 - 12, 6}; }
    /** Roomy for the toolbar row. */
    @Override public int minGuiWidth() { return 760; }
    @Override public int minGuiHeight() { return 440; }
    private static final int BOTTOM_BAR = 30;

    private static final int RING      = 0x55A57E52;
    private static final int EDGE      = 0xFF5B3B1E;
    private static final int HARBOUR   = 0xFF2F5D8A;  // your harbour
    private static final int DROP      = 0xFFC8641E;  // the active drop
    private static final int CAPTURE   = 0xFF7A3E9D;  // capture progress
    private static final int COURSE    = 0xFFF2C75C;  // course marker
    private static final int ISLE      = 0xFFF7EDD0;  // isle fill on the chart
    private static final int TEXT      = 0xFF5B3B1E;
    private static final int TEXT_SOFT = 0xFF8A6238;
    private static final int LINE_H    = 10;
    private static final int SHARK_INK = 0xFF2F6E8E;
    private static final int SAFE_INK  = 0xFF2F7A4A;  // the safe ring

    /** Scroll zoom limits. */
    private static final float MIN_ZOOM = 1.0f;
    private static final float MAX_ZOOM = 6.0f;

    // The view outlives the screen: reopening the map puts it back where you
    // left it.
    private static float zoom = 1.0f;
    private static double panX = 0.0, panZ = 0.0;

    private int mapY;
    private int mapH;
    /** Pixels per block at zoom 1 — everything scales from this, pan/zoom adjust it. */
    private double baseScale;
    private int cx;
    private int cy;

    private SeaSpot hovered;
    private ClientSea.Harbour hoveredHarbour;
    /** Screen position of the shark and of your harbour, for their labels; null when not drawn. */
    private int[] sharkAt;
    private int[] harbourAt;

    private final MapUnroll unroll = new MapUnroll();

    public SeaMapScreen() {
        super(Component.m_237115_("sea.velvarix.map.title"));
    }

    /** The island map button is offered only in a world that isn't the sea. */
    private static boolean islandMapAvailable() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ != null && !OpenSea.isSea(mc.f_91073_);
    }

    protected void m_7856_() {
        unroll.start();
        Tutorial.markMapOpened();
        mapY = TOP_BAR;
        mapH = f_96544_ - TOP_BAR - BOTTOM_BAR;
        cx = f_96543_ / 2;
        cy = mapY + mapH / 2;
        // This fits the outer edge of the sea to 44% of the smaller of width and map height at
        // zoom 1, so the whole sea is visible when the map opens. For example, an 800-wide screen
        // with mapH 400 and an edge of 8000 blocks gives 0.022 px per block, and the edge then
        // lies 176 px from the centre.
        baseScale = Math.min(f_96543_, mapH) * 0.44 / OpenSea.edge();

        // The toolbar row: buttons that can't act right now (no drop cache,
        // no pin) are greyed out.
        record Btn(String key, Runnable click, boolean on) {}
        List<Btn> row = new ArrayList<>();
        row.add(new Btn("sea.velvarix.map.course_drop", this::pinDrop, ClientSea.cache() != null));
        row.add(new Btn("map.velvarix.unpin", CourseTarget::unpin, CourseTarget.pinnedAt() != null));
        if (islandMapAvailable()) {
            row.add(new Btn("map.velvarix.island_map",
                    () -> f_96541_.m_91152_(new HarbourMapScreen()), true));
        }
        if (ClientSea.atSea()) {
            row.add(new Btn("sea.velvarix.map.home", this::goHome, true));
        }
        row.add(new Btn("gui.done", this::m_7379_, true));
        int gap = 8;
        // Buttons share the width left after a 12 px margin each side and the gaps, clamped to
        // 60..110 px. For example, width 800 with 5 buttons gives (800 - 24 - 32) / 5 = 148, which
        // clamps to 110. The row is then 582 px wide, starting at x = 109.
        int bw = Math.max(60, Math.min(110, (f_96543_ - 24 - gap * (row.size() - 1)) / row.size()));
        int total = bw * row.size() + gap * (row.size() - 1);
        int bx = (f_96543_ - total) / 2;
        // This centres the 20 px buttons vertically in the 30 px bottom bar, 5 px from its top.
        int by = f_96544_ - BOTTOM_BAR + (BOTTOM_BAR - 20) / 2;
        for (Btn b : row) {
            OceanButton ob = new OceanButton(bx, by, bw, 20,
                    Component.m_237115_(b.key()), x -> b.click().run()).noIcon();
            // The enabled flag is fixed once here from the state at open time. Pinning or
            // unpinning elsewhere only shows after the screen is rebuilt.
            ob.f_93623_ = b.on();
            // The home button is kept so that rendering can re-grey it each frame from the combat
            // state. The other buttons keep the enabled state they had when the screen was built.
            if ("sea.velvarix.map.home".equals(b.key())) homeButton = ob;
            bx += bw + gap;
            m_142416_(ob);
        }
    }

    /** Travel home; the button is greyed out while in combat or departing. */
    private void goHome() {
        FCNetwork.toServer(new C2STravel(LocationManager.HOME));
        m_7379_();
    }

    private OceanButton homeButton;

    /** Pins a course to the active drop's cache and closes the map. */
    private void pinDrop() {
        BlockPos drop = ClientSea.cache();
        SeaSpot active = ClientSea.active();
        if (drop == null || active == null) return;
        CourseTarget.pinAtSea(Component.m_237115_(active.nameKey()),
                new Vec3(drop.m_123341_() + 0.5, drop.m_123342_(), drop.m_123343_() + 0.5), 6.0);
        m_7379_();
    }

    private double scale() { return baseScale * zoom; }
    private float px(double wx) { return (float) (cx + (wx - panX) * scale()); }
    private float py(double wz) { return (float) (cy + (wz - panZ) * scale()); }
    private double worldX(double sx) { return panX + (sx - cx) / scale(); }
    private double worldZ(double sy) { return panZ + (sy - cy) / scale(); }

    // ------------------------------------------------------------------ //
    // Rendering
    // ------------------------------------------------------------------ //

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        m_280273_(g);
        Parchment.sheet(g, 0, 0, f_96543_, f_96544_);

        // Areas the labels keep clear of: the legend (or its folded tab), the
        // compass rose and the sea serpent.
        taken.clear();
        discs.clear();
        // A closed legend folds to its tab whenever it would cover the sea.
        int[] legendBox = legendRect();
        // An open legend is never folded. A closed one shows as a full box when it sits wholly off
        // the sea, and as a tab only when the full box would cover water.
        legendFolded = !legendOpen && coversSea(legendBox);
        int[] foldTab = legendTabRect();
        taken.add(legendFolded ? foldTab : legendBox);
        // This reserves the rose's box: 26 is the rose radius (ROSE_R), plus room for its
        // lettering around it.
        taken.add(new int[]{roseX() - 26 - 14, roseY() - 26 - 16, 80, 84});
        taken.add(serpentRect());
        // The scissor keeps all map content inside the band between the top and bottom bars. The
        // frame, bars and legend are drawn after it is lifted.
        g.m_280588_(0, mapY, f_96543_, mapY + mapH);
        Batch.draw(g, () -> {
            graticule(g);
            drawSea(g);
            serpent(g);
            drawRoutes(g);
        });
        // The order below matters. Harbours clear sharkAt and harbourAt and set harbourAt. Spots
        // set hovered and fill discs. Fog can then clear hovered for spots hidden under it. Labels
        // come last, so every mark is already in taken.
        drawSafeRing(g);
        drawHarbours(g, mouseX, mouseY);
        drawSpots(g, mouseX, mouseY);
        drawShips(g);
        drawShark(g);
        // Fog has to run after drawSpots, because it overrides the hover that drawSpots just
        // chose.
        fog(g);
        drawSpotLabels(g);
        // The far-waters label is placed after the spot labels, so it gives way to them rather
        // than the other way round.
        drawFarLabel(g);
        g.m_280618_();
        Batch.draw(g,
                () -> Parchment.frame(g, 3, mapY + 3, f_96543_ - 6, mapH - 6));

        drawTopBar(g);
        // Hovering the folded tab shows the full legend.
        boolean inTab = mouseX >= foldTab[0] && mouseX < foldTab[0] + foldTab[2]
            && mouseY >= foldTab[1] && mouseY < foldTab[1] + foldTab[3];
        if (legendFolded && !inTab) drawLegendTab(g, foldTab, false);
        else {
            // Drawn above the map.
            g.m_280168_().m_85836_();
            // The legend is pushed 200 along z so it lies over map content that was drawn at depth
            // 0.
            g.m_280168_().m_252880_(0, 0, 200);
            drawLegend(g);
            g.m_280168_().m_85849_();
        }
        Batch.draw(g, () -> Parchment.compass(g, f_96547_,
                roseX(), roseY(), ROSE_R));
        g.m_280509_(0, TOP_BAR - 1, f_96543_, TOP_BAR, EDGE);
        g.m_280509_(0, f_96544_ - BOTTOM_BAR, f_96543_, f_96544_ - BOTTOM_BAR + 1, EDGE);
        g.m_280509_(0, f_96544_ - BOTTOM_BAR + 1, f_96543_, f_96544_, 0x33704A22);

        if (homeButton != null) {
            // This is refreshed every frame, so the button greys out as soon as combat or
            // departure starts, while the map is open.
            homeButton.f_93623_ = !ClientPvp.inCombat()
                    && !ClientPvp.departing();
        }
        super.m_88315_(g, mouseX, mouseY, partialTicks);
        // The unroll animation is drawn over the map area after the widgets, so it covers the map
        // while it plays.
        unroll.draw(g, 0, mapY, f_96543_, mapH);

        // Tips last, over everything.
        if (hovered != null) tooltip(g, describe(hovered), mouseX, mouseY);
        else if (hoveredHarbour != null) tooltip(g, describe(hoveredHarbour), mouseX, mouseY);
        else if (homeButton != null && homeButton.m_274382_())
            tooltip(g, homeTooltip(), mouseX, mouseY);
    }

    /** A wrapped tooltip, so long lines stay on screen. */
    private void tooltip(GuiGraphics g, List<Component> lines, int mouseX, int mouseY) {
        // The wrap width is kept between 120 and 260 px. For example, a 400-wide screen gives
        // max(120, min(260, 176)) = 176.
        int maxWidth = Math.max(120, Math.min(260, f_96543_ / 2 - 24));
        List<FormattedCharSequence> wrapped = new ArrayList<>();
        for (Component line : lines) {
            wrapped.addAll(f_96547_.m_92923_(line, maxWidth));
        }
        g.m_280245_(f_96547_, wrapped, mouseX, mouseY);
    }

    /** Tooltip for the home button: the combat countdown while in combat,
     *  otherwise the rules for going home. */
    private List<Component> homeTooltip() {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237115_("sea.velvarix.map.home"));
        if (ClientPvp.inCombat()) {
            lines.add(Component.m_237110_("message.velvarix.in_combat",
                    ClientPvp.combatSeconds()).m_130940_(ChatFormatting.RED));
        } else {
            lines.add(Component.m_237115_("sea.velvarix.map.home_rules")
                    .m_130940_(ChatFormatting.GRAY));
        }
        return lines;
    }

    /** Decorative graticule: arcs and meridians fanning out from a point
     *  south of the sea; hidden when zoomed out too far. */
    private void graticule(GuiGraphics g) {
        // The centre of the fan lies 3.2 sea radii south of the sea centre, since positive Z draws
        // downward. Each arc is therefore a shallow curve across the sea.
        float hx = px(0), hy = py(OpenSea.radius() * 3.2);
        float spacing = (float) (OpenSea.radius() * 0.42 * scale());
        // Below 12 px between arcs the lines would run together, so nothing is drawn.
        if (spacing < 12.0f) return;
        int line = 0x38A57E52;
        for (int k = 1; k <= 12; k++) {
            // The arcs step inward and outward around the one at k = 6. That arc has radius 3.2 R,
            // so it passes through the sea centre.
            float r = (float) (OpenSea.radius() * 3.2 * scale()) - spacing * (k - 6);
            Lines.pixelCircle(g, hx, hy, r, line, 0, 0, 1);
        }
        float r2 = (float) (OpenSea.radius() * 7.0 * scale());
        for (int k = -7; k <= 7; k++) {
            // Meridians fan out 6.5° apart over ±45.5° around straight up, which is north on the
            // map.
            double a = Math.toRadians(-90 + k * 6.5);
            Lines.pixelLine(g, hx, hy,
                    hx + (float) Math.cos(a) * r2, hy + (float) Math.sin(a) * r2, line, 0, 0, 1);
        }
    }

    // The compass rose sits in the bottom-left corner of the map.
    private static final int ROSE_R = 26;

    private int roseX() { return 29 + 32; }
    private int roseY() { return mapY + mapH - 21 - 18 - ROSE_R; }

    // ------------------------------------------------------------------ //
    // Fog and sea
    // ------------------------------------------------------------------ //

    /** Fog over uncharted water. Spots under it can't be hovered, except an
     *  active drop, which shows through as a pulsing "?". */
    private void fog(GuiGraphics g) {
        if (!SeaFogMap.known()) return;
        double r = SeaFogMap.radius();
        SeaFogMap.draw(g, px(-r), py(-r), scale());
        // A spot under fog cannot stay hovered, so it shows no tooltip and takes no click. The
        // only exception is the active drop, state 1.
        if (hovered != null && !SeaFogMap.revealed(hovered.centre().m_123341_(), hovered.centre().m_123343_())
                && ClientSea.stateOf(hovered) != 1) {
            hovered = null;
        }
        for (SeaSpot spot : SeaSpot.values()) {
            if (ClientSea.stateOf(spot) == 1
                    && !SeaFogMap.revealed(spot.centre().m_123341_(), spot.centre().m_123343_())) {
                int x = Math.round(px(spot.centre().m_123341_()));
                int y = Math.round(py(spot.centre().m_123343_()));
                float p = Ink.breathe(Ink.time() * 4f);
                Rings.ring(g, x, y, 8f + p * 3f, HudStyle.fade(DROP, 0.9f - p * 0.4f), true);
                g.m_280137_(f_96547_, "?", x, y - 4, DROP);
            }
        }
    }

    /** Distance rings every 2000 blocks, the near-water edge and the doubled outer edge. */
    private void drawSea(GuiGraphics g) {
        float r = (float) (OpenSea.edge() * scale());
        float ox = px(0), oy = py(0);
        // Rings start at 2000 and stop below the radius, so none is drawn on top of the near-water
        // edge drawn next.
        for (int ring = 2000; ring < OpenSea.radius(); ring += 2000) {
            Lines.pixelCircle(g, ox, oy, (float) (ring * scale()), 0x50A57E52, 2, 6, 1);
        }
        float near = (float) (OpenSea.radius() * scale());
        Lines.pixelCircle(g, ox, oy, near, 0x907A5230, 5, 4, 1);
        Lines.pixelCircle(g, ox, oy, r, TEXT_SOFT, 0, 0, 1);
        // The second circle 3 px outside the edge gives the outer border its doubled line. It is
        // drawn at a fixed pixel gap whatever the zoom.
        Lines.pixelCircle(g, ox, oy, r + 3f, Ink.alpha(TEXT_SOFT, 0.6f), 0, 0, 1);
    }

    /** Dashed routes: one loop through the near isles and one through the far
     *  ones, each in angular order, plus a route from your harbour to its
     *  nearest isle. */
    private void drawRoutes(GuiGraphics g) {
        for (boolean farRing : new boolean[]{false, true}) {
            List<SeaSpot> ring = new ArrayList<>();
            for (SeaSpot s : SeaSpot.values()) {
                if (s.far() == farRing) ring.add(s);
            }
            // Spots are sorted by angle around the sea centre, so joining neighbours traces a loop
            // instead of crossing lines.
            ring.sort(Comparator.comparingDouble(s -> Math.atan2(s.centre().m_123343_(), s.centre().m_123341_())));
            // With a single spot in a ring there is no loop to draw, so the size check prevents it
            // being routed to itself. With two spots, the pair is joined twice, once each way.
            for (int i = 0; i < ring.size() && ring.size() > 1; i++) {
                route(g, ring.get(i), ring.get((i + 1) % ring.size()));
            }
        }
        ClientSea.Harbour own = ClientSea.ownHarbour();
        if (own != null) {
            SeaSpot near = SeaWaters.nearest(own.x(), own.z());
            if (near != null) {
                // The harbour end stops 7 px short, which clears the house. The isle end stops 12
                // px beyond the isle radius, which clears its disc and rings.
                dashedBetween(g, px(own.x()), py(own.z()), 7f, px(near.centre().m_123341_()),
                    py(near.centre().m_123343_()), isleRadius(near) + 12f);
            }
        }
    }

    private void route(GuiGraphics g, SeaSpot a, SeaSpot b) {
        dashedBetween(g, px(a.centre().m_123341_()), py(a.centre().m_123343_()), isleRadius(a) + 12f,
            px(b.centre().m_123341_()), py(b.centre().m_123343_()), isleRadius(b) + 12f);
    }

    /** A dashed line between two points, stopping short of each by its gap;
     *  skipped when too short to show. */
    private static void dashedBetween(GuiGraphics g, float x0, float y0, float gap0, float x1, float y1, float gap1) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // The dash is only drawn if at least 6 px would remain after both gaps.
        if (len < gap0 + gap1 + 6f) return;
        float ux = dx / len, uy = dy / len;
        float sx = x0 + ux * gap0, sy = y0 + uy * gap0;
        float ex = x1 - ux * gap1, ey = y1 - uy * gap1;
        Lines.pixelLine(g, sx, sy, ex, ey, 0xC07A5230, 6, 4, 2);
    }

    /** On-screen isle radius, never smaller than {@link #minIsle()}. */
    private int isleRadius(SeaSpot spot) {
        return Math.max(minIsle(), (int) Math.round(spot.radius() * scale()));
    }

    private int minIsle() {
        // The smallest isle drawn scales with the screen: about a thirtieth of the smaller
        // dimension, kept within 9..18 px.
        return Mth.m_14045_(Math.min(mapH, f_96543_) / 30, 9, 18);
    }

    /** "Far waters" between the near-water edge and the outer edge, 20° east
     *  of north; left out when it would overlap anything already placed. */
    private void drawFarLabel(GuiGraphics g) {
        float ox = px(0), oy = py(0);
        float near = (float) (OpenSea.radius() * scale());
        float r = (float) (OpenSea.edge() * scale());
        // The label sits halfway between the near-water edge and the outer edge.
        float labelR = (near + r) * 0.5f;
        // 0.342 and 0.94 are sin 20° and cos 20°, giving a point 20° east of north. Y is
        // subtracted because north is up on screen.
        int lx = Math.round(ox + labelR * 0.342f);
        int ly = Math.round(oy - labelR * 0.94f);
        Component far = Component.m_237115_("sea.velvarix.map.far_waters");
        int w = f_96547_.m_92852_(far);
        int[] rect = {lx - w / 2 - 2, ly - 6, w + 4, 11};
        // The label is skipped when its anchor lies off screen or within 4 px of the top or bottom
        // of the map.
        if (lx < 0 || lx > f_96543_ || ly < mapY + 4 || ly > mapY + mapH - 4) return;
        for (int[] other : taken) {
            if (overlap(rect[0], rect[1], rect[2], rect[3], other) > 0) return;
        }
        for (int[] b : discs) {
            if (distance(b[0], b[1], rect[0], rect[1], rect[2], rect[3]) < b[2]) return;
        }
        taken.add(rect);
        g.m_280653_(f_96547_, far, lx, ly - 4, 0xFF7A5230);
    }

    /** The roaming shark: a fin on a pale disc with a pulsing ring. */
    private void drawShark(GuiGraphics g) {
        ClientSeaShips.Roamer shark = ClientSeaShips.roamer();
        if (shark == null) return;
        int x = Math.round(px(shark.x()));
        int y = Math.round(py(shark.z()));
        // An off-screen shark draws nothing and leaves sharkAt null, so it gets no label either.
        if (x < 0 || x > f_96543_ || y < mapY || y > mapY + mapH) return;
        int ink = shark.hooked() ? 0xFFB89468 : SHARK_INK;
        float p = Ink.breathe(Ink.time() * 3f);
        Rings.ring(g, x, y, 7f + p * 2f, HudStyle.fade(ink, 0.8f - p * 0.4f), true);
        Rings.disc(g, x + 0.5f, y + 0.5f, 5f, 0xFFF3E7C7);
        for (int i = 0; i < 4; i++) {                                // fin
            g.m_280509_(x - 2 + i / 2, y + 1 - i, x + 3 - i, y + 2 - i, ink);
        }
        g.m_280509_(x - 3, y + 2, x + 4, y + 3, ink);                // waterline
        // This reserves a 19 px square around the fin so labels keep off it.
        taken.add(new int[]{x - 9, y - 9, 19, 19});
        sharkAt = new int[]{x, y};
    }

    /** Serpent size factor, following the zoom within limits. */
    private float serpentK() {
        // The scale factor follows the on-screen size of the sea. For example, with the sea radius
        // drawn at 520 px, k is 2.0. The factor is clamped to 0.6..2.2, so the doodle neither
        // vanishes nor takes over.
        return (float) Math.max(0.6, Math.min(2.2, scale() * OpenSea.radius() / 260.0));
    }

    /** The serpent lies at 150° from the centre, at 72% of the sea radius. */
    private float[] serpentAt() {
        double a = Math.toRadians(150.0);
        // The serpent lies at 150°, measured with +Z pointing down the screen, so it sits in the
        // south-west quarter. It is placed at 72% of the radius.
        return new float[]{px(Math.cos(a) * OpenSea.radius() * 0.72), py(Math.sin(a) * OpenSea.radius() * 0.72)};
    }

    /**
     * This box must cover the doodle that serpent() draws, which runs from 26k left of the anchor
     * to 40k right of it. Labels treat it as taken.
     */
    private int[] serpentRect() {
        float[] at = serpentAt();
        float k = serpentK();
        return new int[]{Math.round(at[0] - 26f * k), Math.round(at[1] - 10f * k), Math.round(66f * k),
            Math.round(16f * k)};
    }

    /** A sea serpent doodle: three humps, a head and little waves. */
    private void serpent(GuiGraphics g) {
        float[] at = serpentAt();
        float sx = at[0], sy = at[1];
        float k = serpentK();
        int ink = 0x99A57E52;
        for (int hump = 0; hump < 3; hump++) {
            float hx = sx + (hump - 1) * 16f * k;
            float r = (7f - hump * 0.8f) * k;
            Lines.pixelArc(g, hx, sy, r, Math.PI, Math.PI * 2, ink, 0, 0, 1);
            Lines.pixelArc(g, hx, sy, r - 2f * k, Math.PI, Math.PI * 2, 0x66A57E52, 0, 0, 1);
        }
        float headX = sx + 30f * k, headY = sy - 6f * k;
        Lines.pixelArc(g, headX - 4f * k, sy, 6f * k, Math.PI * 1.5, Math.PI * 2, ink, 0, 0, 1);
        Lines.pixelLine(g, headX, headY - 1f * k, headX + 7f * k, headY + 1f * k, ink, 0, 0, 1);
        Lines.pixelLine(g, headX, headY + 2f * k, headX + 6f * k, headY + 2.5f * k, ink, 0, 0, 1);
        g.m_280509_(Math.round(headX + 2f * k), Math.round(headY), Math.round(headX + 2f * k) + 1,
            Math.round(headY) + 1, ink);                                 // eye
        for (int w = -2; w <= 3; w++) {
            float wx = sx + w * 12f * k;
            Lines.pixelArc(g, wx, sy + 2f * k, 3f * k, 0.0, Math.PI, 0x66A57E52, 0, 0, 1);
        }
    }

    /** Inset from the map edges that labels, legend and rose keep clear of. */
    private static final int INNER = 21;

    /**
     * The house is drawn 9 px wide and is centred on (cx, cy). The hover test and taken box in
     * drawHarbours assume this size.
     */
    private static void house(GuiGraphics g, int cx, int cy, int ink) {
        int edge = EDGE;
        g.m_280509_(cx - 4, cy - 1, cx + 5, cy + 5, edge);           // walls
        for (int i = 0; i < 4; i++) {                                // roof
            g.m_280509_(cx - i - 1, cy - 5 + i, cx + i + 2, cy - 4 + i, edge);
        }
        g.m_280509_(cx - 3, cy, cx + 4, cy + 4, ink);
        for (int i = 0; i < 3; i++) {                                // shaded gable
            g.m_280509_(cx - i, cy - 4 + i, cx + i + 1, cy - 3 + i, Ink.darken(ink, 0.25f));
        }
        g.m_280509_(cx, cy + 2, cx + 1, cy + 4, edge);               // door
        g.m_280509_(cx + 2, cy - 3, cx + 3, cy - 1, Ink.darken(ink, 0.35f));  // window
    }

    /** Smooth value noise. */
    private static float noise(double x, double z) {
        // Flooring rather than casting keeps negative coordinates on the correct lattice cell. For
        // example, -0.3 belongs to cell -1, not 0.
        int x0 = Mth.m_14107_(x), z0 = Mth.m_14107_(z);
        float fx = (float) (x - x0), fz = (float) (z - z0);
        // Smoothstep eases the blend so there are no creases at lattice lines. For example, fx =
        // 0.25 becomes 0.15625 and fx = 0.5 stays 0.5.
        fx = fx * fx * (3 - 2 * fx);              // smoothstep
        fz = fz * fz * (3 - 2 * fz);
        float a = value(x0, z0), b = value(x0 + 1, z0);
        float c = value(x0, z0 + 1), d = value(x0 + 1, z0 + 1);
        return Mth.m_14179_(fz,
            Mth.m_14179_(fx, a, b),
            Mth.m_14179_(fx, c, d));
    }

    /** A stable [-1,1] hash per lattice point. */
    private static float value(int x, int y) {
        // The int multiplications wrap on overflow, and the result depends only on (x, y). Each
        // lattice point therefore gets the same value every frame and every session.
        int h = x * 374761393 + y * 668265263 + 7919;
        h = (h ^ (h >>> 13)) * 1274126177;
        h = h ^ (h >>> 16);
        // The low 16 bits are mapped onto [-1, 1]: 0 gives -1.0, 0xFFFF gives 1.0 and 0x7FFF gives
        // about 0.0.
        return ((h & 0xFFFF) / 65535.0f) * 2.0f - 1.0f;
    }

    /** The dashed safe ring around the sea's centre, at 70% of the sea radius. */
    private void drawSafeRing(GuiGraphics g) {
        float r = (float) (OpenSea.radius() * 0.7 * scale());
        // Below 6 px the dashes would turn into a blob, so the ring is left out.
        if (r < 6f) return;
        int ink = Ink.alpha(SAFE_INK, 0.85f), cx0 = Math.round(px(0)), cy0 = Math.round(py(0));
        Batch.draw(g,
            () -> Lines.pixelCircle(g, cx0, cy0, r, ink, 5, 4, 2));
    }

    // ------------------------------------------------------------------ //

    /** A small task mark beside a spot that one of your tasks wants. */
    private void taskMark(GuiGraphics g, int sx, int sy) {
        Rings.disc(g, sx + 0.5f, sy + 0.5f, 6f, 0xFF2A1E08);
        Rings.disc(g, sx + 0.5f, sy + 0.5f, 5f, COURSE);
        g.m_280509_(sx, sy - 3, sx + 1, sy + 2, 0xFF2A1E08);
        g.m_280509_(sx, sy + 3, sx + 1, sy + 4, 0xFF2A1E08);
    }

    private void drawHarbours(GuiGraphics g, int mouseX, int mouseY) {
        hoveredHarbour = null;
        harbourAt = null;
        // The shark position is cleared here, not in drawShark, because this runs first every
        // frame. drawShark only sets it again when the shark is on screen.
        sharkAt = null;
        ClientSea.Harbour own = ClientSea.ownHarbour();
        // The safe radius is read before the early return, but it is only used when there is a
        // harbour.
        float safe = (float) (ClientSea.safeRadius() * scale());
        if (own == null) return;
        int x = Math.round(px(own.x()));
        int y = Math.round(py(own.z()));
        // Below 3 px the safe circle would cover only the house, so it is skipped.
        if (safe >= 3f) {
            // Dashed: the safe radius around your harbour.
            int sx = x, sy = y;
            Batch.draw(g,
                () -> Lines.pixelCircle(g, sx, sy, safe, Ink.alpha(HARBOUR, 0.45f), 2, 3, 1));
        }
        house(g, x, y, HARBOUR);
        taken.add(new int[]{x - 6, y - 7, 13, 13});
        harbourAt = new int[]{x, y};
        // The whole house counts as hovering the harbour.
        if (Math.abs(mouseX - x) <= 6 && Math.abs(mouseY - y) <= 6) hoveredHarbour = own;
    }

    // ------------------------------------------------------------------ //
    // Labels
    // ------------------------------------------------------------------ //
    // Each mark gets its words, placed where they collide least with what
    // the page already holds.
    // ------------------------------------------------------------------ //

    /** Rects already used this frame, labels included. */
    private final List<int[]> taken = new ArrayList<>();
    /** Spot discs as {x, y, radius}: labels keep clear of other spots' discs. */
    private final List<int[]> discs = new ArrayList<>();
    /** One label line. A non-zero tier draws a difficulty glyph in front of
     *  the text; a negative tier marks a resting spot. */
    private static final int CHIP_W = 11;
    /**
     * tier 0 means no glyph. A negative tier draws the glyph in muted ink, and its absolute value
     * picks the glyph.
     */
    private record Row(Component text, int tint, int tier) {
        int width(Font f) {
            return f.m_92852_(text) + (tier != 0 ? CHIP_W + 4 : 0);
        }
    }

    /**
     * Labels a mark at (sx, sy) with the given rows. Tries positions outward
     * from the mark's centre first, then fixed positions around it, and takes
     * the first free one or else the cheapest. A label that would collide is
     * dropped unless {@code critical}. Far placements get a leader line.
     */
    private void label(GuiGraphics g, List<Row> rows, int sx, int sy, int ring, boolean critical) {
        int w = 0;
        for (Row r : rows) w = Math.max(w, r.width(f_96547_));
        int h = rows.size() * LINE_H;
        final int gap  = 6;        // first ring
        final int far  = gap + 10; // second ring

        // 0.72 sets the diagonal offset a little over cos 45°, so diagonal boxes clear the round
        // ring. For example, ring 20 gives d = round(14.4) + 6 = 20.
        int d = Math.round(ring * 0.72f) + gap;           // diagonal offset
        int outer = ring + 26;                             // leader-line ring
        // Positions along the line from the sea's centre through the mark,
        // on the far side of the mark.
        List<int[]> rescue = new ArrayList<>();
        {
            // The first candidates push the label outward, away from the sea centre. A mark
            // exactly at the centre (within 1 px) has no direction and gets none of these.
            double rdx = sx - px(0), rdy = sy - py(0);
            double rlen = Math.sqrt(rdx * rdx + rdy * rdy);
            if (rlen > 1.0) {
                double ux = rdx / rlen, uy = rdy / rlen;
                for (int k : new int[]{gap, 22, 40, 60}) {
                    double lx = sx + ux * (ring + k), ly = sy + uy * (ring + k);
                    int bx, by;
                    // A mostly horizontal direction anchors the box by its near side edge. A
                    // mostly vertical one anchors it by its top or bottom. 0.8 tips the choice
                    // slightly toward the side anchors.
                    if (Math.abs(ux) > Math.abs(uy) * 0.8) {
                        bx = (int) Math.round(ux > 0 ? lx : lx - w);
                        by = (int) Math.round(ly - h / 2.0);
                    } else {
                        bx = (int) Math.round(lx - w / 2.0);
                        by = (int) Math.round(uy > 0 ? ly : ly - h);
                    }
                    // Only the nearest of these outward positions goes without a leader line. The
                    // further ones (22, 40, 60) are tagged 2 and get one.
                    rescue.add(new int[]{bx, by, k == gap ? 0 : 2});
                }
            }
        }
        int[][] rings = {
            {sx - w / 2, sy + ring + gap, 0}, {sx - w / 2, sy - ring - gap - h, 0},      // S, N
            {sx + ring + gap + 4, sy - h / 2, -1}, {sx - ring - gap - 4 - w, sy - h / 2, 1}, // E, W
            {sx + 8, sy + ring + gap, 0}, {sx - w - 8, sy + ring + gap, 0},        // SE, SW
            {sx + 8, sy - ring - gap - h, 0}, {sx - w - 8, sy - ring - gap - h, 0}, // NE, NW
            {sx + d, sy + d, 0}, {sx - d - w, sy + d, 0},                       // diagonals, S
            {sx + d, sy - d - h, 0}, {sx - d - w, sy - d - h, 0},               // diagonals, N
            // The second ring.
            {sx - w / 2, sy + ring + far, 0}, {sx - w / 2, sy - ring - far - h, 0},
            {sx + ring + far + 4, sy - h / 2, -1}, {sx - ring - far - 4 - w, sy - h / 2, 1},
            // Far out, with a leader line.
            {sx - w / 2, sy + outer, 2}, {sx - w / 2, sy - outer - h, 2},
            {sx + outer, sy - h / 2, 2}, {sx - outer - w, sy - h / 2, 2},
            // and the far diagonals
            {sx + outer - 8, sy + outer - 8, 2}, {sx - outer + 8 - w, sy + outer - 8, 2},
            {sx + outer - 8, sy - outer + 8 - h, 2}, {sx - outer + 8 - w, sy - outer + 8 - h, 2},
        };

        // Outward positions come first, so they win whenever they are free. Fixed positions are
        // tried in order after them: near ring, second ring, then far.
        List<int[]> cands = new ArrayList<>(rescue);
        cands.addAll(Arrays.asList(rings));
        // The bounds keep boxes at least 27 px from the left and 21 + 6 px from the right edge of
        // the map. The Math.max guards keep a box that is too wide or tall from getting a bound
        // below its minimum, which would invert the clamp.
        int mXhi = Math.max(27, f_96543_ - 21 - 6 - w);
        int mYlo = mapY + INNER + 4, mYhi = Math.max(mYlo, mapY + mapH - 21 - 4 - h);
        int[] best = null;
        long bestCost = Long.MAX_VALUE;
        for (int[] c : cands) {
            int bx = Mth.m_14045_(c[0], 27, mXhi);
            int by = Mth.m_14045_(c[1], mYlo, mYhi);
            long cost = 0;
            // Collisions are measured on the box padded by 5 px horizontally and 4 px vertically.
            // The same padded box is what gets reserved below, so labels keep a gap between them.
            for (int[] t : taken) cost += overlap(bx - 5, by - 4, w + 10, h + 8, t);
            // Covering another spot's disc costs half the box's area.
            for (int[] b : discs) {
                // The mark's own disc is skipped, since every candidate lies next to it.
                if (b[0] == sx && b[1] == sy) continue;
                // Each overlapped foreign disc adds a flat cost of half the box's area. For
                // example, a 60 × 14 box costs (68 × 18) / 2 = 612 per disc.
                if (distance(b[0], b[1], bx - 4, by - 3, w + 8, h + 4) < b[2]) {
                    cost += (long) (w + 8) * (h + 4) / 2;
                }
            }
            if (cost < bestCost) { bestCost = cost; best = new int[]{bx, by, c[2]}; }
            // The search stops at the first free position, so earlier candidates take priority
            // among the free ones.
            if (cost == 0) break;
        }
        // Every position collides: only critical labels are drawn anyway.
        if (best == null || (bestCost > 0 && !critical)) return;
        taken.add(new int[]{best[0] - 5, best[1] - 4, w + 10, h + 8});

        // Far placements get a thin leader line from the mark's ring to the box.
        int bx = best[0] - 4, by = best[1] - 3, bw = w + 8, bh = h + 4;
        if (best[2] == 2) {
            // The line runs to the point of the box nearest the mark, starting just outside the
            // mark's ring.
            double tx = Mth.m_14045_(sx, bx, bx + bw), ty2 = Mth.m_14045_(sy, by, by + bh);
            double ldx = tx - sx, ldy = ty2 - sy, llen = Math.sqrt(ldx * ldx + ldy * ldy);
            // No line is drawn when the box already touches the ring.
            if (llen > ring + 2) {
                float nx = (float) (sx + ldx / llen * (ring + 1)),
                    ny = (float) (sy + ldy / llen * (ring + 1));
                Lines.pixelLine(g, nx, ny, (float) tx, (float) ty2, Ink.alpha(EDGE, 0.7f), 0, 0, 1);
            }
        }
        g.m_280509_(bx + 1, by + 1, bx + bw + 1, by + bh + 1, 0x30301C08);    // shadow
        g.m_280509_(bx, by, bx + bw, by + bh, 0xF0F6EBCD);                    // paper
        g.m_280509_(bx, by, bx + bw, by + 1, Ink.alpha(EDGE, 0.75f));         // ink edge
        g.m_280509_(bx, by + bh - 1, bx + bw, by + bh, Ink.alpha(EDGE, 0.75f));
        g.m_280509_(bx, by, bx + 1, by + bh, Ink.alpha(EDGE, 0.75f));
        g.m_280509_(bx + bw - 1, by, bx + bw, by + bh, Ink.alpha(EDGE, 0.75f));
        int yy = best[1];
        for (Row r : rows) {
            int rw = r.width(f_96547_);
            int tx = best[0] + (w - rw) / 2;
            if (r.tier() != 0) {                                              // tier glyph first, then its word
                int t = Math.abs(r.tier());
                Difficulty.glyph(g, tx + 2, yy + 1, t, -1, r.tier() < 0 ? 0xFFB89468 : tierInk(t));
                tx += CHIP_W + 4;
            }
            g.m_280614_(f_96547_, r.text(), tx, yy, r.tint(), false);
            yy += LINE_H;
        }
    }

    /** Distance from a point to a rect: 0 when the point sits inside it. */
    private static double distance(int px, int py, int x, int y, int w, int h) {
        // Each axis gap is zero inside the rect's span. For example, the point (0, 0) and the rect
        // (3, 4, 10, 10) give dx 3, dy 4 and a distance of 5.
        double dx = Math.max(Math.max(x - px, 0), px - (x + w));
        double dy = Math.max(Math.max(y - py, 0), py - (y + h));
        return Math.hypot(dx, dy);
    }

    /** Overlap area of a rect with {x, y, w, h}. */
    private static long overlap(int x, int y, int w, int h, int[] b) {
        int ox = Math.min(x + w, b[0] + b[2]) - Math.max(x, b[0]);
        int oy = Math.min(y + h, b[1] + b[3]) - Math.max(y, b[1]);
        // Rects that only touch along an edge have an overlap of 0. The product is taken in long,
        // so large rects do not overflow.
        return ox > 0 && oy > 0 ? (long) ox * oy : 0;
    }

    // Screen position and radius of each spot's disc from the last drawn
    // frame, indexed by ordinal; the labels read them.
    private int[] xs = new int[0], ys = new int[0], rs = new int[0];

    // ------------------------------------------------------------------ //

    /** Ink of your body marker. */
    private static final int BODY_INK = 0xFFC8641E;
    /** Ink of a treasure map's X. */
    private static final int TREASURE_INK = 0xFFB0281E;

    private void drawSpots(GuiGraphics g, int mouseX, int mouseY) {
        hovered = null;
        SeaSpot[] spots = SeaSpot.values();
        xs = new int[spots.length];
        ys = new int[spots.length];
        rs = new int[spots.length];

        // Pass 1: every spot's disc is known before anything is labelled.
        // Spot states: 1 = active drop, 2 = resting.
        for (SeaSpot spot : spots) {
            int i = spot.ordinal();
            BlockPos c = spot.centre();
            xs[i] = Math.round(px(c.m_123341_()));
            ys[i] = Math.round(py(c.m_123343_()));
            rs[i] = isleRadius(spot);
            // The active drop's disc is 3 px wider, which keeps labels off its beacon ring too.
            int ext = ClientSea.stateOf(spot) == 1 ? rs[i] + 12 : rs[i] + 9;
            discs.add(new int[]{xs[i], ys[i], ext});
        }

        // Pass 2: draw every spot.
        for (SeaSpot spot : spots) {
            int i = spot.ordinal();
            int sx = xs[i], sy = ys[i], r = rs[i];
            int state = ClientSea.stateOf(spot);
            SeaSpot.tierColour(spot.tier());
            boolean muted = state == 2;

            // The isle's own art, or a doodle when it has none.
            var shape = IsleMeta.sea(spot);
            // The ring shows the tier; a resting spot is greyed.
            int ringCol = muted ? 0xFFB89468 : tierInk(spot.tier());
            Rings.disc(g, sx + 1.5f, sy + 2f, r + 6, 0x40301C08);
            Rings.disc(g, sx, sy, r + 6, muted ? 0xFFE6D8B4 : 0xFFF3E7C7);
            if (shape != null) IsleArt.draw(g, shape, sx, sy, r,
                muted ? 0.85f : 1f, muted ? 0.82f : 0.95f, muted ? 0.76f : 0.86f, muted ? 0.55f : 1f);
            else isle(g, sx, sy, r, spot.ordinal(), muted);
            Rings.ring(g, sx, sy, r + 6, ringCol, true);
            Rings.ring(g, sx, sy, r + 9, Ink.alpha(TEXT_SOFT, 0.55f), false);
            if (ClientSeaTasks.wanted(spot))
                taskMark(g, Math.round(sx + (r + 6) * 0.7f), Math.round(sy - (r + 6) * 0.7f));

            // Active drop: a pulsing beacon ring.
            if (state == 1) {
                float p = Ink.breathe(Ink.time() * 4f);
                float pr = r + 10 + p * 3;
                Rings.ring(g, sx, sy, pr, HudStyle.fade(BODY_INK, 0.9f - p * 0.4f), true);
                Rings.ring(g, sx, sy, pr + 3, HudStyle.fade(BODY_INK, 0.35f - p * 0.2f), false);
                // Capture progress as dots clockwise from the top.
                if (ClientSea.capturing()) {
                    float ar = r + 13;
                    // There is at least one dot per 6 px of circumference, and never fewer than
                    // 24. For example, r = 12 gives ar = 25 and 150 dots. Progress 0.4 then fills
                    // 60 of them, starting at the top.
                    int seg = Math.max(24, (int) ar * 6);
                    // Progress is clamped so that out-of-range values never fill fewer than zero
                    // dots or more than all of them.
                    int fill = Math.round(seg * Mth.m_14036_(ClientSea.captureProgress(), 0f, 1f));
                    for (int k = 0; k < seg; k++) {
                        double a = -Math.PI / 2 + k * 2 * Math.PI / seg;
                        int tx = sx + (int) Math.round(Math.cos(a) * ar);
                        int ty = sy + (int) Math.round(Math.sin(a) * ar);
                        g.m_280509_(tx, ty, tx + 2, ty + 2,
                            k < fill ? CAPTURE : 0x33FFFFFF);
                    }
                }
            }

            // The whole disc is hoverable, at least 9px either way.
            int hover = Math.max(rs[i] + 4, 9);
            if (Math.abs(mouseX - sx) <= hover && Math.abs(mouseY - sy) <= hover) {
                hovered = spot;
            }
            // Labels keep off the capture ring.
            if (ClientSea.capturing() && state == 1) {
                // This box covers the capture ring (r + 13) plus the 2 px dot size.
                taken.add(new int[]{sx - r - 11, sy - r - 11, 23 + 2 * r, 23 + 2 * r});
            }
        }
    }

    /** Labels for your harbour, the shark and the spots, most important first. */
    private void drawSpotLabels(GuiGraphics g) {
        SeaSpot[] spots = SeaSpot.values();
        // A length mismatch means drawSpots has not run this frame, so xs, ys and rs do not match
        // the spots.
        if (xs.length != spots.length) return; // no spots drawn yet
        // Harbour and shark go first and are critical, so they claim their spots before any isle
        // label.
        if (harbourAt != null) {
            label(g, List.of(new Row(
                    Component.m_237115_("sea.velvarix.map.your_harbour"), HARBOUR, 0)),
                harbourAt[0], harbourAt[1], 6, true);
        }
        ClientSeaShips.Roamer shark = ClientSeaShips.roamer();
        if (sharkAt != null && shark != null) {
            // The species' localised name.
            String nm = I18n
                .m_118938_("fish.velvarix."
                    + shark.species().replace("velvarix:", ""));
            label(g, List.of(new Row(Component.m_237113_(nm),
                    shark.hooked() ? 0xFFB89468 : SHARK_INK, 0)),
                sharkAt[0], sharkAt[1], 8, true);
        }
        List<SeaSpot> order = new ArrayList<>(Arrays.asList(spots));
        // A stable sort, so spots of equal rank stay in ordinal order.
        order.sort(Comparator.comparingInt(this::labelRank));
        for (SeaSpot spot : order) {
            int i = spot.ordinal();
            int state = ClientSea.stateOf(spot);
            // Spots under the fog stay unnamed, unless a drop is active there.
            if (state != 1 && SeaFogMap.known()
                    && !SeaFogMap.revealed(spot.centre().m_123341_(), spot.centre().m_123343_())) {
                continue;
            }
            List<Row> lines = new ArrayList<>();
            int exCol = state == 1 ? BODY_INK
                : state == 2 ? 0xFFB89468 : TEXT;
            // The name, with the tier glyph in front (negative while resting).
            lines.add(new Row(Component.m_237115_(spot.nameKey()), exCol,
                state == 2 ? -spot.tier() : spot.tier()));
            if (state == 1) {   // an active drop adds its capture or its timer
                if (ClientSea.capturing()) {
                    S2CSeaState.Capture cap = ClientSea.capture();
                    lines.add(new Row(Component.m_237110_("sea.velvarix.map.capturing",
                        ClientSea.capturer(), Math.max(1, cap.wave()), cap.waves()), CAPTURE, 0));
                } else {
                    lines.add(new Row(Component.m_237110_("sea.velvarix.map.drop_label",
                        clock(ClientSea.secondsLeft(spot))), BODY_INK, 0));
                }
            }
            int ring = state == 1 ? rs[i] + 13 : rs[i] + 10;
            // Ranks 0 and 1 are drawn even where every position collides. The rest are dropped
            // rather than drawn over something.
            label(g, lines, xs[i], ys[i], ring, labelRank(spot) <= 1);
        }
    }

    /** Label priority: the active drop first, then spots a task wants, then
     *  near spots, then far ones. Ranks 0 and 1 are always labelled. */
    private int labelRank(SeaSpot spot) {
        if (ClientSea.stateOf(spot) == 1) return 0;
        if (ClientSeaTasks.wanted(spot)) return 1;
        return spot.far() ? 3 : 2;
    }

    // ------------------------------------------------------------------ //
    // The art
    // ------------------------------------------------------------------ //

    /** A tiny doodled island: a few overlapping blobs, not a perfect circle. */
    private static void isle(GuiGraphics g, int cx, int cy, int r, int seed, boolean muted) {
        float[] lx = new float[9], ly = new float[9], lr = new float[9];
        lx[0] = cx; ly[0] = cy; lr[0] = r * 0.8f;
        for (int i = 1; i < 9; i++) {
            // The seed, which is the spot ordinal, turns and reshapes the blob ring, so each isle
            // keeps the same shape every frame.
            double a = i * Math.PI * 2 / 8 + seed * 0.7;
            // Lobes sit between 0.45r and 0.67r from the centre.
            float dist = r * (0.45f + 0.22f * (float) ((Math.sin(seed * 3.1 + i * 1.7) + 1) * 0.5));
            lx[i] = cx + (float) Math.cos(a) * dist;
            ly[i] = cy + (float) Math.sin(a) * dist;
            // Lobe radii range from 0.34r to 0.50r.
            lr[i] = r * (0.34f + 0.16f * (float) ((Math.cos(seed * 2.3 + i * 2.9) + 1) * 0.5));
        }
        // A cream isle with an ink outline.
        int fill = muted ? 0xFFEADCBA : ISLE, ink = muted ? 0xFFB89468 : 0xFF9C6B3E;
        Batch.draw(g, () -> {
            // All outlines go down first, then all fills. This way the lobes merge into one shape
            // with only the outer edge inked.
            for (int i = 0; i < 9; i++) disc(g, lx[i], ly[i], lr[i] + 1, ink);
            for (int i = 0; i < 9; i++) disc(g, lx[i], ly[i], lr[i], fill);
        });
        // Two small strokes of relief on larger isles.
        if (r >= 6) {
            g.m_280509_(cx - r / 3, cy - 1, cx - r / 3 + 3, cy, Ink.alpha(TEXT_SOFT, 0.5f));
            g.m_280509_(cx + 1, cy + r / 4, cx + 4, cy + r / 4 + 1, Ink.alpha(TEXT_SOFT, 0.5f));
        }
    }

    /** A tier flag on a pole: taller and with more stripes for higher tiers. */
    static void flag(GuiGraphics g, int sx, int sy, int tier, boolean muted) {
        int tint = muted ? 0xFFB89468 : tierInk(tier);
        int ink = muted ? 0xFFB89468 : 0xFF5B3B1E;
        // Tier 1 gives an 8 px pole, tier 2 gives 9 and tier 3 gives 10. Tier 0 or below also
        // gives 8.
        int poleH = 8 + Math.max(0, tier - 1);          // 8 / 9 / 10
        g.m_280509_(sx, sy - poleH, sx + 1, sy + 1, ink); // pole
        int top = sy - poleH;
        // Stripes are clamped to 1..3 whatever the tier.
        int flies = Math.max(1, Math.min(3, tier));
        // cloth: ink frame + tint field + stripes
        g.m_280509_(sx + 1, top, sx + 1 + 7, top + 7, ink);
        g.m_280509_(sx + 1, top + 1, sx + 1 + 6, top + 6, tint);
        for (int k = 1; k < flies; k++) {
            g.m_280509_(sx + 1 + k * 2, top + 1, sx + 2 + k * 2, top + 6, Ink.darken(tint, 0.3f));
        }
    }

    /** Ink for a difficulty tier: green, amber, red. */
    static int tierInk(int tier) {
        // Anything at or below 1 gets the easy ink, and anything above 2 gets the hard ink.
        return tier <= 1 ? 0xFF3F7A2B : tier == 2 ? 0xFFB8900E : 0xFFB0201B;
    }

    private static void disc(GuiGraphics g, float cx, float cy, float r, int col) {
        // Each row is filled at its vertical centre (y + 0.5). Rows whose centre lies on or
        // outside the circle are skipped, so no zero-width rows are drawn.
        int y0 = (int) Math.floor(cy - r), y1 = (int) Math.ceil(cy + r);
        for (int y = y0; y < y1; y++) {
            double dy = (y + 0.5) - cy;
            if (Math.abs(dy) >= r) continue;
            double dx = Math.sqrt(r * r - dy * dy);
            int x0 = (int) Math.round(cx - dx), x1 = (int) Math.round(cx + dx);
            if (x1 > x0) g.m_280509_(x0, y, x1, y + 1, col);
        }
    }

    private void drawShips(GuiGraphics g) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        boolean here = ClientSea.atSea();
        float ex = px(mc.f_91074_.m_20185_());
        float ey = py(mc.f_91074_.m_20189_());

        // The course marker, with a moving dashed line from you while at sea.
        var tgt = CourseTarget.pinnedAt();
        if (tgt != null && CourseTarget.pinnedAtSea()) {
            float tx = px(tgt.f_82479_), ty = py(tgt.f_82481_);
            if (here) {
                // The dash phase steps 0..9 with time, so the dashes appear to flow toward the
                // marker.
                int flow = Math.round(Ink.time() * 10) % 10;
                Batch.draw(g,
                    () -> Lines.pixelLine(g, ex, ey, tx, ty, COURSE, 6, 4, 2, flow));
            }
            Markers.pin(g, tx, ty, 10f, COURSE);
        }

        drawFinds(g, mc);

        // Other players' ships: boarding, friends and the rest each get their colour.
        for (ClientSeaShips.Ship ship : ClientSeaShips.ships()) {
            // Your own ship is left out here, since your position is shown by the arrow instead.
            if (ship.owner().equals(mc.f_91074_.m_20148_())) continue;
            int sx = Math.round(px(ship.x())), sy = Math.round(py(ship.z()));
            int ink = ship.boarding() ? 0xFFF2B457
                : ClientSeaShips.friend(ship) ? 0xFF74D69A : 0xFFF0737F;
            g.m_280509_(sx - 2, sy - 2, sx + 3, sy + 3, 0xFF000000);
            g.m_280509_(sx - 1, sy - 1, sx + 2, sy + 2, ink);
            g.m_280056_(f_96547_, ship.name(), sx + 4, sy - 4, ink, true);
        }

        if (!here) return;   // your own arrow only while at sea
        // While riding a ship, the ship's heading is shown rather than the way you are looking.
        float yaw = mc.f_91074_.m_20202_() instanceof ShipEntity mine
            ? mine.m_146908_() : mc.f_91074_.m_146908_();
        arrow(g, ex, ey, yaw);

    }

    /** Your body marker and the X of every treasure map you carry. */
    private void drawFinds(GuiGraphics g, Minecraft mc) {
        var body = ClientCorpse.atIn(OpenSea.SEA.m_135782_());
        if (body != null) {
            float bx = px(body.f_82479_), by = py(body.f_82481_);
            Markers.pin(g, bx, by, 9f, BODY_INK);
            // The label sits on a cream strip 3 px wider than the text on each side, just below
            // the pin.
            int tw = f_96547_.m_92852_(Component.m_237115_("sea.velvarix.map.body"));
            g.m_280509_(Math.round(bx) - tw / 2 - 3, Math.round(by) + 5,
                    Math.round(bx) + tw / 2 + 3, Math.round(by) + 16, 0xE0F6EBCD);
            g.m_280614_(f_96547_, Component.m_237115_("sea.velvarix.map.body"),
                    Math.round(bx) - tw / 2, Math.round(by) + 7, BODY_INK, false);
        }
        for (ItemStack stack : mc.f_91074_.m_150109_().f_35974_) {
            if (!(stack.m_41720_() instanceof TreasureMapItem)) continue;
            int[] tgt = TreasureMapItem.target(stack);
            if (tgt == null) continue;
            // The +0.5 puts the X on the centre of the target block.
            int sx = Math.round(px(tgt[0] + 0.5)), sy = Math.round(py(tgt[1] + 0.5));
            for (int t = -3; t <= 3; t++) {   // the X
                g.m_280509_(sx + t, sy + t, sx + t + 2, sy + t + 2, TREASURE_INK);
                g.m_280509_(sx + t, sy - t, sx + t + 2, sy - t + 2, TREASURE_INK);
            }
        }
    }

    /** Pins a course to your body or a treasure X under the cursor; false
     *  when there is none. */
    private boolean pinFind(double mouseX, double mouseY) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return false;
        var body = ClientCorpse.atIn(OpenSea.SEA.m_135782_());
        // The body hit area is 7 px wide and 9 px tall either way. It is taller than wide because
        // the pin rises above its point.
        if (body != null && Math.abs(mouseX - px(body.f_82479_)) <= 7
                && Math.abs(mouseY - py(body.f_82481_)) <= 9) {
            CourseTarget.pinAtSea(Component.m_237115_("sea.velvarix.map.body"), body, 4.0);
            return true;
        }
        for (ItemStack stack : mc.f_91074_.m_150109_().f_35974_) {
            if (!(stack.m_41720_() instanceof TreasureMapItem)) continue;
            int[] tgt = TreasureMapItem.target(stack);
            if (tgt == null) continue;
            if (Math.abs(mouseX - px(tgt[0] + 0.5)) <= 6
                    && Math.abs(mouseY - py(tgt[1] + 0.5)) <= 6) {
                CourseTarget.pinAtSea(Component.m_237115_("sea.velvarix.map.treasure"),
                    new Vec3(tgt[0] + 0.5, 63, tgt[1] + 0.5), 6.0);
                return true;
            }
        }
        return false;
    }

    private static void arrow(GuiGraphics g, float x, float y, float yawDegrees) {
        // Minecraft yaw: south = +Z, east = +X.
        double yaw = Math.toRadians(yawDegrees);
        // With a yaw of 0, this gives dx 0, dy -1 and an angle of π. A yaw of 180 gives an angle
        // of 0, which is the value the legend uses for its sample arrow.
        float dx = (float) -Math.sin(yaw);
        float dy = (float) -Math.cos(yaw);
        Markers.arrow(g, x, y, (float) Math.atan2(dx, dy), 7f, 0xFF8E2A1F);
    }

    /** The tier's difficulty glyph in its tier ink. */
    static void tierPips(GuiGraphics g, int sx, int sy, int tier) {
        Difficulty.glyph(g, sx + 4, sy, tier, tierInk(tier), 0xFFE2CC9C);
    }

    // ------------------------------------------------------------------ //
    // Chrome
    // ------------------------------------------------------------------ //

    private void drawTopBar(GuiGraphics g) {
        g.m_280509_(0, 0, f_96543_, TOP_BAR - 1, 0x33704A22);

        Component title = m_96636_();
        if (ClientSea.atSea()) {
            title = title.m_6881_().m_7220_(
                    Component.m_237115_("sea.velvarix.map.pvp_suffix").m_130940_(ChatFormatting.RED));
        }
        // The title may take up to a third of the width. left is the width it actually used.
        int left = Layout.drawLeft(g, f_96547_, title, 10, 8, f_96543_ / 3, TEXT);

        // The right side: the capture or drop under way, the next drop's
        // countdown, or "quiet".
        Component right;
        int rightCol;
        SeaSpot active = ClientSea.active();
        if (active != null && ClientSea.capturing()) {
            S2CSeaState.Capture cap = ClientSea.capture();
            right = Component.m_237110_("sea.velvarix.map.capturing_on",
                Component.m_237115_(active.nameKey()), ClientSea.capturer(),
                Math.max(1, cap.wave()), cap.waves(), clock(ClientSea.captureElapsed()));
            rightCol = CAPTURE;
        } else if (active != null) {
            right = Component.m_237110_("sea.velvarix.map.drop_on",
                Component.m_237115_(active.nameKey()), clock(ClientSea.secondsLeft(active)));
            rightCol = BODY_INK;
        } else if (ClientSea.nextInSeconds() >= 0) {
            right = Component.m_237110_("sea.velvarix.map.next_drop",
                clock(ClientSea.nextInSeconds()));
            rightCol = TEXT_SOFT;
        } else {
            right = Component.m_237115_("sea.velvarix.map.quiet");
            rightCol = 0xFFB89468;
        }
        // The right text ends HINT_ROOM px before the right edge, leaving the hint badge free. rw
        // counts that room, so the centre text keeps clear of it too.
        int rw = Layout.drawRight(g, f_96547_, right, f_96543_ - 10 - HINT_ROOM, 8, f_96543_ / 3, rightCol) + HINT_ROOM;

        // Your position in the middle of whatever room is left, only at sea.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && ClientSea.atSea()) {
            Component fix = Component.m_237110_("sea.velvarix.map.here",
                    Mth.m_14107_(mc.f_91074_.m_20185_()), Mth.m_14107_(mc.f_91074_.m_20189_()));
            // The position is shown only if more than 60 px remain between both sides, with 20 px
            // of margin next to each.
            int room = f_96543_ - left - rw - 40;
            if (room > 60) Layout.drawCentered(g, f_96547_, fix, f_96543_ / 2, 8, room, HARBOUR);
        }
    }

    /** Whether the rect reaches inside the sea's outer edge at the current view. */
    private boolean coversSea(int[] rect) {
        float rx = px(0), ry = py(0);
        float mapR = (float) (OpenSea.edge() * scale());
        // This finds the point of the rect closest to the sea centre. The rect covers the sea
        // exactly when that point lies inside the edge circle.
        double cx2 = Mth.m_14036_(rx, rect[0], rect[0] + rect[2]);
        double cy2 = Mth.m_14036_(ry, rect[1], rect[1] + rect[3]);
        double dx = rx - cx2, dy = ry - cy2;
        return dx * dx + dy * dy < mapR * mapR;
    }

    // Whether the player opened the legend; remembered across screens.
    private static boolean legendOpen;

    private boolean legendFolded;

    /** The folded legend tab; also the click area that toggles the legend. */
    private int[] legendTabRect() {
        Component title = Component.m_237115_("sea.velvarix.map.legend");
        // The tab shares its top-left corner with the open legend, so folding and unfolding keep
        // it in place.
        return new int[]{29, mapY + INNER + 8, f_96547_.m_92852_(title) + 22, 15};
    }

    private void drawLegendTab(GuiGraphics g, int[] b, boolean hot) {
        int x = b[0], y = b[1], w = b[2], h = b[3];
        g.m_280509_(x, y, x + w, y + h, hot ? 0xF8FBF1DA : 0xF2F4E8C8);
        g.m_280509_(x, y, x + w, y + 1, TEXT);
        g.m_280509_(x, y + h - 1, x + w, y + h, TEXT);
        g.m_280509_(x, y, x + 1, y + h, TEXT);
        g.m_280509_(x + w - 1, y, x + w, y + h, TEXT);
        g.m_280614_(f_96547_, Component.m_237115_("sea.velvarix.map.legend"), x + 6, y + 4, TEXT, false);
        int a = x + w - 9, cy = y + 6;              // ▾ — opening downward
        for (int k = 0; k < 3; k++) g.m_280509_(a - 2 + k, cy + k, a + 3 - k, cy + k + 1, TEXT_SOFT);
    }

    /** The open legend's rect; must match the size drawLegend uses. */
    private int[] legendRect() {
        Component[] rows = legendRows();
        int textW = 0;
        for (Component row : rows) textW = Math.max(textW, f_96547_.m_92852_(row));
        // These numbers must match drawLegend: 8 margin, 30 icon, 6 gap, text and 10 margin. The
        // height is 20 header plus 15 per row plus 4. Otherwise the folding test and the label
        // blocking would use the wrong box.
        int w = 8 + 30 + 6 + textW + 10;
        int h = 20 + rows.length * 15 + 4;
        return new int[]{29, mapY + INNER + 8, w, h};
    }

    private Component[] legendRows() {
        return new Component[]{
            Component.m_237115_("sea.velvarix.map.legend_you"),
            Component.m_237115_("sea.velvarix.map.legend_harbour"),
            Component.m_237115_("sea.velvarix.map.legend_easy"),
            Component.m_237115_("sea.velvarix.map.legend_medium"),
            Component.m_237115_("sea.velvarix.map.legend_hard"),
            Component.m_237115_("sea.velvarix.map.legend_drop"),
            Component.m_237115_("sea.velvarix.map.legend_capture"),
            Component.m_237115_("sea.velvarix.map.legend_course"),
            Component.m_237115_("sea.velvarix.map.legend_safe"),
            Component.m_237115_("sea.velvarix.map.legend_task"),
            Component.m_237115_("sea.velvarix.map.legend_shark"),
        };
    }

    private void drawLegend(GuiGraphics g) {
        Component[] rows = legendRows();
        // Inks are listed in the same order as legendRows(), so a row added there needs its ink
        // added here too.
        int[] inks = {TEXT, HARBOUR, tierInk(1), tierInk(2), tierInk(3), BODY_INK, CAPTURE, COURSE,
            SAFE_INK, TEXT, SHARK_INK};
        int iconW = 30, textW = 0;
        for (Component row : rows) textW = Math.max(textW, f_96547_.m_92852_(row));
        int rowH = 15;
        int rw = 8 + iconW + 6 + textW + 10;
        int rh = 20 + rows.length * rowH + 4;
        int x = 29, y = mapY + INNER + 8;
        g.m_280509_(x, y, x + rw, y + rh, 0xF2F4E8C8);
        g.m_280509_(x, y, x + rw, y + 1, TEXT);
        g.m_280509_(x, y + rh - 1, x + rw, y + rh, TEXT);
        g.m_280509_(x, y, x + 1, y + rh, TEXT);
        g.m_280509_(x + rw - 1, y, x + rw, y + rh, TEXT);
        g.m_280509_(x + 2, y + 2, x + rw - 2, y + 3, 0xFFB89468);
        Layout.drawLeft(g, f_96547_, Component.m_237115_("sea.velvarix.map.legend"),
            x + 8, y + 5, rw - 16, TEXT);
        g.m_280509_(x + 8, y + 16, x + rw - 8, y + 17, TEXT_SOFT);
        int cx0 = x + 8 + iconW / 2;
        for (int i = 0; i < rows.length; i++) {
            int ry = y + 20 + i * rowH;
            int ix = cx0, iy = ry + 3;
            switch (i) {
                case 0 -> arrow(g, ix, iy, 180);                      // you
                case 1 -> house(g, ix, iy + 1, HARBOUR);             // your harbour
                // Rows 2..4 show tiers 1..3.
                case 2,3,4 -> Difficulty.glyph(g, ix - 3, iy - 2, i - 1, tierInk(i - 1), 0xFFE2CC9C);
                case 5 -> Lines.pixelCircle(g, ix, iy, 4f, DROP, 0, 0, 1);       // active drop
                case 6 -> Lines.pixelCircle(g, ix, iy, 4f, CAPTURE, 2, 2, 1);    // capture
                case 7 -> Lines.pixelLine(g, ix - 11, iy, ix + 11, iy, COURSE, 3, 2, 2);  // dashed course
                case 8 -> Lines.pixelArc(g, ix, iy + 14, 16f, -Math.PI * 0.78,
                    -Math.PI * 0.22, Ink.alpha(SAFE_INK, 0.85f), 5, 4, 2); // the safe ring
                case 10 -> {                                                 // the shark's fin
                    for (int kk = 0; kk < 4; kk++)
                        g.m_280509_(ix - 2 + kk / 2, iy + 1 - kk, ix + 3 - kk, iy + 2 - kk, SHARK_INK);
                    g.m_280509_(ix - 3, iy + 2, ix + 4, iy + 3, SHARK_INK);
                }
                // Only row 9 reaches the default branch, because every other index has its own
                // case.
                default -> taskMark(g, ix, iy);                       // the task mark
            }
            g.m_280614_(f_96547_, rows[i], x + 8 + iconW + 6, ry, inks[i], false);
        }
    }

    // ------------------------------------------------------------------ //
    // Tips
    // ------------------------------------------------------------------ //

    private List<Component> describe(SeaSpot spot) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237115_(spot.nameKey()).m_130940_(ChatFormatting.WHITE));
        lines.add(Component.m_237110_("sea.velvarix.map.tier_line",
                        Component.m_237115_(spot.tierKey()))
                .m_130940_(spot.tier() == 1 ? ChatFormatting.GREEN
                        : spot.tier() == 2 ? ChatFormatting.GOLD : ChatFormatting.RED));
        lines.add(Component.m_237115_("sea.velvarix.loot." + spot.tier())
                .m_130940_(ChatFormatting.GRAY));
        BlockPos c = spot.centre();
        lines.add(Component.m_237110_("sea.velvarix.drop.where", c.m_123341_(), c.m_123343_())
                .m_130940_(ChatFormatting.DARK_GRAY));

        // The isle's waters bonus and its bell service.
        SeaIslands.Isle shelf = SeaIslands.Isle.of(spot);
        if (shelf != null) {
            lines.add(Component.m_237110_("sea.velvarix.map.waters",
                    Component.m_237110_("sea.velvarix.bell.bonus." + shelf.waters.name().toLowerCase(Locale.ROOT),
                        Math.round(shelf.watersAmount * 100))).m_130940_(ChatFormatting.AQUA));
            lines.add(Component.m_237110_("sea.velvarix.map.bell",
                    Component.m_237115_("sea.velvarix.bell.service." + shelf.name().toLowerCase(Locale.ROOT)))
                .m_130940_(ChatFormatting.GOLD));
        }
        FishingLocation waters = SeaWaters.of(spot);
        if (waters != null && !waters.fish().isEmpty()) {
            lines.add(Component.m_237115_("sea.velvarix.map.fish").m_130940_(ChatFormatting.AQUA));
            // The fish here, commonest first.
            List<FishSpecies> fish = new ArrayList<>();
            for (FishingLocation.Entry e : waters.fish())
                VelvaRixData.species(e.species()).ifPresent(fish::add);
            // Species are sorted by rarity ordinal, with the lowest first.
            fish.sort(Comparator.comparingInt(s -> s.rarity().ordinal()));
            for (FishSpecies f : fish) {
                // Fish you haven't caught yet show their name in grey and use
                // the "new" row.
                boolean known = ClientProgress.get().hasCaught(f.id());
                Component name = Component.m_237115_(f.nameKey())
                    .m_130948_(known ? f.rarity().color() : Style.f_131099_.m_131140_(ChatFormatting.GRAY));
                Component ling = Component.m_237115_(f.rarity().translationKey())
                    .m_130948_(f.rarity().color());
                lines.add(Component.m_237113_("  ").m_7220_(Component.m_237110_(
                    known ? "sea.velvarix.map.fish_row" : "sea.velvarix.map.fish_row_new",
                    name, ling).m_130940_(ChatFormatting.DARK_GRAY)));
            }
        }

        int state = ClientSea.stateOf(spot);
        if (state == 1) {
            lines.add(Component.m_237110_("sea.velvarix.map.tip_active",
                    clock(ClientSea.secondsLeft(spot))).m_130940_(ChatFormatting.YELLOW));
            if (ClientSea.capturing()) {
                S2CSeaState.Capture cap = ClientSea.capture();
                lines.add(Component.m_237110_("sea.velvarix.map.tip_capture",
                    ClientSea.capturer(), clock(ClientSea.captureElapsed()))
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
                lines.add((cap.fighting()  // the current wave, or the one coming next
                    ? Component.m_237110_("sea.velvarix.map.tip_wave",
                        cap.wave(), cap.waves(), cap.left(), cap.total())
                    : Component.m_237110_("sea.velvarix.map.tip_wave_next",
                        Math.min(cap.waves(), cap.wave() + 1), cap.waves()))
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
            }
        } else if (state == 2) {
            lines.add(Component.m_237110_("sea.velvarix.map.tip_resting",
                    clock(ClientSea.secondsLeft(spot))).m_130940_(ChatFormatting.DARK_GRAY));
        } else {
            lines.add(Component.m_237115_("sea.velvarix.map.tip_idle")
                .m_130940_(ChatFormatting.DARK_GRAY));
        }
        // Distance and compass point from you, only at sea.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && ClientSea.atSea()) {
            double dxw = c.m_123341_() - mc.f_91074_.m_20185_();
            double dzw = c.m_123343_() - mc.f_91074_.m_20189_();
            lines.add(Component.m_237110_("sea.velvarix.drop.bearing",
                Units.metres(Math.round(Math.sqrt(dxw * dxw + dzw * dzw))),
                CompassRose.pointName(CompassRose.bearing(dxw, dzw)))
                .m_130940_(ChatFormatting.AQUA));
        }
        lines.add(Component.m_237115_("sea.velvarix.map.tip_click")
            .m_130940_(ChatFormatting.DARK_GRAY));
        return lines;
    }

    private List<Component> describe(ClientSea.Harbour h) {
        List<Component> lines = new ArrayList<>();
        // Your own harbour is recognised by its index matching your island index, not by position.
        boolean mine = h.index() == ClientProgress.get().islandIndex();
        lines.add((mine ? Component.m_237115_("sea.velvarix.map.your_harbour")
                : Component.m_237110_("sea.velvarix.map.harbour_of", h.name())).m_6881_()
            .m_130940_(mine ? ChatFormatting.GOLD : ChatFormatting.GREEN));
        lines.add(Component.m_237115_(mine
                ? "sea.velvarix.map.harbour_own_tip" : "sea.velvarix.map.harbour_tip")
            .m_130940_(ChatFormatting.GRAY));
        return lines;
    }

    // ------------------------------------------------------------------ //
    // Interaction
    // ------------------------------------------------------------------ //

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so a click on a button never also pins or pans.
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        int[] tab = legendTabRect();
        if (button == 0 && mouseX >= tab[0] && mouseX < tab[0] + tab[2]
                && mouseY >= tab[1] && mouseY < tab[1] + tab[3]) {
            legendOpen = !legendOpen;
            Minecraft.m_91087_().m_91106_()
                    .m_120367_(SimpleSoundInstance
                        .m_263171_(SoundEvents.f_12490_, 1.0f));
            return true;
        }
        // Clicks in the top or bottom bar that missed every widget are passed on unhandled.
        if (mouseY < mapY || mouseY >= mapY + mapH) return false;
        if (button == 1) {                                 // right-click clears the course
            CourseTarget.unpin();
            return true;
        }
        // Only a left press starts a possible pin or drag. Other buttons are still recorded so
        // that a later drag event is handled here.
        pressed = button == 0;
        dragged = false;
        pressX = mouseX;
        pressY = mouseY;
        return true;
    }

    private boolean pressed;
    private boolean dragged;
    private double pressX;
    private double pressY;

    /** Drag to pan. A press that moves more than 3px becomes a drag and
     *  pins nothing. */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dx, double dy) {
        if (!pressed) return super.m_7979_(mouseX, mouseY, button, dx, dy);
        // The 3 px threshold is measured as |dx| + |dy| from the press point, so small jitter
        // during a click still pins.
        if (!dragged && Math.abs(mouseX - pressX) + Math.abs(mouseY - pressY) > 3) dragged = true;
        if (dragged) {
            // Mouse movement is divided by the current scale, so the map follows the cursor at any
            // zoom.
            panX -= dx / scale();
            panZ -= dy / scale();
            clampPan();
        }
        return true;
    }

    /** Releasing a click that wasn't a drag pins a course: to a find, the
     *  hovered spot, the hovered harbour, or open water inside the sea. */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (pressed && button == 0) {
            pressed = false;
            if (dragged) return true;          // a pan is a pan
            if (pinFind(mouseX, mouseY)) {
                Minecraft.m_91087_().m_91106_()
                    .m_120367_(SimpleSoundInstance
                        .m_263171_(SoundEvents.f_12490_, 1.0f));
                return true;
            }
            Component label;
            Vec3 aim;
            double reach = 12;
            if (hovered != null) {
                BlockPos c = hovered.centre();
                label = Component.m_237115_(hovered.nameKey());
                // The course is aimed just south of the isle, at radius + 4.5 blocks from its
                // centre, rather than at the centre itself. The reach of radius + 14 counts you as
                // arrived anywhere near its shore.
                aim = new Vec3(c.m_123341_() + 0.5,
                    c.m_123342_() + 1, c.m_123343_() + hovered.radius() + 4.5);
                reach = hovered.radius() + 14;
            } else if (hoveredHarbour != null) {
                label = hoveredHarbour.index() == ClientProgress.get().islandIndex()
                    ? Component.m_237115_("sea.velvarix.map.your_harbour")
                    : Component.m_237110_("sea.velvarix.map.harbour_of", hoveredHarbour.name());
                // Harbours keep the default reach of 12.
                aim = new Vec3(hoveredHarbour.x(), 63, hoveredHarbour.z());
            } else {
                double wx = worldX(mouseX), wz = worldZ(mouseY);
                // Open water beyond the outer edge is ignored, but the click still counts as
                // handled.
                if (wx * wx + wz * wz > OpenSea.edge() * OpenSea.edge()) return true; // outside the sea
                label = Component.m_237115_("map.velvarix.custom_pin");
                aim = new Vec3(wx, 63, wz);
            }
            CourseTarget.pinAtSea(label, aim, reach);
            Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance
                    .m_263171_(SoundEvents.f_12490_, 1.0f));
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /** Scroll to zoom toward the cursor. */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (mouseY < mapY || mouseY >= mapY + mapH) return super.m_6050_(mouseX, mouseY, delta);
        double fx = worldX(mouseX), fz = worldZ(mouseY);
        // Each step zooms by 1.25 in and 0.8 out. The two are exact inverses, so 1 → 1.25 → 1.
        // From 1, eight steps reach about 5.96 and the ninth clamps at 6.
        zoom = Mth.m_14036_(zoom * (delta > 0 ? 1.25f : 0.8f), MIN_ZOOM, MAX_ZOOM);
        // Keep the world point under the cursor fixed.
        panX += fx - worldX(mouseX);
        panZ += fz - worldZ(mouseY);
        clampPan();
        return true;
    }

    private void clampPan() {
        double limit = OpenSea.edge();          // never scroll the sea off the page
        // At zoom 1 the whole sea fits, so the view always snaps back to centred. The 0.001
        // tolerance absorbs rounding from repeated 1.25 and 0.8 steps.
        if (zoom <= 1.001f) { panX = 0; panZ = 0; return; }
        // The pan may move the centre of the view at most one edge radius from the sea centre, so
        // some sea always stays in view.
        panX = Mth.m_14008_(panX, -limit, limit);
        panZ = Mth.m_14008_(panZ, -limit, limit);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The map key closes the map as well as opening it.
        if (FCKeys.OPEN_MAP.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /** mm:ss, never negative. */
    private static String clock(long seconds) {
        seconds = Math.max(0, seconds);
        // Minutes are not capped at 59, so 3725 seconds prints as "62:05". A negative count, such
        // as a timer that has already run out, shows as "00:00".
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
