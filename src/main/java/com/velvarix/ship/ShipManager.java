package com.velvarix.ship;

import com.velvarix.VelvaRix;
import com.velvarix.entity.ShipEntity;
import com.velvarix.registry.FCEntities;

import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Finds, moors, and recovers ships at a berth. An idle ship near the berth is
 * kept and any other idle copies there are removed; failing that, a ship in use
 * or a drifting one is bound to the berth, and only when none exists is a new
 * ship spawned.
 */
public final class ShipManager {
    private ShipManager() {}

    private static final double BERTH_SEARCH = 40.0;
    private static final double DRIFT_SEARCH = 320.0;
    /** How far a moored ship may sit from its berth before it is put back. */
    private static final double BERTH_DRIFT = 1.5;

    public static final double BOARDING_RANGE = 18.0;

    /**
     * The ship for {@code dock} at a berth, searched within {@link #BERTH_SEARCH}
     * blocks. {@code null} if the berth is not loaded.
     */
    public static ShipEntity ensureMoored(ServerLevel level, Vec3 berth, float yaw,
                                          ResourceLocation dock) {
        return ensureMoored(level, berth, yaw, dock,
                new AABB(berth, berth).m_82400_(BERTH_SEARCH));
    }

    /**
     * The ship for {@code dock} at a berth: the idle ship in {@code area} closest
     * to the berth (bound to {@code dock} or unclaimed) is moored there facing
     * {@code yaw}; otherwise a ship in use there, then a drifting one, takes the
     * berth, or a new ship is spawned. {@code null} if the berth is not loaded.
     */
    public static ShipEntity ensureMoored(ServerLevel level, Vec3 berth, float yaw,
                                          ResourceLocation dock, AABB area) {
        BlockPos pos = BlockPos.m_274446_(berth);
        level.m_46865_(pos);
        if (!level.m_143340_(pos)) return null; // never a copy for a harbour that is not loaded

        // Ships bound to this dock or to no dock at all are both eligible, so an unclaimed ship
        // can be adopted; a null dock accepts every ship in the area.
        List<ShipEntity> near = level.m_6443_(ShipEntity.class, area,
                s -> dock == null || dock.equals(s.dock()) || s.dock() == null);
        ShipEntity keeper = null;
        double best = Double.MAX_VALUE;
        for (ShipEntity s : near) {
            // Only an idle ship (not sailing and with no passengers) can be the keeper; a ship in
            // use is never moved or removed here.
            if (s.sailing() || !s.m_20197_().isEmpty()) continue;
            // Squared distance is enough for ranking and avoids a square root.
            double d = s.m_20182_().m_82557_(berth);
            if (d < best) { best = d; keeper = s; }
        }

        if (keeper != null) {
            // Every other idle ship that matched the filter counts as a duplicate of the keeper;
            // sailing or manned ships are left alone.
            for (ShipEntity s : near) {
                if (s != keeper && !s.sailing() && s.m_20197_().isEmpty()) {
                    VelvaRix.LOGGER.info("[VelvaRix] removed a duplicate ship at {} ({})",
                            s.m_20183_(), dock);
                    s.m_146870_();
                }
            }
            keeper.setDock(dock);
            keeper.rememberBerth(berth, yaw);
            // Squared distances are compared, so 1.5 blocks becomes 2.25; a ship that has drifted
            // less than that keeps its position and is not snapped back.
            if (keeper.m_20182_().m_82557_(berth) > BERTH_DRIFT * BERTH_DRIFT) {
                keeper.m_7678_(berth.f_82479_, berth.f_82480_, berth.f_82481_, yaw, 0.0F);
            }
            return keeper;
        }

        // This is reached only when every nearby match is in use, so the first one found takes the
        // berth without being moved or having its dock changed.
        for (ShipEntity s : near) {
            if (!s.sailing() && s.m_20197_().isEmpty()) continue;
            s.rememberBerth(berth, yaw);
            return s;
        }

        // The wider box is scanned only after the berth area has no candidate at all, which keeps
        // the 320-block search rare.
        AABB wide = new AABB(berth, berth).m_82400_(DRIFT_SEARCH);
        Iterator<ShipEntity> drifting = level.m_6443_(ShipEntity.class, wide,
                o -> o.drifting() && (dock == null || dock.equals(o.dock())
                      || o.dock() == null)).iterator();
        if (drifting.hasNext()) {
            ShipEntity s = drifting.next();
            s.setDock(dock);
            s.rememberBerth(berth, yaw);
            return s;
        }
        // A new ship is spawned only when no idle, in-use or drifting ship was found, so repeated
        // calls do not keep adding ships.
        ShipEntity fresh = new ShipEntity(level, dock);
        fresh.rememberBerth(berth, yaw);
        fresh.m_7678_(berth.f_82479_, berth.f_82480_, berth.f_82481_, yaw, 0.0F);
        level.m_7967_(fresh);
        return fresh;
    }

    /**
     * Returns the closest ship of any dock or state, or null when none lies in the box.
     */
    public static ShipEntity nearest(ServerLevel level, Vec3 at, double radius) {
        AABB box = new AABB(at, at).m_82400_(radius);
        List<ShipEntity> found = level.m_45976_(ShipEntity.class, box);
        ShipEntity best = null;
        double bd = Double.MAX_VALUE;
        for (ShipEntity s : found) {
            double d = s.m_20182_().m_82557_(at);
            if (d < bd) { bd = d; best = s; }
        }
        return best;
    }

    public static boolean atHarbour(ServerPlayer player) {
        // A ship counts for the harbour check only while it is not sailing; a sailing ship within
        // range still answers false.
        ShipEntity ship = nearest(player.m_284548_(), player.m_20182_(), BOARDING_RANGE);
        return ship != null && !ship.sailing();
    }

    public static ShipEntity ridden(ServerPlayer player) {
        // A player riding a ship that is not sailing counts as riding none.
        return player.m_20202_() instanceof ShipEntity ship && ship.sailing() ? ship : null;
    }

    public static EntityType<ShipEntity> type() {
        return FCEntities.SHIP.get();
    }
}
