package com.velvarix.client.screen;

import com.velvarix.Units;
import com.velvarix.client.widget.Batch;
import com.velvarix.client.widget.CompassRose;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Lines;
import com.velvarix.client.widget.Surface;
import com.velvarix.data.VelvaRixData;
import com.velvarix.location.FishingLocation;
import com.velvarix.sea.IsleMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * How the chart is drawn: a linear projection of world X and Z onto the screen, with the sea and
 * each location's island painted from a height field sampled per cell.
 */
@OnlyIn(Dist.CLIENT)
public final class SeaChart {

    private SeaChart() {
    }

    /** Screen size of one painted cell. */
    private static final int CELL = 2;

    /** Metres either side of every anchor on an empty chart. */
    private static final int MARGIN_X = 1400;

    /** Horizontal exaggeration: world X per pixel over world Z per pixel. */
    private static final int STRETCH = 6;

    /** The world Z the chart is centred on. */
    private static final int CENTRE_Z = 256;

    // Water colours, deepest first.
    private static final int DEEP = 0xFF071A2E;
    private static final int OPEN = 0xFF0C2A46;
    private static final int SHELF = 0xFF14486F;
    private static final int SHALLOW = 0xFF1E77A0;
    private static final int SURF = 0xFF63C7D8;
    private static final int FOAM = 0xFFBCE9F0;
    // Land colours.
    private static final int SAND = 0xFFD8C79B;
    private static final int SCRUB = 0xFF6E9E52;
    private static final int WOOD = 0xFF3F6B36;
    private static final int ROCK = 0xFF8D939A;
    private static final int SNOW = 0xFFE6EEF2;

    /** Maps world X and Z onto a screen rectangle and back. */
    public record Projection(int x, int y, int w, int h, double minX, double maxX, double minZ, double maxZ) {

        public int px(double worldX) {
            return x + (int) Math.round((worldX - minX) / (maxX - minX) * w);
        }

        public int py(double worldZ) {
            return y + (int) Math.round((worldZ - minZ) / (maxZ - minZ) * h);
        }

        public double worldX(int px) {
            return minX + (px - x) / (double) w * (maxX - minX);
        }

        public double worldZ(int py) {
            return minZ + (py - y) / (double) h * (maxZ - minZ);
        }

        /** World metres a single screen pixel covers. */
        public double blocksPerPixel() {
            // max(1, …) keeps a zero-width or zero-height view from dividing by zero.
            return (maxX - minX) / Math.max(1, w);
        }

        /**
         * Horizontal exaggeration in effect for this view, which depends on the aspect of the
         * screen.
         */
        public int stretch() {
            double acrossZ = (maxZ - minZ) / Math.max(1, h);
            // Rounded to a whole factor and at least 1. When project() sized Z by its own formula,
            // this gives back STRETCH; once the 600-block floor applies, it is smaller.
            return Math.max(1, (int) Math.round(blocksPerPixel() / acrossZ));
        }
    }

    /**
     * Where each location sits. X covers the whole chain with a margin either side. Z centres on
     * {@link #CENTRE_Z} and gets the room the stretched aspect allows, at least 600 blocks each way.
     */
    public static Projection project(int x, int y, int w, int h) {
        double minX = -MARGIN_X;
        double maxX = MARGIN_X;
        for (FishingLocation l : VelvaRixData.sortedLocations()) {
            // Every anchor keeps MARGIN_X of sea on both sides, and the starting bounds keep an
            // empty chart at ±1400.
            minX = Math.min(minX, l.anchor().m_123341_() - MARGIN_X);
            maxX = Math.max(maxX, l.anchor().m_123341_() + MARGIN_X);
        }
        double blocksPerPixel = (maxX - minX) / Math.max(1, w);
        // Stretching by a factor makes the same vertical extent show that many times less sea.
        double halfZ = Math.max(600, blocksPerPixel / STRETCH * h / 2);
        return new Projection(x, y, w, h, minX, maxX, CENTRE_Z - halfZ, CENTRE_Z + halfZ);
    }

