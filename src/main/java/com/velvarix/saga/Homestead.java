package com.velvarix.saga;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.island.IslandGenerator;
import com.velvarix.island.IslandKits;
import com.velvarix.island.IslandManager;
import com.velvarix.registry.FCBlocks;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The island's repairable buildings: each one is laid as a ruin on its own plot
 * around the island centre and raised again once its repair is made.
 *
 * <p>Rebuilding checks whether a building's landmark block already stands near
 * its plot before placing, so a standing building is not built twice.
 */
public final class Homestead {

    /**
     * Used for bulk placement, so neighbours get no block updates. Placements that must react,
     * such as fluids, fires and landmarks, use flag 3.
     */
    private static final int BULK = 18; // Block.UPDATE_CLIENTS | UPDATE_KNOWN_SHAPE

    private static final int MAX_PULL = 6;
    private static final int FOOTING_DEPTH = 24;

    private Homestead() {}

    /** Where each building stands, as dx/dz from the island centre. */
    static int[] site(Repair repair) {
        return switch (repair) {
            case PIER -> new int[] {0, 0};   // the jetty
            case LIGHTHOUSE -> new int[] {-11, -9};
            case SMOKEHOUSE -> new int[] {9, -5};
            case WORKSHOP -> new int[] {-9, 4};
            case CISTERN -> new int[] {7, 7};
            case WATCHTOWER -> new int[] {-14, -13};
            case SEAWALL -> new int[] {-19, 2};        // sea wall on the west shore
            case CHAPEL -> new int[] {1, -13};
        };
    }

    /** Half-size of each building's flat stage, in blocks (its rebuild footprint). */
    static int footprint(Repair repair) {
        return switch (repair) {
            case LIGHTHOUSE, CHAPEL -> 4;
            case SMOKEHOUSE, WORKSHOP, CISTERN -> 3;
            default -> 2;
        };
    }

    /**
     * Height above the pad that is cleared for each building, and up to which
     * its landmark block is searched for.
     */
    private static int headroom(Repair repair) {
        return switch (repair) {
            case LIGHTHOUSE -> 14;
            case SMOKEHOUSE, WORKSHOP -> 6;
            case WATCHTOWER -> 11;
            case CHAPEL -> 8;
            default -> 4;
        };
    }

    /**
     * True when (dx, dz) lies on or near a building's plot — its stage plus a
     * margin for the pad's skirt.
     */
    public static boolean onPlot(int dx, int dz) {
        for (Repair repair : Repair.values()) {
            // The pier and the sea wall lie on the shore, so no plot is kept clear for them.
            if (repair == Repair.PIER || repair == Repair.SEAWALL) continue; // pier and sea wall have no plot of their own
            int[] at = site(repair);
            // The margin of 2 covers the pad's skirt one block past the stage, plus one block
            // more.
            int reach = footprint(repair) + 2; // stage plus margin
            if (Math.abs(dx - at[0]) <= reach && Math.abs(dz - at[1]) <= reach) return true;
        }
        return false;
    }

    /**
     * Lay the ruined form of every building on the island at {@code centre}, each
     * on its own levelled pad.
     */
    public static void ruin(ServerLevel level, BlockPos centre) {
        // A custom home pastes its kit's ruins instead of the generated ones.
        if (IslandKits.customHome()) {
            // Every kit ruin is pasted, the pier included, unlike the generated path below, which
            // skips the pier.
            for (Repair repair : Repair.values()) IslandKits.pasteRuin(level, centre, repair);
            return;
        }
        for (Repair repair : Repair.values()) {
            if (repair == Repair.PIER) continue; // the jetty has no ruin
            // No pad is levelled for SEAWALL, whose ruin is laid from the centre.
            BlockPos at = repair == Repair.SEAWALL ? centre : pad(level, centre, repair);
            // A plot with too little dry land gets no ruin and no pad.
            if (at == null) continue;
            switch (repair) {
                case LIGHTHOUSE -> ruinLighthouse(level, at);
                case SMOKEHOUSE -> ruinSmokehouse(level, at);
                case WORKSHOP -> ruinWorkshop(level, at);
                case CISTERN -> ruinCistern(level, at);
                case WATCHTOWER -> ruinWatchtower(level, at);
                // The sea wall lies along the shore at a fixed offset from the centre, not on its
                // pad, so it is laid from the centre.
                case SEAWALL -> ruinSeawall(level, centre);
                case CHAPEL -> ruinChapel(level, at);
                default -> { /* PIER above */ }
            }
        }
    }

