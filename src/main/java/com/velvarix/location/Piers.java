package com.velvarix.location;

import com.velvarix.VelvaRix;
import com.velvarix.server.ChunkWarm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * Wooden piers, laid once per fishing location from beside the berth out toward the shore. Which locations
 * have already been handled is saved with the level.
 */
public final class Piers extends SavedData {

    /**
     * Key under which the set of handled locations is stored in the level's saved data.
     */
    private static final String NAME = "velvarix_piers";

    /** Sideways distance of the pier's start from the berth centre. */
    public static final double SIDE = 4.6;

    /** Longest pier, in blocks, before giving up on reaching land. */
    private static final int MAX_LENGTH = 48;
    /**
     * Location ids whose pier was laid or given up on; an id here is never looked at again until
     * forget removes it.
     */
    private final Set<String> done = new HashSet<>();

    public static Piers get(ServerLevel level) {
        return level.m_8895_().m_164861_(Piers::load, Piers::new, NAME);
    }

    /** Every isle with kit spots except the home shoals. */
    public static boolean wanted(FishingLocation loc) {
        // The base id is taken so every shard copy of an isle is judged the same way as the
        // authored one.
        if (loc == null) return false;
        String base = Shards.base(loc.id()).m_135815_();
        return !base.equals("home_shoals") && KitSpots.zone(loc) != null;
    }

    /** Standing spot at the start of the pier, or null when no pier deck is there. */
    public static Vec3 landing(ServerLevel level, FishingLocation loc) {
        if (!wanted(loc)) return null;
        KitSpots.Spots spots = KitSpots.zone(loc);
        if (spots == null || spots.berth() == null || spots.shore() == null) return null;
        Vec3 start = start(spots);
        BlockPos sea = BlockPos.m_274561_(start.f_82479_, spots.sea(), start.f_82481_);
        // A deck plank at sea level is the sign that a pier was actually laid; locations given up
        // on return null here.
        if (!level.m_8055_(sea).m_60713_(Blocks.f_50741_)) return null; // no deck laid here
        return new Vec3(start.f_82479_, spots.sea() + 1.0, start.f_82481_);
    }

    /** Horizontal unit vector from the berth toward the shore. */
    private static Vec3 dir(KitSpots.Spots spots) {
        double dx = spots.shore().m_123341_() - spots.berth().m_123341_();
        double dz = spots.shore().m_123343_() - spots.berth().m_123343_();
        // Clamped so a berth and shore in the same column give a finite vector instead of dividing
        // by zero.
        double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        return new Vec3(dx / len, 0, dz / len);
    }

    /** Where the pier begins: beside the berth, SIDE blocks off to the side. */
    private static Vec3 start(KitSpots.Spots spots) {
        Vec3 d = dir(spots);
        // The direction turned a quarter in the horizontal plane, so the pier runs parallel to the
        // berth line, SIDE blocks off it.
        Vec3 side = new Vec3(-d.f_82481_, 0, d.f_82479_);
        return new Vec3(spots.berth().m_123341_() + 0.5 + side.f_82479_ * SIDE, spots.sea(),
                spots.berth().m_123343_() + 0.5 + side.f_82481_ * SIDE);
    }

    private static boolean liquidOrAir(BlockState s) {
        // Air always counts; otherwise the state must carry a fluid and be one of the listed
        // blocks, so a solid block holding fluid still stops the pier.
        return s.m_60795_() || (!s.m_60819_().m_76178_() && (s.m_60713_(Blocks.f_49990_)
                || s.m_60713_(Blocks.f_50037_) || s.m_60713_(Blocks.f_50038_) || s.m_60713_(Blocks.f_50575_)
                || s.m_60713_(Blocks.f_50576_)));
    }