    private record Run(int x, int y, int w, int colour) {
    }

    /** The sea under the chart, built once per layout and replayed. */
    private static List<Run> cached = List.of();
    private static long cacheKey = Long.MIN_VALUE;

    /** One location's land as drawn on the chart, with its coast edges and screen bounds. */
    public record Island(FishingLocation zone, List<Run> land, List<int[]> coast, int minX, int minY, int maxX,
                          int maxY) {
    }

    private static final Map<ResourceLocation, Island> islands = new HashMap<>();

    /** Where every charted cell belongs, for hit-finding against the drawn water. */
    private static int[] owners = new int[0];
    private static int ownerCols;
    private static int ownerRows;
    private static List<FishingLocation> ownerZones = List.of();

    private static float sampledHeight;
    private static FishingLocation sampledNear;

    private static void ensure(Projection p) {
        long key = key(p);
        if (key != cacheKey) {
            cached = build(p);
            cacheKey = key;
        }
    }

    /** Paint the sea. */
    public static void drawWater(GuiGraphics g, Projection p) {
        ensure(p);
        Batch.draw(g, () -> {
            for (Run r : cached) {
                g.m_280509_(r.x, r.y, r.x + r.w, r.y + CELL, r.colour);
            }
        });
    }

    private static long key(Projection p) {
        // The key folds in the layout and every location's id, position and hull, so the sea is
        // rebuilt whenever any of them changes. Two different states can still hash to the same
        // key.
        long k = p.w * 31L + p.h;
        k = k * 31 + p.x;
        k = k * 31 + p.y;
        for (FishingLocation l : VelvaRixData.sortedLocations()) {
            k = k * 31 + l.id().hashCode();
            k = k * 31 + l.anchor().m_123341_();
            k = k * 31 + l.anchor().m_123343_();
            k = k * 31 + l.requiredHull();
        }
        return k;
    }

    private static List<Run> build(Projection p) {
        List<FishingLocation> zones = VelvaRixData.sortedLocations();
        List<Run> out = new ArrayList<>();
        int cols = Math.max(1, p.w / CELL);
        int rows = Math.max(1, p.h / CELL);
        int[] owner = new int[cols * rows];
        for (int row = 0; row < rows; row++) {
            int py = p.y + row * CELL;
            double wz = p.worldZ(py + CELL / 2);
            int runStart = 0;
            int runColour = 0;
            for (int col = 0; col < cols; col++) {
                int px = p.x + col * CELL;
                double wx = p.worldX(px + CELL / 2);
                // shade() also sets sampledHeight and sampledNear as a side effect, so the owner
                // line below must read them right after this call and before the next sample.
                int colour = shade(zones, wx, wz);
                // A cell belongs to the nearest location only when it is painted as land; water
                // cells get -1, so hit-finding and island shapes follow exactly what was drawn.
                owner[row * cols + col] = sampledHeight > 0 && sampledNear != null ? zones.indexOf(sampledNear) : -1;
                if (col == 0) {
                    runStart = px;
                    runColour = colour;
                } else if (colour != runColour) {
                    out.add(new Run(runStart, py, px - runStart, runColour));
                    runStart = px;
                    runColour = colour;
                }
            }
            // Closes the last run of the row out to the final column, so each row always adds at
            // least one run.
            out.add(new Run(runStart, py, p.x + cols * CELL - runStart, runColour));
        }
        shapes(p, zones, owner, cols, rows);
        return out;
    }

