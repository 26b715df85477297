package com.velvarix.island;

import com.velvarix.FCConfig;
import com.velvarix.VelvaRix;
import com.velvarix.location.KitSpots;
import com.velvarix.location.LocationManager;
import com.velvarix.registry.FCBlocks;
import com.velvarix.saga.Homestead;
import com.velvarix.server.SeaWall;
import com.velvarix.ship.ShipManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.Vec3;

/**
 * Generates the home island: either a pasted kit (with pedestal, stations and
 * bounds added as needed) or a procedurally shaped island with a seeded coast,
 * a central plaza, a wrecked jetty, a footpath, stations, trees and surface
 * dressing.
 */
public final class IslandGenerator {
    /** setBlock flags: send to clients (2) and skip neighbour shape updates (16). */
    private static final int BULK = 2 + 16;

    /** Cached radius of a custom home kit; cleared by {@link #forgetKits()}. */
    private static volatile Integer KIT_RADIUS;

    // Height envelope: a flat plateau around the centre, then a crest that
    // swells above it towards the beach band at the rim.
    private static final double PLATEAU = 7.5;
    private static final double CREST = 4.4;
    /** Sand beach band depth at the rim. */
    private static final double BEACH_BAND = 3.6;
    /** Half-width of the dock lane kept free of relief. */
    private static final int LANE_HALF = 2;
    /** Columns over which relief eases back in beside the dock lane. */
    private static final int LANE_FLARE = 4;
    /** Width of the shallow shelf around the coast. */
    private static final int SHELF = 9;
    /** Length of the jetty laid out on a kit-built home. */
    private static final int KIT_JETTY = 11;
    /** How far the home's berth sits to the side of the jetty. */
    private static final int BERTH_STANDOFF = 7;

    private IslandGenerator() {}

    /** The island radius: the configured one, or at least the kit's radius for a custom home. */
    public static int baseRadius() {
        int configured = FCConfig.COMMON.islandRadius.get();
        if (!IslandKits.customHome()) {
            return configured;
        }
        Integer cached = KIT_RADIUS;
        if (cached == null) {
            cached = Math.max(configured, IslandKits.homeRadius());
            KIT_RADIUS = cached;
        }
        return cached;
    }

    /** Drop the cached kit radius and the loaded kits. */
    public static void forgetKits() {
        KIT_RADIUS = null;
        IslandKits.forget();
    }

    private static int dockEnd(int radius) {
        return radius + 7;
    }

    /** Loads the centre chunk and reports whether the island's ground block is there. */
    public static boolean isBuilt(ServerLevel level, BlockPos center) {
        level.m_46865_(center);
        return level.m_8055_(center).m_60713_(Blocks.f_50440_);
    }

    /** Build the island at {@code center}. */
    public static void build(ServerLevel level, BlockPos center) {
        int radius = baseRadius();
        RandomSource rng = RandomSource.m_216335_(center.m_121878_());

        // Load every chunk the jetty and the bounding ring will touch.
        preload(level, center, dockEnd(radius) + 16);

        // A hand-built home island arrives whole: paste the kit and only add what
        // it needs around it.
        if (IslandKits.customHome() && IslandKits.pasteHome(level, center)) {
            reflood(level, center, radius);
            pedestal(level, center, radius);
            ensureStations(level, center, radius); // craft spots, if the kit made none
            bounds(level, center, radius);
            return;
        }

        // 1. The land mass: plateau, crest, dirt and stone body, sand beach band.
        shapeRing(level, center, 0, radius, rng);

        // The shallow sandy seabed around it.
        shallows(level, center, radius);

        // 2. Paved plaza at the centre.
        plaza(level, center);

        // 3. The wrecked pier heading south out to the water.
        wreckedDock(level, center, radius);

        // 4. A footpath from the plaza down to the dock.
        path(level, center, radius);

        // 5. Work stations on the plaza.
        placeStations(level, center);

        // 6. Trees, then surface dressing.
        plantTrees(level, center, 8, radius, rng);
        decorate(level, center, 0, radius, rng);

        // 7. Bounds at the island's edge.
        bounds(level, center, radius);
    }

    /** How far out the bounding wall sits: past the jetty end, with margin. */
    private static int wallRadius(int radius) {
        return dockEnd(radius) + 22;
    }

    /** Top of the content plus a margin. */
    private static int wallRoof(BlockPos center) {
        return center.m_123342_() + 30;
    }

    private static void bounds(ServerLevel level, BlockPos center, int radius) {
        SeaWall.dismantle(level, center, wallRadius(radius), wallRoof(center));
    }

    /** Y of the seabed the pedestal columns end on. */
    private static final int SEABED = 36;

