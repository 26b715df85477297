package com.velvarix.server;

import com.velvarix.VelvaRix;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.cinema.Cinematics;
import com.velvarix.duel.Duels;
import com.velvarix.entity.ShipEntity;
import com.velvarix.island.IslandManager;
import com.velvarix.item.DiveSuit;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.LocationManager;
import com.velvarix.location.Passage;
import com.velvarix.location.SpawnZone;
import com.velvarix.sea.OpenSea;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Teleports players onto a safe spot and checks each landing a few ticks later; players who log
 * in afloat are set ashore.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class SafeLanding {

    private SafeLanding() {}

    private record Check(ServerLevel level, Vec3 at, float yaw, float pitch, long due) {}

    /** Players being watched after a landing. */
    private static final Map<UUID, Check> CHECKS = new ConcurrentHashMap<>();

    /** Ticks until a landing is checked again. */
    private static final int RECHECK_TICKS = 10;

    /**
     * Teleport the player to (near) an open spot.
     *
     * <p>Dismounts the player first, moves the target onto a free spot via {@link #safe}, clears
     * motion and fall distance, and schedules a check of the landing.
     */
    public static void teleport(ServerPlayer player, ServerLevel level,
                                double x, double y, double z, float yaw, float pitch) {
        // A rider would be carried back by the vehicle or teleported along with it, so the player
        // leaves it before the spot is searched.
        if (player.m_20159_()) {
            player.m_8127_();
        }
        // The spot is chosen before the move, so the chunk search runs in the target level while
        // the player is still elsewhere.
        Vec3 at = safe(level, x, y, z);

        // Motion and fall distance are cleared on both sides of the move: before, so no fall is
        // carried into the new level; after, because the move itself may set them again.
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0;
        player.m_8999_(level, at.f_82479_, at.f_82480_, at.f_82481_, yaw, pitch);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0;          // no "you died of a fall" from the old height
        // A later teleport replaces this entry, so each player has at most one pending check. The
        // due tick is the server tick count plus ten, for example tick 1000 gives a check at 1010.
        CHECKS.put(player.m_20148_(), new Check(level, at, yaw, pitch,
                level.m_7654_().m_129921_() + RECHECK_TICKS));
    }

    /**
     * Find a free spot for the target: dry ground in the target's column first, then dry ground
     * on rings around it, then any standing spot (water included) in the column — or the target
     * itself if nothing fits.
     */
    public static Vec3 safe(ServerLevel level, double x, double y, double z) {
        // Loads the target's chunk fully (the last argument forces it), so the heightmap and block
        // reads below see real terrain rather than an empty chunk.
        BlockPos start = BlockPos.m_274561_(x, y, z);
        level.m_6522_(start.m_123341_() >> 4, start.m_123343_() >> 4, ChunkStatus.f_62326_, true);

        Vec3 hit = column(level, x, y, z, start, /*dryOnly*/ true);
        if (hit != null) return hit;

        // Not on dry land: find the shore nearby.
        for (int r = 2; r <= SCAN_AROUND; r += 2) {
            for (int dx = -r; dx <= r; dx += 2) {
                for (int dz = -r; dz <= r; dz += 2) {
                    // Keeps only the points on the square's edge (Chebyshev distance equal to r);
                    // inner points were covered by smaller rings.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int px = start.m_123341_() + dx;
                    int pz = start.m_123343_() + dz;
                    int h = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, px, pz);
                    // Accepts ground from six above to twelve below the target height, so a cliff
                    // top or a deep pit far off the target's level is not chosen.
                    if (h <= start.m_123342_() + 6 && h >= start.m_123342_() - 12) {
                        BlockPos foot = new BlockPos(px, h, pz);
                        if (solid(level, foot)) {
                            VelvaRix.LOGGER.info(
                                    "[VelvaRix] {} is open water; landed on dry ground at {} "
                                            + "(a fixed landing: /fc admin setspawn)",
                                    start, foot);
                            // Centres the player on the block; the column result keeps the
                            // original x and z instead.
                            return new Vec3(px + 0.5, h, pz + 0.5);
                        }
                    }
                }
            }
        }
        // Only when no dry ground exists within range is a watery spot accepted; if even that
        // fails, the raw target is returned unchanged.
        Vec3 wet = column(level, x, y, z, start, /*dryOnly*/ false);
        return wet != null ? wet : new Vec3(x, y, z);
    }

    /** How far to look for a free spot upwards. */
    private static final int SCAN_UP = 16;

    /** How far to look for a free spot downwards. */
    private static final int SCAN_DOWN = 32;

    /** Radius of the ring search for dry ground. */
    private static final int SCAN_AROUND = 64;

    /**
     * A standing spot in a single column: the target → above it → top surface → below it, or
     * {@code null}. With {@code dryOnly} only dry ground counts.
     */
    private static Vec3 column(ServerLevel level, double x, double y, double z,
                               BlockPos start, boolean dryOnly) {
        // Order matters: the target itself, then upwards, then the heightmap top, then downwards.
        // An upward spot is preferred over a lower one so a player is not buried in a cave below.
        if (stand(level, start, dryOnly)) return new Vec3(x, start.m_123342_(), z);
        for (int dy = 1; dy <= SCAN_UP; dy++) {
            BlockPos up = start.m_6630_(dy);
            if (stand(level, up, dryOnly)) return new Vec3(x, up.m_123342_(), z);
        }
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                start.m_123341_(), start.m_123343_());
        BlockPos surface = new BlockPos(start.m_123341_(), top, start.m_123343_());
        // A heightmap top at the level's minimum height means an empty column, which is skipped.
        if (top > level.m_141937_() && stand(level, surface, dryOnly)) {
            return new Vec3(x, surface.m_123342_(), z);
        }
        for (int dy = 1; dy <= SCAN_DOWN; dy++) {
            BlockPos down = start.m_6625_(dy);
            if (stand(level, down, dryOnly)) return new Vec3(x, down.m_123342_(), z);
        }
        return null;
    }

    /** {@link #standable} or {@link #solid(ServerLevel, BlockPos) solid}, as asked for. */
    private static boolean stand(ServerLevel level, BlockPos feet, boolean dryOnly) {
        return dryOnly ? solid(level, feet) : standable(level, feet);
    }

    /** A spot that is not water itself, but walkable ground with room for the body. */
    private static boolean solid(ServerLevel level, BlockPos feet) {
        // Feet and head blocks must both be free; then the block below must hold no fluid and have
        // a collision shape.
        if (!free(level, feet) || !free(level, feet.m_7494_())) return false;
        BlockPos under = feet.m_7495_();
        BlockState floor = level.m_8055_(under);
        return floor.m_60819_().m_76178_()
                && !floor.m_60812_(level, under).m_83281_();
    }

    /**
     * Un-stick a player who is inside a block or a ship: moves him to the nearest free spot
     * within five blocks. Does nothing while riding or when the player is already clear.
     *
     * @return whether a new spot was found.
     */
    public static boolean unstick(ServerPlayer player) {
        // Riders are left alone, and a player already clear returns false without searching.
        if (!(player.m_9236_() instanceof ServerLevel level) || player.m_20159_()) return false;
        if (clear(level, player, player.m_20182_())) return false;

        BlockPos feet = player.m_20183_();
        for (int r = 1; r <= 5; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Rings run from one to five; each ring point is tried at foot level and up to
                    // two blocks higher, never lower.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;   // ring, not inside
                    for (int dy = 0; dy <= 2; dy++) {
                        BlockPos at = feet.m_7918_(dx, dy, dz);
                        if (!standable(level, at)) continue;
                        Vec3 spot = new Vec3(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
                        // Block checks alone miss entities, so the real player box is tested too,
                        // which also excludes ships.
                        if (!clear(level, player, spot)) continue;
                        // Moves through the connection, so the client is told of the new position
                        // at once; yaw and pitch are kept.
                        player.f_8906_.m_9774_(spot.f_82479_, spot.f_82480_, spot.f_82481_,
                                player.m_146908_(), player.m_146909_());
                        player.m_20256_(Vec3.f_82478_);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Room for the player's body at {@code at}: no block collision and no ship in the way. */
    private static boolean clear(ServerLevel level, ServerPlayer player, Vec3 at) {
        AABB box = player.m_6972_(player.m_20089_())
                .m_20393_(at)
                .m_82406_(0.05);     // the player box at that spot, slightly enlarged
        if (!level.m_45756_(player, box)) return false;
        // A ship in the way counts as blocked too.
        return level.m_6249_(player, box, e -> e instanceof ShipEntity).isEmpty();
    }

    /** Room for the body, standing on water or on solid ground. */
    private static boolean standable(ServerLevel level, BlockPos feet) {
        if (!free(level, feet) || !free(level, feet.m_7494_())) return false;
        BlockPos under = feet.m_7495_();
        BlockState floor = level.m_8055_(under);
        // Floating on water and standing on ground are both fine; thin air is not.
        if (!floor.m_60819_().m_76178_()) return true;
        return !floor.m_60812_(level, under).m_83281_();
    }

    private static boolean free(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // A block is free only with no collision and no fluid, so water at feet or head rules a
        // spot out.
        return state.m_60812_(level, pos).m_83281_()
                && state.m_60819_().m_76178_();
    }

    /** Ticks after login before a player is checked for being afloat. */
    private static final int ASHORE_AFTER = 5;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the end of the tick is used, so the landing has had the whole tick to settle.
        if (event.phase != TickEvent.Phase.END || CHECKS.isEmpty()) return;
        long now = event.getServer().m_129921_();

        // Iterates a snapshot, so entries added or removed while fixing players do not disturb the
        // loop.
        for (var entry : Map.copyOf(CHECKS).entrySet()) {
            Check check = entry.getValue();
            if (now < check.due()) continue;
            // Removed before any fix, so each landing is checked at most once; the re-teleport
            // below does not schedule another check.
            CHECKS.remove(entry.getKey());

            ServerPlayer player = event.getServer().m_6846_().m_11259_(entry.getKey());
            // Gone or in another level by now — the check no longer applies.
            if (player == null || player.m_284548_() != check.level()) continue;

            boolean stuck    = player.m_5830_();
            // Six blocks below the landing counts as falling away; flung means more than sixteen
            // blocks away in a straight line (256 is sixteen squared).
            boolean fell     = player.m_20186_() < check.at().f_82480_ - 6;        // left the landing spot
            boolean flung    = player.m_20182_().m_82557_(check.at()) > 256;
            boolean underwater = player.m_5842_();

            if (!(stuck || fell || flung || underwater)) continue;

            VelvaRix.LOGGER.info("[VelvaRix] landing fix for {}: wall={} fell={} flung={} "
                    + "underwater={}", player.m_36316_().getName(), stuck, fell, flung,
                    underwater);
            // Searches again from the original landing, not from where the player ended up.
            Vec3 at = safe(check.level(), check.at().f_82479_, check.at().f_82480_, check.at().f_82481_);
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0;
            player.m_8999_(check.level(), at.f_82479_, at.f_82480_, at.f_82481_, check.yaw(), check.pitch());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Pending entries are dropped on logout so a player who rejoins starts fresh.
        CHECKS.remove(event.getEntity().m_20148_());
        ASHORE.remove(event.getEntity().m_20148_());
    }

    /** Players still to be checked after login, with the ticks left before the check. */
    private static final Map<UUID, Integer> ASHORE = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A relog overwrites the counter and restarts it at five.
            ASHORE.put(player.m_20148_(), ASHORE_AFTER);
        }
    }

    /** Counts down the ticks after login, then sets the player ashore if needed. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Cheap exit for the common case where nobody is waiting, before the per-player lookup.
        if (ASHORE.isEmpty()) return;
        Integer left = ASHORE.get(player.m_20148_());
        if (left == null) return;
        // Counts five, four, ... zero, then acts on the next tick, so the check runs about six
        // player ticks after login.
        if (left > 0) { ASHORE.put(player.m_20148_(), left - 1); return; }
        ASHORE.remove(player.m_20148_());
        ashore(player);
    }

    /**
     * Sets the player ashore if he is in or on water.
     *
     * <p>No riding, creative or spectator player, no dive suit, nothing on open sea, in a duel,
     * during a cinematic or while pinned by a passage.
     *
     * @return whether the player was moved.
     */
    public static boolean ashore(ServerPlayer player) {
        // Each of these players is left where he is; the checks stop at the first match.
        if (player.m_20159_() || player.m_7500_() || player.m_5833_()) return false;
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;
        if (OpenSea.at(player) || Duels.inDuel(player)
                || Cinematics.watching(player) || Passage.pinned(player)) return false;
        if (DiveSuit.worn(player).tier() > 0) return false;     // the dive suit is made for water

        // Water at the feet or at the eyes, or standing in air right on a water surface.
        BlockPos feet = player.m_20183_();
        // Afloat means fluid at the feet, fluid at the eye block, or an air block at the feet
        // right above fluid.
        boolean afloat = !level.m_6425_(feet).m_76178_()
                || !level.m_6425_(BlockPos.m_274446_(player.m_146892_())).m_76178_()
                || level.m_8055_(feet).m_60795_()
                        && !level.m_6425_(feet.m_7495_()).m_76178_();
        if (!afloat) return false;

        Vec3 dry = dryNear(level, feet);
        String name = player.m_36316_().getName();
        if (dry != null) {
            VelvaRix.LOGGER.info("[VelvaRix] {} logged in afloat at {}; set ashore at {}",
                    name, feet, BlockPos.m_274446_(dry));
            // Pitch is reset to level; teleport also schedules the usual landing check.
            teleport(player, level, dry.f_82479_, dry.f_82480_, dry.f_82481_, player.m_146908_(), 0);
            return true;
        }
        // No shore nearby: out of the water regardless, to an arrival point.
        VelvaRix.LOGGER.info("[VelvaRix] {} logged in afloat at {} with no shore near; "
                + "sent to the arrival point", name, feet);
        // In the spawn level the player always goes to spawn, and the result reports whether that
        // succeeded.
        if (SpawnZone.isSpawn(level)) return SpawnZone.toSpawn(player);

        // Ocean: to the arrival point of the fishing location he is floating in.
        if (level.m_46472_().equals(LocationManager.OCEAN)) {
            FishingLocation location =
                    LocationManager.locationAt(level, feet);
            // Outside any fishing location the ocean branch falls through to spawn.
            if (location != null) {
                Vec3 at = LocationManager.arrivalOf(level, location);
                teleport(player, level, at.f_82479_, at.f_82480_, at.f_82481_, player.m_146908_(), 0);
                return true;
            }
        }
        // Islands: to his own island, if he has one.
        if (level.m_46472_().equals(LocationManager.ISLANDS)
                && FCCapabilities.get(player).hasIsland()) {
            IslandManager.teleportHome(player);
            return true;
        }
        // The last resort for every level without a more specific arrival point.
        return SpawnZone.toSpawn(player);
    }

    /**
     * Dry ground near {@code start}: in its column first, then on rings around it; {@code null}
     * if there is none.
     */
    private static Vec3 dryNear(ServerLevel level, BlockPos start) {
        // Like safe, but with no fallback to water: null tells the caller to pick an arrival point
        // instead.
        level.m_6522_(start.m_123341_() >> 4, start.m_123343_() >> 4, ChunkStatus.f_62326_, true);
        Vec3 column = column(level, start.m_123341_() + 0.5, start.m_123342_(), start.m_123343_() + 0.5,
                start, /*dryOnly*/ true);
        if (column != null) return column;
        for (int r = 2; r <= SCAN_AROUND; r += 2) {
            for (int dx = -r; dx <= r; dx += 2) {
                for (int dz = -r; dz <= r; dz += 2) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int px = start.m_123341_() + dx;
                    int pz = start.m_123343_() + dz;
                    int h = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, px, pz);
                    // Allows eight blocks up here, against six in safe, so a shore slightly higher
                    // above a floating player still counts.
                    if (h <= start.m_123342_() + 8 && h >= start.m_123342_() - 12) {
                        BlockPos foot = new BlockPos(px, h, pz);
                        if (solid(level, foot)) return new Vec3(px + 0.5, h, pz + 0.5);
                    }
                }
            }
        }
        return null;
    }
}