    private static void shapes(Projection p, List<FishingLocation> zones, int[] owner, int cols, int rows) {
        islands.clear();
        // The owner grid from this build replaces the previous one, so islandAt always hit-tests
        // against the sea that was last painted.
        owners = owner;
        ownerCols = cols;
        ownerRows = rows;
        ownerZones = List.copyOf(zones);
        for (int z = 0; z < zones.size(); z++) {
            List<Run> land = new ArrayList<>();
            List<int[]> coast = new ArrayList<>();
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
            for (int row = 0; row < rows; row++) {
                int py = p.y + row * CELL;
                int start = -1;
                // The loop runs one step past the last column so that a land run reaching the
                // right edge is still closed and added.
                for (int col = 0; col <= cols; col++) {
                    boolean mine = col < cols && owner[row * cols + col] == z;
                    if (mine && start < 0) start = col;
                    if (!mine && start >= 0) {
                        land.add(new Run(p.x + start * CELL, py, (col - start) * CELL, 0));
                        start = -1;
                    }
                    if (!mine) continue;
                    int px = p.x + col * CELL;
                    minX = Math.min(minX, px);
                    minY = Math.min(minY, py);
                    maxX = Math.max(maxX, px + CELL);
                    maxY = Math.max(maxY, py + CELL);
                    // Each side facing a non-owned cell or the grid edge gets a one-pixel edge
                    // just outside the cell. Together these edges form the stepped coastline.
                    if (row == 0 || owner[(row - 1) * cols + col] != z) coast.add(new int[]{px, py - 1, CELL, 1});
                    if (row == rows - 1 || owner[(row + 1) * cols + col] != z) coast.add(new int[]{px, py + CELL, CELL, 1});
                    if (col == 0 || owner[row * cols + col - 1] != z) coast.add(new int[]{px - 1, py, 1, CELL});
                    if (col == cols - 1 || owner[row * cols + col + 1] != z) coast.add(new int[]{px + CELL, py, 1, CELL});
                }
            }
            // Locations with no land cells on screen get no Island, so island() returns null for
            // them.
            if (!land.isEmpty()) {
                islands.put(zones.get(z).id(), new Island(zones.get(z), land, coast, minX, minY, maxX, maxY));
            }
        }
    }

    /** This one island sitting on the drawn sea, or null if none is drawn. */
    public static Island island(Projection p, FishingLocation zone) {
        ensure(p);
        return islands.get(zone.id());
    }

    /** The island under a point, by the cells actually drawn there, or null if there is none. */
    public static FishingLocation islandAt(Projection p, int mx, int my) {
        ensure(p);
        // floorDiv keeps points left of or above the chart at negative indices, which the bounds
        // check then rejects.
        int col = Math.floorDiv(mx - p.x, CELL);
        int row = Math.floorDiv(my - p.y, CELL);
        // Search outward ring by ring, up to two cells, so a click just off the coast still picks the island.
        for (int reach = 0; reach <= 2; reach++) {
            for (int dr = -reach; dr <= reach; dr++) {
                for (int dc = -reach; dc <= reach; dc++) {
                    // Only cells on the ring's border are tested, so each reach adds a new square
                    // ring. The first owned cell found wins, and the centre cell comes first.
                    if (Math.max(Math.abs(dr), Math.abs(dc)) != reach) continue;
                    int r = row + dr;
                    int c = col + dc;
                    if (r < 0 || c < 0 || r >= ownerRows || c >= ownerCols) continue;
                    int z = owners[r * ownerCols + c];
                    // Indices are checked against ownerZones, the list captured with this grid,
                    // and not against the current data.
                    if (z >= 0 && z < ownerZones.size()) return ownerZones.get(z);
                }
            }
        }
        return null;
    }

    /** A pixel-stepped outline following the painted coast. */
    public static void outline(GuiGraphics g, Island i, int colour) {
        Batch.draw(g, () -> {
            for (int[] e : i.coast) {
                g.m_280509_(e[0], e[1], e[0] + e[2], e[1] + e[3], colour);
            }
        });
    }

    /** Fills one island's own land cells with a flat colour. */
    public static void tint(GuiGraphics g, Island i, int colour) {
        Batch.draw(g, () -> {
            for (Run r : i.land) {
                g.m_280509_(r.x, r.y, r.x + r.w, r.y + CELL, colour);
            }
        });
    }

