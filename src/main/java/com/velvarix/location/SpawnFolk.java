/*
 * Restores one islander per staff role around the harbour's arrival point. ensure runs at most
 * once per five seconds and waits until SpawnFurnish reports the entities around the centre
 * loaded. It then sorts the free, unscripted islanders by distance, keeps the nearest of each
 * role, takes out keepers and extra copies, and spawns each POSTS role still missing. spawn uses a
 * saved place from SpawnNpcs when there is one, otherwise standable ground at the post's offset.
 */
package com.velvarix.location;

import com.velvarix.VelvaRix;
import com.velvarix.entity.tide.IslanderEntity;
import com.velvarix.npc.SpawnNpcs;
import com.velvarix.registry.FCEntities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Puts the harbour's staff back at their posts. A saved place for a role is
 * tried first; the fixed posts below are only the fallback.
 */
public final class SpawnFolk {
    private SpawnFolk() {}

    /**
     * Set on every islander this class keeps or spawns.
     */
    public static final String TAG = "velvarix_harbour_folk";

    private static final ResourceLocation HARBOUR = VelvaRix.id("harbour");

    private static final int SWEEP = 48;

    /** A role's fallback post, relative to the arrival point. */
    private record Post(IslanderEntity.Role role, int dx, int dz, Direction facing) {}

    /**
     * Offsets are in blocks from the arrival point, with height found later; with a centre at
     * x=100, z=100, the NETMAKER column is x=93, z=106.
     */
    private static final Post[] POSTS = {
            new Post(IslanderEntity.Role.NETMAKER,      -7, 6, Direction.NORTH),
            new Post(IslanderEntity.Role.QUARTERMASTER, -2, 8, Direction.NORTH),
            new Post(IslanderEntity.Role.COOK,           3, 8, Direction.NORTH),
    };

    /**
     * Static, so one throttle is shared by every level passed to ensure.
     */
    private static long lastPass;
    private static final long PASS_GAP_MS = 5000L;

    /**
     * Zeroing lastPass lets the next ensure call skip the five-second wait.
     */
    public static void forget() {
        lastPass = 0L;
    }

    public static void ensure(ServerLevel level) {
        long now = System.currentTimeMillis();
        if (now - lastPass < PASS_GAP_MS) {
            return;
        }
        // Set before the readiness check, so a pass that stops early still waits the full gap
        // before retrying.
        lastPass = now;

        BlockPos centre = SpawnZone.arrival(level);
        if (!SpawnFurnish.entitiesReady(level, centre)) {
            return;
        }

        // The one islander kept for each role
        EnumMap<IslanderEntity.Role, IslanderEntity> standing =
                new EnumMap<>(IslanderEntity.Role.class);
        int removed = 0;
        List<IslanderEntity> everyone = new ArrayList<>();
        for (IslanderEntity present : level.m_143280_(FCEntities.ISLANDER.get(),
                entity -> !entity.penned() && !entity.scripted())) {
            everyone.add(present);
        }
        // Nearest first, so the one kept for each role is the closest to the square.
        everyone.sort(Comparator.comparingDouble((IslanderEntity entity)
                -> entity.m_20275_(centre.m_123341_() + 0.5, centre.m_123342_(),
                centre.m_123343_() + 0.5)));
        for (IslanderEntity present : everyone) {
            // Squared distance against 192 squared; islanders farther out are neither kept nor
            // removed, and their role still counts as missing.
            if (present.m_20275_(centre.m_123341_() + 0.5, centre.m_123342_(),
                    centre.m_123343_() + 0.5) > 192.0 * 192.0) {
                continue;
            }
            // One body to a role: keepers and duplicates are removed.
            if (present.role() == IslanderEntity.Role.KEEPER) {
                present.m_146870_();
                removed++;
                continue;
            }
            // putIfAbsent returns null only for the first islander of a role, which is the nearest
            // thanks to the sort.
            if (standing.putIfAbsent(present.role(), present) == null) {
                // Kept where it stands, only tagged.
                present.m_20049_(TAG);
            } else {
                present.m_146870_();
                removed++;
            }
        }

        int placed = 0;
        for (Post post : POSTS) {
            // A failed spawn is not counted and is tried again on a later pass.
            if (!standing.containsKey(post.role()) && spawn(level, centre, post)) {
                placed++;
            }
        }
        if (placed > 0 || removed > 0) {
            VelvaRix.LOGGER.info("[VelvaRix] harbour staff: {} put back, {} duplicate(s) taken out",
                    placed, removed);
        }
    }

    private static boolean spawn(ServerLevel level, BlockPos centre, Post post) {
        SpawnNpcs.Place saved = SpawnNpcs.staff(post.role());
        // A saved place is used without any ground check; the fallback keeps the centre's height
        // and lets standable search around it.
        BlockPos at = saved != null ? SpawnNpcs.at(saved)
                : standable(level, centre.m_7918_(post.dx(), 0, post.dz()));
        if (at == null) {
            return false;
        }
        float facing = saved != null ? SpawnNpcs.yaw(saved) : post.facing().m_122435_();

        IslanderEntity islander = FCEntities.ISLANDER.get().m_20615_(level);
        if (islander == null) {
            return false;
        }
        islander.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, facing, 0.0F);
        islander.setRole(post.role());
        islander.setHarbour(HARBOUR);
        // floorMod keeps the result in 0 to 11 even for a negative hash, so a role always gets the
        // same face.
        islander.setFace(Math.floorMod(post.role().id().hashCode(), 12));
        islander.setRooted(true);
        islander.m_21530_();
        islander.m_20049_(TAG);
        islander.m_5616_(facing);
        level.m_7967_(islander);
        return true;
    }

    /** An empty two-block space over dry, solid ground, searched from four above to six below. */
    private static BlockPos standable(ServerLevel level, BlockPos near) {
        level.m_46865_(near);
        // Searches top down, so the highest fitting spot in the column wins.
        for (int dy = 4; dy >= -6; dy--) {
            BlockPos spot = near.m_6630_(dy);
            if (!level.m_8055_(spot).m_60795_()) continue;
            if (!level.m_8055_(spot.m_7494_()).m_60795_()) continue;
            BlockState floor = level.m_8055_(spot.m_7495_());
            // The floor must be non-empty and carry no fluid.
            if (floor.m_60795_() || !floor.m_60819_().m_76178_()) continue;
            // A floor with an empty collision shape gives no footing and is skipped.
            if (floor.m_60812_(level, spot.m_7495_()).m_83281_()) continue;
            return spot;
        }
        // No spot in the eleven-block column, so spawn places nothing this pass.
        return null;
    }
}
