/*
 * Builds a small island toward negative z from a fishing site's anchor and joins it to the site
 * with a deck. centre, radius and peak take their sizes from the site's island kit when IslandKits
 * has info for it, otherwise from the zone style's landform. raise fills each column from below
 * the water up to a height shaped by the landform. dress then adds trees, boulders, the beacon
 * post and scatter, all drawing from one RandomSource seeded from the anchor, so the random
 * choices repeat for a given anchor. bridgeToShore and bridge are two separate deck builders, and
 * raise(level, loc, style) calls only bridge.
 */
package com.velvarix.location;

import com.velvarix.island.IslandKits;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** Raises the small island for a zone: the landform, its trees, boulders and scatter, the
 *  beacon post, and the bridge out to it. */
public final class Isles {

    /**
     * Depth below the water top where surfaceAt stops scanning. At the island's centre, where t is
     * near 1, raise's fill reaches about waterTop - 14, the same depth.
     */
    private static final int BASE_DEPTH = 14;
    /**
     * Shallowest base below the water top, reached at the rim where t is near 0.
     */
    private static final int RIM_DEPTH = 2;
    /**
     * Flags passed with every block set in this class except the beacon's lantern, which uses 3.
     */
    private static final int TERRAIN_FLAGS = 18;
    /**
     * With a kit, the centre sits radius + 16 blocks toward negative z from the anchor.
     */
    private static final int KIT_GAP = 16;

    private Isles() {}

    /** Where the island sits for this site (its kit's plot, or the formation fallback). */
    public static BlockPos centre(FishingLocation loc, ZoneStyle style) {
        IslandKits.Info info = IslandKits.info(IslandKits.zoneKit(loc.id()));
        // Example: a kit of radius 10 puts the centre 26 blocks toward negative z, with x and y
        // unchanged.
        if (info != null) return loc.anchor().m_7918_(0, 0, -(info.radius() + KIT_GAP));
        return loc.anchor().m_7918_(0, 0, -style.isle().form().standOff());
    }

    /**
     * raise and bridge do not call this; they read the landform's radius directly.
     */
    public static int radius(FishingLocation loc, ZoneStyle style) {
        IslandKits.Info info = IslandKits.info(IslandKits.zoneKit(loc.id()));
        return info != null ? info.radius() : style.isle().form().radius();
    }

    public static int peak(FishingLocation loc) {
        IslandKits.Info info = IslandKits.info(IslandKits.zoneKit(loc.id()));
        // Kit peak plus 12, floored at 24: a peak of 8 gives 24, and a peak of 20 gives 32, the
        // same as the no-kit value.
        return info != null ? Math.max(24, info.peak() + 12) : 32;
    }