    /**
     * Fill stone under every column that has solid land just below sea level,
     * top-down through water and air down to {@link #SEABED}, stopping at the
     * first block already there. The lowest layers are deep stone.
     */
    private static void pedestal(ServerLevel level, BlockPos center, int radius) {
        final int to = SEABED;
        BlockState stone = Blocks.f_50069_.m_49966_();
        BlockState deep = Blocks.f_152550_.m_49966_();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int reach = radius + 2;
        long placed = 0;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                int x = center.m_123341_() + dx, z = center.m_123343_() + dz;
                int base = 61;
                cursor.m_122178_(x, base, z);
                BlockState at = level.m_8055_(cursor);
                if (at.m_60795_() || at.m_60713_(Blocks.f_49990_) || !at.m_280296_()) continue;
                for (int y = base - 1; y >= to; y--) {
                    cursor.m_122178_(x, y, z);
                    BlockState s = level.m_8055_(cursor);
                    if (!s.m_60713_(Blocks.f_49990_) && !s.m_60795_()) break;
                    level.m_7731_(cursor, y < to + 8 ? deep : stone, BULK);
                    placed++;
                }
            }
        }
        VelvaRix.LOGGER.info("[VelvaRix] island pedestal at {}: {} blocks", center.m_123344_(), placed);
    }

    /** Refill air left by the paste in the top few layers of the sea with water. */
    private static void reflood(ServerLevel level, BlockPos center, int radius) {
        int sea = 62;
        BlockState water = Blocks.f_49990_.m_49966_();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The hand-built hill can spread beyond the radius.
        int reach = radius + 6;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                for (int y = sea; y >= sea - 4; y--) {
                    cursor.m_122178_(center.m_123341_() + dx, y, center.m_123343_() + dz);
                    if (level.m_8055_(cursor).m_60795_()) level.m_7731_(cursor, water, BULK);
                }
            }
        }
    }

    /** The first distance south of the centre where a five-wide strip is open
     *  water with air above, or {@code radius} if none is found. */
    private static int shore(ServerLevel level, BlockPos center, int radius) {
        int sea = 62;
        for (int y = 3; y <= radius + 4; y++) {
            boolean open = true;
            for (int x = -2; x <= 2 && open; x++) {
                BlockState above = level.m_8055_(new BlockPos(center.m_123341_() + x, sea + 1, center.m_123343_() + y));
                BlockState water = level.m_8055_(new BlockPos(center.m_123341_() + x, sea, center.m_123343_() + y));
                if (!above.m_60795_() || !water.m_60713_(Blocks.f_49990_)) open = false;
            }
            if (open) return y;
        }
        return radius;
    }

    /** Lay the jetty out over the water and moor the home ship at it. */
    public static void buildJetty(ServerLevel level, BlockPos center) {
        int radius = baseRadius();
        preload(level, center, dockEnd(radius) + 8);
        buildDock(level, center, radius);
    }

    /** Whether a deck plank stands at the jetty's end. */
    public static boolean hasJetty(ServerLevel level, BlockPos center, int radius) {
        return level.m_8055_(center.m_7918_(0, 0, dockEnd(level, center))).m_60713_(Blocks.f_50705_);
    }

    /**
     * A half-ruined pier: the deck runs out past the rim with planks missing
     * near its outer end, and only scattered posts stand out in the water.
     */
    private static void wreckedDock(ServerLevel level, BlockPos center, int radius) {
        int to = dockEnd(radius);
        for (int y = 4; y <= radius + 1; y++) {
            for (int x = -1; x <= 1; x++) {
                BlockPos deck = center.m_7918_(x, 0, y);
                // Missing planks on the outer stretch.
                if (y > radius - 2 && Math.floorMod(y * 7 + x * 3, 4) == 0) continue;
                level.m_7731_(deck, Blocks.f_50705_.m_49966_(), BULK);
                for (int rise = 1; rise <= 3; rise++) {
                    level.m_7731_(deck.m_6630_(rise), Blocks.f_50016_.m_49966_(), BULK);
                }
            }
        }
        // Leftover posts every third row beyond the deck, down to the seabed.
        for (int y = radius + 4; y <= to; y += 3) {
            for (int x = -1; x <= 1; x += 2) {
                for (int depth = 0; depth <= 6; depth++) {
                    BlockPos pile = center.m_7918_(x, -depth, y);
                    BlockState at = level.m_8055_(pile);
                    if (!at.m_60795_() && !at.m_60713_(Blocks.f_49990_)) break;
                    level.m_7731_(pile, depth == 0 ? Blocks.f_50132_.m_49966_()
                                                   : Blocks.f_49999_.m_49966_(), BULK);
                }
            }
        }
        ShipManager.ensureMoored(level, homeBerth(level, center), 0.0F, VelvaRix.id("home_dock"));
    }

    /**
     * Grow an island that is smaller than the configured radius: find the
     * outermost ring of land still standing, clear the old dock, and reshape,
     * rebuild and redecorate the band from there out to the wanted radius.
     */
    public static void ensureSize(ServerLevel level, BlockPos center) {
        int want = baseRadius();
        // Always keep the bound at the current size.
        bounds(level, center, want);
        if (hasLandAt(level, center, want - 3)) return;
        int have = 0;
        for (int y = want - 4; y >= 6; y--) {
            if (hasLandAt(level, center, y)) { have = y; break; }
        }
        if (have == 0 || have >= want) return;
        RandomSource rng = RandomSource.m_216335_(center.m_121878_() * 31L + want);
        preload(level, center, dockEnd(want) + 16);
        clearDock(level, center, have);
        // Overlap the old coast by two so the new ring blends into it.
        shapeRing(level, center, have - 2, want, rng);
        shallows(level, center, want);
        buildDock(level, center, want);
        path(level, center, want);
        plantTrees(level, center, have + 2, want, rng);
        decorate(level, center, have, want, rng);
    }

    /** True if any of eight probes on the ring of radius {@code y} hits grass, sand or dirt. */
    private static boolean hasLandAt(ServerLevel level, BlockPos center, int y) {
        if (y < 1) return false;
        for (int i = 0; i < 8; i++) {
            double ang = i * Math.PI / 4;
            int dx = (int) Math.round(Math.cos(ang) * y);
            int dz = (int) Math.round(Math.sin(ang) * y);
            BlockState s = level.m_8055_(center.m_7918_(dx, 0, dz));
            if (s.m_60713_(Blocks.f_50440_) || s.m_60713_(Blocks.f_49992_) || s.m_60713_(Blocks.f_50493_)) return true;
        }
        return false;
    }

    /** Load a square of chunks around the centre. */
    private static void preload(ServerLevel level, BlockPos center, int span) {
        for (int dx = -span; dx <= span; dx += 16) {
            for (int dz = -span; dz <= span; dz += 16) {
                level.m_46865_(center.m_7918_(dx, 0, dz));
            }
        }
    }

    // ---- Noise: deterministic 2D value noise ------------------------------

    private static double hash(int x, int z, long seed) {
        // Mixes the two coordinates and the seed with three odd multipliers, then runs a 64-bit
        // finalizer of xor-shifts and multiplies so that neighbouring columns give unrelated
        // values.
        long h = x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL ^ seed * 0x165667B19E3779F1L;
        h ^= (h >>> 33);
        h *= 0xFF51AFD7ED558CCDL;
        h ^= (h >>> 33);
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= (h >>> 33);
        // Keeps the top 53 bits and divides by 2^53, so the result always lies in [0, 1) with the
        // full precision of a double.
        return (h >>> 11) / (double) (1L << 53); // 0..1
    }

    private static double smooth(double t) {
        // Quintic fade 6t^5 - 15t^4 + 10t^3: maps 0 to 0 and 1 to 1 with zero slope and curvature
        // at both ends, so joins between cells don't crease. At t = 0.5 it gives exactly 0.5.
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    /** Smooth value noise in -1..1. */
    private static double noise(double x, double z, long seed) {
        // Math.floor rather than a plain cast, so negative coordinates fall into the cell below
        // them and not toward zero.
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        double fx = smooth(x - x0);
        double fz = smooth(z - z0);
        double n00 = hash(x0, z0, seed);
        double n10 = hash(x0 + 1, z0, seed);
        double n01 = hash(x0, z0 + 1, seed);
        double n11 = hash(x0 + 1, z0 + 1, seed);
        double top = n00 + (n10 - n00) * fx;
        double bottom = n01 + (n11 - n01) * fx;
        // Bilinear blend of the four corner hashes, stretched from 0..1 to -1..1.
        return (top + (bottom - top) * fz) * 2 - 1;
    }

    /**
     * Several octaves of value noise sampled by angle, each octave adding four
     * more lobes around the turn, weighted down by 0.55 per octave and
     * normalised to -1..1.
     */
    private static double ridged(double ang, long seed, int octaves) {
        double n = 0.0, amp = 1.0, norm = 0.0;
        for (int o = 1; o <= octaves; o++) {
            // The angle is turned into a 0..1 fraction of the turn, so octave o puts 4*o cells
            // around the coast. The second coordinate o * 8.5 gives each octave its own row of the
            // noise, so the octaves don't repeat each other. The noise does not tile at a full
            // turn, so the coast can show a small step where the angle wraps at plus or minus pi.
            double v = noise(ang / (2 * Math.PI) * o * 4.0, o * 8.5, seed);
            n += v * amp;
            norm += amp;
            // With three octaves the weights are 1, 0.55 and 0.3025, so norm is 1.8525 and the sum
            // divided by it stays within -1..1.
            amp *= 0.55;
        }
        return n / norm;
    }

    /** Seed for the island's noise, derived from its centre. */
    private static long seedOf(BlockPos center) {
        // Depends only on x and z, so the same centre always gives the same coast and relief. Each
        // multiply is done in long, because the literals are long.
        return center.m_123341_() * 341873128712L + center.m_123343_() * 132897987541L;
    }

    /** Distance of the coast from the centre at angle {@code ang}: {@code to} varied by up to 11%. */
    private static double shoreAt(double ang, int to, long seed) {
        // With to = 40 the coast lies between 35.6 and 44.4 blocks from the centre.
        return to * (1.0 + ridged(ang, seed, 3) * 0.11);
    }

    /** Whether the column lies on the southward dock lane. */
    private static boolean onDockLane(int dx, int dz) {
        // Only the southern half counts (dz > 0), because the jetty and path always run toward +z.
        return Math.abs(dx) <= LANE_HALF && dz > 0;
    }

    /** 0 on the dock lane, easing smoothly to 1 over {@link #LANE_FLARE} columns beside it; 1 elsewhere. */
    private static double laneFactor(int dx, int dz) {
        if (dz <= 0) return 1;
        // off counts columns beyond the lane edge. With LANE_HALF 2 and LANE_FLARE 4, |dx| = 4
        // gives off 2, and smooth(0.5) = 0.5 keeps half the relief.
        int off = Math.abs(dx) - LANE_HALF;
        if (off <= 0) return 0;
        if (off >= LANE_FLARE) return 1;
        return smooth(off / (double) LANE_FLARE);
    }

    /**
     * Relief above the plateau at a given distance and angle: zero on the
     * plateau and in the beach band, a squared-sine dome between them, scaled
     * by an angular swell and mottled by grain noise.
     */
    private static double reliefAt(double dist, double edge, double ang, long seed) {
        if (dist <= PLATEAU) return 0.0;
        // The shore is held at least one block past the plateau, so a very small island cannot
        // give a zero or negative divisor below.
        double shore = Math.max(PLATEAU + 1.0, edge - BEACH_BAND);
        if (dist >= shore) return 0.0;
        // t runs from 0 at the plateau edge to 1 at the start of the beach band, so the squared
        // sine is 0 at both ends and 1 half way.
        double t = (dist - PLATEAU) / (shore - PLATEAU);
        double dome = Math.sin(t * Math.PI);
        dome *= dome;
        // The swell stays between 0.44 and 1.0, so no bearing is ever flattened completely.
        double swell = 0.72 + 0.28 * ridged(ang, seed + 977L, 2);
        // Samples noise in plain x/z space scaled by 0.14, about one cell per seven blocks. The
        // extra seed offset keeps it apart from the coast and swell noise.
        double grain = noise(Math.cos(ang) * dist * 0.14, Math.sin(ang) * dist * 0.14, seed + 4241L);
        // The grain is scaled by the dome too, so it fades to nothing at the plateau and the beach
        // and cannot lift either one.
        return CREST * dome * swell + grain * dome * 1.1;
    }

    /** Surface height for column {@code (dx,dz)}: relief scaled down near the dock lane, rounded. */
    private static int heightAt(int dx, int dz, double edge, long seed) {
        double lane = laneFactor(dx, dz);
        // The lane itself stays at plaza height (0), so the path and deck run level out of the
        // plaza.
        if (lane <= 0) return 0;
        double dist = Math.sqrt(dx * dx + dz * dz);
        double ang = Math.atan2(dz, dx);
        double relief = reliefAt(dist, edge, ang, seed) * lane;
        // Faint relief is dropped instead of rounded up. Anything above 0.35 rounds at 0.65, so
        // 0.5 gives 0 and 0.7 gives 1.
        if (relief <= 0.35) return 0;
        // Rounds with a 0.35 bias rather than 0.5. For example 2.7 becomes floor(3.05) = 3.
        return (int) Math.floor(relief + 0.35);
    }

    /**
     * Shape the land between radius {@code from} and the coast: each column is
     * filled with stone from six below the centre up, three layers of dirt (or
     * sand in the beach band) and a grass or sand top, and cleared of blocks for
     * eight above. Then a few outcrops are added.
     */
    private static void shapeRing(ServerLevel level, BlockPos center, int from, int to, RandomSource rng) {
        long seed = seedOf(center);

        // Three extra columns, because shoreAt can put the coast up to 11% past to.
        int reach = to + 3;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                double dist = Math.sqrt(dx * dx + dz * dz);
                double ang = Math.atan2(dz, dx);
                double edge = shoreAt(ang, to, seed);
                // Columns inside from are skipped, so ensureSize can grow only the outer band and
                // leave the standing core alone.
                if (dist > edge || dist < from) continue;

                int height = heightAt(dx, dz, edge, seed);

                // Flat ground near the coast becomes beach.
                boolean beach = height == 0 && dist > edge - BEACH_BAND - 0.5;
                // The body always reaches down to six below the centre, whatever the height. The
                // top four layers (height-3 to height) are dirt with grass, or all sand on a
                // beach.
                for (int dy = -6; dy <= height; dy++) {
                    BlockPos p = center.m_7918_(dx, dy, dz);
                    BlockState block;
                    if (dy == height) {
                        block = beach ? Blocks.f_49992_.m_49966_() : Blocks.f_50440_.m_49966_();
                    } else if (dy >= height - 3) {
                        block = beach ? Blocks.f_49992_.m_49966_() : Blocks.f_50493_.m_49966_();
                    } else {
                        block = Blocks.f_50069_.m_49966_();
                    }
                    level.m_7731_(p, block, BULK);
                }
                // Clear anything standing above the new surface.
                for (int dy = height + 1; dy <= height + 8; dy++) {
                    BlockPos p = center.m_7918_(dx, dy, dz);
                    if (!level.m_8055_(p).m_60795_()) {
                        level.m_7731_(p, Blocks.f_50016_.m_49966_(), BULK);
                    }
                }
            }
        }

        // Runs after the whole ring is shaped, so the outcrops stand on finished grass.
        outcrops(level, center, to, seed, rng);
    }

    /**
     * Raise two or three small rocky knolls on grass, off the dock lane and the
     * homestead plot: stone with some variant blocks, a grass cap, and air
     * cleared above.
     */
    private static void outcrops(ServerLevel level, BlockPos center, int to, long seed, RandomSource rng) {
        // Two or three knolls. Gives up after 80 tries, so a small or crowded island can end up
        // with fewer.
        int want = 2 + rng.m_188503_(2);
        int made = 0;
        for (int t = 0; t < 80 && made < want; t++) {
            double ang = rng.m_188500_() * Math.PI * 2;
            double edge = shoreAt(ang, to, seed);
            // Lands between 4 blocks past the plateau and 2 blocks inside the beach band. When
            // that band is empty or negative the attempt is skipped on the next line.
            double inboard = PLATEAU + 4 + rng.m_188500_() * (edge - BEACH_BAND - PLATEAU - 6);
            if (inboard <= PLATEAU + 4) continue;
            int dx = (int) Math.round(Math.cos(ang) * inboard);
            int dz = (int) Math.round(Math.sin(ang) * inboard);
            if (onDockLane(dx, dz) || Homestead.onPlot(dx, dz)) continue;

            // Searches down from ten above the centre height. It misses ground above that, or more
            // than twelve blocks down.
            BlockPos ground = surface(level, center.m_7918_(dx, 10, dz));
            if (ground == null) continue;
            if (!level.m_8055_(ground).m_60713_(Blocks.f_50440_)) continue;
            // A few blocks broad, stepping up to a small peak.
            int radius = 2 + rng.m_188503_(2);
            int lift = 2 + rng.m_188503_(3);
            for (int ox = -radius; ox <= radius; ox++) {
                for (int oz = -radius; oz <= radius; oz++) {
                    double d = Math.sqrt(ox * ox + oz * oz);
                    // Linear falloff reaching zero just past radius + 0.9. With radius 2 and lift
                    // 4, the centre rises 4 and a cell one block out rises round(4 * 0.655) = 3.
                    double fall = 1.0 - d / (radius + 0.9);
                    if (fall <= 0) continue;
                    int rise = (int) Math.round(lift * fall);
                    for (int h = 1; h <= rise; h++) {
                        BlockPos p = ground.m_7918_(ox, h, oz);
                        // The top block of each column becomes grass, so the knoll reads as a
                        // continuation of the meadow.
                        boolean apex = h == rise;
                        BlockState block = apex ? Blocks.f_50440_.m_49966_()
                                : rng.m_188503_(4) == 0 ? Blocks.f_50079_.m_49966_()
                                : Blocks.f_50069_.m_49966_();
                        level.m_7731_(p, block, BULK);
                    }
                    // Keep it bare above.
                    for (int h = rise + 1; h <= rise + 4; h++) {
                        BlockPos p = ground.m_7918_(ox, h, oz);
                        if (!level.m_8055_(p).m_60795_()) {
                            level.m_7731_(p, Blocks.f_50016_.m_49966_(), BULK);
                        }
                    }
                }
            }
            made++;
        }
    }

    /** A sandy seabed sloping down from the coast over the {@link #SHELF}-wide
     *  shelf, with gravel below it and water above it. */
    private static void shallows(ServerLevel level, BlockPos center, int to) {
        long seed = seedOf(center);
        // Covers the largest possible coast (+11%) plus the whole shelf, with a little margin.
        final int reach = to + SHELF + 2;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                double dist = Math.sqrt(dx * dx + dz * dz);
                double edge = shoreAt(Math.atan2(dz, dx), to, seed);
                // Only the ring from the coast out to SHELF blocks past it. Land and open sea are
                // left alone.
                if (dist <= edge || dist > edge + SHELF) continue;
                // Floor from -2 at the coast down to -6 at the shelf's edge.
                double out = (dist - edge) / SHELF;
                // Quadratic: gentle near the coast, steeper further out. Half way out (out = 0.5)
                // the floor is at -2 - round(1.0) = -3.
                int floor = -2 - (int) Math.round(out * out * 4.0);
                // Four layers each: sand on top, gravel under it.
                for (int dy = floor; dy >= floor - 3; dy--) {
                    level.m_7731_(center.m_7918_(dx, dy, dz),
                            dy == floor ? Blocks.f_49992_.m_49966_() : Blocks.f_50062_.m_49966_(), BULK);
                }
                // Fills water from just above the floor up to one below the centre height, which
                // is taken as the sea surface.
                for (int dy = floor + 1; dy <= -1; dy++) {
                    BlockPos p = center.m_7918_(dx, dy, dz);
                    if (!level.m_8055_(p).m_60713_(Blocks.f_49990_)) {
                        level.m_7731_(p, Blocks.f_49990_.m_49966_(), BULK);
                    }
                }
            }
        }
    }

    /** A round paved plaza at the centre: a checkered floor with a border ring, air cleared above. */
    private static void plaza(ServerLevel level, BlockPos center) {
        final int plaza = 5;
        for (int dx = -plaza; dx <= plaza; dx++) {
            for (int dz = -plaza; dz <= plaza; dz++) {
                double dist = Math.sqrt(dx * dx + dz * dz);
                // Using plaza + 0.6 rounds off the square into a disc of about radius 5.6. The
                // outer 1.2 blocks make the border ring.
                if (dist > plaza + 0.6) continue;
                BlockState floor;
                if (dist > plaza - 0.6) floor = Blocks.f_50652_.m_49966_();
                else floor = ((dx + dz) % 2 == 0 ? Blocks.f_50222_ : Blocks.f_50470_).m_49966_();
                level.m_7731_(center.m_7918_(dx, 0, dz), floor, BULK);

                // Four blocks of headroom. This also clears grass or relief that shapeRing left
                // over the plaza.
                for (int h = 1; h <= 4; h++) level.m_7731_(center.m_7918_(dx, h, dz), Blocks.f_50016_.m_49966_(), BULK);
            }
        }
    }

    /**
     * A three-wide footpath from the plaza south to the dock, following the
     * surface and laid only over grass or dirt.
     */
    private static void path(ServerLevel level, BlockPos center, int radius) {
        int fromZ = 5; // start just outside the plaza
        // Stops just past the rim, where the dock deck (laid from z = 4) already covers the lane.
        int toZ = radius + 1;
        for (int dz = fromZ; dz <= toZ; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                // Searches down from six above the centre. Because of the lane flattening, the
                // lane is normally at height 0.
                BlockPos surface = surface(level, center.m_7918_(dx, 6, dz));
                if (surface == null) continue;
                BlockState under = level.m_8055_(surface);
                // Sand, stone and deck are left as they are, so the path gives way at the beach
                // and the jetty.
                if (!under.m_60713_(Blocks.f_50440_) && !under.m_60713_(Blocks.f_50493_)) continue;
                BlockState step = dx == 0 ? Blocks.f_49994_.m_49966_()
                                          : Blocks.f_50546_.m_49966_();
                level.m_7731_(surface, step, BULK);
                BlockPos above = surface.m_7494_();
                if (!level.m_8055_(above).m_60795_()) {
                    level.m_7731_(above, Blocks.f_50016_.m_49966_(), BULK);
                }
            }
        }
    }

    // ---- Jetty ------------------------------------------------------------

    /**
     * Distance from the centre to the jetty's end. For a custom home this is
     * the farthest row where the deck is laid across five columns, or else a
     * kit jetty's length past the shore.
     */
    public static int dockEnd(ServerLevel level, BlockPos center) {
        int radius = baseRadius();
        if (!IslandKits.customHome()) return dockEnd(radius);
        int far = dockEnd(radius) + 2;
        // Scans from the farthest possible end inward and returns the first row that has the
        // centre and both wing columns. A five-wide row marks a jetty head or wing, not just the
        // narrow deck.
        for (int y = far; y >= 4; y--) {
            if (level.m_8055_(center.m_7918_(0, 0, y)).m_60713_(Blocks.f_50705_)
                    && level.m_8055_(center.m_7918_(-2, 0, y)).m_60713_(Blocks.f_50705_)
                    && level.m_8055_(center.m_7918_(2, 0, y)).m_60713_(Blocks.f_50705_)) {
                return y;
            }
        }
        // With no such row, the jetty ends KIT_JETTY past the start that buildDock uses for a kit,
        // shore - 2. This can differ from buildDock's start when the shore is close, because
        // buildDock also clamps the start to at least 4.
        return shore(level, center, radius) - 2 + KIT_JETTY;
    }

    /**
     * The jetty: a three-wide plank deck out to the water, posts under it every
     * third row past the rim, alternating side wings with a post and lantern,
     * and a head with posts, lanterns and props.
     */
    private static void buildDock(ServerLevel level, BlockPos center, int radius) {
        int to = dockEnd(radius);

        int from = 4;
        // A kit-built home gets a fixed-length jetty starting near its own shore.
        if (IslandKits.customHome()) {
            // Starts two blocks inland of the first open water, but never inside four of the
            // centre.
            from = Math.max(4, shore(level, center, radius) - 2);
            to = from + KIT_JETTY;
            // radius is reused as the post and wing reference, so their spacing counts from the
            // kit's own shore instead of the configured rim.
            radius = from + 1;
        }

        for (int y = from; y <= to; y++) {
            for (int x = -1; x <= 1; x++) {
                BlockPos p = center.m_7918_(x, 0, y);
                level.m_7731_(p, Blocks.f_50705_.m_49966_(), BULK);
                for (int rise = 1; rise <= 3; rise++) {
                    level.m_7731_(p.m_6630_(rise), Blocks.f_50016_.m_49966_(), BULK);
                }
            }
            // Posts only beyond the rim, every third row, measured from radius. With radius 40 the
            // posts stand at 42, 45, 48 and so on.
            if (y > radius + 1 && (y - radius) % 3 == 0) {
                // Posts down to the seabed on both sides.
                for (int x = -1; x <= 1; x += 2) {
                    for (int s = 1; s <= 7; s++) {
                        BlockPos pile = center.m_7918_(x, -s, y);
                        BlockState below = level.m_8055_(pile);
                        // Stops at the first solid block, so a post never replaces seabed or
                        // terrain. It reaches at most seven down.
                        if (!below.m_60795_() && !below.m_60713_(Blocks.f_49990_)) break;
                        level.m_7731_(pile, Blocks.f_49999_.m_49966_(), BULK);
                    }
                }
            }
            // A side wing every fifth row, alternating sides.
            if (y > radius && (y - radius) % 5 == 2) {
                int side = ((y - radius) / 5) % 2 == 0 ? -1 : 1;
                BlockPos wing = center.m_7918_(side * 2, 0, y);
                level.m_7731_(wing, Blocks.f_50705_.m_49966_(), BULK);
                level.m_7731_(wing.m_7494_(), Blocks.f_50132_.m_49966_(), BULK);
                level.m_7731_(wing.m_6630_(2), Blocks.f_50681_.m_49966_(), BULK);
            }
        }
        // The head of the jetty.
        BlockPos head = center.m_7918_(0, 0, to);
        for (int x = -1; x <= 1; x += 2) {
            level.m_7731_(head.m_7918_(x * 2, 0, 0), Blocks.f_50705_.m_49966_(), BULK);
            level.m_7731_(head.m_7918_(x * 2, 1, 0), Blocks.f_50132_.m_49966_(), BULK);
            level.m_7731_(head.m_7918_(x * 2, 2, 0), Blocks.f_50681_.m_49966_(), BULK);
            level.m_7731_(head.m_7918_(x, 1, 0), (x < 0 ? Blocks.f_50618_ : Blocks.f_50184_).m_49966_(), BULK);
        }
        // The ship is moored only after the deck is laid, because homeBerth reads dockEnd from the
        // world, and for a kit that means scanning the placed planks.
        ShipManager.ensureMoored(level, homeBerth(level, center), 0.0F, VelvaRix.id("home_dock"));
    }

    /** Remove a helm left on the jetty's end from older builds. */
    public static void removeLegacyHelm(ServerLevel level, BlockPos center, int radius) {
        BlockPos head = center.m_7918_(0, 1, dockEnd(level, center));
        if (level.m_8055_(head).m_60713_(FCBlocks.HELM.get())) {
            // Flag 3, unlike BULK, so neighbours update and clients see the removal straight away.
            level.m_7731_(head, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    /** Where the home ship berths: the kit's berth if it has one, otherwise beside the jetty near its end. */
    public static Vec3 homeBerth(ServerLevel level, BlockPos center) {
        if (IslandKits.customHome()) {
            KitSpots.Spots spots = KitSpots.home(center);
            if (spots != null && spots.berth() != null) {
                return spots.berthVec();
            }
        }
        // Puts the berth BERTH_STANDOFF blocks east of the jetty and three rows back from its end,
        // so the ship lies alongside and not across the head.
        BlockPos head = center.m_7918_(BERTH_STANDOFF, 0, dockEnd(level, center) - 3);
        return new Vec3(head.m_123341_() + 0.5,
                LocationManager.waterline(IslandKits.customHome() ? 62 : head.m_123342_()), head.m_123343_() + 0.5);
    }

    /** The home ship's berth yaw: the kit's, or 0. */
    public static float homeBerthYaw(BlockPos center) {
        if (!IslandKits.customHome()) {
            return 0.0F;
        }
        KitSpots.Spots spots = KitSpots.home(center);
        return spots != null ? spots.berthYaw() : 0.0F;
    }

    /** On a custom home, tear out a previously built jetty, replacing its blocks with water at or below sea level and air above. */
    public static void removeJetty(ServerLevel level, BlockPos center) {
        if (!IslandKits.customHome() || !hasJetty(level, center, baseRadius())) return;
        // Covers from KIT_JETTY + 4 rows inside the detected end to two past it, and five columns
        // wide, so the wings and head are caught too.
        int to = dockEnd(level, center) + 2;
        int from = Math.max(4, to - KIT_JETTY - 4);
        for (int y = from; y <= to; y++) {
            for (int x = -2; x <= 2; x++) {
                for (int h = -8; h <= 3; h++) {
                    BlockPos p = center.m_7918_(x, h, y);
                    BlockState s = level.m_8055_(p);
                    // Only jetty material is replaced. Kit terrain and other blocks in the box
                    // stay.
                    if (s.m_60713_(Blocks.f_50705_) || s.m_60713_(Blocks.f_50132_)
                            || s.m_60713_(Blocks.f_50681_) || s.m_60713_(Blocks.f_49999_)
                            || s.m_60713_(Blocks.f_50184_) || s.m_60713_(Blocks.f_50618_)) {
                        // Uses the fixed sea level 62, matching reflood and homeBerth for kit
                        // homes.
                        boolean wet = p.m_123342_() <= 62;
                        level.m_7731_(p, wet ? Blocks.f_49990_.m_49966_() : Blocks.f_50016_.m_49966_(), BULK);
                    }
                }
            }
        }
        VelvaRix.LOGGER.info("[VelvaRix] old jetty removed at {}", center.m_123344_());
    }

    /** Remove the jetty blocks from {@code radius} out to its end: water below deck level, air above. */
    private static void clearDock(ServerLevel level, BlockPos center, int radius) {
        int to = dockEnd(radius);
        // Starts at the old radius, so it clears the old pier's outer part and posts. The deck
        // inside the rim is left to be reshaped by shapeRing.
        for (int y = radius; y <= to; y++) {
            for (int x = -2; x <= 2; x++) {
                for (int h = -7; h <= 2; h++) {
                    BlockPos p = center.m_7918_(x, h, y);
                    BlockState s = level.m_8055_(p);
                    if (s.m_60713_(Blocks.f_50705_) || s.m_60713_(Blocks.f_50132_)
                            || s.m_60713_(Blocks.f_50681_) || s.m_60713_(Blocks.f_49999_)
                            || s.m_60713_(Blocks.f_50184_) || s.m_60713_(Blocks.f_50618_)
                            || s.m_60713_(FCBlocks.HELM.get())) {
                        // Below deck level the space becomes water, so cleared posts leave open
                        // sea, not air pockets.
                        level.m_7731_(p, h < 0 ? Blocks.f_49990_.m_49966_() : Blocks.f_50016_.m_49966_(), BULK);
                    }
                }
            }
        }
    }

    // ---- Functional stations ------------------------------------------------

    /**
     * Make sure a pasted home has its island core, shipyard and cargo hold
     * within reach. Missing ones go into the kit's yard if it has one, otherwise
     * onto a plaza found and laid by {@link #plazaSpot}.
     */
    private static void ensureStations(ServerLevel level, BlockPos center, int radius) {
        // dx and dz are offsets from the yard or plaza. The core sits north of the shipyard and
        // cargo hold.
        record Station(Block block, int dx, int dz, String name) {}
        Station[] needed = new Station[] {
                new Station(FCBlocks.ISLAND_CORE.get(), 0, -2, "island core"),
                new Station(FCBlocks.SHIPYARD.get(), -3, -1, "shipyard"),
                new Station(FCBlocks.CARGO_HOLD.get(), 3, -1, "cargo hold"),
        };
        // The search reaches past the jetty end, so stations the kit already placed near its dock
        // count and are not doubled.
        int reach = dockEnd(radius) + 4;
        KitSpots.Spots spots = KitSpots.home(center);
        if (spots != null && spots.yard() != null) {
            BlockPos yard = spots.yard();
            for (Station st : needed) {
                if (standsWithin(level, center, reach, st.block())) continue;
                BlockPos spot = null;
                // Tries up to four rows south of the station's own offset before giving up on that
                // station.
                for (int d = 0; d <= 3 && spot == null; d++) {
                    spot = KitSpots.groundNear(level, yard.m_123341_() + st.dx(), yard.m_123343_() + st.dz() + d, yard.m_123342_());
                }
                if (spot == null) continue;
                if (KitSpots.placeOn(level, spot, facing(st.block().m_49966_(), Direction.SOUTH))) {
                    VelvaRix.LOGGER.info("[VelvaRix] {} placed in the island yard at {}",
                            st.name(), spot.m_7494_().m_123344_());
                }
            }
            return;
        }
        BlockPos plaza = null;
        for (Station st : needed) {
            if (standsWithin(level, center, reach, st.block())) continue;
            // The plaza is laid lazily, and only once, so a kit that has all its stations gets no
            // extra deck.
            if (plaza == null) plaza = plazaSpot(level, center, radius);
            BlockPos at = plaza.m_7918_(st.dx(), 1, st.dz());
            level.m_7731_(at, facing(st.block().m_49966_(), Direction.SOUTH), 3);
            // Flag 3 here, so the station blocks get neighbour updates and any block entity setup
            // a normal placement would get.
            level.m_7731_(at.m_7494_(), Blocks.f_50016_.m_49966_(), 3); // clear headroom
            VelvaRix.LOGGER.info("[VelvaRix] island kit has no {}; placed one at {}",
                    st.name(), at.m_123344_());
        }
    }

    /**
     * Find a dry, nearly level 7x5 spot above sea level, searching square rings
     * outward from the centre and preferring higher ground; fall back to the
     * centre. Then lay a deck there, clear headroom, fill gaps beneath it and
     * set lantern posts at the corners.
     */
    private static BlockPos plazaSpot(ServerLevel level, BlockPos center, int radius) {
        BlockPos best = null;
        int bestScore = Integer.MIN_VALUE;
        int sea = 62;
        // Steps by 2 through both rings and cells for speed, and stops after the first ring that
        // gives a spot. Closer rings always win, so the score only chooses between spots on the
        // same ring.
        for (int ring = 0; ring <= radius - 4 && best == null; ring += 2) {
            for (int x = -ring; x <= ring; x += 2) {
                for (int z = -ring; z <= ring; z += 2) {
                    // Keeps only the cells on the ring's square border. The inner cells were done
                    // on earlier rings.
                    if (Math.max(Math.abs(x), Math.abs(z)) != ring) continue;
                    int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
                    boolean wet = false;
                    for (int fx = -3; fx <= 3 && !wet; fx++) {
                        for (int fz = -2; fz <= 2; fz++) {
                            int gx = center.m_123341_() + x + fx, gz = center.m_123343_() + z + fz;
                            int top = groundTop(level, gx, gz, sea);
                            if (top < 0) { wet = true; break; }
                            lo = Math.min(lo, top);
                            hi = Math.max(hi, top);
                        }
                    }
                    // Rejects any footprint with water, more than two blocks of height spread, or
                    // ground at or below sea level.
                    if (wet || hi - lo > 2 || lo <= sea) continue;
                    // Height counts double, so on one ring the highest footprint wins.
                    int score = -ring + hi * 2;
                    if (score > bestScore) {
                        bestScore = score;
                        best = new BlockPos(center.m_123341_() + x, hi, center.m_123343_() + z);
                    }
                }
            }
        }
        if (best == null) {
            int top = groundTop(level, center.m_123341_(), center.m_123343_(), sea);
            // The fallback never puts the deck at or below sea level. On water it sits at sea + 1.
            best = new BlockPos(center.m_123341_(), top > sea ? top : sea + 1, center.m_123343_());
        }

        // What fills gaps under the deck: the ground at the spot, or grass if that isn't solid.
        BlockState surface = level.m_8055_(best);
        if (surface.m_60795_() || surface.m_60713_(Blocks.f_49990_) || !surface.m_280296_())
            surface = Blocks.f_50440_.m_49966_();
        BlockState deck = Blocks.f_50741_.m_49966_();
        for (int fx = -3; fx <= 3; fx++) {
            for (int fz = -2; fz <= 2; fz++) {
                BlockPos floor = new BlockPos(best.m_123341_() + fx, best.m_123342_(), best.m_123343_() + fz);
                level.m_7731_(floor, deck, 3);
                for (int h = 1; h <= 4; h++)
                    level.m_7731_(floor.m_6630_(h), Blocks.f_50016_.m_49966_(), 3);
                for (int d = 1; d <= 3; d++) {
                    BlockPos under = floor.m_6625_(d);
                    BlockState s = level.m_8055_(under);
                    // Fills at most three blocks below each deck cell, so a deck levelled across a
                    // two-block drop does not hang in the air.
                    if (s.m_60795_() || s.m_60713_(Blocks.f_49990_)) level.m_7731_(under, surface, 3);
                }
            }
        }
        // Steps of 6 and 4 hit only the four corners of the 7x5 deck.
        for (int fx = -3; fx <= 3; fx += 6) {
            for (int fz = -2; fz <= 2; fz += 4) {
                BlockPos post = new BlockPos(best.m_123341_() + fx, best.m_123342_() + 1, best.m_123343_() + fz);
                level.m_7731_(post, Blocks.f_50479_.m_49966_(), 3);
                level.m_7731_(post.m_7494_(), Blocks.f_50681_.m_49966_(), 3);
            }
        }
        return best;
    }

    /** Highest ground block at (x,z) between sea+60 and sea-1, skipping air and
     *  plant cover; -1 if that block is water or none is found. */
    private static int groundTop(ServerLevel level, int x, int z, int sea) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Searches from 60 above the sea down to just below it. Anything lower counts as not
        // found.
        for (int y = sea + 60; y >= sea - 1; y--) {
            m.m_122178_(x, y, z);
            BlockState s = level.m_8055_(m);
            // Air, plant and foliage cover, and the listed cover blocks are looked through, so the
            // ground beneath them is what counts.
            if (s.m_60795_() || s.m_204336_(BlockTags.f_13035_) || s.m_204336_(BlockTags.f_13106_)
                    || s.m_204336_(BlockTags.f_13039_) || s.m_204336_(BlockTags.f_13068_)
                    || s.m_204336_(BlockTags.f_13067_) || s.m_60713_(Blocks.f_50276_)
                    || s.m_204336_(BlockTags.f_13041_) || s.m_60713_(Blocks.f_50034_)
                    || s.m_60713_(Blocks.f_50359_)) continue;
            // Water ends the search with -1 even if there is land below it. The caller treats that
            // footprint as wet.
            if (s.m_60713_(Blocks.f_49990_)) return -1;
            return y;
        }
        return -1;
    }

    /** Island core position per island centre, cached after the first search. */
    private static final Map<Long, BlockPos> STATION_SPOTS = new ConcurrentHashMap<>();

    /** The spot two blocks off the island core, or null if no core is found on the island. */
    public static BlockPos stationSpot(ServerLevel level, BlockPos center) {
        // A cached spot is used only while the core is still there. A broken or moved core falls
        // back to a fresh search.
        BlockPos cached = STATION_SPOTS.get(center.m_121878_());
        if (cached != null && level.m_8055_(cached).m_60713_(FCBlocks.ISLAND_CORE.get())) {
            // Two blocks south of the core, on the side the stations face.
            return cached.m_122020_(2);
        }
        int reach = baseRadius();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Scans upward from the centre height and stops at the first core. It never looks below
        // the centre.
        for (int y = 0; y <= 40; y++) {
            for (int x = -reach; x <= reach; x++) {
                for (int z = -reach; z <= reach; z++) {
                    m.m_122178_(center.m_123341_() + x, center.m_123342_() + y, center.m_123343_() + z);
                    if (level.m_8055_(m).m_60713_(FCBlocks.ISLAND_CORE.get())) {
                        BlockPos core = m.m_7949_();
                        // Keyed by the centre's packed long, one entry per island. Entries are
                        // never removed.
                        STATION_SPOTS.put(center.m_121878_(), core);
                        return core.m_122020_(2);
                    }
                }
            }
        }
        return null;
    }

    /** Whether {@code block} stands anywhere within {@code reach} of the centre (8 below to 24 above). */
    private static boolean standsWithin(ServerLevel level, BlockPos center, int reach, Block block) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = -reach; x <= reach; x++) {
            for (int z = -reach; z <= reach; z++) {
                for (int y = -8; y <= 24; y++) {
                    m.m_122178_(center.m_123341_() + x, center.m_123342_() + y, center.m_123343_() + z);
                    if (level.m_8055_(m).m_60713_(block)) return true;
                }
            }
        }
        return false;
    }

    private static void placeStations(ServerLevel level, BlockPos center) {
        // Work stations on the plaza, facing south toward the jetty.
        level.m_7731_(center.m_7918_(-3, 1, -2), facing(FCBlocks.SHIPYARD.get().m_49966_(), Direction.SOUTH), 3);
        level.m_7731_(center.m_7918_(3, 1, -2), facing(FCBlocks.CARGO_HOLD.get().m_49966_(), Direction.SOUTH), 3);
        level.m_7731_(center.m_7918_(0, 1, -3), facing(FCBlocks.ISLAND_CORE.get().m_49966_(), Direction.SOUTH), 3);
        // Lanterns either side of the core.
        level.m_7731_(center.m_7918_(-2, 1, -3), Blocks.f_50681_.m_49966_(), 3);
        level.m_7731_(center.m_7918_(2, 1, -3), Blocks.f_50681_.m_49966_(), 3);
    }

    /** Set {@code state}'s facing (if it has one) to {@code dir}. */
    private static BlockState facing(BlockState state, Direction dir) {
        // Blocks without a horizontal facing are returned as they are, so this is safe for
        // lanterns and plain blocks.
        return state.m_61138_(HorizontalDirectionalBlock.f_54117_)
                ? state.m_61124_(HorizontalDirectionalBlock.f_54117_, dir) : state;
    }

    // ---- Ambience: trees and surface dressing -------------------------------

    /**
     * Scatter trees between {@code ringFrom} and two blocks inside the rim, off
     * the dock lane and the homestead plot: broadleaf or birch on grass, an
     * occasional palm on sand.
     */
    private static void plantTrees(ServerLevel level, BlockPos center, int ringFrom, int radius, RandomSource rng) {
        // At least eight tries. Otherwise five per block of band width, so regrowing a thin band
        // plants few trees.
        int attempts = Math.max(8, (radius - ringFrom) * 5);
        for (int i = 0; i < attempts; i++) {
            int x = rng.m_188503_(radius * 2 + 1) - radius;
            int z = rng.m_188503_(radius * 2 + 1) - radius;
            double dist = Math.sqrt(x * x + z * z);
            // Keeps the plaza area (8 blocks) clear, and keeps trees two blocks inside the rim so
            // the canopy stays over land.
            if (dist < Math.max(8, ringFrom) || dist > radius - 2) continue;
            if (onDockLane(x, z) || Homestead.onPlot(x, z)) continue;
            BlockPos surface = surface(level, center.m_7918_(x, 6, z));
            if (surface == null) continue;
            BlockState under = level.m_8055_(surface);
            if (under.m_60713_(Blocks.f_50440_)) {
                // About a third of grass trees are birch. On sand, only a third of the tries grow
                // a palm.
                boolean birch = rng.m_188503_(3) == 0;
                broadleaf(level, surface, rng, birch ? Blocks.f_50001_ : Blocks.f_49999_,
                        birch ? Blocks.f_50052_ : Blocks.f_50050_);
            } else if (under.m_60713_(Blocks.f_49992_) && rng.m_188503_(3) == 0) {
                palm(level, surface, rng);
            }
        }
    }

    /** A small broadleaf tree: a short trunk and a rounded leaf cloud. */
    private static void broadleaf(ServerLevel level, BlockPos base, RandomSource rng, Block log, Block leaves) {
        int trunk = 4 + rng.m_188503_(3);
        for (int i = 1; i <= trunk; i++) level.m_7731_(base.m_6630_(i), log.m_49966_(), BULK);
        int top = base.m_123342_() + trunk;
        // Leaves go from two below the trunk top to one above it. They are radius 2 below the top
        // and radius 1 at and above it.
        for (int dy = top - 2; dy <= top + 1; dy++) {
            int r = dy >= top ? 1 : 2;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx == 0 && dz == 0 && dy <= top) continue; // trunk cell
                    // Wide layers drop their corners; narrow ones keep each about half the time.
                    if (Math.abs(dx) == r && Math.abs(dz) == r && (r > 1 || rng.m_188499_())) continue;
                    leaf(level, new BlockPos(base.m_123341_() + dx, dy, base.m_123343_() + dz), leaves);
                }
            }
        }
    }

    /** A small palm: a trunk that bends to one side in its upper half, with a drooping leaf crown. */
    private static void palm(ServerLevel level, BlockPos base, RandomSource rng) {
        int trunk = 5 + rng.m_188503_(3);
        int sx = rng.m_188503_(3) - 1;
        // Exactly one of sx and sz is non-zero, so the trunk leans along one horizontal axis.
        int sz = sx == 0 ? (rng.m_188499_() ? 1 : -1) : 0;
        BlockPos crown = base;
        for (int i = 1; i <= trunk; i++) {
            // The lower half stays straight. Above it the lean grows by one block every two
            // levels: with trunk 6 the offsets for i = 4, 5, 6 are 1, 1, 2.
            int up = i <= trunk / 2 ? 0 : (i - trunk / 2 + 1) / 2;
            crown = base.m_7918_(sx * up, i, sz * up);
            level.m_7731_(crown, Blocks.f_50002_.m_49966_(), BULK);
        }
        Block palm = Blocks.f_50053_;
        leaf(level, crown.m_7494_(), palm);
        for (Direction d : Direction.values()) {
            // Only the four horizontal directions. The crown top was placed above.
            if (!d.m_122434_().m_122478_()) {
                leaf(level, crown.m_121945_(d), palm);
                leaf(level, crown.m_5484_(d, 2).m_7495_(), palm); // droop
            }
        }
    }

    /** Place a persistent leaf block, only into air. */
    private static void leaf(ServerLevel level, BlockPos pos, Block leaves) {
        if (!level.m_8055_(pos).m_60795_()) return;
        // Persistent, so the leaves do not decay, because they are not linked to logs the way
        // natural trees are.
        level.m_7731_(pos, leaves.m_49966_().m_61124_(LeavesBlock.f_54419_, true), BULK);
    }

    /**
     * Scatter surface dressing between {@code from} and the rim, off the dock
     * lane and the homestead plot: meadow dressing on grass, shore dressing on
     * sand. Then landmarks, kelp and offshore rocks.
     */
    private static void decorate(ServerLevel level, BlockPos center, int from, int to, RandomSource rng) {
        long seed = seedOf(center);
        // At least 60 tries, or 18 per block of radius. Misses just skip, so the density is rough.
        int attempts = Math.max(60, to * 18);
        for (int i = 0; i < attempts; i++) {
            int x = rng.m_188503_(to * 2 + 1) - to;
            int z = rng.m_188503_(to * 2 + 1) - to;
            double dist = Math.sqrt(x * x + z * z);
            // Six blocks around the centre stay bare for the plaza.
            if (dist < Math.max(6, from) || dist > to) continue;
            if (onDockLane(x, z)) continue;
            if (Homestead.onPlot(x, z)) continue;

            BlockPos surface = surface(level, center.m_7918_(x, 11, z));
            if (surface == null) continue;
            BlockPos onTop = surface.m_7494_();
            // Dressing goes only where there is open air above, so it never replaces paths, trees
            // or outcrops.
            if (!level.m_8055_(onTop).m_60795_()) continue;
            BlockState under = level.m_8055_(surface);

            // One roll per spot, split into bands by meadow or strand. Rolls above the last band
            // place nothing.
            int roll = rng.m_188503_(100);
            if (under.m_60713_(Blocks.f_50440_)) {
                meadow(level, surface, onTop, roll, rng);
            } else if (under.m_60713_(Blocks.f_49992_)) {
                strand(level, surface, onTop, roll, rng);
            }
        }

        // Landmarks come after the scatter, so they can overwrite dressing but are not broken by
        // it.
        landmarks(level, center, from, to, seed, rng);

        kelp(level, center, to, rng);

        seaRocks(level, center, to, rng);
    }

    /** Grass dressing picked by {@code roll}: plants, flowers, boulders, berries, mushrooms, stumps, net racks. */
    private static void meadow(ServerLevel level, BlockPos surface, BlockPos onTop, int roll, RandomSource rng) {
        if (roll < 30) {
            level.m_7731_(onTop, Blocks.f_50034_.m_49966_(), BULK);
        } else if (roll < 42) {
            tallGrass(level, onTop);
        } else if (roll < 54) {
            flowerPatch(level, surface, rng);
        } else if (roll < 60) {
            boulder(level, surface, rng);
        } else if (roll < 64) {
            // Age 3 is the bush's highest growth stage, so it starts grown.
            level.m_7731_(onTop, Blocks.f_50685_.m_49966_()
                    .m_61124_(SweetBerryBushBlock.f_57244_, 3), BULK);
        } else if (roll < 68) {
            // The grass block underneath is swapped for another ground block before the plant is
            // set on it.
            level.m_7731_(surface, Blocks.f_50599_.m_49966_(), BULK);
            level.m_7731_(onTop, rng.m_188499_() ? Blocks.f_50072_.m_49966_()
                    : Blocks.f_50073_.m_49966_(), BULK);
        } else if (roll < 71) {
            stump(level, surface, rng);
        } else if (roll < 74) {
            netRack(level, surface, rng);
        }
    }

    /** Sand dressing picked by {@code roll}: plants, driftwood, boulders, shells, props, crab pots, an unlit campfire. */
    private static void strand(ServerLevel level, BlockPos surface, BlockPos onTop, int roll, RandomSource rng) {
        if (roll < 10) {
            level.m_7731_(onTop, Blocks.f_50036_.m_49966_(), BULK);
        } else if (roll < 20) {
            driftwood(level, onTop, rng);
        } else if (roll < 25) {
            boulder(level, surface, rng);
        } else if (roll < 31) {
            // Swaps the sand itself and places nothing on top.
            level.m_7731_(surface, rng.m_188499_() ? Blocks.f_49994_.m_49966_()
                    : Blocks.f_50062_.m_49966_(), BULK);
        } else if (roll < 35) {
            shells(level, surface, rng);
        } else if (roll < 38) {
            level.m_7731_(onTop, Blocks.f_50618_.m_49966_(), BULK);
        } else if (roll < 41) {
            crabPot(level, onTop, rng);
        } else if (roll < 43) {
            level.m_7731_(onTop, Blocks.f_50683_.m_49966_()
                    .m_61124_(CampfireBlock.f_51227_, Boolean.FALSE), BULK);
        }
    }

    private static final Block[] FLOWERS = {
            Blocks.f_50111_, Blocks.f_50112_, Blocks.f_50120_,
            Blocks.f_50121_, Blocks.f_50115_,
    };

    /** A small diamond-shaped patch of one flower species on grass. */
    private static void flowerPatch(ServerLevel level, BlockPos surface, RandomSource rng) {
        Block flower = FLOWERS[rng.m_188503_(FLOWERS.length)];
        int span = rng.m_188503_(2) + 1;
        for (int dx = -span; dx <= span; dx++) {
            for (int dz = -span; dz <= span; dz++) {
                // Stays inside a diamond of the given span and leaves out about a third of its
                // cells.
                if (Math.abs(dx) + Math.abs(dz) > span || rng.m_188503_(3) == 0) continue;
                BlockPos at = surface.m_7918_(dx, 0, dz);
                BlockPos above = at.m_7494_();
                if (level.m_8055_(at).m_60713_(Blocks.f_50440_) && level.m_8055_(above).m_60795_()) {
                    level.m_7731_(above, flower.m_49966_(), BULK);
                }
            }
        }
    }

    /** Swap a few sand blocks around the spot for other beach blocks. */
    private static void shells(ServerLevel level, BlockPos surface, RandomSource rng) {
        for (int i = 0; i < 3; i++) {
            BlockPos p = surface.m_7918_(rng.m_188503_(3) - 1, 0, rng.m_188503_(3) - 1);
            if (level.m_8055_(p).m_60713_(Blocks.f_49992_)) {
                level.m_7731_(p, rng.m_188503_(3) == 0 ? Blocks.f_50062_.m_49966_()
                        : Blocks.f_50471_.m_49966_(), BULK);
            }
        }
    }

    /** A log stump, sometimes topped, with mushrooms on some neighbouring grass. */
    private static void stump(ServerLevel level, BlockPos surface, RandomSource rng) {
        level.m_7731_(surface.m_7494_(), Blocks.f_50010_.m_49966_(), BULK);
        if (rng.m_188499_()) {
            level.m_7731_(surface.m_6630_(2), Blocks.f_50398_.m_49966_(), BULK);
        }
        for (Direction d : Direction.values()) {
            // Only horizontal neighbours, each with a one-in-three chance.
            if (d.m_122434_().m_122478_() || rng.m_188503_(3) != 0) continue;
            BlockPos at = surface.m_121945_(d).m_7494_();
            if (level.m_8055_(at).m_60795_() && level.m_8055_(at.m_7495_()).m_60713_(Blocks.f_50440_)) {
                level.m_7731_(at, Blocks.f_50072_.m_49966_(), BULK);
            }
        }
    }

    /** Two two-high posts with a crossbar between them, along a random axis. */
    private static void netRack(ServerLevel level, BlockPos surface, RandomSource rng) {
        Direction.Axis axis = rng.m_188499_() ? Direction.Axis.X : Direction.Axis.Z;
        BlockPos left = surface.m_7494_();
        BlockPos right = axis == Direction.Axis.X ? left.m_7918_(2, 0, 0) : left.m_7918_(0, 0, 2);
        // Checks only the two feet. The crossbar and the upper post blocks are placed even if
        // something is there.
        if (!level.m_8055_(left).m_60795_() || !level.m_8055_(right).m_60795_()) return;
        for (BlockPos foot : new BlockPos[] {left, right}) {
            level.m_7731_(foot, Blocks.f_50132_.m_49966_(), BULK);
            level.m_7731_(foot.m_7494_(), Blocks.f_50132_.m_49966_(), BULK);
        }
        BlockPos mid = axis == Direction.Axis.X ? left.m_7918_(1, 1, 0) : left.m_7918_(0, 1, 1);
        // The crossbar lies along the same axis as the rack.
        level.m_7731_(mid, Blocks.f_50184_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, axis), BULK);
    }

    /** A closed bottom-half trapdoor, sometimes with a lantern on it. */
    private static void crabPot(ServerLevel level, BlockPos at, RandomSource rng) {
        level.m_7731_(at, Blocks.f_50216_.m_49966_()
                .m_61124_(TrapDoorBlock.f_57514_, Boolean.FALSE)
                .m_61124_(TrapDoorBlock.f_57515_, Half.BOTTOM), BULK);
        if (rng.m_188499_() && level.m_8055_(at.m_7494_()).m_60795_()) {
            level.m_7731_(at.m_7494_(), Blocks.f_50681_.m_49966_(), BULK);
        }
    }

    /** One-off landmarks at fixed angles near the coast, only on a fresh island. */
    private static void landmarks(ServerLevel level, BlockPos center, int from, int to,
                                  long seed, RandomSource rng) {
        // A positive from means ensureSize is regrowing a band. Landmarks are then skipped, so a
        // grown island does not get a second set.
        if (from > 0) return; // only when building from scratch
        {   // Signal fire.
            // Each landmark has a fixed bearing and its own inset from the coast. Together with
            // the seeded coast, the same centre always gives the same spots.
            BlockPos at = shorePos(level, center, to, 3.6128315516282616, seed, 5);
            if (at != null) signalFire(level, at);
        }
        {   // Fishing camp.
            BlockPos at = shorePos(level, center, to, 2.0420352248333655, seed, 7);
            if (at != null) fishCamp(level, at, rng);
        }
        {   // Stone arch.
            BlockPos at = shorePos(level, center, to, 5.089380098815465, seed, 4);
            if (at != null) stoneArch(level, at, rng);
        }
        {   // Tide pool, further inland.
            // The inset is 45% of the radius, so the pool sits well inland. For radius 40 that is
            // 18 blocks in.
            BlockPos at = shorePos(level, center, to, 0.5654866776461628, seed, to * 0.45);
            if (at != null) tidePool(level, at, rng);
        }
    }

    /** A round pool sunk one or two blocks into the ground with a sand and
     *  cobble rim, a sometimes lit floor, and a few stones around it. */
    private static void tidePool(ServerLevel level, BlockPos surface, RandomSource rng) {
        int rim = 3 + rng.m_188503_(2);
        for (int dx = -rim - 1; dx <= rim + 1; dx++) {
            for (int dz = -rim - 1; dz <= rim + 1; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > rim + 1.2) continue;
                BlockPos at = surface.m_7918_(dx, 0, dz);
                for (int h = 0; h <= 3; h++) {
                    BlockPos above = at.m_6630_(h);
                    if (!level.m_8055_(above).m_60795_()) level.m_7731_(above, Blocks.f_50016_.m_49966_(), BULK);
                }
                // The outer ring, within about 1.4 blocks of the rim, becomes a sand or cobble
                // edge one below the surface. The inner part is dug out.
                if (d > rim - 0.4) {
                    level.m_7731_(at.m_7495_(), rng.m_188503_(4) == 0 ? Blocks.f_49994_.m_49966_()
                            : Blocks.f_49992_.m_49966_(), BULK);
                } else {
                    // The outer band of the basin is one deep and the middle two deep.
                    int depth = d > rim - 1.6 ? 1 : 2;
                    // Flag 3 for the water, so it updates its neighbours.
                    for (int h = 0; h < depth; h++) level.m_7731_(at.m_6625_(h), Blocks.f_49990_.m_49966_(), 3);
                    level.m_7731_(at.m_6625_(depth), rng.m_188503_(3) == 0 ? Blocks.f_49994_.m_49966_()
                            : Blocks.f_49992_.m_49966_(), BULK);
                    if (depth == 2 && rng.m_188503_(5) == 0) {
                        // Replaces the lower of the two water blocks. Only two-deep cells can get
                        // a light.
                        level.m_7731_(at.m_6625_(depth - 1), Blocks.f_50037_.m_49966_(), 3);
                    }
                }
            }
        }
        // A few stones around the edge.
        for (int i = 0; i < 3; i++) {
            int dx = rng.m_188503_(rim * 2 + 3) - rim - 1;
            int dz = rng.m_188503_(rim * 2 + 3) - rim - 1;
            // Skips points well inside the pool, so the stones fall near the rim.
            if (dx * dx + dz * dz < (rim - 1) * (rim - 1)) continue;
            BlockPos at = surface.m_7918_(dx, 0, dz);
            if (level.m_8055_(at).m_60795_())
                level.m_7731_(at, rng.m_188499_() ? Blocks.f_50079_.m_49966_()
                        : Blocks.f_50652_.m_49966_(), BULK);
        }
    }

    /** The surface {@code inset} blocks inside the coast at {@code ang}, or null
     *  if that is too close to the centre, on the dock lane or on the homestead plot. */
    private static BlockPos shorePos(ServerLevel level, BlockPos center, int to, double ang, long seed, double inset) {
        double edge = shoreAt(ang, to, seed) - inset;
        // Spots closer than two blocks past the plateau are rejected, so landmarks never land on
        // the plaza.
        if (edge < PLATEAU + 2) return null;
        int dx = (int) Math.round(Math.cos(ang) * edge), dz = (int) Math.round(Math.sin(ang) * edge);
        if (onDockLane(dx, dz)) return null;
        if (Homestead.onPlot(dx, dz)) return null;
        // Searches down from eleven above the centre to the centre height and gives null if
        // nothing is found within those twelve blocks.
        return surface(level, center.m_7918_(dx, 11, dz));
    }

    /** A 3x3 paved base with corner posts, a campfire, and a hanging lantern above it. */
    private static void signalFire(ServerLevel level, BlockPos surface) {
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            level.m_7731_(surface.m_7918_(dx, 0, dz), Blocks.f_50652_.m_49966_(), BULK);
        for (int dx = -1; dx <= 1; dx += 2) for (int dz = -1; dz <= 1; dz += 2) {
            level.m_7731_(surface.m_7918_(dx, 1, dz), Blocks.f_50274_.m_49966_(), BULK);
            level.m_7731_(surface.m_7918_(dx, 2, dz), Blocks.f_50274_.m_49966_(), BULK);
        }
        level.m_7731_(surface.m_7494_(), Blocks.f_50683_.m_49966_(), BULK);
        level.m_7731_(surface.m_6630_(3), Blocks.f_50184_.m_49966_(), BULK);
        level.m_7731_(surface.m_6630_(4), Blocks.f_50681_.m_49966_()
                .m_61124_(LanternBlock.f_153459_, Boolean.TRUE), BULK);
    }

    /** A campfire with props beside it and a small post frame, sometimes with a lantern. */
    private static void fishCamp(ServerLevel level, BlockPos surface, RandomSource rng) {
        level.m_7731_(surface.m_7494_(), Blocks.f_50683_.m_49966_(), BULK);
        level.m_7731_(surface.m_7918_(2, 1, 0), Blocks.f_50618_.m_49966_(), BULK);
        level.m_7731_(surface.m_7918_(-2, 1, 0), facing(Blocks.f_50086_.m_49966_(), Direction.EAST), BULK);
        level.m_7731_(surface.m_7918_(0, 1, 2), Blocks.f_50132_.m_49966_(), BULK);
        level.m_7731_(surface.m_7918_(0, 2, 2), Blocks.f_50132_.m_49966_(), BULK);
        level.m_7731_(surface.m_7918_(0, 2, 1), Blocks.f_50132_.m_49966_(), BULK);
        if (rng.m_188499_()) level.m_7731_(surface.m_7918_(1, 1, 2), Blocks.f_50681_.m_49966_(), BULK);
    }

    /** A stone arch: two three-high pillars three apart, bridged at height four. */
    private static void stoneArch(ServerLevel level, BlockPos surface, RandomSource rng) {
        Direction.Axis axis = rng.m_188499_() ? Direction.Axis.X : Direction.Axis.Z;
        int span = 3;
        BlockPos far = axis == Direction.Axis.X ? surface.m_7918_(span, 0, 0) : surface.m_7918_(0, 0, span);
        for (int h = 1; h <= 3; h++) {
            level.m_7731_(surface.m_6630_(h), Blocks.f_50069_.m_49966_(), BULK);
            level.m_7731_(far.m_6630_(h), Blocks.f_50069_.m_49966_(), BULK);
        }
        for (int i = 0; i <= span; i++) {
            BlockPos p = axis == Direction.Axis.X ? surface.m_7918_(i, 4, 0) : surface.m_7918_(0, 4, i);
            level.m_7731_(p, rng.m_188503_(3) == 0 ? Blocks.f_50079_.m_49966_()
                    : Blocks.f_50069_.m_49966_(), BULK);
        }
    }

    /** A two-block plant (lower + upper halves). */
    private static void tallGrass(ServerLevel level, BlockPos lower) {
        BlockPos upper = lower.m_7494_();
        if (!level.m_8055_(upper).m_60795_()) return;
        BlockState plant = Blocks.f_50359_.m_49966_();
        level.m_7731_(lower, plant, BULK);
        // The lower half keeps the default state, and the upper half is set explicitly, so the two
        // halves match.
        level.m_7731_(upper, plant.m_61124_(DoublePlantBlock.f_52858_, DoubleBlockHalf.UPPER), BULK);
    }

    /** Up to seven small rock piles on the sandy seabed just off the coast, clear of the dock approach. */
    private static void seaRocks(ServerLevel level, BlockPos center, int to, RandomSource rng) {
        long seed = seedOf(center);

        int want = 7, placed = 0;
        // The loop gives up after to * 4 tries, so a narrow shelf can give fewer than seven piles.
        for (int i = 0; i < to * 4 && placed < want; i++) {
            int x = rng.m_188503_((to + SHELF) * 2 + 1) - (to + SHELF);
            int z = rng.m_188503_((to + SHELF) * 2 + 1) - (to + SHELF);
            double dist = Math.sqrt(x * x + z * z);
            double edge = shoreAt(Math.atan2(z, x), to, seed);
            // Starts two blocks off the coast, so piles don't fuse with the beach.
            if (dist <= edge + 2 || dist > edge + SHELF) continue;
            // Keeps the water south of the jetty open, plus two columns of margin beyond the dock
            // lane.
            if (Math.abs(x) <= 4 && z > 0) continue; // keep the approach clear
            BlockPos floor = null;
            // Searches down for the shallows' sand. Columns with no sand within eight blocks are
            // skipped.
            for (int dy = -1; dy >= -8; dy--) {
                BlockPos p = center.m_7918_(x, dy, z);
                if (level.m_8055_(p).m_60713_(Blocks.f_49992_)) { floor = p; break; }
            }
            if (floor == null) continue;
            // Two to four high, two wide at the bottom.
            int height = 2 + rng.m_188503_(3);
            for (int h = 1; h <= height; h++) {
                // Only the first layer is two wide (wx 0 and 1). The layers above are a single
                // column.
                for (int wx = 0; wx <= (h == 1 ? 1 : 0); wx++) {
                    BlockPos p = floor.m_7918_(wx, h, 0);
                    level.m_7731_(p, rng.m_188503_(3) == 0 ? Blocks.f_50079_.m_49966_()
                            : Blocks.f_50069_.m_49966_(), BULK);
                }
            }
            placed++;
        }
    }

    /** A paved block, sometimes capped, sometimes with a second block beside it. */
    private static void boulder(ServerLevel level, BlockPos surface, RandomSource rng) {
        level.m_7731_(surface, Blocks.f_50652_.m_49966_(), BULK);
        level.m_7731_(surface.m_7494_(), rng.m_188499_() ? Blocks.f_50079_.m_49966_()
                : Blocks.f_50652_.m_49966_(), BULK);
        if (rng.m_188503_(3) == 0) {
            level.m_7731_(surface.m_7918_(1, 0, 0), Blocks.f_50652_.m_49966_(), BULK);
        }
    }

    /** A short log lying along a random axis, placed only into air. */
    private static void driftwood(ServerLevel level, BlockPos at, RandomSource rng) {
        Direction.Axis axis = rng.m_188499_() ? Direction.Axis.X : Direction.Axis.Z;
        BlockState log = Blocks.f_50010_.m_49966_()
                .m_61124_(RotatedPillarBlock.f_55923_, axis);
        int len = 2 + rng.m_188503_(2);
        for (int i = 0; i < len; i++) {
            // i - i is always 0, so along X the log stays on one row.
            BlockPos p = axis == Direction.Axis.X ? at.m_7918_(i, 0, i - i) : at.m_7918_(0, 0, i);
            if (level.m_8055_(p).m_60795_()) level.m_7731_(p, log, BULK);
        }
    }

    /** Short kelp columns on the sandy seabed just off the coast, clear of the dock approach, kept under water. */
    private static void kelp(ServerLevel level, BlockPos center, int to, RandomSource rng) {
        long seed = seedOf(center);

        for (int i = 0; i < to * 8; i++) {
            int x = rng.m_188503_((to + SHELF) * 2 + 1) - (to + SHELF);
            int z = rng.m_188503_((to + SHELF) * 2 + 1) - (to + SHELF);
            double dist = Math.sqrt(x * x + z * z);
            double edge = shoreAt(Math.atan2(z, x), to, seed);
            // Starts one block off the coast, one block closer than the sea rocks.
            if (dist <= edge + 1 || dist > edge + SHELF) continue;
            if (Math.abs(x) <= 3 && z > 0) continue;
            BlockPos floor = null;
            for (int dy = -1; dy >= -8; dy--) {
                BlockPos p = center.m_7918_(x, dy, z);
                if (level.m_8055_(p).m_60713_(Blocks.f_49992_)) { floor = p; break; }
            }
            if (floor == null) continue;
            int h = 1 + rng.m_188503_(3);
            for (int i2 = 1; i2 <= h; i2++) {
                BlockPos p = floor.m_6630_(i2);
                // Stops at the first non-water block, so kelp never sticks out of the sea or grows
                // into a rock.
                if (!level.m_8055_(p).m_60713_(Blocks.f_49990_)) break; // stay submerged
                // The top block is the growing kelp head and the blocks below it are the stem.
                level.m_7731_(p, i2 == h ? Blocks.f_50575_.m_49966_() : Blocks.f_50576_.m_49966_(), BULK);
            }
        }
    }

    /** The first non-air block with air above it, walking down up to 12 blocks from {@code from}. */
    private static BlockPos surface(ServerLevel level, BlockPos from) {
        for (int i = 0; i < 12; i++) {
            BlockPos p = from.m_6625_(i);
            // Needs air above, so an overhang is skipped and the first exposed top is returned.
            // Returns null if none is found within twelve blocks.
            if (!level.m_8055_(p).m_60795_() && level.m_8055_(p.m_7494_()).m_60795_()) return p;
        }
        return null;
    }
}