    /** Lays the pier once; later calls for the same location do nothing. */
    public static void ensure(ServerLevel level, FishingLocation loc) {
        if (!wanted(loc)) return;
        Piers data = get(level);
        String key = loc.id().toString();
        if (data.done.contains(key)) return;
        KitSpots.Spots spots = KitSpots.zone(loc);
        if (spots == null || spots.berth() == null || spots.shore() == null) {
            // Without a berth and shore there is nothing to aim at, so the location is marked done
            // for good rather than retried.
            data.done.add(key); data.m_77762_(); return;
        }
        Vec3 d = dir(spots);
        Vec3 side = new Vec3(-d.f_82481_, 0, d.f_82479_);
        Vec3 from = start(spots);
        int sea = spots.sea();
        List<BlockPos> path = new ArrayList<>();
        boolean landed = false;
        // Walks one block per step along the heading; 48 steps without land means the pier is
        // abandoned.
        for (int step = 0; step < MAX_LENGTH; step++) {
            double x = from.f_82479_ + d.f_82479_ * step;
            double z = from.f_82481_ + d.f_82481_ * step;
            BlockPos col = BlockPos.m_274561_(x, sea, z);
            // A chunk that is not ready cannot be judged yet: try again later, without marking this done.
            if (!ChunkWarm.ready(level, col.m_123341_() >> 4, col.m_123343_() >> 4)) return;
            BlockState water = level.m_8055_(col);
            BlockState above = level.m_8055_(col.m_7494_());
            // Land is reached where something solid stands, unless it is already a pier plank.
            if (!liquidOrAir(above) || (!liquidOrAir(water) && !water.m_60713_(Blocks.f_50741_))) {
                landed = true;
                break;
            }
            path.add(col);
        }
        // Marked done before laying, so a pier that found no shore is not searched for again.
        data.done.add(key); data.m_77762_();
        // Fewer than two deck rows are not worth laying.
        if (!landed || path.size() < 2) {
            VelvaRix.LOGGER.info("[VelvaRix] pier at {}: no shore within {} blocks, none laid", key, MAX_LENGTH);
            return;
        }
        int laid = 0;
        for (int i = 0; i < path.size(); i++) {
            BlockPos mid = path.get(i);
            for (int w = -1; w <= 1; w++) {
                BlockPos p = BlockPos.m_274561_(
                        mid.m_123341_() + 0.5 + side.f_82479_ * w, sea, mid.m_123343_() + 0.5 + side.f_82481_ * w);
                // Only liquid or air is replaced, so anything solid the path crosses is left
                // standing.
                if (liquidOrAir(level.m_8055_(p))) {
                    level.m_7731_(p, Blocks.f_50741_.m_49966_(), 2); laid++;
                }
                // Posts every fourth row, going down at most 23 blocks until something solid is
                // hit.
                if (Math.abs(w) == 1 && i % 4 == 0) { // posts under the outer planks
                    for (int y = sea - 1; y > sea - 24; y--) {
                        BlockPos b = new BlockPos(p.m_123341_(), y, p.m_123343_());
                        if (!liquidOrAir(level.m_8055_(b))) break; // found the bed
                        level.m_7731_(b, Blocks.f_50005_.m_49966_(), 2);
                    }
                }
                // A rail along the outer planks from the third step on, with a lamp on every sixth step.
                if (Math.abs(w) == 1 && i >= 2) {
                    BlockPos rail = p.m_7494_();
                    if (liquidOrAir(level.m_8055_(rail))) {
                        // Rows 6, 12, 18 and so on get a lamp; row 0 never does, since rails start
                        // at row 2.
                        boolean lamp = i % 6 == 0;
                        level.m_7731_(rail, Blocks.f_50479_.m_49966_(), 3);
                        if (lamp && level.m_8055_(rail.m_7494_()).m_60795_()) {
                            level.m_7731_(rail.m_7494_(), Blocks.f_50681_.m_49966_(), 3);
                        }
                    }
                }
            }
        }
        VelvaRix.LOGGER.info("[VelvaRix] pier at {}: {} planks, {} long", key, laid, path.size());
    }

    public static Piers load(CompoundTag tag) {
        Piers data = new Piers();
        // Type 8 is the string tag type, so non-string entries are skipped.
        ListTag list = tag.m_128437_("Done", 8);
        for (int i = 0; i < list.size(); i++) data.done.add(list.m_128778_(i));
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (String k : done) list.add(StringTag.m_129297_(k));
        tag.m_128365_("Done", list);
        return tag;
    }

    /** Drops the record for a location so its pier may be laid again. */
    public static void forget(ServerLevel level, String id) {
        Piers data = get(level);
        // Marked dirty only when something was actually removed.
        if (data.done.remove(id)) data.m_77762_();
    }
}
