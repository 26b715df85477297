package com.velvarix.saga;

import com.velvarix.block.entity.TideCairnBlockEntity;
import com.velvarix.entity.tide.TidespawnEntity;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.Isles;
import com.velvarix.location.KitSpots;
import com.velvarix.location.LocationManager;
import com.velvarix.location.ZoneStyle;
import com.velvarix.registry.FCBlocks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Siege camps, the warden's site and harbour works of the archipelago districts.
 */
public final class Ruins {
    /**
     * Flag value passed with every bulk placement in a camp; the cairn, pole top and lanterns use
     * 3 instead.
     */
    private static final int BULK = 18;

    private Ruins() {}

    /**
     * The camp sites for a district, fanned over the side of the isle facing its anchor.
     *
     * @return one site per camp, in order ({@code null} where no free ground was found)
     */
    public static BlockPos[] campSites(ServerLevel level, FishingLocation location, int count) {
        ZoneStyle style = ZoneStyle.of(location.id());
        BlockPos centre = Isles.centre(location, style);
        int radius = Isles.radius(location, style);
        int sea = location.anchor().m_123342_();
        // Seeded from the anchor, so a district always gets the same camp sites; standing and
        // clearBanners rely on this to find the camps raised earlier.
        RandomSource random = RandomSource.m_216335_(location.anchor().m_121878_() ^ 0x5ca1bL);

        BlockPos[] out = new BlockPos[count];
        KitSpots.Built built = KitSpots.built(location);
        // Fan the camps around the direction from the isle's centre to its anchor.
        double toward = Math.atan2(location.anchor().m_123343_() - centre.m_123343_(),
                location.anchor().m_123341_() - centre.m_123341_());
        double fan = Math.PI * 0.9; // a little under a half circle
        for (int i = 0; i < count; i++) {
            // With one camp it sits at the middle of the fan; otherwise the camps spread evenly
            // from one edge to the other, e.g. three camps at t = 0, 0.5 and 1.
            double t = count == 1 ? 0.5 : i / (double) (count - 1);
            // Up to an eighth of a radian of jitter either way.
            double a = toward - fan / 2 + fan * t + (random.m_188500_() - 0.5) * 0.25;
            // Distance from the centre is 30% to 60% of the isle's radius.
            double d = (0.3 + random.m_188500_() * 0.3) * radius;
            int x = centre.m_123341_() + (int) Math.round(Math.cos(a) * d);
            int z = centre.m_123343_() + (int) Math.round(Math.sin(a) * d);
            BlockPos found = free(built, groundAt(level, x, z, sea, radius));
            // Up to 24 retries: 12 within six blocks of the aim point, then 12 within fourteen. A
            // site can still end up null.
            for (int tries = 0; found == null && tries < 24; tries++) {
                int spread = tries < 12 ? 13 : 29;
                int x2 = x + random.m_188503_(spread) - spread / 2;
                int z2 = z + random.m_188503_(spread) - spread / 2;
                found = free(built, groundAt(level, x2, z2, sea, radius));
            }
            out[i] = found;
        }
        return out;
    }

    /** {@code null} when the site lies inside the district's built kit area. */
    private static BlockPos free(KitSpots.Built built, BlockPos at) {
        // A null site, or no kit area, passes through unchanged; only sites within six blocks of
        // the kit area become null.
        return at != null
                && built != null
                && built.covers(at.m_123341_(), at.m_123343_(), 6)
                ? null
                : at;
    }

    // --- standing camps ------------------------------------------------------

    /** Whether any of the district's camps still stands. */
    public static boolean hasCairns(ServerLevel level, FishingLocation location) {
        return standing(level, location) > 0;
    }

    /** How many of this district's camps still hold a live cairn (pruning the cleared ones). */
    public static int standing(ServerLevel level, FishingLocation location) {
        Archipelago state = Archipelago.get(level);
        Archipelago.Holding holding = state.holding(location.id());
        // Untracked districts are counted by scanning the recomputed sites, which prunes nothing.
        if (!holding.tracked()) {
            int n = 0;
            for (BlockPos site : campSites(level, location, Threat.camps(location))) {
                if (cairnAt(level, site)) n++;
            }
            return n;
        }
        int n = 0;
        // Copied because dropCairn changes the saved list during the loop.
        for (BlockPos at : List.copyOf(holding.cairns())) {
            // Loads the chunk first so a cairn in an unloaded chunk is not mistaken for a cleared
            // one.
            level.m_46865_(at);
            if (level.m_8055_(at).m_60713_(FCBlocks.TIDE_CAIRN.get())) {
                n++;
            } else {
                state.dropCairn(location.id(), at);
            }
        }
        return n;
    }

