package com.velvarix.location;

import com.velvarix.island.IslandKits;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The places of a furnished zone — shore, berth, altar, yard — computed from
 * the zone's centre and its kit's relative offsets.
 *
 * <p>Two-element offsets are horizontal (x, z) and resolve to the sea level y
 * (the zone anchor's y); three-element offsets (x, y, z) are taken relative to
 * that sea level. A null spot means the kit has no such place.
 */
public final class KitSpots {

    private KitSpots() {}

    /** Yaw from one spot toward another. */
    public static float yaw(BlockPos from, BlockPos to) {
        double dx = to.m_123341_() - from.m_123341_(), dz = to.m_123343_() - from.m_123343_();
        // With atan2(-dx, dz), a target due south (+z) gives 0 and due west (-x) gives 90,
        // matching the game's yaw convention.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /** Resolved absolute spots for one furnished zone. */
    public record Spots(BlockPos centre, BlockPos shore, BlockPos berth,
                        BlockPos altar, BlockPos yard, int sea) {
        public Vec3 berthVec() {
            // Only the y comes from LocationManager.waterline(sea); x and z are centred on the
            // berth block.
            return berth == null ? null
                    : new Vec3(berth.m_123341_() + 0.5, LocationManager.waterline(sea), berth.m_123343_() + 0.5);
        }

        /** Facing from the shore spot toward the berth. */
        public float berthYaw() {
            // Both ends are needed to face anywhere, so a missing one gives yaw 0.
            return (berth == null || shore == null) ? 0 : yaw(shore, berth);
        }

        /** Facing from the shore spot toward the centre. */
        public float shoreYaw() {
            return shore == null ? 0 : yaw(shore, centre);
        }

        public Vec3 shoreVec() {
            return shore == null ? null
                    : new Vec3(shore.m_123341_() + 0.5, shore.m_123342_(), shore.m_123343_() + 0.5);
        }
    }

    /** Spots of a zone. Null if it has no kit info. */
    public static Spots zone(FishingLocation location) {
        IslandKits.Info kit = IslandKits.info(IslandKits.zoneKit(location.id()));
        if (kit == null) return null;
        BlockPos centre = Isles.centre(location, ZoneStyle.of(location.id()));
        // The sea level is the anchor's y, while x and z come from the styled centre.
        return of(kit, centre, location.anchor().m_123342_());
    }

    /** Spots of the home kit around the given centre, at sea level 62. */
    public static Spots home(BlockPos centre) {
        IslandKits.Info kit = IslandKits.info("home");
        if (kit == null) return null;
        return of(kit, centre, 62);
    }

    /**
     * Marks of the structures built in one zone, resolved to world positions;
     * rects are the structures' x/z footprints as {minX, minZ, maxX, maxZ}.
     */
    public record Built(List<BlockPos> finds, List<String> kinds,
                        BlockPos chest, BlockPos gate,
                        List<AABB> rooms,
                        List<int[]> rects) {
        /** Is (x, z) inside any structure's footprint (plus a margin)? */
        public boolean covers(int x, int z, int margin) {
            for (int[] r : rects) {
                if (x >= r[0] - margin && x <= r[2] + margin
                        && z >= r[1] - margin && z <= r[3] + margin) return true;
            }
            return false;
        }
    }

    /** Built marks of a zone's kit, resolved from its centre; null if none. */
    public static Built built(FishingLocation location) {
        IslandKits.Info kit = IslandKits.info(IslandKits.zoneKit(location.id()));
        if (kit == null || kit.marks() == null || !kit.marks().any()) return null;
        BlockPos centre = Isles.centre(location, ZoneStyle.of(location.id()));
        int sea = location.anchor().m_123342_();
        IslandKits.Marks m = kit.marks();
        List<BlockPos> finds = new ArrayList<>();
        for (int[] d : m.finds()) finds.add(at(centre, sea, d));
        List<AABB> rooms = new ArrayList<>();
        for (int[] r : m.rooms()) {
            rooms.add(new AABB(
                    centre.m_123341_() + r[0], sea + r[1], centre.m_123343_() + r[2],
                    centre.m_123341_() + r[3] + 1, sea + r[4] + 1, centre.m_123343_() + r[5] + 1));
        }
        List<int[]> rects = new ArrayList<>();
        for (int[] r : m.built()) {
            rects.add(new int[]{centre.m_123341_() + r[0], centre.m_123343_() + r[1],
                                centre.m_123341_() + r[2], centre.m_123343_() + r[3]});
        }
        return new Built(finds, m.kinds(), at(centre, sea, m.chest()), at(centre, sea, m.gate()),
                rooms, rects);
    }

    private static Spots of(IslandKits.Info kit, BlockPos centre, int sea) {
        // The centre keeps its x and z, but its y is replaced by sea.
        BlockPos c = new BlockPos(centre.m_123341_(), sea, centre.m_123343_());
        return new Spots(c, at(centre, sea, kit.shore()), at(centre, sea, kit.berth()),
                at(centre, sea, kit.altar()), at(centre, sea, kit.yard()), sea);
    }

    private static BlockPos at(BlockPos centre, int sea, int[] d) {
        if (d == null) return null;
        // Any array that is not exactly three long is read as {x, z} and put at sea level; a
        // one-element array would fail on d[1].
        return d.length == 3 ? new BlockPos(centre.m_123341_() + d[0], sea + d[1], centre.m_123343_() + d[2])
                : new BlockPos(centre.m_123341_() + d[0], sea, centre.m_123343_() + d[1]);
    }

    /**
     * Scans the column from near + 4 down to near - 4 for the first block that
     * is neither air nor replaceable. Returns it if it holds no fluid, is not
     * excluded by tag and has two free, dry blocks above; otherwise null.
     */
    public static BlockPos groundNear(ServerLevel level, int x, int z, int near) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = near + 4; y >= near - 4; y--) {
            p.m_122178_(x, y, z);
            BlockState here = level.m_8055_(p);
            // Air and replaceable blocks are skipped, so the first solid block from the top
            // decides the result and the scan goes no further.
            if (here.m_60795_() || here.m_247087_()) continue;
            if (!here.m_60819_().m_76178_() || here.m_204336_(BlockTags.f_13035_)
                    || here.m_204336_(BlockTags.f_13106_)) return null;
            // standable: two free blocks above
            BlockState up = level.m_8055_(p.m_7494_());
            BlockState up2 = level.m_8055_(p.m_6630_(2));
            if ((up.m_60795_() || up.m_247087_()) && up.m_60819_().m_76178_()
                    && (up2.m_60795_() || up2.m_247087_()) && up2.m_60819_().m_76178_()) {
                // The copy is taken because p is mutable, so the caller is not handed the scanning
                // cursor.
                return p.m_7949_();     // stand ON the block
            }
            return null;
        }
        return null;
    }

    /** Place a block on top of the given ground, if the spot above is air or replaceable. */
    public static boolean placeOn(ServerLevel level, BlockPos ground, BlockState state) {
        if (ground == null) return false;
        BlockPos at = ground.m_7494_();
        BlockState here = level.m_8055_(at);
        if (!(here.m_60795_() || here.m_247087_())) return false;
        // Flag 3 updates neighbours and sends the change to clients.
        level.m_7731_(at, state, 3);
        return true;
    }

}