    /** Colour, and record the contour value and near island it was drawn from. */
    private static int shade(List<FishingLocation> zones, double wx, double wz) {
        float v = height(zones, wx, wz);
        sampledHeight = v;
        if (v > 0) {
            // Locations with isle metadata are drawn as shoal water rather than dry land.
            if (sampledNear != null && IsleMeta.zone(sampledNear.id()) != null) {
                return v < 0.12f ? SURF : SHALLOW;
            }
            // Otherwise grade the land from sand up to snow.
            if (v < 0.075f) return SAND;
            if (v < 0.2f) return SCRUB;
            if (v < 0.42f) return WOOD;
            if (v < 0.66f) return ROCK;
            return SNOW;
        }
        if (v > -0.03f) return FOAM;
        if (v > -0.09f) return SURF;
        if (v > -0.22f) return SHALLOW;
        if (v > -0.45f) return SHELF;
        if (v > -0.75f) return OPEN;
        return DEEP;
    }

    /**
     * Height at a world point: positive is land, negative is water depth. Each location is an
     * ellipse squashed along Z by the stretch and pushed around by two-scale value noise seeded by
     * its id hash. The nearest location is recorded in {@link #sampledNear}.
     */
    private static float height(List<FishingLocation> zones, double wx, double wz) {
        double best = Double.MAX_VALUE;
        FishingLocation near = null;
        for (FishingLocation l : zones) {
            double r = radius(l);
            double dx = (wx - l.anchor().m_123341_()) / r;
            // Z is divided by r / STRETCH, so on the stretched chart each island spans six times
            // less world Z than X and looks roughly round on screen.
            double dz = (wz - l.anchor().m_123343_()) / (r / STRETCH);
            double f = Math.sqrt(dx * dx + dz * dz);
            // Points more than 2.6 radii out skip the noise entirely. The noise can move f by at
            // most 0.47, so such points can never come out as the nearest coast.
            if (f > 2.6) continue;
            int seed = l.id().hashCode();
            f += noise(wx / (r * 0.85), wz / (r * 0.85 / STRETCH), seed) * 0.34
                    + noise(wx / (r * 0.30), wz / (r * 0.30 / STRETCH), seed + 7) * 0.13;
            if (f < best) {
                best = f;
                near = l;
            }
        }
        sampledNear = near;
        if (near != null && best < 1) {
            // Land height rises from zero at the coast (best near 1) to peak(near) at the centre.
            // The 0.75 exponent makes the slope steeper near the shore, so a hull-2 island peaking
            // at 0.25 reaches about 0.15 halfway in.
            return (float) (peak(near) * Math.pow(1 - Math.max(best, 0), 0.75));
        }
        float swell = noise(wx / 2600, wz / 700, 11) * 0.26f + noise(wx / 950, wz / 240, 29) * 0.12f;
        // With no location within 2.6 normalised units, the point is treated as 1.9 units past the
        // coast, which reaches the 0.95 depth cap.
        double away = near == null ? 1.9 : best - 1;
        // Water is clamped to at most -0.005, so swell alone can never lift a cell to positive
        // height and turn it into land. Depth grows 0.55 per unit of normalised distance past the
        // coast and is capped at 0.95 before swell is added.
        return Math.min(-0.005f, (float) (-Math.min(0.95, away * 0.55) + swell));
    }

    /** Island radius in blocks, growing with the hull the location needs. */
    private static double radius(FishingLocation l) {
        // For example, hull 2 gives a radius of 510 blocks and a peak of 0.25, which falls in the
        // WOOD band at the summit.
        return 380.0 + l.requiredHull() * 65.0;
    }

    private static double peak(FishingLocation l) {
        return 0.10 + l.requiredHull() * 0.075;
    }

    /** Bilinear value noise in [-1, 1], deterministic. */
    private static float noise(double x, double y, int seed) {
        int xi = Mth.m_14107_(x);
        int yi = Mth.m_14107_(y);
        float xf = smooth((float) (x - xi));
        float yf = smooth((float) (y - yi));
        float a = value(xi, yi, seed);
        float b = value(xi + 1, yi, seed);
        float c = value(xi, yi + 1, seed);
        float d = value(xi + 1, yi + 1, seed);
        return Mth.m_14179_(yf, Mth.m_14179_(xf, a, b), Mth.m_14179_(xf, c, d));
    }

