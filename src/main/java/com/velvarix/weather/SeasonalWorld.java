package com.velvarix.weather;

import com.velvarix.cinema.Cinematics;
import com.velvarix.location.LocationManager;
import com.velvarix.location.SpawnZone;
import com.velvarix.server.Perf;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The world answers to the clock. In winter ice builds out from the shore as the season
 * settles in, a freshly cut hole stays open through its grace window, and over the first week
 * of spring the ice melts back. Snow caps the ground in winter and wears away afterwards.
 *
 * <p>Every {@value #PERIOD} ticks each player in a shaped dimension gets a pass of random samples
 * around them. On arrival, and after a weather change, a whole area is settled at once; recent
 * settle centres are remembered so a follow-up settle close to one is skipped.</p>
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class SeasonalWorld {

    /** Ticks between shaping passes. */
    private static final int PERIOD = 30;
    /** Sampling reach around a player, blocks. */
    private static final int REACH = 26;
    /** Cells sampled per pass per player. */
    private static final int SAMPLES = 40;
    /** Settle radius on arrival, blocks. */
    private static final int ARRIVAL_REACH = 40;
    /** Largest base ice reach out from the shore, blocks. */
    private static final float MAX_REACH = 46.0f;
    /** How long a fresh hole holds ice open. 4 minutes. */
    private static final long HOLE_GRACE_MS = 240_000L;
    /** How far out a shore scan looks before giving up. */
    private static final int SHORE_SCAN = 56;

    /** Hole position to cut time, ms. */
    private static final Map<BlockPos, Long> HOLES = new HashMap<>();
    /** Per-dimension shore distance cache, keyed by packed x/z. */
    private static final Map<ResourceKey<Level>, Map<Long, Float>> SHORE = new HashMap<>();
    /** The weather each player was last shaped under - a change defers shaping through a grace. */
    private static final Map<UUID, WeatherType> SHAPED_UNDER = new HashMap<>();
    /** Players waiting for a deferred settle. Maps to the player tick count we may settle from. */
    private static final Map<UUID, Integer> PENDING = new HashMap<>();
    /** Grace between arrival and the follow-up settle. */
    private static final int PENDING_TICKS = 70;

    private static final RandomSource RANDOM = RandomSource.m_216327_();

    private static int countdown = 0;

    private SeasonalWorld() {
    }

    public static void reset() {
        HOLES.clear();
        SHORE.clear();
        SHAPED_UNDER.clear();
        PENDING.clear();
        countdown = 0;
    }

    /** Record a freshly cut hole; expired holes are pruned once the map grows large. */
    public static void cut(BlockPos at) {
        // Times are stored as wall-clock ms to match the grace check in shape().
        HOLES.put(at.m_7949_(), System.currentTimeMillis());
        // At 1024 entries or fewer, expired holes stay in the map; shape() ignores them by their
        // age.
        if (HOLES.size() > 1024) {
            long now = System.currentTimeMillis();
            HOLES.entrySet().removeIf(e -> now - e.getValue() > HOLE_GRACE_MS);
        }
    }

    /** Whether the season freezes ice on this level right now. */
    public static boolean freezing(ServerLevel level) {
        // True through all of winter and on spring days 1-6. Weather only scales reach and never
        // brings it to zero.
        return reach(level) > 0.0f;
    }

    /** Whether this water would freeze under the current season and weather. */
    public static boolean wouldFreeze(ServerLevel level, BlockPos water) {
        float reach = reach(level);
        if (reach <= 0.0f) {
            return false;
        }
        float limit = edge(reach, water.m_123341_(), water.m_123343_());
        return shoreDistance(level, water.m_123341_(), water.m_123343_(), limit) < limit;
    }

    // === the rhythm =============================================================================================

    /**
     * How far the ice reaches across the sea in this dimension, as a DISTANCE FROM THE SHORE in
     * blocks - not a square radius around spawn, so the edge can be ragged. It grows through
     * winter and shrinks away over the first week of spring.
     */
    public static float reach(ServerLevel level) {
        long day = Season.dayOf(level);
        Season season = Season.of(day);
        float base;
        if (season == Season.WINTER) {
            // prog runs from 0 on day 1 to 1 on day 21. Day 1 gives 46 * 0.12 = 5.5 blocks, day 11
            // about 28.8, and day 21 the full 46.
            float prog = (float) (Season.dayOfSeason(day) - 1) / Math.max(1, Season.DAYS_PER_SEASON - 1);
            // Fast at the start, lingering at the end, never beyond the plateau.
            base = MAX_REACH * (0.12f + 0.88f * (float) Math.pow(prog, 0.8));
        } else if (season == Season.SPRING) {
            int d = Season.dayOfSeason(day);
            if (d > 7) {
                return 0.0f;
            }
            // Day 1 gives 46 * 6/7 * 0.9 = 35.5 blocks and day 6 about 5.9. From day 7 the ice is
            // gone.
            base = MAX_REACH * (1.0f - d / 7.0f) * 0.9f;
        } else {
            return 0.0f;
        }
        // Calm and clear weather pushes the ice further; storms hold it back.
        return Math.max(0.0f, base * weatherFactor(WeatherType.of(level)));
    }

    private static float weatherFactor(WeatherType weather) {
        // Every WeatherType needs a case, because this switch has no default.
        return switch (weather) {
            case CLEAR -> 1.10f;
            case FOG -> 1.05f;
            case CLOUDY -> 1.00f;
            case RAIN -> 0.85f;
            case STORM -> 0.70f;
            case THUNDERSTORM -> 0.60f;
            case HURRICANE -> 0.50f;
        };
    }

    /** Ragged coast: distance to the edge varies by place so the pack does not form a ring. */
    private static float edge(float reach, int x, int z) {
        // The weights sum to 1, so n stays in -1..1 and the edge lies between 0.55 and 1.45 times
        // reach; reach 40 gives 22..58. The edge depends only on x and z, so a column always gets
        // the same limit. The scan stops at 56, so water more than 56 blocks out never freezes,
        // even when the limit is larger.
        float n = Mth.m_14031_(x * 0.087f + z * 0.041f) * 0.5f
                + Mth.m_14031_(x * 0.023f - z * 0.067f) * 0.3f
                + Mth.m_14031_((x + z) * 0.151f) * 0.2f;
        return reach * (1.0f + n * 0.45f);
    }

    /** Distance (blocks) from this ocean point to the nearest land, or {@link Float#MAX_VALUE} beyond {@value #SHORE_SCAN}. */
    public static float shoreDistance(ServerLevel level, int x, int z) {
        return shoreDistance(level, x, z, SHORE_SCAN);
    }

    /**
     * The same scan, taught to stop once every ring within {@code need} has turned up no land.
     * Callers that only need to know whether the shore is nearer than the ragged edge do not pay
     * for the full scan. A cut-short scan is cached so a later call resumes past it.
     */
    public static float shoreDistance(ServerLevel level, int x, int z, float need) {
        // A cached value of 0 or more is a found distance. A negative value is the negated depth
        // of a scan that found no land; for example, -20 means rings up to 20 are clear.
        Map<Long, Float> cache = SHORE.computeIfAbsent(level.m_46472_(), k -> new HashMap<>());
        long key = BlockPos.m_121882_(x, 0, z);
        Float cached = cache.get(key);
        float scannedTo = 0.0f;
        if (cached != null) {
            if (cached >= 0.0f) {
                return cached;
            }
            scannedTo = -cached;
            // A stored scan that already reached need, or the full 56, settles the answer without
            // rescanning.
            if (scannedTo >= need || scannedTo >= SHORE_SCAN) {
                return Float.MAX_VALUE; // nothing was found, and everything up to `need` is checked
            }
        }
        float found = Float.MAX_VALUE;
        // A found distance is always one of these radii.
        int[] rings = {1, 2, 3, 4, 6, 8, 10, 13, 16, 20, 24, 28, 34, 40, 48, SHORE_SCAN};
        int last = 0;
        boolean partial = false;
        outer:
        for (int r : rings) {
            if (r <= scannedTo) {
                continue; // already scanned by an earlier, cut-short scan
            }
            // The last > 0 test forces at least one new ring per call, even when need lies below
            // that ring.
            if (r > need && last > 0) {
                break; // everything up to need is proven water; nothing nearer exists
            }
            last = r;
            // Rings up to radius 4 get 8 points, up to 16 get 12, and beyond that 16. The r * 0.37
            // offset turns each ring so the points do not line up on the same rays.
            int steps = r <= 4 ? 8 : r <= 16 ? 12 : 16;
            for (int i = 0; i < steps; i++) {
                double angle = i * Math.PI * 2.0 / steps + r * 0.37;
                int px = x + (int) Math.round(Math.cos(angle) * r);
                int pz = z + (int) Math.round(Math.sin(angle) * r);
                // A point that fails this check makes the scan partial, which keeps it out of the
                // cache.
                if (!level.m_46805_(new BlockPos(px, 0, pz))) {
                    partial = true;
                    continue;
                }
                if (isLand(level, px, pz)) {
                    found = r;
                    break outer;
                }
            }
        }
        // Bounds memory by dropping this dimension's whole cache at once; entries are rebuilt on
        // demand.
        if (cache.size() > 200_000) {
            cache.clear();
        }
        // A whiffed scan caches its depth (negated) so later calls resume instead of redoing rings.
        // A scan that met unloaded ground is not cached, so it is redone once the land loads.
        if (!partial) {
            // A scan that stopped past need at ring 20 stores -20. A later call with a larger need
            // then resumes at ring 24.
            cache.put(key, found == Float.MAX_VALUE ? (float) -last : found);
        }
        return found;
    }

    private static boolean isLand(ServerLevel level, int x, int z) {
        BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
        BlockPos ground = top.m_7495_();
        BlockState state = level.m_8055_(ground);
        if (!level.m_6425_(ground).m_76178_()) {
            return false; // water column
        }
        // f_50126_ is the block shape() freezes water into. Excluding it stops the pack from
        // counting its own sheet as shore and spreading outward pass after pass.
        if (state.m_60713_(Blocks.f_50126_) || state.m_60713_(Blocks.f_50449_)) {
            return false;
        }
        // Anything solid that is not ice counts as land.
        return !state.m_60795_() && !state.m_60812_(level, ground).m_83281_();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // countdown starts at 0, so the first tick runs a pass. After that, one pass runs every 30
        // ticks.
        if (--countdown > 0) {
            return;
        }
        countdown = PERIOD;
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        // Stagger deferred settles so they do not all land on one tick.
        int stagger = 0;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Players watching a cinematic are skipped entirely, so their pending settle waits
            // until they stop.
            if (!(player.m_9236_() instanceof ServerLevel level) || !shaped(level) || Cinematics.watching(player)) {
                continue;
            }
            Integer due = PENDING.get(player.m_20148_());
            if (due != null) {
                // Settle once the grace is over, unless a recent settle already covered this spot.
                if (player.f_19797_ >= due) {
                    PENDING.remove(player.m_20148_());
                    if (!settledNear(level, player.m_20183_())) {
                        settle(level, player.m_20183_(), ARRIVAL_REACH);
                    }
                }
                // While a settle is pending, no random passes run for this player.
                continue;
            }
            WeatherType now = WeatherType.of(level);
            // put returns the previous weather. A first sighting (null) shapes at once instead of
            // deferring.
            WeatherType last = SHAPED_UNDER.put(player.m_20148_(), now);
            if (last != null && last != now) {
                // Each further player whose weather changed in this pass is due one PERIOD later:
                // 1, 31, 61 ticks on.
                PENDING.put(player.m_20148_(), player.f_19797_ + 1 + stagger++ * PERIOD);
                continue;
            }
            float reach = reach(level);
            long day = Season.dayOf(level);
            // Outside winter, snow is 0, which makes passes wear snow away.
            float snow = Season.of(day) == Season.WINTER ? grip(day) : 0.0f;
            pass(level, player.m_20183_(), reach, snow, SAMPLES, false);
        }
    }

    private static boolean shaped(ServerLevel level) {
        return level.m_46472_().equals(LocationManager.OCEAN)
                || level.m_46472_().equals(LocationManager.ISLANDS)
                || level.m_46472_().equals(SpawnZone.SPAWN);
    }

    /** How hard winter grips the land, 0.15 at its start up to 0.95 at its end. */
    private static float grip(long day) {
        // Day 1 gives 0.15, day 11 gives 0.55, and day 21 gives 0.95.
        float prog = (float) (Season.dayOfSeason(day) - 1) / Math.max(1, Season.DAYS_PER_SEASON - 1);
        return 0.15f + prog * 0.80f;
    }

    // ============================================================================================
    // SETTLING - shape a whole area at once
    // ============================================================================================

    // Recent settle centres per dimension as [x, z, settledAtGameTime]; a deferred settle within
    // 16 blocks of one from the last 400 ticks is skipped.
    private static final Map<ResourceKey<Level>, ArrayDeque<long[]>> RECENT = new HashMap<>();

    private static boolean settledNear(ServerLevel level, BlockPos pos) {
        ArrayDeque<long[]> list = RECENT.get(level.m_46472_());
        if (list == null) {
            return false;
        }
        long now = level.m_46467_();
        // Entries older than 400 game ticks are dropped before the distance check.
        list.removeIf(e -> now - e[2] > 400);
        for (long[] e : list) {
            long dx = e[0] - pos.m_123341_();
            long dz = e[1] - pos.m_123343_();
            // 256 is 16 squared, compared against the squared distance.
            if (dx * dx + dz * dz <= 256) { // 16 blocks - comfortably inside the shaped area
                return true;
            }
        }
        return false;
    }

    /**
     * Shape every column within the block radius around a point to THIS season's state, right
     * now, and remember the centre as recently settled.
     */
    public static void settle(ServerLevel level, BlockPos centre, int reach) {
        if (!shaped(level)) {
            return;
        }
        // The centre is recorded before shaping. Each dimension keeps at most the 64 newest
        // centres.
        ArrayDeque<long[]> recent = RECENT.computeIfAbsent(level.m_46472_(), k -> new ArrayDeque<>());
        recent.addLast(new long[]{centre.m_123341_(), centre.m_123343_(), level.m_46467_()});
        while (recent.size() > 64) {
            recent.removeFirst();
        }
        long mark = Perf.start();
        float ice = reach(level);
        long day = Season.dayOf(level);
        float snow = Season.of(day) == Season.WINTER ? grip(day) : 0.0f;
        int changed = 0;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                // Trims the square loop to a disc; reach 40 covers about 5,000 columns.
                if (dx * dx + dz * dz > reach * reach) {
                    continue;
                }
                BlockPos open = surfaceAt(level, centre.m_123341_() + dx, centre.m_123343_() + dz, centre.m_123342_());
                // full=true skips the random gates on freezing and thawing, so a settle reaches
                // the season's state in one sweep.
                if (open != null && shape(level, open, ice, snow, true)) {
                    changed++;
                }
            }
        }
        Perf.end(mark, "season settle r=" + reach + " (" + changed + " changed)");
    }

    /** Arrival: shape the ground around the player right now, and again after a short grace. */
    public static void onArrived(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (Cinematics.watching(player)) {
            return;
        }
        // Recording the weather first stops the next pass from reading this arrival as a weather
        // change and deferring again.
        SHAPED_UNDER.put(player.m_20148_(), WeatherType.of(level));
        settle(level, player.m_20183_(), ARRIVAL_REACH);
        // Settle once more when the grace is over.
        PENDING.put(player.m_20148_(), player.f_19797_ + PENDING_TICKS);
    }

    public static void forget(ServerPlayer player) {
        // Drops this player's entries on logout so the maps keep no entries for absent players.
        SHAPED_UNDER.remove(player.m_20148_());
        PENDING.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            onArrived(player);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            onArrived(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            forget(player);
        }
    }

    // ============================================================================================
    // THE PASS - random samples around one centre
    // ============================================================================================

    private static void pass(ServerLevel level, BlockPos centre, float ice, float snow, int samples, boolean full) {
        for (int i = 0; i < samples; i++) {
            BlockPos open = surfaceNear(level, centre);
            if (open != null) {
                shape(level, open, ice, snow, full);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean shape(ServerLevel level, BlockPos open, float ice, float snow, boolean full) {
        // Columns inside a cinematic stage are never shaped.
        if (Cinematics.inStage(level, open)) {
            return false;
        }
        BlockPos below = open.m_7495_();
        BlockState under = level.m_8055_(below);
        long now = System.currentTimeMillis();

        // Freezing: source water at the surface - the edge guard keeps the coast there.
        if (under.m_60713_(Blocks.f_49990_) && level.m_6425_(below).m_76170_()) {
            // Spring keeps a positive reach but only thaws; new ice forms only in winter.
            if (ice <= 0.0f || Season.of(level) != Season.WINTER) {
                return false;
            }
            float limit = edge(ice, below.m_123341_(), below.m_123343_());
            float shore = shoreDistance(level, below.m_123341_(), below.m_123343_(), limit);
            if (shore >= limit) {
                return false; // out past the ragged edge
            }
            Long cutAt = HOLES.get(below);
            // The grace is wall-clock time, 240000 ms or 4 minutes, and does not depend on game
            // ticks.
            if (cutAt != null && now - cutAt < HOLE_GRACE_MS) {
                return false; // fresh cut: the ice stays out of the hole's way
            }
            // A pass freezes about 45% of eligible samples, and the thaw below melts about 50%.
            if (!full && RANDOM.m_188501_() > 0.45f) {
                return false;
            }
            level.m_46597_(below, Blocks.f_50126_.m_49966_());
            // Freezing over ends the hole's record, so a later cut starts a fresh grace.
            HOLES.remove(below);
            return true;
        }

        // Thaw: ice beyond the edge melts back to water.
        if (under.m_60713_(Blocks.f_50126_)) {
            float limit = edge(ice, below.m_123341_(), below.m_123343_());
            // Outside winter and the first six days of spring, ice is 0, so every sampled sheet
            // melts.
            boolean keep = ice > 0.0f && shoreDistance(level, below.m_123341_(), below.m_123343_(), limit) < limit;
            if (keep) {
                return false; // the cold holds the sheet
            }
            if (!full && RANDOM.m_188501_() > 0.5f) {
                return false;
            }
            level.m_46597_(below, Blocks.f_49990_.m_49966_());
            HOLES.remove(below);
            // And the snow on the ice goes with it.
            BlockState here = level.m_8055_(open);
            if (here.m_60713_(Blocks.f_50125_)) {
                level.m_46597_(open, Blocks.f_50016_.m_49966_());
            }
            return true;
        }

        BlockState here = level.m_8055_(open);
        if (snow > 0.0f) {
            if (here.m_60795_()) {
                if (!under.m_60783_(level, below, Direction.UP)) {
                    return false;
                }
                if (under.m_60713_(Blocks.f_50126_)) {
                    return false; // ice does not wear snow
                }
                // A pass snows with chance snow * 0.25, about 3.75% on day 1 and 23.75% on day 21.
                // A settle uses snow itself as the chance, 15% to 95%.
                if (!full && RANDOM.m_188501_() > snow * 0.25f) {
                    return false; // passes dust the land gradually as the season rises
                }
                if (full && RANDOM.m_188501_() > snow) {
                    return false;
                }
                level.m_46597_(open, Blocks.f_50125_.m_49966_());
                return true;
            } else if (here.m_60713_(Blocks.f_50125_) && snow > 0.55f) {
                int layers = here.m_61143_(SnowLayerBlock.f_56581_);
                if (layers < 3 && RANDOM.m_188503_(full ? 2 : 4) == 0) {
                    level.m_46597_(open, here.m_61124_(SnowLayerBlock.f_56581_, layers + 1));
                    return true;
                }
            }
            return false;
        } else if (here.m_60713_(Blocks.f_50125_)) {
            int layers = here.m_61143_(SnowLayerBlock.f_56581_);
            // Without winter snow, a pass wears off one layer at a time, while a settle clears the
            // whole stack at once.
            level.m_46597_(open, layers > 1 && !full ? here.m_61124_(SnowLayerBlock.f_56581_, layers - 1) : Blocks.f_50016_.m_49966_());
            return true;
        }
        return false;
    }

    /** A random column within {@value #REACH} blocks of this point, at its open surface - null where unloaded or far off in height. */
    private static BlockPos surfaceNear(ServerLevel level, BlockPos centre) {
        // 53 values give offsets of -26..26, matching REACH, sampled over a square rather than a
        // disc.
        int x = centre.m_123341_() + RANDOM.m_188503_(53) - 26;
        int z = centre.m_123343_() + RANDOM.m_188503_(53) - 26;
        return surfaceAt(level, x, z, centre.m_123342_());
    }

    private static BlockPos surfaceAt(ServerLevel level, int x, int z, int nearY) {
        if (!level.m_46805_(new BlockPos(x, nearY, z))) {
            return null;
        }
        BlockPos open = level.m_5452_(
                Heightmap.Types.MOTION_BLOCKING, new BlockPos(x, 0, z));
        // A surface more than 16 blocks above or below the reference height is left alone.
        if (Math.abs(open.m_123342_() - nearY) > 16) {
            return null; // a tower or crater, not the plain the player stands on
        }
        return open;
    }
}