    /** The collapsed lighthouse: a low drum and a few blocks of rubble beside it. */
    private static void ruinLighthouse(ServerLevel level, BlockPos at) {
        ring(level, at, 2, 3, Blocks.f_50652_, Blocks.f_50079_); // low drum on the stage footprint
        level.m_7731_(at.m_7918_(3, 0, 1), Blocks.f_50058_.m_49966_(), BULK); // rubble
        level.m_7731_(at.m_7918_(4, 0, 2), Blocks.f_50058_.m_49966_(), BULK);
        level.m_7731_(at.m_7918_(3, 0, 3), Blocks.f_50652_.m_49966_(), BULK);
    }

    /** The gutted smokehouse: a new floor inside a broken ring of stones and an unlit campfire at its centre. */
    private static void ruinSmokehouse(ServerLevel level, BlockPos at) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (Math.abs(dx) != 2 && Math.abs(dz) != 2) {
                    level.m_7731_(at.m_7918_(dx, -1, dz), Blocks.f_50546_.m_49966_(), BULK); // inner floor
                } else if ((dx + dz) % 2 == 0) {
                    level.m_7731_(at.m_7918_(dx, 0, dz), Blocks.f_50652_.m_49966_(), BULK); // every other edge stone remains
                }
            }
        }
        // The campfire is placed unlit, with flag 3.
        level.m_7731_(at, (BlockState) Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, false), 3);
    }

    /** The workshop: two low walls along the north and west edges, a fallen post and a log lying on its side. */
    private static void ruinWorkshop(ServerLevel level, BlockPos at) {
        for (int dx = -2; dx <= 2; dx++) {
            level.m_7731_(at.m_7918_(dx, 0, -2), Blocks.f_50705_.m_49966_(), BULK);
            if (dx > -2) level.m_7731_(at.m_7918_(-2, 0, dx), Blocks.f_50705_.m_49966_(), BULK);
        }
        level.m_7731_(at.m_7918_(-2, 1, -2), Blocks.f_50705_.m_49966_(), BULK); // a post still standing in the corner
        level.m_7731_(at.m_7918_(1, 0, 1),
                (BlockState) Blocks.f_50010_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X), BULK); // log lying along x
    }

    /** The broken cistern: a low square wall around a filled-in basin, with one gap in the wall. */
    private static void ruinCistern(ServerLevel level, BlockPos at) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (Math.abs(dx) != 2 && Math.abs(dz) != 2) {
                    level.m_7731_(at.m_7918_(dx, -1, dz), Blocks.f_49992_.m_49966_(), BULK); // basin floor
                } else {
                    level.m_7731_(at.m_7918_(dx, 0, dz), Blocks.f_50222_.m_49966_(), BULK); // wall
                }
            }
        }
        level.m_7731_(at.m_7918_(2, 0, 0), Blocks.f_50224_.m_49966_(), BULK);
        // The wall at this spot is overwritten with air, which leaves the gap.
        level.m_7731_(at.m_7918_(-2, 0, 1), Blocks.f_50016_.m_49966_(), BULK); // gap in the wall
    }

    /** The lopped watchtower: a two-high shell and a line of fallen blocks. */
    private static void ruinWatchtower(ServerLevel level, BlockPos at) {
        ring(level, at, 1, 2, Blocks.f_50222_, Blocks.f_50224_); // lower shell still standing
        for (int step = 1; step <= 4; step++) {
            level.m_7731_(at.m_7918_(step + 1, 0, step), step % 2 == 0 ? Blocks.f_50223_.m_49966_() : Blocks.f_50224_.m_49966_(), BULK);
        }
    }

    /**
     * The broken sea wall along the west shore: only water or air is replaced,
     * and a fixed pattern of gaps is left along its length.
     */
    private static void ruinSeawall(ServerLevel level, BlockPos centre) {
        for (int dz = -8; dz <= 8; dz++) {
            // Over dz from -8 to 8 the residue of 7*dz mod 5 comes round every five blocks, and
            // residues 0 and 1 are skipped, so two of every five columns are left as gaps.
            if (Math.floorMod(dz * 7, 5) < 2) continue; // gaps in the wall
            BlockPos at = centre.m_7918_(-19, 0, dz);
            // Only water or air is replaced, so land or blocks already on the shore line keep the
            // wall from overwriting them.
            for (int dy = -2; dy <= 0; dy++) {
                BlockPos block = at.m_7918_(0, dy, 0);
                if (level.m_8055_(block).m_60713_(Blocks.f_49990_) || level.m_8055_(block).m_60795_()) {
                    level.m_7731_(block, dy == 0 ? Blocks.f_50079_.m_49966_() : Blocks.f_50652_.m_49966_(), BULK);
                }
            }
        }
    }

    /** The chapel where only the floor and ragged walls one or two blocks high still stand. */
    private static void ruinChapel(ServerLevel level, BlockPos at) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                boolean wall = Math.abs(dx) == 2 || Math.abs(dz) == 3;
                if (!wall) {
                    level.m_7731_(at.m_7918_(dx, -1, dz), Blocks.f_50222_.m_49966_(), BULK); // floor
                } else if (dx == 0 && dz == 3) {
                    continue; // doorway
                } else {
                    // The wall height comes from the coordinates, so every chapel ruin is broken
                    // in the same way.
                    int height = Math.floorMod(dx * 31 + dz * 17, 3) == 0 ? 1 : 2; // ragged, not an even broken ring
                    for (int hh = 0; hh < height; hh++) {
                        level.m_7731_(at.m_7918_(dx, hh, dz), hh == 1 ? Blocks.f_50224_.m_49966_() : Blocks.f_50222_.m_49966_(), BULK);
                    }
                }
            }
        }
        level.m_7731_(at.m_7918_(0, 0, 4), Blocks.f_50224_.m_49966_(), 3);
    }

    /** Raise one building on the owner's island. */
    public static void build(ServerLevel level, ServerPlayer owner, Repair repair) {
        BlockPos centre = IslandManager.islandCentre(owner);
        if (centre == null) return; // the owner has no island
        build(level, centre, repair);
    }

    /** Raise one building on the island whose centre is {@code centre}. */
    public static void build(ServerLevel level, BlockPos centre, Repair repair) {
        // An uploaded repair kit replaces the built-in structure.
        if (IslandKits.hasRepairKit(repair)) {
            IslandKits.pasteRepair(level, centre, repair);
            return;
        }
        // Checked after the repair-kit test, so a custom home still raises the repairs it has kits
        // for but never falls back to generated buildings.
        if (IslandKits.customHome()) return; // a custom home raises only its uploaded kits
        if (repair == Repair.PIER) {
            IslandGenerator.buildJetty(level, centre);
            return;
        }
        BlockPos at = repair == Repair.SEAWALL ? centre : pad(level, centre, repair);
        if (at == null) return;
        switch (repair) {
            case LIGHTHOUSE -> { clear(level, at, 3, 12);
                // A mottled tower, a platform on top and a small lantern room above it.
                ring(level, at, 2, 9, Blocks.f_50222_, Blocks.f_50470_);
                for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
                    if (Math.abs(dx) != 2 || Math.abs(dz) != 2) level.m_7731_(at.m_7918_(dx, 9, dz), Blocks.f_50470_.m_49966_(), BULK);
                for (int h = 10; h <= 11; h++) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                    if (dx != 0 || dz != 0) level.m_7731_(at.m_7918_(dx, h, dz), Blocks.f_50058_.m_49966_(), BULK);
                // The landmark block that standing looks for is stacked two high in the lantern
                // room, with a light on top at h 12, inside the cleared height.
                level.m_7731_(at.m_7918_(0, 10, 0), Blocks.f_50386_.m_49966_(), 3);
                level.m_7731_(at.m_7918_(0, 11, 0), Blocks.f_50386_.m_49966_(), 3);
                level.m_7731_(at.m_7918_(0, 12, 0), Blocks.f_50405_.m_49966_(), 3); }
            case SMOKEHOUSE -> { clear(level, at, 3, 5);
                hut(level, at, 2, Blocks.f_50741_, Blocks.f_50000_);
                level.m_7731_(at, Blocks.f_50619_.m_49966_(), 3); // the smokehouse's landmark
                level.m_7731_(at.m_7918_(0, 3, 0), Blocks.f_50683_.m_49966_(), 3);
                level.m_7731_(at.m_7918_(1, 0, 1), Blocks.f_50618_.m_49966_(), 3); }
            case WORKSHOP -> { clear(level, at, 3, 5);
                hut(level, at, 2, Blocks.f_50705_, Blocks.f_49999_);
                level.m_7731_(at, (BlockState) FCBlocks.ROD_BENCH.get().m_49966_()
                        .m_61124_(HorizontalDirectionalBlock.f_54117_, Direction.SOUTH), 3);
                level.m_7731_(at.m_7918_(-1, 0, -1), Blocks.f_50091_.m_49966_(), 3);
                level.m_7731_(at.m_7918_(1, 0, -1), Blocks.f_50681_.m_49966_(), 3); }
            case CISTERN -> { clear(level, at, 3, 3);
                // A low square wall around a water basin with a floor under it.
                for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                    boolean wall = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                    // Water is set with flag 3 so neighbours are updated and the water settles;
                    // the bulk wall blocks use the lighter BULK flags.
                    level.m_7731_(at.m_7918_(dx, 0, dz), wall ? Blocks.f_50222_.m_49966_() : Blocks.f_49990_.m_49966_(), wall ? BULK : 3);
                    if (!wall) level.m_7731_(at.m_7918_(dx, -1, dz), Blocks.f_50222_.m_49966_(), BULK); }
                // This block is also the cistern's landmark. It sits on the wall at dy 1, inside
                // the default headroom of 4 that standing searches.
                level.m_7731_(at.m_7918_(2, 1, 0), Blocks.f_50681_.m_49966_(), 3); }
            case WATCHTOWER -> { clear(level, at, 2, 10);
                // A hollow shaft eight high with a wider deck on top.
                for (int h = 0; h < 8; h++) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                    if (dx != 0 || dz != 0) level.m_7731_(at.m_7918_(dx, h, dz), Blocks.f_50222_.m_49966_(), BULK);
                for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
                    level.m_7731_(at.m_7918_(dx, 8, dz), Blocks.f_50411_.m_49966_(), BULK);
                // The landmark goes on top of the deck, at h 9, and standing looks for it up to a
                // headroom of 11.
                level.m_7731_(at.m_7918_(0, 9, 0), Blocks.f_50681_.m_49966_(), 3);
                // This opens a hole in the deck right above the hollow shaft.
                level.m_7731_(at.m_7918_(0, 8, 0), Blocks.f_50016_.m_49966_(), BULK); }
            case SEAWALL -> {
                // The wall along the west shore, capped one block up; only water,
                // air or the blocks its ruin lays are replaced.
                for (int dz = -9; dz <= 9; dz++) {
                    BlockPos block = centre.m_7918_(-19, 0, dz);
                    for (int dy = -2; dy <= 1; dy++) {
                        BlockPos here = block.m_7918_(0, dy, 0);
                        BlockState state = level.m_8055_(here);
                        // The wall also replaces the two blocks its ruin lays, so raising it
                        // covers the old broken wall; any other block in the wall line is left as
                        // it stands.
                        if (state.m_60713_(Blocks.f_49990_) || state.m_60795_() || state.m_60713_(Blocks.f_50652_)
                                || state.m_60713_(Blocks.f_50079_))
                            level.m_7731_(here, dy == 1 ? Blocks.f_50411_.m_49966_() : Blocks.f_50222_.m_49966_(), BULK);
                    }
                }
                level.m_7731_(centre.m_7918_(-19, 2, 0), Blocks.f_50681_.m_49966_(), 3);
            }
            case CHAPEL -> { clear(level, at, 4, 7);
                // Floor, three-high walls with a doorway on the +z side, and a flat roof.
                for (int dx = -2; dx <= 2; dx++) for (int dz = -3; dz <= 3; dz++) {
                    level.m_7731_(at.m_7918_(dx, -1, dz), Blocks.f_50387_.m_49966_(), BULK);
                    if ((Math.abs(dx) == 2 || Math.abs(dz) == 3) && (dx != 0 || dz != 3))
                        for (int hh = 0; hh < 3; hh++) level.m_7731_(at.m_7918_(dx, hh, dz), Blocks.f_50222_.m_49966_(), BULK); }
                for (int dx = -2; dx <= 2; dx++) for (int dz = -3; dz <= 3; dz++)
                    level.m_7731_(at.m_7918_(dx, 3, dz), Blocks.f_50411_.m_49966_(), BULK);
                // The same block is the landmark for CISTERN and WATCHTOWER, but each building is
                // only searched for around its own site.
                level.m_7731_(at.m_7918_(0, 0, -2), Blocks.f_50681_.m_49966_(), 3);
                level.m_7731_(at.m_7918_(0, 4, 0), Blocks.f_50680_.m_49966_(), 3); } // the chapel's landmark on the roof
            default -> { }
        }
    }

    /**
     * The highest sturdy, non-vegetation block in the band around {@code from},
     * or {@link Integer#MIN_VALUE} when fluid is met first or nothing is found.
     */
    private static int surfaceY(ServerLevel level, int x, int z, int from) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The band runs from 12 blocks above to 10 below the centre height; ground outside it
        // counts as wet.
        for (int y = from + 12; y >= from - 10; y--) {
            cursor.m_122178_(x, y, z);
            BlockState state = level.m_8055_(cursor);
            if (state.m_60795_() || vegetation(state)) continue;
            // A fluid met before any sturdy top marks the column as wet, even under an air gap, so
            // water with a floor under it never counts as dry land.
            if (!level.m_6425_(cursor).m_76178_()) return Integer.MIN_VALUE;
            if (state.m_60783_(level, cursor, Direction.UP)) return y;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Walk from the plot's site back toward the island centre in steps of two,
     * up to {@code MAX_PULL} blocks, and take the first column where at least
     * three quarters of the stage square is dry land.
     */
    private static BlockPos plotColumn(ServerLevel level, BlockPos centre, int[] offset, int radius) {
        int hx = offset[0], hz = offset[1];
        double length = Math.sqrt((double) hx * hx + (double) hz * hz);
        // A site within one block of the centre, such as the pier's 0,0, cannot be walked back
        // along a direction, so the centre itself is used as the column.
        if (length < 1.0) return centre;
        double stepX = hx / length, stepZ = hz / length;
        // Pulls of 0, 2, 4 and 6 are tried, so at most four candidate columns are tested; when
        // none has enough dry land the plot is dropped and the caller places nothing.
        for (int pull = 0; pull <= MAX_PULL; pull += 2) {
            // Each candidate steps back toward the centre along the site's own bearing. For
            // LIGHTHOUSE at -11,-9 the length is about 14.2, so a pull of 6 lands near -6,-5.
            int cx = centre.m_123341_() + (int) Math.round(hx - stepX * pull);
            int cz = centre.m_123343_() + (int) Math.round(hz - stepZ * pull);
            level.m_46865_(new BlockPos(cx, centre.m_123342_(), cz)); // load the candidate's chunk
            if (dryColumns(level, cx, cz, centre.m_123342_(), radius) >= needed(radius))
                return new BlockPos(cx, centre.m_123342_(), cz);
        }
        return null;
    }

    /** The dry-column count a plot must show before we take it: three quarters of the stage square. */
    private static int needed(int radius) {
        // With radius 2 the stage is 5x5 = 25 columns and 25*3/4 = 18 in integer division, so 18
        // dry columns are needed; radius 4 gives 81 columns and 60 needed.
        int columns = (radius * 2 + 1) * (radius * 2 + 1);
        return columns * 3 / 4;
    }

    /** Dry-land columns under the stage square centred at (cx, cz). */
    private static int dryColumns(ServerLevel level, int cx, int cz, int from, int radius) {
        int dry = 0;
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++)
            if (surfaceY(level, cx + dx, cz + dz, from) != Integer.MIN_VALUE) dry++;
        return dry;
    }

    /**
     * Find the plot's column, take the median surface height under its stage as
     * the floor, level the pad there and return the position just above the floor.
     */
    private static BlockPos pad(ServerLevel level, BlockPos centre, Repair repair) {
        int radius = footprint(repair);
        BlockPos column = plotColumn(level, centre, site(repair), radius);
        if (column == null) return null;
        int[] heights = new int[(radius * 2 + 1) * (radius * 2 + 1)];
        int found = 0;
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
            int y = surfaceY(level, column.m_123341_() + dx, column.m_123343_() + dz, centre.m_123342_());
            if (y != Integer.MIN_VALUE) heights[found++] = y;
        }
        // A plot can pass plotColumn yet show no land here, because plotColumn may have tested a
        // column other than this one; returning null makes ruin and build skip the building.
        if (found == 0) return null; // no land under the stage
        int[] sorted = Arrays.copyOf(heights, found);
        Arrays.sort(sorted);
        // The median of the found heights, so a few high or low columns under the stage do not
        // lift or sink the whole pad; with an even count the upper of the two middle values is
        // taken.
        int padY = sorted[found / 2];
        BlockPos floor = new BlockPos(column.m_123341_(), padY, column.m_123343_());
        levelPad(level, floor, radius, headroom(repair));
        return floor.m_7494_();
    }

    /**
     * Level the pad around {@code floor}: clear everything above it up to the
     * headroom, lay its top course (the outer skirt one block lower) and fill air
     * or fluid below with footings until solid ground, at most
     * {@code FOOTING_DEPTH - 1} blocks down.
     */
    static void levelPad(ServerLevel level, BlockPos floor, int radius, int headroom) {
        int skirt = radius + 1;
        for (int dx = -skirt; dx <= skirt; dx++) for (int dz = -skirt; dz <= skirt; dz++) {
            boolean rim = Math.abs(dx) == skirt || Math.abs(dz) == skirt;
            // The rim ring, one block outside the stage, is laid one block lower than the floor,
            // so the pad steps down to the land around it.
            int top = rim ? floor.m_123342_() - 1 : floor.m_123342_();
            for (int y = top + 1; y <= floor.m_123342_() + headroom; y++) {
                BlockPos at = new BlockPos(floor.m_123341_() + dx, y, floor.m_123343_() + dz);
                if (!level.m_8055_(at).m_60795_()) level.m_7731_(at, Blocks.f_50016_.m_49966_(), BULK);
            }
            level.m_7731_(new BlockPos(floor.m_123341_() + dx, top, floor.m_123343_() + dz), Blocks.f_50546_.m_49966_(), BULK);
            // Footings go down until a solid non-fluid block is met, at most FOOTING_DEPTH - 1 =
            // 23 blocks below the top course. The first two blocks down match the top course and
            // deeper ones use a second block.
            for (int depth = 1; depth < FOOTING_DEPTH; depth++) {
                BlockPos at = new BlockPos(floor.m_123341_() + dx, top - depth, floor.m_123343_() + dz);
                BlockState state = level.m_8055_(at);
                // A waterlogged block is not air, but its fluid state is not empty, so it is still
                // filled over.
                if (!state.m_60795_() && state.m_60819_().m_76178_()) break; // standing firm
                level.m_7731_(at, depth > 2 ? Blocks.f_50069_.m_49966_() : Blocks.f_50546_.m_49966_(), BULK);
            }
        }
    }

    /** Plants that are looked through when finding the ground. */
    private static boolean vegetation(BlockState state) {
        return state.m_204336_(BlockTags.f_13035_) || state.m_204336_(BlockTags.f_13106_)
                || state.m_204336_(BlockTags.f_13104_) || state.m_204336_(BlockTags.f_13041_)
                || state.m_204336_(BlockTags.f_278394_) || state.m_204336_(BlockTags.f_144279_)
                || state.m_60713_(Blocks.f_50034_) || state.m_60713_(Blocks.f_50359_) || state.m_60713_(Blocks.f_50035_)
                || state.m_60713_(Blocks.f_50360_) || state.m_60713_(Blocks.f_50191_);
    }

    /** A floored hut with three-high walls, corner posts, a doorway on the +z side and a flat roof. */
    private static void hut(ServerLevel level, BlockPos at, int radius, Block wall, Block post) {
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
            boolean edge = Math.abs(dx) == radius || Math.abs(dz) == radius;
            boolean corner = Math.abs(dx) == radius && Math.abs(dz) == radius;
            level.m_7731_(at.m_7918_(dx, -1, dz), wall.m_49966_(), BULK);
            // This leaves one column open in the middle of the +z wall, three blocks high, as the
            // doorway; the floor under it is still laid.
            if (edge && (dx != 0 || dz != radius)) { // doorway on the +z side
                for (int hh = 0; hh < 3; hh++)
                    level.m_7731_(at.m_7918_(dx, hh, dz), (corner ? post : wall).m_49966_(), BULK);
            }
        }
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++)
            level.m_7731_(at.m_7918_(dx, 3, dz), wall.m_49966_(), BULK);
    }

    /** A hollow ring of wall {@code radius} out and {@code height} tall, corners left out, mottled with the trim block. */
    private static void ring(ServerLevel level, BlockPos at, int radius, int height, Block main, Block trim) {
        for (int hh = 0; hh < height; hh++)
            for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
                if (Math.abs(dx) != radius && Math.abs(dz) != radius) continue; // walls only, no deck
                if (Math.abs(dx) == radius && Math.abs(dz) == radius) continue; // corners left out
                // The trim block falls where the coordinate mix comes out to 0 mod 5, so roughly
                // one block in five is mottled, in a pattern that is the same on every run.
                boolean mottled = Math.floorMod(dx * 31 + dz * 17 + hh * 7, 5) == 0;
                level.m_7731_(at.m_7918_(dx, hh, dz), (mottled ? trim : main).m_49966_(), BULK);
            }
    }

    private static void clear(ServerLevel level, BlockPos at, int radius, int height) {
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++)
            for (int hh = 0; hh <= height; hh++) {
                BlockPos p = at.m_7918_(dx, hh, dz);
                if (!level.m_8055_(p).m_60795_()) level.m_7731_(p, Blocks.f_50016_.m_49966_(), BULK);
            }
    }

    /**
     * Rebuild every building the player's repairs entitle their island to,
     * skipping anything already standing.
     */
    public static void ensure(ServerLevel level, ServerPlayer player) {
        PlayerProgress progress = FCCapabilities.get(player);
        if (progress.repairs().isEmpty()) return; // no repairs yet → nothing to stand

        BlockPos centre = IslandManager.islandCentre(player);
        if (centre == null) return; // no island record — nothing to rebuild against

        for (Repair repair : progress.repairs()) {
            // A custom home stands by its uploaded kits alone.
            if (IslandKits.customHome()) continue;
            // Checking first keeps a building that already stands from being placed again on top
            // of itself, or from being raised on a second pad after the ground has changed.
            if (standing(level, centre, repair)) continue;
            build(level, centre, repair);
        }
    }

    /** True when this repair's landmark block is found near its plot (see {@link #build}). */
    private static boolean standing(ServerLevel level, BlockPos centre, Repair repair) {
        // Pier and sea wall have no pad to search; each is checked at its fixed place on the
        // shore.
        if (repair == Repair.PIER) return IslandGenerator.hasJetty(level, centre, IslandGenerator.baseRadius());
        if (repair == Repair.SEAWALL) // the wall's cap at its middle
            return level.m_8055_(centre.m_7918_(-19, 1, 0)).m_60713_(Blocks.f_50411_);
        Block mark = switch (repair) {
            case LIGHTHOUSE -> Blocks.f_50386_;
            case SMOKEHOUSE -> Blocks.f_50619_;
            case WORKSHOP -> FCBlocks.ROD_BENCH.get();
            case CISTERN -> Blocks.f_50681_;
            case WATCHTOWER -> Blocks.f_50681_;
            case CHAPEL -> Blocks.f_50680_;
            default -> null;
        };
        // A repair with no landmark block counts as standing, so ensure never tries to rebuild it.
        if (mark == null) return true;
        // Search around this building's own plot, from a little below the centre
        // height up to the building's headroom above the highest pad surfaceY can find.
        int[] at = site(repair);
        // The search reaches past the stage by MAX_PULL plus one, because plotColumn may have
        // pulled the pad up to MAX_PULL blocks toward the centre from the site.
        int reach = footprint(repair) + 6 + 1;
        BlockPos plot = centre.m_7918_(at[0], 0, at[1]);
        level.m_46865_(plot); // load the plot's chunk
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -reach; dx <= reach; dx++) for (int dz = -reach; dz <= reach; dz++)
            for (int dy = -4; dy <= 12 + 1 + headroom(repair); dy++) {
                p.m_122178_(plot.m_123341_() + dx, plot.m_123342_() + dy, plot.m_123343_() + dz);
                if (level.m_8055_(p).m_60713_(mark)) return true;
            }
        return false;
    }
}