    private static float smooth(float t) {
        // Smoothstep gives the noise zero slope at cell borders, so no creases appear along the
        // lattice lines.
        return t * t * (3 - 2 * t);
    }

    private static float value(int x, int y, int seed) {
        // Integer multiplication wraps around on overflow, which is intended here because it
        // scrambles the bits. The low 16 bits are then mapped onto [-1, 1].
        int h = x * 374761393 + y * 668265263 + seed * 1274126177;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        return ((h & 0xFFFF) / 65535f) * 2 - 1;
    }

    /** A dashed grid, every 2048 blocks across and every 512 blocks down. */
    public static void drawGrid(GuiGraphics g, Projection p) {
        int step = 2048;
        // Rounds down to a multiple of step, so grid lines land on world multiples of 2048 even
        // when minX is negative.
        int startX = (int) (Math.floor(p.minX / step) * step);
        for (int wx = startX; wx <= p.maxX; wx += step) {
            int px = p.px(wx);
            if (px < p.x || px > p.x + p.w) continue;
            for (int y = p.y; y < p.y + p.h; y += 4) {
                g.m_280509_(px, y, px + 1, y + 2, 0x1AFFFFFF);
            }
        }
        for (int worldZ = -1024; worldZ <= 1024; worldZ += 512) {
            int pz = p.py(worldZ);
            if (pz < p.y || pz > p.y + p.h) continue;
            for (int x = p.x; x < p.x + p.w; x += 4) {
                // The Z = 0 line is drawn brighter than the others.
                g.m_280509_(x, pz, x + 2, pz + 1, worldZ == 0 ? 0x2EFFFFFF : 0x14FFFFFF);
            }
        }
    }

    /** A dashed line joining a route in order. */
    public static void drawLane(GuiGraphics g, Projection p, List<FishingLocation> chain) {
        // A chain with fewer than two entries draws nothing.
        for (int i = 1; i < chain.size(); i++) {
            FishingLocation from = chain.get(i - 1);
            FishingLocation to = chain.get(i);
            dashed(g, p.px(from.anchor().m_123341_()), p.py(from.anchor().m_123343_()),
                    p.px(to.anchor().m_123341_()), p.py(to.anchor().m_123343_()));
        }
    }

    private static void dashed(GuiGraphics g, int x0, int y0, int x1, int y1) {
        Lines.dashed(g, x0, y0, x1, y1, 0x88CFE8F2, 3, 3, 0);
    }

    /** A compass rose at the given centre and radius. */
    public static void drawRose(GuiGraphics g, Font font, int cx, int cy, int r) {
        CompassRose.draw(g, font, cx, cy, r, 0);
    }

    /** A bar measuring 4096 blocks at the current scale, labelled with its length. */
    public static void drawScaleBar(GuiGraphics g, Font font, Projection p, int x, int y) {
        int blocks = 4096;
        int px = (int) Math.round(blocks / p.blocksPerPixel());
        // Never shorter than 20 px, so on very zoomed-out views the bar no longer matches 4096
        // blocks exactly.
        px = Math.max(20, px);
        Surface.plate(g, x - 4, y - 7, px + 12 + font.m_92895_(Units.metres(blocks).getString()), 15, Ink.alpha(0xFF04070A, 0.42f));
        g.m_280509_(x, y, x + px, y + 1, 0xAACFE8F2);
        g.m_280509_(x, y - 3, x + 1, y + 4, 0xAACFE8F2);
        g.m_280509_(x + px - 1, y - 3, x + px, y + 4, 0xAACFE8F2);
        g.m_280509_(x + px / 2, y - 2, x + px / 2 + 1, y + 3, 0x66CFE8F2);
        g.m_280056_(font, Units.metres(blocks).getString(), x + px + 5, y - 4, 0x99CFE8F2, false);
    }
}