    /** Is a cairn standing in the small box around this site? */
    private static boolean cairnAt(ServerLevel level, BlockPos site) {
        if (site == null) {
            return false;
        }
        level.m_46865_(site);
        // The box reaches three below and four above the site, two blocks each way across, so a
        // cairn set on slightly shifted ground still counts.
        for (int dy = -3; dy <= 4; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (level.m_8055_(site.m_7918_(dx, dy, dz)).m_60713_(FCBlocks.TIDE_CAIRN.get())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // --- raising camps -------------------------------------------------------

    /**
     * Raise up to {@code count} camps on sites that hold no cairn yet, then wreck the district.
     *
     * @return how many sites were raised by THIS call
     */
    public static int raiseCamps(ServerLevel level, FishingLocation location, int count) {
        // Uses the full camp count so sites line up with earlier calls; count only caps how many
        // are raised now.
        BlockPos[] sites = campSites(level, location, Threat.camps(location));
        int tier = Threat.tier(location);
        float scale = Threat.scale(level, location);
        int garrison = Threat.garrison(location);
        RandomSource random = RandomSource.m_216335_(location.anchor().m_121878_() ^ 0xc4a9bL);

        int raised = 0;
        for (int i = 0; i < sites.length && raised < count; i++) {
            BlockPos site = sites[i];
            // Sites already holding a cairn are skipped, so calling this again only refills
            // cleared camps.
            if (site == null || cairnAt(level, site)) {
                continue;
            }
            camp(level, location, site, garrison, tier, scale, random);
            Archipelago.get(level).addCairn(location.id(), site);
            // Only the first camp raised by each call gets the islanders' pen.
            if (raised == 0) {
                Islanders.pen(level, location, site);
            }
            raised++;
        }
        // Runs even when nothing was raised.
        wreck(level, location);
        return raised;
    }

    /** One camp: a patch of ground, a pole and the cairn, remembering what they covered. */
    private static void camp(
            ServerLevel level,
            FishingLocation location,
            BlockPos site,
            int garrison,
            int tier,
            float scale,
            RandomSource random) {
        // First-seen state for each spot; putIfAbsent keeps the original when a spot is touched
        // twice, so raze restores the ground as it was.
        Map<BlockPos, BlockState> before = new HashMap<>();

        // A round patch of ground around the site, with the odd plant on top.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                // Keeps a rough disc of radius about three; the ring beyond five squared gets the
                // edge block.
                if (dx * dx + dz * dz > 10) {
                    continue;
                }
                BlockPos floor = KitSpots.groundNear(
                        level, site.m_123341_() + dx, site.m_123343_() + dz, site.m_123342_() - 1);
                if (floor == null) {
                    continue;
                }
                before.putIfAbsent(floor.m_7949_(), level.m_8055_(floor));
                boolean edge = dx * dx + dz * dz > 5;
                level.m_7731_(floor, edge ? Blocks.f_49994_.m_49966_() : Blocks.f_220855_.m_49966_(), BULK);
                BlockPos above = floor.m_7494_();
                if (level.m_8055_(above).m_60795_() && random.m_188503_(5) == 0) {
                    before.putIfAbsent(above.m_7949_(), level.m_8055_(above));
                    level.m_7731_(
                            above,
                            random.m_188499_()
                                    ? Blocks.f_220856_.m_49966_()
                                    : Blocks.f_50036_.m_49966_(),
                            BULK);
                }
            }
        }

        // Remember the site and the block under it, then raise the pole beside it.
        before.putIfAbsent(site.m_7949_(), level.m_8055_(site));
        // The block under the site is recorded before it is replaced after the cairn goes down.
        before.putIfAbsent(
                site.m_7495_().m_7949_(),
                level.m_8055_(site.m_7495_()));
        BlockPos poleGround = KitSpots.groundNear(level, site.m_123341_() + 2, site.m_123343_() + 2,
                site.m_123342_() - 1);
        if (poleGround != null) {
            BlockPos pole = poleGround.m_7494_();
            for (int h = 0; h < 3; h++) {
                // The pole stops at the first spot that is neither air nor replaceable; the top
                // piece goes on only if all three parts were placed.
                if (!level.m_8055_(pole.m_6630_(h)).m_60795_()
                        && !level.m_8055_(pole.m_6630_(h)).m_247087_()) {
                    break;
                }
                level.m_7731_(pole.m_6630_(h), Blocks.f_50734_.m_49966_(), BULK);
                if (h == 2 && level.m_8055_(pole.m_6630_(3)).m_60795_()) {
                    level.m_7731_(pole.m_6630_(3), Blocks.f_50682_.m_49966_(), 3);
                }
            }
        }

        // The cairn itself.
        level.m_7731_(site, FCBlocks.TIDE_CAIRN.get().m_49966_(), 3);
        if (level.m_7702_(site) instanceof TideCairnBlockEntity cairn) {
            // The first count is at least 2 and the second never below 2; e.g. garrison 6 gives 8
            // and 3.
            cairn.configure(location.id(), garrison + 2, Math.max(2, garrison / 2), tier, scale);
            cairn.covered(before);
        }
        // Ground under the cairn.
        level.m_7731_(site.m_7495_(), Blocks.f_220855_.m_49966_(), BULK);
    }

    // --- the warden ----------------------------------------------------------

    /**
     * Where the warden stands: the first free ground at the isle's centre or on rings around it,
     * else just above the altar ground.
     */
    public static BlockPos wardenSite(ServerLevel level, FishingLocation location) {
        ZoneStyle style = ZoneStyle.of(location.id());
        BlockPos centre = Isles.centre(location, style);
        int sea = location.anchor().m_123342_();
        int radius = Isles.radius(location, style);

        // Keep clear of the district's built kit area.
        KitSpots.Built built = KitSpots.built(location);

        // The centre first, then rings of eight points further out.
        BlockPos best = free(built, groundAt(level, centre.m_123341_(), centre.m_123343_(), sea, radius));
        // Rings four blocks apart, out to half the isle's radius; on isles under radius 8 only the
        // centre is tried.
        for (int ring = 4; best == null && ring <= radius / 2; ring += 4) {
            for (int a = 0; a < 8 && best == null; a++) {
                double angle = a * Math.PI / 4;
                best = free(
                        built,
                        groundAt(
                                level,
                                centre.m_123341_() + (int) Math.round(Math.cos(angle) * ring),
                                centre.m_123343_() + (int) Math.round(Math.sin(angle) * ring),
                                sea,
                                radius));
            }
        }
        if (best != null) {
            return best;
        }

        // Nothing free: stand on the altar ground.
        return LocationManager.altarGround(location).m_7494_();
    }

    /** Called after camps are raised; does nothing. */
    public static void wreck(ServerLevel level, FishingLocation location) {}

    /**
     * Deterministic by position and salt; the low byte is under 88 for roughly a third of
     * positions.
     */
    private static boolean broken(BlockPos at, int salt) {
        int h = at.m_123341_() * 374761393 + at.m_123343_() * 668265263 + salt * 1274126177;
        h ^= (h >>> 13);
        h *= 1274126177;
        h ^= (h >>> 16);
        return (h & 0xff) < 88;
    }

    /**
     * Clear the district's siege: pole tops turn to lanterns and every cairn is razed, at the camp
     * sites, in the saved list and, on small isles, across the whole isle.
     */
    public static void clearBanners(ServerLevel level, FishingLocation location) {
        ZoneStyle style = ZoneStyle.of(location.id());
        BlockPos centre = Isles.centre(location, style);
        // Four extra blocks so the sweep also reaches camps on the isle's rim.
        int radius = Isles.radius(location, style) + 4;

        for (BlockPos site : campSites(level, location, Threat.camps(location))) {
            if (site == null) {
                continue;
            }
            for (int dx = -4; dx <= 4; dx++) {
                for (int dz = -4; dz <= 4; dz++) {
                    for (int dy = -3; dy <= 6; dy++) {
                        BlockPos p = site.m_7918_(dx, dy, dz);
                        BlockState s = level.m_8055_(p);
                        if (s.m_60713_(Blocks.f_50682_)) {
                            level.m_7731_(p, style.lantern().m_49966_(), 3);
                        } else if (s.m_60713_(FCBlocks.TIDE_CAIRN.get())) {
                            // Copied because raze works on this position; the lookup position may
                            // be reused.
                            raze(level, location, p.m_7949_());
                        }
                    }
                }
            }
        }

        // Every saved cairn, wherever it stands.
        for (BlockPos site : List.copyOf(
                Archipelago.get(level).holding(location.id()).cairns())) {
            // Loads the chunk so a saved cairn far from the camp sites is still found.
            level.m_46865_(site);
            if (level.m_8055_(site).m_60713_(FCBlocks.TIDE_CAIRN.get())) {
                raze(level, location, site);
            }
        }
        // The saved list is emptied even for entries whose cairn was already gone.
        Archipelago.get(level).forgetCairns(location.id());

        // Small isles: sweep the whole area too.
        if (radius > 40) {
            return;
        }
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -2; dy <= 16; dy++) {
                    BlockPos p = centre.m_7918_(dx, dy, dz);
                    BlockState s = level.m_8055_(p);
                    if (s.m_60713_(Blocks.f_50682_)) {
                        level.m_7731_(p, style.lantern().m_49966_(), 3);
                    } else if (s.m_60713_(FCBlocks.TIDE_CAIRN.get())) {
                        raze(level, location, p.m_7949_());
                    }
                }
            }
        }
    }

    /** Take one cairn down and restore the ground it covered. */
    public static void raze(ServerLevel level, FishingLocation location, BlockPos at) {
        // The covered ground is read before the block is removed, since removing it drops the
        // block entity.
        Map<BlockPos, BlockState> before =
                level.m_7702_(at)
                        instanceof TideCairnBlockEntity cairn
                        ? cairn.covered(level)
                        : null;
        level.m_7471_(at, false);
        CampGround.restore(level, location, at, before);
    }

    // --- harbour works -------------------------------------------------------

    /** Build a harbour work's dressing around the altar ground and the shore spot. */
    public static void build(ServerLevel level, FishingLocation location, HarbourWork work) {
        ZoneStyle style = ZoneStyle.of(location.id());
        KitSpots.Spots spots = KitSpots.zone(location);
        BlockPos altar = LocationManager.altarGround(location);
        // The block under the shore spot, else the altar ground.
        BlockPos shore = (spots != null && spots.shore() != null)
                ? spots.shore().m_7495_()
                : altar;
        // Side-by-side pieces run perpendicular to the shore-to-berth axis.
        int sx = 1, sz = 0;
        if (spots != null && spots.shore() != null && spots.berth() != null) {
            int dx = spots.berth().m_123341_() - spots.shore().m_123341_();
            int dz = spots.berth().m_123343_() - spots.shore().m_123343_();
            // When the berth lies mostly along x, pieces step along z; otherwise they step along
            // x.
            if (Math.abs(dx) > Math.abs(dz)) {
                sx = 0;
                sz = 1;
            }
        }
        BlockState post = style.post().m_49966_();
        BlockState lantern = style.lantern().m_49966_();

        switch (work) {
            case MOORING -> {
                // Two posts, two blocks either side of the shore block.
                for (int side = -2; side <= 2; side += 4) {
                    stack(
                            level,
                            shore.m_123341_() + sx * side,
                            shore.m_123343_() + sz * side,
                            shore.m_123342_(),
                            post,
                            lantern);
                }
            }
            case BEACON -> {
                stack(
                        level,
                        altar.m_123341_(),
                        altar.m_123343_() - 3,
                        altar.m_123342_(),
                        post,
                        post,
                        post,
                        post,
                        lantern);
                BlockPos summit = wardenSite(level, location);
                // The summit lantern goes in only on air, so it never replaces existing ground.
                if (summit != null && level.m_8055_(summit).m_60795_()) {
                    level.m_7731_(summit, lantern, 3);
                }
            }
            case MARKET -> {
                stack(
                        level,
                        altar.m_123341_() + 3,
                        altar.m_123343_() + 1,
                        altar.m_123342_(),
                        Blocks.f_50618_.m_49966_(),
                        Blocks.f_50681_.m_49966_());
                stack(
                        level,
                        altar.m_123341_() + 3,
                        altar.m_123343_() + 2,
                        altar.m_123342_(),
                        Blocks.f_50618_.m_49966_());
            }
            case NETLOFT -> {
                // Set back three blocks from the shore, along the side axis in x and the shore
                // axis in z.
                int x = shore.m_123341_() - sz * 3 - sx * 0;
                int z = shore.m_123343_() - sx * 3;
                stack(
                        level,
                        x,
                        z,
                        shore.m_123342_(),
                        post,
                        post,
                        style.deck().m_49966_());
                stack(
                        level,
                        x + sx,
                        z + sz,
                        shore.m_123342_(),
                        Blocks.f_50618_.m_49966_(),
                        Blocks.f_50681_.m_49966_());
            }

        default -> {}
        }
    }

    /** Stack {@code states} upward from the ground nearest {@code (x, z)}, stopping at the first blocked spot. */
    private static void stack(ServerLevel level, int x, int z, int near, BlockState... states) {
        BlockPos ground = KitSpots.groundNear(level, x, z, near);
        if (ground == null) {
            return;
        }
        BlockPos at = ground;
        for (BlockState s : states) {
            at = at.m_7494_();
            // A blocked spot ends the whole stack, leaving the pieces below it in place.
            if (!level.m_8055_(at).m_60795_() && !level.m_8055_(at).m_247087_()) {
                return;
            }
            level.m_7731_(at, s, 3);
        }
    }

    /**
     * The spot above the first sturdy, dry, non-icy ground found scanning the column at
     * {@code (x, z)} down to sea level, if it has two blocks of air; {@code null} otherwise.
     */
    static BlockPos groundAt(ServerLevel level, int x, int z, int sea, int radius) {
        // Make sure the column's chunk is loaded.
        level.m_46865_(new BlockPos(x, sea, z));
        // Starts one above the heightmap surface but never within two blocks of the build height.
        int from = Math.min(
                level.m_151558_() - 2,
                level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 1);
        // Scans from at least 24 above sea level, so ground under a low overhang is still reached.
        int ceiling = Math.max(sea + 24, from);
        for (int y = ceiling; y > sea; y--) {
            BlockPos at = new BlockPos(x, y, z);
            BlockState s = level.m_8055_(at);
            // Plants and leaves are passed over so the site lands on the soil beneath them.
            if (s.m_60795_() || vegetation(s)) {
                continue;
            }
            // Any fluid at the first solid block ends the search; the column is not scanned
            // further down.
            if (!level.m_6425_(at).m_76178_()) {
                // Submerged ground is no site.
                return null;
            }
            if (s.m_60783_(level, at, Direction.UP)) {
                // No sites on ice.
                if (TidespawnEntity.icy(s)) {
                    return null;
                }
                // Two blocks of air to stand in.
                BlockPos above = at.m_7494_();
                if (level.m_8055_(above).m_60795_()
                        && level.m_8055_(above.m_7494_()).m_60795_()) {
                    return above;
                }
                return null;
            }
        }
        return null;
    }

    private static boolean vegetation(BlockState s) {
        return s.m_204336_(BlockTags.f_13035_)
                || s.m_204336_(BlockTags.f_13106_)
                || s.m_204336_(BlockTags.f_13104_)
                || s.m_204336_(BlockTags.f_13041_)
                || s.m_204336_(BlockTags.f_278394_)
                || s.m_204336_(BlockTags.f_144279_);
    }

    /** The state turned to {@code direction} where it has a horizontal facing, else unchanged. */
    static BlockState facing(BlockState state, Direction direction) {
        return state.m_61138_(HorizontalDirectionalBlock.f_54117_)
                ? state.m_61124_(HorizontalDirectionalBlock.f_54117_, direction)
                : state;
    }
}