    /**
     * Runs a deck along negative z at the anchor's x, starting at the altar's z minus 4 and
     * passing over low ground, then climbs onto the ground it meets. The deck is three blocks wide
     * plus a deck block and a rail at x ± 2. The three blocks above each of the three middle
     * columns are set to Blocks.f_50016_ wherever they fail m_60795_.
     */
    public static void bridgeToShore(ServerLevel level, FishingLocation loc, ZoneStyle style) {
        int deckY = LocationManager.deckY(loc.anchor());
        int x = loc.anchor().m_123341_();
        BlockState deck = style.deck().m_49966_();
        BlockState rail = style.rail().m_49966_();
        BlockState post = style.post().m_49966_();
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();

        int far = loc.altarPos().m_123343_() - 4;
        int islandEdgeZ = centre(loc, style).m_123343_();
        int z;
        // Stops before the island centre's z, or earlier at the first column whose ground reaches
        // deckY - 1; z keeps that column for the climb below.
        for (z = far; z > islandEdgeZ; z--) {
            int floor = groundTop(level, x, z, loc.anchor().m_123342_());
            if (floor >= deckY - 1) break;
            for (int dx = -1; dx <= 1; dx++) {
                cur.m_122178_(x + dx, deckY, z);
                level.m_7731_(cur, deck, TERRAIN_FLAGS);
                for (int above = 1; above <= 3; above++) {
                    cur.m_122178_(x + dx, deckY + above, z);
                    if (!level.m_8055_(cur).m_60795_()) level.m_7731_(cur, Blocks.f_50016_.m_49966_(), TERRAIN_FLAGS);
                }
                // Every fourth z, the side columns hang a post down from the deck, at most 12
                // blocks, until it meets a block that fails m_60795_ and holds no fluid.
                if ((z & 3) == 0 && dx != 0) {
                    for (int drop = 1; drop <= 12; drop++) {
                        cur.m_122178_(x + dx, deckY - drop, z);
                        if (level.m_6425_(cur).m_76178_() && !level.m_8055_(cur).m_60795_()) break;
                        level.m_7731_(cur, post, TERRAIN_FLAGS);
                    }
                }
            }
            // dx takes only -2 and +2, widening the deck to five blocks with rails on the outer
            // edges.
            for (int dx = -2; dx <= 2; dx += 4) {
                cur.m_122178_(x + dx, deckY, z);
                level.m_7731_(cur, deck, TERRAIN_FLAGS);
                cur.m_122178_(x + dx, deckY + 1, z);
                level.m_7731_(cur, rail, TERRAIN_FLAGS);
            }
        }

        // Step the deck up onto higher ground, one block per column.
        int y = deckY;
        // Raises the deck one block per column, at most 12 times, until it is level with or above
        // the ground. Example: with deckY 62 and ground at 64, the deck goes to 63 on the stopping
        // column and to 64 on the next one, and the loop ends at the following column because 64
        // <= 64.
        for (int step = 0; step < 12; step++) {
            int floor = groundTop(level, x, z, loc.anchor().m_123342_());
            if (floor <= y) break;
            y++;
            for (int dx = -1; dx <= 1; dx++) {
                cur.m_122178_(x + dx, y, z);
                level.m_7731_(cur, deck, TERRAIN_FLAGS);
                for (int above = 1; above <= 3; above++) {
                    cur.m_122178_(x + dx, y + above, z);
                    if (!level.m_8055_(cur).m_60795_()) level.m_7731_(cur, Blocks.f_50016_.m_49966_(), TERRAIN_FLAGS);
                }
            }
            z--;
        }
    }

    /** Highest solid block in a column, so the deck meets the island or the bank whatever the terrain.
     *  Columns topped by fluid count as having no ground. */
    public static int groundTop(ServerLevel level, int x, int z, int lakeFloor) {
        // x >> 4 and z >> 4 are the column's chunk coordinates, passed to m_6325_ before the
        // heightmap is read.
        level.m_6325_(x >> 4, z >> 4);
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        // lakeFloor - 40 is both the scan floor and the no-ground result, and it sits far below
        // any deckY the callers compare it with.
        for (int y = top; y > lakeFloor - 40; y--) {
            cur.m_122178_(x, y, z);
            BlockState state = level.m_8055_(cur);
            // Blocks passing m_60795_, or carrying either of the two tags, are stepped over like
            // empty space.
            if (state.m_60795_() || state.m_204336_(BlockTags.f_13106_) || state.m_204336_(BlockTags.f_278394_)) continue;
            if (state.m_60819_().m_76178_()) return y;
            return lakeFloor - 40;
        }
        return lakeFloor - 40;
    }

    /**
     * Uses the anchor's y as the water top and its m_121878_ value as the seed, then lays the
     * straight bridge.
     */
    public static void raise(ServerLevel level, FishingLocation loc, ZoneStyle style) {
        BlockPos centre = centre(loc, style);
        raise(level, centre, loc.anchor().m_123342_(), style, loc.anchor().m_121878_());
        bridge(level, loc, style, centre);
    }

