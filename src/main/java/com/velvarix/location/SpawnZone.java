/*
 * Defines the harbour spawn dimension and the rules for being inside it. arrival resolves the
 * arrival point once and caches it in a static field until forget clears it; landing, ceiling,
 * wallRoof and SpawnTrophies all build on that point. holdInside pushes a player back under the
 * flight ceiling and inside the configured sea radius, judged from their position at the time of
 * each call. toSpawn prepares the level, records where the player came from and teleports them
 * through arrive, while fromSpawn sends them back to that point or to their island.
 */
package com.velvarix.location;

import com.velvarix.FCConfig;
import com.velvarix.VelvaRix;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.economy.CrateZone;
import com.velvarix.feed.FeedKind;
import com.velvarix.island.IslandManager;
import com.velvarix.progression.DailyReward;
import com.velvarix.server.Perf;
import com.velvarix.server.SafeLanding;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SpawnZone {

    /**
     * Key that isSpawn compares against and that level uses to look up the dimension.
     */
    public static final ResourceKey<Level> SPAWN = ResourceKey.m_135785_(
            Registries.f_256858_, VelvaRix.id("spawn"));

    /**
     * Stays set until forget is called, even if the spawn config values change in the meantime.
     */
    private static BlockPos resolved;

    public static int centreX() {
        return FCConfig.COMMON.spawnX.get();
    }

    public static int centreZ() {
        return FCConfig.COMMON.spawnZ.get();
    }

    /**
     * Starting point of the downward scan (63 + 60 = 123) and the last-resort arrival height.
     */
    public static final int DEFAULT_Y = 63;

    private static final int SCAN_UP = 60;

    /**
     * The surface must sit above 40, and the scan stops at y 41.
     */
    private static final int SEA_FLOOR = 40;

    /**
     * For example, an arrival at y 64 gives a ceiling of 324.
     */
    private static final int FLIGHT_CEILING = 260;

    /**
     * Players beyond the radius are placed this many blocks inside it.
     */
    private static final double PUSH_BACK = 4.0;

    /**
     * Between the ceiling and 6 blocks above it, only upward speed is cancelled; higher up, the
     * player is moved.
     */
    private static final double CEILING_SLACK = 6.0;

    /**
     * Resolves and caches the harbour arrival point: the configured height if set,
     * otherwise the surface, otherwise the first floor found scanning down.
     */
    public static BlockPos arrival(ServerLevel level) {
        if (resolved != null) {
            return resolved;
        }
        int x = centreX();
        int z = centreZ();

        // Any positive configured height is used as it stands, with no terrain checks; zero or
        // less means the height is found automatically.
        int configured = FCConfig.COMMON.spawnY.get();
        if (configured > 0) {
            resolved = new BlockPos(x, configured, z);
            return resolved;
        }

        level.m_46865_(new BlockPos(x, DEFAULT_Y, z));
        int top = level.m_6924_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos surface = new BlockPos(x, top, z);
        BlockState topState = level.m_8055_(surface.m_7495_());
        // The surface is accepted when it lies above 40, its floor passes the same three checks
        // standable applies, and the feet and head cells are open.
        if (top > SEA_FLOOR
                && topState.m_60819_().m_76178_()
                && !topState.m_60812_(level, surface.m_7495_()).m_83281_()
                && level.m_8055_(surface).m_60795_()
                && level.m_8055_(surface.m_7494_()).m_60795_()) {
            resolved = surface;
            VelvaRix.LOGGER.info("[VelvaRix] harbour arrival resolved to {}", resolved);
            return resolved;
        }

        // Tries feet heights from 123 down to 41 and takes the first with a usable floor and two
        // open cells above it.
        for (int y = DEFAULT_Y + SCAN_UP; y > SEA_FLOOR; y--) {
            BlockPos feet = new BlockPos(x, y, z);
            BlockPos floor = feet.m_7495_();
            BlockState floorState = level.m_8055_(floor);
            if (floorState.m_60795_()
                    || !floorState.m_60819_().m_76178_()
                    || floorState.m_60812_(level, floor).m_83281_()) {
                continue;
            }
            if (level.m_8055_(feet).m_60795_()
                    && level.m_8055_(feet.m_7494_()).m_60795_()) {
                resolved = feet;
                VelvaRix.LOGGER.info(
                        "[VelvaRix] harbour arrival resolved to {}", resolved);
                return resolved;
            }
        }

        // Also cached, even though this position may lie inside terrain.
        resolved = new BlockPos(x, DEFAULT_Y, z);
        VelvaRix.LOGGER.info("[VelvaRix] no harbour floor at {},{}; using y={}",
                x, z, DEFAULT_Y);
        return resolved;
    }

    public static void forget() {
        resolved = null;
    }

    /**
     * A positive configured landing height overrides arrival; otherwise the landing point is the
     * arrival point.
     */
    public static BlockPos landing(ServerLevel level) {
        int y = FCConfig.COMMON.landingY.get();
        if (y > 0) {
            return new BlockPos(
                    FCConfig.COMMON.landingX.get(),
                    y,
                    FCConfig.COMMON.landingZ.get());
        }
        return arrival(level);
    }

    public static void setLanding(BlockPos pos) {
        FCConfig.COMMON.landingX.set(pos.m_123341_());

        // Clamped to at least 1 because landing treats a height of zero or less as unset; a point
        // at y -5 is stored at y 1.
        FCConfig.COMMON.landingY.set(Math.max(1, pos.m_123342_()));
        FCConfig.COMMON.landingZ.set(pos.m_123343_());

        FCConfig.COMMON.landingX.save();
        FCConfig.COMMON.landingY.save();
        FCConfig.COMMON.landingZ.save();
    }

    public static boolean rescueBuried(ServerPlayer player) {
        if (!isSpawn(player.m_9236_())
                || !(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }

        // Any one of three conditions moves the player: this drowning test, the m_5830_ check, or
        // the player's box failing the fit test that clearAt also uses.
        boolean drowning = player.m_20202_() == null
                && level.m_6425_(BlockPos.m_274446_(player.m_146892_()))
                        .m_205070_(FluidTags.f_13131_);
        if (!drowning
                && !player.m_5830_()
                && level.m_45756_(player, player.m_20191_())) {
            return false;
        }
        arrive(player, level, landing(level));
        VelvaRix.LOGGER.info("[VelvaRix] {} was inside the harbour terrain or under its water; moved to the landing point",
                player.m_36316_().getName());
        return true;
    }

    public static int seaRadius() {
        return FCConfig.COMMON.spawnRadius.get();
    }

    /**
     * Like wallRoof, this resolves and caches arrival if it has not been resolved yet.
     */
    public static int ceiling(ServerLevel level) {
        return arrival(level).m_123342_() + FLIGHT_CEILING;
    }

    public static int wallRoof(ServerLevel level) {
        return arrival(level).m_123342_() + 40;
    }

    private SpawnZone() {
    }

    public static boolean isSpawn(Level level) {
        return level.m_46472_().equals(SPAWN);
    }

    public static boolean isReturnable(Level level) {
        ResourceKey<Level> key = level.m_46472_();
        // Only the ocean and islands dimensions count as places a player can be sent back to.
        return key.equals(LocationManager.OCEAN) || key.equals(LocationManager.ISLANDS);
    }

    public static ServerLevel level(MinecraftServer server) {
        return server.m_129880_(SPAWN);
    }

    private static void holdUnderCeiling(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // At or below the ceiling this method has no effect.
        int ceiling = ceiling(level);
        if (player.m_20186_() <= ceiling) {
            return;
        }

        Vec3 v = player.m_20184_();
        if (v.f_82480_ > 0.0) {
            player.m_20334_(v.f_82479_, 0.0, v.f_82481_);
            player.f_19864_ = true;
        }

        // The warning is sent only when f_19797_ is a multiple of 20, not on every call.
        if (player.f_19797_ % 20 == 0) {
            player.m_5661_(Component.m_237115_("spawn.velvarix.ceiling")
                    .m_130940_(ChatFormatting.AQUA), true);
        }
        // With a ceiling of 324, a player at 328 only loses upward speed, while one at 331 is
        // moved to the first fitting height at or below 324.
        if (player.m_20186_() <= ceiling + CEILING_SLACK) {
            return;
        }

        // Well above the ceiling: drop the player to the first free spot below it.
        double y = roomAt(level, player, ceiling);
        player.m_20334_(v.f_82479_ * 0.4, 0.0, v.f_82481_ * 0.4);
        player.f_19864_ = true;
        player.m_6021_(player.m_20185_(), y, player.m_20189_());
    }

    private static double roomAt(ServerLevel level, ServerPlayer player, int from) {
        return clearAt(level, player, player.m_20185_(), from, player.m_20189_());
    }

    /** First height at or below {@code from} where the player's box fits; {@code from} if none. */
    private static double clearAt(ServerLevel level, ServerPlayer player,
            double x, double from, double z) {
        BlockPos column = BlockPos.m_274561_(x, from, z);
        level.m_46865_(column);
        // Steps down a whole block at a time and keeps any fraction, so 70.4 tests 70.4, then
        // 69.4, and so on; the loop stops above the value of m_141937_ plus 1.
        for (double y = from; y > level.m_141937_() + 1; y -= 1.0) {
            AABB box = player.m_6972_(player.m_20089_()).m_20384_(x, y, z);
            if (level.m_45756_(player, box)) {
                return y;
            }
        }

        // When nothing fits, the starting height is returned, so the player may still be stuck.
        return from;
    }

    public static void holdInside(ServerPlayer player) {
        holdUnderCeiling(player);
        double dx = player.m_20185_() - centreX();
        double dz = player.m_20189_() - centreZ();
        // Squared distances are compared so the common case needs no square root.
        double distance2 = dx * dx + dz * dz;
        double limit = (double) seaRadius() * seaRadius();
        if (distance2 <= limit) {
            return;
        }

        double distance = Math.sqrt(distance2);
        // With a radius of 100, a player at dx 120 gets a scale of 96 / 120 = 0.8 and lands at dx
        // 96, on the same bearing from the centre.
        double scale = (seaRadius() - PUSH_BACK) / distance;
        double x = centreX() + dx * scale;
        double z = centreZ() + dz * scale;
        player.m_20256_(Vec3.f_82478_);
        player.f_19864_ = true;

        // The new height is searched from the player's current y at the new column; outside a
        // ServerLevel, the y is left unchanged.
        double y = player.m_9236_() instanceof ServerLevel level
                ? clearAt(level, player, x, player.m_20186_(), z)
                : player.m_20186_();
        player.m_6021_(x, y, z);
        player.m_5661_(Component.m_237115_("spawn.velvarix.edge")
                .m_130940_(ChatFormatting.AQUA), true);
    }

    public static boolean toSpawn(ServerPlayer player) {
        ServerLevel level = level(player.f_8924_);
        if (level == null) {
            return false;
        }

        // These setup steps run in this fixed order on every call, before the teleport, each one
        // timed under its own label.
        Perf.time("harbour generator", () -> HarbourGenerator.ensure(level));
        Perf.time("harbour boundary", () -> SpawnBounds.ensure(level));
        Perf.time("harbour furnish", () -> SpawnFurnish.ensure(level));
        Perf.time("harbour sweep", () -> SpawnFurnish.sweep(level));
        Perf.time("harbour folk", () -> SpawnFolk.ensure(level));
        Perf.time("kind sheep", () -> KindSheep.ensure(level));
        Perf.time("crate zone", () -> CrateZone.ensure(level));
        Perf.time("enchant nook", () -> EnchantNook.ensure(level));

        Perf.time("harbour activities", () -> SpawnActivities.ensure(level));
        PlayerProgress progress = FCCapabilities.get(player);

        // The return point is recorded only when the player comes from the ocean or islands, so an
        // earlier point survives a trip that starts anywhere else.
        if (isReturnable(player.m_9236_())) {
            progress.setReturnPoint(player.m_9236_().m_46472_(), player.m_20183_());
        }
        progress.setCurrentLocation(null);
        arrive(player, level, landing(level));
        FCCapabilities.sync(player, progress);
        SpawnHunt.sendTo(player);
        hints(player);
        return true;
    }

    public static boolean fromSpawn(ServerPlayer player) {
        PlayerProgress progress = FCCapabilities.get(player);
        ResourceKey<Level> returnLevel = progress.returnDimension();
        BlockPos returnPos = progress.returnPos();
        ServerLevel dest = returnLevel == null
                ? null
                : player.f_8924_.m_129880_(returnLevel);

        // The stored point is used only if its dimension can still be found and is still
        // returnable; otherwise the player goes to their island home, or stays put and false is
        // returned when they have none.
        if (dest != null && returnPos != null && isReturnable(dest)) {
            arrive(player, dest, returnPos);
            return true;
        }

        if (!progress.hasIsland()) {
            return false;
        }

        IslandManager.teleportHome(player);
        return true;
    }

    /** Day on which each player was last told about the daily reward. */
    private static final Map<UUID, Long> DAILY_TOLD = new HashMap<>();

    private static void hints(ServerPlayer player) {
        PlayerProgress progress = FCCapabilities.get(player);
        if (!progress.hasIsland()) {
            FeedKind.HARBOUR.send(player,
                    Component.m_237115_("spawn.velvarix.hint_make"));
        }
        HarbourEvent.onArrive(player);
        if (DailyReward.ready(player)) {
            long today = PlayerProgress.dayOf(System.currentTimeMillis());
            // put returns the previous day, so the hint is sent once per day: a stored day equal
            // to today stays quiet, and a newer day sends it again.
            Long last = DAILY_TOLD.put(player.m_20148_(), today);
            if (last == null || last != today) {
                FeedKind.REWARD.send(player,
                        Component.m_237115_("spawn.velvarix.hint_daily"));
            }
        }
    }

    private static void arrive(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // Adding 0.5 centres the player on the block in x and z, while y stays at the block's own
        // height; yaw and pitch are both set to 0.
        SafeLanding.teleport(player, level,
                pos.m_123341_() + 0.5, pos.m_123342_(),
                pos.m_123343_() + 0.5, 0f, 0f);
        level.m_5594_(null, pos, SoundEvents.f_144243_,
                SoundSource.PLAYERS, 0.7f, 1.2f);
    }
}
