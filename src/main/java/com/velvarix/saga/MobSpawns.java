package com.velvarix.saga;

import com.velvarix.entity.tide.TideKind;
import com.velvarix.entity.tide.TidespawnEntity;
import com.velvarix.registry.FCEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Saved spawn points, each keeping a number of tidespawn mobs alive around it.
 *
 * <p>Every {@link #CHECK_EVERY} ticks each point in a loaded chunk is tended:
 * <ul>
 *   <li>its idle mobs that strayed past the leash are walked back to the point;</li>
 *   <li>its idle mobs in water are moved onto safe ground near the point;</li>
 *   <li>while a player who is neither a spectator nor in creative is within range and the point is under
 *       its count, it spawns one mob, at most once per {@link #RESPAWN_TICKS}.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class MobSpawns extends SavedData {
    private static final String NAME = "velvarix_mob_spawns";
    /** Prefix of the entity tag stamped onto every tended mob; the point's id follows it. */
    public static final String TAG = "velvarix_spawn_point";
    private static final double PLAYER_RANGE = 48.0;
    private static final int RESPAWN_TICKS = 400;
    private static final int CHECK_EVERY = 40;

    /** One placed spawn point. The count is how many live mobs it keeps around it. */
    public record Point(int id, BlockPos pos, int count, int radius, int tier) {
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("Id", this.id);
            tag.m_128365_("Pos", NbtUtils.m_129224_(this.pos));
            tag.m_128405_("Count", this.count);
            tag.m_128405_("Radius", this.radius);
            tag.m_128405_("Tier", this.tier);
            return tag;
        }

        static Point load(CompoundTag tag) {
            return new Point(tag.m_128451_("Id"), NbtUtils.m_129239_(tag.m_128469_("Pos")),
                    tag.m_128451_("Count"), tag.m_128451_("Radius"), tag.m_128451_("Tier"));
        }

        String tag() {
            return TAG + ":" + this.id;
        }
    }

    private final List<Point> points = new ArrayList<>();
    private int nextId = 1;
    /** Server tick at which each point last spawned a mob. */
    private final Map<Integer, Long> lastSpawn = new HashMap<>();

    private MobSpawns() {
    }

    public static MobSpawns get(ServerLevel level) {
        return level.m_8895_().m_164861_(MobSpawns::load, MobSpawns::new, NAME);
    }

    private static MobSpawns load(CompoundTag tag) {
        MobSpawns data = new MobSpawns();
        // A save without the key reads as 0, which is lifted to 1 so that ids start at 1.
        data.nextId = Math.max(1, tag.m_128451_("NextId"));
        for (Tag entry : tag.m_128437_("Points", 10)) {
            data.points.add(Point.load((CompoundTag) entry));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("NextId", this.nextId);
        ListTag list = new ListTag();
        for (Point point : this.points) {
            list.add(point.save());
        }
        tag.m_128365_("Points", list);
        return tag;
    }

    public List<Point> points() {
        // Returns a copy so callers cannot change the saved list.
        return List.copyOf(this.points);
    }

    public Point add(BlockPos pos, int count, int radius, int tier) {
        // Clamps input: count 1..12, radius 1..24, tier 0..5. The position is stored as an
        // immutable copy.
        Point point = new Point(this.nextId++, pos.m_7949_(), Math.max(1, Math.min(12, count)),
                Math.max(1, Math.min(24, radius)), Math.max(0, Math.min(5, tier)));
        this.points.add(point);
        this.m_77762_();
        return point;
    }

    /** Removes the nearest spawn point within {@code within}, with the mobs it is tending. */
    public Point removeNear(ServerLevel level, BlockPos near, double within) {
        Point best = null;
        // Compared as squared distances, so within is squared once here. A tie keeps the later
        // point.
        double bestDist = within * within;
        for (Point point : this.points) {
            double d = point.pos().m_123331_(near);
            if (d <= bestDist) {
                bestDist = d;
                best = point;
            }
        }
        if (best == null) {
            return null;
        }
        this.points.remove(best);
        despawn(level, best);
        this.m_77762_();
        return best;
    }

    /** Removes every point, with the mobs they were tending. */
    public int clear(ServerLevel level) {
        int n = this.points.size();
        for (Point point : this.points) {
            despawn(level, point);
        }
        this.points.clear();
        this.m_77762_();
        return n;
    }

    /**
     * Only mobs in loaded chunks are found, so mobs elsewhere keep their tag and are no longer
     * tended.
     */
    private static void despawn(ServerLevel level, Point point) {
        for (TidespawnEntity mob : level.m_143280_(FCEntities.TIDESPAWN.get(),
                m -> m.m_19880_().contains(point.tag()))) {
            mob.m_146870_();
        }
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        // Uses the level's game time, so the check runs every 40 ticks on each level.
        if (level.m_46467_() % CHECK_EVERY != 0) {
            return;
        }
        // Reads without creating, so levels that never had a point never get an empty save file.
        MobSpawns data = level.m_8895_().m_164858_(MobSpawns::load, NAME);
        if (data == null || data.points.isEmpty()) {
            return;
        }
        long now = level.m_7654_().m_129921_();
        // one pass over the tidespawn mobs serves every point
        Map<String, List<TidespawnEntity>> byTag = new HashMap<>();
        // Checked before the entity scan, which is the costly part.
        if (level.m_6907_().isEmpty()) {
            return; // nobody on this level, nothing to tend
        }
        for (TidespawnEntity mob : level.m_143280_(FCEntities.TIDESPAWN.get(), m -> m.m_6084_())) {
            for (String tag : mob.m_19880_()) {
                // Holding several point tags puts a mob into each of those points' lists.
                if (tag.startsWith(TAG)) {
                    byTag.computeIfAbsent(tag, k -> new ArrayList<>()).add(mob);
                }
            }
        }
        for (Point point : data.points) {
            data.tend(level, point, now, byTag.getOrDefault(point.tag(), List.of()));
        }
    }

    private void tend(ServerLevel level, Point point, long now, List<TidespawnEntity> mine) {
        // only points in loaded chunks are tended
        if (!level.m_46749_(point.pos())) {
            return;
        }
        AABB near = new AABB(point.pos()).m_82400_(PLAYER_RANGE);
        boolean watched = false;
        for (ServerPlayer p : level.m_6907_()) {
            if (!p.m_5833_() && !p.m_7500_() && near.m_82381_(p.m_20191_())) {
                watched = true;
                break;
            }
        }
        // idle mobs past the leash are walked back; idle mobs in water are moved onto ground near the point
        double leash = Math.max(8.0, point.radius() * 2.0);
        for (TidespawnEntity mob : mine) {
            // Compared squared against the block centre; a mob that has a target is left alone.
            if (mob.m_5448_() == null && mob.m_20182_().m_82557_(point.pos().m_252807_()) > leash * leash) {
                mob.m_21573_().m_26519_(point.pos().m_123341_() + 0.5, point.pos().m_123342_(),
                        point.pos().m_123343_() + 0.5, 1.0);
            }
            // Only while the mob's age mod 200 is under 40, so each mob hits this window once
            // every 200 ticks at most.
            if (mob.m_5448_() == null && mob.m_20069_() && mob.f_19797_ % 200 < CHECK_EVERY) {
                BlockPos ground = ground(level, point, level.f_46441_);
                if (ground != null) {
                    mob.m_6021_(ground.m_123341_() + 0.5, ground.m_123342_(), ground.m_123343_() + 0.5);
                }
            }
        }
        // Mobs are still leashed and moved out of water while no one is near; only spawning needs
        // a watcher.
        if (!watched || mine.size() >= point.count()) {
            return;
        }
        Long last = this.lastSpawn.get(point.id());
        // now comes from the server's tick count, which is shared by all levels.
        if (last != null && now - last < RESPAWN_TICKS) {
            return;
        }
        BlockPos ground = ground(level, point, level.f_46441_);
        if (ground == null) {
            return; // no safe ground found this time
        }
        TidespawnEntity mob = FCEntities.TIDESPAWN.get().m_20615_(level);
        if (mob == null) {
            return;
        }
        // Tier 0 means random: tier 1 or 2 for each spawn.
        int tier = point.tier() > 0 ? point.tier() : 1 + level.f_46441_.m_188503_(2);
        // poolFor takes a zero-based index, so tier 1 maps to 0.
        TideKind[] pool = TideKind.poolFor(tier - 1);
        mob.m_7678_(ground.m_123341_() + 0.5, ground.m_123342_(), ground.m_123343_() + 0.5,
                level.f_46441_.m_188501_() * 360.0f, 0.0f);
        // Scale grows 0.1 per tier: tier 5 gives 1.4.
        mob.setKind(pool[level.f_46441_.m_188503_(pool.length)], 1.0f + (tier - 1) * 0.1f);
        mob.m_6518_(level, level.m_6436_(ground), MobSpawnType.EVENT, null, null);
        // Tagged before it enters the world, so the next scan already counts it.
        mob.m_20049_(point.tag());
        level.m_7967_(mob);
        // Set after the mob is added to the level.
        mob.setThreat(tier);
        level.m_8767_(ParticleTypes.f_235900_, ground.m_123341_() + 0.5, ground.m_123342_() + 0.4,
                ground.m_123343_() + 0.5, 10, 0.3, 0.2, 0.3, 0.02);
        this.lastSpawn.put(point.id(), now);
    }

    /**
     * True when, looking down up to eight blocks under {@code top}, a block without collision comes before
     * any fluid or solid block. Fluid found first means false.
     */
    public static boolean overHollow(ServerLevel level, BlockPos top) {
        // Stops at fluid before the collision test, so water under the ground rejects it instead
        // of counting as hollow.
        for (int k = 1; k <= 8; k++) {
            BlockPos q = top.m_6625_(k);
            if (!level.m_6425_(q).m_76178_()) {
                return false;
            }
            if (level.m_8055_(q).m_60812_(level, q).m_83281_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds a place near the point where a mob can stand: solid, dry, non-icy ground under two free blocks
     * without fluid, at or above the surface and not over a hollow. The centre column is tried first, then
     * random columns within the radius; null when none fits.
     */
    private static BlockPos ground(ServerLevel level, Point point, RandomSource random) {
        for (int attempt = 0; attempt < 16; attempt++) {
            // Attempt 0 is the centre column; each later one picks offsets from -radius to +radius
            // on each axis.
            int dx = attempt == 0 ? 0 : random.m_188503_(point.radius() * 2 + 1) - point.radius();
            int dz = attempt == 0 ? 0 : random.m_188503_(point.radius() * 2 + 1) - point.radius();
            // scan from four above the point down to six below it
            for (int dy = 4; dy >= -6; dy--) {
                BlockPos at = point.pos().m_7918_(dx, dy, dz);
                // Rejects spots under the top non-leaf motion-blocking surface, such as caves or
                // covered places.
                if (at.m_123342_() < level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        at.m_123341_(), at.m_123343_())) {
                    continue; // below the surface
                }
                BlockState below = level.m_8055_(at.m_7495_());
                if (below.m_60795_() || !level.m_6425_(at.m_7495_()).m_76178_()
                        || below.m_60812_(level, at.m_7495_()).m_83281_() || TidespawnEntity.icy(below)
                        || !level.m_8055_(at).m_60812_(level, at).m_83281_()
                        || !level.m_8055_(at.m_7494_()).m_60812_(level, at.m_7494_()).m_83281_()
                        || !level.m_6425_(at).m_76178_() || overHollow(level, at.m_7495_())) {
                    continue;
                }
                return at;
            }
        }
        return null;
    }
}