    /**
     * Returns the beacon point from dress. Sizes come from the landform's radius, even where
     * centre() placed the island using a kit's radius.
     */
    public static BlockPos raise(ServerLevel level, BlockPos centre, int waterTop, ZoneStyle style, long seed) {
        ZoneStyle.Isle isle = style.isle();
        Landform form = isle.form();
        int r = form.radius();

        // Touches every chunk within r + 2 of the centre before writing. Example: centre x 100
        // with r 10 spans x 88 to 112, which is chunks 5 to 7.
        for (int cx = (centre.m_123341_() - r - 2) >> 4; cx <= (centre.m_123341_() + r + 2) >> 4; cx++) {
            for (int cz = (centre.m_123343_() - r - 2) >> 4; cz <= (centre.m_123343_() + r + 2) >> 4; cz++) {
                level.m_6325_(cx, cz);
            }
        }

        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        BlockState ground = isle.ground().m_49966_();
        BlockState rock = isle.subsoil().m_49966_();
        BlockState shore = isle.shore().m_49966_();

        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                int x = centre.m_123341_() + dx;
                int z = centre.m_123343_() + dz;
                // Landform.wobble times roughness pushes the distance in or out, so the coast is
                // not a perfect circle.
                float dist = Mth.m_14116_(dx * dx + dz * dz) - Landform.wobble(x, z) * form.roughness();
                // With no wobble and r 10, dx 3 and dz 4 give a distance of 5 and t 0.5, while dx
                // 6 and dz 8 give t 0, so that column is skipped.
                float t = 1.0F - dist / r;
                if (t <= 0.0F) continue;
                float h = form.height(t) + Landform.wobble(x * 2, z * 2) * form.roughness() * 0.35F;
                int topY = waterTop + Math.round(h);
                // Columns whose top would be more than four blocks under the water stay unfilled.
                if (topY < waterTop - 4) continue;
                // The base deepens toward the centre; for example, t 0.5 gives waterTop - 8.
                int deepest = waterTop - RIM_DEPTH - Math.round(12.0F * t);
                for (int y = deepest; y <= topY; y++) {
                    cur.m_122178_(x, y, z);
                    // The top block is shore when it is at most one block above the water, and
                    // ground otherwise.
                    BlockState state = y < topY ? rock : (topY <= waterTop + 1 ? shore : ground);
                    level.m_7731_(cur, state, TERRAIN_FLAGS);
                }
            }
        }

        return dress(level, seed, style, centre, waterTop);
    }

    /**
     * Trees, boulders, the beacon and scatter all share one RandomSource, so any change to an
     * earlier stage's draws shifts every later placement for the same seed.
     */
    private static BlockPos dress(ServerLevel level, long seed, ZoneStyle style, BlockPos centre, int waterTop) {
        ZoneStyle.Isle isle = style.isle();
        Landform form = isle.form();
        RandomSource rng = RandomSource.m_216335_(seed);
        BlockState trunk = isle.trunk().m_49966_();
        BlockState canopy = isle.canopy().m_49966_();
        BlockState scatter = isle.scatter().m_49966_();
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();

        int placed = 0;
        // Capped at clumps * 8 attempts, so a low island still ends the loop.
        for (int attempt = 0; attempt < isle.clumps() * 8 && placed < isle.clumps(); attempt++) {
            int dx = rng.m_188503_(form.radius() * 2 + 1) - form.radius();
            int dz = rng.m_188503_(form.radius() * 2 + 1) - form.radius();
            int x = centre.m_123341_() + dx;
            int z = centre.m_123343_() + dz;
            int topY = surfaceAt(level, cur, x, z, waterTop, form);
            // Needs a surface at least two blocks above the water; the surfaceAt sentinel fails
            // this too.
            if (topY < waterTop + 2) continue;
            if (Mth.m_14116_(dx * dx + dz * dz) > form.radius() * 0.78F) continue;

            // Trunks are 4 to 8 blocks tall; those of 7 or 8 get a crown of radius 2.
            int height = 4 + rng.m_188503_(5);
            for (int i = 0; i < height; i++) {
                cur.m_122178_(x, topY + 1 + i, z);
                level.m_7731_(cur, trunk, TERRAIN_FLAGS);
            }
            // topY + height is the trunk's top block, so the crown's centre cell is trunk.
            crown(level, cur, x, topY + height, z, canopy, rng, height >= 7 ? 2 : 1);
            placed++;
        }

        boulders(level, cur, centre, waterTop, form, isle, rng);
        BlockPos anchor = beacon(level, cur, centre, waterTop, form, style, isle);

        for (int dx = -form.radius(); dx <= form.radius(); dx++) {
            for (int dz = -form.radius(); dz <= form.radius(); dz++) {
                // Roughly 7% of columns get a scatter block, placed only where the block above the
                // surface passes m_60795_.
                if (rng.m_188501_() > 0.07F) continue;
                int x = centre.m_123341_() + dx;
                int z = centre.m_123343_() + dz;
                // Trees, boulders and the post already stand at this point, so surfaceAt may land
                // on one of them.
                int topY = surfaceAt(level, cur, x, z, waterTop, form);
                if (topY < waterTop + 2) continue;
                cur.m_122178_(x, topY + 1, z);
                if (level.m_8055_(cur).m_60795_()) level.m_7731_(cur, scatter, TERRAIN_FLAGS);
            }
        }
        return anchor;
    }

    /** A handful of rounded rocks on the island's shoulders, away from the centre and the very rim.
     *  Built from the zone's own subsoil so they read as the island's grain. */
    private static void boulders(ServerLevel level, BlockPos.MutableBlockPos cur, BlockPos centre,
                                 int waterTop, Landform form, ZoneStyle.Isle isle, RandomSource rng) {
        BlockState rock = isle.subsoil().m_49966_();
        // At least four rocks, or a third of the radius for radii of 15 and up.
        int rocks = Math.max(4, form.radius() / 3);
        int placed = 0;
        for (int attempt = 0; attempt < rocks * 10 && placed < rocks; attempt++) {
            int dx = rng.m_188503_(form.radius() * 2 + 1) - form.radius();
            int dz = rng.m_188503_(form.radius() * 2 + 1) - form.radius();
            float frac = Mth.m_14116_(dx * dx + dz * dz) / form.radius();
            // Keeps to the band between 55% and 96% of the radius, measured without wobble.
            if (frac < 0.55F || frac > 0.96F) continue;

            int x = centre.m_123341_() + dx;
            int z = centre.m_123343_() + dz;
            int topY = surfaceAt(level, cur, x, z, waterTop, form);
            if (topY < waterTop) continue;

            int size = 1 + rng.m_188503_(2);
            for (int bx = -size; bx <= size; bx++) {
                for (int bz = -size; bz <= size; bz++) {
                    // Diamond footprint, with every cell measured from the centre's topY. Example:
                    // size 2 fills topY to topY + 2 in the middle and topY to topY + 1 on the
                    // other twelve cells. With size 1, the four outer cells cover only topY.
                    if (Math.abs(bx) + Math.abs(bz) > size) continue;
                    int top = topY + (Math.abs(bx) + Math.abs(bz) == 0 ? size : size - 1);
                    for (int y = topY; y <= top; y++) {
                        cur.m_122178_(x + bx, y, z + bz);
                        // Only positions passing m_60795_, or holding the ground block, are
                        // replaced, so trunks, canopy and shore stay.
                        if (level.m_8055_(cur).m_60795_() || level.m_8055_(cur).m_60713_(isle.ground())) {
                            level.m_7731_(cur, rock, TERRAIN_FLAGS);
                        }
                    }
                }
            }
            placed++;
        }
    }

    /** Stands a post of the zone's trunk block on the highest surface point near the centre, with
     *  the style's lantern on top. Returns that surface point, or the centre just above the water
     *  when the island is too low. */
    private static BlockPos beacon(ServerLevel level, BlockPos.MutableBlockPos cur, BlockPos centre,
                                   int waterTop, Landform form, ZoneStyle style, ZoneStyle.Isle isle) {
        // Samples the centre plus eight points on each of two rings, at r/4 and r/2 with integer
        // division, for 17 samples in all. A strict > means ties keep the earlier sample. Example:
        // r 12 gives rings of radius 3 and 6.
        int bestX = 0, bestZ = 0, bestY = Integer.MIN_VALUE;
        for (int ring = 0; ring <= 2; ring++) {
            int rr = ring * form.radius() / 4;
            int steps = ring == 0 ? 1 : 8;
            for (int i = 0; i < steps; i++) {
                double a = i * Math.PI * 2 / steps;
                int x = centre.m_123341_() + (int) Math.round(Math.cos(a) * rr);
                int z = centre.m_123343_() + (int) Math.round(Math.sin(a) * rr);
                int y = surfaceAt(level, cur, x, z, waterTop, form);
                if (y > bestY) {
                    bestY = y;
                    bestX = x;
                    bestZ = z;
                }
            }
        }
        // Also taken when every sample returned the surfaceAt sentinel.
        if (bestY < waterTop + 2) return centre.m_175288_(waterTop + 1);

        BlockState post = isle.trunk().m_49966_();
        for (int i = 1; i <= 3; i++) {
            cur.m_122178_(bestX, bestY + i, bestZ);
            level.m_7731_(cur, post, TERRAIN_FLAGS);
        }
        cur.m_122178_(bestX, bestY + 4, bestZ);
        level.m_7731_(cur, style.lantern().m_49966_(), 3);
        return new BlockPos(bestX, bestY, bestZ);
    }

    /**
     * Lays a diamond of canopy at y out to radius + 1, keeping the outermost ring on a coin flip,
     * plus one cap block. Radius 2 adds a layer under the five inner cells. Only positions passing
     * m_60795_ are filled.
     */
    private static void crown(ServerLevel level, BlockPos.MutableBlockPos cur, int x, int y, int z,
                              BlockState canopy, RandomSource rng, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int d = Math.abs(dx) + Math.abs(dz);
                if (d > radius + 1) continue;
                if (d >= radius + 1 && rng.m_188499_()) continue;
                cur.m_122178_(x + dx, y, z + dz);
                if (level.m_8055_(cur).m_60795_()) level.m_7731_(cur, canopy, TERRAIN_FLAGS);
                if (radius > 1 && d <= 1) {
                    cur.m_122178_(x + dx, y - 1, z + dz);
                    if (level.m_8055_(cur).m_60795_()) level.m_7731_(cur, canopy, TERRAIN_FLAGS);
                }
            }
        }
        cur.m_122178_(x, y + 1, z);
        if (level.m_8055_(cur).m_60795_()) level.m_7731_(cur, canopy, TERRAIN_FLAGS);
    }

    /**
     * Scans down from two blocks above the landform's peak, stopping just above waterTop - 14. It
     * skips blocks passing m_60795_ and blocks holding fluid, and returns the first other block,
     * which may be under water.
     */
    private static int surfaceAt(ServerLevel level, BlockPos.MutableBlockPos cur, int x, int z, int waterTop, Landform form) {
        int from = waterTop + Mth.m_14167_(form.peak()) + 2;
        for (int y = from; y > waterTop - BASE_DEPTH; y--) {
            cur.m_122178_(x, y, z);
            if (level.m_8055_(cur).m_60795_()) continue;
            if (level.m_6425_(cur).m_76178_()) return y;
        }
        // -2^30 means no surface: it is below every threshold the callers test, yet above beacon's
        // Integer.MIN_VALUE start.
        return -1073741824;
    }

    /**
     * Lays a straight, three-wide deck at the anchor's x, from the altar's z minus 3 down to the
     * island's near edge at centre z + radius, inclusive.
     */
    private static void bridge(ServerLevel level, FishingLocation loc, ZoneStyle style, BlockPos centre) {
        int deckY = LocationManager.deckY(loc.anchor());
        BlockState deck = style.deck().m_49966_();
        BlockState rail = style.rail().m_49966_();
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();

        int far = loc.altarPos().m_123343_() - 3;
        int near = centre.m_123343_() + style.isle().form().radius();
        for (int z = far; z >= near; z--) {
            for (int dx = -1; dx <= 1; dx++) {
                cur.m_122178_(loc.anchor().m_123341_() + dx, deckY, z);
                // Places deck only where the position passes m_60795_ or holds fluid, so solid
                // blocks already there are kept.
                if (level.m_8055_(cur).m_60795_() || !level.m_6425_(cur).m_76178_()) {
                    level.m_7731_(cur, deck, TERRAIN_FLAGS);
                    for (int drop = 1; drop <= 2; drop++) {
                        cur.m_122178_(loc.anchor().m_123341_() + dx, deckY - drop, z);
                        // Posts fill up to two blocks below the deck, only where there is fluid.
                        if (!level.m_6425_(cur).m_76178_()) {
                            level.m_7731_(cur, style.post().m_49966_(), TERRAIN_FLAGS);
                        }
                    }
                }
            }
            // Rails stand on the deck's outer columns, x ± 1, only where the position passes
            // m_60795_.
            for (int dx = -1; dx <= 1; dx += 2) {
                cur.m_122178_(loc.anchor().m_123341_() + dx, deckY + 1, z);
                if (level.m_8055_(cur).m_60795_()) level.m_7731_(cur, rail, TERRAIN_FLAGS);
            }
        }
    }
}
